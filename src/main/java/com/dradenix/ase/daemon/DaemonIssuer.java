/*
 * Keeps the background work alive. Ensure starts CoreService and ObserverService when they are not
 * found among running services by class name, then registers a repeating alarm that broadcasts to
 * DaemonReceiver, which calls Ensure again. Cancel undoes all three. Checking, creating and
 * cancelling the alarm all build broadcast PendingIntents with the same receiver class and request
 * code, so the three calls find the same registration.
 */
package com.dradenix.ase.daemon;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dradenix.ase.common.ServiceConstant;
import com.dradenix.ase.filewatcher.ObserverService;
import com.dradenix.ase.pool.CoreService;

import java.util.Calendar;

/**
 * One stop where daemons are issued or canceled.
 */
public class DaemonIssuer {
    private static final String TAG = "DaemonIssuer";
    /**
     * Request code shared by every PendingIntent here; changing it in one place would stop
     * alarmIsSet or cancelDaemonScheduler from matching the scheduled alarm.
     */
    private static final int REQUEST_CODE = 192836;

    /**
     * Issue all daemons
     */
    public static void Ensure(final Context c) {
        // start core service
        boolean isCoreRunning = isMyServiceRunning(c,
                ServiceConstant.CORE_SERVICE_NAME);
        if (!isCoreRunning) {
            Log.d(TAG, "core issued");
            c.startService(new Intent(c, CoreService.class));
        } else {
            Log.d(TAG, "core is running");
        }
        // start observer
        boolean isObserverRunning = isMyServiceRunning(c,
                ServiceConstant.OBSERVER_SERVICE_NAME);
        if (!isObserverRunning) {
            Log.d(TAG, "observer issued");
            c.startService(new Intent(c, ObserverService.class));
        } else {
            Log.d(TAG, "observer is running");
        }
        // start daemon
        if (!alarmIsSet(c)) {
            Log.d(TAG, "alarm has not been set");
            startDaemonScheduler(c);
        } else {
            Log.d(TAG, "alarm has been set");
        }
    }

    /**
     * Stop the daemons
     */
    public static void Cancel(final Context c) {
        // The alarm is cancelled as well, because otherwise DaemonReceiver would start the stopped
        // services again the next time it fires.
        DaemonIssuer.cancelDaemonScheduler(c);
        c.stopService(new Intent(c, ObserverService.class));
        c.stopService(new Intent(c, CoreService.class));
    }

    private static boolean alarmIsSet(final Context c) {
        Intent intent = new Intent(c, DaemonReceiver.class);

        // With FLAG_NO_CREATE the call returns null instead of creating a PendingIntent, so this
        // only reports whether a matching one is registered.
        PendingIntent pi = PendingIntent.getBroadcast(c, REQUEST_CODE, intent,
                PendingIntent.FLAG_NO_CREATE);
        
        return (pi != null);
    }
    
    private static void cancelDaemonScheduler(final Context context) {
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);

        Intent updateServiceIntent = new Intent(context, DaemonReceiver.class);

        // must match the broadcast PendingIntent registered in startDaemonScheduler
        PendingIntent pendingUpdateIntent = PendingIntent.getBroadcast(context,
                REQUEST_CODE, updateServiceIntent, 0);

        // Cancel alarms
        try {
            alarmManager.cancel(pendingUpdateIntent);
            // Cancelling the PendingIntent itself makes a later alarmIsSet return false, so Ensure
            // will schedule the alarm again.
            pendingUpdateIntent.cancel();
        } catch (Exception e) {
            Log.e(TAG, "AlarmManager update was not canceled. " + e.toString());
        }
    }

    /**
     * start issuing receiver periodically
     */
    private static void startDaemonScheduler(final Context c) {
        Calendar time = Calendar.getInstance();


        Intent intent = new Intent(c, DaemonReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(c, REQUEST_CODE,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // The first firing is immediate, then roughly every 12 hours (half of INTERVAL_DAY);
        // RTC_WAKEUP wakes the device, and inexact timing lets the system batch deliveries.
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(),
        AlarmManager.INTERVAL_DAY / 2, sender);
   
    }

    private static boolean isMyServiceRunning(final Context c, String serviceName) {
        ActivityManager manager = (ActivityManager) c
                .getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            Log.v(TAG, "running service " + serviceName);
            if (serviceName.equals(service.service.getClassName())) {
                
                return true;
            }
        }
        return false;
    }
}
