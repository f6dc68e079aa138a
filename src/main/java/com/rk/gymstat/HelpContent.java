/*
 * Help page made of eight collapsible sections plus a button that opens CalcRm. Each TextSection
 * ties together a header view, an expander icon and a text body from the layout. Tapping the
 * header switches the section between shown and hidden and swaps the icon to match. Each section
 * keeps its own open flag, so sections open and close independently.
 */
package com.rk.gymstat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class HelpContent extends Activity{
	private TextSection mSection01;
	private TextSection mSection02;
	private TextSection mSection03;
	private TextSection mSection04;
	private TextSection mSection05;
	private TextSection mSection06;
	private TextSection mSection07;
	private TextSection mSection08;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Preferences.localize(this);
		
		setContentView(R.layout.help_content_layout);
		Preferences.setBackground(this, R.id.background_view);
		if (Preferences.getOrientationSetting(this)==Preferences.ORIENTATION_VERTICAL){
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}else if (Preferences.getOrientationSetting(this)==Preferences.ORIENTATION_HORIZONTAL){
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else{
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_USER);
		}
		
		// Sections must be set up after setContentView, because init looks up views in this
		// activity's layout.
		mSection01 = new TextSection(this);
		mSection01.init(R.id.section_01, R.id.section_01_image, R.id.section_01_text);
		
		mSection02 = new TextSection(this);
		mSection02.init(R.id.section_02, R.id.section_02_image, R.id.section_02_text);
		
		mSection03 = new TextSection(this);
		mSection03.init(R.id.section_03, R.id.section_03_image, R.id.section_03_text);
		
		mSection04 = new TextSection(this);
		mSection04.init(R.id.section_04, R.id.section_04_image, R.id.section_04_text);
		
		mSection05 = new TextSection(this);
		mSection05.init(R.id.section_05, R.id.section_05_image, R.id.section_05_text);
		
		mSection06 = new TextSection(this);
		mSection06.init(R.id.section_06, R.id.section_06_image, R.id.section_06_text);
		
		mSection07 = new TextSection(this);
		mSection07.init(R.id.section_07, R.id.section_07_image, R.id.section_07_text);
		
		mSection08 = new TextSection(this);
		mSection08.init(R.id.section_08, R.id.section_08_image, R.id.section_08_text);
		
		Button rm_button = (Button) findViewById(R.id.help_content_rm);
		
		// The 48 dip minimum height applies only with the white theme; other themes keep the
		// layout's height.
		if(Preferences.getThemeColor(this).equals("white")){
			rm_button.setMinimumHeight(StatDBHelper.getDip(this, 48));
		}
	}

	/**
	 * Opens CalcRm as a new activity on top of this one; the help page stays on the back stack.
	 */
	public void onRmCalcClick(View v){
		Intent i = new Intent(this, CalcRm.class);
		startActivity(i);
	}
	private class TextSection{
		/**
		 * Starts false, so the first tap shows the text and the next one hides it.
		 */
		private boolean mSection_opened 		= false;
		private LinearLayout mSection;
		private LinearLayout mSection_text;
		private ImageView mSection_image;
		private Context mContext;
		
		public TextSection(Context context){
			mContext = context;
		}
		
		/**
		 * The ids are the header, icon and body of one section, resolved through the outer
		 * activity's findViewById; a wrong header id fails at the listener setup, and a wrong icon
		 * or body id fails on the first tap.
		 */
		public void init(int section, int section_image, int section_text){
			mSection = (LinearLayout) findViewById(section);
			mSection_image = (ImageView) findViewById(section_image);
			mSection_text = (LinearLayout) findViewById(section_text);
			mSection.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mSection_opened = ! mSection_opened;
					if (mSection_opened){
						mSection_image.setImageResource(R.drawable.expander_ic_maximized);
						mSection_text.setVisibility( View.VISIBLE );
					} else {
						mSection_image.setImageResource(R.drawable.expander_ic_minimized);
						mSection_text.setVisibility( View.GONE );
					}
					mSection_text.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				}
			});
		}
	}
}
