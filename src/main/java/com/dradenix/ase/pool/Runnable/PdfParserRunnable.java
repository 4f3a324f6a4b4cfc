/*
 * Indexes a PDF file's text, or removes the file from the index, as a pooled task. Text comes from
 * HosterContext.getContent through the checksum-keyed cache in ParserRunnable. Index and update
 * requests take the same path: checksum, then cached or extracted text, then a FileDescriptor
 * written with a fresh IndexWriter, then the path stamped with the current time in
 * CoreServiceHelper's map.
 */
package com.dradenix.ase.pool.Runnable;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.dradenix.ase.common.FileDescriptor;
import com.dradenix.ase.lucene.IndexUpdater;
import com.dradenix.ase.pool.CoreServiceHelper;
import com.dradenix.module.pdflib.helper.HosterContext;

import java.io.IOException;

import org.apache.lucene.queryParser.ParseException;

public class PdfParserRunnable extends ParserRunnable {
	private static final String TAG = PdfParserRunnable.class
			.getCanonicalName();

	public static final Parcelable.Creator<PdfParserRunnable> CREATOR = new Parcelable.Creator<PdfParserRunnable>() {
		@Override
		public PdfParserRunnable createFromParcel(Parcel source) {
			PdfParserRunnable data = null;
			Bundle bundle = source.readBundle();
			if (bundle != null) {
				// The priority is not read from the bundle; the constructor sets NORMAL_LEVEL.
				data = new PdfParserRunnable();

				data.mUrl = bundle.getString("URL");
				data.mRequestedType = bundle.getInt("TYPE");
			}
			return data;
		}

		@Override
		public PdfParserRunnable[] newArray(int size) {
			return new PdfParserRunnable[size];
		}
	};

	public PdfParserRunnable(String url, int requestType) {
		super(url, requestType);
		mPriority = NORMAL_LEVEL;
	}

	public PdfParserRunnable() {
		mPriority = NORMAL_LEVEL;
	}

	@Override
	protected String getContent() {
		String content;
		try {
			content = HosterContext.getContent(mUrl);
		} catch (IOException e) {
			e.printStackTrace();
			content = "";
		}
		return content;
	}
	@Override
	public Object call() throws Exception {
		Log.i(Thread.currentThread().getName(), "----Start to connect:" + mUrl
				+ ", priority:" + mPriority + "-----");

		switch (mRequestedType) {
		case REQUEST_INDEX:
		case REQUEST_UPDATE:
			long hashcode = getCheckSum();
			String content = getContent(hashcode);
			FileDescriptor fileDesp = new FileDescriptor(mUrl, content,
					hashcode);
			try {
				IndexUpdater.indexFile(IndexUpdater.getNewIndexWriter(),
						fileDesp);
				CoreServiceHelper.addtoMap(mUrl, System.currentTimeMillis());
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		case REQUEST_DELETE:
			// For a delete, the index entry goes first and then the map entry; a failure in
			// deleteFile skips the map removal.
			try {
				IndexUpdater.deleteFile(mUrl);
				CoreServiceHelper.deleteFromMap(mUrl);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			break;

		}

		Log.i(Thread.currentThread().getName(), "----Finish to connect:" + mUrl
				+ ", priority:" + mPriority + "-----");

		return null;
	}

}
