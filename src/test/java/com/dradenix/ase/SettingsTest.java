/*
 * Robolectric tests of the options menu, the settings screen and the licence dialog. choose fills
 * a menu from the activity's own onCreateOptionsMenu, selects an item and builds whatever activity
 * that started. tap clicks a preference by key, answer presses a button of the latest dialog, and
 * both then idle the main looper so posted work runs before the asserts. next takes one intent
 * from Robolectric's queue of started or stopped services, so successive calls check the order of
 * those calls.
 */
package com.dradenix.ase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.dradenix.ase.filewatcher.ObserverService;
import com.dradenix.ase.pool.CoreService;
import com.dradenix.ase.ui.setting.FinderYesNoPreference;
import com.dradenix.ase.ui.setting.PreferencesSettingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private AndroidHost host = new AndroidHost();

	@After
	public void tearDown() {
		host.shutdown();
	}

	/** Chooses the menu entry of the real options menu and opens the activity it starts. */
	private Activity choose(Activity main, int id) throws ClassNotFoundException {
		// The PopupMenu serves only as a source of a Menu object for the activity to fill.
		Menu menu = new PopupMenu(main, main.getWindow().getDecorView()).getMenu();
		main.onCreateOptionsMenu(menu);
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
		Intent next = shadowOf(main).getNextStartedActivity();
		// Builds the target by the class name in the captured intent and passes that intent on, as
		// a real start would.
		return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class),
				next).setup().get();
	}

	/** Taps the entry of the settings list whose key is given. */
	private static void tap(PreferenceActivity settings, String key) {
		ListView list = settings.getListView();
		// Every entry whose key matches is clicked; getItemAtPosition yields the Preference behind
		// each row.
		for (int i = 0; i < list.getCount(); i++)
			if (key.equals(((Preference) list.getItemAtPosition(i)).getKey()))
				list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses a button of the dialog shown last. */
	private static void answer(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String next(boolean started) {
		// Each call consumes one intent from the chosen queue; null means the queue is empty.
		Intent i = started ? shadowOf(host.app).getNextStartedService() : shadowOf(host.app).getNextStoppedService();
		return i == null ? null : i.getComponent().getClassName();
	}

	@Test
	public void menuOpensSettingsAndAbout() throws Exception {
		Activity main = host.launch().get();
		PreferenceActivity settings = (PreferenceActivity) choose(main, R.id.menu_settings);
		assertTrue(settings.findPreference("rebuildIndexPref") instanceof FinderYesNoPreference);
		Activity about = choose(main, R.id.menu_about);
		assertEquals("file:///android_asset/about.html",
				shadowOf((WebView) about.findViewById(R.id.webkit)).getLastLoadedUrl());
	}

	@Test
	public void serviceSwitchCancelsAndEnsuresDaemons() throws Exception {
		Activity main = host.launch().get();
		AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
		PreferenceActivity settings = Robolectric.setupActivity(PreferencesSettingActivity.class);
		// The first tap stops the observer before CoreService and leaves no alarm; the second tap
		// schedules one alarm and starts CoreService before the observer.
		tap(settings, "serviceSwitherPref");
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
		assertEquals(ObserverService.class.getName(), next(false));
		assertEquals(CoreService.class.getName(), next(false));
		tap(settings, "serviceSwitherPref");
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		assertEquals(CoreService.class.getName(), next(true));
		assertEquals(ObserverService.class.getName(), next(true));
	}

	@Test
	public void rebuildRestartsObserverOnYesOnly() {
		PreferenceActivity settings = Robolectric.setupActivity(PreferencesSettingActivity.class);
		tap(settings, "rebuildIndexPref");
		// Declining must leave both service queues empty: nothing stopped, nothing restarted.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertNull(next(false));
		assertNull(next(true));
		tap(settings, "rebuildIndexPref");
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(ObserverService.class.getName(), next(false));
		Intent restart = shadowOf(host.app).getNextStartedService();
		assertEquals(ObserverService.class.getName(), restart.getComponent().getClassName());
		// The restart is flagged with newService set to true.
		assertTrue(restart.getBooleanExtra("newService", false));
		assertEquals("Index is deleted and rebuilding.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void eulaShowsUntilAccepted() throws Exception {
		Activity first = host.launch().get();
		Dialog eula = ShadowDialog.getLatestDialog();
		assertEquals(first.getString(R.string.eula),
				((TextView) eula.findViewById(android.R.id.message)).getText().toString());
		answer(DialogInterface.BUTTON_POSITIVE);
		// A second launch after accepting shows no new dialog: the latest is still the accepted
		// one, now closed.
		host.launch();
		assertTrue(ShadowDialog.getLatestDialog() == eula && !eula.isShowing());
	}

	@Test
	public void eulaDeclineClosesTheApp() throws Exception {
		Activity main = host.launch().get();
		answer(DialogInterface.BUTTON_NEGATIVE);
		// Declining the licence finishes the main activity.
		assertTrue(main.isFinishing());
	}
}
