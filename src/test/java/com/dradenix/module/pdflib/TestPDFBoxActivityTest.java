/*
 * Reaches the PDF test activity by component name through the package manager, so the test fails
 * if the manifest does not declare it. The activity's button reads a fixed PDF under external
 * storage and loads its text into a web view as HTML. The single test checks three states: no
 * file, where nothing loads; a two-page file, whose text appears with page headings and with &, <
 * and > escaped; and the file deleted again, where the web view keeps its last content.
 */
package com.dradenix.module.pdflib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.webkit.WebView;

import com.dradenix.ase.TestData;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class TestPDFBoxActivityTest {

	@Test
	public void buttonShowsEscapedPdfTextAndKeepsViewWithoutFile() throws Exception {
		Intent intent = new Intent().setComponent(new ComponentName("com.dradenix.ase",
				"com.dradenix.module.pdflib.testview.TestPDFBoxActivity"));
		// A null ResolveInfo here would mean the manifest does not declare the activity; its class
		// name is then loaded reflectively.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		Activity activity = Robolectric.buildActivity(
				Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
		ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.webview));

		// No file yet: the click changes nothing.
		activity.findViewById(R.id.button_ok).performClick();
		// Null because loadDataWithBaseURL has not been called yet.
		assertNull(web.getLastLoadDataWithBaseURL());

		// Two pages whose text contains &, < and >, so the HTML escaping can be checked.
		File pdf = TestData.pdf(new File(Environment.getExternalStorageDirectory(), "testingpdf/algorithm.pdf"),
				"Sorting & Searching", "Graphs <Dijkstra>");

		activity.findViewById(R.id.button_ok).performClick();
		ShadowWebView.LoadDataWithBaseURL shown = web.getLastLoadDataWithBaseURL();
		assertEquals("text/html", shown.mimeType);
		// The first page's text follows a "Page 1" heading and two line breaks.
		assertTrue(shown.data, shown.data.contains("Page 1<br><br>Sorting &amp; Searching"));
		assertTrue(shown.data, shown.data.contains("Graphs &lt;Dijkstra&gt;"));

		// The file is gone again: the web view keeps what it showed.
		assertTrue(pdf.delete());
		activity.findViewById(R.id.button_ok).performClick();
		// The same recorded load object proves the click made no new load call.
		assertSame(shown, web.getLastLoadDataWithBaseURL());
	}
}
