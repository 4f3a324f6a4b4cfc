/*
 * Runs a full-text search as a high-priority task and reports the hits to the listener set on it.
 * call commits through IndexUpdater, then searches the contents field of the index at
 * CoreServiceHelper's path with mQueryString. It passes the resulting list to onSucceed with
 * REQUEST_SEARCH. Across a parcel only the query string travels, stored under the "URL" key.
 */
package com.dradenix.ase.pool.Runnable;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.dradenix.ase.lucene.IndexUpdater;
import com.dradenix.ase.lucene.LuceneConstant;
import com.dradenix.ase.lucene.SearchFiles;
import com.dradenix.ase.pool.CoreServiceHelper;
import com.dradenix.ase.pool.ResultHolder;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.search.highlight.InvalidTokenOffsetsException;

public class QueryRunnable extends TaskRunnable {
	private static final String TAG = QueryRunnable.class.getCanonicalName();

	// Sets the priority that getPriority reads; a field of its own here would hide it.
	{ mPriority = HIGH_LEVEL; }
	protected String mQueryString = "";
	public static final Parcelable.Creator<QueryRunnable> CREATOR = new Parcelable.Creator<QueryRunnable>() {

		@Override
		public QueryRunnable createFromParcel(Parcel source) {
			QueryRunnable data = null;
			Bundle bundle = source.readBundle();
			if (bundle != null) {
				// The recreated task gets HIGH_LEVEL from the instance initializer; the parceled
				// priority is not read.
				data = new QueryRunnable();

				data.mQueryString = bundle.getString("URL");
			}
			return data;
		}

		@Override
		public QueryRunnable[] newArray(int size) {
			return new QueryRunnable[size];
		}
	};

	public String getQueryString() {
		return mQueryString;
	}

	public void setQueryString(String queryString) {
		this.mQueryString = queryString;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		Bundle bundle = new Bundle();
		bundle.putInt("PRIORITY", mPriority);
		bundle.putString("URL", mQueryString);
		dest.writeBundle(bundle);
	}

	@Override
	public Object call() throws Exception {
		// Any caught exception leaves hits null, and onSucceed still runs with null. setListener
		// must be called before call, or mListener is null at that point.
		ArrayList<ResultHolder> hits = null;
		// Do real searching
		try {
			// The commit runs on this thread before the search opens the index.
			IndexUpdater.commit();
			hits = SearchFiles.performPagedSearch(CoreServiceHelper
					.getIndexFilePath(), LuceneConstant.FIELD_CONTENTS, mQueryString);
		} catch (CorruptIndexException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (InvalidTokenOffsetsException e) {
			e.printStackTrace();
		}
		mListener.onSucceed(REQUEST_SEARCH, hits);
		return null;
	}

}
