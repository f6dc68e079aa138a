/*
 * Shows the summary screen for one recorded workout day and lets the user rate it and add a
 * comment. onCreate reads the day's timestamp and its stat and day ids from the launching intent.
 * initSummary then reads the stat_days row (duration, comment, motivation) and the results_extra
 * rows (exercise count, total tonnage), and passes the per-exercise cursor to addDetails, which
 * builds one table row per exercise. The comment is written to stat_days as soon as its dialog
 * closes, but the motivation rating is written only in onPause. The options menu either returns a
 * history position to the caller or reopens the workout screen for the same date.
 */
package com.rk.gymstat;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.Calendar;

public class WorkoutFinish extends Activity {
	private StatDBHelper dbHelper;
	/**
	 * Workout date in epoch milliseconds, taken from the TODAY extra; it drives the date label and
	 * is passed on as CUSTOM_TODAY.
	 */
	private long mToday = 0;
	/**
	 * Together these ids select the stat_days row and the results_extra rows of this workout in
	 * every query and update below.
	 */
	private int mStatId = 0, mDayId = 0;
	private boolean mHistoryMode = false;
	/**
	 * Stays -1 unless the intent carries HISTORY_MODE; the checkpoint menu item hands this value
	 * back to the caller.
	 */
	private int mHistoryPosition = -1;
	/**
	 * Menu item ids, matched in onOptionsItemSelected.
	 */
	private final int MENU_CHECKPOINT = 0;
	private final int MENU_WORKOUT = 1;
	/**
	 * Comment last read from or written to the database; it fills the comment dialog, so a
	 * reopened dialog shows the latest saved text.
	 */
	private String mComment = "";
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Preferences.localize(this);
		setContentView(R.layout.workout_finish);
		// The vertical setting and any unrecognised setting both give portrait; only the
		// horizontal setting gives landscape.
		if ( Preferences.getOrientationSetting(this) == Preferences.ORIENTATION_VERTICAL ) setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if ( Preferences.getOrientationSetting(this) == Preferences.ORIENTATION_HORIZONTAL ) setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		TextView caption = (TextView) findViewById(R.id.view_caption);
		if ( caption != null ) caption.setText("");
		Preferences.setBackground(this, R.id.background_view);		

		Button buttonOK = (Button) findViewById(R.id.button_workout_ok);
		buttonOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				WorkoutFinish.this.finish();
			}
		});	

		
		dbHelper = new StatDBHelper(this, "gym_database", null, StatDBHelper.DATABASE_VERSION);	
		// getExtras() is dereferenced without a check, so the activity must be started with TODAY,
		// STAT_ID and DAY_ID extras.
		mToday = getIntent().getExtras().getLong("TODAY");
		mStatId = getIntent().getExtras().getInt("STAT_ID");
		mDayId = getIntent().getExtras().getInt("DAY_ID");
		if (getIntent().getExtras().containsKey("HISTORY_MODE")) {
			mHistoryMode = getIntent().getExtras().getBoolean("HISTORY_MODE");
			mHistoryPosition = getIntent().getExtras().getInt("HISTORY_POSITION");
		}
		
		TextView wDate = (TextView) findViewById(R.id.workout_date_label);
		wDate.setText(StatDBHelper.getNormalDateString(this, mToday));
		
		Calendar now = Calendar.getInstance();
		Calendar workout = Calendar.getInstance();
		workout.setTimeInMillis(mToday);
		// The date row is hidden only when the workout falls on the current calendar day in the
		// device's time zone; the time of day is ignored.
		if ( workout.get(Calendar.YEAR) == now.get(Calendar.YEAR) && workout.get(Calendar.MONTH) == now.get(Calendar.MONTH) && workout.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH) ) {
			((LinearLayout)findViewById(R.id.workout_date_layout)).setVisibility(LinearLayout.GONE);
		}
		
		initSummary();
	}
	
	/**
	 * Labels are cleared first so they stay blank if no stat_days row exists. In that case the
	 * method returns early, before the duration, the exercise count, the tonnage and the details
	 * table are filled.
	 */
	private void initSummary() {
		TextView wDuration = (TextView) findViewById(R.id.workout_duration_label);
		TextView wAmount = (TextView) findViewById(R.id.amount_of_exercise_label);
		TextView wTonnage = (TextView) findViewById(R.id.workout_tonnage_label);
		wDuration.setText("");
		wAmount.setText("");
		wTonnage.setText("");
		
		RatingBar rbMotivation = (RatingBar) findViewById(R.id.ratingBarWorkoutMotivation);
		// The label is set from the layout's initial rating before the query, then refreshed
		// through the listener when setRating loads the stored value.
		setMotivationLabel(rbMotivation.getRating());
		rbMotivation.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			public void onRatingChanged(RatingBar ratingBar, float rating,	boolean fromUser) {
				setMotivationLabel(rating);
			}			
		});
		
		Cursor dayData = dbHelper.getReadableDatabase().query(
				"stat_days", 
				new String[] {"duration", "comment", "motivation"}, 
				"(stat_id=?) and (day_id=?)", 
				new String[] { String.valueOf(mStatId), String.valueOf(mDayId) }, null, null, null);
				
		if ( !dayData.moveToFirst() ) {
			dayData.close();
			return;
		}
		mComment = Db.getString(dayData, "comment");
		rbMotivation.setRating(Db.getInt(dayData, "motivation"));
		long duration = dayData.getLong(dayData.getColumnIndex("duration"));
		dayData.close();

		// Milliseconds are cut down to whole minutes, then split into hours. For example,
		// 5,400,000 ms is 5400 s, which is 90 min, giving "1 h" and then 30 left over, shown as "1
		// h 30 min". A duration under an hour gets a leading space, as in " 45 min".
		int d = (int) (duration / 1000);
		int mins = d/60;
		String dur = "";
		if ( mins/60 > 0 ) {
			dur = String.valueOf(mins/60) + " " + getString(R.string.hour_short);
			mins -= 60*(mins/60);
		}
		if ( mins >= 0 ) dur += " " + String.valueOf(mins) + " " + getString(R.string.min_short);
		wDuration.setText(dur);
		
		String getResultsQuery = "";
		// Grouping by excer_id yields one row per exercise, so the row count is the number of
		// exercises done. In max mode the extra weight_max column holds each exercise's heaviest
		// set for addDetails.
		if ( Preferences.getSaveResultSetting(this) == Preferences.SAVE_MAX_RESULT ) {
			getResultsQuery = "select max(weight) as weight_max, * from results_extra where (day_id = ?) and (stat_id = ?) group by excer_id order by _id";
		} else {
			getResultsQuery = "select * from results_extra where (day_id = ?) and (stat_id = ?) group by excer_id order by _id";
		}
		Cursor results = dbHelper.getReadableDatabase().rawQuery(getResultsQuery, new String[] { String.valueOf(mDayId), String.valueOf(mStatId) });
		if ( results.moveToFirst()) {
			wAmount.setText(String.valueOf(results.getCount()));
			// The cursor is already on its first row, and addDetails walks from there to the end.
			addDetails(results);
		}
		results.close();
		
		float tonnage = 0;
		Cursor resultsExtra = dbHelper.getReadableDatabase().query(
				"results_extra", 
				new String[] { "*" }, 
				"(day_id = ?) and (stat_id = ?)", 
				new String[] { String.valueOf(mDayId), String.valueOf(mStatId) }, null, null, null);
		if ( resultsExtra.moveToFirst() ) {
			while ( !resultsExtra.isAfterLast() ) {
				// Each set adds weight times repeats, e.g. 60 x 10 = 600.
				float addTonnage = resultsExtra.getFloat(resultsExtra.getColumnIndex("weight")) * resultsExtra.getInt(resultsExtra.getColumnIndex("repeats"));
				int excerId = resultsExtra.getInt(resultsExtra.getColumnIndex("excer_id"));
				
				int excerMeasureType = StatDBHelper.EXCER_MEASURE_WEIGHT;
				boolean is_one_hand_exercise = false;
				// One exercise lookup runs per set row to get its measure type and the one-hand
				// flag.
				Cursor exerciseCursor = dbHelper.getReadableDatabase().query("excersizes", new String[] { "measure", "one_hane_exercise" }, "_id=?", new String[] { String.valueOf(excerId) }, null, null, null);
				if ( exerciseCursor.moveToFirst() ) {
					excerMeasureType = exerciseCursor.getInt(exerciseCursor.getColumnIndex("measure"));					
					if ( Db.getInt(exerciseCursor, "one_hane_exercise") == 1 ) is_one_hand_exercise=true;
				}
				exerciseCursor.close();
				// One-hand exercises count twice, e.g. 20 x 10 becomes 400.
				if ( is_one_hand_exercise ) addTonnage = addTonnage*2; 
				
				// Only distance-and-time exercises are left out of the total; minutes, distance
				// and repeats exercises are still summed.
				if ( excerMeasureType != StatDBHelper.EXCER_MEASURE_DISTANCE_AND_TIME ) {
					tonnage += addTonnage;
				}
				resultsExtra.moveToNext();
			}

			float t = tonnage;
			String tMeasure = getString(R.string.tonn);
			// Totals under 1000 are shown in the user's own unit. For kilograms, 2500 becomes 2.5
			// tonnes. For pounds, 3000 times 0.00045359237 gives about 1.4 tonnes, while 800 lbs
			// stays "800.0 lbs". The %8.1f format pads the number to eight characters.
			if ( Preferences.getWeightMeasure(this, false).indexOf("lbs") == 0 ) {
				// pounds to metric tonnes
				t = (float) (t*0.00045359237);
				if ( tonnage < 1000 ) {
					t = tonnage;
					tMeasure = Preferences.getWeightMeasure(this, false);
				}
			} else {
				if ( tonnage < 1000 ) {
					t = tonnage;
					tMeasure = Preferences.getWeightMeasure(this, false);
				} else {
					t = (float) (t*0.001);
				}
			}
			wTonnage.setText(String.format("%8.1f", t) + " " + tMeasure);
		}
		resultsExtra.close();
	}
	
	/**
	 * Expects results to be on its first row and leaves it after the last row. All exercises and
	 * all sets of the day are loaded once, then scanned in full for each exercise row. This avoids
	 * one query per set, except in max mode, where one extra lookup runs per weight or
	 * distance-and-time exercise.
	 */
	private void addDetails(Cursor results) {
		LayoutInflater inflater = getLayoutInflater();
		View viewHeader = inflater.inflate(R.layout.workout_details_header, null);
		TextView tViewType = (TextView) viewHeader.findViewById(R.id.workout_details_header_weight_type);
		// The header column caption changes to "maximal" in max mode, because the weights shown
		// are each exercise's heaviest set.
		if ( tViewType != null && Preferences.getSaveResultSetting(this) == Preferences.SAVE_MAX_RESULT ) tViewType.setText(R.string.maximal);
		
		LinearLayout layoutCaption = (LinearLayout) findViewById(R.id.lay_details_caption);
		Preferences.setWhiteViewsStyles(this, viewHeader);
		layoutCaption.addView(viewHeader, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

		LinearLayout layoutRows = (LinearLayout) findViewById(R.id.lay_fixed_rows);
		Cursor excersizes = dbHelper.getReadableDatabase().query("excersizes", new String[] { "*" }, null, null, null, null, null);
		Cursor resultsExtra = dbHelper.getReadableDatabase().query(
				"results_extra", 
				new String[] { "excer_id", "weight", "repeats" }, 
				"stat_id=? and day_id=?", 
				new String[] { String.valueOf(mStatId), String.valueOf(mDayId) }, null, null, null);				
		
		while ( !results.isAfterLast() ) {
			int excerMeasureType = StatDBHelper.EXCER_MEASURE_WEIGHT;
			View viewRow = inflater.inflate(R.layout.workout_details_row, null);
			TextView tViewTitle = (TextView) viewRow.findViewById(R.id.workout_details_row_title);
			TextView tViewWeight = (TextView) viewRow.findViewById(R.id.workout_details_row_weight);
			TextView tViewTonnage = (TextView) viewRow.findViewById(R.id.workout_details_row_tonnage);		
			tViewTitle.setText("");
			tViewWeight.setText("");
			// The tonnage cell keeps "-" for every exercise that is not weight-based.
			tViewTonnage.setText("-");
			
			String exerciseTitle = "";
			int excerId = results.getInt(results.getColumnIndex("excer_id"));
			boolean is_one_hand_exercise = false;
			// The exercise cursor is rewound for each result row. If no id matches, the title
			// stays empty and the measure type stays weight.
			excersizes.moveToFirst();
			while ( !excersizes.isAfterLast() ) {
				if ( excersizes.getInt(excersizes.getColumnIndex("_id")) == excerId ) {
					exerciseTitle = Db.getString(excersizes, "title");
					excerMeasureType = excersizes.getInt(excersizes.getColumnIndex("measure"));					
					if ( Db.getInt(excersizes, "one_hane_exercise") == 1 ) is_one_hand_exercise = true;
					break;
				}
				excersizes.moveToNext();
			}
			tViewTitle.setText(exerciseTitle);
			
			float exerciseTonnage = 0;
			// Sums weight times repeats over every set of this exercise, doubled for one-hand
			// exercises, using the same rule as the day total.
			resultsExtra.moveToFirst();
			while ( !resultsExtra.isAfterLast() ) {
				if ( resultsExtra.getInt(resultsExtra.getColumnIndex("excer_id")) == excerId ) {
					float addTonnage = resultsExtra.getFloat(resultsExtra.getColumnIndex("weight")) * resultsExtra.getInt(resultsExtra.getColumnIndex("repeats"));
					if ( is_one_hand_exercise ) addTonnage = addTonnage*2;
					exerciseTonnage += addTonnage;
				}
				resultsExtra.moveToNext();
			}
			
			
			if ( excerMeasureType == StatDBHelper.EXCER_MEASURE_WEIGHT ) {
				float weight = results.getFloat(results.getColumnIndex("weight"));
				int repeats = results.getInt(results.getColumnIndex("repeats"));
				// In max mode the repeats shown are taken from the first set whose weight equals
				// the maximum, so the pair matches one real set.
				if ( Preferences.getSaveResultSetting(this) == Preferences.SAVE_MAX_RESULT ) {
					weight = results.getFloat(results.getColumnIndex("weight_max"));
					Cursor resultsExtraInternal = dbHelper.getReadableDatabase().rawQuery(
							"select * from results_extra where (stat_id=?) and (day_id=?) and (weight=?) and (excer_id=?)", 
							new String[] { String.valueOf(mStatId), String.valueOf(mDayId), String.valueOf(weight), String.valueOf(excerId) });				
					if ( resultsExtraInternal.moveToFirst() ) {
						repeats = resultsExtraInternal.getInt(resultsExtraInternal.getColumnIndex("repeats"));
					}
					resultsExtraInternal.close();
				}
				
				String weightString = StatDBHelper.getNormalFloat(weight) + " x " + String.valueOf(repeats);

				// per-exercise tonnage is always shown in tonnes
				float t;
				String tMeasure = getString(R.string.tonn);
				if ( Preferences.getWeightMeasure(this, false).indexOf("lbs") == 0 ) {
					t = (float) (exerciseTonnage*0.00045359237);
				} else {
					t = (float) (exerciseTonnage*0.001);
				}
				
				tViewWeight.setText(weightString);
				tViewTonnage.setText(String.format("%8.1f", t) + " " + tMeasure);
			} else {
				String measureTypeString = "";
				float weight = results.getFloat(results.getColumnIndex("weight"));
				if ( Preferences.getSaveResultSetting(this) == Preferences.SAVE_MAX_RESULT ) {
					weight = results.getFloat(results.getColumnIndex("weight_max"));
				}
				// Non-weight values are rounded to whole numbers and trimmed of the %8.0f padding
				// before display.
				String weightString = String.format("%8.0f", weight);
				
				if ( excerMeasureType == StatDBHelper.EXCER_MEASURE_MINUTES) {
					measureTypeString = getString(R.string.minutes_short);
				} else if ( excerMeasureType == StatDBHelper.EXCER_MEASURE_DISTANCE) {
					measureTypeString = Preferences.getDistanceMeasure(this, false);
				}
				
				String timeString = "";
				// For distance-and-time exercises, the weight column holds the distance and the
				// repeats column holds minutes. The result reads like "5 km/30 min", and in max
				// mode the minutes come from the set with the longest distance.
				if ( excerMeasureType == StatDBHelper.EXCER_MEASURE_DISTANCE_AND_TIME ) {
					measureTypeString = Preferences.getDistanceMeasure(this, false);
					timeString = String.valueOf(results.getInt(results.getColumnIndex("repeats")));
					if ( Preferences.getSaveResultSetting(this) == Preferences.SAVE_MAX_RESULT ) {
						float maxWeight = results.getFloat(results.getColumnIndex("weight_max"));
						Cursor resultsExtraInternal = dbHelper.getReadableDatabase().rawQuery(
								"select * from results_extra where stat_id=? and day_id=? and weight=? and excer_id=?", 
								new String[] { String.valueOf(mStatId), String.valueOf(mDayId), String.valueOf(maxWeight), String.valueOf(excerId) });				
						if ( resultsExtraInternal.moveToFirst() ) {
							timeString = String.valueOf(resultsExtraInternal.getInt(resultsExtraInternal.getColumnIndex("repeats")));
						}
						resultsExtraInternal.close();
					}					
					timeString = "/" + timeString + " " + getString(R.string.minutes_short);
				} else if ( excerMeasureType == StatDBHelper.EXCER_MEASURE_REPEATS ) {
					measureTypeString = getString(R.string.repeats_short);
				}				
				
				tViewWeight.setText(weightString.trim() + " " + measureTypeString.trim() + timeString);
			}
			Preferences.setWhiteViewsStyles(this, viewRow);
			layoutRows.addView(viewRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			results.moveToNext();
		}
		excersizes.close();
		resultsExtra.close();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_CHECKPOINT, 0, R.string.checkpoint);
		menu.add(0, MENU_WORKOUT, 0, R.string.workout);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		if ( item.getItemId() == MENU_CHECKPOINT ) {
			Intent intent = new Intent();
			// Reports -1 when the screen was not opened in history mode.
			intent.putExtra("HISTORY_POSITION", mHistoryPosition);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
		if ( item.getItemId() == MENU_WORKOUT ) {
			openWorkoutActivity();
		}
		// Both handled items still fall through to the superclass, whose result is returned.
		return super.onOptionsItemSelected(item);
	}
	
	private void openWorkoutActivity() {
		// The new workout screen is opened for the same date, and this summary closes so Back does
		// not return to it.
		Intent intent = new Intent(getApplicationContext(), WorkoutController.class);
		intent.putExtra("CUSTOM_TODAY", mToday);
		startActivity(intent);
		finish();
	}
	
	public void onCommentClick(View view) {
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		View dialogView = getLayoutInflater().inflate(R.layout.workout_finish_comment, null);
		// The top padding of 51 dip is applied to the inflated view before it becomes the dialog's
		// content.
		dialogView.setPadding(StatDBHelper.getDip(this, 0), StatDBHelper.getDip(this, 51), StatDBHelper.getDip(this, 0), 0);
		dialog.setContentView(dialogView);
		
		final EditText txt = (EditText) dialogView.findViewById(R.id.workout_finish_comment_field);
		txt.setText(mComment);		
		try {
			// Places the cursor after the existing text; any exception from setSelection is
			// ignored, so the dialog still opens.
			txt.setSelection(mComment.length());
		} catch (Exception e) {}
		
		Button btn = (Button) dialogView.findViewById(R.id.btn_ok);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String comment = txt.getText().toString();
				saveComment(comment);
				dialog.dismiss();
			}		
		});		
		// Tapping anywhere on the dialog's root view also saves and closes, exactly like the OK
		// button.
		dialogView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String comment = txt.getText().toString();
				saveComment(comment);
				dialog.dismiss();
			}		
		});		
		dialog.show();
	}
	
	private void saveComment(String comment) {
		ContentValues cv = new ContentValues();
		// A null comment is stored as the empty string, so later reads and the dialog never see
		// null.
		if ( comment == null ) comment = "";
		mComment = comment;
		cv.put("comment", comment);
		// Only the matching stat_days row is changed. If that row is missing, nothing is written
		// but mComment still holds the text.
		dbHelper.getWritableDatabase().update("stat_days", cv, "stat_id=? and day_id=?", new String[] { String.valueOf(mStatId), String.valueOf(mDayId) });
	}
	
	private void saveMotivation() {
		// The float rating is cut to an int, so 3.5 is stored as 3.
		int motivation = (int) ((RatingBar) findViewById(R.id.ratingBarWorkoutMotivation)).getRating();
		ContentValues cv = new ContentValues();
		cv.put("motivation", motivation);
		dbHelper.getWritableDatabase().update("stat_days", cv, "stat_id=? and day_id=?", new String[] { String.valueOf(mStatId), String.valueOf(mDayId) });
	}
	
	public void onMeasureClick(View view) {
		Intent intent = new Intent(this, BodyMeasurement.class);
		startActivity(intent);
	}
	
	@Override
	protected void onPause() {
		// The rating is persisted here, so any way of leaving the screen saves it: the OK button,
		// either menu item, or opening the body measurement screen.
		saveMotivation();
		super.onPause();
	}
	
	private void setMotivationLabel(float rating) {
		TextView tView = (TextView) findViewById(R.id.workout_motivation_label);
		String motivation = getString(R.string.workout_motivation_0);
		// The rating is truncated, so 4.5 shows the level-4 text. A rating of 0, or any value
		// outside 1 to 5, falls back to the level-0 text.
		switch ((int)rating) {
			case 1: {motivation = getString(R.string.workout_motivation_1); break;}
			case 2: {motivation = getString(R.string.workout_motivation_2); break;}
			case 3: {motivation = getString(R.string.workout_motivation_3); break;}
			case 4: {motivation = getString(R.string.workout_motivation_4); break;}
			case 5: {motivation = getString(R.string.workout_motivation_5); break;}
		}
		tView.setText(motivation);
	}
}
