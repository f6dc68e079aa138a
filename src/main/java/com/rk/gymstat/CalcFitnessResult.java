/*
 * Displays the fitness figures that CalcFitness computes and passes as String extras. onCreate
 * applies the same localization, background and orientation setup as the input screen, appends the
 * weight unit to the three weight-valued labels, then copies each extra into its TextView by key.
 * The unit comes from the same Preferences call CalcFitness uses, so the labels name the units the
 * values were converted into.
 */
package com.rk.gymstat;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.TextView;

public class CalcFitnessResult extends Activity
{
	
	@Override
    protected void onCreate(Bundle aSavedState)
	{
        super.onCreate(aSavedState);
        
        Preferences.localize(this);
        
        setContentView(R.layout.calc_fitness_result);
        
        Preferences.setBackground(CalcFitnessResult.this, R.id.background_view);
        
		//setting orientation
		if(Preferences.getOrientationSetting(this) == Preferences.ORIENTATION_VERTICAL)
		{
			// Same three-way orientation choice as the input screen.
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
        
		initMeasureUnits(Preferences.getWeightMeasure(this, false));
		
		((TextView)findViewById(R.id.calc_fitn_bmi)).setText( getIntent().getStringExtra("BMI") );
		((TextView)findViewById(R.id.calc_fitn_bmi_class)).setText( getIntent().getStringExtra("BMIClass") );
		((TextView)findViewById(R.id.calc_fitn_wthr)).setText( getIntent().getStringExtra("WtHR") );
		((TextView)findViewById(R.id.calc_fitn_body_frame_size)).setText( getIntent().getStringExtra("body_frame_size") );
		((TextView)findViewById(R.id.calc_fitn_ideal_weight)).setText( getIntent().getStringExtra("ideal_weight") );
		((TextView)findViewById(R.id.calc_fitn_body_fat)).setText( getIntent().getStringExtra("body_fat") );
		((TextView)findViewById(R.id.calc_fitn_body_fat_percent)).
		setText( getIntent().getStringExtra("body_fat_percent") );
		((TextView)findViewById(R.id.calc_fitn_lean_mass)).setText( getIntent().getStringExtra("lean_mass") );
		((TextView)findViewById(R.id.calc_fitn_lean_mass_percent)).
		setText( getIntent().getStringExtra("lean_mass_percent") );
		((TextView)findViewById(R.id.calc_fitn_rmr_perday)).setText( getIntent().getStringExtra("RMR_perday") );
		((TextView)findViewById(R.id.calc_fitn_rmr_perhour)).setText( getIntent().getStringExtra("RMR_perhour") );
		((TextView)findViewById(R.id.calc_fitn_aam_perday)).setText( getIntent().getStringExtra("AAM_perday") );
		((TextView)findViewById(R.id.calc_fitn_aam_perhour)).setText( getIntent().getStringExtra("AAM_perhour") );
		((TextView)findViewById(R.id.calc_fitn_thr_min)).setText( getIntent().getStringExtra("THR_MIN") );
		((TextView)findViewById(R.id.calc_fitn_thr_10sec)).setText( getIntent().getStringExtra("THR_10SEC") );
		((TextView)findViewById(R.id.calc_fitn_mhr_min)).setText( getIntent().getStringExtra("MHR_MIN") );
		((TextView)findViewById(R.id.calc_fitn_mhr_10sec)).setText( getIntent().getStringExtra("MHR_10SEC") );
	}
    
    /**
     * Appends the unit after a comma to the ideal weight, body fat and lean mass labels, the three
     * results CalcFitness converts to pounds when the pounds setting is on; called once from
     * onCreate, since each call appends again.
     */
    private void initMeasureUnits(String weightMeasure)
    {

    	//append the weight unit to the weight labels
		TextView tv = (TextView)findViewById(R.id.c_fitn_ideal_weight_);
		tv.setText(tv.getText().toString()+", "+weightMeasure);
		tv = (TextView)findViewById(R.id.c_fitn_body_fat_);
		tv.setText(tv.getText().toString()+", "+weightMeasure);
		tv = (TextView)findViewById(R.id.c_fitn_lean_mass_);
		tv.setText(tv.getText().toString()+", "+weightMeasure);
    }
}
