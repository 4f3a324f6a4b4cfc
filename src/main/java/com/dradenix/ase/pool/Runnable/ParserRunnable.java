/*
 * Shared base for tasks that index or delete one file by path. Subclasses supply getContent() for
 * raw extraction. getContent(long) puts a text cache in front of it, keyed by the file's Adler-32
 * checksum, and cacheContent fills that cache. writeToParcel writes the priority, path and request
 * type that the subclasses' creators read.
 */
package com.dradenix.ase.pool.Runnable;

import android.os.Bundle;
import android.os.Parcel;
import android.util.Log;

import com.dradenix.ase.common.IOHelper;
import com.dradenix.ase.pool.CoreServiceHelper;

import java.io.File;
import java.util.zip.Adler32;

public abstract class ParserRunnable extends TaskRunnable {
	private static final String TAG = ParserRunnable.class.getCanonicalName();

	protected String mUrl = "";
	protected int mRequestedType;
	protected int mRetriedTime;

	public ParserRunnable(String url, int requestType) {
		mUrl = url;
		mRequestedType = requestType;
		mRetriedTime = 3;
	}

	public ParserRunnable() {

	}

	/**
	 * Reads the whole file into memory, so memory use grows with file size; the Adler-32 value is
	 * 32 bits held in a long.
	 */
	protected long getCheckSum() {
		Adler32 adler = new Adler32();
		byte[] data = IOHelper.fastFileReader(new File(mUrl));
		adler.update(data);
		return adler.getValue();
	}

	protected boolean cacheContent(String content, long hashcode) {
		// The cache file is the cache folder, then the checksum, then IOHelper.cachetextExt, so
		// checksum 12345 gives folder + "12345" + ext. The hash is recorded only if the write
		// succeeds, yet the method always returns true.
		if (IOHelper.fastTextWriter(content, CoreServiceHelper
				.getCacheTextFolder()
				+ hashcode + IOHelper.cachetextExt))
			CoreServiceHelper.addToHash(String.valueOf(hashcode));

		return true;
	}

	protected String getContent(long checksum) {
		String content;
		if (CoreServiceHelper.checkHashExist(checksum)) {
			Log.d(TAG, "hash contains " + checksum);
			content = IOHelper.fastTextFileReader(new File(CoreServiceHelper
					.getCacheTextFolder() + checksum + IOHelper.cachetextExt));
		} else {
			Log.d(TAG, "do not contains " + checksum);
			content = getContent();
			cacheContent(content, checksum);
		}
		return content;
	}

	protected abstract String getContent();

	public String getURL() {
		return mUrl;
	}

	public void setURL(String url) {
		mUrl = url;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		Bundle bundle = new Bundle();
		bundle.putInt("PRIORITY", mPriority);
		bundle.putString("URL", mUrl);
		bundle.putInt("TYPE", mRequestedType);
		dest.writeBundle(bundle);
	}

	public String toString() {
		return "type " + mRequestedType + "url " + mUrl;
	}
}
