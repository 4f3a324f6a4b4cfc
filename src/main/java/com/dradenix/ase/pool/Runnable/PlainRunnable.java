/*
 * Indexes a plain-text file, or removes the file from the index, as a pooled task. Unlike the
 * other parsers, it skips the checksum cache. It reads the file directly on every run and gives
 * the descriptor -1 as its hash. Only the path and the request type cross a parcel.
 */
package com.dradenix.ase.pool.Runnable;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.dradenix.ase.common.FileDescriptor;
import com.dradenix.ase.common.IOHelper;
import com.dradenix.ase.lucene.IndexUpdater;
import com.dradenix.ase.pool.CoreServiceHelper;

import java.io.File;
import java.io.IOException;

public class PlainRunnable extends ParserRunnable {
	private static final String TAG = "PlainRunnable";

	public PlainRunnable(String url, int requestType) {
		super(url, requestType);
		mPriority = NORMAL_LEVEL;
	}

	public PlainRunnable() {
		mPriority = NORMAL_LEVEL;
	}

	public static final Parcelable.Creator<PlainRunnable> CREATOR = new Parcelable.Creator<PlainRunnable>() {
		@Override
		public PlainRunnable createFromParcel(Parcel source) {
			PlainRunnable data = null;
			Bundle bundle = source.readBundle();
			if (bundle != null) {
				// The priority comes from the no-argument constructor, not from the bundle.
				data = new PlainRunnable();

				data.mUrl = bundle.getString("URL");
				data.mRequestedType = bundle.getInt("TYPE");
			}
			return data;
		}

		@Override
		public PlainRunnable[] newArray(int size) {
			return new PlainRunnable[size];
		}
	};

	@Override
	public Object call() throws Exception {
		Log.i(Thread.currentThread().getName(), "----Start to connect:" + mUrl
				+ ", priority:" + mPriority + "-----");

		switch (mRequestedType) {
		case REQUEST_INDEX:
		case REQUEST_UPDATE:
			try {
				String content = getContent();
				// No checksum is computed on this path, so the descriptor gets -1.
				FileDescriptor fileDesp = new FileDescriptor(mUrl, content, -1L);
				IndexUpdater.indexFile(IndexUpdater.getNewIndexWriter(),
						fileDesp);
				CoreServiceHelper.addtoMap(mUrl, System.currentTimeMillis());
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		case REQUEST_DELETE:
			// The delete runs outside any try, so a failure in deleteFile propagates out of call
			// and the map entry stays.
			IndexUpdater.deleteFile(mUrl);
			CoreServiceHelper.deleteFromMap(mUrl);
			break;
		}

		Log.i(Thread.currentThread().getName(), "----Finish to connect:" + mUrl
				+ ", priority:" + mPriority + "-----");

		return null;
	}

	@Override
	protected String getContent() {
		return IOHelper.fastTextFileReader(new File(mUrl));
	}

}
