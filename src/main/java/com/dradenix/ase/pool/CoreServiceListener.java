/*
 * Callback for a request's outcome: a failure, or a request type with its list of results.
 */
package com.dradenix.ase.pool;

import java.util.List;

public interface CoreServiceListener {
	public void onFailed();

	public void onSucceed(int requestType, List<ResultHolder> result);
}
