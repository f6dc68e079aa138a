/*
 * Activity that lists the training days of the current training cycle so the user can pick a date
 * and start a workout on one of those days. onCreate reads the cycle id from preferences, loads
 * that cycle's days into mItems for DaysAdapter, then calls init to fix the selected date at
 * midnight, either today or a CUSTOM_TODAY extra. setDateCaption then loads mStatDays, the days
 * that already have results on that date. A row's start button runs beginWorkout, which loads that
 * day's exercises, hands the first one to WorkoutStartList and closes this screen. Choosing
 * another date reloads mStatDays; choosing another cycle saves it and reruns onCreate.
 */
package com.rk.gymstat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class WorkoutController extends Activity {
	
	/**
	 * Simple holder for one exercise's title, comment, id, measure code and timer seconds; the id
	 * starts at -1 and the timer at 60.
	 */
	public static class ExerciseInfoShort
	{
		String exercise_title = "";
		String exercise_comment = "";
		int exercise_id = -1;
		int exercise_measure = 0;
		int exercise_timer_sec = 60; 
	}
	
	private int ID_NEXT_EXERCISE = 0;
	
	/**
	 * Days of the current cycle, ordered by order_index. The adapter, setDateCaption and
	 * beginWorkout all move this cursor, so each reader positions it before reading.
	 */
	private Cursor mItems = null;
	/**
	 * One row per day_id that has results_extra rows for the stat record whose checkpoint equals
	 * mToday; the adapter uses it to draw the checked icon.
	 */
	private Cursor mStatDays = null;
	private ListView mList;
	private DaysAdapter mAdapter = null;
	/**
	 * Selected date as epoch millis at local midnight; it is also the checkpoint value matched
	 * against the stat table.
	 */
	private long mToday = 0;
	private StatDBHelper dbHelper;
	/**
	 * Set once the date comes from the intent extra or the date picker; showExercise then adds
	 * EDITING to the intent.
	 */
	private boolean mCustomToday = false;
	/**
	 * Exercises of the chosen day, filled by initWorkout and read by startWorkout and
	 * showExercise.
	 */
	private Cursor mExercises = null;
	private int mStatId = 0;
	private int mDayId;
	private int mIndex = 1;
	private Context mContext;
	private int mCycleId = 0;
	private boolean mModeNew = true;
	private TextView mCycleCaption;
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);
		Preferences.localize(this);
		mContext = this;
		
		setContentView(R.layout.select_training_day);
		Preferences.setBackground(this, R.id.background_view);
		if (Preferences.getOrientationSetting(this) == Preferences.ORIENTATION_VERTICAL)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if (Preferences.getOrientationSetting(this) == Preferences.ORIENTATION_HORIZONTAL)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else 
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		//restore last selected program
		SharedPreferences settings = getSharedPreferences("gym-book", MODE_PRIVATE);
		// Falls back to cycle 1 when no cycle has been saved yet.
		mCycleId = settings.getInt("current-cycle-id", 1);
		
		dbHelper = new StatDBHelper(this, "gym_database", null, StatDBHelper.DATABASE_VERSION);
        // Only days of the saved cycle are listed, with the id concatenated into the where clause.
        mItems = dbHelper.getReadableDatabase().query("training_days", 
        		new String[] {"_id", "title"}, 
        		"cycle_id="+String.valueOf(mCycleId), 
        		null, null, null, "order_index");
      
        mList = (ListView) findViewById(R.id.listViewTrainingDays);
        mList.setDrawSelectorOnTop(false);
        mAdapter = new DaysAdapter();
        mList.setDrawSelectorOnTop(false);
        mList.setAdapter(mAdapter);
        mList.setClickable(true);
        mList.setFocusable(true);
        
        mCycleCaption = (TextView)findViewById(R.id.select_training_day_cycle);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor row = db.query("training_cycle", new String[] { "_id", "title" }, "_id="+String.valueOf(mCycleId),
				null, null, null, null);
        // If no training_cycle row has this id, the caption falls back to the short cycle label
        // plus the default title.
        if (row.moveToFirst() == true)
        {
        	mCycleCaption.setText(Db.getString(row, "title"));
        }
        else
        {
        	mCycleCaption.setText(getString(R.string.cycle_title_short)+": "+getString(R.string.default_title));
        }
        
        LinearLayout linear = (LinearLayout)findViewById(R.id.select_cycle_layout);
        linear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectCycle();
			}
		});
        
        // init must run last, because setDateCaption walks mItems and may change the padding of
        // mCycleCaption, and both are set above.
        init();
	}
	
	/**
	 * Initialize the selected date. 
	 */
	private void init()
	{
		Calendar today =  Calendar.getInstance();
		int t_day = today.get(Calendar.DAY_OF_MONTH);
		int t_month = today.get(Calendar.MONTH);
		
		// This clears hours, minutes and seconds but not milliseconds; the explicit field sets
		// below finish the job.
		today.set(today.get(Calendar.YEAR), t_month, t_day, 0, 0, 0);
		mToday = today.getTimeInMillis(); // today at 00:00:00		

		if (getIntent().getExtras() != null)
		{
			if (getIntent().getExtras().containsKey("CUSTOM_TODAY"))
			{
				// A caller-supplied date replaces today, and the lines below move it back to
				// midnight.
				mToday = getIntent().getExtras().getLong("CUSTOM_TODAY");
				today.setTimeInMillis(mToday);
				mCustomToday = true;
			}
		}		
		// Zeroing every time field, milliseconds included, makes mToday equal to what the picker
		// path computes for the same day. For example, 14:37:22.481 becomes 00:00:00.000, so the
		// checkpoint lookup matches exactly.
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);		
		mToday = today.getTimeInMillis(); // today at 00:00:00		
		
		LinearLayout selectDate = (LinearLayout)findViewById(R.id.select_training_day_layout);
		selectDate.setOnClickListener(onSelectDateClicked);
		setDateCaption(today);
	}
	
	private View.OnClickListener onSelectDateClicked = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			DatePickerDialog.OnDateSetListener dp = new DatePickerDialog.OnDateSetListener() {								
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					Calendar calendar = Calendar.getInstance();
					// monthOfYear is zero-based, as Calendar expects, so it is passed through
					// unchanged.
					calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
					calendar.set(Calendar.HOUR_OF_DAY, 0);
					calendar.set(Calendar.MINUTE, 0);
					calendar.set(Calendar.SECOND, 0);
					calendar.set(Calendar.MILLISECOND, 0);
					mToday = calendar.getTimeInMillis(); // today at 00:00:00	
					mCustomToday = true;
					// setDateCaption replaces mStatDays with a query for the new mToday. The
					// requery and notify calls then redraw every row's done icon.
					setDateCaption(calendar);
					mStatDays.requery();
					mAdapter.notifyDataSetChanged();
					mAdapter.notifyDataSetInvalidated();
				}
			};
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(mToday);
			// The picker opens on the date currently selected, not on the real today.
			new DatePickerDialog(mContext, dp, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();			
		}
	};
	
	
	@Override
	protected void onDestroy() {
		if (mItems != null)
			mItems.close();
		mStatDays.close();
		super.onDestroy();
	}
	
	/**
	 * Set current date as text in ui element
	 */
	private void setDateCaption(Calendar today)
	{
        // The previous date's cursor is closed before it is replaced.
        if (mStatDays != null)
        	mStatDays.close();
        // The subquery picks the stat row whose checkpoint is this date, and grouping by day_id
        // gives one row per trained day. The result is empty when the date has no stat row.
        mStatDays =  dbHelper.getReadableDatabase().rawQuery(
""+
"select re.day_id as day_id, sd.stat_id as stat_id from stat_days sd inner join results_extra as re on re.stat_id=sd.stat_id " +
"where sd.stat_id=(select _id from stat where checkpoint=?) group by re.day_id", new String [] {String.valueOf(mToday)});
		
		// show day which as selected last time
		TextView textCaption = (TextView)findViewById(R.id.select_training_day_caption);
		TextView textLastDay = (TextView)findViewById(R.id.textLastDay);
		TextView textLastTitle = (TextView)findViewById(R.id.textLastDayTitle);
		TextView textLastDayStr = (TextView)findViewById(R.id.select_training_day_capt_last);
		textLastDayStr.setVisibility(View.GONE);
		textLastDay.setVisibility(View.GONE);
		textLastTitle.setVisibility(View.GONE);
		textLastDay.setText("");
		textLastTitle.setText("");
				
		// The caption is built as day number, then month name, then weekday in parentheses, for
		// example "5 " plus the month string, then " (" plus the weekday string plus ")".
		String str = String.valueOf(today.get(Calendar.DAY_OF_MONTH))+" ";
		String month = "";
		switch (today.get(Calendar.MONTH))
		{
			case Calendar.JANUARY: month = getString(R.string.month_1); break;
			case Calendar.FEBRUARY: month = getString(R.string.month_2); break;
			case Calendar.MARCH: month = getString(R.string.month_3); break;
			case Calendar.APRIL: month = getString(R.string.month_4); break;
			case Calendar.MAY: month = getString(R.string.month_5); break;
			case Calendar.JUNE: month = getString(R.string.month_6); break;
			case Calendar.JULY: month = getString(R.string.month_7); break;
			case Calendar.AUGUST: month = getString(R.string.month_8); break;
			case Calendar.SEPTEMBER: month = getString(R.string.month_9); break;
			case Calendar.OCTOBER: month = getString(R.string.month_10); break;
			case Calendar.NOVEMBER: month = getString(R.string.month_11); break;
			case Calendar.DECEMBER: month = getString(R.string.month_12); break;
			default: break;
		}
		str+=month;
		textCaption.setText(str);		

		// Calendar numbers weekdays Sunday=1 to Saturday=7. Subtracting one gives Monday=1, so
		// Wednesday (4) becomes 3 and uses day_of_week_03.
		int day = today.get(Calendar.DAY_OF_WEEK);
		day--;
		// Sunday becomes day 7 so the week starts on Monday
		if( day < 1 ) day = 7;
		
		String dayStr = "";
		switch (day)
		{						
			case 1: dayStr = getString(R.string.day_of_week_01); break;
			case 2: dayStr = getString(R.string.day_of_week_02); break;
			case 3: dayStr = getString(R.string.day_of_week_03); break;
			case 4: dayStr = getString(R.string.day_of_week_04); break;
			case 5: dayStr = getString(R.string.day_of_week_05); break;
			case 6: dayStr = getString(R.string.day_of_week_06); break;
			case 7: dayStr = getString(R.string.day_of_week_07); break;
			default: break;
		}
		
		textCaption.setText(textCaption.getText().toString()+" ("+dayStr+")");
		
		// The last-used day and its checkpoint are stored under keys that start with the cycle id;
		// for cycle 3 the key is "3-last-day-id". A value of 0 means nothing has been stored yet.
		int dayId = getSharedPreferences("gym-book", MODE_PRIVATE).getInt(String.valueOf(mCycleId)+"-last-day-id", 0);
		long checkpoint = getSharedPreferences("gym-book", MODE_PRIVATE).getLong(String.valueOf(mCycleId)+"-last-checkpoint", 0);
		if (dayId != 0)
		{
			String sql = "select * from training_days where _id="+String.valueOf(dayId);
			Cursor cur = dbHelper.getReadableDatabase().rawQuery(sql, null);
			
	      	// The saved day is searched for inside mItems, so its label shows its 1-based position
	      	// in this cycle. The third row reads as the day string plus " 3", followed by the
	      	// checkpoint date. If the day is not in this cycle, the label stays empty.
	      	mItems.moveToFirst();
			while(!mItems.isAfterLast()) 
			{
				if (dayId == mItems.getInt(mItems.getColumnIndex("_id")))
				{
					String str_date = StatDBHelper.getNormalDateString(this, checkpoint);							
					textLastDay.setText(getString(R.string.day)+" "+String.valueOf(mItems.getPosition()+1)+" ("+str_date+")");
					break;
				}
				mItems.moveToNext();
			}
			// The title is filled only when the day was found above, so the whole last-day block
			// depends on textLastDay being non-empty.
			if (cur.getCount() > 0 && textLastDay.getText().toString().length() != 0)
			{
				cur.moveToLast();
				textLastTitle.setText(Db.getString(cur, "title"));
			}
		}
		
		if (textLastDay.getText().toString().length() > 0)
		{
			textLastDayStr.setVisibility(View.VISIBLE);
			textLastDay.setVisibility(View.VISIBLE);
			textLastTitle.setVisibility(View.VISIBLE);
			
			LinearLayout linear = (LinearLayout)findViewById(R.id.select_day_last_layout);
			linear.setVisibility(View.VISIBLE);		
		}
		else
		{
			LinearLayout linear = (LinearLayout)findViewById(R.id.select_day_last_layout);
			linear.setVisibility(View.GONE);
			// With the last-day block hidden, the cycle caption gets extra bottom padding instead.
			mCycleCaption.setPadding(0, StatDBHelper.getDip(this, 5), StatDBHelper.getDip(this, 5), StatDBHelper.getDip(this, 15));
		}
	}
	
	/**
	 * If at this day is checkpoint then load stat_id. 
	 * Otherwise stat_id stays 0.
	 */
	private void initCheckpoint(boolean forceNew)
	{
		mStatId = 0;			
		Cursor cursorExist = dbHelper.getReadableDatabase().rawQuery(
				"select _id from stat " +
				"where (checkpoint = ?)",
		 		new String[] { String.valueOf(mToday) } );
		 if (cursorExist.getCount() > 0)
		 {
		     cursorExist.moveToFirst();
		     mStatId = cursorExist.getInt(cursorExist.getColumnIndex("_id"));
		     mModeNew = false;
		 }
		 cursorExist.close();
	}
	
	/**
	 * Initialize workout
	 * @param position Click Start workout button with proper position. 
	 */
	private void beginWorkout(int position)
	{				
		// Negative positions are ignored.
		if (position < 0)
			return;
		
        if (position > mItems.getCount())
        	return;
        
        mItems.moveToPosition(position);
        
        int dayId = mItems.getInt(mItems.getColumnIndex("_id"));
        SharedPreferences settings = getSharedPreferences("gym-book", MODE_PRIVATE);
        // reset timer info
        settings.edit().putBoolean("TIMER_ACTIVE", false).commit();
        settings.edit().putLong("TIMER_CURRENT", -1).commit();
        
        // If initWorkout shows the license dialog, it returns without loading mExercises, and
        // startWorkout then stops at its null check.
        initWorkout(dayId);
        startWorkout();
	}
	
	private void initWorkout(int id_day)
	{
		// When adding a checkpoint is not allowed, a dialog is shown instead of the workout, and
		// both of its buttons finish this activity.
		if (!dbHelper.isAllowAddCheckpoint())
		{
			new AlertDialog.Builder(this)
			.setTitle(R.string.unlicensed_dialog_title)
			.setMessage(R.string.unregistered_version_checkpoints)
			.setPositiveButton(R.string.buy_button, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// buy
					Intent i = new Intent(Intent.ACTION_VIEW,
							Uri.parse("http://market.android.com/details?id=com.rk.gymstat"));
					startActivity(i);
					finish();
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.show();
			return;
		}
		
		mDayId = id_day;
        // cursor for exercises list
		String strQuery =  
				  "select de._id as _id, de.order_pos as order_pos, e.title as title, e._id as excer_id, e.timer_sec as timer_sec, e.measure as measure, e.comment as comment from days_exercises de "+
				  "inner join excersizes e on e._id = de.exer_id "+
				  "where day_id="+String.valueOf(mDayId)+" order by de.order_pos";
        mExercises = dbHelper.getReadableDatabase().rawQuery(strQuery, null);
	}
	
	private void startWorkout()
	{
		if (mExercises == null)
			return;

		// A day with no exercises shows a toast and closes this screen instead of starting.
		if (mExercises.getCount() == 0)
		{
			Toast.makeText(this, getString(R.string.no_exercises_in_day), Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// Only the first exercise is launched from here, and this activity finishes right after
		// starting WorkoutStartList.
		mIndex = 0;
		mExercises.moveToFirst();	
		showExercise();
		
		finish();
	}
	
	/**
	 * Workout info. Launch new activity with exercise and comment.
	 */			
	private void showExercise()
	{
		// The next row is read and then the cursor steps back, so it stays on the current
		// exercise. On the last row the next title stays "" and the next id stays 0.
		int nextExerciseId = 0;
		String nextExerciseTitle = "";
		if (!mExercises.isLast())
		{
			mExercises.moveToNext();
			nextExerciseTitle = Db.getString(mExercises, "title");
			nextExerciseId = Db.getInt(mExercises, "excer_id");
			mExercises.moveToPrevious();
		}
		
		String title = Db.getString(mExercises, "title");
		String comment = Db.getString(mExercises, "comment");
		int exerciseId = mExercises.getInt(mExercises.getColumnIndex("excer_id"));
		int measure = mExercises.getInt(mExercises.getColumnIndex("measure"));
		int timerSec = mExercises.getInt(mExercises.getColumnIndex("timer_sec"));
		
    	Intent intent = new Intent(this, WorkoutStartList.class);
    	Calendar cal = Calendar.getInstance();
    	intent.putExtra("CURRENT_TIME", cal.getTimeInMillis());
    	intent.putExtra("INDEX",  mIndex);
    	intent.putExtra("EXERCISE_ID", exerciseId);
    	intent.putExtra("EXERCISE_MEASURE", measure);
    	intent.putExtra("EXERCISE_COMMENT", comment);
    	intent.putExtra("TITLE", title);
    	intent.putExtra("TITLE_NEXT", nextExerciseTitle);
    	intent.putExtra("ID_NEXT", nextExerciseId);
    	// Progress is 1-based; the first of five exercises sends 1 and 5.
    	intent.putExtra("CURRENT_PROGRESS", mExercises.getPosition()+1);
    	intent.putExtra("TOTAL_PROGRESS", mExercises.getCount());
    	intent.putExtra("STAT_ID", mStatId);
    	intent.putExtra("DAY_ID", mDayId);
    	intent.putExtra("TODAY", mToday);
    	intent.putExtra("TIMER_SEC", timerSec);
    	intent.putExtra("MODE_NEW", mModeNew);
    	
    	if (mCustomToday == true)
    	{
    		// The flag is sent as the string "1", not as a boolean.
    		intent.putExtra("EDITING", "1");
    	}
    	
        startActivity(intent);
	}
    
	private class DaysAdapter extends BaseAdapter
	{
        /**
         * The adapter reads straight from mItems, and each row is identified only by its list
         * position.
         */
        LayoutInflater mInflater = getLayoutInflater();

		@Override
		public int getCount() {			
			// One row per training day in the current cycle.
			return mItems.getCount();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int start_position, View row, ViewGroup parent) {
			
			if (start_position == -1)
				return null;
			
            // The shared cursor is moved to this row before any column is read.
            mItems.moveToPosition(start_position);
            
            if (row==null) 
            {
                row = mInflater.inflate(R.layout.select_training_day_row, null);
                Preferences.setWhiteViewsStyles(WorkoutController.this, row);
            }
            
            TextView textDayNum = (TextView) row.findViewById(R.id.textViewDayNum);
            TextView textDayTitle = (TextView) row.findViewById(R.id.textViewDayTitle);
            Button button = (Button) row.findViewById(R.id.button_start_workout);
            // The listener is set again on every bind, so a recycled row starts the workout for
            // its new position.
            button.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					beginWorkout(start_position);					
				}
			});
            
            textDayNum.setText(getString(R.string.day) + " " + String.valueOf(start_position+1));
            textDayTitle.setText(Db.getString(mItems, "title"));
        
            {
	            ImageView imageView = (ImageView)row.findViewById(R.id.button_left_icon);
	            // The play icon is set first, so a recycled row never keeps a check mark from
	            // another day.
	            imageView.setImageResource(R.drawable.ic_play);
        	
	            // mStatDays is scanned linearly for this row's day id; a match means the day has
	            // results on the selected date and gets the checked icon.
	            if (mStatDays.moveToFirst() == true)
	            {
	            	long day_id = mItems.getLong(mItems.getColumnIndex("_id"));
	            	while (!mStatDays.isAfterLast()) 
	            	{
	            		if (mStatDays.getInt(mStatDays.getColumnIndex("day_id")) == day_id)
	            		{            			
	            			imageView.setImageResource(R.drawable.checkbox_on);
	            			break;
	            		}
	            		mStatDays.moveToNext();	            		
	            	}
	            }
            }
            
			return(row);
		}
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            
    }
    
    @Override
    protected void onPause() {
        super.onPause();            
    }

    @Override
    protected void onResume() {
    	super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }
    
    /**
     * Shows a single-choice dialog of all cycles sorted by title, with the saved cycle
     * preselected.
     */
    private void selectCycle()
	{
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//cancel
			}
		});
	    
	    int currentCycleId = 0;
	    SharedPreferences prefs = getSharedPreferences("gym-book", MODE_PRIVATE);
    	currentCycleId = prefs.getInt("current-cycle-id", 1);
	    	
	    SQLiteDatabase db = dbHelper.getReadableDatabase();
	    Cursor c = db.query("training_cycle", new String[]{"*"}, 
	        		null, null, null, null, "title");
	        List<CharSequence> items = new LinkedList<CharSequence>();
	        final List<Integer> ids = new LinkedList<Integer>();
	        // Titles and ids are added in cursor order, so the cursor position equals the list
	        // index. If the saved cycle is not found, the first item stays selected.
	        int selectedItem = 0;
	        c.moveToFirst();
	        while (!c.isAfterLast()) 
	        {
	        	items.add(Db.getString(c, "title"));
	        	ids.add(c.getInt(c.getColumnIndex("_id")));
	        	int iid = c.getInt(c.getColumnIndex("_id"));
	        	if (iid == currentCycleId)
	        	{
	        		selectedItem = c.getPosition();
	        	}
	        	c.moveToNext();
	        }	        
	        final SharedPreferences fprefs = prefs;
		    builder.setSingleChoiceItems(items.toArray(new CharSequence[items.size()]), selectedItem, new DialogInterface.OnClickListener() {						
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which < 0)  {
						dialog.cancel();
					}
					else if (which > ids.size()) {
						dialog.cancel();
					} 
					else {
				        // ids runs parallel to items, so the clicked index maps straight to a
				        // cycle id.
				        int tid = ids.get(which);
				        if (mCycleId != tid) {
				        	// update view of dates
				        	// init all items
				        	mCycleId = tid;
				        	//save selected program to preferences
				        	fprefs.edit().putInt("current-cycle-id", mCycleId).commit();
				        	// Running onCreate again rebuilds the day cursor, adapter, captions
				        	// and date state for the new cycle.
				        	onCreate(null);
				        }
						dialog.cancel();
					}
				}
			});
		    builder.show();
		    
		    // The cursor can be closed once the dialog is shown, because its titles and ids were
		    // already copied into the lists.
		    c.close();
	}
    
}
