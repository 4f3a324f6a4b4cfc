/*
 * Indexes a Word file's text, or removes the file from the index, as a pooled task. call reads
 * mRequestedType. For an index request it checksums the file and gets the text through the
 * inherited cache lookup, which falls back to getContent here. It then hands a FileDescriptor to
 * IndexUpdater and stamps the path with the current time in CoreServiceHelper's map. For a delete
 * request it removes the path from both. Only the URL and the request type cross a parcel.
 */
package com.dradenix.ase.pool.Runnable;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.Xml;

import com.dradenix.ase.common.FileDescriptor;
import com.dradenix.ase.lucene.IndexUpdater;
import com.dradenix.ase.pool.CoreServiceHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.lucene.queryParser.ParseException;
import org.textmining.text.extraction.WordExtractor;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DocParserRunnable extends ParserRunnable {
	private static final String TAG = DocParserRunnable.class.getCanonicalName();
	
	public static final Parcelable.Creator<DocParserRunnable> CREATOR = new Parcelable.Creator<DocParserRunnable>() {
		@Override
		public DocParserRunnable createFromParcel(Parcel source) {
			DocParserRunnable data = null;
			Bundle bundle = source.readBundle();
			if (bundle != null) {
				// The priority is not read back from the bundle; the no-argument constructor sets
				// NORMAL_LEVEL.
				data = new DocParserRunnable();

				data.mUrl = bundle.getString("URL");
				data.mRequestedType = bundle.getInt("TYPE");
			}
			return data;
		}

		@Override
		public DocParserRunnable[] newArray(int size) {
			return new DocParserRunnable[size];
		}
	};
	
	public DocParserRunnable(String url, int requestType) {
		super(url, requestType);
		mPriority = NORMAL_LEVEL;
	}

	public DocParserRunnable() {
		mPriority = NORMAL_LEVEL;
	}
	@Override
	protected String getContent() {
		// Chooses by lowercased extension: "A.DOC" goes to readDOC and "a.docx" to readDOCX, since
		// it does not end in ".doc"; any other name yields an empty string.
		return mUrl.toLowerCase().endsWith(".doc") ? readDOC(mUrl) : mUrl.toLowerCase().endsWith(".docx") ? readDOCX(mUrl) : "";
	}

	private String readDOC(String url) {
		String content = null;
		File file = null;
		InputStream is = null;
		WordExtractor extractor = null;
		try {
			file = new File(url);
			is = new FileInputStream(file);
			is.available();
			extractor = new WordExtractor();
			content = extractor.extractText(is);
			System.out.println("解析得到的东西" + content);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Any failure while opening the file or extracting its text leaves content null, so
		// callers get the fixed fallback string rather than null.
		if (content == null) {
			content = "解析文件出现问题";
		}
		return content;
	}

	private String readDOCX(String url) {
		String text = "";
		// Closing the zip file also closes the entry's stream.
		try (ZipFile docxFile = new ZipFile(new File(url))) {
			ZipEntry documentXml = docxFile.getEntry("word/document.xml");
			InputStream inputStream = docxFile.getInputStream(documentXml);
			// Now that we have the InputStream by getting the
			// document.xml, we can parse it the same way
			XmlPullParser xmlParser = Xml.newPullParser();
			xmlParser.setInput(inputStream, "utf-8");
			int evtType = xmlParser.getEventType();
			// Walks the pull-parser events to the end of the document. Each "t" start tag has its
			// text read with nextText and appended with a newline, so runs "Hello" and "World"
			// give "Hello\nWorld\n".
			while (evtType != XmlPullParser.END_DOCUMENT) {
				switch (evtType) {
				case XmlPullParser.START_TAG:
					String tag = xmlParser.getName();
					System.out.println(tag);
					// A "t" element holds a run of document text
					if (tag.equalsIgnoreCase("t")) {
						text += xmlParser.nextText() + "\n";
					}
					break;
				}
				evtType = xmlParser.next();
			}
		} catch (ZipException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		
		if (text == null) {
			text = "解析文件出现问题";
		}
		
		return text;
	}

	@Override
	public Object call() throws Exception {
		Log.i(Thread.currentThread().getName(), "----Start to connect:" + mUrl
				+ ", priority:" + mPriority + "-----");
		switch (mRequestedType) {
		case REQUEST_INDEX:
			// The checksum keys the text cache, so an unchanged file reuses its cached text rather
			// than being parsed again.
			long hashcode = getCheckSum();
			String content = getContent(hashcode);
			cacheContent(content, hashcode);
			FileDescriptor fileDesp = new FileDescriptor(mUrl, content,
					hashcode);
			try {
				IndexUpdater.indexFile(IndexUpdater.getNewIndexWriter(),
						fileDesp);
				CoreServiceHelper.addtoMap(mUrl, System.currentTimeMillis());
			} catch (IOException e) {
				e.printStackTrace();
			} catch (java.lang.OutOfMemoryError e) {
				Log.e(TAG, "catch out of memory");
				System.gc();
				System.runFinalization();
			}
			break;
		case REQUEST_DELETE:
			try {
				// The index entry is removed before the map entry, so if deleteFile throws, the
				// map keeps the path.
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
