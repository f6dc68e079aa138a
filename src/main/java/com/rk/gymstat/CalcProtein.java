/*
 * Estimates a daily protein range from a body weight the user enters. onCreate builds the screen,
 * applies the orientation preference and appends the weight unit to the label. onStart and onStop
 * reload and save the typed weight in the default shared preferences, so it survives leaving the
 * screen. OnCalcClick is bound to the layout's button and is also replayed after a state restore;
 * it parses the weight and shows the range in grams.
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

public class CalcProtein extends Activity {
	private EditText mWeight;
	private String weight_units = "";
	
	/**
	 * Holds the last parsed weight, converted in place to pounds; it is reparsed on every click,
	 * so the conversion never compounds.
	 */
	private float weight=0;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Preferences.localize(this);		
	
		setContentView(R.layout.calc_protein);
		Preferences.setBackground(this, R.id.background_view);
		
		if (Preferences.getOrientationSetting(this) == Preferences.ORIENTATION_VERTICAL)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else 
			if (Preferences.getOrientationSetting(this) == Preferences.ORIENTATION_HORIZONTAL)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		
		((TextView)findViewById(R.id.view_caption)).setText(R.string.calc_protein);

		resetResults();
		

		// Kept in a field because OnCalcClick compares it with the kilogram string to decide
		// whether to convert.
		weight_units = Preferences.getWeightMeasure(this, false);
				
		TextView t = (TextView) findViewById(R.id.calc_prot_WeightLabel);
		t.setText(t.getText().toString() + " " + weight_units);
				
		mWeight = (EditText) findViewById(R.id.calc_protein_Weight);


	}

	@Override
	protected void onStop() {
		super.onStop();
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putString("calc-prot-weight",mWeight.getText().toString()).commit();
	}	
	
	@Override
	protected void onStart() {
		super.onStart();
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);		
		mWeight.setText(p.getString("calc-prot-weight", ""));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("saved", true); 
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// onSaveInstanceState always sets this flag, and restore runs after onStart, so a
		// recreated screen recomputes the result from the weight text at once.
		if (savedInstanceState.containsKey("saved"))
			OnCalcClick(null);
	}

	public void OnCalcClick(View v) {
		EditText t = (EditText) findViewById(R.id.calc_protein_Weight);		
		String s = t.getText().toString();


		try {
			// An empty or non-numeric entry throws here, shows a toast and leaves the previous
			// result on screen.
			weight = Float.parseFloat(s);
		} catch (Exception e) {
			Toast.makeText(this, getString(R.string.c_fitn_invalid_weight),
					Toast.LENGTH_SHORT).show();
			t.requestFocus();
			return;
		}
	
		resetResults();
		
		// convert kilograms to pounds
		if (weight_units.equalsIgnoreCase(getString(R.string.const_kg))) {
			// Example: 70 kg becomes about 154, giving a range of about 154-231 grams, which is 1
			// to 1.5 grams per pound.
			weight *= 2.2;
		}
		
		String result = StatDBHelper.getNormalFloat(weight * 1) + "-" + StatDBHelper.getNormalFloat((float)( weight * 1.5)); 
		
		result += " "+getString(R.string.const_gramm);
		
		if (result.length() > 0) {
			TextView tv = ((TextView) findViewById(R.id.calc_prot_Result));
			tv.setText(result);
		}

	}

	private void resetResults() {
		TextView tv = ((TextView) findViewById(R.id.calc_prot_Result));
		tv.setText("");
	}

}
