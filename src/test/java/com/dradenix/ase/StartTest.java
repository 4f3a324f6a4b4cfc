/*
 * Launches the app through the host and checks its first screen. The checks: the activity is
 * MainActivity, the first tab is titled Searcher, and the history box, search button and status
 * bar are shown. Two service connections must be bound, and the host's observer field must be set.
 */
package com.dradenix.ase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.dradenix.ase.filewatcher.ObserverService;
import com.dradenix.ase.pool.CoreService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private AndroidHost host = new AndroidHost();

	@After
	public void tearDown() {
		host.shutdown();
	}

	@Test
	public void launcherOpensSearchScreenAndBindsCoreService() throws Exception {
		Activity activity = host.launch().get();
		assertTrue(activity instanceof MainActivity);
		View tab = ((android.view.ViewGroup) activity.findViewById(R.id.tabWidgets)).getChildAt(0);
		assertEquals("Searcher", ((TextView) tab.findViewById(R.id.title)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.history_autoTextView).getVisibility());
		assertTrue(activity.findViewById(R.id.btn_search).isShown());
		assertTrue(activity.findViewById(R.id.status_bar).isShown());
		// Two bindings exist once launch returns, so both service connections were made during
		// start-up.
		assertEquals(2, shadowOf(host.app).getBoundServiceConnections().size());
		assertTrue(host.observer != null);
	}
}
