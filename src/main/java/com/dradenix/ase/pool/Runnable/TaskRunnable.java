/*
 * Common base for the pool's tasks. Each task is a Callable that does its work in call, and a
 * Parcelable that can be written to a Parcel. The base holds the priority, which defaults to
 * NORMAL_LEVEL, the listener that result-reporting tasks use, and the shared codes for priority
 * level and request type.
 */
package com.dradenix.ase.pool.Runnable;

import android.os.Parcelable;

import com.dradenix.ase.pool.CoreServiceListener;

import java.util.concurrent.Callable;

public abstract class TaskRunnable implements Callable, Parcelable {
	public static final int HIGH_LEVEL = 0;
	public static final int NORMAL_LEVEL = 1;
	public static final int LOW_LEVEL = 2;

	public static final int REQUEST_INDEX = 0;
	public static final int REQUEST_UPDATE = 1;
	public static final int REQUEST_DELETE = 2;
	public static final int REQUEST_SEARCH = 3;

	private static final String TAG = TaskRunnable.class.getCanonicalName();

	protected CoreServiceListener mListener;

	// Default priority is normal level
	protected int mPriority = NORMAL_LEVEL;

	public TaskRunnable(int priority) {
		mPriority = priority;
	}

	public TaskRunnable() {

	}

	public void setListener(CoreServiceListener listener) {
		this.mListener = listener;
	}

	public int getPriority() {
		return mPriority;
	}

	@Override
	public int describeContents() {
		return 0;
	}

}
