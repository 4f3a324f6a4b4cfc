package com.dradenix.ase.ui.setting;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.dradenix.ase.R;

/**
 * Shows xml/preferences: the service switch and the rebuild entry.
 */
public class PreferencesSettingActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
