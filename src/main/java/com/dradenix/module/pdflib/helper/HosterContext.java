/*
 * Keeps one host Context and its Resources in static fields, and extracts the text of a PDF file
 * with PDFBox. initialize must run before getContent, which reads its settings through mContext.
 * getContent loads the document, builds a PDFTextStripper from properties in the raw resource
 * pdftextstripper, and sorts text by position over every page. It returns that text, or "Encrypted
 * !" for an encrypted document.
 */
package com.dradenix.module.pdflib.helper;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.dradenix.module.pdflib.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;

/**
 * 可通过HosterContext获取宿主的Context用于资源访问。应用宿主启动后，
 * 可以通过initialize()方法设置Context。
 */
public class HosterContext {
	/**
	 * Static, so one Context serves every caller in the process. It is null until initialize runs,
	 * and each later call replaces it.
	 */
	public static Context mContext;
	public static Resources mResources;

	public static void initialize(Context context) {
		mContext = context;
		mResources = mContext.getResources();
	}

	public static Context getContext() {
		return mContext;
	}

	public static Resources getResources() {
		return mResources;
	}
	
	/**
	 * A failure to load the file or read the resource is thrown to the caller.
	 */
	public static String getContent(String path) throws IOException {
		PDDocument document = PDDocument.load(path);

		try {
			int pageCount = document.getNumberOfPages();
			Log.d("TestPDFBox", "readerPDF() number of pages : "+pageCount);
		
			Resources resources = mContext.getResources();
			InputStream rawResource = resources.openRawResource(R.raw.pdftextstripper);
			Properties properties = new Properties();
			try {
				properties.load(rawResource);
			} finally {
				rawResource.close();
			}
		

			PDFTextStripper stripper = new PDFTextStripper(properties);
			stripper.setSortByPosition(true);
			stripper.setStartPage(1);
			stripper.setEndPage(document.getNumberOfPages() );
			String st = "";
			// The stripper is built before this check, so an encrypted document still reads the
			// resource.
			if( document.isEncrypted() ) { 
				st ="Encrypted !";
			} else {
				st = stripper.getText( document );
			} 

			return st;
		} finally {
			// Closed on every path, also when the settings or the text can't be read.
			document.close();
		}
	}
}
