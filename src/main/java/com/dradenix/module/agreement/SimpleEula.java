/*
 * Shows the EULA dialog on the given activity unless a flag for the installed version code is
 * already set in the default shared preferences. show reads the package's version, builds the
 * preference key from it and returns early when the package lookup fails or the flag is set. The
 * dialog cannot be cancelled, so it stays until one of its buttons is pressed.
 */
package com.dradenix.module.agreement;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.dradenix.ase.R;

/**
 * Shows the EULA once for each version of the app. Accepting remembers it; declining closes the
 * activity.
 */
public class SimpleEula {
	private static final String EULA_PREFIX = "eula_";
	private Activity mActivity;

	public SimpleEula(Activity context) {
		mActivity = context;
	}

	public void show() {
		PackageInfo versionInfo;
		try {
			versionInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// If the package info cannot be read, no dialog is shown and nothing is stored, so the
			// check runs again on the next call.
			return;
		}
		// One key per version, so a new version shows the EULA again.
		final String eulaKey = EULA_PREFIX + versionInfo.versionCode;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
		if (prefs.getBoolean(eulaKey, false))
			return;

		String title = mActivity.getString(R.string.app_name) + " v" + versionInfo.versionName;
		new AlertDialog.Builder(mActivity)
				.setTitle(title)
				.setMessage(mActivity.getString(R.string.eula))
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// commit writes synchronously, so the flag is stored before the dialog
						// closes.
						prefs.edit().putBoolean(eulaKey, true).commit();
						dialog.dismiss();
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// No flag is written here, so the dialog appears again the next time show
						// runs.
						mActivity.finish();
					}
				})
				.create().show();
	}
}
