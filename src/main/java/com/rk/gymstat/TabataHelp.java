/*
 * Shows the Tabata help screen in portrait with the shared background and language settings,
 * bolding the first and fifth help labels and italicising the fourth.
 */
package com.rk.gymstat;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

public class TabataHelp extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabata_help);

		Preferences.setBackground(this,R.id.background_view);
		Preferences.localize(this);
		// Locks this screen to portrait whatever the device rotation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		TextView caption=(TextView)findViewById(R.id.view_caption);
		caption.setText(R.string.tabata_title);
		
		TextView tabata_1=(TextView)findViewById(R.id.tabata_help_label_1);
		TextView tabata_4=(TextView)findViewById(R.id.tabata_help_label_4);
		TextView tabata_5=(TextView)findViewById(R.id.tabata_help_label_5);

		// A null typeface keeps the default font family and applies only the requested style.
		tabata_1.setTypeface(null,Typeface.BOLD);
		tabata_4.setTypeface(null,Typeface.ITALIC);
		tabata_5.setTypeface(null,Typeface.BOLD);
	}
}
