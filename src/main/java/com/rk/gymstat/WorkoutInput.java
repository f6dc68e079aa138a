/*
 * Records the sets of one exercise during a workout. It reads the stat, day and exercise ids from
 * the launching intent, applies any replacement exercise chosen for this position, and lists the
 * sets already stored in results_extra below any planned rows from results_extra_planning. Each
 * new set is inserted into results_extra and also updates the per-exercise summary row in results;
 * edits and removals from the context menu keep both tables in step. A rest timer runs as a chain
 * of java.util.Timer ticks that post to the UI thread, hands off to TimerService on pause, and is
 * restored from shared preferences on resume. The prev and next buttons or a swipe add the elapsed
 * time to stat_days and launch the neighbouring exercise, a pause screen or the finish screen with
 * a rebuilt extras bundle.
 */
package com.rk.gymstat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class WorkoutInput extends Activity {

	/**
	 * Item ids for the context menu of a recorded set row. ID_REPLACE_EXERCISE is the options-menu
	 * item, and MENU_SELECT_EXERCISE is the request code that onActivityResult checks.
	 */
	private final int ID_REPEAT_EDIT=0;
	private final int ID_REPEAT_REMOVE=1;
	private final int ID_REPLACE_EXERCISE=2;
	private final int MENU_SELECT_EXERCISE=3;
	
	/**
	 * Id of the stat row for this workout's checkpoint. A value of 0 or less means no stat row
	 * exists yet; initCheckpoint(true) creates one the first time a set is saved or a replacement
	 * is picked.
	 */
	private int mStatId;
	private int mDayId;
	private int mExerciseId;
	/**
	 * Checkpoint timestamp of the workout. It finds the stat row (checkpoint equals mToday) and
	 * earlier workouts (checkpoint less than mToday), and saveDuration checks it against today's
	 * date.
	 */
	private long mToday=0;
	/**
	 * Wall-clock millis when this screen was launched, taken from CURRENT_TIME. saveDuration adds
	 * the time elapsed since then to stat_days.duration.
	 */
	private long mInputStarted=0;
	/**
	 * Zero-based position of this exercise in the day's list ordered by order_pos. Navigation
	 * moves to mIndex minus or plus one, and the value keys the exercises_replaces rows.
	 */
	private int mIndex=0;
	/**
	 * Taken from the EDITING extra; showExercise forwards it to the next screen.
	 */
	private boolean mCustomToday=false;
	private StatDBHelper dbHelper;
	/**
	 * Sets of this exercise for the current stat, day and exercise_order, ordered by _id. Position
	 * i in this cursor matches child i of mFixedRows for every i below mRepeatsCount, which is why
	 * the context-menu handlers use one index for both.
	 */
	private Cursor mResults;
	private Context mContext;
	private Button mBtnPrev;
	private Button mBtnNext;
	private TextView mTimerText;
	private ImageView mTimerImage;
	/**
	 * mTimerMax is the countdown length in seconds and mTimerCurrent the seconds elapsed.
	 * mTimerMaxOverride comes from the long-press dialog, and 0 there means no override.
	 */
	private Timer mTimer=null;
	private long mTimerMax;
	private long mTimerCurrent;
	private boolean mTimerActive=false;
	private long mTimerMaxOverride=0;
	/**
	 * mHandler carries timer callbacks from the Timer thread to the thread that built the
	 * activity. mHandler2 schedules hiding the big alarm image.
	 */
	final Handler mHandler = new Handler();
	final Handler mHandler2 = new Handler();
	private Vibrator mVibrator;
	private TextView mTitle;
	private LinearLayout mFixedRows;
	private LinearLayout btnTimer;
	/**
	 * Selects every layout variant. Minutes, distance and repeats use one field (mWeight only).
	 * Distance-and-time and any other value use a pair of fields.
	 */
	private int mExerciseMeasure;
	/**
	 * Number of real set rows at the top of mFixedRows. It is also the child index where the next
	 * recorded set goes and the index of the previous-workout set shown as a hint.
	 */
	private int mRepeatsCount = 0;
	/**
	 * mWeight is the first input and mReps the second. mReps stays null in single-field layouts.
	 * mPrevWeight and mPrevReps show the matching set from the previous workout.
	 */
	private EditText mWeight = null;
	private EditText mReps = null;
	private TextView mPrevWeight = null;
	private TextView mPrevReps = null;
	private String mExerciseComment = "";
	/**
	 * Extras this screen was launched with. They supply exercises_ids to getExerciseOrder and are
	 * reused when returning to the workout list.
	 */
	private Bundle mInitialBundle;
	private boolean mModeNew = true;
	/**
	 * mProgressCurrent is the 1-based position of the exercise in the day and mProgressTotal the
	 * number of exercises in the day.
	 */
	private int mProgressCurrent = 1;
	private int mProgressTotal = 100;
	/**
	 * Child index of the row last long-pressed, recorded before the context menu opens.
	 */
	private int mClickedRepeatPosition;
	/**
	 * Both maps are keyed by results_extra row id. They keep the previous-workout weight and reps
	 * seen when a set was added, so a later loadRepeats can redraw that row's deltas. Only sets
	 * added by this activity instance have entries.
	 */
	private HashMap<Integer, Float> mDinamicWeight = new HashMap<Integer, Float>();
	private HashMap<Integer, Integer> mDinamicReps = new HashMap<Integer, Integer>();
	/**
	 * Number of earlier occurrences of this exercise in the day list. It keeps the sets apart when
	 * the same exercise appears more than once.
	 */
	private int mExerciseOrder = 0;
	/**
	 * Cursor over the planned sets, queried once and reused on every reload.
	 */
	private Cursor mPlanning = null;
	/**
	 * True when addRepeatToLayout prefilled the inputs from the next planned row, so the
	 * clear-after-add preference does not wipe those values.
	 */
	private boolean mPlannedSet = false;
	private boolean mIsSuperset = false;

	/**
	 * SoundPool sample ids; -1 until loaded in onCreate.
	 */
	private int mSoundTimerShort = -1;
	private int mSoundTimerLongNew = -1;
	private int mSoundTimerLong = -1;
	private int mCurrentSoundPlayID = -1;
	private SoundPool mSoundPool;
	private boolean mSoundLoaded = false;
	/**
	 * Cleared by showExercise, so the onPause that follows navigation does not start TimerService.
	 */
	private boolean mAllowService = true;	
	/**
	 * Set on the first navigation, so a second click or swipe cannot launch another screen.
	 */
	private boolean mNextOrPrevClicked = false;
	private boolean use_white_ui = false;
	private KeyguardManager.KeyguardLock mLock = null;
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // REVERSE_ANIM is present only when showExercise was called by the prev path, so the new
        // screen slides in from the left.
        if(getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("REVERSE_ANIM"))
        {
        	overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        }        
        

        Preferences.localize(this);
        // Read without a null check; this screen expects to be launched with extras.
        mInputStarted = getIntent().getExtras().getLong("CURRENT_TIME");
        mInitialBundle = getIntent().getExtras();
        mContext = this;
        
       
        setContentView(R.layout.workout_input);
        Preferences.setBackground(this, R.id.background_view);
        
        setupThemeColor();
        use_white_ui = Preferences.getThemeColor(this).equals("white");
        
       
        
        // Any orientation setting other than horizontal leads to portrait.
        if(Preferences.getOrientationSetting(this)==Preferences.ORIENTATION_VERTICAL)
    	{
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	}
    	else if(Preferences.getOrientationSetting(this)==Preferences.ORIENTATION_HORIZONTAL)
    	{
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    	}
    	else
    	{
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	}
        
        disableScreenOff();
        
        TextView cap = (TextView) findViewById(R.id.view_caption);
        if(cap!=null)
        {
        	cap.setText("");
        }
        
        try
        {
        	// Lets the hardware volume keys control the music stream that the timer sounds play
        	// on.
        	setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
        catch(Exception e)
        {
        	//
        }
        
        dbHelper = new StatDBHelper(this,"gym_database",null,StatDBHelper.DATABASE_VERSION);

        mToday = getIntent().getExtras().getLong("TODAY");
        mExerciseId = getIntent().getExtras().getInt("EXERCISE_ID");
        mIndex = getIntent().getExtras().getInt("INDEX");
        mStatId = getIntent().getExtras().getInt("STAT_ID");
        mDayId = getIntent().getExtras().getInt("DAY_ID");
        
        // With no stat id passed in, an existing stat row for mToday is looked up without creating
        // one; initCheckpoint(false) leaves mStatId at 0 if there is none.
        if(mStatId<=0)
        {
            initCheckpoint(false);
        }
        
        
        
        if(getIntent().getExtras().containsKey("EDITING"))
        {
            mCustomToday = getIntent().getExtras().getBoolean("EDITING");
        }

        mExerciseMeasure = getIntent().getExtras().getInt("EXERCISE_MEASURE");
        mExerciseComment = getIntent().getExtras().getString("EXERCISE_COMMENT");
        
        try
        {
        	if(getIntent()!=null && getIntent().getExtras()!=null)
    		{
    			// PREV_SUPERSET is added by showExercise when the screen being left was part of a
    			// superset.
    			if(getIntent().getExtras().containsKey("PREV_SUPERSET"))
    			{
    				// Show Superset hint on left
    				TextView workoutSupersetLeft = (TextView) findViewById(R.id.workout_input_surepset_left);
	    			workoutSupersetLeft.setVisibility(View.VISIBLE);
    			}
    		}
        }
        catch(Exception e)
        {
        	//
        }
        
        
        // getBoolean returns false when the key is absent, so the preset true survives only if
        // reading the extras throws.
        mModeNew = true;
        try
        {
        	mModeNew = getIntent().getExtras().getBoolean("MODE_NEW");
        }
        catch(Exception e)
        {	
        	//
        }
        
        mProgressCurrent = getIntent().getExtras().getInt("CURRENT_PROGRESS");
        mProgressTotal = getIntent().getExtras().getInt("TOTAL_PROGRESS");
        String title = getIntent().getExtras().getString("TITLE");
        
        
        // If exercises_replaces names a different exercise for this stat, day and position, that
        // exercise's title, comment, id, measure and timer take over. They are also written back
        // into the intent, whose extras later feed loadTimerMax and the TimerService hand-off.
        WorkoutController.ExerciseInfoShort ei = new WorkoutController.ExerciseInfoShort();
        ei.exercise_id = mExerciseId;
        if(checkExerciseReplacement(ei))
        {
        	title = ei.exercise_title;
        	mExerciseComment = ei.exercise_comment;
        	mExerciseId = ei.exercise_id;
        	mExerciseMeasure = ei.exercise_measure;
        	
        	getIntent().putExtra("TIMER_SEC", ei.exercise_timer_sec);
        	getIntent().putExtra("EXERCISE_MEASURE", mExerciseMeasure);
        	getIntent().putExtra("EXERCISE_COMMENT", mExerciseComment);
        	getIntent().putExtra("EXERCISE_ID", mExerciseId);
        }
        
        // Must run after the replacement is applied, because getExerciseOrder compares the list
        // entries with mExerciseId.
        mExerciseOrder = getExerciseOrder();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sql = "stat_id="+String.valueOf(mStatId)+" and excer_id="+String.valueOf(mExerciseId)+" and day_id="+String.valueOf(mDayId)+" and exercise_order="+String.valueOf(mExerciseOrder);
        
        mResults = db.query("results_extra", new String[]{"_id","*"}, sql, null, null, null, "_id");
        
        
        mFixedRows = (LinearLayout) findViewById(R.id.lay_fixed_rows);

        mBtnPrev = (Button) findViewById(R.id.button_exercise_prev);
        mBtnNext = (Button) findViewById(R.id.button_exercise_next);

        mTitle = (TextView) findViewById(R.id.textExerciseTitle);
        mTitle.setText(title);

        TextView nextEx = (TextView) findViewById(R.id.textViewNextExercise);
        String nextTitle = getIntent().getExtras().getString("TITLE_NEXT");
        
        nextEx.setText(nextTitle);
        // An empty TITLE_NEXT marks the last exercise of the day, so the next button is relabelled
        // as finish.
        if(nextTitle.length()==0)
        {
        	mBtnNext.setText(R.string.finish);
        }
        
        createVibrator();
        
        btnTimer = (LinearLayout) findViewById(R.id.btn_workout_timer);
        btnTimer.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				// The first tap ever only shows a one-time hint and stores a flag; the timer
				// starts from the second tap on.
				SharedPreferences prefs = getSharedPreferences("gym-book", MODE_PRIVATE);
				if(!prefs.contains("once-timer-hint-shown"))
				{
					Preferences.ShowSimpleTextDialog(WorkoutInput.this,getResources().getString(R.string.once_timer_hint_1));
					prefs.edit().putBoolean("once-timer-hint-shown", true).commit();
					return;
				}
				
				try
				{
					mVibrator.vibrate(35);
				}
				catch(Exception e)
				{
					//
				}
				
				// The timer length is reloaded on every tap so a fresh override takes effect.
				// startTimer(-1) toggles: it stops a running timer, or starts one whose first tick
				// shows the full length.
				loadTimerMax();
				startTimer(-1);
			}
		});
        
        btnTimer.setOnLongClickListener(new View.OnLongClickListener() {
			
			public boolean onLongClick(View v) 
			{
				// A long press edits the timer length; setupTimerMaxOverride does nothing while
				// the timer runs.
				setupTimerMaxOverride();			
				return true;
			}
		});
        
        if(Preferences.getThemeColor(this).equals("white"))
        	btnTimer.setBackgroundResource(R.drawable.press_button_white);
        else
        	btnTimer.setBackgroundResource(R.drawable.button_timer);
        
        mTimerText = (TextView) findViewById(R.id.workout_timer_text);
        mTimerImage = (ImageView) findViewById(R.id.workout_timer_image);        
        mTimerText.setText(R.string.btn_timer);
        mTimerText.setTypeface(null,Typeface.NORMAL);
        // Loads the timer length now so the pause hand-off and the override dialog have a value
        // before the first tap.
        loadTimerMax();
        
        LinearLayout btnRepeat = (LinearLayout) findViewById(R.id.btn_workout_repeat);
        btnRepeat.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				try
				{
					mVibrator.vibrate(35);
				}
				catch(Exception e)
				{
					//
				}
				
				// After a set is recorded in a superset, the screen moves on to the next exercise,
				// unless this exercise is the day's last.
				if(addRepeat())
				{
					if(mIsSuperset && mProgressTotal != mProgressCurrent)
					{
						mBtnNext.performClick();
					}
				}
			}
		});
        
        ProgressBar progress = (ProgressBar) findViewById(R.id.workoutProgress);
        progress.setMax(mProgressTotal);
        // The bar counts completed exercises: on the 3rd of 8 it shows 2 of 8.
        progress.setProgress(mProgressCurrent-1);

        progress.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				showExerciseHint();				
			}
		});
        
        
        TextView progressPosition = (TextView) findViewById(R.id.textExerciseProgress);
        progressPosition.setText(String.valueOf(mProgressCurrent)+"/"+String.valueOf(mProgressTotal));
        
        
        // Builds the input row, then loadRepeats and initPrevResults. This needs mResults,
        // mExerciseOrder and use_white_ui set above, because planned rows and previous values are
        // written into the new input fields.
        rehostInput();
        
        addHeader();
        
        loadSuperset();
                
        
        
        // Up to 10 simultaneous streams on the music stream. playSnd checks mSoundLoaded before
        // playing.
        mSoundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        
        mSoundTimerShort = mSoundPool.load(this, R.raw.timer_short, 1);
        mSoundTimerLong = mSoundPool.load(this, R.raw.timer_long, 1);
        mSoundTimerLongNew = mSoundPool.load(this, R.raw.timer_long_new, 1);
        
        mSoundLoaded = true;
        
        
        
        mBtnPrev.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
            	// The duration is saved before leaving. finish() removes this screen, so each
            	// exercise screen replaces the last one instead of stacking.
            	saveDuration();
            	gotoPrevExercise();
            	finish();
            }
        });

        mBtnNext.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
            	saveDuration();
            	gotoNextExercise();
            	finish();
            }
        });
        
        if(use_white_ui)
        {
        	btnRepeat.setBackgroundResource(R.drawable.press_button_white_sq);
        	btnTimer.setBackgroundResource(R.drawable.press_button_white_sq);
        	View d1 = findViewById(R.id.wi_divider_1);
        	// In the white theme the two dividers get 1-pixel top and bottom margins.
        	LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) d1.getLayoutParams();
        	lp.setMargins(0, 1, 0, 1);
        	d1.setLayoutParams(lp);
        	
        	View d2 = findViewById(R.id.wi_divider_2);
        	LinearLayout.LayoutParams lp2 = (android.widget.LinearLayout.LayoutParams) d2.getLayoutParams();
        	lp2.setMargins(0, 1, 0, 1);
        	d2.setLayoutParams(lp2);
        }
        
        // Handle swipes left-right
        mTouchDown = false;
        // One listener is set on the window, the row list and its scroll view, so a swipe is seen
        // wherever the finger lands. It returns false, so scrolling and clicks still work.
        getWindow().getDecorView().setOnTouchListener(OnViewTouchListener);
        mFixedRows.setOnTouchListener(OnViewTouchListener);
        ScrollView scroll = (ScrollView) mFixedRows.getParent();
        scroll.setOnTouchListener(OnViewTouchListener);
        
        // Gives the focus to the title so that no input field holds it when the screen opens.
        mTitle.requestFocus();
    }
	
	/**
	 * Builds the input row in lay_input using the same measure choice as the other builders. For
	 * distance-and-time and the fallback pair, only mReps gets the Done listener, so Done on the
	 * second field records the set. It finishes with loadRepeats and initPrevResults, in that
	 * order, because initPrevResults uses the mRepeatsCount that loadRepeats sets.
	 */
	private void rehostInput()
	{
    	LinearLayout wrap = (LinearLayout) findViewById(R.id.lay_input);
    	wrap.removeAllViews();
    	LayoutInflater inflater = getLayoutInflater();
    	
    	View rowNew = null;
    	if(mExerciseMeasure == StatDBHelper.EXCER_MEASURE_MINUTES)
        {
    	    rowNew = inflater.inflate(R.layout.input_row_single, null);
    		TextView textUnitHint = (TextView) rowNew.findViewById(R.id.edit_state_exercise_label_hint);
    		textUnitHint.setText(R.string.time_minutes);
    		mWeight = (EditText) rowNew.findViewById(R.id.edit_state_exercise_weight);
    		mWeight.setImeOptions(EditorInfo.IME_ACTION_DONE);
    		mWeight.setOnEditorActionListener(doneKeyClicked);
    		
        }
        else if(mExerciseMeasure == StatDBHelper.EXCER_MEASURE_DISTANCE)
        {
    	    rowNew = inflater.inflate(R.layout.input_row_single, null);
    		TextView textUnitHint = (TextView) rowNew.findViewById(R.id.edit_state_exercise_label_hint);
    		textUnitHint.setText(getString(R.string.distance_str)+" "+Preferences.getDistanceMeasure(this,false));
    		mWeight = (EditText) rowNew.findViewById(R.id.edit_state_exercise_weight);
    		mWeight.setImeOptions(EditorInfo.IME_ACTION_DONE);
    		mWeight.setOnEditorActionListener(doneKeyClicked);
        }
        else if(mExerciseMeasure == StatDBHelper.EXCER_MEASURE_DISTANCE_AND_TIME)
        {
    	    rowNew = inflater.inflate(R.layout.input_row_pair, null);
    		TextView textUnitHint1 = (TextView) rowNew.findViewById(R.id.input_row_weight);
    		textUnitHint1.setText(getString(R.string.distance_str)+" "+Preferences.getDistanceMeasure(this,false));
    		TextView textUnitHint2 = (TextView) rowNew.findViewById(R.id.input_row_reps);
    		textUnitHint2.setText(R.string.time_minutes);
        	mWeight = (EditText) rowNew.findViewById(R.id.edit_state_exercise_weight);
    		mReps = (EditText) rowNew.findViewById(R.id.edit_state_exercise_reps);
    		mReps.setOnEditorActionListener(doneKeyClicked);
        }
        else if(mExerciseMeasure == StatDBHelper.EXCER_MEASURE_REPEATS)
        {
    	    rowNew = inflater.inflate(R.layout.input_row_single, null);
    		TextView textUnitHint = (TextView) rowNew.findViewById(R.id.edit_state_exercise_label_hint);
    		textUnitHint.setText(R.string.repeats_hint);
    		mWeight = (EditText) rowNew.findViewById(R.id.edit_state_exercise_weight);
    		mWeight.setImeOptions(EditorInfo.IME_ACTION_DONE);
    		mWeight.setOnEditorActionListener(doneKeyClicked);
        }
    	
    	if(rowNew==null)
    	{
    		rowNew = inflater.inflate(R.layout.input_row_pair, null);
    	    mWeight = (EditText) rowNew.findViewById(R.id.edit_state_exercise_weight);
    		mReps = (EditText) rowNew.findViewById(R.id.edit_state_exercise_reps);
    		mReps.setOnEditorActionListener(doneKeyClicked);
    		TextView textWeightHint = (TextView) rowNew.findViewById(R.id.input_row_weight);
    		textWeightHint.setText(getString(R.string.weight)+Preferences.getWeightMeasure(this,true));
    	}
    	
    	Preferences.setWhiteViewsStyles(this, rowNew);
    	
    	if(mWeight!=null)
    	{
    		// With negative weight allowed, the first field accepts signed decimals.
    		if(Preferences.getWorkoutAllowNegativeWeight(this))
    		{
    			mWeight.setInputType(InputType.TYPE_CLASS_NUMBER |  InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    		}
    	}
    	
    	if(mReps!=null)
    	{
    		// The 3-digit preference caps the reps field at three characters and makes it signed
    		// decimal; the second setInputType call replaces the first.
    		if(Preferences.getWorkoutAllow3DigitsRepeats(this))
    		{
	    		// Limit to 3 digits!
	    		InputFilter[] FilterArray = new InputFilter[1];
	    		FilterArray[0] = new InputFilter.LengthFilter(3);
	    		mReps.setFilters(FilterArray);
	    		
	    		mReps.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
	    		mReps.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    		}
    	}
    	
    	// Either label may be missing from the inflated layout, so later code checks them for
    	// null.
    	mPrevWeight = (TextView) rowNew.findViewById(R.id.edit_row_prev_weight);
    	mPrevReps = (TextView) rowNew.findViewById(R.id.edit_row_prev_repeats); 
    	
    	LinearLayout.LayoutParams plm = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
    	wrap.addView(rowNew, plm);
    	
    	loadRepeats();
    	initPrevResults();
	}
    
	
	/**
	 * The length in seconds comes from the long-press override if it is set, otherwise from the
	 * TIMER_SEC extra. Zero or below falls back to 180. Any exception leaves mTimerMax unchanged.
	 */
	private void loadTimerMax()
	{
		try
		{
			if(mTimerMaxOverride>0)
			{
				mTimerMax = mTimerMaxOverride;
			}
			else
			{
				mTimerMax = getIntent().getExtras().getInt("TIMER_SEC");
			}
			if(mTimerMax<=0)
			{
				mTimerMax = 180; // 3 minutes
			}
		}
		catch(Exception e)
		{
			//
		}
		
	}
	
	/**
	 * Toggles the timer. If a timer is running it is stopped and dropped. Otherwise mTimerCurrent
	 * is set to startCount: -1 for a fresh start, so the first tick reaches 0 and shows the full
	 * length, or the resumed elapsed count from loadTimerState. Then the first tick runs right
	 * away on the calling thread.
	 */
	private void startTimer(long startCount)
	{
		if(mTimer!=null && mTimerActive)
		{
			stopTimer();
			mTimer.cancel();
			mTimer=null;
			return;
		}
		
		// A tick still pending from before onPause would otherwise run a second chain.
		if(mTimer!=null) mTimer.cancel();
		mTimer = new Timer();
		mTimerCurrent = startCount;
		
		if(Preferences.getThemeColor(this).equals("white"))
			btnTimer.setBackgroundResource(R.drawable.xbutton_timer_orange_white);
		else
			btnTimer.setBackgroundResource(R.drawable.xbutton_timer_orange);
		
		mTimerText.setText(getTimerFormated(mTimerMax));
		mTimerText.setTypeface(null, Typeface.BOLD);
		mTimerActive = true;
		onTimer();
	}
	
	/**
	 * Resets only the flag and the button look; the Timer is not cancelled. Its next tick sees
	 * mTimerActive false and stops scheduling.
	 */
	private void stopTimer()
	{
		mTimerActive = false;
		if(Preferences.getThemeColor(this).equals("white"))
			btnTimer.setBackgroundResource(R.drawable.press_button_white_sq);
		else
			btnTimer.setBackgroundResource(R.drawable.button_timer);
		mTimerText.setTypeface(null,Typeface.NORMAL);
		mTimerText.setText(R.string.btn_timer);
		mTimerText.invalidate();
	}
	
	/**
	 * Each tick adds one second, checks for the end, posts the short sound at 10 seconds left,
	 * posts the new label and schedules itself 1000 ms later. Example: with a length of 180 the
	 * label goes 03:00, 02:59, and so on, the short sound plays when mTimerCurrent is 170, and
	 * onTimerFinished runs once mTimerCurrent reaches 180.
	 */
	private void onTimer()
	{
		if(!mTimerActive)
			return;
		
		mTimerCurrent++;
		if(mTimerCurrent >= mTimerMax)
		{
			// Finishing is posted to the UI thread, and the chain ends here because nothing is
			// rescheduled.
			mHandler.post(new Runnable()
			{
				public void run()
				{
					onTimerFinished();
				}
			});
			return;
		}
		
		// The check is for exactly 10, so the warning fires once per run, provided ticks pass
		// through that value.
		if((mTimerMax-mTimerCurrent)==10)
		{
			mHandler.post(new Runnable() 
			{
				public void run() 
				{
					playTimerShort();
				}
			});
		}
		
		
		// The text is worked out on the ticking thread and applied through post. The runnable
		// checks mTimerActive again, so a stopped timer does not overwrite the reset label.
		final String timeLeftText = getTimerFormated(mTimerMax-mTimerCurrent);
		mTimerText.post(new Runnable() 
		{
			public void run() 
			{
				if(mTimerActive)
				{
					mTimerText.setText(timeLeftText);
				}
			}
		});
		
		// stopTimer may have run while this tick was in progress; checking again keeps a stopped
		// timer from scheduling another tick.
		if(!mTimerActive)
			return;
		
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				onTimer();
			}
		}, 1000);
	}
	
	
	/**
	 * Runs on the UI thread. It resets the button, plays the long sound, vibrates for 300 ms and,
	 * when the preference is on, bounces a large alarm image that hides itself after 4500 ms or on
	 * touch. Every step is wrapped so that a failure cannot crash the screen.
	 */
	private void onTimerFinished()
	{
		try
		{
			stopTimer();
		}
		catch(Exception e)
		{
			//
		}
		
		try
		{
			playSnd(mSoundTimerLongNew);
			mVibrator.vibrate(300);
			
			
			if(Preferences.getShowAnimateWorkoutTimer(this))
			{
				final ImageView imgAlarmBig = (ImageView) findViewById(R.id.workoutInputAlarmBig);				
				imgAlarmBig.setVisibility(View.VISIBLE);
				Animation myFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.alarm_big_bounce);
				mHandler2.postDelayed(new Runnable() {
					public void run() 
					{
						try
						{
							imgAlarmBig.setVisibility(View.GONE);
						}
						catch(Exception e)
						{
							//
						}
					}
				}, 4500);
				
				imgAlarmBig.setOnTouchListener(new View.OnTouchListener() {			
					public boolean onTouch(View view, MotionEvent arg1) {					
						imgAlarmBig.clearAnimation();
						imgAlarmBig.setVisibility(View.GONE);
						return false;
					}
				});
				
				
				imgAlarmBig.startAnimation(myFadeInAnimation);
			}
			
			Toast.makeText(mContext, getString(R.string.timer_finished), Toast.LENGTH_SHORT).show();
		}
		catch(Exception e)
		{
			//
		}
	}
	
	/**
	 * Ten-second warning: turns the timer button red and plays the short sound.
	 */
	private void playTimerShort()
	{
		if(btnTimer!=null)
		{
			try
			{
				btnTimer.setBackgroundResource(R.drawable.xbutton_timer_red);
			}
			catch(Exception e)
			{
				//
			}
		}
		
		playSnd(mSoundTimerShort);
	}
	
    /**
     * Back only closes the screen; unlike prev and next, it does not add to stat_days.duration.
     */
    @Override
    public void onBackPressed() 
    {
        breakWorkout();
    }

    private void breakWorkout()
    {
    	finish();
    }
    
    
    /**
     * Adds the set table header, using the same measure choice as rehostInput; the fallback pair
     * header shows the weight unit.
     */
    private void addHeader()
    {
    	LayoutInflater inflater = getLayoutInflater();
    	View v = null;
		if(mExerciseMeasure == StatDBHelper.EXCER_MEASURE_MINUTES)
		{
			v = inflater.inflate(R.layout.header_fixed_row_single, null);
			TextView hintText = (TextView) v.findViewById(R.id.edit_state_exercise_label_hint);
    		hintText.setText(R.string.time_minutes);
		}
		else if(mExerciseMeasure == StatDBHelper.EXCER_MEASURE_DISTANCE)
		{
			v = inflater.inflate(R.layout.header_fixed_row_single, null);
			TextView hintText = (TextView) v.findViewById(R.id.edit_state_exercise_label_hint);
    		hintText.setText(getString(R.string.distance_str)+" "+Preferences.getDistanceMeasure(this,false));
		}
		else if(mExerciseMeasure == StatDBHelper.EXCER_MEASURE_DISTANCE_AND_TIME)
		{
			v = inflater.inflate(R.layout.header_fixed_row_pair, null);
			TextView hintText = (TextView) v.findViewById(R.id.edit_state_exercise_label_hint);
    		hintText.setText(getString(R.string.distance_str)+" "+Preferences.getDistanceMeasure(this,false));
    		TextView hintText2 = (TextView) v.findViewById(R.id.edit_state_exercise_label_hint2);
    		hintText2.setText(R.string.min_short);
		}
		else if(mExerciseMeasure == StatDBHelper.EXCER_MEASURE_REPEATS)
		{
			v = inflater.inflate(R.layout.header_fixed_row_single, null);
			TextView hintText = (TextView) v.findViewById(R.id.edit_state_exercise_label_hint);
    		hintText.setText(R.string.repeats_hint);
		}
		
		
		if(v==null)
		{
			v = inflater.inflate(R.layout.header_fixed_row_pair, null);
			TextView hintText = (TextView) v.findViewById(R.id.edit_state_exercise_label_hint);
    		hintText.setText(Preferences.getWeightMeasure(this,false));
		}
    	
    	
    	Preferences.setWhiteViewsStyles(this, v);
    	
    	
    	
    	LinearLayout wrap = (LinearLayout) findViewById(R.id.lay_repeat_table_header);
    	LinearLayout.LayoutParams plm = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    	wrap.addView(v, plm);
    	
    }

    /**
     * Checks the inputs and records one set. An empty field shows a prompt that depends on the
     * measure, focuses that field and returns false. On success the set is written to the
     * database, added to the table, the inputs are cleared if the preference says so, the list
     * scrolls, the timer may autostart and the previous-result hints move to the next set. Callers
     * use the true result to auto-advance supersets.
     */
    private boolean addRepeat()
    {
    	
        String w = "";
        String r = "";
        mPlannedSet = false; // From planned measure?
 
        if(mWeight!=null)
        {
	        // With distance-and-time, both the distance prompt and the later minutes prompt can
	        // appear, one per attempt.
	        if (mWeight.getText().toString().length() == 0)
	        {
	        	String msg = getString(R.string.input_weight_query);
	            if(mExerciseMeasure == StatDBHelper.EXCER_MEASURE_DISTANCE)
				{
					msg = getString(R.string.input_distance_query);
				}
				else if(mExerciseMeasure == StatDBHelper.EXCER_MEASURE_DISTANCE_AND_TIME)
				{
					msg = getString(R.string.input_distance_query);
				}
				else if(mExerciseMeasure == StatDBHelper.EXCER_MEASURE_MINUTES)
				{
					msg = getString(R.string.input_minutes_query);
				}
				else if(mExerciseMeasure == StatDBHelper.EXCER_MEASURE_REPEATS)
				{
					msg = getString(R.string.input_reps_query);
				}
	        	
	        	Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		        mWeight.requestFocus();
		        return false;
		    }
		    w = mWeight.getText().toString();
        }
        
        if(mReps!=null)
        {
		    if(mReps.getText().toString().length()==0)
		    {
		    	String msg = getString(R.string.input_reps_query);
		        if(mExerciseMeasure==StatDBHelper.EXCER_MEASURE_DISTANCE_AND_TIME)
		        	msg = getString(R.string.input_minutes_query);
		     
		    	Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		        mReps.requestFocus();
		        return false;
		    }
		    r = mReps.getText().toString();
        }

        
        try
        {
	        InputMethodManager imm = (InputMethodManager)mContext. getSystemService(Context.INPUT_METHOD_SERVICE);
			// getCurrentFocus() can return null; the resulting exception is caught and the
			// keyboard is just left as it is.
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        catch(Exception e)
        {
        	//
        }
        
        
        // The database is written first so the new row id can key the delta maps in
        // addRepeatToLayout.
        long newId = addRepeatToDatabase();
        
        addRepeatToLayout(newId,w,r,true);
        
        mFixedRows.requestFocus();
        // If the inputs were just prefilled from the next planned row, they are kept even when
        // clearing is enabled.
        if(Preferences.getClearRepeatInputSetting(this) && !mPlannedSet)
        {        	
        	if(mWeight!=null)
        	{
        		mWeight.setText("");
        	}
	        if(mReps!=null)
	        {
	        	mReps.setText("");
	        }
        }
        
        final ScrollView sv = (ScrollView) mFixedRows.getParent();
        // If planned rows remain below the real ones, the view scrolls so the next planned row
        // shows with about one row of space above it (bottom minus twice the height equals top
        // minus one height). Otherwise it scrolls to the end. Both are posted so they run after
        // the new row is laid out.
        if(mFixedRows.getChildCount() > mRepeatsCount)
        {
        	sv.post(new Runnable() {
                public void run() 
                {                    	
                	try
                	{
	                    // Scroll to position next
	                	int y = mFixedRows.getChildAt(mRepeatsCount).getBottom();
	                	y = y - mFixedRows.getChildAt(mRepeatsCount).getHeight()*2;
	                	if(y > 0)
	                	{
	                		sv.scrollTo(sv.getScrollX(), y);
	                	}
                	}
                	catch(Exception e)
                	{
                		//
                	}
                }
            });
        }
        else
        {
        	sv.post(new Runnable() {
                public void run() 
                {                    	
                	sv.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }
        
        if(Preferences.getTimerAutostartBetweenSets(this))
        {
        	// performClick goes through the timer button's listener, so the one-time hint and the
        	// toggle apply. The guard stops an autostart from switching off a timer that is
        	// already running.
        	if(!mTimerActive) // don't autostart timer if already started
        	{        		
        		btnTimer.performClick(); // Auto-start timer            		
        	}
        }
        
        // mRepeatsCount has just grown, so the hints now show the next set of the previous
        // workout.
        initPrevResults();
        
        return true;
    }

    /**
     * Parses the inputs, giving 0 for anything that is not a number (reps must be an integer, so a
     * decimal such as 8.5 becomes 0). It makes sure a stat row exists, updates the per-exercise
     * summary in results and inserts the set into results_extra. Returns the new row id, which
     * SQLiteDatabase.insert sets to -1 on failure.
     */
    private long addRepeatToDatabase()
    {
    	float rw = 0;
        int rr = 0;
        
        if(mWeight!=null)
        {
	        try
	        {
	            rw = Float.parseFloat(mWeight.getText().toString());
	        }
	        catch(Exception e)
	        {
	            rw = 0;
	        }
        }

        if(mReps!=null)
        {
	        try
	        {
	            rr = Integer.parseInt(mReps.getText().toString());
	        }
	        catch(Exception e)
	        {
	            rr = 0;
	        }
        }
        
        
        // The first set of a workout with no stat row creates the stat and stat_days rows.
        // mResults is then reopened, because the cursor opened in onCreate used stat id 0.
        if(mStatId<=0)
		{
			initCheckpoint(true);
			int excerOrder = getExerciseOrder();
			SQLiteDatabase db = dbHelper.getReadableDatabase();
	        String sql = "stat_id="+String.valueOf(mStatId)+" and excer_id="+String.valueOf(mExerciseId)+" and day_id="+String.valueOf(mDayId)+" and exercise_order="+String.valueOf(excerOrder);
	        
	        mResults = db.query("results_extra", new String[]{"_id","*"}, sql, null, null, null, "_id");
		}
        
        
        ContentValues row = new ContentValues();
        
        Cursor cr = dbHelper.getReadableDatabase().rawQuery("select _id, weight from results where (stat_id = ?) and (excer_id = ?)",
                new String[]{String.valueOf(mStatId),String.valueOf(mExerciseId)} );
        // results holds one summary row per stat and exercise. It is inserted with the first set.
        // After that, SAVE_LAST_RESULT overwrites it with every set, and SAVE_MAX_RESULT
        // overwrites it only with a heavier one: with 60 stored, a 57.5 set leaves it unchanged
        // and a 62.5 set replaces it.
        if(cr.getCount()==0)
        {
            row.clear();
            row.put("stat_id",mStatId);
            row.put("excer_id", mExerciseId);
            row.put("weight", rw);
            row.put("repeats", rr);
            dbHelper.getWritableDatabase().insert("results",null,row);
        }
        else
        {
        	if(Preferences.getSaveResultSetting(this)==Preferences.SAVE_LAST_RESULT)
        	{
		    	cr.moveToFirst();
		    	
		        int id_db = cr.getInt(cr.getColumnIndex("_id"));
		
		        row.clear();
	            row.put("weight",rw );
	            row.put("repeats", rr);
	            dbHelper.getWritableDatabase().update("results", row, "_id="+ String.valueOf(id_db), null);
        	}
        	else if(Preferences.getSaveResultSetting(this)==Preferences.SAVE_MAX_RESULT)
        	{
        		if(cr.moveToFirst())
        		{
        			int id_db = cr.getInt(cr.getColumnIndex("_id"));
        			float maxw = cr.getFloat(cr.getColumnIndex("weight"));
        			if(rw > maxw)
        			{
        				row.clear();
        	            row.put("weight",rw );
        	            row.put("repeats", rr);
        	            dbHelper.getWritableDatabase().update("results", row, "_id="+ String.valueOf(id_db), null);
        			}
        			
        		}
        	}
        }
        cr.close();
        
        
        // exercise_order and exercise_position keep two occurrences of the same exercise in one
        // day apart.
        int excerOrder = getExerciseOrder();
    	row.clear();
        row.put("stat_id", mStatId);
        row.put("excer_id", mExerciseId);
        row.put("day_id", mDayId);
        row.put("weight", rw);
        row.put("repeats", rr);
        row.put("exercise_order", excerOrder);
        row.put("exercise_position", mIndex);
        long id = dbHelper.getWritableDatabase().insert("results_extra", null, row);
        
        // The cursor is refreshed so its positions stay in line with the table rows.
        mResults.requery();
    
        return id;
    }

    /**
     * Builds one recorded-set row and inserts it at index mRepeatsCount, just below the real rows.
     * addFlag is true for a set just entered: its deltas are computed from the previous-workout
     * labels and those values are stored. With addFlag false (a reload), deltas come only from the
     * stored maps. If a planned row sits at that index it is removed, and the planned row after it
     * prefills the inputs.
     */
    private void addRepeatToLayout(long rowId, String w, String r, boolean addFlag)
    {
    	LayoutInflater inflater = getLayoutInflater();
    	View v = null;
    	TextView hintText = null;
    	
    	// Distance-and-time is not in this list, so it gets the pair row.
    	if(mExerciseMeasure==StatDBHelper.EXCER_MEASURE_MINUTES)
    	{
    		v = inflater.inflate(R.layout.fixed_row_single, null);
    		hintText = (TextView) v.findViewById(R.id.edit_state_exercise_label_hint);
    	}
    	else if(mExerciseMeasure==StatDBHelper.EXCER_MEASURE_DISTANCE)
    	{
    		v = inflater.inflate(R.layout.fixed_row_single, null);
    		hintText = (TextView) v.findViewById(R.id.edit_state_exercise_label_hint);
    	}
    	else if(mExerciseMeasure==StatDBHelper.EXCER_MEASURE_REPEATS)
    	{
    		v = inflater.inflate(R.layout.fixed_row_single, null);
    		hintText = (TextView) v.findViewById(R.id.edit_state_exercise_label_hint);
    	}
    	
    	if(v==null)
    	{    	
	    	v = inflater.inflate(R.layout.fixed_row_pair, null);
	    	hintText = (TextView) v.findViewById(R.id.edit_state_exercise_label_hint);
    	}
    	
    	if(hintText!=null)
    	{
    		// The row label is 1-based: the first set shows 1.
    		hintText.setText(String.valueOf(mRepeatsCount+1));
    	}
    	
    	Preferences.setWhiteViewsStyles(this, v);
    	
    	
    	TextView weight = (TextView) v.findViewById(R.id.fixed_row_weight);
        weight.setText(w);
        
        if(mReps!=null)
        {
    		TextView reps = (TextView) v.findViewById(R.id.fixed_row_reps);
    		if(reps!=null)
    		{
    			reps.setText(r);
    		}
    	}
        
        // Context menu
        v.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

            public void onCreateContextMenu(ContextMenu contextMenu, View view, android.view.ContextMenu.ContextMenuInfo contextMenuInfo) {
                contextMenu.add(0,ID_REPEAT_EDIT,0,R.string.edit).setIcon(android.R.drawable.ic_menu_edit);
            	contextMenu.add(0,ID_REPEAT_REMOVE,0,R.string.remove).setIcon(android.R.drawable.ic_menu_delete);
            	contextMenu.add(0,-1,0,R.string.cancel);
            }
        });
        // Captures the index this row will have. It is used both as the child index in mFixedRows
        // and as the mResults position in the context-menu handlers.
        final int temppos = mRepeatsCount;
        v.setOnLongClickListener(new View.OnLongClickListener()
        {
            public boolean onLongClick(View view) {
                mClickedRepeatPosition = temppos;
                // Returns false so the long press still opens the context menu after the position
                // is recorded.
                return false;
            }
        });
        
        // Read previous repeat
        TextView deltaWeight = (TextView) v.findViewById(R.id.fixed_row_weight_delta);
        TextView deltaReps = (TextView) v.findViewById(R.id.fixed_row_reps_delta);
        if(deltaWeight != null)
        	deltaWeight.setText("");
        if(deltaReps != null)
        	deltaReps.setText("");
        
        if(addFlag) // adding, not reload!
        {
	        float prevWeight = 0;
	        float currentWeight = 0;
	        int prevReps = 0;
	        int currentReps = 0;
	        
	        try
	        {
	        	// If the previous-weight label is empty or not a number, prevWeight stays 0 and no
	        	// weight delta is shown. The current weight is parsed only after the previous
	        	// weight parses.
	        	prevWeight = Float.parseFloat(mPrevWeight.getText().toString());
	        	currentWeight = Float.parseFloat(w);
	        }
	        catch(Exception e)
	        {
	        	//
	        }
	        
	        
	        // The baseline is stored even when it is 0, in which case a reload also shows no
	        // delta.
	        mDinamicWeight.put((int)rowId, prevWeight);
	        String hintGood = "";
	        int deltaVal = 0; // -1, 0, 1
	        
	        if(prevWeight > 0)
	        {
		        float dw = currentWeight - prevWeight;
		        String sign = String.valueOf(dw);
		        
		        // Whole differences drop the decimal: 65 after 60 gives +5, 62.5 after 60 gives
		        // +2.5, and 55 after 60 gives -5 with the sign from the number itself.
		        if(dw % 1 == 0)
	            {
		        	sign = String.valueOf((int)dw);
	            }
		        
		        
		        int clrText = Color.GRAY;
		        // The weight change chooses the message: up means good, down means bad, unchanged
		        // means neutral.
		        if(dw >0 )
		        {
		        	sign = "+"+sign;
		        	clrText = Color.parseColor("#60D060");
		        	hintGood = getString(R.string.workout_motiv_good);
		        	deltaVal = 1;
		        }
		        else if(dw<0)
		        {
		        	clrText = Color.parseColor("#F96D6D");
		        	hintGood = getString(R.string.workout_motiv_bad);
		        	deltaVal = -1;
		        }
		        else if(dw == 0)
		        {
		        	hintGood = getString(R.string.workout_motiv_neutral);
		        }
		        
		        
	        	deltaWeight.setTextColor(clrText);
	        	deltaWeight.setText(sign);
	        }
	        
	        // Reps related
	        if(deltaReps != null && mPrevReps != null)
	        {
	        	deltaReps.setText("");
	        	try
	        	{
	        		prevReps = Integer.parseInt(mPrevReps.getText().toString());
	        		currentReps = Integer.parseInt(r);
	        	}
	        	catch(Exception e)
	        	{
	        		//
	        	}
	        	mDinamicReps.put((int)rowId, prevReps);
	        	if(prevReps > 0)
		        {
	        		int dr = currentReps - prevReps;
			        String sign = String.valueOf(dr);
			        
			        int clrText = Color.GRAY;
			        if(dr >0 )
			        {
			        	sign = "+"+sign;
			        	clrText = Color.parseColor("#60D060");
			        	// More reps can set the message only when the weight did not fall. With no
			        	// weight baseline, deltaVal stays 0, so a reps gain shows the neutral
			        	// message. A weight drop keeps the bad message whatever the reps did.
			        	if(deltaVal > 0)
	        			{
	        				hintGood = getString(R.string.workout_motiv_good);
	        			}
			        	else if (deltaVal == 0)
	        			{
	        				hintGood = getString(R.string.workout_motiv_neutral);
	        			}
			        }
			        else if(dr<0)
			        {
			        	clrText = Color.parseColor("#F96D6D");
			        }
			        
			        deltaReps.setTextColor(clrText);
			        deltaReps.setText(sign);
		        }
	        }
	        
	        
	        if(Preferences.getWorkoutShowMotivationHint(this) && hintGood.length()>0)
	        	Toast.makeText(this, hintGood, Toast.LENGTH_LONG).show();
        }
        else
        {
        	// re-load!
        	if(mDinamicWeight.containsKey((int)rowId))
        	{
        		float prevWeight = mDinamicWeight.get((int)rowId);
        		
        		float currentWeight = 0;
	        	
		        try
		        {
		        	currentWeight = Float.parseFloat(w);
		        }
		        catch(Exception e)
		        {
		        	//
		        }			        
		        
		        if(prevWeight > 0)
		        {
			        float dw = currentWeight - prevWeight;
			        String sign = String.valueOf(dw);
			        
			        if(dw % 1 == 0)
			        {
			        	sign = String.valueOf((int)dw);
			        }
			        
			        int clrText = Color.GRAY;
			        if(dw >0 )
			        {
			        	sign = "+"+sign;
			        	clrText = Color.parseColor("#60D060");
			        }
			        else if(dw<0)
			        {
			        	clrText = Color.parseColor("#F96D6D");
			        }
			        
		        	deltaWeight.setTextColor(clrText);
		        	deltaWeight.setText(sign);
		        }
		        
		        if(deltaReps != null && mDinamicReps.containsKey((int)rowId))
		        {	
		        	deltaReps.setText("");
		        	int currentReps = 0;
		        	int prevReps = mDinamicReps.get((int)rowId);
		        	
		        	try
		        	{	
		        		currentReps = Integer.parseInt(r);
		        	}
		        	catch(Exception e)
		        	{
		        		//
		        	}
		        	
		        	if(prevReps > 0)
			        {
		        		int dr = currentReps - prevReps;
				        String sign = String.valueOf(dr);
				        
				        int clrText = Color.GRAY;
				        if(dr >0 )
				        {
				        	sign = "+"+sign;
				        	clrText = Color.parseColor("#60D060");
				        }
				        else if(dr<0)
				        {
				        	clrText = Color.parseColor("#F96D6D");
				        }
				        
				        deltaReps.setTextColor(clrText);
				        deltaReps.setText(sign);
			        }
		        	
		        }
		        
		        
        	}
        }
        
        // Planned rows carry their planning _id as a tag and real rows have none. A tagged child
        // at the insert index is the planned set this entry carries out, so it is removed.
        if(mFixedRows.getChildCount() > mRepeatsCount)
        {
        	int currentPos = mRepeatsCount;
        	View oldChild = mFixedRows.getChildAt(currentPos);
        	
        	// replace the planned row by the real one
        	if(oldChild.getTag() != null)
        	{
        		mFixedRows.removeView(oldChild);
        		
        		// After the removal, the next planned row moves into the same index; its weight
        		// and reps prefill the inputs for the following set. Planned rows are only created
        		// for EXCER_MEASURE_WEIGHT (see addPlannningRepeats).
        		if(currentPos < mFixedRows.getChildCount())
        		{
	        		oldChild = mFixedRows.getChildAt(currentPos);
	        		
	        		if(oldChild.getTag() != null)
	        		{
	        			TextView oldWeight = (TextView)oldChild.findViewById(R.id.fixed_row_weight);
	        			TextView oldReps = (TextView)oldChild.findViewById(R.id.fixed_row_reps);
	        			
	        			if(oldWeight != null && oldReps != null)
	        			{
	        				mPlannedSet = true;
	            			mWeight.setText(oldWeight.getText().toString());
	            			mReps.setText(oldReps.getText().toString());
	        			}
	        		}
        		}

        	}
        }
        
        // Example: with children [R, R, P, P, P], adding a set removes the P at index 2, prefills
        // from the P that moves into index 2, and inserts the new row there, giving [R, R, R, P,
        // P].
        mRepeatsCount++;
        
        v.setOnTouchListener(OnViewTouchListener);
        mFixedRows.addView(v,mRepeatsCount-1,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Fills the previous-workout hint labels for the next set, and the inputs too if auto-weight
     * is on. By default it finds the newest stat before mToday with any results_extra row for this
     * day. It then takes this exercise's set at position mRepeatsCount (ordered by _id) in that
     * stat and day. Example: with two sets done and four recorded last time, the third is shown.
     * If there are fewer, the labels stay blank.
     */
    private void initPrevResults()
    {
    	if(mPrevWeight!=null)
    		mPrevWeight.setText("");
    	
    	if(mPrevReps!=null)
    		mPrevReps.setText("");
    	
    	
    	// In this mode the search matches the exercise on any day instead of the same day.
    	if(Preferences.getSuggestWeightFromLastExercisePerformed(this))
    	{
    		initPrevFromLastWorkout();
    		return;
    	}
    	
        int statId = 0;
        Cursor cr = dbHelper.getReadableDatabase().rawQuery("select * from stat where (checkpoint < ?) order by checkpoint", new String[]{String.valueOf(mToday)});

        if(cr.getCount()>0)
        {
        	Cursor cr2 = null;
            cr.moveToLast();
            // Walks from the newest earlier checkpoint back to the oldest, stopping at the first
            // stat that has rows for this day.
            while(!cr.isBeforeFirst())
            {
            	int id = cr.getInt(cr.getColumnIndex("_id"));
                cr2 = dbHelper.getReadableDatabase().query("results_extra", new String[]{"_id","*"},
                		"(stat_id="+String.valueOf(id)+") and (day_id="+String.valueOf(mDayId)+")", null, null, null, null);
                if(cr2.getCount()>0)
                {
                    statId = cr.getInt(cr.getColumnIndex("_id"));
                    break;
                }
                cr2.close();
                cr.moveToPrevious();
            }
            // The cursor from the iteration that broke out of the loop is still open and is closed
            // here.
            if(cr2!=null)
            	cr2.close();
        }
        cr.close();


        
        if(statId>0)
        {
            cr = dbHelper.getReadableDatabase().query("results_extra", new String[]{"_id","*"},
                    "(stat_id="+String.valueOf(statId)+") and (day_id="+String.valueOf(mDayId)+") and (excer_id="+String.valueOf(mExerciseId)+")", null, null, null, "_id");

            int repeates = mRepeatsCount;
        
            if(cr.getCount()>repeates)
            {
            	cr.moveToPosition(repeates);
                String lastWeight = String.valueOf(cr.getFloat(cr.getColumnIndex("weight")));
                String lastReps = String.valueOf(cr.getInt(cr.getColumnIndex("repeats")));
                
                try
                {
	                float woDotFloat = Float.parseFloat(lastWeight);
	                // A whole weight loses its decimal, so 60.0 shows as 60.
	                if(woDotFloat % 1 == 0)
	                {
	                	lastWeight = String.valueOf((int) woDotFloat);
	                }
                }
                catch(Exception e)
                {
                	//
                }
                
                mPrevWeight.setText(lastWeight);

                if(mPrevReps!=null)
            		mPrevReps.setText(lastReps);
                
                // This runs after loadRepeats, so with auto-weight on the previous workout's
                // values replace any planned prefill.
                if(Preferences.getAutoWeightFromPrevWorkout(this))
                {
                	mWeight.setText(lastWeight);
	                if(mReps!=null)
	                	mReps.setText(lastReps);   
                }
            }
            cr.close();
            return;
        }
    }
    

    
    /**
     * Same as the day-based lookup in initPrevResults, except that the earlier stat is chosen by
     * having any results_extra row for this exercise, on any day. The set at position
     * mRepeatsCount among that stat's rows for the exercise is shown.
     */
    private void initPrevFromLastWorkout()
    {
        int statId = 0;
        Cursor cr = dbHelper.getReadableDatabase().rawQuery("select * from stat where (checkpoint < ?) order by checkpoint", new String[]{String.valueOf(mToday)});

        if(cr.getCount()>0)
        {
        	Cursor cr2 = null;
            cr.moveToLast();
            while(!cr.isBeforeFirst())
            {
            	int id = cr.getInt(cr.getColumnIndex("_id"));
                cr2 = dbHelper.getReadableDatabase().query("results_extra", new String[]{"_id","*"},
                		"(stat_id="+String.valueOf(id)+") and (excer_id="+String.valueOf(mExerciseId)+")", null, null, null, null);
                if(cr2.getCount()>0)
                {
                    statId = cr.getInt(cr.getColumnIndex("_id"));
                    break;
                }
                cr2.close();
                cr.moveToPrevious();
            }
            if(cr2!=null)
            	cr2.close();
        }
        cr.close();


        
        if(statId>0)
        {
            cr = dbHelper.getReadableDatabase().query("results_extra", new String[]{"_id","*"},
                    "(stat_id="+String.valueOf(statId)+") and (excer_id="+String.valueOf(mExerciseId)+")", null, null, null, "_id");

            int repeates = mRepeatsCount;
        
            if(cr.getCount()>repeates)
            {
            	cr.moveToPosition(repeates);
                String lastWeight = String.valueOf(cr.getFloat(cr.getColumnIndex("weight")));
                String lastReps = String.valueOf(cr.getInt(cr.getColumnIndex("repeats")));
                
                try
                {
	                float woDotFloat = Float.parseFloat(lastWeight);
	                if(woDotFloat % 1 == 0)
	                {
	                	lastWeight = String.valueOf((int) woDotFloat);
	                }
                }
                catch(Exception e)
                {
                	//
                }
                
                mPrevWeight.setText(lastWeight);

                if(mPrevReps!=null)
            		mPrevReps.setText(lastReps);
                
                if(Preferences.getAutoWeightFromPrevWorkout(this))
                {
                	mWeight.setText(lastWeight);
	                if(mReps!=null)
	                	mReps.setText(lastReps);   
                }
            }
            cr.close();
            return;
        }
        
    }

    
    /**
     * Rebuilds the table from scratch: resets the count, adds the planned rows, then replays every
     * stored set in mResults order with addFlag false. Each set replaces one planned row, so the
     * numbering and child indices stay in line with the cursor positions.
     */
    private void loadRepeats()
    {
    	mRepeatsCount = 0;
    	mFixedRows.removeAllViews();
    	
    	addPlannningRepeats();
    	

    	// On an empty cursor moveToFirst fails and isAfterLast is true, so the loop does not run.
    	mResults.moveToFirst();
    	while(!mResults.isAfterLast())
    	{
    		String r = String.valueOf(mResults.getInt(mResults.getColumnIndex("repeats")));

    		String w = String.valueOf(mResults.getFloat(mResults.getColumnIndex("weight")));

    		float woDotFloat = mResults.getFloat(mResults.getColumnIndex("weight"));
    		if(woDotFloat % 1 == 0)
    		{
    			w = String.valueOf((int) woDotFloat);
    		}

    		long rowId = mResults.getLong(mResults.getColumnIndex("_id"));
    		addRepeatToLayout(rowId,w,r,false);

    		mResults.moveToNext();
    	}
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Edit opens a dialog prefilled from the row's displayed text and saves through
        // saveRepeatEdited. Remove asks for confirmation and then deletes the view and the
        // database row.
        if(item.getItemId()==ID_REPEAT_EDIT)
        {
        	if(mClickedRepeatPosition<0) // not added yet?
        	{
        		return false;
        	}
        	else if(mClickedRepeatPosition > mResults.getCount() ) // already removed?
        	{
        		return false;
        	}
        	
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.editing);
            
            final View v = getDialogInputView();
            builder.setView(v);

            
            
            TextView exname = (TextView) v.findViewById(R.id.edit_stat_row_exercise);
            if(exname!=null)
        	{
        		// These labels are forced to white for the dialog.
        		exname.setTextColor(Color.WHITE);
        		exname.setText(mTitle.getText().toString());
        	}
            
            TextView wText = (TextView) v.findViewById(R.id.weight_hint);
            if(wText!=null)
        	{
        		wText.setTextColor(Color.WHITE);
        	}
            TextView rText = (TextView) v.findViewById(R.id.reps_hint);
            if(rText!=null)
        	{
        		rText.setTextColor(Color.WHITE);
        	}
            TextView uText = (TextView) v.findViewById(R.id.edit_state_exercise_label_hint);
            if(uText!=null)
        	{
        		uText.setTextColor(Color.WHITE);
        	}
            
            // Valid because real rows fill child indices 0 to mRepeatsCount-1 in cursor order.
            final View keepView =  mFixedRows.getChildAt(mClickedRepeatPosition);
            if(keepView!=null)
        	{
	        	EditText eWeight = (EditText) v.findViewById(R.id.edit_state_exercise_weight);
        		EditText eReps = (EditText) v.findViewById(R.id.edit_state_exercise_reps);
        		
        		TextView tWeight = (TextView) keepView.findViewById(R.id.fixed_row_weight);
        		TextView tReps = (TextView) keepView.findViewById(R.id.fixed_row_reps);
        		
        		if(eWeight!=null && eReps!=null)
        		{
	        		eWeight.setText(tWeight.getText().toString());
	        		eReps.setText(tReps.getText().toString());
        		}
        		else if(eWeight!=null)
        		{
	        		eWeight.setText(tWeight.getText().toString());
        		}
        	}
	        
            // Copied so that a later long press cannot change which set the open dialog saves.
            final int pos = mClickedRepeatPosition;
            
            
            
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    //
                }
            });
            
            
            
            builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialogInterface, int i) 
                {
                	saveRepeatEdited(v, pos);
                }
            });
            builder.show();
        }
        else if (item.getItemId()==ID_REPEAT_REMOVE)
        {
        	if(mClickedRepeatPosition<0) // not added yet?
        	{
        		return false;
        	}
        	else if(mClickedRepeatPosition > mResults.getCount() ) // already removed?
        	{
        		return false;
        	}
        	
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.confirmation);
            builder.setMessage(R.string.remove_repeat_confirmation);            
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialogInterface, int i) {
                    //
                }
            });
            
            builder.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialogInterface, int i) 
                {
                	// latest must be worked out before requery, since the count drops by one
                	// afterwards. Example: with 3 sets, removing position 2 makes latest true, and
                	// results then gets the values of the set now at position 1.
                	mFixedRows.removeViewAt(mClickedRepeatPosition);
                	
                	mResults.moveToPosition(mClickedRepeatPosition);
                	boolean latest = (mClickedRepeatPosition==mResults.getCount()-1);
                	
                	int id = mResults.getInt(mResults.getColumnIndex("_id"));
                	dbHelper.getWritableDatabase().delete("results_extra", "_id="+String.valueOf(id), null);
                	mResults.requery();
                	// Only removing the newest set touches the summary in results: it is set to
                	// the new last set, or deleted when none are left.
                	if(latest)      // remove from main table
                	{
                    	
                		if(mResults.getCount()>0)
                		{
                			mResults.moveToLast();
		                	float lastWeight = mResults.getFloat(mResults.getColumnIndex("weight"));
		                	int lastRepeats = mResults.getInt(mResults.getColumnIndex("repeats"));
		                	ContentValues row = new ContentValues();
		                    row.clear();
		                    row.put("weight", lastWeight);
		                    row.put("repeats", lastRepeats);
		                    dbHelper.getWritableDatabase().update("results",row,
		                    		"stat_id="+String.valueOf(mStatId)+" and excer_id="+String.valueOf(mExerciseId),null);
                		}
                		else
                		{
                			dbHelper.getWritableDatabase().delete("results","stat_id="+String.valueOf(mStatId)+" and excer_id="+String.valueOf(mExerciseId),null);
                		}
                	}

                	Toast.makeText(mContext, getString(R.string.repeat_removed), Toast.LENGTH_SHORT).show();
                    // The reload renumbers the rows and resets their captured positions;
                    // initPrevResults follows because mRepeatsCount changed.
                    loadRepeats();
                    initPrevResults();
                }
            });
            builder.show();
        }
        
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the edit dialog body using the same measure choice. The fallback pair shows "x"
     * between the weight and reps fields.
     */
    private View getDialogInputView()
    {
        LayoutInflater inflater = getLayoutInflater();        

    	View v = null;
    	if(mExerciseMeasure == StatDBHelper.EXCER_MEASURE_MINUTES)
        {
    		v = inflater.inflate(R.layout.edit_stat_row_single, null);
    		TextView textHintLabel = (TextView) v.findViewById(R.id.edit_state_exercise_label_hint);
    		textHintLabel.setText(R.string.time_minutes);
        }
        else if(mExerciseMeasure == StatDBHelper.EXCER_MEASURE_DISTANCE)
        {
    		v = inflater.inflate(R.layout.edit_stat_row_single, null);
    		TextView textHintLabel = (TextView) v.findViewById(R.id.edit_state_exercise_label_hint);
    		textHintLabel.setText(getString(R.string.distance_str)+" "+Preferences.getDistanceMeasure(this,false));
        }
        else if(mExerciseMeasure == StatDBHelper.EXCER_MEASURE_DISTANCE_AND_TIME)
        {
    		v = inflater.inflate(R.layout.edit_stat_row_pair, null);
    		TextView hint1 = (TextView) v.findViewById(R.id.weight_hint);
    		hint1.setText(getString(R.string.distance_str)+" "+Preferences.getDistanceMeasure(this, false));
    		TextView hint2 = (TextView) v.findViewById(R.id.reps_hint);
    		hint2.setText(R.string.min_short);
        }
        else if(mExerciseMeasure == StatDBHelper.EXCER_MEASURE_REPEATS)
        {
    		v = inflater.inflate(R.layout.edit_stat_row_single, null);
    		TextView textHintLabel = (TextView) v.findViewById(R.id.edit_state_exercise_label_hint);
    		textHintLabel.setText(R.string.repeats_hint);
        }
    	
    	if(v==null)
    	{
    		v = inflater.inflate(R.layout.edit_stat_row_pair, null);
	        TextView repetitions = (TextView) v.findViewById(R.id.reps_hint);
	        if(repetitions!=null)
	        {
	        	repetitions.setText("x");
	        }

	        
	        TextView weight = (TextView) v.findViewById(R.id.weight_hint);
	        weight.setText(getString(R.string.weight)+Preferences.getWeightMeasure(this,true));
    	}
        
        return v;
    }

    /**
     * Writes the edited values into the results_extra row at cursor position pos; unparseable text
     * becomes 0. The summary in results is then rewritten from the last set, whichever set was
     * edited, and the table is rebuilt.
     */
    private void saveRepeatEdited(View v, int pos)
    {
    	if(v==null)
    		return;

    	if(pos<0)
    		return;
    	else if(pos >mResults.getCount() )
    		return;
    	
    	boolean latest = (pos == mResults.getCount()-1);
        
        EditText weight = (EditText) v.findViewById(R.id.edit_state_exercise_weight);
        EditText reps = (EditText) v.findViewById(R.id.edit_state_exercise_reps);

        float rWeight=0;
        int rReps=0;
        
        if(weight!=null)
        {
	        try
	        {
	        	rWeight = Float.parseFloat(weight.getText().toString());
	        }
	        catch(Exception e)
	        {
	        	rWeight = 0;
	        }
        }

        
        if(reps!=null)
        {
	        try
	        {
	        	rReps = Integer.parseInt(reps.getText().toString());
	        }
	        catch(Exception e)
	        {
	        	rReps = 0;
	        }
        }

        ContentValues row = new ContentValues();
        mResults.moveToPosition(pos);
        int id = mResults.getInt(mResults.getColumnIndex("_id"));
        row.clear();
        row.put("excer_id",mExerciseId);
        row.put("weight", rWeight);
        row.put("repeats", rReps);
        dbHelper.getWritableDatabase().update("results_extra",row,"_id="+String.valueOf(id),null);
        mResults.requery();

        mResults.moveToLast();
    	float lastWeight = mResults.getFloat(mResults.getColumnIndex("weight"));
    	int lastRepeats = mResults.getInt(mResults.getColumnIndex("repeats"));
    	row.clear();
        row.put("weight", lastWeight);
        row.put("repeats", lastRepeats);
        dbHelper.getWritableDatabase().update("results",row,"stat_id="+String.valueOf(mStatId)+" and excer_id="+String.valueOf(mExerciseId),null);

        loadRepeats();
    }

    /**
     * Adds the time spent on this screen to stat_days.duration, but only when mToday falls on
     * today's calendar date; other dates return with nothing stored. Example: a stored 600000 ms
     * plus 90 s on screen gives 690000. If the row does not exist, the update changes nothing.
     */
    private void saveDuration()
    {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(mToday);
        Calendar cal2 = Calendar.getInstance();
        if(cal1.get(Calendar.YEAR)!=cal2.get(Calendar.YEAR) || cal1.get(Calendar.MONTH)!=cal2.get(Calendar.MONTH) || cal1.get(Calendar.DAY_OF_MONTH)!=cal2.get(Calendar.DAY_OF_MONTH))
        {
                return;// don't save duration if editing/postponed workout!
        }
        long duration = Calendar.getInstance().getTimeInMillis() - mInputStarted;

        Cursor cr = dbHelper.getReadableDatabase().query("stat_days",
        		new String[]{"duration"},
        		"(day_id = ?) and (stat_id = ?)",
                new String[]{String.valueOf(mDayId),String.valueOf(mStatId)},
                null,
                null,
                null);
        if(cr.moveToFirst())
        {
            duration += cr.getLong(cr.getColumnIndex("duration"));
        }
        cr.close();

        ContentValues row = new ContentValues();
        row.put("duration", duration);
        dbHelper.getWritableDatabase().update("stat_days",row,"(day_id= ?) and (stat_id = ?)",
                new String[]{String.valueOf(mDayId),String.valueOf(mStatId)});

    }



    
    
    /**
     * Also resets the timer button. The timer state has already been stored by onPause, which runs
     * first.
     */
    @Override
	protected void onStop()
	{
    	stopTimer();
    	
		try
        {
        	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        catch(Exception e)
        {
        	//
        }
        
		super.onStop();
	}

	/**
	 * Under a minute the seconds get two digits plus the short seconds word: 7 becomes "07" and
	 * the suffix. From 60 up the format is MM:SS: 125 becomes 02:05 and 3600 becomes 60:00, since
	 * there is no hours field.
	 */
	private String getTimerFormated(long value)
	{
		if(value<60)
		{
			String secs = String.valueOf(value);
			if(secs.length()<2)
				secs = "0"+secs;
			return (secs + " " +getString(R.string.sec_short));
		}
		else
        {
            long minutes = value/60;
            long sec = value-minutes*60;
            String secs = String.valueOf(sec);
            if(secs.length()<2)
            	secs = "0"+secs;

            String mints = String.valueOf(minutes);
            if(mints.length()<2)
            	mints = "0"+mints;
            return (mints + ":"+secs);
        }
	}
	
	/**
	 * Shows a full-screen translucent dialog with the editable exercise comment and the previous
	 * workout's sets. The Done key or a tap on the background saves the comment, and the graph
	 * area opens the chart and closes the dialog.
	 */
	private void showExerciseHint()
	{

		if(mExerciseComment == null)
		{
			mExerciseComment = "";
		}

		final Dialog exerciseHint = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		
        LayoutInflater inflater = getLayoutInflater();        
        View v = inflater.inflate(R.layout.workout_exercise_hint, null);
        
        final EditText hint2 = (EditText) v.findViewById(R.id.workout_exercise_hint_text2);
        hint2.setText(mExerciseComment);
        
        hint2.setOnEditorActionListener(new TextView.OnEditorActionListener() {			

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId==EditorInfo.IME_ACTION_DONE)
				{
					saveExerciseComment(hint2);
				}
				return false;
			}
		});
        
        
        // The top padding of 51 units goes through getDip.
        v.setPadding(getDip(0), getDip(51), getDip(0), 0);
        
        
        
        fillPreviousResults(v);
        
        exerciseHint.setContentView(v);
        
        LinearLayout lgraph = (LinearLayout) v.findViewById(R.id.workout_hint_graph);
        lgraph.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View view) {
				onGraphClick(view);
				exerciseHint.dismiss();
			}
		});
        
        v.setOnClickListener(new View.OnClickListener() {						
			@Override
			public void onClick(View view) {
				saveExerciseComment(hint2);
				exerciseHint.dismiss();
			}
		});
        
        exerciseHint.show();
	}
	
	/**
	 * Writes the comment to the excersizes row of the current exercise id, which is the
	 * replacement's id if one was applied. Nothing is written if the text has not changed.
	 */
	private void saveExerciseComment(EditText hint2)
	{
		String text = hint2.getText().toString();
		
		if(text == null)
		{
			text = "";
		}
		
		String savedText = mExerciseComment;
		if(savedText==null)
			savedText = "";
		
		if(text.equals(savedText))
			return;
		mExerciseComment = text;
		ContentValues row = new ContentValues();
		row.put("comment", mExerciseComment);
		dbHelper.getWritableDatabase().update("excersizes", 
				row,
				"_id=?",
				new String[]{String.valueOf(mExerciseId)}
			);
	}
	
	/**
	 * Converts with COMPLEX_UNIT_SP, so the result follows the user's font scale as well as the
	 * display density.
	 */
	public int getDip(int value)
	{
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
	}
	
	/**
	 * With the turn-off-display preference on, the keyguard is dismissed instead of keeping the
	 * screen on. onPause clears the keyguard flag and onStop clears the keep-on flag.
	 */
	private void disableScreenOff()
	{
		
		try
        {
			if(Preferences.getTurnoffDisplayInWorkout(this))
			{
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			}
			else
			{
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
        catch(Exception e)
        {
        	//
        }
	}
	
	/**
	 * The timer state must be saved before mTimerActive is cleared. Clearing it ends the tick
	 * chain at its next tick.
	 */
	@Override
	protected void onPause()
	{
		saveTimerState();
		super.onPause();
		mTimerActive = false;
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		saveState();
	}
	
	
	/**
	 * The service is stopped and the timer is rebuilt from the saved elapsed time before the
	 * screen becomes active.
	 */
	@Override
	protected void onResume()
	{
		disableScreenOff();
    	
    	loadTimerState();
    	
    	loadState();
		
		super.onResume();
	}
	
	/**
	 * If the timer is running and the user is not navigating away, TimerService takes over with
	 * the seconds left, this class and the extras needed to reopen this screen. The state and the
	 * wall-clock time are always stored, so the next onResume can restore the countdown.
	 */
	private void saveTimerState()
	{		
		if(mTimerActive) // keep counting in the service
		{
			try
			{
				if(mAllowService)
				{
					TimerService.startTimerService(this, mTimerMax - mTimerCurrent, WorkoutInput.class, getIntent().getExtras());
				}
			}
			catch(Exception e)
			{
				//
			}
		}
		
		SharedPreferences prefs = getSharedPreferences("gym-book", MODE_PRIVATE);
		prefs.edit().putBoolean("TIMER_ACTIVE",mTimerActive).commit();	
		prefs.edit().putLong("TIMER_CURRENT",mTimerCurrent).commit();
		prefs.edit().putLong("TIMER_MAX",mTimerMax).commit();
		Calendar c = Calendar.getInstance();
		prefs.edit().putLong("TIMER_SAVED_TIME",c.getTimeInMillis()).commit();
	}

	/**
	 * Restores a running countdown by adding the seconds spent away. The keys are shared, so the
	 * exercise screen launched next also picks up a timer still running on the one it replaced.
	 * Example: saved elapsed 30 of 90 and 45 s away gives 75, so the countdown resumes with about
	 * 15 s left; 70 s away gives 100, which is at least 90, so the timer just resets.
	 */
	private void loadTimerState()
	{
		try
		{
			TimerService.stopTimerService(this); // stop service here
		}
		catch(Exception e)
		{
			//
		}
		
		SharedPreferences prefs = getSharedPreferences("gym-book", MODE_PRIVATE);
		if(prefs.contains("TIMER_ACTIVE")==false)
		{
			return;
		}
		
		boolean active = prefs.getBoolean("TIMER_ACTIVE", false);
		long current = prefs.getLong("TIMER_CURRENT", -1);
		long max = prefs.getLong("TIMER_MAX", -1);
		
		
		if(active)
		{
			Calendar c = Calendar.getInstance();
			long started = prefs.getLong("TIMER_SAVED_TIME", 0);
			long seconds = (c.getTimeInMillis()-started)/1000;
			mTimerMax = max;
			long newCurrent = current+seconds;
			// A negative result, for example after the clock moved back, restarts the count at 1.
			if(newCurrent<0)
				newCurrent = 1;
			if(newCurrent>=mTimerMax)
			{
				stopTimer();
				return;
			}
			
			startTimer(newCurrent);
		}
	}
	
    private void createVibrator()
    {
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Going back passes no pause timer and asks for the reverse slide animation.
     */
    private void gotoPrevExercise()
    {
    	showExercise(mIndex - 1,false,true);
    }

    /**
     * Going forward allows the rest pause configured on the exercise being left.
     */
    private void gotoNextExercise()
    {
    	showExercise(mIndex + 1,true, false);        
    }
    
 
    
    /**
     * Launches the screen for position index in the day. A negative index returns to the workout
     * list. A forward move whose exercise being left has timer_after_sec above 0 goes to
     * WorkoutPause. Past the end, the workout is finished. Otherwise it launches another
     * WorkoutInput. The guard and mAllowService keep the launch single and stop the onPause
     * hand-off to TimerService.
     */
    private void showExercise(int index, boolean useTimer, boolean prevReversed)
    {
    	if(mNextOrPrevClicked)
    	{
    		return;
    	}
    	
    	mNextOrPrevClicked = true;
    	
    	mAllowService = false;
    	
    	Intent intent = null;
    	int timer_after_sec = 0;
    	try
    	{
    		TimerService.stopTimerService(this); // stop service here
    	}
    	catch(Exception e)
    	{
    		//
    	}
    	
    	if(index<0)
    	{
    		// Go to order list activity
        	intent = new Intent(getApplicationContext(), WorkoutStartList.class); 
        	intent.putExtras(mInitialBundle);
        	startActivity(intent);
        	return;
    	}
    	
    	SQLiteDatabase db = dbHelper.getReadableDatabase();
    	String sql = 
                "select de._id, de.order_pos, "+
                "e.title as title, e._id as excer_id, e.timer_sec, e.timer_after_sec, e.measure, e.comment from days_exercises de "+
                "inner join excersizes e on e._id = de.exer_id "+
                "where day_id="+String.valueOf(mDayId)+
                " order by de.order_pos";
    	Cursor cr = db.rawQuery(sql, null);
    	
    	// The rest time belongs to the exercise just left, at index-1. It is zeroed when that
    	// exercise is the last one.
    	if(useTimer && index>0)
    	{    		
    		if(cr.moveToPosition(index-1))
    		{
    			timer_after_sec = cr.getInt(cr.getColumnIndex("timer_after_sec"));
    			if(cr.isLast())
    				timer_after_sec = 0;
    		}
    	}
    	
    	
    	
    	boolean showPause = false;
    	if(cr.moveToPosition(index))
    	{   
    		if(useTimer)
    		{
	    		if(timer_after_sec>0)
	    		{
	    			intent = new Intent(this,WorkoutPause.class);
	    			showPause = true;
	    		}
	    		else
	    		{
	    			intent = new Intent(this,WorkoutInput.class);
	    		}
    		}
    		else
    		{
    			intent = new Intent(this,WorkoutInput.class);
    		}
    		
    		String next_exer_title = "";
    		int next_exer_id = 0;
    		
    		// With a pause, TITLE_NEXT and ID_NEXT describe the exercise at index, the one after
    		// the pause. Otherwise TITLE_NEXT is the exercise after index, and it stays empty when
    		// index is the last one, which makes that screen's next button read finish.
    		if(showPause) // show info for next exercise
    		{
    			next_exer_title = Db.getString(cr, "title");
    			next_exer_id = Db.getInt(cr, "excer_id");
    		}
    		else
    		{
    			if(!cr.isLast())
	    		{
	    			cr.moveToNext();
	    			next_exer_title = Db.getString(cr, "title");
	    			cr.moveToPrevious();
	    		}  			
    		}
    		
    		
			// These come from the day's list as planned; the launched screen applies any
			// replacement itself in onCreate.
			String title = Db.getString(cr, "title");
			String exerComment = Db.getString(cr, "comment");
    		int exerId = cr.getInt(cr.getColumnIndex("excer_id"));
    		int measure = cr.getInt(cr.getColumnIndex("measure"));
    		int exerTimer = cr.getInt(cr.getColumnIndex("timer_sec"));
    		                    
            if(intent!=null)
            {
            	intent.putExtra("CURRENT_TIME", Calendar.getInstance().getTimeInMillis());
                intent.putExtra("INDEX",index);
                intent.putExtra("EXERCISE_ID", exerId);
                intent.putExtra("EXERCISE_MEASURE", measure);
                intent.putExtra("EXERCISE_COMMENT", exerComment);
                intent.putExtra("TITLE", title);
                intent.putExtra("TITLE_NEXT", next_exer_title);
                intent.putExtra("ID_NEXT", next_exer_id);
                // 1-based, so index 0 gives progress 1.
                intent.putExtra("CURRENT_PROGRESS", cr.getPosition()+1);
                intent.putExtra("TOTAL_PROGRESS", cr.getCount());
                intent.putExtra("STAT_ID", mStatId);
            	intent.putExtra("DAY_ID", mDayId);
            	intent.putExtra("TODAY", mToday);
            	intent.putExtra("TIMER_AFTER_SEC", timer_after_sec);
            	intent.putExtra("TIMER_SEC", exerTimer);
            	intent.putExtra("MODE_NEW", mModeNew);
            	
            	// Passed along so that each screen's getExerciseOrder can count earlier
            	// occurrences.
            	intent.putExtra("exercises_ids", mInitialBundle.getIntegerArrayList("exercises_ids"));
            	
            	// Prev navigation never sets PREV_SUPERSET, because the reverse animation takes
            	// precedence.
            	if(prevReversed)
            	{
            		intent.putExtra("REVERSE_ANIM", 1);
            	}
            	else if(mIsSuperset)
            	{
            		intent.putExtra("PREV_SUPERSET", 1);
            	}
             
                if(mCustomToday)
                {
                    intent.putExtra("EDITING",true);
                }
                
                startActivity(intent);
            }
    	}
    	else
    	{            		
    		showWorkoutFinish();
    	}
    	
    	
    	
    	cr.close();
    }
    
    /**
     * Stamps end_time on the day's stat_days row, then opens the finish screen.
     */
    private void showWorkoutFinish()
    {    	
    	ContentValues row = new ContentValues();
        row.put("end_time", Calendar.getInstance().getTimeInMillis());
        dbHelper.getWritableDatabase().update("stat_days", 
        		row,
        		"(stat_id = ?) and (day_id = ?)", 
        		new String[]{String.valueOf(mStatId),String.valueOf(mDayId)});
    	
    	Intent intent = new Intent(this,WorkoutFinish.class);
    	intent.putExtra("TODAY", mToday);
    	intent.putExtra("STAT_ID", mStatId);
    	intent.putExtra("DAY_ID", mDayId);
    	startActivity(intent);
    }
     
    /**
     * Along with the ids and counters, the original extras are stored so the list return and
     * getExerciseOrder still work after recreation.
     */
    @Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		outState.putInt("mStatId", mStatId);
		outState.putInt("mDayId", mDayId);
		outState.putLong("mToday",mToday);
		outState.putLong("mInputStarted",mInputStarted);
		outState.putInt("mIndex",mIndex);
		outState.putBoolean("mCustomToday",mCustomToday);
		outState.putInt("mExerciseId",mExerciseId);
		outState.putInt("mExerciseMeasure",mExerciseMeasure);
		outState.putInt("mRepeatsCount",mRepeatsCount);
		outState.putString("mExerciseComment",mExerciseComment);
		outState.putBoolean("mModeNew",mModeNew);
		
		outState.putInt("mProgressCurrent",mProgressCurrent);
    	outState.putInt("mProgressTotal",mProgressTotal);
    	
    	outState.putBundle("bundle", mInitialBundle);
	}
    
    /**
     * Runs after onCreate, so these values replace the ones onCreate read from the intent; views
     * and cursors built in onCreate are not rebuilt.
     */
    @Override
   	protected void onRestoreInstanceState(Bundle savedInstanceState)
   	{
   		super.onRestoreInstanceState(savedInstanceState);
   		mStatId = savedInstanceState.getInt("mStatId");
   		mDayId = savedInstanceState.getInt("mDayId");
   		mToday = savedInstanceState.getLong("mToday");
   		mInputStarted = savedInstanceState.getLong("mInputStarted");
   		mIndex = savedInstanceState.getInt("mIndex");
   		mCustomToday = savedInstanceState.getBoolean("mCustomToday");
   		mExerciseId = savedInstanceState.getInt("mExerciseId");
   		mExerciseMeasure = savedInstanceState.getInt("mExerciseMeasure");
   		mRepeatsCount = savedInstanceState.getInt("mRepeatsCount");
   		mExerciseComment = savedInstanceState.getString("mExerciseComment");
   		mModeNew = savedInstanceState.getBoolean("mModeNew");
   		
   		mProgressCurrent = savedInstanceState.getInt("mProgressCurrent");
    	mProgressTotal = savedInstanceState.getInt("mProgressTotal");
   		mInitialBundle = savedInstanceState.getBundle("bundle");
   	}    
    
   // How many times this exercise already occurred before the current position
   private int getExerciseOrder()
   {
	   // Walks exercises_ids with a 1-based position. Example: ids [5, 7, 5, 9], exercise 5,
	   // mProgressCurrent 3: position 1 counts, position 3 is not below 3, so the result is 1. A
	   // missing list throws, which is caught, giving 0.
	   ArrayList<Integer> ids = new ArrayList<Integer>();
	   int order = 0;
   	try 
   	{
   		ids = mInitialBundle.getIntegerArrayList("exercises_ids");
   		int pos = 1;
   	    for(int id : ids)
   	    {
   	    	if(mExerciseId == id)
   	    	{
   	    		if(pos < mProgressCurrent)
   	    			order++;
   	    		else
   	    		{
   	    			return order;
   	    		}
   	    	
   	    	}
   	    	pos++;
   	    }
   	}
   	catch(Exception e)
   	{
   		//
   	}
   	return order;
   }
   
    /**
     * Sets mStatId from the stat row whose checkpoint equals mToday. If there is none, it inserts
     * one only when saveNow is true, and mStatId otherwise stays 0. Finding an existing stat
     * clears mModeNew, while creating its stat_days row sets mModeNew again.
     */
    private void initCheckpoint(boolean saveNow)
	{
    	
		Cursor cr;
		mStatId = 0;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		cr = db.rawQuery("select _id from stat where (checkpoint = ?)", new String[]{String.valueOf(mToday)});
		if(cr.getCount()>0)
		{
			cr.moveToFirst();
			mStatId = cr.getInt(cr.getColumnIndex("_id"));
			mModeNew = false;
		}
		else
		{			
			if(saveNow)
			{
		        ContentValues row = new ContentValues();
		        row.put("checkpoint",  mToday);
		        // insert returns -1 on failure, so mStatId is not positive and the stat_days step
		        // is skipped.
		        mStatId = (int) dbHelper.getWritableDatabase().insert("stat", null,row);
			}
		}
		
		if(saveNow)
		{
			try
			{
				SharedPreferences prefs = getSharedPreferences("gym-book", MODE_PRIVATE);
		
				// When saving, the current cycle's last day id and checkpoint are stored under
				// keys prefixed with the cycle id, which defaults to 1.
				int curCycle = prefs.getInt("current-cycle-id",1);
				
				// remember the last day and checkpoint of the current cycle
				SharedPreferences.Editor ed = prefs.edit();				
				ed.putInt(String.valueOf(curCycle)+"-last-day-id", mDayId);
				ed.putLong(String.valueOf(curCycle)+"-last-checkpoint", mToday);
				ed.commit();
			}
			catch(Exception e)
			{
				//
			}
		}
		
		if(mStatId>0)
        {
            // Each stat needs one stat_days row per day, which saveDuration and showWorkoutFinish
            // update. It starts with zero duration and end_time 0.
            Cursor cr2 = db.rawQuery("select * from stat_days where (stat_id = ?) and (day_id = ?)", new String[]{String.valueOf(mStatId),String.valueOf(mDayId)});
            if(cr2.getCount()==0)
            {
                ContentValues row = new ContentValues();
                row.clear();
                row.put("stat_id", mStatId);
                row.put("day_id", mDayId);
                row.put("duration", 0);
                row.put("start_time", mToday);
                row.put("end_time", 0);
                dbHelper.getWritableDatabase().insert("stat_days",null,row);
                mModeNew = true;
            }
            cr2.close();
        }
		cr.close();
	}
    
    /**
     * Builds a read-only row for the previous-results table in the hint dialog: numbered by the
     * given position, with blank deltas and no listeners.
     */
    private void addRepeatToLayoutHint(int position,LinearLayout wrap, String w, String r)
    {
    	LayoutInflater inflater = getLayoutInflater();
    	View v = null;
    	TextView hintText = null;
    	
    	if(mExerciseMeasure==StatDBHelper.EXCER_MEASURE_MINUTES)
    	{
    		v = inflater.inflate(R.layout.fixed_row_single, null);
    		hintText = (TextView) v.findViewById(R.id.edit_state_exercise_label_hint);
    	}
    	else if(mExerciseMeasure==StatDBHelper.EXCER_MEASURE_DISTANCE)
    	{
    		v = inflater.inflate(R.layout.fixed_row_single, null);
    		hintText = (TextView) v.findViewById(R.id.edit_state_exercise_label_hint);
    	}
    	else if(mExerciseMeasure==StatDBHelper.EXCER_MEASURE_REPEATS)
    	{
    		v = inflater.inflate(R.layout.fixed_row_single, null);
    		hintText = (TextView) v.findViewById(R.id.edit_state_exercise_label_hint);
    	}
    	
    	if(v==null)
    	{    	
	    	v = inflater.inflate(R.layout.fixed_row_pair, null);
	    	hintText = (TextView) v.findViewById(R.id.edit_state_exercise_label_hint);
    	}
    	
    	if(hintText!=null)
    	{
    		hintText.setText(String.valueOf(position));
    	}
    	
    	TextView weight = (TextView) v.findViewById(R.id.fixed_row_weight);
        weight.setText(w);
        
        if(mReps!=null)
        {
    		TextView reps = (TextView) v.findViewById(R.id.fixed_row_reps);
    		if(reps!=null)
    		{
    			reps.setText(r);
    		}
    	}
        
        TextView deltaWt = (TextView) v.findViewById(R.id.fixed_row_weight_delta);
        TextView deltaReps = (TextView) v.findViewById(R.id.fixed_row_reps_delta);
        if(deltaWt != null)
        	deltaWt.setText("");
        if(deltaReps != null)
        	deltaReps.setText("");
        
    	wrap.addView(v,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    
	/**
	 * The header is built up front but only added once a previous workout is found. statId
	 * is 0 when there is none. In day mode the date is shown and the workout is the one
	 * just before the current stat, or the newest if no stat exists yet. In exercise mode it is
	 * the newest earlier checkpoint containing this exercise.
	 */
	private void fillPreviousResults(View dataView)
	{
		LayoutInflater inflater = getLayoutInflater();
		View v = null;
		if(mExerciseMeasure == StatDBHelper.EXCER_MEASURE_MINUTES)
		{
			v = inflater.inflate(R.layout.header_fixed_row_single, null);
			TextView hintText = (TextView) v.findViewById(R.id.edit_state_exercise_label_hint);
    		hintText.setText(R.string.time_minutes);
		}
		else if(mExerciseMeasure == StatDBHelper.EXCER_MEASURE_DISTANCE)
		{
			v = inflater.inflate(R.layout.header_fixed_row_single, null);
			TextView hintText = (TextView) v.findViewById(R.id.edit_state_exercise_label_hint);
    		hintText.setText(getString(R.string.distance_str)+", "+Preferences.getDistanceMeasure(this,false));
		}
		else if(mExerciseMeasure == StatDBHelper.EXCER_MEASURE_DISTANCE_AND_TIME)
		{
			v = inflater.inflate(R.layout.header_fixed_row_pair, null);
			TextView hintText = (TextView) v.findViewById(R.id.edit_state_exercise_label_hint);
    		hintText.setText(getString(R.string.distance_str)+" "+Preferences.getDistanceMeasure(this,false));
    		TextView hintText2 = (TextView) v.findViewById(R.id.edit_state_exercise_label_hint2);
    		hintText2.setText(R.string.min_short);
		}
		else if(mExerciseMeasure == StatDBHelper.EXCER_MEASURE_REPEATS)
		{
			v = inflater.inflate(R.layout.header_fixed_row_single, null);
			TextView hintText = (TextView) v.findViewById(R.id.edit_state_exercise_label_hint);
    		hintText.setText(R.string.repeats_hint);
		}
				
		if(v==null)
		{
			v = inflater.inflate(R.layout.header_fixed_row_pair, null);
			TextView hintText = (TextView) v.findViewById(R.id.edit_state_exercise_label_hint);
    		hintText.setText(Preferences.getWeightMeasure(this,false));
		}
				
		
		TextView date = (TextView) dataView.findViewById(R.id.last_results_date);
		date.setText("");
		TextView helpText = (TextView) dataView.findViewById(R.id.last_results_text);
		date.setVisibility(View.GONE);
		LinearLayout hintLayout = (LinearLayout) dataView.findViewById(R.id.lay_repeat_table_header2);
		ScrollView hintTwoScroll = (ScrollView) dataView.findViewById(R.id.lay_fixed_rows_scroll2);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) hintTwoScroll.getLayoutParams();
		// Margins of -4 on the sides let the table reach the dialog edges.
		lp.setMargins(getDip(-4), getDip(0), getDip(-4), getDip(2));
		hintTwoScroll.setLayoutParams(lp);
		LinearLayout hintTwoLayout = (LinearLayout) dataView.findViewById(R.id.lay_fixed_rows2);
		hintTwoLayout.removeAllViews();
				
		Cursor cr = null;
		int statId = 0;
		
		if(Preferences.getSuggestWeightFromLastExercisePerformed(this))
		{
			// Exercise mode: grouping by stat gives one row per earlier workout containing the
			// exercise, and the last row in checkpoint order is the newest.
			cr = dbHelper.getReadableDatabase().rawQuery(
					"select st._id as stat_id, st.checkpoint from stat as st "+
					"inner join results_extra as re on re.stat_id=st._id "+
					"where (st.checkpoint < ?) and (re.excer_id=?) group by st._id "+
					"order by st.checkpoint", 
					new String[]{String.valueOf(mToday),String.valueOf(mExerciseId)});

            if(cr.moveToLast())
            {
            	statId = cr.getInt(cr.getColumnIndex("stat_id"));				
            }
		}
		else
		{
			// Day mode lists every workout of this day, oldest first.
			cr = dbHelper.getReadableDatabase().rawQuery(
					"select sd.stat_id as stat_id, s.checkpoint as checkpoint from stat_days as sd "+
					"inner join stat as s on s._id = sd.stat_id "+
					"where day_id=? "+
					"order by s.checkpoint", 
					new String[]{String.valueOf(mDayId)});

            if(cr.moveToLast())
            {
            	while(!cr.isBeforeFirst())
            	{            	
            		int stat_id = cr.getInt(cr.getColumnIndex("stat_id"));
            		if(stat_id == mStatId || mStatId < 1)
            		{
            			// take the workout before the current one
            			if((mStatId < 1)?true:cr.moveToPrevious())
            			{
 	                		statId = cr.getInt(cr.getColumnIndex("stat_id"));
 	                		long checkpoint = cr.getLong(cr.getColumnIndex("checkpoint"));
 	                		
 	                		String theDate = StatDBHelper.getNormalDateString(this,checkpoint);
 	                		String weekDay = "";
 	                		
 	                		Calendar cal1 = Calendar.getInstance();
 	                		cal1.setTimeInMillis(checkpoint);
 	                		
 	                		// The weekday name is prefixed to the date.
 	                		if(cal1.get(Calendar.DAY_OF_WEEK)==Calendar.MONDAY)
 	                		{
 	                			weekDay = getString(R.string.day_of_week_01);
 	                		}
 	                		else if(cal1.get(Calendar.DAY_OF_WEEK)==Calendar.TUESDAY)
 	                		{
 	                			weekDay = getString(R.string.day_of_week_02);
 	                		}
 	                		else if(cal1.get(Calendar.DAY_OF_WEEK)==Calendar.WEDNESDAY)
 	                		{
 	                			weekDay = getString(R.string.day_of_week_03);
 	                		}
 	                		else if(cal1.get(Calendar.DAY_OF_WEEK)==Calendar.THURSDAY)
 	                		{
 	                			weekDay = getString(R.string.day_of_week_04);
 	                		}
 	                		else if(cal1.get(Calendar.DAY_OF_WEEK)==Calendar.FRIDAY)
 	                		{
 	                			weekDay = getString(R.string.day_of_week_05);
 	                		}
 	                		else if(cal1.get(Calendar.DAY_OF_WEEK)==Calendar.SATURDAY)
 	                		{
 	                			weekDay = getString(R.string.day_of_week_06);
 	                		}
 	                		else if(cal1.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY)
 	                		{
 	                			weekDay = getString(R.string.day_of_week_07);
 	                		}
 	                		
 	                		theDate = weekDay + ", " + theDate;
 	                		date.setText(theDate);
 	                		date.setVisibility(View.VISIBLE);
            			}
            			break;
            		}
            		cr.moveToPrevious();
            	}
            }
		}
		
        // Without an earlier workout the dialog shows no table and an empty text.
        if(statId==0)
        {
        	helpText.setText("");
        	return;
        }
        
        hintLayout.addView(v,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        
        // Unlike initPrevResults, both queries also match exercise_order, so the second occurrence
        // of an exercise shows the second occurrence's sets.
        if(Preferences.getSuggestWeightFromLastExercisePerformed(this))
		{
        	 cr = dbHelper.getReadableDatabase().query("results_extra", new String[]{"_id","*"},
                     "stat_id="+String.valueOf(statId)+" and excer_id="+String.valueOf(mExerciseId)+" and exercise_order="+String.valueOf(mExerciseOrder), null, null, null, "_id");
		}
		else
		{
			cr = dbHelper.getReadableDatabase().query("results_extra", new String[]{"_id","*"},
	                   "stat_id="+String.valueOf(statId)+" and excer_id="+String.valueOf(mExerciseId)+" and day_id="+String.valueOf(mDayId)+" and exercise_order="+String.valueOf(mExerciseOrder), 
	                   null, null, null, "_id");
		}
       
        cr.moveToFirst();
        
        // Rows are numbered from 1 in _id order.
        int i =1;
    	while(!cr.isAfterLast())
    	{
    		String r = String.valueOf(cr.getInt(cr.getColumnIndex("repeats")));

    		String w = String.valueOf(cr.getFloat(cr.getColumnIndex("weight")));

    		float woDotFloat = cr.getFloat(cr.getColumnIndex("weight"));
    		if(woDotFloat % 1 == 0)
    		{
    			w = String.valueOf((int) woDotFloat);
    		}

    		addRepeatToLayoutHint(i, hintTwoLayout, w,r);

    		i++;
    		cr.moveToNext();
    	}
	}

	/**
	 * Only EXCER_MEASURE_WEIGHT exercises get planned rows. Each planned set is tagged with its
	 * planning _id, so addRepeatToLayout can tell it from a real set. The first planned row also
	 * prefills the inputs.
	 */
	private void addPlannningRepeats()
   {
		if(mExerciseMeasure != StatDBHelper.EXCER_MEASURE_WEIGHT)
			return;
		if(mPlanning == null)
		{
			// The query runs once per screen and is reused on every reload.
			mPlanning = 
					   dbHelper.getReadableDatabase().rawQuery(
							   "select * from results_extra_planning "+
							   "where (day_id=?) and (excer_id=?) and (exercise_order=?) order by _id",
							   new String[]{String.valueOf(mDayId),String.valueOf(mExerciseId),String.valueOf(mExerciseOrder)}
					   );
		}
			
		
		// Get ExRM
		int rm = 0;
		// The exercise's rm value (0 if the row is missing) is the base for percentage-based
		// plans.
		Cursor cr = dbHelper.getReadableDatabase().rawQuery("select rm from excersizes where _id=?", new String[]{String.valueOf(mExerciseId)});
		if(cr.moveToFirst())
		{
			rm = cr.getInt(cr.getColumnIndex("rm"));
		}
		
		int clr = Color.parseColor("#ffffff");
		
		if(use_white_ui)
			clr = Color.parseColor("#000000");
		if(mPlanning.moveToFirst())
		{			
			while(!mPlanning.isAfterLast())
			{
				LayoutInflater inflater = getLayoutInflater();
				
				float percent = mPlanning.getFloat(mPlanning.getColumnIndex("weight"));
				float optional = mPlanning.getFloat(mPlanning.getColumnIndex("weight_extra"));
				int repeats = mPlanning.getInt(mPlanning.getColumnIndex("repeats"));
				
				View v = inflater.inflate(R.layout.fixed_row_pair, null);
				TextView hintText = (TextView) v.findViewById(R.id.edit_state_exercise_label_hint);
				v.setTag(mPlanning.getInt(mPlanning.getColumnIndex("_id")));
				
				if(hintText!=null)
		    	{
		    		// loadRepeats has just cleared the list, so planned rows are numbered 1 to n.
		    		hintText.setText(String.valueOf(mFixedRows.getChildCount() + 1));
		    		hintText.setTextColor(clr);
		    	}
				
				TextView weight = (TextView) v.findViewById(R.id.fixed_row_weight);
				// A nonzero weight_extra is used as the weight itself. Otherwise the weight is a
				// percentage of rm: 80 with rm 100 gives 80.
				float weightCalc = optional;
				if(optional==0)
				{
					weightCalc = percent*rm/100;
				}
				// Commas become dots, so the text copied into the inputs parses with
				// Float.parseFloat.
				weight.setText(StatDBHelper.getNormalFloat2(weightCalc).replace(",", "."));
				weight.setTextColor(clr);
		        
		        if(mReps!=null)
		        {
		    		TextView reps = (TextView) v.findViewById(R.id.fixed_row_reps);
		    		if(reps!=null)
		    		{
		    			reps.setText(String.valueOf(repeats));
		    			reps.setTextColor(clr);
		    			
		    			if(mPlanning.isFirst())
		    			{
		    				mWeight.setText(weight.getText().toString());
		    				mReps.setText(reps.getText().toString());
		    			}
		    		}
		    	}
		        
		        TextView deltaWt = (TextView) v.findViewById(R.id.fixed_row_weight_delta);
		        TextView deltaReps = (TextView) v.findViewById(R.id.fixed_row_reps_delta);
		        if(deltaWt != null)
		        {
		        	// The delta column shows the whole percentage, for example (80%).
		        	deltaWt.setText("("+String.valueOf((int)percent)+"%)")	;
		        	deltaWt.setTextColor(clr);
		        }
		        if(deltaReps != null)
		        {
		        	deltaReps.setText("");
		        }
		        
		        v.setBackgroundColor(Color.parseColor("#30ccffca"));
		        if(use_white_ui)
		        	v.setBackgroundColor(Color.parseColor("#331f1f1f"));
		        
		        v.setOnTouchListener(OnViewTouchListener);
		        mFixedRows.addView(v,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		        
		        Preferences.setWhiteViewsStyles(this, v);
				
				mPlanning.moveToNext();
			}
		}
		
   }
   
   /**
    * days_exercises may hold this exercise more than once for the day. The row whose cursor
    * position equals mExerciseOrder decides, so order 1 uses the second row returned.
    */
   private void loadSuperset()
   {
	   mIsSuperset = false;
	   SQLiteDatabase db = dbHelper.getReadableDatabase();
	   Cursor cr = db.query("days_exercises",
     		  new String[]{"is_superset"}, 
     		  "(day_id=?) and (exer_id=?)", 
     		  new String[]{String.valueOf(mDayId),String.valueOf(mExerciseId)}, 
     		  null, 
     		  null, 
     		  null);
      if(cr.moveToFirst())
  		{
  			while(!cr.isAfterLast())
  			{
  				if(cr.getPosition() == mExerciseOrder)
  				{
  					try
  					{
  						mIsSuperset = (cr.getInt(cr.getColumnIndex("is_superset")) == 1);
  					}
  					catch(Exception e)
  					{
  						//
  					}
  					
  				}
  				cr.moveToNext();
  			}
  		}
      cr.close();
      
   	  if(mIsSuperset)
   	  {
   		// Show Superset hint on right
		TextView workoutSupersetRight = (TextView) findViewById(R.id.workout_input_surepset_right);
		workoutSupersetRight.setVisibility(View.VISIBLE);
   	  }
   }
   
   
   /**
    * Plays at the music stream's current volume as a fraction of its maximum: 6 of 15 gives 0.4 on
    * both channels.
    */
   private void playSnd(int sndId)
   {
	   try
	   {
		   if(!mSoundLoaded)
				return;
			
			AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			
			float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		    float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);    
		    float volume = streamVolumeCurrent / streamVolumeMax;
		    
		    mCurrentSoundPlayID = mSoundPool.play(sndId, volume, volume, 1, 0, 1f);
	   }
	   catch(Exception e)
	   {
		   //
	   }
   }
   
   @Override
	protected void onDestroy()
   {
	   // The database helper and sound pool are released here; exceptions are ignored.
	   try
	   {
		   dbHelper.close();
		   mSoundPool.release();
	   }
	   catch(Exception e)
	   {
		   //
	   }
	   
	   super.onDestroy();
   }
   
   public void onExerciseHelpClick(View sender) 
   {
	   // Looks up guide information by the displayed title.
	   ExercisesGuide.findExerciseInfo(this, mTitle.getText().toString());
   }
   
   public void onHistoryClick(View v)
   {
   	Intent intent = new Intent(getApplicationContext(), com.rk.gymstat.GymStatActivity.class);      
       startActivity(intent);
   }
   
   public void onGraphClick(View v)
   {
   	Intent intent = new Intent(getApplicationContext(), com.rk.gymstat.ChartActivity.class);
   	SharedPreferences prefs = getSharedPreferences("gym-book", MODE_PRIVATE);
   	// The exercise id is stored under last-graph-exercise before the chart screen starts.
   	prefs.edit().putInt("last-graph-exercise", mExerciseId).commit();
       startActivity(intent);
   }
	
	private void setupThemeColor()
	{
		// Only the white theme hides the dividers and changes the repeat button background.
		if(!Preferences.getThemeColor(this).equals("white"))
			return;
		findViewById(R.id.horizontal_top_divider).setVisibility(View.INVISIBLE);
		findViewById(R.id.horizontal_bottom_divider).setVisibility(View.INVISIBLE);
		
		((LinearLayout)findViewById(R.id.btn_workout_repeat)).setBackgroundResource(R.drawable.press_button_white);
	}
	
	/**
	 * Swipe state. A horizontal move counts after 45 pixels and a vertical one after 50.
	 */
	private boolean mTouchDown = false;
	private float mStartTouchX = 0;
	private float mStartTouchY = 0;
	private int mTouchPixelsCount = 45;
	
	
	
	  
   // on finish editing event
   private TextView.OnEditorActionListener doneKeyClicked = new TextView.OnEditorActionListener() {
		
		
		// The Done key records a set just like the repeat button. Returning true consumes the
		// action.
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			
			if(actionId == EditorInfo.IME_ACTION_DONE)
			{
				try
		        {
					mVibrator.vibrate(35);
				}
				catch(Exception e)
				{
					//
				}
						
				if(addRepeat())
				{
					if(mIsSuperset && mProgressTotal != mProgressCurrent)
					{
						mBtnNext.performClick();
					}
				}
				return true;
			}
			return false;
		}
	};
   
   @Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{		
	  // The only option is replacing the exercise at this position for the current workout.
	  menu.add(0, ID_REPLACE_EXERCISE, 0, getString(R.string.replace_exercise)).setIcon(android.R.drawable.ic_menu_rotate);
	  return super.onCreateOptionsMenu(menu);
	}
   
   @Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	  if(item.getItemId() == ID_REPLACE_EXERCISE)
	  {
		  doReplaceExercise();
	  }
	  return super.onOptionsItemSelected(item);
	}
	
	private void doReplaceExercise()
	{
		startActivityForResult(new Intent(this,SelectExercise.class), MENU_SELECT_EXERCISE);
	}
	
	/**
	 * Fills ei with the replacement exercise recorded for this stat, day and position. It does so
	 * only when that id differs from the current one and its excersizes row exists. Returns
	 * whether ei changed.
	 */
	private boolean checkExerciseReplacement(WorkoutController.ExerciseInfoShort ei)
	{
		boolean replaced = false;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cr = db.query("exercises_replaces", new String[]{"*"}, "(stat_id=?) and (day_id=?) and (exercise_position=?)",
				new String[]{String.valueOf(mStatId),String.valueOf(mDayId),String.valueOf(mIndex)},
				null,
				null,
				null);
		if(cr.moveToFirst())
		{
			int repl_exer_id = cr.getInt(cr.getColumnIndex("exercise_id"));
			if(repl_exer_id != ei.exercise_id)
			{
				Cursor cr2 = dbHelper.getReadableDatabase().query("excersizes", 
		        		new String[]{"*"}, 
		        		"_id=?", 
		                new String[]{String.valueOf(repl_exer_id)}, 
		                null, 
		                null, 
		                null);
				if(cr2.moveToFirst())
				{
					ei.exercise_id = repl_exer_id;
					ei.exercise_title = Db.getString(cr2, "title");
					ei.exercise_comment = Db.getString(cr2, "comment");
					ei.exercise_id = cr2.getInt(cr2.getColumnIndex("_id"));
					ei.exercise_measure = cr2.getInt(cr2.getColumnIndex("measure"));
					ei.exercise_timer_sec = cr2.getInt(cr2.getColumnIndex("timer_sec"));
					
					replaced = true;
				}
				
				cr2.close();
			}
		}
		cr.close();
		return replaced;
	}
	
	/**
	 * Only a successful selection is handled. The stat row is created first, because replacements
	 * are keyed by stat id.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if(resultCode != RESULT_OK)
			return;
		
		if(requestCode == MENU_SELECT_EXERCISE)
		{
			if(mStatId <= 0)
			{
				initCheckpoint(true);
			}
			
			// Any earlier replacement at this position is deleted, so at most one row exists per
			// stat, day and position.
			dbHelper.getWritableDatabase().delete("exercises_replaces", 
	    			"(stat_id=?) and (day_id=?) and (exercise_position=?)", 
	    			new String[]{String.valueOf(mStatId),String.valueOf(mDayId),String.valueOf(mIndex)});
			
			int repl = data.getExtras().getInt("excer_id");
			ContentValues cv = new ContentValues();
			cv.put("stat_id", mStatId);
			cv.put("day_id", mDayId);
			cv.put("exercise_position", mIndex);
			cv.put("exercise_id", repl);
			
			dbHelper.getWritableDatabase().insert("exercises_replaces", null, cv);
			
			// Relaunches the same position without a pause. The new screen applies the replacement
			// in its onCreate, and this one finishes.
			showExercise(mIndex, false, false);
			finish();
		}
			
	}
	

		// ----------------------- Exercise selector ---------------------------
	private void showWorkoutProgressDialog()
	{
		final Dialog workoutProgressDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		
		View v2 = getLayoutInflater().inflate(R.layout.workout_input_list, null);
		workoutProgressDialog.setContentView(v2);
		workoutProgressDialog.setCanceledOnTouchOutside(true);
		workoutProgressDialog.setCancelable(true);
		
        LinearLayout innerLayout = (LinearLayout) v2.findViewById(R.id.workoutInpList);
        TextView workoutCaption = (TextView) v2.findViewById(R.id.view_caption);
        workoutCaption.setText("");
        Cursor crDay = dbHelper.getReadableDatabase().query("training_days", 
        		new String[]{"_id", "title"}, 
        		"_id="+String.valueOf(mDayId), 
        		null, 
        		null, 
        		null, 
        		null);
        if(crDay.moveToFirst())
        {
        	String day_title = Db.getString(crDay, "title");
        	workoutCaption.setText(day_title);
        }
        crDay.close();
		
        LayoutInflater inflater = getLayoutInflater();   
        
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sql = 
                "select de._id as _id, de.order_pos as order_pos, "+
                "e.title as title, e._id as excer_id, e.timer_sec as timer_sec, e.measure as measure, e.comment as comment from days_exercises de "+
                "inner join excersizes e on e._id = de.exer_id "+
                "where day_id="+String.valueOf(mDayId)+
                " order by de.order_pos";
        
        Cursor crA = db.rawQuery(sql, null);
		crA.moveToFirst();
        
        while(!crA.isAfterLast())
        {
        	String title = Db.getString(crA, "title");
        	// Returns -1 when nothing is replaced, so the title query finds no row and the planned
        	// title stays.
        	int repl_id = getRepalacedExerciseId(crA.getPosition());
        	
        	Cursor crTitleRepl = dbHelper.getReadableDatabase().query("excersizes", 
            		new String[]{"title"}, 
            		"_id=?", 
                    new String[]{String.valueOf(repl_id)}, 
                    null, 
                    null, 
                    null);
        	if(crTitleRepl.moveToFirst())
			{
	        	title = crTitleRepl.getString(crTitleRepl.getColumnIndex("title"));
			}
        	
        	crTitleRepl.close();
        	
        	View v = inflater.inflate(R.layout.exercise_row_workout_list, null);
			v.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View view) {
						workoutProgressDialog.dismiss();					
					}
				});
			TextView exerName = (TextView) v.findViewById(R.id.exercise_item_title);
			
			exerName.setTextColor(Color.parseColor("#ffffff"));
			exerName.setText(String.valueOf((crA.getPosition()+1))+". "+title);
									
			innerLayout.addView(v, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			
			if(!Preferences.getThemeColor(this).equals("black"))
			{
	        	View delim2 = v.findViewById(R.id.exercise_item_delim2);
	        	delim2.setVisibility(View.INVISIBLE);
			}
	        	
			// The highlight uses the list position, which matches mIndex.
			if(crA.getPosition()==mIndex)
			{
				v.setBackgroundColor(Color.parseColor("#9f00ff00"));
				if(!Preferences.getThemeColor(this).equals("black"))
				{
			        View delim1 = v.findViewById(R.id.exercise_item_delim1);
		        	View delim2 = v.findViewById(R.id.exercise_item_delim2);
		        	delim1.setVisibility(View.VISIBLE);
		        	delim2.setVisibility(View.VISIBLE);
		        	delim1.setBackgroundColor(Color.parseColor("#4f000000"));
		        	delim2.setBackgroundColor(Color.parseColor("#4f000000"));
				}
			}
        	crA.moveToNext();
        }
        
        
        
        
        Preferences.setWhiteViewsStyles(this, v2);
        Preferences.setBackgroundByView(this, v2);
        
        v2.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				workoutProgressDialog.dismiss();					
			}
		});
        
        innerLayout.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				workoutProgressDialog.dismiss();					
			}
		});
        
        workoutProgressDialog.show();
	}
	
	/**
	 * Finds the stat for mToday by its checkpoint, then the exercise recorded in
	 * exercises_replaces for that stat, day and position. Returns -1 if either is missing.
	 */
	private int getRepalacedExerciseId(int exerPosition)
	{
		int statId = -1;
		Cursor cr = dbHelper.getReadableDatabase().rawQuery("select _id from stat where (checkpoint = ?)", new String[]{String.valueOf(mToday)});
		if(cr.getCount()>0)
		{
			cr.moveToFirst();
			statId = cr.getInt(cr.getColumnIndex("_id"));
		}
		cr.close();
		
		int replExerId = -1;
		
		if(statId > 0)
		{
			cr = dbHelper.getReadableDatabase().query("exercises_replaces", 
					new String[]{"*"},
					"(stat_id=?) and (day_id=?) and (exercise_position=?)",
					new String[]{String.valueOf(statId),String.valueOf(mDayId),String.valueOf(exerPosition)},
					null,
					null,
					null
			);
			
			if(cr.moveToFirst())
			{
				replExerId = cr.getInt(cr.getColumnIndex("exercise_id"));
			}
			
			cr.close();
		}
		return replExerId;
	}
	
   private View.OnTouchListener OnViewTouchListener = new View.OnTouchListener() {
		
		
		// Tracks the press point. Once the horizontal distance exceeds 45 pixels, a leftward move
		// clicks next and a rightward one clicks prev. A downward move over 50 pixels opens the
		// workout list. mTouchDown is cleared after each action, so one gesture fires once.
		// Returns false, so the views still handle the event.
		public boolean onTouch(View v, MotionEvent event) {
			
			// When gestures are off in the preferences, the listener ignores the event.
			if(!Preferences.getWorkoutAllowGestures(WorkoutInput.this))
				return false;
			
			if(event.getAction() == MotionEvent.ACTION_DOWN)
			{				
				mTouchDown = true;
				mStartTouchX = event.getX();
				mStartTouchY = event.getY();
			}
			
			if(event.getAction() == MotionEvent.ACTION_UP)
			{
				mTouchDown = false;
			}
			
			if(event.getAction()==MotionEvent.ACTION_MOVE)
			{
				if(mTouchDown)
				{
					float xMove = mStartTouchX - event.getX();
					if((int)Math.abs(xMove) > mTouchPixelsCount)
					{
						if(xMove > 0)
						{
							// Next
							mBtnNext.performClick();
							mTouchDown = false;
							mStartTouchX = event.getX();
						}
						else
						{
							// Prev, ignored on the first exercise
							if(mIndex < 1)
								return false;
							mBtnPrev.performClick();
							mTouchDown = false;
							mStartTouchX = event.getX();
						}
					}
					else
					{
						// swipe down shows the workout list
						float yMove = mStartTouchY - event.getY();
						if((int)Math.abs(yMove) > mTouchPixelsCount+5)
						{
							if(yMove<=0)
							{
								mTouchDown = false;
								mStartTouchY = event.getY();
								showWorkoutProgressDialog();
							}
						}
					}
				}
			}
			
			return false;
		}
	};
	
   /**
    * Lets the user set this screen's timer length with minute and seconds bars. It is not
    * available while the timer runs. The override starts from the current length and applies at
    * the next loadTimerMax.
    */
   private void setupTimerMaxOverride()
   {
	   	if(mTimerActive)
	   		return;
	   
	   	if(mTimerMaxOverride == 0)
		{
	   		mTimerMaxOverride = mTimerMax;
		}
	   
		final RelativeLayout dialogWorkoutSetup = (RelativeLayout) getLayoutInflater().inflate(R.layout.dialog_setup_timer, null);
		
		final Dialog timeDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		
		timeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		timeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		timeDialog.setContentView(dialogWorkoutSetup);
		
		dialogWorkoutSetup.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				timeDialog.dismiss();					
			}
		});
		
		if(use_white_ui)
		{
			Preferences.setWhiteViewsStyles(this, dialogWorkoutSetup);				
		}
		else
		{
			LinearLayout dialogBg = (LinearLayout) dialogWorkoutSetup.findViewById(R.id.dialog_setup_timer_bg);
			
			// setBackgroundDrawable is used below API 16 and setBackground from API 16 on.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				dialogBg.setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_bg_black)); // old android before api 16
			else 
				dialogBg.setBackground(getResources().getDrawable(R.drawable.dialog_bg_black)); // new API>=16!
		}
		
		
		final TextView timer_value = (TextView) dialogWorkoutSetup.findViewById(R.id.dialog_setup_timer_time);
		TextView close = (TextView) dialogWorkoutSetup.findViewById(R.id.dialog_setup_timer_close);
		SeekBar seek_min = (SeekBar) dialogWorkoutSetup.findViewById(R.id.dialog_setup_timer_seek_min);
		SeekBar seek_sec = (SeekBar) dialogWorkoutSetup.findViewById(R.id.dialog_setup_timer_seek_sec);
		
		
		timer_value.setText(Preferences.getShownTime(this, (int)mTimerMaxOverride));
		int setup_min = ((int)mTimerMaxOverride)/60;
		int setup_sec = ((int)mTimerMaxOverride)-(setup_min*60);
		seek_min.setProgress(setup_min);
		// The seconds bar moves in tens, so 35 seconds puts it at 3.
		seek_sec.setProgress(setup_sec / 10);
		
		seek_min.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {			
			
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
			{
				int curMin = (int)mTimerMaxOverride/60;
				int curSec = (int)mTimerMaxOverride-(curMin*60);
				// The minute bar keeps the seconds: 95 (1:35) with the bar moved to 3 becomes 215.
				// With the seconds at 0, a move to 0 minutes gives 10.
				mTimerMaxOverride = progress * 60 + curSec;
				if(mTimerMaxOverride<=0)
					mTimerMaxOverride = 10;
				timer_value.setText(Preferences.getShownTime(WorkoutInput.this, (int)mTimerMaxOverride));
			}
		});
		
		seek_sec.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {			
			
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
			{
				int curMin = (int)mTimerMaxOverride/60;
				long curSec = (int)mTimerMaxOverride;
				// seconds bar moves in 10 second steps
				progress = progress * 10;
				if(progress >= 60)
					progress = 59;
				// The seconds bar keeps the minutes: 215 with the bar at 4 becomes 220, and the
				// top step is capped at 59. A total of 0 becomes 1.
				mTimerMaxOverride = curMin*60 + progress;
				if(mTimerMaxOverride<=0)
					mTimerMaxOverride = 1;
				timer_value.setText(Preferences.getShownTime(WorkoutInput.this, (int)mTimerMaxOverride));
			}
		});
		
		
		
		close.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				timeDialog.dismiss();				
			}
		});
		
		
		timeDialog.setCancelable(true);
		timeDialog.setCanceledOnTouchOutside(true);
		
		
		timeDialog.show();
	    
   }
   
   public void OnTabataClick(View v)
   {
   	// Opens the tabata clock screen.
   	startActivity(new Intent(this,TabataClock.class));
   }
   
   private void loadState()
	{
	}
	
	private void saveState()
	{
	}

}
