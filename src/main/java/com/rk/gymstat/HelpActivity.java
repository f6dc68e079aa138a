/*
 * Help screen with two tabs, each hosting its own activity: fast start first, then the help
 * content. Screen orientation follows the app's preference, as in the other screens.
 */
package com.rk.gymstat;

import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TabHost;

public class HelpActivity extends TabActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Preferences.localize(this);
		
		setContentView(R.layout.help_layout);
		// The vertical and horizontal settings lock the screen; any other value lets the user
		// rotate it.
		if (Preferences.getOrientationSetting(this)==Preferences.ORIENTATION_VERTICAL){
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}else if (Preferences.getOrientationSetting(this)==Preferences.ORIENTATION_HORIZONTAL){
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else{
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_USER);
		}
		initTabs();
	}
	
	private void initTabs(){
		Resources res = getResources();
		TabHost tabHost = getTabHost();  // The activity TabHost
		TabHost.TabSpec spec;  // Resusable TabSpec for each tab
		Intent intent;  // Reusable Intent for each tab
		tabHost.setCurrentTab(0);
		// Existing tabs are removed before adding, which leaves exactly these two, tagged "1" and
		// "2".
		tabHost.clearAllTabs(); 
		
		intent = new Intent().setClass(this, HelpFastStartActivity.class);
		spec = tabHost.newTabSpec("1")
			.setIndicator(getString(R.string.fast_start), res.getDrawable(R.drawable.ic_training_days_tab))
			.setContent(intent);
		tabHost.addTab(spec);
		
		intent = new Intent().setClass(this, HelpContent.class);
		spec = tabHost.newTabSpec("2")
			.setIndicator(getString(R.string.help_title), res.getDrawable(R.drawable.ic_training_days_tab))
			.setContent(intent);
		tabHost.addTab(spec);
	}
}
