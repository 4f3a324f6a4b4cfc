/*
 * Shows a bundled HTML page from the app assets in a WebView whose scroll bars overlay the content
 * instead of taking layout space.
 */
package com.dradenix.ase;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

public class AboutInfo extends Activity{
	
	WebView browser;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		setContentView(R.layout.about_info_layout);
		
		browser=(WebView)findViewById(R.id.webkit);
		browser.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		browser.loadUrl("file:///android_asset/about.html");
	}
}
