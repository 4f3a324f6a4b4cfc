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
	private static final String TAG = QueryRunnable.class.getCanonicalName();

	protected int mPriority = LOW_LEVEL;
	protected String mQueryString = "";
	public static final Parcelable.Creator<QueryRunnable> CREATOR = new Parcelable.Creator<QueryRunnable>() {

		@Override
		public QueryRunnable createFromParcel(Parcel source) {
			QueryRunnable data = null;
			Bundle bundle = source.readBundle();
			if (bundle != null) {
				data = new QueryRunnable();
			}
			return data;
		}

		@Override
		public QueryRunnable[] newArray(int size) {
			return new QueryRunnable[size];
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
		// Only the priority is written to the parcel. No other state is carried across.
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
