package com.dradenix.ase;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.RemoteException;

import com.dradenix.ase.filewatcher.ObserverService;
import com.dradenix.ase.pool.CoreService;
import com.dradenix.ase.pool.IAsyncServiceCallback;
import com.dradenix.ase.pool.ICoreService;
import com.dradenix.ase.pool.ResultHolder;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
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
		// Robolectric keeps the app's classes between tests: clear the tasks that a former test left
		// in CoreService's static queues, as a new process would start without them.
		((Collection<?>) field("sExceptionQueue", null)).clear();
		((Map<?, ?>) field("sTasks", null)).clear();
		((Collection<?>) field("sPoolWorkQueue", null)).clear();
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

	/** Asks CoreService for the word, as MainActivity does, and returns the titles found, sorted. */
	public String search(String word) {
		final List<List<ResultHolder>> answer = new ArrayList<List<ResultHolder>>();
		try {
			ICoreService.Stub.asInterface(core.get().onBind(null)).query(word, new IAsyncServiceCallback.Stub() {
				public void onWorkerThreadComplete(int type, List<ResultHolder> list) {
					answer.add(list == null ? new ArrayList<ResultHolder>() : list);
				}
			});
		} catch (RemoteException e) {
			throw new AssertionError(e);
		}
		await(() -> !answer.isEmpty());
		TreeSet<String> titles = new TreeSet<String>();
		for (ResultHolder r : answer.get(0))
			titles.add(r.get("title"));
		return String.join(",", titles);
	}

	/** Stops the services as Android does when the app ends, which closes the index. */
	public void shutdown() {
		// Lets ObserverService's folder walks end first, so that none hands a batch to a destroyed
		// CoreService (its pool would queue the tasks for the next one).
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : thread.getValue()) {
				if (frame.getClassName().startsWith(ObserverService.class.getName())) {
					try {
						thread.getKey().join(10000);
					} catch (InterruptedException e) {
						throw new AssertionError(e);
					}
					break;
				}
			}
		}
		if (observer != null)
			observer.destroy();
		ExecutorService[] pools = { (ExecutorService) field("mHighPool", core.get()),
				(ExecutorService) field("mNormalPool", core.get()), (ExecutorService) field("mLowPool", core.get()) };
		core.destroy();
		// Lets the tasks that were running end, so that none of them runs into the next test.
		for (ExecutorService pool : pools) {
			try {
				pool.awaitTermination(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private static Object field(String name, Object service) {
		try {
			Field field = CoreService.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(service);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
