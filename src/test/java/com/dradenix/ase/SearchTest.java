/*
 * Robolectric tests that drive MainActivity's search screen through its own views: a word goes
 * into the history box, the search button is tapped, and the test waits for a new result tab.
 * launch must run first because it stores the activity and the tab strip that every helper reads.
 * search keeps calling type until the strip gains a child, since the files may still be indexing,
 * then waits for rows in the newest tab's list. rows and row read that pull-to-refresh list, whose
 * adapter wraps the results with a header, so result i sits at list position i + 1.
 */
package com.dradenix.ase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dradenix.ase.pool.CoreService;
import com.dradenix.ase.pool.ResultHolder;
import com.dradenix.module.tabs.MyListView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	/**
	 * The toast both an unmatched word and an empty query must produce; neither may open a tab.
	 */
	private static final String NO_MATCH = "No match! If you just installed it, please wait while scanning and indexing.";
	/**
	 * Each test instance gets its own host, and tearDown shuts it down.
	 */
	private AndroidHost host = new AndroidHost();
	private MainActivity activity;
	/**
	 * One child per tab; child 0 is the main tab, and each successful search appends one.
	 */
	private ViewGroup strip;

	@After
	public void tearDown() {
		host.shutdown();
	}

	private void launch() throws Exception {
		activity = (MainActivity) host.launch().get();
		strip = activity.findViewById(R.id.tabWidgets);
	}

	/** Types the word and taps search, again while the files are still being indexed. */
	private void type(String word) {
		// Clearing earlier toasts means getTextOfLatestToast afterwards can only come from this
		// search.
		ShadowToast.reset();
		((TextView) activity.findViewById(R.id.history_autoTextView)).setText(word);
		activity.findViewById(R.id.btn_search).performClick();
		// Blocks until the dialog shown last is closed, so the search has finished before the
		// caller asserts.
		host.await(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	private MyListView search(String word) {
		// The tab count before the search; success means the strip has grown past it.
		int tabs = strip.getChildCount();
		assertTrue(host.await(() -> {
			Dialog progress = ShadowDialog.getLatestDialog();
			// Types again only when no progress dialog is showing and no tab has appeared, so a
			// running search is never clicked over; for example, with 1 tab and a no-match toast,
			// the word is retyped on the next poll.
			if (!(progress instanceof ProgressDialog && progress.isShowing()) && strip.getChildCount() == tabs)
				type(word);
			return strip.getChildCount() > tabs;
		}));
		ViewGroup body = activity.findViewById(R.id.editorBodyLinearLayout);
		// The newest result tab's list is the last child of the body, matching the tab just
		// appended to the strip.
		MyListView list = (MyListView) body.getChildAt(body.getChildCount() - 1);
		// The tab can appear before its rows are rendered, so the wait continues until the list
		// has content.
		host.await(() -> rows(list) > 0);
		return list;
	}

	/** The rendered rows, without the pull-to-refresh header and footer. */
	private static int rows(MyListView list) {
		// Asking the wrapped adapter leaves out the header and footer, which ListView.getCount
		// would include.
		return ((HeaderViewListAdapter) list.getRefreshableView().getAdapter()).getWrappedAdapter().getCount();
	}

	private static ResultHolder row(MyListView list, int i) {
		// Position i + 1 skips the header at position 0.
		return (ResultHolder) list.getRefreshableView().getItemAtPosition(i + 1);
	}

	@Test
	public void searchOpensTabOfHighlightedRows() throws Exception {
		File dir = TestData.watched();
		TestData.text(new File(dir, "one.txt"), "grey granite stone");
		TestData.text(new File(dir, "two.txt"), "granite");
		TestData.pdf(new File(dir, "three.pdf"), "pink granite");
		launch();
		// Waits for the host's index to report all three files before searching through the UI, so
		// the result count does not depend on indexing speed.
		host.await(() -> host.search("granite").equals("one.txt,three.pdf,two.txt"));
		MyListView list = search("granite");
		// The first result tab sits at index 1, right of the main tab, and is titled with the
		// query word.
		assertEquals("granite", ((TextView) strip.getChildAt(1).findViewById(R.id.title)).getText().toString());
		ListAdapter adapter = list.getRefreshableView().getAdapter();
		assertEquals(3, rows(list));
		Map<String, Integer> icons = new HashMap<String, Integer>();
		for (int i = 0; i < 3; i++) {
			// Views are built from adapter position i + 1 because the header takes position 0.
			View view = adapter.getView(i + 1, null, list.getRefreshableView());
			String title = ((TextView) view.findViewById(R.id.title_text)).getText().toString();
			assertEquals(new File(dir, title).getPath(), ((TextView) view.findViewById(R.id.path_subtext)).getText().toString());
			icons.put(title, shadowOf(((ImageView) view.findViewById(R.id.content_icon)).getDrawable()).getCreatedFromResId());
			// The row's highlighter text must wrap the match in a red font tag; the value itself
			// is the failure message.
			assertTrue(row(list, i).get("highlighter"), row(list, i).get("highlighter").contains("<font color=\"red\">granite</font>"));
			assertTrue(((TextView) view.findViewById(R.id.content_subtext)).getText().toString().contains("granite"));
		}
		// The icon follows the extension: both .txt files share one drawable and the PDF gets
		// another.
		assertEquals(R.drawable.txt_icon, (int) icons.get("one.txt"));
		assertEquals(R.drawable.txt_icon, (int) icons.get("two.txt"));
		assertEquals(R.drawable.pdf, (int) icons.get("three.pdf"));
	}

	@Test
	public void noMatchAndEmptyQueryToast() throws Exception {
		TestData.text(new File(TestData.watched(), "one.txt"), "granite");
		launch();
		search("granite");
		// Returns to the main tab, where the history box and search button are in use again.
		strip.getChildAt(0).performClick();
		for (String word : new String[] { "nowhere", "" }) {
			type(word);
			assertEquals(word, NO_MATCH, ShadowToast.getTextOfLatestToast());
			// Still the main tab plus the granite tab: neither query opened a tab.
			assertEquals(2, strip.getChildCount());
		}
	}

	@Test
	public void searchBeforeServiceConnectsSaysSo() throws Exception {
		// With CoreService unbindable the activity never gets its connection, so a search must
		// report that the service is not ready.
		shadowOf(host.app).declareComponentUnbindable(new ComponentName(host.app, CoreService.class));
		launch();
		type("granite");
		assertEquals("The search service is not ready, please try again.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pullingUpRendersTheNextPage() throws Exception {
		// 25 matching files, more than the first page of 20 rows.
		for (int i = 0; i < 25; i++)
			TestData.text(new File(TestData.watched(), "p" + i + ".txt"), "pebble " + i);
		launch();
		host.await(() -> host.search("pebble").split(",").length == 25);
		MyListView list = search("pebble");
		ListView view = list.getRefreshableView();
		assertEquals(20, rows(list));
		// getCount includes header and footer, so count - 2 is the last result row.
		view.setSelection(view.getCount() - 2); // scrolled to the last row, as a pull-up starts
		assertTrue(host.await(() -> view.getLastVisiblePosition() == view.getCount() - 1));
		long t = SystemClock.uptimeMillis();
		// The drag starts 10 px above the list's bottom edge, in the horizontal middle.
		float x = list.getWidth() / 2f, y = list.getHeight() - 10f;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Ten moves of 60 px each drag the finger 600 px upward, which is the pull-up gesture.
		for (int step = 1; step <= 10; step++)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 10, MotionEvent.ACTION_MOVE, x, y - step * 60, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y - 600, 0));
		// The second page adds the remaining 5 rows: 20 + 5 = 25.
		assertTrue(host.await(() -> rows(list) == 25));
		// With every result loaded the list turns further pulling off.
		assertEquals(MyListView.Mode.DISABLED, list.getMode());
	}

	@Test
	public void historyOffersEarlierSearchesNewestFirst() throws Exception {
		launch();
		type("granite");
		type("basalt");
		// The stored history lists the newest search first, comma separated.
		assertEquals("basalt,granite,nothing", activity.getSharedPreferences("autoCompleteHistoryPref", 0).getString("history", null));
		// A fresh activity reads the same preferences, so its suggestions prove the history
		// persists across launches.
		MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListAdapter offered = ((AutoCompleteTextView) next.findViewById(R.id.history_autoTextView)).getAdapter();
		assertEquals("basalt", offered.getItem(0));
		assertEquals("granite", offered.getItem(1));
	}

	@Test
	public void tappingRowViewsTheFileByType() throws Exception {
		Map<String, String> types = new HashMap<String, String>();
		types.put("mica.txt", "text/plain");
		types.put("mica.pdf", "application/pdf");
		types.put("mica.html", "text/html");
		types.put("mica.xml", "text/html");
		types.put("mica.css", "application/*");
		File dir = TestData.watched();
		// HashMap order is arbitrary, so each row's title is read back below instead of assuming
		// an order.
		for (String name : types.keySet()) {
			if (name.endsWith(".pdf"))
				TestData.pdf(new File(dir, name), "mica");
			else
				TestData.text(new File(dir, name), "mica");
		}
		launch();
		host.await(() -> host.search("mica").split(",").length == types.size());
		MyListView list = search("mica");
		ListView view = list.getRefreshableView();
		for (int i = 0; i < types.size(); i++) {
			String title = row(list, i).get("title");
			// Position i + 1 skips the header; each click must start exactly one ACTION_VIEW
			// intent for that file.
			view.performItemClick(view, i + 1, 0);
			Intent viewing = shadowOf(host.app).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, viewing.getAction());
			assertEquals(Uri.fromFile(new File(dir, title)), viewing.getData());
			assertEquals(title, types.get(title), viewing.getType());
		}
		// Nothing on the device can view them: each tap says so.
		shadowOf(host.app).checkActivities(true);
		// With activity checking on, a started intent that nothing resolves fails, and the app
		// must answer each tap with a toast.
		for (int i = 0; i < types.size(); i++) {
			ShadowToast.reset();
			view.performItemClick(view, i + 1, 0);
			assertTrue(row(list, i).get("title"), ShadowToast.getTextOfLatestToast().startsWith("Sorry, couldn't find"));
		}
	}
}
