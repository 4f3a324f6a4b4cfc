package com.dradenix.ase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dradenix.module.tabs.TabHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {
	private static final String MAIN_TOAST = "Sorry, you can not close the main tab!";
	private AndroidHost host = new AndroidHost();
	private MainActivity activity;
	private ViewGroup strip, body;

	@After
	public void tearDown() {
		host.shutdown();
	}

	/** Launches the app with one text file per word in the watched folder, which the app indexes. */
	private void launchWith(String... words) throws Exception {
		for (String word : words)
			TestData.text(new File(TestData.watched(), word + ".txt"), "the word " + word + " is here");
		activity = (MainActivity) host.launch().get();
		strip = activity.findViewById(R.id.tabWidgets);
		body = activity.findViewById(R.id.editorBodyLinearLayout);
	}

	/**
	 * Types the word in the history box and taps search, as the user does on the main tab. A fresh
	 * query is repeated while it finds no match (the files may still be indexing) until its tab opens.
	 */
	private void search(String word, boolean fresh) {
		int tabs = strip.getChildCount();
		Dialog before = ShadowDialog.getLatestDialog();
		((TextView) activity.findViewById(R.id.history_autoTextView)).setText(word);
		if (!fresh) {
			activity.findViewById(R.id.btn_search).performClick();
			host.serve();
			assertSame(before, ShadowDialog.getLatestDialog()); // no "Searching" progress: no query
			return;
		}
		assertTrue(host.await(() -> {
			Dialog progress = ShadowDialog.getLatestDialog();
			if (strip.getChildCount() > tabs)
				return true;
			if (!(progress instanceof ProgressDialog && progress.isShowing()))
				activity.findViewById(R.id.btn_search).performClick();
			return false;
		}));
	}

	private void tap(int tab) {
		ShadowToast.reset();
		strip.getChildAt(tab).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void menu(int tab, int item) {
		ShadowToast.reset();
		strip.getChildAt(tab).performLongClick();
		PopupWindow popup = shadowOf(host.app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(item).performClick();
		assertFalse(popup.isShowing());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The tab titles of the strip; the ones whose content shows are marked with '*'. */
	private String tabs() {
		assertEquals(strip.getChildCount(), body.getChildCount());
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < strip.getChildCount(); i++) {
			sb.append(i > 0 ? "," : "").append(((TextView) strip.getChildAt(i).findViewById(R.id.title)).getText());
			sb.append(body.getChildAt(i).getVisibility() == View.VISIBLE ? "*" : "");
		}
		return sb.toString();
	}

	@Test
	public void tapsSwitchAndCloseTabsAndTheMenuClosesOthersRightOrAll() throws Exception {
		launchWith("alpha", "beta", "gamma");
		for (String word : new String[] { "alpha", "beta", "gamma" })
			search(word, true);
		assertEquals("Searcher,alpha,beta,gamma*", tabs());
		tap(1);
		assertEquals("Searcher,alpha*,beta,gamma", tabs());
		assertTrue(strip.getChildAt(1).isSelected());
		tap(1);
		assertEquals("Searcher*,beta,gamma", tabs());
		tap(0);
		assertEquals(MAIN_TOAST, ShadowToast.getTextOfLatestToast());
		assertEquals("Searcher*,beta,gamma", tabs());
		// A known keyword switches to its tab without a query; the closed one is queried afresh.
		search("gamma", false);
		assertEquals("Searcher,beta,gamma*", tabs());
		tap(0);
		search("alpha", true);
		assertEquals("Searcher,beta,gamma,alpha*", tabs());

		menu(2, R.id.linearLayout_closeright);
		assertEquals("Searcher,beta,gamma*", tabs());
		menu(2, R.id.linearLayout_closeothers);
		assertEquals("Searcher*,gamma", tabs());
		search("beta", true);
		assertEquals("Searcher,gamma,beta*", tabs());
		menu(1, R.id.linearLayout_closeall);
		assertEquals("Searcher*", tabs());
		assertEquals(MAIN_TOAST, ShadowToast.getTextOfLatestToast());
		search("gamma", true);
		assertEquals("Searcher,gamma*", tabs());
	}

	@Test
	public void closeIndexesFollowTheTabsAsTheyShift() throws Exception {
		launchWith("alpha", "beta", "gamma");
		for (String word : new String[] { "alpha", "beta", "gamma" })
			search(word, true);
		// Others of a middle tab: the current tab right of it closes first, then the one left of it.
		menu(2, R.id.linearLayout_closeothers);
		assertEquals("Searcher*,beta", tabs());
		assertEquals(MAIN_TOAST, ShadowToast.getTextOfLatestToast());
		search("beta", false);
		assertEquals("Searcher,beta*", tabs());
		tap(0);
		search("alpha", true);
		assertEquals("Searcher,beta,alpha*", tabs());
		// Others of the main tab: the walk skips it, so no toast.
		menu(0, R.id.linearLayout_closeothers);
		assertEquals("Searcher*", tabs());
		assertNull(ShadowToast.getLatestToast());

		// The rules alone: each call reports the highest index still to close, or nothing.
		TabHost tabHost = activity.findViewById(R.id.tabs);
		List<String> calls = new ArrayList<String>();
		tabHost.setOnTabCloseListener((menuId, position, index) -> calls.add(menuId + "/" + position + "/" + index));
		tabHost.iterCloseTab(1, 1, 4); // others: from last - 1
		tabHost.iterCloseTab(1, 3, 4); // others: skips the position itself
		tabHost.iterCloseTab(1, 0, 1); // others on the main tab with nothing left
		tabHost.iterCloseTab(2, 2, 4); // right: only tabs right of the position
		tabHost.iterCloseTab(2, 3, 4); // right of the last tab: nothing
		tabHost.iterCloseTab(3, 2, 1); // all: down to the main tab
		assertEquals("[1/1/3, 1/3/2, 2/2/3, 3/2/0]", calls.toString());
	}
}
