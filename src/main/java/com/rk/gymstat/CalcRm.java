/*
 * Estimates a one-repetition maximum from a lifted weight and a repeat count, and updates the
 * result while the user types. Both fields get text watchers that call calcRm after every edit.
 * onStop parses the fields and saves them as integers in the gym-book preferences. onStart
 * restores them only when both are non-zero, then recalculates.
 */
package com.rk.gymstat;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

public class CalcRm extends Activity {

	private EditText mWeight;
	private EditText mRepeats;
	private TextView mRes;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Preferences.localize(this);
		
		setContentView(R.layout.calc_rm);
		Preferences.setBackground(this, R.id.background_view);

		if (Preferences.getOrientationSetting(this) == Preferences.ORIENTATION_VERTICAL)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else 
			if (Preferences.getOrientationSetting(this) == Preferences.ORIENTATION_HORIZONTAL)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);		
		
		
		((TextView)findViewById(R.id.view_caption)).setText(R.string.rm_caption);
		
		((TextView)findViewById(R.id.rm_calc_weight_barbell)).setText(
				getString(R.string.weight_shell)+Preferences.getWeightMeasure(this, true)
		);

		((TextView)findViewById(R.id.rm_calc_result_hint)).setText(
				getString(R.string.rm_full)+Preferences.getWeightMeasure(this, true)
		);
		
		mWeight = ((EditText)findViewById(R.id.rm_calc_weight));
		// The fields are cleared before their listeners are attached, so calcRm cannot run before
		// mRes is assigned at the end of onCreate.
		mWeight.setText("");
		mWeight.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				calcRm();
			}
		});
		
		
		mRepeats = ((EditText)findViewById(R.id.rm_calc_repeats));
		mRepeats.setText("");		
		mRepeats.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				calcRm();
			}
		});		
		
		mRes = ((TextView)findViewById(R.id.rm_calc_result));
		mRes.setText("");		
	}

	private void calcRm() {
		// Text that is empty, fractional or otherwise not an integer parses to 0, and a zero in
		// either field clears the result.
		int weight = 0, repeats = 0;
		try {
			weight = Integer.parseInt(mWeight.getText().toString());
		} catch (Exception e) {}
		try {
			repeats = Integer.parseInt(mRepeats.getText().toString());
		} catch (Exception e) {}
		
		if (weight == 0 || repeats == 0) {
			mRes.setText("");
			return;
		}
		
		// Brzycki one-repetition maximum formula
		int rm = (int)Math.round(weight/(1.0278 - 0.0278*repeats));
		
		// Example: 100 with 5 repeats gives 100 / (1.0278 - 0.139) = 100 / 0.8888 ≈ 112.5, rounded
		// to 113. The divisor shrinks as repeats grow and is below zero from 37 on.
		mRes.setText(String.valueOf(rm));
	}

	@Override
	protected void onStop() {
		super.onStop();
		int weight=0, repeats=0;
		
		try {
			weight = Integer.parseInt(mWeight.getText().toString());
		} catch (Exception e) {}
		
		try {
			repeats = Integer.parseInt(mRepeats.getText().toString());
		} catch (Exception e) {}
		
		SharedPreferences p = getSharedPreferences("gym-book", Activity.MODE_PRIVATE);
		
		// Unparseable fields are saved as 0, which onStart treats as nothing to restore; the two
		// keys are committed separately.
		p.edit().putInt("rm-last-weight",weight).commit();
		p.edit().putInt("rm-last-repeats",repeats).commit();
	}	
	
	@Override
	protected void onStart() {
		super.onStart();
		SharedPreferences p = getSharedPreferences("gym-book", Activity.MODE_PRIVATE);		
		int weight = p.getInt("rm-last-weight", 0);
		int repeats = p.getInt("rm-last-repeats", 0);
		
		// If either value is 0, the fields keep the empty text set in onCreate.
		if (weight == 0) return;
		if (repeats == 0) return;
		
		// Each setText fires its watcher, so the result is computed once the repeat count is in;
		// the call below computes the same value again.
		mWeight.setText(String.valueOf(weight));
		mRepeats.setText(String.valueOf(repeats));
		
		calcRm();
	}	
}
