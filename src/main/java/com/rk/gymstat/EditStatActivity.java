/*
 * Lets the user review and edit one recorded checkpoint: its date, a read-only body weight and one
 * or two values for each exercise of the current training cycle. The edited values go back to the
 * caller as result extras. onCreate reads the incoming date and per-exercise values from intent
 * extras and queries the cycle's exercises into a cursor. initExercises turns each visible cursor
 * row into an inflated input row and keeps its EditTexts in maps keyed by exercise id. The OK
 * handler reads those maps and writes extras with the same key names it received, while the menu
 * items pass the chosen date to other activities; the cursor and database helper stay open until
 * onDestroy.
 */
package com.rk.gymstat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;
import java.util.HashMap;

public class EditStatActivity extends Activity {
	
	/**
	 * Day spinner position p stands for day p+1; month spinner position is the zero-based Calendar
	 * month.
	 */
	private Spinner 	mDay, mMonth;
	private EditText	mYear, mSelfWeight;
	private Context		mContext;
	/**
	 * Open cursor over the cycle's exercises, filled in onCreate and read by initExercises; it
	 * stays open until onDestroy closes it.
	 */
	private Cursor		mExercises;
	
	/**
	 * Weight field of each exercise row actually shown, keyed by exercise id; the OK handler
	 * returns only these ids.
	 */
	private HashMap<Integer, EditText> mEditWeight;
	/**
	 * Reps field for the rows whose layout has one; single-value rows have no entry here.
	 */
	private HashMap<Integer, EditText> mEditReps;
	/**
	 * Prefill text from the intent extras, keyed by exercise id; these are read only while
	 * initExercises builds the rows.
	 */
	private HashMap<Integer, String> mWeights, mReps;
	
	private StatDBHelper  	dbHelper;
	/**
	 * Menu item ids, used both when adding the items and when matching the selection.
	 */
	private final int 		ID_OPEN_WORKOUT = 0;
	private final int 		ID_REMOVE_WORKOUT = 1;
	/**
	 * Cycle whose exercises are listed; it is overwritten from the "current-cycle-id" preference,
	 * which itself defaults to 1.
	 */
	private int 			mCycleId = 1;
	private ProgressDialog  mProgressDialog = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	Preferences.localize(this);
        setContentView(R.layout.edit_stat);
        TextView caption = (TextView)findViewById(R.id.view_caption);
        caption.setText(R.string.checkpoint);
        Preferences.setBackground(this, R.id.background_view);
        
		if (Preferences.getOrientationSetting(this)==Preferences.ORIENTATION_VERTICAL) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if (Preferences.getOrientationSetting(this)==Preferences.ORIENTATION_HORIZONTAL) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);       
        
        mContext = this;       
        dbHelper = new StatDBHelper(this, "gym_database", null, StatDBHelper.DATABASE_VERSION);
		SharedPreferences mPrefs = getSharedPreferences("gym-book", Context.MODE_PRIVATE);
		
		// Must be read before the query below, which binds it as the cycle_id parameter.
		mCycleId = mPrefs.getInt("current-cycle-id",1);
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Each exercise can belong to several training days of the cycle, so the join can repeat
		// it; group by e._id keeps one row per exercise, ordered by title.
		mExercises = db.rawQuery("select e.* from excersizes "
  			  + "as e inner join days_exercises"
  			  + " as de on de.exer_id=e._id"
  			  + " inner join training_days"
  			  + " as td on td._id=de.day_id "
  			  + "where td.cycle_id=? "
  			  + "group by e._id order by title", new String[]{String.valueOf(mCycleId)});        
		  
        mDay = (Spinner)findViewById(R.id.edt_day);         
        mMonth = (Spinner)findViewById(R.id.edt_month);
        mYear = (EditText)findViewById(R.id.edt_year);                
        TextView ltvself = (TextView)findViewById(R.id.self_weight_label);
        ltvself.setText(getString(R.string.self_weight) + Preferences.getWeightMeasure(this, true));
        mSelfWeight = (EditText)findViewById(R.id.editTextSelfWeight);
       
        // Day d selects spinner position d-1, e.g. day 15 selects position 14.
        int mset = getIntent().getExtras().getInt("DAY"); 
        if (mset<1 || mset >31) mset=0;
        mDay.setSelection(mset-1);
        
        mset = getIntent().getExtras().getInt("MONTH");
        // A month outside 0..11 falls back to position 0.
        if (mset<0 || mset>11) mset=0; 
        mMonth.setSelection(mset);
        
        mset = getIntent().getExtras().getInt("YEAR");
        mYear.setText(String.valueOf(mset));       

        mWeights = new HashMap<Integer, String>();
        mReps = new HashMap<Integer, String>();
        mEditWeight = new HashMap<Integer, EditText>();
        mEditReps = new HashMap<Integer, EditText>();
        // Each id in this array has its values under the keys "eid=<id>" (float) and
        // "eid_reps=<id>" (int), the same scheme the OK handler writes back.
        int[] mExerIds = getIntent().getExtras().getIntArray("EXERCISE_IDS");
        float mWeight = 0.0f;
        int reps = 0;
        String weightText = ""; 
       
        if (mExerIds!=null)
        for (int i=0 ; i<mExerIds.length; i++){
        	mWeight=getIntent().getExtras().getFloat("eid="+String.valueOf(mExerIds[i])); 
        	reps=getIntent().getExtras().getInt("eid_reps="+String.valueOf(mExerIds[i]));
        	 
        	weightText=String.valueOf(mWeight); 
        	// whole numbers are shown without the fraction part
        	if (mWeight%1 == 0) weightText = String.valueOf((int)mWeight); 
        	mWeights.put(mExerIds[i], weightText);	
        	mReps.put(mExerIds[i], String.valueOf(reps));
        }
        // Runs after the prefill maps are filled, because it reads them while building each row.
        initExercises();
                
        LinearLayout lay5 = (LinearLayout)findViewById(R.id.lay_05);
        // The self-weight row stays hidden unless a non-empty, non-"0" value is passed in, e.g.
        // "0" is cleared and the row remains gone.
        lay5.setVisibility(View.GONE);
        if (getIntent().getExtras().get("self_weight")!=null){
    		mSelfWeight.setText(getIntent().getExtras().getString("self_weight"));
    		if (mSelfWeight.getText().toString().equals("0")) mSelfWeight.setText("");
    		if (mSelfWeight.getText().toString().length()>0) lay5.setVisibility(View.VISIBLE);	
        }		
		// Shown for reference only; the OK handler does not return it.
		mSelfWeight.setEnabled(false);
		
        Button bok = (Button)findViewById(R.id.btn_ok);
        Button bcancel = (Button)findViewById(R.id.btn_cancel);
    	  	  		  	  		
        bcancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});       
        
        bok.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The dialog is dismissed in onDestroy, which runs after the finish() below.
				mProgressDialog = ProgressDialog.show(mContext, "", mContext.getString(R.string.saving));
								
				Intent mIntentReturn = new Intent(); 
    			int fday = getSelDay();  	        	    			
	        	int fmonth = getSelMonth();
	        	int fyear = getSelYear();	        						
	  			mIntentReturn.putExtra("DAY", fday);
	  			mIntentReturn.putExtra("MONTH", fmonth);
	  			mIntentReturn.putExtra("YEAR", fyear);
    			
    			String w="", r="";
    			int c=0;
    			float fw = 0.0f;
    			int fr = 0;
    			// Sized to the number of shown rows; c indexes it in step with the loop so each
    			// slot receives one key.
    			int[] _ids = new int[mEditWeight.keySet().size()];
    			
	            // HashMap iteration order decides the order of EXERCISE_IDS, which therefore need
	            // not match the title order of the rows.
	            for (Integer key : mEditWeight.keySet() ) {
	            	_ids[c] = key;
	            	w = mEditWeight.get(key).getText().toString();
	            	// Rows without a reps field report 1 repetition.
	            	r = "1";
	            	if (mEditReps.get(key)!=null) r = mEditReps.get(key).getText().toString();
	            	
	            	// Empty or unparsable text becomes 0, e.g. "abc" gives 0.0 and "" gives 0.0.
	            	if (w.length()!=0) 
	            		try {
	            			fw = Float.parseFloat(w);
	            		} catch (Exception e){
	            			fw = 0.0f; 
	            		}
	            	else fw = 0.0f;
        			// Reps follow the same rule: "" or "x" give 0, and "8" gives 8.
        			if (r.length()!=0) 
        				try {
        					fr = Integer.parseInt(r);
        				} catch (Exception e){
        					fr = 0; 
        				}
        			else fr = 0;
        			mIntentReturn.putExtra("eid="+String.valueOf(key), fw);
        			mIntentReturn.putExtra("eid_reps="+String.valueOf(key), fr);        			
        			c++;
	        	} 
	            
    			mIntentReturn.putExtra("EXERCISE_IDS", _ids);
    			setResult(RESULT_OK, mIntentReturn);	        	
    	        finish();
			}
		});
        
        // Keeps the soft keyboard from staying open over the form on entry.
        InputMethodManager imm =(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mYear.getWindowToken(), 0);
    }       
    
    @Override
    protected void onDestroy() {
    	if (mProgressDialog!=null) mProgressDialog.dismiss();
    	// Closes the cursor before its helper's database.
    	mExercises.close();
    	dbHelper.close();
    	super.onDestroy();
    }
    
    	
    /**
     * Walks the whole cursor once, inflating one row per exercise whose visibility preference is
     * not false; a missing preference counts as visible. The layout depends on the exercise's
     * measure column, and the row's fields are registered in mEditWeight and mEditReps.
     */
    private void initExercises(){
    	LinearLayout lay = (LinearLayout)findViewById(R.id.edit_stat_container);     		
     	SharedPreferences mPrefs = getSharedPreferences("gym-book", Context.MODE_PRIVATE);
    	View rowView;
    	int count = 0;
    	int fexcerId;
    	// The cursor is shared, so it is rewound before walking it.
    	mExercises.moveToFirst();
  	  	while (!mExercises.isAfterLast()) {
    		fexcerId = mExercises.getInt(mExercises.getColumnIndex("_id"));    		
			if (mPrefs.getBoolean("exercise-visible-id-"+String.valueOf(fexcerId), true)!=false){
				LayoutInflater anotherInflater = getLayoutInflater();
												
				String fmeasure = String.valueOf(mExercises.getInt(mExercises.getColumnIndex("measure")));
				rowView = null; 
				// Minutes, distance and repeats each need one value, so they use the single-field
				// layout with a matching hint.
				if (Integer.parseInt(fmeasure)==StatDBHelper.EXCER_MEASURE_MINUTES) {
					rowView = anotherInflater.inflate(R.layout.edit_stat_row_single, null);
					((TextView)rowView.findViewById(R.id.edit_state_exercise_label_hint)).setText(R.string.time_minutes);
				}
				
				if (Integer.parseInt(fmeasure)==StatDBHelper.EXCER_MEASURE_DISTANCE) {
					rowView = anotherInflater.inflate(R.layout.edit_stat_row_single, null);
					((TextView)rowView.findViewById(R.id.edit_state_exercise_label_hint)).setText(getString(R.string.distance_str) + " " + Preferences.getDistanceMeasure(this, false));
				}
				
				// Distance-and-time uses the two-field layout: distance in the first field and
				// minutes in the second.
				if (Integer.parseInt(fmeasure)==StatDBHelper.EXCER_MEASURE_DISTANCE_AND_TIME){       	 
		        	rowView = anotherInflater.inflate(R.layout.edit_stat_row_pair, null);
					((TextView)rowView.findViewById(R.id.weight_hint)).setText(getString(R.string.distance_str) + " " + Preferences.getDistanceMeasure(this, false));
					((TextView)rowView.findViewById(R.id.reps_hint)).setText(R.string.time_minutes);
        		}
				
				if (Integer.parseInt(fmeasure)==StatDBHelper.EXCER_MEASURE_REPEATS) {
					rowView = anotherInflater.inflate(R.layout.edit_stat_row_single, null);
					((TextView)rowView.findViewById(R.id.edit_state_exercise_label_hint)).setText(R.string.repeats_hint);
				}
		        
				// Any other measure value leaves rowView null and falls through to the
				// weight-and-reps layout.
				if (rowView==null){        	 
		        	 rowView = anotherInflater.inflate(R.layout.edit_stat_row_pair, null);
		        	 ((TextView)rowView.findViewById(R.id.weight_hint)).setText(getString(R.string.weight) + Preferences.getWeightMeasure(this, true));
		        }  
				
				Preferences.setWhiteViewsStyles(this, rowView);
				
				TextView ltv = (TextView)rowView.findViewById(R.id.edit_stat_row_exercise);
				ltv.setText(Db.getString(mExercises,"title"));
				
		  		// Inserting at index count keeps the shown rows in cursor (title) order ahead of
		  		// any views the container already holds.
		  		lay.addView(rowView, count);	
		  	
		        EditText ltvweight;
		        EditText ltvreps;
		        
		        ltvweight = (EditText)rowView.findViewById(R.id.edit_state_exercise_weight);
		        ltvreps = (EditText)rowView.findViewById(R.id.edit_state_exercise_reps);
		        
		        mEditWeight.put(fexcerId, ltvweight);	        		        
		        // Exercises absent from the incoming extras get no prefill text here.
		        ltvweight.setText(mWeights.get(Integer.valueOf(fexcerId)));
		        							
				// A stored 0 is shown as an empty field; the OK handler turns empty back into 0.
				if (ltvweight.getText().toString().equals("0"))	ltvweight.setText("");
				if (ltvreps!=null) {					
					mEditReps.put(fexcerId, ltvreps);								 
	        		ltvreps.setText(mReps.get(Integer.valueOf(fexcerId)));
	        		// An empty reps field is prefilled with 1.
	        		if (ltvreps.getText().toString().length()==0 ) ltvreps.setText("1");	        		
				}			    		
				if (count==0)
     			   ltvweight.setNextFocusDownId(R.id.edit_state_exercise_reps);
			    // Counts only the rows added, so hidden exercises leave no gap in the insert
			    // index.
			    count++;
			}
       		mExercises.moveToNext();
       } 
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {    	
    	menu.add(0, ID_OPEN_WORKOUT, 0, R.string.workout);
   		menu.add(0, ID_REMOVE_WORKOUT, 0, R.string.delete_workout);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected (MenuItem item){
    	if (item.getItemId()==ID_OPEN_WORKOUT){
    		openWorkoutActivity();
    		return true;
		}
    	 
	    // Sends the chosen date as a local-midnight timestamp and closes this screen without
	    // setting a result, so the caller receives RESULT_CANCELED.
	    if (item.getItemId()==ID_REMOVE_WORKOUT) {
	    	Intent myIntent = new Intent(this, 
					  com.rk.gymstat.RemoveWorkout.class);
	    	
	        int fday = getSelDay();
	        int fmonth = getSelMonth();
	        int fyear = getSelYear();
	        
	        Calendar dd = Calendar.getInstance();
	        // Calendar.set leaves the millisecond field untouched, so it is cleared here along
	        // with the other time fields.
	        dd.set(fyear, fmonth, fday, 0, 0, 0);
	                
			dd.set(Calendar.HOUR_OF_DAY, 0);
			dd.set(Calendar.MINUTE, 0);
			dd.set(Calendar.SECOND, 0);
			dd.set(Calendar.MILLISECOND, 0);
			
	    	myIntent.putExtra("CHECKPOINT", dd.getTimeInMillis());            	
			startActivity(myIntent);
			finish();
	    }
	    return super.onOptionsItemSelected(item);
	}
   
    /**
     * Returns the selected day as spinner position + 1. Any exception while reading it falls back
     * to today's day of month, and an unparsable year falls back to the current year.
     */
    private int getSelDay(){
    	int currentDay=1,currentMonth=0,currentYear=0;	       		        	
	    Calendar calendar = Calendar.getInstance();	  	        
	    currentDay = calendar.get(Calendar.DAY_OF_MONTH);	        
	    
	    int mday = 0;
	    try {
	    	mday = mDay.getSelectedItemPosition()+1;        	
	    } catch (Exception e){
	    	mday = currentDay;
	    }      
	    
	    int fmonth = mMonth.getSelectedItemPosition();        	        	
	    int fyear = 0;
	    try {
	    	fyear = Integer.parseInt(mYear.getText().toString()); 
	    } catch (Exception e){
	    	fyear = calendar.get(Calendar.YEAR);
	    }	   
	    
	    Calendar calendar2 = Calendar.getInstance();
  		
  		// Built on the first of the chosen month; the day check below reads only the field's
  		// maximum from it.
  		calendar2.set(fyear, fmonth, 1);
  		  		
  		currentDay = calendar2.get(Calendar.DAY_OF_MONTH);
  	    currentMonth = calendar2.get(Calendar.MONTH);
  	    currentYear = calendar2.get(Calendar.YEAR);
	    
  	    currentDay = calendar.get(Calendar.DAY_OF_MONTH);	   
  	    // fall back to today's day when the selected one is out of range
  	    if (  (mday > calendar2.getMaximum(Calendar.DAY_OF_MONTH) )
	        	  || mday<1)
	        	  {
	        		mday = currentDay;
	        		
	        	} 
	    
	    return mday;
    }
    
    /**
     * Returns the month after Calendar has normalised it. For example, spinner position -1 with
     * year 2020 is set as month -1 and read back as 11 (December) of 2019, while positions 0..11
     * come back unchanged.
     */
    private int getSelMonth(){
    	int currentDay=1,currentMonth=0,currentYear=0;	       		        	
	    Calendar calendar = Calendar.getInstance();	  	        
	    currentDay = calendar.get(Calendar.DAY_OF_MONTH);	        
	    
	    int mday = 0;
	    try {
	    	mday = mDay.getSelectedItemPosition()+1;        	
	    } catch (Exception e){
	    	mday = currentDay;
	    }      
	    
	    int fmonth = mMonth.getSelectedItemPosition();        	        	
	    int fyear = 0;
	    try {
	    	fyear = Integer.parseInt(mYear.getText().toString()); 
	    } catch (Exception e){
	    	fyear = calendar.get(Calendar.YEAR);
	    }	   
	    
	    Calendar calendar2 = Calendar.getInstance();
  		
  		calendar2.set(fyear, fmonth, 1);
  		  		
  		currentDay = calendar2.get(Calendar.DAY_OF_MONTH);
  	    currentMonth = calendar2.get(Calendar.MONTH);
  	    currentYear = calendar2.get(Calendar.YEAR);
	    
  	  currentDay = calendar.get(Calendar.DAY_OF_MONTH);	   
	    
	    return currentMonth;
    }
    
/**
 * Returns the year after the same normalisation as getSelMonth, so the two stay consistent: text
 * "abc" becomes the current year, and month position -1 lowers the year by one.
 */
private int getSelYear(){
	int currentDay=1,currentMonth=0,currentYear=0;	       		        	
	    Calendar calendar = Calendar.getInstance();	  	        
	    currentDay = calendar.get(Calendar.DAY_OF_MONTH);	        
	    
	    int mday = 0;
	    try {
	    	mday = mDay.getSelectedItemPosition()+1;        	
	    } catch (Exception e){
	    	mday = currentDay;
	    }      
	    
	    int fmonth = mMonth.getSelectedItemPosition();        	        	
	    int fyear = 0;
	    try {
	    	fyear = Integer.parseInt(mYear.getText().toString()); 
	    } catch (Exception e){
	    	fyear = calendar.get(Calendar.YEAR);
	    }	   
	    
	    Calendar calendar2 = Calendar.getInstance();
  		
  		calendar2.set(fyear, fmonth, 1);
  		  		
  		currentDay = calendar2.get(Calendar.DAY_OF_MONTH);
  	    currentMonth = calendar2.get(Calendar.MONTH);
  	    currentYear = calendar2.get(Calendar.YEAR);
	    
  	  currentDay = calendar.get(Calendar.DAY_OF_MONTH);	   
	    
	    return currentYear;
}
    /**
     * Opens the workout screen for the chosen date and returns RESULT_OK with only REFRESH_ONLY,
     * with no date or exercise extras, so the caller gets nothing to save.
     */
    private void openWorkoutActivity (){                   	    	
    	Intent myIntent = new Intent(getApplicationContext(), 
  				  com.rk.gymstat.WorkoutController.class); 
    	
    	Calendar cal = Calendar.getInstance();	        	
    	int fday = getSelDay();
    	int fmonth = getSelMonth();
    	int fyear = getSelYear();
    	
    	// Only the hour, minute and second are zeroed here; the millisecond field keeps the value
    	// from the current time.
    	cal.set(fyear, fmonth, fday, 0, 0, 0);
    	myIntent.putExtra("CUSTOM_TODAY", cal.getTimeInMillis());
    	startActivity(myIntent);
    	
    	Intent mIntentReturn = new Intent(); 
		mIntentReturn.putExtra("REFRESH_ONLY", "1");		
		setResult(RESULT_OK, mIntentReturn);        	    			
		finish();
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	try { 
	    	// Runs after onCreate has built the rows, so the map keys exist; saved keys for rows
	    	// that are not shown are ignored.
	    	mDay.setSelection(savedInstanceState.getInt("day"));        
	    	mMonth.setSelection(savedInstanceState.getInt("month"));
	    	mYear.setText(savedInstanceState.getString("year"));        		
	    	mSelfWeight.setText(savedInstanceState.getString("self-weight"));
	    	
	    	for (Integer key : mEditWeight.keySet() ) {	    		
	    		mEditWeight.get(key).setText(savedInstanceState.getString("weight-key-"+String.valueOf(key)));
	    	}
	    	for (Integer key : mEditReps.keySet() ) {	    		
	    		mEditReps.get(key).setText(savedInstanceState.getString("reps-key-"+String.valueOf(key)));
	    	} 
	    	mExercises.moveToPosition(savedInstanceState.getInt("position"));
    	} 
    	catch (Exception e){
    		//ignore wrong, damaged saved state
    	}
    }
    
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Keys and values mirror onRestoreInstanceState: spinner positions, raw year and
		// self-weight text, cursor position and per-row text under "weight-key-<id>" and
		// "reps-key-<id>".
		outState.putInt("day", mDay.getSelectedItemPosition());        
    	outState.putInt("month", mMonth.getSelectedItemPosition());
    	outState.putString("year", mYear.getText().toString());
    	outState.putString("self-weight", mSelfWeight.getText().toString());
    	outState.putInt("position", mExercises.getPosition());
    	
    	EditText etext;
	    for (Integer key : mEditWeight.keySet() ) {	    		
    		etext = mEditWeight.get(key);
    		outState.putString("weight-key-"+String.valueOf(key), etext.getText().toString());
    	}
    	for (Integer key : mEditReps.keySet() ) {
    		etext = mEditReps.get(key);
    		outState.putString("reps-key-"+String.valueOf(key), etext.getText().toString());
    	}  			
		super.onSaveInstanceState(outState);	
	}
}
