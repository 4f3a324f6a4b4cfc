package com.dradenix.ase;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.dradenix.ase.filewatcher.ObserverService;
import com.dradenix.ase.pool.CoreService;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Does Android's part that Robolectric leaves to the test: it creates CoreService for the
 * bindService calls (MainActivity and ObserverService bind it with BIND_AUTO_CREATE), creates and
 * starts each service that startService asks for, destroys each one that stopService stops, and
 * runs the main looper.
 */
public class AndroidHost {
	public final Application app = RuntimeEnvironment.getApplication();
	public ServiceController<CoreService> core;
	public ServiceController<ObserverService> observer;
	private int mStartId;

	public AndroidHost() {
		core = Robolectric.buildService(CoreService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CoreService.class),
				core.get().onBind(new Intent(app, CoreService.class)));
	}

	/** Launches the activity that the manifest marks as launcher, as the launcher does. */
	public ActivityController<Activity> launch() throws ClassNotFoundException {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		@SuppressWarnings("unchecked")
		Class<Activity> cls = (Class<Activity>) Class.forName(launcher.getComponent().getClassName());
		ActivityController<Activity> controller = Robolectric.buildActivity(cls, launcher).setup();
		serve();
		return controller;
	}

	/** Hands the recorded starts and stops to the services, then runs what is due on the main looper. */
	public void serve() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			if (intent.getComponent().getClassName().equals(ObserverService.class.getName()) && observer != null) {
				observer.destroy();
				observer = null;
			}
		}
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(ObserverService.class.getName())) {
				if (observer == null)
					observer = Robolectric.buildService(ObserverService.class, intent).create();
				observer.withIntent(intent).startCommand(0, ++mStartId);
			} else {
				core.withIntent(intent).startCommand(0, ++mStartId);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Serves and lets the clock run until the condition holds, for 30 seconds at most. */
	public boolean await(BooleanSupplier condition) {
		for (int i = 0; i < 600; i++) {
			serve();
			if (condition.getAsBoolean())
				return true;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return condition.getAsBoolean();
	}

	/** Stops the services as Android does when the app ends, which closes the index. */
	public void shutdown() {
		if (observer != null)
			observer.destroy();
		core.destroy();
	}
}
