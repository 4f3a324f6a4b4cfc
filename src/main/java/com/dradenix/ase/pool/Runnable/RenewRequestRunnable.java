package com.dradenix.ase.pool.Runnable;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.dradenix.ase.lucene.IndexUpdater;
import com.dradenix.ase.pool.CoreServiceHelper;

/**
 * Resets the indexing state: the map is cleared, then the index is initialized again at the index
 * path.
 */
public class RenewRequestRunnable extends TaskRunnable {
	private static final String TAG = RenewRequestRunnable.class
			.getCanonicalName();

	// Sets the priority that getPriority reads; a field of its own here would hide it.
	{ mPriority = HIGH_LEVEL; }
	protected String mQueryString = "";
	public static final Parcelable.Creator<RenewRequestRunnable> CREATOR = new Parcelable.Creator<RenewRequestRunnable>() {

		@Override
		public RenewRequestRunnable createFromParcel(Parcel source) {
			RenewRequestRunnable data = null;
			Bundle bundle = source.readBundle();
			if (bundle != null) {
				data = new RenewRequestRunnable(bundle.getInt("PRIORITY"));
			}
			return data;
		}

		@Override
		public RenewRequestRunnable[] newArray(int size) {
			return new RenewRequestRunnable[size];
		}
	};

	public RenewRequestRunnable(int priority) {
		mPriority = priority;
	}

	public RenewRequestRunnable() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		Bundle bundle = new Bundle();
		bundle.putInt("PRIORITY", mPriority);
		// Only the priority is written, and the creator reads it back.
		dest.writeBundle(bundle);
	}

	@Override
	public Object call() throws Exception {
		// The map is cleared before the index is reinitialized. If initialize throws, the map is
		// left empty. The open writer is closed first, since it holds the index's write lock, and
		// both steps hold IndexUpdater's lock so that no commit meets the closed writer.
		CoreServiceHelper.clearMap();
		synchronized (IndexUpdater.class) {
			IndexUpdater.cleanup();
			IndexUpdater.initialize(CoreServiceHelper.getIndexFilePath(), true);
		}
		return null;
	}

}
