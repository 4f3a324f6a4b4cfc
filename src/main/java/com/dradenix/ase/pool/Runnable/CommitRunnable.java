package com.dradenix.ase.pool.Runnable;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.dradenix.ase.lucene.IndexUpdater;
import com.dradenix.ase.pool.CoreServiceHelper;

/**
 * Task that commits the index and then saves the map. It runs at LOW_LEVEL unless a priority is
 * passed in.
 */
public class CommitRunnable extends TaskRunnable {
	private static final String TAG = CommitRunnable.class.getCanonicalName();

	// Sets the priority that getPriority reads; a field of its own here would hide it.
	{ mPriority = LOW_LEVEL; }
	protected String mQueryString = "";
	public static final Parcelable.Creator<CommitRunnable> CREATOR = new Parcelable.Creator<CommitRunnable>() {

		@Override
		public CommitRunnable createFromParcel(Parcel source) {
			CommitRunnable data = null;
			Bundle bundle = source.readBundle();
			if (bundle != null) {
				data = new CommitRunnable(bundle.getInt("PRIORITY"));
			}
			return data;
		}

		@Override
		public CommitRunnable[] newArray(int size) {
			return new CommitRunnable[size];
		}
	};

	public CommitRunnable(int priority) {
		mPriority = priority;
	}

	public CommitRunnable() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		Bundle bundle = new Bundle();
		// Only the priority is written to the parcel, and the creator reads it back. No other state
		// is carried across.
		bundle.putInt("PRIORITY", mPriority);
		dest.writeBundle(bundle);
	}

	@Override
	public Object call() throws Exception {
		// The commit runs before the map is saved. If the commit throws, saveMap is never reached.
		IndexUpdater.commit();
		CoreServiceHelper.saveMap();
		return null;
	}

}
