package com.dradenix.module.tabs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The main tab of TabHost: the search panel, root of layout/maintab.
 */
public class MyTabView extends LinearLayout {
	private String mCurrent_title = "";

	public MyTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Record the title of the tab
	 */
	public void setTitle(String title) {
		mCurrent_title = title;
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
