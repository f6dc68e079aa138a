/*
 * Computes a gram figure from body weight: the weight in pounds times 2 below 90 lb, and times 3
 * from 90 lb up. The weight text is saved to shared preferences in onStop and put back in onStart,
 * and the result is recomputed after the activity is recreated.
 */
package com.rk.gymstat;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class CalcCarb extends Activity
{
	private String weight_units = ""; 
	private float weight;
	/**
	 * Weight field, looked up once in onCreate and used by onStart and onStop.
	 */
	private EditText mWeight;  
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{ 
		super.onCreate(savedInstanceState);
		Preferences.localize(this);
		setContentView(R.layout.calc_carb); 
		Preferences.setBackground(this, R.id.background_view);

		if (Preferences.getOrientationSetting(this) == Preferences.ORIENTATION_VERTICAL) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if (Preferences.getOrientationSetting(this) == Preferences.ORIENTATION_HORIZONTAL) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		
		TextView view_caption = (TextView) findViewById(R.id.view_caption); 
		view_caption.setText(R.string.calc_carb);
				
		// The result text starts empty.
		resetResults();
		weight_units = Preferences.getWeightMeasure(this, false);
		
		TextView weight_label = (TextView) findViewById(R.id.calc_carb_WeightLabel); 
		String wt = weight_label.getText().toString() + " " + weight_units; 
		weight_label.setText(wt);
		mWeight = (EditText) findViewById(R.id.calc_carb_Weight);
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
		PreferenceManager.getDefaultSharedPreferences(this).edit()
			.putString("calc-carb-weight", mWeight.getText().toString()).commit();		
	}	
	
	@Override
	protected void onStart()
	{
		super.onStart();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		mWeight.setText(prefs.getString("calc-carb-weight", "")); 
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		outState.putBoolean("saved", true);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);	
		// The flag is always written on save, so every restore recomputes the result.
		if (savedInstanceState.containsKey("saved")) OnCalcClick(null); 
	}

	public void OnCalcClick(View v) 
	{
		EditText e = (EditText) findViewById(R.id.calc_carb_Weight); 
		String ws = e.getText().toString(); 		
		try
		{
			// Unparseable input shows a toast and returns before the previous result is cleared.
			weight = Float.parseFloat(ws); 
		} catch (Exception ex)
		{
			Toast.makeText(this, getString(R.string.c_fitn_invalid_weight), Toast.LENGTH_SHORT).show(); 
			e.requestFocus();
			return; 
		}
		resetResults(); 
			
		// lb is the entered weight in pounds (kg times 2.2). It only chooses between factor 2 and
		// factor 3.
		float lb = weight_units.equalsIgnoreCase(getString(R.string.const_kg)) ? weight * 2.2f : weight; 
		if (weight_units.equalsIgnoreCase(getString(R.string.const_kg))) weight = (float) (weight * 2.2); 
		
		// Example: 100 kg gives lb 220, so n = 220 * 3 = 660 g; 35 kg gives lb 77, so n = 77 * 2 =
		// 154 g; in pound units, 150 gives 450 g.
		float n = 0; 
		String s = "";
		if (lb < 90) n = (weight * 2.0f);
		else n = (weight * 3.0f);
		s = StatDBHelper.getNormalFloat(n) + " " + getString(R.string.const_gramm);
		if (s.length() > 0)
		{
			TextView result = (TextView) findViewById(R.id.calc_carb_Result); 
			result.setText(s); 
		}		
	}

	private void resetResults() 
	{
		TextView result = (TextView) findViewById(R.id.calc_carb_Result); 
		result.setText("");
	}
}
