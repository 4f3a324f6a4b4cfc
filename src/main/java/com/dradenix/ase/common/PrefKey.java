package com.dradenix.ase.common;

/**
 * Keys for values stored in the default shared preferences.
 */
public class PrefKey {
    /** Preference key mapping to preference **/
    public static final String SERVICE_SWITCHER_PREF = "serviceSwitherPref";
    public static final String AUTOCOMPLETE_HISTORY_PREF = "autoCompleteHistoryPref";
}
