/*
 * Restarts the services and the alarm after the device boots, unless the service switch preference
 * is off. Alarms do not survive a reboot, so Ensure finds no matching alarm and schedules it
 * again.
 */
package com.dradenix.ase.daemon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dradenix.ase.common.PrefKey;

public class StartAtBootServiceReceiver extends BroadcastReceiver {


  private static final String TAG = "StartAtBootServiceReceiver";

@Override
  public void onReceive(final Context context, final Intent intent) {
     if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        // Defaults to on, the same as in DaemonReceiver.
        boolean serviceOn = preferences.getBoolean(
                PrefKey.SERVICE_SWITCHER_PREF, true);
     	if (serviceOn) {
            DaemonIssuer.Ensure(context);
        } 
     	Log.d(TAG, serviceOn ? "service is on" : "service is off");
        
     }
  }
}
