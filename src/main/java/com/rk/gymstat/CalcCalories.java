/*
 * Estimates daily calorie need from body weight, gender, activity level and metabolism type, and
 * splits it into a per-meal range. The activity and metabolism choices are integers 1 to 3 picked
 * from single-choice dialogs. onPause saves them, along with the gender and the weight text, to
 * shared preferences, and onResume reads them back and refreshes their labels. OnCalcClick parses
 * the weight into a field and calc() turns it into the results, which show "-" until then.
 */
package com.rk.gymstat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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

public class CalcCalories extends Activity 
{
	/**
	 * Weight unit label from preferences; calc compares it with the kilogram string to decide
	 * whether to convert.
	 */
	private String weight_units = ""; 
	
	/**
	 * Holds 1 to 3; minus one it is the dialog's checked index, and 2 is the default.
	 */
	private int mActiveLive = 2; 
	private int mMetabolism = 2; 	
	/**
	 * Last parsed weight; calc replaces it with pounds when the units are kilograms.
	 */
	private float weight = 0; 

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Preferences.localize(this);
		setContentView(R.layout.calc_calories); 
		Preferences.setBackground(this, R.id.background_view);

		// Orientation follows the user's setting: portrait, landscape, or free rotation for any
		// other value.
		if (Preferences.getOrientationSetting(this) == Preferences.ORIENTATION_VERTICAL) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if (Preferences.getOrientationSetting(this) == Preferences.ORIENTATION_HORIZONTAL) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		
		TextView view_caption = (TextView) findViewById(R.id.view_caption); 
		view_caption.setText(R.string.calc_calories);
		
		weight_units = Preferences.getWeightMeasure(this, false);
		
		TextView weight_label = (TextView) findViewById(R.id.calc_cal_WeightLabel); 
		// Appends the unit to the layout's label text, so the label names the unit the field
		// expects.
		String wt = weight_label.getText().toString() + " " + weight_units; 
		weight_label.setText(wt);
		
		TextView active_live = (TextView) findViewById(R.id.calc_cal_ActiveLive);
		active_live.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(CalcCalories.this);
				CharSequence[] items = new CharSequence[3]; 
				items[0] = getString(R.string.calc_cal_active1); 
				items[1] = getString(R.string.calc_cal_active2); 
				items[2] = getString(R.string.calc_cal_active3); 
				builder.setSingleChoiceItems(items, mActiveLive-1, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id) 
					{
						// Dialog index 0 to 2 becomes the stored value 1 to 3.
						mActiveLive = id + 1; 
						setActiveLiveShown();
						dialog.dismiss();
					}
				});
				builder.show();  				
			}
		});
		
		TextView metabolism = (TextView) findViewById(R.id.calc_cal_Metabolism);
		metabolism.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(CalcCalories.this);
				CharSequence[] items = new CharSequence[3]; 
				items[0] = getString(R.string.calc_cal_metabolism1); 
				items[1] = getString(R.string.calc_cal_metabolism2); 
				items[2] = getString(R.string.calc_cal_metabolism3); 
				builder.setSingleChoiceItems(items, mMetabolism-1, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id) 
					{
						mMetabolism = id + 1; 
						setMetabolismShown();
						dialog.dismiss();
					}
				});
				builder.show();  				
			}
		});	
		
		resetResults(); 
	}
	
	@Override
	protected void onPause() 
	{
		EditText e = (EditText) findViewById(R.id.calc_cal_Weight); 	
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		RadioGroup mRadioGender = (RadioGroup) findViewById(R.id.calc_cal_RadioMale);
		boolean male = (mRadioGender.getCheckedRadioButtonId() == R.id.calc_cal_GenderMale); 
		// Gender is stored as 1 for male and 0 for female; onResume treats a missing value as
		// male.
		int gender = 0;
		if (male) gender = 1; 
		// Each value is written in its own commit.
		prefs.edit().putInt("calc-cal-gender", gender).commit();		
		prefs.edit().putString("calc-cal-weight", e.getText().toString()).commit();		
		prefs.edit().putInt("calc-cal-active-live", mActiveLive).commit();		
		prefs.edit().putInt("calc-cal-metabolism", mMetabolism).commit();		
		super.onPause();
	}	
	
	@Override
	protected void onResume() 
	{	
		super.onResume();
		EditText e = (EditText) findViewById(R.id.calc_cal_Weight); 	
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String saved = prefs.getString("calc-cal-weight", "");
		e.setText(saved);	
		
		int gender = prefs.getInt("calc-cal-gender", 1);
		if (gender == 1)
		{
			RadioButton button = (RadioButton) findViewById(R.id.calc_cal_GenderMale); 
			button.setChecked(true); 
		} else
		{
			RadioButton button = (RadioButton) findViewById(R.id.calc_cal_GenderFemale); 
			button.setChecked(true); 
		}
		// The defaults of 2 match the field initialisers when nothing was saved.
		mActiveLive = prefs.getInt("calc-cal-active-live", 2);
		mMetabolism = prefs.getInt("calc-cal-metabolism", 2);
		
		setActiveLiveShown();
		setMetabolismShown();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		// The flag is always written, so every restore recomputes the results through OnCalcClick.
		outState.putBoolean("saved", true);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState.containsKey("saved")) OnCalcClick(null); 
	}

	private void setActiveLiveShown() 
	{
		TextView v = (TextView) findViewById(R.id.calc_cal_ActiveLive); 
		switch (mActiveLive) 
		{
		case 1:
			v.setText(R.string.calc_cal_active1); 
			break;
		
		case 2:
			v.setText(R.string.calc_cal_active2); 
			break;
		case 3:
			v.setText(R.string.calc_cal_active3); 
			break;
		// Values outside 1 to 3 leave the label text as it was.
		default:
			break;
		}
	}
	
	private void setMetabolismShown() 
	{
		TextView v = (TextView) findViewById(R.id.calc_cal_Metabolism); 
		switch (mMetabolism) 
		{
		case 1:
			v.setText(R.string.calc_cal_metabolism1); 
			break;
		
		case 2:
			v.setText(R.string.calc_cal_metabolism2); 
			break;
		case 3:
			v.setText(R.string.calc_cal_metabolism3); 
			break;
		default:
			break;
		}
	}	
	
	private void resetResults() 
	{		
		TextView result = (TextView) findViewById(R.id.calc_cal_in_a_day); 
		result.setText("-");
		result = (TextView) findViewById(R.id.calc_cal_per_meal); 
		result.setText("-");
	}
	
	public void OnCalcClick(View v) 
	{		
		EditText e = (EditText) findViewById(R.id.calc_cal_Weight); 
		String ws = e.getText().toString(); 		
		// Empty or non-numeric text makes parseFloat throw; the toast is shown, focus returns to
		// the field, and the previous results stay.
		try
		{
			weight = Float.parseFloat(ws); 
		} catch (Exception ex)
		{
			Toast.makeText(this, getString(R.string.c_fitn_invalid_weight), Toast.LENGTH_SHORT).show(); 
			e.requestFocus();
			return; 
		}
		calc();		
	}

	private void calc() 
	{
		boolean male = ((RadioButton) findViewById(R.id.calc_cal_GenderMale)).isChecked();		
		// the formula works with pounds
		if (weight_units.equalsIgnoreCase(getString(R.string.const_kg))) weight = (float) (weight * 2.2); 
		
		// Base multiplier is 10 for male and 9 otherwise.
		int factor = 10;
		if (!male) factor = 9; 
		
		float live = 1f; 
		// Activity multiplies by 1.1, 1.2 or 1.3 and metabolism by 1.1, 1.0 or 0.9; any other
		// value leaves the multiplier at 1.
		if (mActiveLive == 1) live = 1.1f; 
		if (mActiveLive == 2) live = 1.2f; 
		if (mActiveLive == 3) live = 1.3f; 
		
		float metabolism = 1f; 
		if (mMetabolism == 1) metabolism = 1.1f; 
		if (mMetabolism == 2) metabolism = 1f; 
		if (mMetabolism == 3) metabolism = 0.9f; 
		
		// Example: 80 kg, male, both choices at 2 gives 80 * 2.2 = 176 lb, then 176 * 10 * 1.2 * 1
		// = 2112.
		float n = weight * factor * live * metabolism; 
		n = Math.round(n); 
		// daily amount split over five or six meals
		float perMealOfFive = Math.round(n / 5f); 
		// With n = 2112, six meals give 352 and five give 422, shown as "352 - 422" with the
		// smaller value first.
		float perMealOfSix = Math.round(n / 6f); 
		
		TextView dayResult = (TextView) findViewById(R.id.calc_cal_in_a_day); 
		TextView mealResult = (TextView) findViewById(R.id.calc_cal_per_meal); 
		dayResult.setText(StatDBHelper.getNormalFloat(n) + " " + getString(R.string.const_cal_full));
		mealResult.setText(StatDBHelper.getNormalFloat(perMealOfSix) + " - " + StatDBHelper.getNormalFloat(perMealOfFive) + " " + getString(R.string.const_cal_full));
	}
}
