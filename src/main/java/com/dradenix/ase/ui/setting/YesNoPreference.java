package com.dradenix.ase.ui.setting;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

/**
 * A dialog preference answered with yes or no; subclasses act in onDialogClosed.
 */
public class YesNoPreference extends DialogPreference {

	public YesNoPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
