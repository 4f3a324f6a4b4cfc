/*
 * Checks under Robolectric how the daemon parts start and keep the two services alive. It covers
 * the services, receivers and boot permission in the manifest, and the boot broadcast that starts
 * CoreService then ObserverService and sets a repeating alarm aimed at DaemonReceiver. It also
 * covers DaemonIssuer.Ensure and Cancel. No service actually runs: each test reads the start and
 * stop requests Robolectric records on the application and compares their class names and order.
 */
package com.dradenix.ase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dradenix.ase.common.PrefKey;
import com.dradenix.ase.daemon.DaemonIssuer;
import com.dradenix.ase.daemon.DaemonReceiver;
import com.dradenix.ase.daemon.StartAtBootServiceReceiver;
import com.dradenix.ase.filewatcher.ObserverService;
import com.dradenix.ase.pool.CoreService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class DaemonTest {
	/**
	 * Class names as they appear in recorded intents and in package info.
	 */
	private static final String CORE = CoreService.class.getName(), OBSERVER = ObserverService.class.getName();
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	/**
	 * Drains Robolectric's queue of started or stopped service intents, so each call sees only the
	 * requests made since the previous call, in request order.
	 */
	private List<String> services(boolean started) {
		List<String> names = new ArrayList<String>();
		Intent i;
		while ((i = started ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStoppedService()) != null)
			names.add(i.getComponent().getClassName());
		return names;
	}

	/**
	 * Sending only queues the broadcast; idling the main looper delivers it to the receivers
	 * before the test checks anything.
	 */
	private void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> names(ComponentInfo[] infos) {
		List<String> names = new ArrayList<String>();
		for (ComponentInfo info : infos)
			names.add(info.name);
		return names;
	}

	@Test
	public void bootStartsDaemonsAndTheirAlarmEnsuresThemAgain() throws Exception {
		PackageManager pm = app.getPackageManager();
		PackageInfo info = pm.getPackageInfo(app.getPackageName(),
				PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS | PackageManager.GET_PERMISSIONS);
		// assertEquals on lists also compares order, so the order in which the package info lists
		// the services and receivers is part of what is checked.
		assertEquals(Arrays.asList(CORE, OBSERVER), names(info.services));
		assertEquals(Arrays.asList(DaemonReceiver.class.getName(), StartAtBootServiceReceiver.class.getName()),
				names(info.receivers));
		assertTrue(Arrays.asList(info.requestedPermissions).contains("android.permission.RECEIVE_BOOT_COMPLETED"));
		// The first receiver that matches the boot action must be StartAtBootServiceReceiver.
		assertEquals(StartAtBootServiceReceiver.class.getName(),
				pm.queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED), 0).get(0).activityInfo.name);

		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(Arrays.asList(CORE, OBSERVER), services(true));
		ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// The alarm repeats every half day.
		assertEquals(AlarmManager.INTERVAL_DAY / 2, alarm.interval);
		assertEquals(DaemonReceiver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		// Firing the alarm by hand delivers its intent to DaemonReceiver. That must request both
		// services again without scheduling a new alarm, which assertSame confirms by finding the
		// same alarm next.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(CORE, OBSERVER), services(true));
		assertSame(alarm, alarms.peekNextScheduledAlarm());
	}

	@Test
	public void receiversDoNothingWhenSwitchedOffOrOnOtherActions() {
		// commit is synchronous, so both receivers see the switch off at once.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(PrefKey.SERVICE_SWITCHER_PREF, false).commit();
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		broadcast(new Intent(app, DaemonReceiver.class));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(PrefKey.SERVICE_SWITCHER_PREF, true).commit();
		// Called directly: with the switch on, an action other than boot must still start nothing
		// and set no alarm.
		new StartAtBootServiceReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		assertTrue(services(true).isEmpty());
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void ensureSkipsWhatRunsAndCancelStopsAll() {
		// Reports CoreService as already running, so Ensure must request only ObserverService.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, CoreService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(running));
		DaemonIssuer.Ensure(app);
		ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// A second Ensure requests ObserverService again but leaves a single alarm in place.
		DaemonIssuer.Ensure(app);
		assertEquals(Arrays.asList(OBSERVER, OBSERVER), services(true));
		assertEquals(Arrays.asList(alarm), alarms.getScheduledAlarms());

		// Cancel removes the alarm and stops ObserverService before CoreService.
		DaemonIssuer.Cancel(app);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertEquals(Arrays.asList(OBSERVER, CORE), services(false));
		// After Cancel, Ensure schedules the alarm again.
		DaemonIssuer.Ensure(app);
		assertEquals(1, alarms.getScheduledAlarms().size());
	}
}
