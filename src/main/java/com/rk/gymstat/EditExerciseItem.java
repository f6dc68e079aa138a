/*
 * Shows a form that creates one row of the "excersizes" table or edits an existing one, chosen by
 * the "ID" extra. onCreate binds the views and then fills them: an ID below 1 gets defaults from
 * initNew; otherwise initExercise loads the row, and it falls back to initNew if no row matches.
 * The OK button runs saveExercise, which checks the title and turns the minute and second fields
 * into totals in seconds. It then inserts or updates the row and returns the row id as the "ID"
 * extra of a RESULT_OK intent; Cancel returns RESULT_CANCELED. The database helper is opened in
 * onCreate and closed in onDestroy.
 */
package com.rk.gymstat;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

public class EditExerciseItem extends Activity{
	
	private EditText editTitle;
	private RadioGroup editMeasure;
	private EditText editComment;
	
	
	private RadioButton btnWeight;  
	private RadioButton btnRepeats;
	private RadioButton btnDistance;
	private RadioButton btnMinutes;	
	private RadioButton btnDistanceAndTime;	
	
	/**
	 * Minutes and seconds of the main timer; saveExercise adds them into one timer_sec value.
	 */
	private EditText mTimerMin;	
	private EditText mTimerSec;

	/**
	 * When unchecked, the after-exercise timer is saved as 0 and its two fields are disabled.
	 */
	private CheckBox mTimerAfterCheck;   
	private EditText mTimerAfterMin;
	private EditText mTimerAfterSec;
	
	private CheckBox mOneHandExercise;
	
	private StatDBHelper mDatabase;
	
	/**
	 * Id of the row being edited; a value below 1 means a new exercise, and saveExercise replaces
	 * it with the id returned by the insert.
	 */
	private int mId = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
        Preferences.localize(this);
		setContentView(R.layout.edit_exercise_item);		
 		Preferences.setBackground(this, R.id.background_view);

		// The orientation preference maps to portrait or landscape; any other value lets the
		// user's setting decide.
		if(Preferences.getOrientationSetting(this) == Preferences.ORIENTATION_VERTICAL)
			this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if(Preferences.getOrientationSetting(this) == Preferences.ORIENTATION_HORIZONTAL)
			this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);			 
		else
			this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_USER);			 
		
		// This helper is used for every query and write here and is closed in onDestroy.
		mDatabase = new StatDBHelper(this, "gym_database", null, StatDBHelper.DATABASE_VERSION);
		
		TextView caption = (TextView)findViewById(R.id.view_caption);
		caption.setText(R.string.edit_exercise_item);
		
		Bundle Bun = getIntent().getExtras();
		// Callers pass -1 for a new exercise or the row _id to edit; Bundle.getInt returns 0 for a
		// missing key, which also counts as new.
		mId = Bun.getInt("ID");	

        // In new mode the caption changes and the help button is hidden; the null check lets the
        // code work with a layout that has no help view.
        if(mId<1) {
        	caption.setText(R.string.new_exercise_item);
            ImageView helpButton = (ImageView)findViewById(R.id.edit_exercise_item_Help);
            if(helpButton!=null)
            	helpButton.setVisibility(View.GONE);
        }
        
        editTitle = (EditText)findViewById(R.id.editExerciseTitle);		
        editMeasure = (RadioGroup)findViewById(R.id.radioGroupMeasure);
        editComment = (EditText)findViewById(R.id.editExerciseComment);
        
        Button btnOk = (Button)findViewById(R.id.btn_ok);
        Button btnCancel = (Button)findViewById(R.id.btn_cancel);

		btnWeight = (RadioButton)findViewById(R.id.option_weight);   
		btnRepeats = (RadioButton)findViewById(R.id.option_repeats);  		
		btnDistance = (RadioButton)findViewById(R.id.option_distance);
		btnMinutes = (RadioButton)findViewById(R.id.option_minutes);
		btnDistanceAndTime = (RadioButton)findViewById(R.id.option_distance_and_time);
		// Appends the distance unit from the preferences to the label of the Distance option.
		btnDistance.setText(getString(R.string.distance_str) + " " + Preferences.getDistanceMeasure(this, false));
		mTimerMin  = (EditText)findViewById(R.id.editExerciseTimerMin);
		mTimerSec  = (EditText)findViewById(R.id.editExerciseTimerSec);
		
		mTimerAfterCheck = (CheckBox)findViewById(R.id.cbTimerAfterExercise);		
		mTimerAfterMin = (EditText)findViewById(R.id.editExerciseTimerAfterMin);
		mTimerAfterSec = (EditText)findViewById(R.id.editExerciseTimerAfterSec); 
		
		mOneHandExercise = (CheckBox)findViewById(R.id.editExerciseItem_oneHandExercise);
		
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	setResult(RESULT_CANCELED);
            	finish();
            }
        });
                
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The activity closes only after a successful save; with an empty title it stays
            	// open.
            	if (saveExercise())
					finish();
            }
        });
        
		// The form is filled before the checkbox listener is attached, so setChecked calls in the
		// init methods do not trigger it; those methods set the enabled state of the fields
		// themselves.
		if(mId<1)
			initNew();
		else
			initExercise();
		
		// After the form is filled, this listener keeps the after-timer fields enabled only while
		// the box is checked.
		mTimerAfterCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mTimerAfterMin.setEnabled(isChecked);
				mTimerAfterSec.setEnabled(isChecked);
			}			
		});
	}

	@Override
	protected void onDestroy() {
		mDatabase.close();
		super.onDestroy();
	}
		
	private void initNew() {		
        editTitle.setText("");
        editComment.setText("");
        
        // measureId is fixed to the weight constant, so a new exercise always starts with the
        // Weight option checked.
        int measureId = StatDBHelper.EXCER_MEASURE_WEIGHT;
        if(measureId == StatDBHelper.EXCER_MEASURE_WEIGHT)
        	btnWeight.setChecked(true);
        else if(measureId == StatDBHelper.EXCER_MEASURE_REPEATS)
        	btnRepeats.setChecked(true);
        else if(measureId == StatDBHelper.EXCER_MEASURE_DISTANCE)
        	btnDistance.setChecked(true);
        else if(measureId == StatDBHelper.EXCER_MEASURE_MINUTES)
        	btnMinutes.setChecked(true);
        else if(measureId == StatDBHelper.EXCER_MEASURE_DISTANCE_AND_TIME)
        	btnDistanceAndTime.setChecked(true);
        
        // The default main timer is 3:00, the same 180 seconds that initExercise uses when a
        // stored timer is 0 or below.
        mTimerMin.setText(String.valueOf(3));
        mTimerSec.setText(String.valueOf(0));
        
        mTimerAfterCheck.setChecked(false);
        mTimerAfterMin.setEnabled(false);
        mTimerAfterSec.setEnabled(false);

        mTimerAfterMin.setText(String.valueOf(0));
        mTimerAfterSec.setText(String.valueOf(0));
        
	}
	
	private void initExercise() {
		SQLiteDatabase db = mDatabase.getReadableDatabase();
		Cursor c = null;
		// Selects all columns of the single row whose _id equals mId, passing the id as a bound
		// argument.
		c = db.query("excersizes", new String[] {"*"}, "_id=?", new String[] { String.valueOf(mId)}, null, null, null);
		// If no row matches, the form gets new-exercise defaults, but mId keeps its value, so a
		// save will still run an update.
		if(c.moveToFirst() == false) {
			initNew();
			c.close();
			return;
		}
		
		String title = Db.getString(c, "title");		
		String comment = Db.getString(c, "comment");		
        int measureId = c.getInt(c.getColumnIndex("measure"));

        editTitle.setText(title);
        editComment.setText(comment);
        
        // A measure value that matches none of the constants leaves every option unchecked, and
        // saveExercise would then store 0.
        if(measureId == StatDBHelper.EXCER_MEASURE_WEIGHT)
        	btnWeight.setChecked(true);
        else if(measureId == StatDBHelper.EXCER_MEASURE_REPEATS)
        	btnRepeats.setChecked(true);
        else if(measureId == StatDBHelper.EXCER_MEASURE_DISTANCE)
        	btnDistance.setChecked(true);
        else if(measureId == StatDBHelper.EXCER_MEASURE_MINUTES)
        	btnMinutes.setChecked(true);
        else if(measureId == StatDBHelper.EXCER_MEASURE_DISTANCE_AND_TIME)
        	btnDistanceAndTime.setChecked(true);
        
        int timerSec = c.getInt(c.getColumnIndex("timer_sec"));
        // A stored timer of 0 or below is shown as 180 seconds, i.e. 3 min 0 s.
        if(timerSec<=0) timerSec=180;        
        							 
        // This read is wrapped in a try block; if it throws, the checkbox keeps its layout state
        // and loading continues.
        try {
	        int oneHandExcercise = Db.getInt(c,"one_hane_exercise");
	        mOneHandExercise.setChecked( oneHandExcercise == 1 );
        } catch (Exception e) {        	
        }        
        
        // Splits the total into minutes and remainder; for example, 195 gives 3 and 15.
        int min = timerSec/60;
        mTimerMin.setText(String.valueOf(min));
        mTimerSec.setText(String.valueOf(timerSec - min*60));
        
        int timerAfterSec = c.getInt(c.getColumnIndex("timer_after_sec"));
        
        // A nonzero after-timer checks the box and enables its fields; 0 means the timer is off.
        mTimerAfterCheck.setChecked(timerAfterSec==0? false: true);
        mTimerAfterMin.setEnabled(timerAfterSec==0? false: true);
        mTimerAfterSec.setEnabled(timerAfterSec==0? false: true);

        // The same split as above; for example, 90 seconds shows as 1 and 30.
        min = timerAfterSec/60;
        mTimerAfterMin.setText(String.valueOf(min));
        mTimerAfterSec.setText(String.valueOf(timerAfterSec - min*60));
        
        c.close();
	}
	
	/**
	 * Builds an exercise from the form and inserts or updates it. With an empty title it only
	 * shows a toast and focuses the field; nothing is stored, no result is set and it returns false.
	 */
	private boolean saveExercise() { 
        if(editTitle.getText().toString().length()==0) {
        	Toast.makeText(this, getString(R.string.enter_exercise_title), Toast.LENGTH_SHORT).show();
        	editTitle.requestFocus();
        	return false;
        }
        
        // Stays 0 if no option is checked.
        int measureId = 0;  
        if (btnWeight.isChecked())
        	measureId = StatDBHelper.EXCER_MEASURE_WEIGHT;
        else if (btnRepeats.isChecked()) 
        	measureId = StatDBHelper.EXCER_MEASURE_REPEATS;
        else if (btnDistance.isChecked()) 
        	measureId = StatDBHelper.EXCER_MEASURE_DISTANCE;        
        else if (btnMinutes.isChecked()) 
        	measureId = StatDBHelper.EXCER_MEASURE_MINUTES;
        else if (btnDistanceAndTime.isChecked()) 
        	measureId = StatDBHelper.EXCER_MEASURE_DISTANCE_AND_TIME;
        
        TempExercise ex = new TempExercise();
        
        ex.Measure = measureId; 
        ex.Title = editTitle.getText().toString();
        ex.Comment = editComment.getText().toString();

        // Empty or unparsable fields count as 0, and seconds are not capped at 59; for example,
        // "2" and "75" give 195, and "2" and "" give 120.
        int timer_seconds = 0;
        try {
        	int minutes = Integer.parseInt(mTimerMin.getText().toString());
        	timer_seconds = minutes*60;
        } catch(Exception e) {
        }

        try {
        	int seconds = Integer.parseInt(mTimerSec.getText().toString());
        	timer_seconds += seconds;
        } catch(Exception e) {
        }
        
        ex.Timer_sec = timer_seconds;

        // Reset so the after-timer total does not include the main timer's value.
        timer_seconds = 0;
        try {
        	int minutes = Integer.parseInt(mTimerAfterMin.getText().toString());
        	timer_seconds = minutes*60;
        } catch(Exception e) {
        }

        try {
        	int seconds = Integer.parseInt(mTimerAfterSec.getText().toString());
        	timer_seconds += seconds;
        } catch(Exception e) {
        }
        
        // An unchecked box stores 0 whatever the fields hold; a checked box with 0:00 also stores
        // 0, which loads back as unchecked.
        ex.Timer_after_sec = mTimerAfterCheck.isChecked()? timer_seconds: 0;
        
        ex.one_hand = mOneHandExercise.isChecked(); 
        
        // An insert gives mId the new row id, so the result intent below carries the id of the row
        // just created.
        if(mId<1)
        	mId = insertExercise(ex);
        else
        	updateExercise(ex);
        
        Intent data = new Intent();
        data.putExtra("ID", mId);
		setResult(RESULT_OK, data);		
		return true;
	}
	
	/**
	 * A plain holder that carries the form values from saveExercise to insertExercise or
	 * updateExercise.
	 */
	class TempExercise {
        public int Measure=0;
        public String Title="";
        public String Comment="";
        public int Timer_sec=0;
        public int Timer_after_sec=0;
        public boolean one_hand=false;
	}
	
	private int insertExercise(TempExercise ex) {
		
		ContentValues values = new ContentValues();		
		values.put("title", ex.Title);
		values.put("measure", ex.Measure);
		values.put("timer_sec", ex.Timer_sec);
		values.put("timer_after_sec", ex.Timer_after_sec);
		values.put("comment", ex.Comment);
	    values.put("one_hane_exercise", ex.one_hand ? 1 : 0);		
		
	    long rowID = mDatabase.getWritableDatabase().insert("excersizes", null, values);
	    	    
	    // SQLiteDatabase.insert returns the new rowid, or -1 on error; the value is cast to int
	    // and returned to saveExercise.
	    return (int) rowID;	    
	}
	
	private void updateExercise(TempExercise ex) {
		ContentValues values = new ContentValues();		
		values.put("title", ex.Title);
		values.put("measure", ex.Measure);
		values.put("timer_sec", ex.Timer_sec);
		values.put("timer_after_sec", ex.Timer_after_sec);
		values.put("comment", ex.Comment);
	    values.put("one_hane_exercise", ex.one_hand ? 1 : 0);
	    	    
		// Updates only the row whose _ID equals mId; SQLite column names are case-insensitive, so
		// this matches the _id used in the query.
		mDatabase.getWritableDatabase().update("excersizes", values, "_ID="+String.valueOf(mId),null);		
	}
	  
    /**
     * Its public View-parameter signature fits a layout android:onClick attribute; it looks up
     * guide info using the title currently typed in the form.
     */
    public void onHelpClick(View v) {
    	ExercisesGuide.findExerciseInfo(this,editTitle.getText().toString());	
    }    
	
}
