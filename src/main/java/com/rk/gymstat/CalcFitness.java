/*
 * Collects body measurements, age, resting pulse and two 1-to-5 choices, then derives fitness
 * figures and opens CalcFitnessResult with them as string extras. onCreate builds the screen and
 * calls initMeasureUnits, which picks kg or lbs and cm or inches from Preferences, labels the
 * inputs and wires the two choice dialogs. onPause writes every input to the default shared
 * preferences and onResume reads them back, so values survive leaving the screen. OnCalcClick
 * parses each field into the instance fields in turn, stopping at the first that fails, and only
 * then calls calc, which converts to metric, computes and starts the result screen.
 */
package com.rk.gymstat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

public class CalcFitness extends Activity
{
	
	private EditText mWeight;
	private EditText mRepeats;
	
	/**
	 * Set by initMeasureUnits: true when the distance unit preference is not the km string, so
	 * lengths are entered in inches and calc multiplies them by 2.54.
	 */
	private boolean mInches = false;
	/**
	 * True when the weight unit preference is anything other than the kg string (compared ignoring
	 * case); calc then converts the input to kg and the weight results back to pounds.
	 */
	private boolean mLbs = false;
	
	private TextView mRes;
	
	/**
	 * 1 for male, 0 for female, set by OnCalcClick from the radio group and used by calc's
	 * frame-size and ideal-weight branches.
	 */
	private int gender = 1;
    /**
     * Parsed inputs, overwritten by OnCalcClick on every click; calc converts weight and lengths
     * to kg and cm in place, which does not compound because each click parses the fields again
     * before calc runs.
     */
    private float weight = 0f;
    private float height = 0f;
    private int age = 0;
    private int rhr = 0;
    
    private float waist = 0f;
    private float hips = 0f;
    private float elbows = 0f;
    
    /**
     * 1-based choice indexes in 1..5. The dialogs check item value-1, and calc subtracts 1 to index
     * its tables; 3 is the middle choice.
     */
    private int activityLevel = 3;
    private int sportTarget = 3;
    
	@Override
    protected void onCreate(Bundle aSavedState)
	{
        super.onCreate(aSavedState);
        
        Preferences.localize(this);
        
        setContentView(R.layout.calc_fitness);
        
        Preferences.setBackground(CalcFitness.this, R.id.background_view);
        
		//setting orientation
		if(Preferences.getOrientationSetting(this) == Preferences.ORIENTATION_VERTICAL)
		{
			// A vertical setting locks portrait, a horizontal one locks landscape, and any other
			// value leaves rotation to the user's setting.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else
			if(Preferences.getOrientationSetting(this) == Preferences.ORIENTATION_HORIZONTAL)
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			else
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
			}
		
		
		TextView textView = (TextView)findViewById(R.id.view_caption);
		textView.setText(R.string.calc_fitness);
        
        // Called once here: it appends unit names to the existing label text each time it runs, so
        // a second call would repeat them.
        initMeasureUnits();
	}
    
    /**
     * Reads the weight and distance unit preferences into mLbs and mInches, appends the unit names
     * to the input labels, and attaches click listeners that open single-choice dialogs for the
     * activity level and the target.
     */
    private void initMeasureUnits()
    {
    	String weightMeasure = Preferences.getWeightMeasure(this, false);
    	if(weightMeasure.equalsIgnoreCase(getString(R.string.const_kg)))
    		mLbs = false;
    	else
    		mLbs = true;
    	// Only an exact match with the km string selects centimetres; any other distance setting
    	// means inches, and the name shown on the labels becomes the length unit, cm or inches.
    	String distanceMeasure = Preferences.getDistanceMeasure(this, false);
    	if(distanceMeasure.equals(getString(R.string.const_km)))
    	{
    		distanceMeasure = getString(R.string.cm);
    		mInches = false;
    	}
    	else
    	{
    		distanceMeasure = getString(R.string.inches);
    		mInches = true;
    	}
    	//update dimension labels with proper unit names
		TextView tv = (TextView)findViewById(R.id.calc_fitness_WeightLabel);
		// The weight label gets its unit after a space, the four length labels after a comma.
		tv.setText(tv.getText().toString()+" "+weightMeasure);
		tv = (TextView)findViewById(R.id.calc_fitness_HeightLabel);
		tv.setText(tv.getText().toString()+", "+distanceMeasure);
		tv = (TextView)findViewById(R.id.calc_fitness_WaistLabel);
		tv.setText(tv.getText().toString()+", "+distanceMeasure);
		tv = (TextView)findViewById(R.id.calc_fitness_HipsLabel);
		tv.setText(tv.getText().toString()+", "+distanceMeasure);
		tv = (TextView)findViewById(R.id.calc_fitness_ElbowsLabel);
		tv.setText(tv.getText().toString()+", "+distanceMeasure);
		
		// Tapping the activity label opens a dialog of five levels with the current one
		// preselected at activityLevel-1; picking one stores which+1, updates the label and closes
		// the dialog.
		TextView activeLiveBtn = (TextView)findViewById(R.id.calc_fitness_ActiveLive);
		activeLiveBtn.setOnClickListener(new View.OnClickListener(){
			
			public void onClick(View v)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(CalcFitness.this);
				builder.setSingleChoiceItems(new CharSequence[]
            {
            	getString(R.string.fitness_level_1),
            	getString(R.string.fitness_level_2),
            	getString(R.string.fitness_level_3),
            	getString(R.string.fitness_level_4),
            	getString(R.string.fitness_level_5)
            }, 
            activityLevel-1, new DialogInterface.OnClickListener()
			{
	            public void onClick(DialogInterface dialog, int which)
	            {
	            	activityLevel = which+1;
	            	setActiveLiveShown();
	            	dialog.dismiss();
	            }
            });
				
				builder.show();
			}
		});
		
		// Same pattern for the target choice, stored in sportTarget.
		TextView targetBtn = (TextView)findViewById(R.id.calc_fitness_Targets);
		targetBtn.setOnClickListener(new View.OnClickListener(){
			
			public void onClick(View v)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(CalcFitness.this);
				builder.setSingleChoiceItems(new CharSequence[]
            {
            	getString(R.string.fitness_target_1),
            	getString(R.string.fitness_target_2),
            	getString(R.string.fitness_target_3),
            	getString(R.string.fitness_target_4),
            	getString(R.string.fitness_target_5)
            }, 
            sportTarget-1, new DialogInterface.OnClickListener()
			{
	            public void onClick(DialogInterface dialog, int which)
	            {
	            	sportTarget = which+1;
	            	setTargetShown();
	            	dialog.dismiss();
	            }
            });
				
				builder.show();
			}
		});
    }
    
    /**
     * Shows the string for the current activityLevel on its label; a value outside 1..5 leaves the
     * label text unchanged.
     */
    private void setActiveLiveShown()
    {
    	TextView activeLiveBtn = (TextView)findViewById(R.id.calc_fitness_ActiveLive);
    	switch(activityLevel)
    	{
    		case 1:
    			activeLiveBtn.setText(R.string.fitness_level_1);
    			break;
    		case 2:
    			activeLiveBtn.setText(R.string.fitness_level_2);
    			break;
    		case 3:
    			activeLiveBtn.setText(R.string.fitness_level_3);
    			break;
    		case 4:
    			activeLiveBtn.setText(R.string.fitness_level_4);
    			break;
    		case 5:
    			activeLiveBtn.setText(R.string.fitness_level_5);
    			break;
    	}
    }
    
    /**
     * Same mapping as setActiveLiveShown, for sportTarget on the target label.
     */
    private void setTargetShown()
    {
    	TextView targetBtn = (TextView)findViewById(R.id.calc_fitness_Targets);
    	switch(sportTarget)
    	{
    		case 1:
    			targetBtn.setText(R.string.fitness_target_1);
    			break;
    		case 2:
    			targetBtn.setText(R.string.fitness_target_2);
    			break;
    		case 3:
    			targetBtn.setText(R.string.fitness_target_3);
    			break;
    		case 4:
    			targetBtn.setText(R.string.fitness_target_4);
    			break;
    		case 5:
    			targetBtn.setText(R.string.fitness_target_5);
    			break;
    	}
    }
    
    @Override
    protected void onPause()
    {
    	// Saves every input so onResume can restore it. Text fields are stored as raw strings, so
    	// empty or unparsable entries come back exactly as typed; gender is stored as 1 when the
    	// male button is checked and 0 otherwise. Each value is committed in its own edit.
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	//gender
    	int value = ((RadioGroup)findViewById(R.id.calc_fitness_RadioMale)).getCheckedRadioButtonId() == 
    			R.id.calc_fitness_GenderMale ? 1 : 0;
    	prefs.edit().putInt("calc-fitness-gender", value).commit();
    	//weight
    	prefs.edit().putString("calc-fitness-weight", 
    			((EditText)findViewById(R.id.calc_fitness_Weight)).getText().toString()).commit();
    	//height
    	prefs.edit().putString("calc-fitness-height", 
    			((EditText)findViewById(R.id.calc_fitness_Height)).getText().toString()).commit();
    	//age
    	prefs.edit().putString("calc-fitness-age", 
    			((EditText)findViewById(R.id.calc_fitness_Age)).getText().toString()).commit();
    	//pulse
    	prefs.edit().putString("calc-fitness-pulse", 
    			((EditText)findViewById(R.id.calc_fitness_PulseInRest)).getText().toString()).commit();
    	//waist
    	prefs.edit().putString("calc-fitness-waist", 
    			((EditText)findViewById(R.id.calc_fitness_Waist)).getText().toString()).commit();
    	//hips
    	prefs.edit().putString("calc-fitness-hips", 
    			((EditText)findViewById(R.id.calc_fitness_Hips)).getText().toString()).commit();
    	//elbows
    	prefs.edit().putString("calc-fitness-elbows", 
    			((EditText)findViewById(R.id.calc_fitness_Elbows)).getText().toString()).commit();
    	
    	//active level
    	prefs.edit().putInt("calc-fitness-active_level", activityLevel).commit();
    	
    	//targets
    	prefs.edit().putInt("calc-fitness-sport_target", sportTarget).commit();
    	
		super.onPause();
    }
    
    @Override
    protected void onResume()
    {
    	// Restores what onPause saved; with nothing saved, gender defaults to male, text fields to
    	// empty and both choices to 3. It runs after onCreate, so the labels already carry their
    	// units.
    	super.onResume();
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	//set gender
    	int value = prefs.getInt("calc-fitness-gender", 1);
    	if(value == 1)
    		((RadioButton)findViewById(R.id.calc_fitness_GenderMale)).setChecked(true);
    	else
    		((RadioButton)findViewById(R.id.calc_fitness_GenderFemale)).setChecked(true);
    	
    	//set weight
    	((EditText)findViewById(R.id.calc_fitness_Weight)).setText(prefs.getString("calc-fitness-weight", ""));
    	//set height
    	((EditText)findViewById(R.id.calc_fitness_Height)).setText(prefs.getString("calc-fitness-height", ""));
    	//set age
    	((EditText)findViewById(R.id.calc_fitness_Age)).setText(prefs.getString("calc-fitness-age", ""));
    	//set pulse
    	((EditText)findViewById(R.id.calc_fitness_PulseInRest)).setText(prefs.getString("calc-fitness-pulse", ""));
    	//set waist
    	((EditText)findViewById(R.id.calc_fitness_Waist)).setText(prefs.getString("calc-fitness-waist", ""));
    	//set hips
    	((EditText)findViewById(R.id.calc_fitness_Hips)).setText(prefs.getString("calc-fitness-hips", ""));
    	//set elbows
    	((EditText)findViewById(R.id.calc_fitness_Elbows)).setText(prefs.getString("calc-fitness-elbows", ""));
    	
    	activityLevel = prefs.getInt("calc-fitness-active_level", 3);
    	
    	sportTarget = prefs.getInt("calc-fitness-sport_target", 3);
    	
    	// Refresh both choice labels, since the restored levels may differ from what the labels
    	// showed.
    	setActiveLiveShown();
    	setTargetShown();
    }
	
	/**
	 * Public with a View parameter, the form Android needs for a layout onClick handler. Reads
	 * gender, then parses the seven fields in order; the first field that fails to parse, an empty
	 * one included, shows its own toast, takes focus and ends the click without calling calc.
	 * Fields parsed before the failure keep their new values.
	 */
	public void OnCalcClick(View view)
    {
		if(((RadioGroup)findViewById(R.id.calc_fitness_RadioMale)).getCheckedRadioButtonId() == 
    			R.id.calc_fitness_GenderMale)
    		gender = 1;
    	else
    		gender = 0;
    	
    	/**
    	 * reading weight
    	 */
    	   	EditText weightET = ((EditText)findViewById(R.id.calc_fitness_Weight));
    	   	String value = weightET.getText().toString();
    	   	try
    	   	{
    	   		// Any string Float.parseFloat accepts passes, including zero or negative values.
    	   		weight = Float.parseFloat(value);
    	   	}
    	   	catch(Exception e)
    	   	{
    	   		Toast.makeText(CalcFitness.this, getString(R.string.c_fitn_invalid_weight), 
    	   				Toast.LENGTH_SHORT).show();
    	   		weightET.requestFocus();
    	   		return;
    	   	}
    	   	
    	   	/**
    	 * reading height
    	 */
    	   	EditText heightET = ((EditText)findViewById(R.id.calc_fitness_Height));
    	   	value = heightET.getText().toString();
    	   	try
    	   	{
    	   		height = Float.parseFloat(value);
    	   	}
    	   	catch(Exception e)
    	   	{
    	   		Toast.makeText(CalcFitness.this, getString(R.string.c_fitn_invalid_height), 
    	   				Toast.LENGTH_SHORT).show();
    	   		heightET.requestFocus();
    	   		return;
    	   	}
    	   	
    	   	/**
        	 * reading age
        	 */
        	   	EditText ageET = ((EditText)findViewById(R.id.calc_fitness_Age));
        	   	value = ageET.getText().toString();
        	   	try
        	   	{
        	   		// Age and resting pulse must be whole numbers; Integer.parseInt rejects a
        	   		// decimal such as 60.5.
        	   		age = Integer.parseInt(value);
        	   	}
        	   	catch(Exception e)
        	   	{
        	   		Toast.makeText(CalcFitness.this, getString(R.string.c_fitn_invalid_age), 
        	   				Toast.LENGTH_SHORT).show();
        	   		ageET.requestFocus();
        	   		return;
        	   	}
        	   	
        	   	/**
            	 * reading resting heart rate
            	 */
            	   	EditText rhrET = ((EditText)findViewById(R.id.calc_fitness_PulseInRest));
            	   	value = rhrET.getText().toString();
            	   	try
            	   	{
            	   		rhr = Integer.parseInt(value);
            	   	}
            	   	catch(Exception e)
            	   	{
            	   		Toast.makeText(CalcFitness.this, getString(R.string.c_fitn_invalid_rhr), 
            	   				Toast.LENGTH_SHORT).show();
            	   		rhrET.requestFocus();
            	   		return;
            	   	}
            	   	
            	   	/**
                	 * reading waist
                	 */
                	   	EditText waistET = ((EditText)findViewById(R.id.calc_fitness_Waist));
                	   	value = waistET.getText().toString();
                	   	try
                	   	{
                	   		waist = Float.parseFloat(value);
                	   	}
                	   	catch(Exception e)
                	   	{
                	   		Toast.makeText(CalcFitness.this, getString(R.string.c_fitn_invalid_waist), 
                	   				Toast.LENGTH_SHORT).show();
                	   		waistET.requestFocus();
                	   		return;
                	   	}
                	   	
                	   	/**
                    	 * reading hips
                    	 */
                    	   	EditText hipsET = ((EditText)findViewById(R.id.calc_fitness_Hips));
                    	   	value = hipsET.getText().toString();
                    	   	try
                    	   	{
                    	   		hips = Float.parseFloat(value);
                    	   	}
                    	   	catch(Exception e)
                    	   	{
                    	   		Toast.makeText(CalcFitness.this, getString(R.string.c_fitn_invalid_hips), 
                    	   				Toast.LENGTH_SHORT).show();
                    	   		hipsET.requestFocus();
                    	   		return;
                    	   	}
                    	   	
                    	   	/**
                        	 * reading elbows
                        	 */
                        	   	EditText elbowsET = ((EditText)findViewById(R.id.calc_fitness_Elbows));
                        	   	value = elbowsET.getText().toString();
                        	   	try
                        	   	{
                        	   		elbows = Float.parseFloat(value);
                        	   	}
                        	   	catch(Exception e)
                        	   	{
                        	   		Toast.makeText(CalcFitness.this, getString(R.string.c_fitn_invalid_elbows), 
                        	   				Toast.LENGTH_SHORT).show();
                        	   		elbowsET.requestFocus();
                        	   		return;
                        	   	}
    	   	
    	   	// calculating
    	   	
    	   	calc();
    }
	
	/**
	 * Works from the parsed fields and the two choices; converts to kg and cm first so every
	 * formula below is metric, then converts only ideal weight, fat mass and lean mass back to
	 * pounds when mLbs is set.
	 */
	private void calc()
	{
		//converting everything to cm, kg
		if(mLbs)
		{
			// Pounds to kilograms, e.g. 176.4 lb gives about 80 kg.
			weight = 0.453592370f * weight;
		}
		
		if(mInches)
		{
			height = 2.54f * height;
			waist = 2.54f * waist;
			hips = 2.54f * hips;
			elbows = 2.54f * elbows;
		}
		
		// 0
		int activity = activityLevel - 1;
		// 0
		int target = sportTarget - 1;
		
		/**
		 *Calculating ! 
		 */
		// 1
		float bmi = weight / (height * height) * 10000f;
				
		// BMI is kg over metres squared, the 10000 turning cm² into m²: 80 kg at 180 cm gives
		// 80/32400*10000 ≈ 24.7, which lands in the second class (above 18.5, up to 25). Each
		// boundary value belongs to the lower class.
		String bmi_res = "";
		
		if(bmi <= 18.5)
		{
			bmi_res = getString(R.string.fitness_calc_bmi1);
		}
		else if(bmi > 18.5 && bmi <= 25)
			{
				bmi_res = getString(R.string.fitness_calc_bmi2);
			}
			else if(bmi > 25 && bmi <= 30)
				{
					bmi_res = getString(R.string.fitness_calc_bmi3);
				}
				else if(bmi > 30 && bmi <= 40)
					{
						bmi_res = getString(R.string.fitness_calc_bmi4);
					}
					else if(bmi > 40)
						{
							bmi_res = getString(R.string.fitness_calc_bmi5);
						}
		// 2
		float wtHipRatio = waist/hips;
		// Waist-to-hip ratio is sent as a whole-number percentage: waist 80 and hips 100 give 0.8,
		// rounded to 80.
		int nWtHipRatio = Math.round(wtHipRatio*100f);
		
		// 3
		String[] frame_size = new String[]
      {
      	getString(R.string.fitness_calc_fr1),
      	getString(R.string.fitness_calc_fr2),
      	getString(R.string.fitness_calc_fr3)
      };
		// Frame size compares elbow width with bounds set by height band: below the lower bound
		// gives frame_size[0], above the upper gives frame_size[2], otherwise frame_size[1]. A
		// male 175 cm tall with 7.0 cm elbows falls in the under-182 band, between 6.98 and 7.62,
		// so index 1.
		String frameRes = "";
		if(gender == 1)
		{
			if(height < 162)
			{
				if(elbows < 6.35)
					frameRes = frame_size[0];
				else
					if(elbows > 7.28)
						frameRes = frame_size[2];
					else
						frameRes = frame_size[1];
			}
			else
				if(height < 172)
				{
					if(elbows < 6.65)
						frameRes = frame_size[0];
					else
						if(elbows > 7.28)
							frameRes = frame_size[2];
						else
							frameRes = frame_size[1];
				}
				else
					if(height < 182)
					{
						if(elbows < 6.98)
							frameRes = frame_size[0];
						else
							if(elbows > 7.62)
								frameRes = frame_size[2];
							else
								frameRes = frame_size[1];
					}
					else
						if(height < 192)
						{
							if(elbows < 6.98)
								frameRes = frame_size[0];
							else
								if(elbows > 7.92)
									frameRes = frame_size[2];
								else
									frameRes = frame_size[1];
						}
						else
							if(height < 202)
							{
								if(elbows < 7.28)
									frameRes = frame_size[0];
								else
									if(elbows > 8.25)
										frameRes = frame_size[2];
									else
										frameRes = frame_size[1];
							}
							else
							{
								if(elbows < 7.45)
									frameRes = frame_size[0];
								else
									if(elbows > 8.5)
										frameRes = frame_size[2];
									else
										frameRes = frame_size[1];
							}
		}
		else//female
		{
			// Females use three bands: under 162, over 180, and 162 to 180 inclusive in the final
			// else.
			if(height < 162)
			{
				if(elbows < 5.71)
					frameRes = frame_size[0];
				else
					if(elbows > 6.35)
						frameRes = frame_size[2];
					else
						frameRes = frame_size[1];
			}
			else
				if(height > 180)
				{
					if(elbows < 6.35)
						frameRes = frame_size[0];
					else
						if(elbows > 6.98)
							frameRes = frame_size[2];
						else
							frameRes = frame_size[1];
				}
				else
				{
					if(elbows < 6.02)
						frameRes = frame_size[0];
					else
						if(elbows > 6.65)
							frameRes = frame_size[2];
						else
							frameRes = frame_size[1];
				}
		}
		// 4
		float idWeight0 = 0; 
		// Ideal weight is a range built from height in cm minus 100: 0.9 to 1.0 times it for
		// males, 0.85 to 0.95 for females. A 180 cm male gets 72 - 80 kg, or about 159 - 176 lb
		// when mLbs is set.
		float idWeight1 = 0;
		String idWeightRes = "";
		if(gender == 1)
		{
			idWeight0 = (float)(0.9*(height - 100));
			idWeight1 = 1*(height - 100);
			if(mLbs)
			{
				idWeight0 = 2.2046225f * idWeight0;
				idWeight1 = 2.2046225f * idWeight1;
			}
			idWeightRes = Math.round(idWeight0)+" - "+Math.round(idWeight1);
		}
		else
		{
			idWeight0 = (float)(0.85*(height - 100));
			idWeight1 = (float)(0.95*(height - 100));
			if(mLbs)
			{
				idWeight0 = 2.2046225f * idWeight0;
				idWeight1 = 2.2046225f * idWeight1;
			}
			idWeightRes = Math.round(idWeight0)+" - "+Math.round(idWeight1);
		}
		// 5
		double lean = 1.1 * weight - 128f*(weight * weight) / (height * height);
		// Lean mass uses 1.1*weight - 128*weight²/height²: 80 kg at 180 cm gives 88 - 25.3 ≈ 62.7,
		// rounded to 63, so 79 percent lean (100*63/80 = 78.75, rounded).
		long weight_lean = Math.round(lean);
		int weight_lean_percent = Math.round(100l * weight_lean / weight);
		
		// Fat is the remainder, 80 - 63 = 17 kg, and its percentage is 100 minus the lean one, so
		// the two percentages always add to 100.
		long weight_fat = (long)(weight - weight_lean);
		int weight_fat_percent = 100 - weight_lean_percent;
		
		// 6
		double rmr = 66 + 6.23 * (2.2 * weight) + (height / 2.54) * 12.7;
		// The line above turns kg into pounds (×2.2) and cm into inches (÷2.54); this subtracts
		// 6.8 per year of age. For 80 kg, 180 cm and age 30: 66 + 1096.5 + 900 - 204 ≈ 1858.5 per
		// day, about 77.4 per hour.
		rmr = rmr - 6.8 * age;
		
		float RMR_perday = (float)rmr;
		float RMR_perhour = RMR_perday / 24f;
		
		// 7
		float[] multiplier = new float[]{1.2f, 1.375f, 1.55f, 1.725f, 1.9f};
		
		// Daily need scales the resting figure by the multiplier for the chosen activity; level 3
		// uses index 2, 1.55, giving about 2880.6 from 1858.5. activityLevel must be 1..5 to index
		// this five-entry array.
		float AAM_perday = multiplier[activity] * RMR_perday;
		float AAM_perhour = AAM_perday / 24f;
		
		// 8
		int MHR_min = 220 - age;
		// Maximum heart rate is 220 minus age, 190 at age 30; the 10-second figure is a sixth of
		// it, about 31.7.
		float MHR_10sec = MHR_min / 6f;
		
		// 9
		double THR_min = (MHR_min - rhr) * (0.5 + 0.1*target) + rhr * 1;
		// The target band works on the reserve above resting pulse: the lower bound takes 50% plus
		// 10% per target step, the upper bound 10% more. With MHR 190, resting 60 and target 3
		// (index 2): 130*0.7+60 = 151 to 130*0.8+60 = 164, or about 25.2 to 27.3 per 10 seconds.
		double THR_min_up = (MHR_min - rhr) * (0.5 + 0.1*target + 0.1) + rhr * 1;
		
		double THR_10sec = THR_min / 6;

		double THR_10sec_up = THR_min_up / 6;
		
		if(mLbs)
		{
			// Fat and lean mass go back to pounds only here, after their percentages were computed
			// in kg; the casts truncate toward zero.
			weight_fat = (long)(2.2046225f * weight_fat);
			weight_lean = (long)(2.2046225f * weight_lean);
		}
		
		// Every result goes as a String extra; the keys must match those CalcFitnessResult reads.
		Intent intent = new Intent(this, CalcFitnessResult.class);
		intent.putExtra("BMI", StatDBHelper.getNormalFloat(bmi*100f/100f));
		intent.putExtra("BMIClass", bmi_res);
		intent.putExtra("WtHR", StatDBHelper.getNormalFloat(nWtHipRatio));
		intent.putExtra("body_frame_size", frameRes);
		intent.putExtra("ideal_weight", idWeightRes);
		intent.putExtra("body_fat", StatDBHelper.getNormalFloat(weight_fat));
		intent.putExtra("body_fat_percent", StatDBHelper.getNormalFloat(weight_fat_percent));
		intent.putExtra("lean_mass", StatDBHelper.getNormalFloat(weight_lean));
		intent.putExtra("lean_mass_percent", StatDBHelper.getNormalFloat(weight_lean_percent));
		intent.putExtra("RMR_perday", StatDBHelper.getNormalFloat(RMR_perday*100f/100f));
		intent.putExtra("RMR_perhour", StatDBHelper.getNormalFloat(RMR_perhour*100f/100f));
		intent.putExtra("AAM_perday", StatDBHelper.getNormalFloat(AAM_perday*100f/100f));
		intent.putExtra("AAM_perhour", StatDBHelper.getNormalFloat(AAM_perhour*100f/100f));
		intent.putExtra("THR_MIN", StatDBHelper.getNormalFloat(Math.round(THR_min*100)/100f)+" - "+
				StatDBHelper.getNormalFloat((float)(THR_min_up*100/100)));
		
		intent.putExtra("THR_10SEC", StatDBHelper.getNormalFloat((float)(THR_10sec*100/100)) +" - "+
				StatDBHelper.getNormalFloat((float)(THR_10sec_up*100/100)));
		intent.putExtra("MHR_MIN", StatDBHelper.getNormalFloat(MHR_min*100/100));
		intent.putExtra("MHR_10SEC", StatDBHelper.getNormalFloat(MHR_10sec*100f/100f));
		startActivity(intent);
	}
}
