package com.dradenix.ase.pool.Runnable;

import com.dradenix.ase.pool.ResultHolder;

import java.util.ArrayList;

/**
 * Receives task outcomes. For a search, result may be null.
 */
public interface TaskResultListener {
	public void onFailed();

	public void onSucceed(int requestType, ArrayList<ResultHolder> result);
}
