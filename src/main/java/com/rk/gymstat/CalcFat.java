/*
 * Estimates body fat from gender, weight and waist on one screen. onCreate sets up the layout,
 * fixes orientation and appends unit names to the labels, and onResume refills the inputs from
 * default shared preferences, which onPause writes back. OnCalcClick parses the inputs, converts
 * them to pounds and inches, and shows lean mass, fat weight, fat percent, metabolism and a
 * category string. resetResults puts "-" in every output, and a restored instance state reruns the
 * calculation.
 */
package com.rk.gymstat;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

public class CalcFat extends Activity
{
	private int gender = 1;//1-male,0-female
	/**
	 * Hold the last parsed inputs; OnCalcClick converts them in place to pounds and inches, so
	 * after a calculation they no longer match the entered units.
	 */
	private float weight = 0, waist = 0;	
	private String weight_units = "", waist_units = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState); 
		Preferences.localize(this);
		setContentView(R.layout.calc_fat);
		Preferences.setBackground(this, R.id.background_view);
		if (Preferences.getOrientationSetting(this) == Preferences.ORIENTATION_VERTICAL)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);				
		else if (Preferences.getOrientationSetting(this) == Preferences.ORIENTATION_HORIZONTAL)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		((TextView) findViewById(R.id.view_caption)).setText(R.string.calc_fat);	
		weight_units = Preferences.getWeightMeasure(this, false);
		waist_units = getString(R.string.cm);
		// Only a distance setting equal to const_km gives centimetres; any other value gives
		// inches. OnCalcClick compares these unit strings against R.string.cm and const_kg to
		// decide conversions.
		if (Preferences.getDistanceMeasure(this, false).equals(getString(R.string.const_km)))
			waist_units = getString(R.string.cm);
		else
			waist_units = getString(R.string.inches);
		
		TextView tview = (TextView) findViewById(R.id.calc_fat_WeightLabel);
		tview.setText(tview.getText().toString() + " " + weight_units);
		tview = (TextView) findViewById(R.id.calc_fat_WaistLabel);
		tview.setText(tview.getText().toString() + ", " + waist_units);
		tview = (TextView) findViewById(R.id.c_fitn_body_fat_);
		tview.setText(tview.getText().toString() + ", " + weight_units);
		tview = (TextView) findViewById(R.id.c_fat_weight_without_fat);
		tview.setText(tview.getText().toString() + ", " + weight_units);
		
		resetResults();
	}

	@Override
	protected void onPause() {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		// Anything but the male button being checked is stored as 0, female.
		int male = 0;
		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.calc_fat_RadioMale);
		if(radioGroup.getCheckedRadioButtonId() == R.id.calc_fat_GenderMale) male = 1;
		// Each value gets its own edit and synchronous commit.
		p.edit().putInt("calc-fat-gender", male).commit();		
		p.edit().putString("calc-fat-weight", ((EditText) findViewById(R.id.calc_fat_Weight)).getText().toString()).commit();
		p.edit().putString("calc-fat-waist",    ((EditText) findViewById(R.id.calc_fat_Waist)).getText().toString()).commit();

		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		//mark the state so that restoring it recalculates the result
		outState.putBoolean("saved", true);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
		// The recalculation runs after super so the input fields already hold their restored text;
		// the marker comes from onSaveInstanceState.
		if (savedState.containsKey("saved"))
			OnCalcClick(null);
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing key defaults to 1, so the male button is checked on first use.
		if(p.getInt("calc-fat-gender", 1) == 1)
			((RadioButton) findViewById(R.id.calc_fat_GenderMale)).setChecked(true);
		else
			((RadioButton) findViewById(R.id.calc_fat_GenderFemale)).setChecked(true);
		((EditText) findViewById(R.id.calc_fat_Weight)).setText( p.getString("calc-fat-weight", "") );
		((EditText) findViewById(R.id.calc_fat_Waist)).setText( p.getString("calc-fat-waist", "") );
	}
	
	public void OnCalcClick(View view)
	{
		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.calc_fat_RadioMale);
		if(radioGroup.getCheckedRadioButtonId() == R.id.calc_fat_GenderMale)
			gender = 1;
		else gender = 0;	
		
		EditText et_weight = (EditText) findViewById(R.id.calc_fat_Weight);
		String weight_text = et_weight.getText().toString();
		// parseFloat throws on empty or non-numeric text; the method then shows a toast, focuses
		// the field and returns before resetResults, so earlier results stay visible.
		try {			
			weight = Float.parseFloat(weight_text);
		} catch (Exception e) {
			Toast.makeText(CalcFat.this, getString(R.string.c_fitn_invalid_weight), Toast.LENGTH_SHORT).show();
			et_weight.requestFocus();
			return;
		}		
		EditText et_waist = (EditText) findViewById(R.id.calc_fat_Waist);
		String waist_text = et_waist.getText().toString();
		try {
			waist = Float.parseFloat(waist_text);
		} catch (Exception e) {
			Toast.makeText(CalcFat.this, getString(R.string.c_fitn_invalid_waist), Toast.LENGTH_SHORT).show();
			et_waist.requestFocus();
			return;
		}		
		
		// Clearing here means any later early return or unmatched category leaves "-" in those
		// outputs.
		resetResults();

		//normalize all values to inches, lbs
		if (waist_units.equalsIgnoreCase(getString(R.string.cm)))
			waist /= 2.54;
		// Example: 80 kg becomes 176 lb, and a 90 cm waist becomes about 35.43 in.
		if (weight_units.equalsIgnoreCase(getString(R.string.const_kg)))
			weight *= 2.2;
		
		//Now, lbm - fat-free body weight
		//Intermediate result.
		//First - before gender-dependant factor
		float b = 1.082f * weight - 4.15f * waist;
		float lbm;
		if (gender == 1) { //men
			lbm = b + 98.42f; 
		} else {
			lbm = b + 76.76f; 
		}
		float weight_of_fat = weight - lbm;	
		
		float percent = (float) (weight_of_fat / weight * 100.0);
		// Divisor that turns the pound results back into kilograms for display, e.g. 34.20 / 2.2 =
		// 15.55 kg of fat.
		float output_weight = 1.0f;
		if (weight_units.equalsIgnoreCase(getString(R.string.const_kg)))
			output_weight = 2.2f;
		
		// Negative when lean mass exceeds body weight; the outputs already show "-".
		if (percent < 0) {
			Toast.makeText(this, getString(R.string.incorrect_input), Toast.LENGTH_SHORT).show();
			return;
		}
		
		((TextView) findViewById(R.id.calc_fitn_body_fat_percent)).setText(StatDBHelper.getNormalFloat(percent));
		((TextView) findViewById(R.id.calc_fitn_body_fat)).setText(StatDBHelper.getNormalFloat(weight_of_fat/output_weight));
		((TextView) findViewById(R.id.calc_fat_weight_without_fat)).setText(StatDBHelper.getNormalFloat(lbm/output_weight));
		
		// Uses lean mass in pounds whatever the display unit; the example gives about 1961.
		float metabolism = 13.83f * lbm;

		((TextView) findViewById(R.id.calc_fat_metabolism)).setText(StatDBHelper.getNormalFloat(metabolism));
		
		// Rounded percent picks the category. The example's 19 falls in the male 18 to 25 band.
		// Values below 2 for men or 10 for women match no band, leaving "-".
		int int_percent = Math.round(percent);
		String result = "";
		if (gender == 1)
		{			
			if ((int_percent >= 2) && (int_percent <= 13))
				result = getString(R.string.calc_fat_result_1);
			if ((int_percent >= 14) && (int_percent <= 17))
				result = getString(R.string.calc_fat_result_2);
			if ((int_percent >= 18) && (int_percent <= 25))
				result = getString(R.string.calc_fat_result_3);
			if (int_percent >= 26)
				result = getString(R.string.calc_fat_result_4);			
		} else
		{
			if ((int_percent >= 10) && (int_percent <= 20))
				result = getString(R.string.calc_fat_result_1);
			if ((int_percent >= 21) && (int_percent <= 24))
				result = getString(R.string.calc_fat_result_2);
			if ((int_percent >= 25) && (int_percent <= 31))
				result = getString(R.string.calc_fat_result_3);
			if (int_percent >= 32)
				result = getString(R.string.calc_fat_result_4);			
		}	
		if (result.length() > 0)
			((TextView) findViewById(R.id.calc_fat_result)).setText(result);
	}
	
	/**
	 * Placeholder for all five outputs, used at startup and before each calculation.
	 */
	private void resetResults()
	{
		((TextView) findViewById(R.id.calc_fitn_body_fat_percent)).setText("-");
		((TextView) findViewById(R.id.calc_fitn_body_fat)).setText("-");
		((TextView) findViewById(R.id.calc_fat_weight_without_fat)).setText("-");
		((TextView) findViewById(R.id.calc_fat_metabolism)).setText("-");
		((TextView) findViewById(R.id.calc_fat_result)).setText("-");
	}
}
