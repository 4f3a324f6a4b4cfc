/*
 * On each button press, loads a fixed PDF from external storage, extracts its text with PDFBox,
 * and shows it in the WebView, logging how long each step took. onCreate must run first, because
 * it initializes HosterContext and caches the Resources that readPDF reads its stripper settings
 * from. Each press always extracts all pages. pageNumber only labels the output and moves forward
 * with each press.
 */
package com.dradenix.module.pdflib.testview;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.dradenix.module.pdflib.R;
import com.dradenix.module.pdflib.helper.HosterContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;

/**
 * This is a demo test for PDFBox. Put a file at "testingpdf/algorithm.pdf" on the
 * external storage of your device, and you can see its text in the web view
 *
 */
public class TestPDFBoxActivity extends Activity {
    private Button buttonOK;
    private static final String TEST_PDFBOX = "TestPDFBox";
    /**
     * Static, so readPDF uses the view set by the most recent onCreate.
     */
    private static WebView webView;
    private static WebChromeClient webChromeClient;
    
    /**
     * Only printed in the page header; it does not choose which pages are extracted.
     */
    private int pageNumber;
    private static Resources resources = null;
    private static int resourceGlyphList;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdfbox_test);
        
        // 获取Context,初始化HosterContext
        HosterContext.initialize(this);
        // This must follow initialize, because the Resources come from the Context stored there.
        resources = HosterContext.getResources();
        
        webChromeClient = new WebChromeClient();
        webView = (WebView) findViewById(R.id.webview);
        WebSettings websettings = webView.getSettings();
		websettings.setSavePassword(false);
		websettings.setSaveFormData(false);
		websettings.setJavaScriptEnabled(true);
		websettings.setSupportZoom(false);
		webView.setWebChromeClient(webChromeClient);

        pageNumber=1;
        
        buttonOK = (Button)findViewById(R.id.button_ok);
        buttonOK.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
    			readPDF();
			}
		});
    }
    
    /**
     * Runs on the UI thread from the click listener, so extraction blocks the screen until it
     * finishes.
     */
    private void readPDF() {

		Log.d(TEST_PDFBOX, "readerPDF() START");

		PDDocument document = null;
		try {
			// Each later log prints the nanoseconds since the previous mark, and the final one
			// prints the total since start.
			long start = System.nanoTime();
			document = PDDocument.load(Environment.getExternalStorageDirectory()
					+ "/testingpdf/algorithm.pdf");
			long endLoadDoc = System.nanoTime();
			Log.v(TEST_PDFBOX, "load document" + (endLoadDoc - start));

			int pageCount = document.getNumberOfPages();
			Log.d(TEST_PDFBOX, "readerPDF() number of pages : " + pageCount);

			InputStream rawResource = resources.openRawResource(R.raw.pdftextstripper);
			Log.d(TEST_PDFBOX, "readerPDF() rawResource : " + rawResource);
			Properties properties = new Properties();
			properties.load(rawResource);
			rawResource.close();

			long endLoadResource = System.nanoTime();
			Log.v(TEST_PDFBOX, "load resource" + (endLoadResource - endLoadDoc));

			// This default is kept when an OutOfMemoryError stops extraction, and it is then
			// displayed as the page text.
			String st="Out Of Memory";
			try {
				PDFTextStripper stripper = new PDFTextStripper(properties);
				stripper.setSortByPosition(true);// 会比原来的文字提取要慢的多，但是相对准确
				Log.d(TEST_PDFBOX, "readerPDF() stripper : " + stripper);

				stripper.setStartPage(1);// 开始页，需要>=1的数字
				stripper.setEndPage(document.getNumberOfPages());// 结束页，需要>=1的数字
			
				long endLoadStripper = System.nanoTime();
				Log.v(TEST_PDFBOX, "load stripper" + (endLoadStripper - endLoadResource));

				// An encrypted document is shown as "Encrypted !" and is not read.
				if (document.isEncrypted()) {
					st = "Encrypted !";
				} else {
					st = stripper.getText(document);
				}
			
				long endGetText = System.nanoTime();
				Log.v(TEST_PDFBOX, "load gettext" + (endGetText - endLoadStripper));

				Log.d(TEST_PDFBOX, "readerPDF() after getText()");
			} catch (OutOfMemoryError e) {
				// After an OutOfMemoryError the method keeps going and shows the default text
				// instead of failing.
				System.gc();
				System.runFinalization();
				Log.d(TEST_PDFBOX, "**** Out Of Memory 1 ******");
			}
			Log.d(TEST_PDFBOX, "readerPDF() st : " + st);
			long end = System.nanoTime();
			Log.v(TEST_PDFBOX, "time used " + (end - start));

			// the extracted text is escaped so it is shown as text, not markup
			st="<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n" + "</head><body>"+"Page " +pageNumber+"<br><br>"+TextUtils.htmlEncode(st)+"</body></html>";
			// With a null base URL the HTML is loaded as data, and any relative links in it do not
			// resolve.
			webView.loadDataWithBaseURL(null, st, "text/html", "UTF-8",null);

			System.gc();
			System.runFinalization();
			// This closes the document on the success path. The IOException handler closes it when
			// an exception skips this line.
			document.close();
			pageNumber+=1;
			// The label wraps to 1 once it reaches pageCount. With 3 pages, pageNumber goes 1 to
			// 2, then 3, which resets it to 1, so the shown labels cycle 1, 2.
			if (pageNumber>=pageCount) {
				pageNumber=1;
			}

		} catch (IOException e) {
			// Failures from loading the document or reading the resource land here, and the web
			// view keeps its previous content. A document that was loaded is closed.
			Log.d(TEST_PDFBOX, "readerPDF() Exception OOM" + e.getMessage());
			try {
				if (document != null)
					document.close();
			} catch (IOException ce) {
				// A failed close is only logged, so the method still reaches its END log.
				Log.d(TEST_PDFBOX, "readerPDF() close " + ce.getMessage());
			}
		}	

		Log.d(TEST_PDFBOX, "readerPDF() END");
	}// end reader pdf
}
