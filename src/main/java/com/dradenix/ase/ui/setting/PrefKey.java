/*
 * String keys under which two settings are stored and read.
 */
package com.dradenix.ase.ui.setting;

public class PrefKey {
	public static final String SERVICE_SWITCHER_PREF="serviceSwitherPref";
	public static final String AUTOCOMPLETE_HISTORY_PREF="autoCompleteHistoryPref";
}
