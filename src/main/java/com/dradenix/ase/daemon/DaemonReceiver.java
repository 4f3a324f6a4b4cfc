/*
 * Receives the repeating alarm from DaemonIssuer and, unless the service switch preference is off,
 * calls Ensure so that stopped services restart and a missing alarm is registered again.
 */
package com.dradenix.ase.daemon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dradenix.ase.common.PrefKey;

public class DaemonReceiver extends BroadcastReceiver {
	private static final String TAG = DaemonReceiver.class.getCanonicalName();
	private Context mContext;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		mContext = context;

		// Any exception is logged and swallowed so that one failed wake-up does not crash the
		// receiver.
		try { 
			Log.d(TAG, "daemon wake up0");
			
            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(context);
            
            // A preference that was never saved counts as on.
            boolean serviceOn = preferences.getBoolean(
                    PrefKey.SERVICE_SWITCHER_PREF, true);
            if (serviceOn) {
			    // ensure the daemons are running
			    DaemonIssuer.Ensure(mContext);
			    Log.d(TAG, "daemon wake up");
            }
		} catch (Exception e) {
		    e.printStackTrace();
			Log.d(TAG, e.toString());
		}
	}
}
