/*
 * Shows the workout history as a grid with one row per saved checkpoint and one column per visible
 * exercise, and handles adding, opening, editing and deleting checkpoints. On creation it loads
 * the exercises used by the current training cycle, or by every cycle if a preference says so, and
 * initHeader turns them into header views, per-column widths, measure codes and a SQL column
 * fragment that are handed to DataGridAdapter. Buttons and menu items launch editor activities
 * with request codes, and onActivityResult writes their returned extras into the stat and results
 * tables before requerying the adapter cursor. Several paths read the adapter cursor at its
 * current row, which editCheckpoint, setAppTitle and the click handlers set with moveToPosition.
 * Column visibility and the current cycle are kept in the "gym-book" shared preferences.
 */
package com.rk.gymstat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class GymStatActivity extends Activity {

	private DataGridAdapter mDataAdapter;
	private GridView mDataGrid = null;
	/**
	 * Exercises that appear in any training day, limited to the current cycle unless cycles are
	 * ignored, one row per exercise ordered by title; it drives both the column header and the
	 * visibility dialog, whose list indexes match its row positions.
	 */
	private Cursor mExcers=null;
	
	/**
	 * Measure value of each visible exercise column in header order; initHeader clears and refills
	 * it, and this same list object is handed to each new DataGridAdapter.
	 */
	private ArrayList<Integer> cMeasures = new ArrayList<Integer>();
	
	private StatDBHelper dbHelper;
	private Context mContext;
	/**
	 * Current training cycle id, read from the "current-cycle-id" preference with 1 as the
	 * default; selectCycle compares the chosen id against it before switching.
	 */
	private int mCycleId=1;
	/**
	 * This activity, used as the dialog context inside listeners.
	 */
	private Activity self;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Preferences.localize(this);
        setContentView(R.layout.main);
        
		((TextView)findViewById(R.id.view_caption)).setText(R.string.history_title);
		Preferences.setBackground(this, R.id.background_view);
		
		// Vertical and horizontal settings lock the orientation; any other value lets the user
		// rotate freely.
		if (Preferences.getOrientationSetting(this) == Preferences.ORIENTATION_VERTICAL)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
		else if (Preferences.getOrientationSetting(this) == Preferences.ORIENTATION_HORIZONTAL)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		
        // On a fresh start the bundle is null and nothing is restored.
        loadInstanceState(savedInstanceState );
        
        self = this;
        
        mContext = this;
        
        dbHelper = new StatDBHelper(this, "gym_database", null, 
        		30);
        
        SharedPreferences prefs = getSharedPreferences("gym-book", MODE_PRIVATE);
    	// The stored cycle id decides which training days count when cycles are not ignored.
    	mCycleId = prefs.getInt("current-cycle-id", 1);
    	// The group by on e._id collapses the joins so each exercise appears once even when it
    	// belongs to several training days; with cycles ignored days of every cycle count,
    	// otherwise only days whose cycle_id equals mCycleId.
    	if (Preferences.getHistoryIgnoreCycles(this))
    		mExcers = dbHelper.getReadableDatabase().rawQuery("select e.* from excersizes as e inner join days_exercises as de on de.exer_id=e._id "
    				+ "inner join training_days as td on td._id=de.day_id "
    				+ "group by e._id "
    						+ "order by title" , new String[]{});
    	else	
    		mExcers = dbHelper.getReadableDatabase().rawQuery("select e.* from excersizes as e inner join days_exercises as de on de.exer_id=e._id "
        			+ "inner join training_days as td on td._id=de.day_id "
        			+ "where td.cycle_id=? "
        			+ "group by e._id "
        			+ "order by title" , new String[]{String.valueOf(mCycleId)});
        			
        // initHeader has to run after mExcers is open, because it walks that cursor to build the
        // header, widths and measures the adapter is built from.
        ArrayList<Integer> cWidths = new ArrayList<Integer>();
        String cHeaderQuery = initHeader(cWidths);		
        
        mDataAdapter = new DataGridAdapter(this, cHeaderQuery, cWidths, cMeasures, this);
        mDataGrid = (GridView) findViewById(R.id.gridViewCenter);
        mDataGrid.setAdapter(mDataAdapter);
        
        Button btnNew = (Button)findViewById(R.id.btn_new);
        Button btnOpen = (Button)findViewById(R.id.btn_open);
        Button btnRemove = (Button)findViewById(R.id.btn_remove);
                
        btnNew.setOnClickListener(OnBtnAddClick);
        btnOpen.setOnClickListener(OnBtnOpenClick);
        btnRemove.setOnClickListener(OnBtnRemoveClick);
        
        // Each button gets a minimum height of 48 scaled through getDip.
        btnNew.setMinimumHeight(StatDBHelper.getDip(this, 48));
        btnOpen.setMinimumHeight(StatDBHelper.getDip(this, 48));
        btnRemove.setMinimumHeight(StatDBHelper.getDip(this, 48));
        
        TextView cycleHeader = (TextView)findViewById(R.id.history_header_cycle_const);
        if (Preferences.getThemeColor(this).equals("white")) 
        {
        	cycleHeader .setTextColor(Color.parseColor("#ffffff"));
        }
        
	    mDataGrid.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View v,
					int position, long id) {
				
				// A tap on the row already selected acts as the Open button; the first tap only
				// selects the row and shows its date in the title.
				if (mDataAdapter.getSelectedPosition() == position) 
					btnOpen.performClick();
				else
					{
					mDataAdapter.setItemSelected(position);

					setAppTitle(position);
					}
			}
	    	
	    });
	    
	    mDataGrid.setOnItemSelectedListener(new OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> arg0, View v,
					int position, long id) {
				// Keyboard or trackball selection keeps the adapter selection and the title in
				// step with the focused row.
				mDataAdapter.setItemSelected(position);

				setAppTitle(position);

			}

			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
	    	
	    });
	    
    }
    
    /**
     * Rebuilds the columns after the exercise list or visibility changes: requery refreshes
     * mExcers, then a fresh header fragment, widths and measures feed a new adapter that replaces
     * the old one on the grid.
     */
    private void refreshExercises()
    {
		mExcers.requery();
        ArrayList<Integer> cWidths = new ArrayList<Integer>();
        String cHeaderQuery = initHeader(cWidths);		
        
        mDataAdapter = new DataGridAdapter(this, cHeaderQuery, cWidths, cMeasures, this);
        mDataGrid = (GridView) findViewById(R.id.gridViewCenter);
        mDataGrid.setAdapter(mDataAdapter);
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	// Columns are rebuilt whatever the result code.
    	if (requestCode == ACTION_EDIT_EXERCISES) 
    	{
    		refreshExercises();
    	}
    	else
    	{
    	
		// For requests other than the exercise editor, a non-OK result only matters for a workout
		// opened from the menu, which still gets the history reloaded.
		if (resultCode != RESULT_OK) 
		{
			if (requestCode == ID_EDIT_FROM_FINISH) 
			{
				mDataAdapter.mCursor.requery();
				mDataAdapter.notifyDataSetChanged();
			}
		}
		else
		{
		    if (requestCode == ID_ADD) {
		    	
		    	// When the editor returns REFRESH_ONLY the grid is reloaded and the early return
		    	// skips any insert.
		    	if (data.getExtras().containsKey("REFRESH_ONLY")) 
		    	{
		    		mDataAdapter.mCursor.requery();
		    		mDataAdapter.notifyDataSetChanged();
		    		return;
		    	}
		    	
		    	// YEAR arrives as a full year and MONTH as a zero-based Calendar month;
		    	// subtracting 1900 suits the java.util.Date(int,int,int) constructor, so YEAR 2000
		    	// becomes 100 and the Date is local midnight of that day.
		    	int 
		    		day = data.getExtras().getInt("DAY"),
		    		month = data.getExtras().getInt("MONTH"),
		    		year = data.getExtras().getInt("YEAR")-1900;

		    	String date=String.valueOf(day)+"."+String.valueOf(month)+"."+String.valueOf(year);
		    	
		    	ContentValues rows = new ContentValues();
		    	
		    	java.util.Date dt = new java.util.Date(year,month,day);
		    	
		    	// The checkpoint is stored as epoch milliseconds of that midnight, and the
		    	// duplicate removal below matches on exactly this value.
		    	rows.put("checkpoint", dt.getTime());
		    	
		    	// Removes any stat row with exactly the same checkpoint millis, together with its
		    	// rows in results, results_extra and stat_days, before inserting, so adding on a
		    	// day that already has a checkpoint replaces that row.
		    	String oldStat = "stat_id in (select _id from stat where checkpoint=?)";
		    	String[] oldCheckpoint = new String[] { String.valueOf(dt.getTime()) };
		    	mDataAdapter.dbHelper.getWritableDatabase().delete("results", oldStat, oldCheckpoint);
		    	mDataAdapter.dbHelper.getWritableDatabase().delete("results_extra", oldStat, oldCheckpoint);
		    	mDataAdapter.dbHelper.getWritableDatabase().delete("stat_days", oldStat, oldCheckpoint);
		    	mDataAdapter.dbHelper.getWritableDatabase().delete("stat", "checkpoint="+String.valueOf(dt.getTime()), null);
		    	
		    	// The new stat row id becomes the parent key of every results row inserted in the
		    	// loop.
		    	long id_stat = mDataAdapter.dbHelper.getWritableDatabase().insert("stat", null, rows);

		    	// For each exercise id, its weight is stored under "eid=<id>" and its repeats
		    	// under "eid_reps=<id>"; a missing key reads as 0.
		    	int[] eids = data.getExtras().getIntArray("EXERCISE_IDS");
		    			    	
		    	for (int i = 0; i < eids.length; i++) 
		    	{
		    		int eid = eids[i];
		    	
		    		float 
		    			weight = data.getExtras().getFloat("eid="+String.valueOf(eid));
		    	
		    		int
		    			repeats = data.getExtras().getInt("eid_reps="+String.valueOf(eid));
		    		
		    		// The same ContentValues is reused, so clearing it keeps the checkpoint column
		    		// out of each results insert.
		    		rows.clear();
		    		
			    	rows.put("stat_id", id_stat);
			    	rows.put("excer_id", eid);
			    	rows.put("weight", weight);
			    	rows.put("repeats", repeats);
			    	
			    	mDataAdapter.dbHelper.getWritableDatabase().insert("results", null, rows);
			    	
		    	}
		    	mDataAdapter.mCursor.requery();
		    	mDataAdapter.notifyDataSetChanged();

		    } 
		    if (requestCode == ID_EDIT)
		    {
		    	
		    	if (data.getExtras().containsKey("REFRESH_ONLY")) 
		    	{
		    		mDataAdapter.mCursor.requery();
		    		mDataAdapter.notifyDataSetChanged();
		    		return;
		    	}
		    	
		    	int 
		    		day = data.getExtras().getInt("DAY"),
		    		month = data.getExtras().getInt("MONTH"),
		    		year = data.getExtras().getInt("YEAR")-1900;

		    	String date=String.valueOf(day)+"."+String.valueOf(month)+"."+String.valueOf(year);
		    	
		    	ContentValues rows = new ContentValues();
		    	
		    	java.util.Date dt = new java.util.Date(year,month,day);
		    	
		    	rows.put("checkpoint", dt.getTime());
		    	
		    	// The stat id comes from wherever the adapter cursor points; editCheckpoint moved
		    	// it to the edited row before launching, so the cursor must not have moved since.
		    	int id_stat = mDataAdapter.mCursor.getInt(mDataAdapter.mCursor.getColumnIndex("_id"));

		    	// Only the checkpoint date changes on the stat row itself.
		    	mDataAdapter.dbHelper.getWritableDatabase().update("stat", rows, "_ID="+String.valueOf(id_stat), null);

		    	int[] eids = data.getExtras().getIntArray("EXERCISE_IDS");
		    	
		    	for (int i = 0; i < eids.length; i++) 
		    	{
		    		int eid = eids[i];
		    	
		    		float 
		    			weight = data.getExtras().getFloat("eid="+String.valueOf(eid));
		    	
		    		int
		    			repeats = data.getExtras().getInt("eid_reps="+String.valueOf(eid));
		    		
		    		// Each returned exercise replaces its own results row; results of exercises
		    		// not listed in EXERCISE_IDS stay as they were.
		    		mDataAdapter.dbHelper.getWritableDatabase().delete("results", "(stat_id="+id_stat+") and (excer_id="+eid+")", null);
		    		
		    		rows.clear();
		    		
			    	rows.put("stat_id", id_stat);
			    	rows.put("excer_id", eid);
			    	rows.put("weight", weight);
			    	rows.put("repeats", repeats);
			    	
			    	mDataAdapter.dbHelper.getWritableDatabase().insert("results", null, rows);
			    	
		    	}
		    	
		    	mDataAdapter.mCursor.requery();
		    	mDataAdapter.notifyDataSetChanged();
		    }
		    // A workout opened from the menu that finishes OK continues into the checkpoint editor
		    // for the row at HISTORY_POSITION.
		    if (requestCode == ID_EDIT_FROM_FINISH) 
		    {			    	
			    	editCheckpoint(data.getExtras().getInt("HISTORY_POSITION"));		    
		    }
    	}
    	}
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.main_menu, menu);
	    return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.menu_show_chart)
        {
        	startActivity(new Intent(this, ChartActivity.class));
        }
        if (item.getItemId() == R.id.menu_norm)
        {
        	startActivity(new Intent(this, NormActivity.class));
        }       
        if (item.getItemId() == R.id.menu_exit)
        {
        	finish();
        }
        
        if (item.getItemId() == R.id.menu_edit_exercises)
        {
        	Intent createIntent = new Intent(this, EditExercises.class);
        	// Launched for a result so the column header is rebuilt when the exercise editor
        	// closes.
        	startActivityForResult(createIntent, ACTION_EDIT_EXERCISES);
        }        
       
        if (item.getItemId() == R.id.menu_setup_columns)
        {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	
        	builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});
        	
        	// With no exercises there is nothing to list, so no dialog opens.
        	if (!mExcers.moveToFirst()) return false;;
        	
        	final SharedPreferences prefs = getSharedPreferences("gym-book", MODE_PRIVATE);

        	List<String> list = new LinkedList<String>();
        	// flags is indexed by cursor position, which equals the list index because both are
        	// filled in the same pass over mExcers.
        	boolean[] flags = new boolean[mExcers.getCount()];

        	while (!mExcers.isAfterLast())
        	{
        		list.add(Db.getString(mExcers, "title"));
        		
        		int exerciseId = mExcers.getInt(mExcers.getColumnIndex("_id"));
        		
        		// An exercise with no stored flag counts as visible.
        		flags[mExcers.getPosition()] = prefs.getBoolean("exercise-visible-id-"+String.valueOf(exerciseId), true);
        		
        		mExcers.moveToNext();
        	}
        	
        	builder.setMultiChoiceItems(list.toArray(new CharSequence[list.size()]), flags, new DialogInterface.OnMultiChoiceClickListener() {
        		
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					
					// which is a dialog list index; these guards keep moveToPosition inside the
					// cursor before its id is read.
					if (which<0) return;
					if (which>=mExcers.getCount()) return;
					
					mExcers.moveToPosition(which);
					
	        		int exerciseId = mExcers.getInt(mExcers.getColumnIndex("_id"));
	        		
					// Each tick is saved at once, but the columns are rebuilt only when the dialog
					// is confirmed or cancelled.
					prefs.edit().putBoolean("exercise-visible-id-"+String.valueOf(exerciseId), isChecked).commit();
				}
			});
        	
        	builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					refreshExercises();
				}
			});
        	
        	builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				public void onCancel(DialogInterface dialog) {
					refreshExercises();					
				}
			});
            
        	builder.show();
        	
        }
        
        if (item.getItemId() == R.id.menu_history_checkpoint)
        {
        	// Editing needs a selected row; position -1 means none, and a toast asks the user to
        	// pick one.
        	if (mDataAdapter.getCount() == 0) return false;
        	
        	int position = mDataAdapter.getSelectedPosition();

        	if (position<0) {
        		Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_point), Toast.LENGTH_SHORT).show();
        		return false;
        	}
        	
        	editCheckpoint(position);
        	
        	
        }
        
        if (item.getItemId() == R.id.menu_history_workout)
        {
        	if (mDataAdapter.getCount() == 0) return false;
        	
        	int position = mDataAdapter.getSelectedPosition();
        	
        	if (position<0) {
        		Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_point), Toast.LENGTH_SHORT).show();
        		return false;
        	}

        	// The row's checkpoint millis go out as CUSTOM_TODAY, and the request code routes an
        	// OK result back into editCheckpoint.
        	mDataAdapter.mCursor.moveToPosition(position);
	    	long
	    		checkpoint = mDataAdapter.mCursor.getLong(mDataAdapter.mCursor.getColumnIndex("checkpoint"));

        	Intent createIntent = new Intent(getApplicationContext(), WorkoutController.class);
	    	createIntent.putExtra("CUSTOM_TODAY", checkpoint);
	    	startActivityForResult(createIntent, ID_EDIT_FROM_FINISH);
        	
        }
        
        return super.onOptionsItemSelected(item);
    }
        
    /**
     * Rebuilds the header row and returns the select-list fragment for the visible exercise
     * columns, filling cWidths and cMeasures in the same order as its subqueries. Two fixed
     * headers come first, checkpoint at 96 and training day at 70 wide, then one header per
     * visible exercise in mExcers order. Example: visible exercises with ids 3 and 7 give two
     * correlated subqueries joined by ", " plus two widths and two measures; with none visible the
     * result is an empty string.
     */
    private String initHeader(ArrayList<Integer> cWidths)
    {

       	LinearLayout top_line = (LinearLayout) findViewById(R.id.top_row);
    	// Clearing first matters because refreshExercises calls this again on the same layout.
    	top_line.removeAllViews();
    	
		String rez = "";
	    
		TextView tvCheckpoint = new TextView(this);
		tvCheckpoint.setText(R.string.checkpoint);
		tvCheckpoint.setGravity(Gravity.CENTER_VERTICAL);
		tvCheckpoint.setTextAppearance(this, R.style.stat_item_header);
		top_line.addView(tvCheckpoint, new LinearLayout.LayoutParams(getDip(96), getDip(30)));

		TextView tvDay = new TextView(this);
		tvDay.setText(R.string.training_day);
		tvDay.setGravity(Gravity.CENTER_VERTICAL);
		tvDay.setTextAppearance(this, R.style.stat_item_header);
		top_line.addView(tvDay, new LinearLayout.LayoutParams(getDip(70), getDip(30)));

		boolean whiteTheme = false;
		
	    if (Preferences.getThemeColor(this).equals("white"))
	    {
	    	tvDay.setTextColor(Color.parseColor("#000000"));
	    	tvCheckpoint.setTextColor(Color.parseColor("#000000")); 
	    	whiteTheme = true;
	    }
	    
		SharedPreferences prefs = getSharedPreferences("gym-book", MODE_PRIVATE);
		
	    // cMeasures is shared with the adapter, so it is emptied here and refilled in step with
	    // cWidths.
	    cMeasures.clear();
	    mExcers.moveToFirst();
	    
    	// Each exercise header is held between 50 and 130, converted with getDip.
    	int MIN_HEAD_WIDTH = getDip(50);
	    int MAX_HEAD_WIDTH = getDip(130);
	    
	    while (!mExcers.isAfterLast())
	    {
       		int eid = mExcers.getInt(mExcers.getColumnIndex("_id"));
       		boolean visible = prefs.getBoolean("exercise-visible-id-"+String.valueOf(eid), true);
	    	
       		// A hidden exercise gets no header, width, measure or subquery, which keeps all four
       		// in step.
       		if (!visible) 
       		{
       			mExcers.moveToNext();
       			continue;
       		}
       		
	    	String excerId = Db.getString(mExcers, "_id");
	    	String excerTitle = Db.getString(mExcers,"title");
	    	
	    	   TextView tvTest = new TextView(this);
	    	   tvTest.setGravity(Gravity.CENTER);
	    	   tvTest.setTextAppearance(this, R.style.stat_item_header);
	    	   tvTest.setMinWidth(MIN_HEAD_WIDTH);
	    	   tvTest.setMaxWidth(MAX_HEAD_WIDTH);
	   		   tvTest.setEllipsize(TextUtils.TruncateAt.END);
	   		   tvTest.setPadding(getDip(10), 0, getDip(10), 0);
			   tvTest.setText(excerTitle);
			   
			   Rect bounds = new Rect();
			   tvTest.getPaint().getTextBounds(excerTitle, 0, excerTitle.length(), bounds);
			   int textWidth = bounds.width();
			   
			   if (whiteTheme) tvTest.setTextColor(Color.parseColor("#000000"));
			   
			   top_line.addView(tvTest,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,	getDip(30)));
	    	   
			   // Each subquery yields "weight|repeats" for this exercise at the row's stat, with
			   // weight rounded to one decimal and a null part shown as empty text: weight 52.5
			   // with 8 repeats gives "52.5|8", and with no results row the column is NULL.
			   rez += "(select ifnull(ROUND(r.weight,1),'')||'|'||ifnull(r.repeats,'') from results r where (r.excer_id="+ excerId +") and (r.stat_id=stat._id) ), ";

			   // The measured width, after min width, max width and padding apply, is divided by
			   // density to give dp: 180 px at density 2.0 becomes 90.
			   tvTest.measure(textWidth, 0);
			   int measuredWidth = tvTest.getMeasuredWidth();
			   int cwidth = (int)(measuredWidth / getResources().getDisplayMetrics().density);
			   
			   int excerMeasure = mExcers.getInt(mExcers.getColumnIndex("measure"));
			   
			   cMeasures.add(excerMeasure);
	    	   cWidths.add(cwidth);
	    	   
	    	   mExcers.moveToNext();
	    }
	    
	    // Cuts the trailing ", " left after the last subquery.
	    if (rez.length()>2) 
	    	return rez.substring(0, rez.length()-2);
	    else
	    	return rez;
    }

    /**
     * Moves the adapter cursor to the row and appends its checkpoint to the app name in the title
     * as weekday, two-digit day, short month and four-digit year; because it moves the shared
     * cursor, later cursor reads see this row.
     */
    private void setAppTitle(int position)
    {
    	mDataAdapter.mCursor.moveToPosition(position);
    	long
    		checkpoint = mDataAdapter.mCursor.getLong(mDataAdapter.mCursor.getColumnIndex("checkpoint"));

    	Calendar cal = Calendar.getInstance();
	    cal.setTime(new Date(checkpoint));
		
		String dateString;
	    
	    DateFormat df = new DateFormat();
		dateString = (String)df.format("E, dd MMM yyyy", checkpoint);
    	
		setTitle(getResources().getString(R.string.app_name) + " (" + dateString+ ")");
    }
    
    /**
     * Treats the argument as scaled pixels and returns device pixels from the display metrics,
     * truncated; at a scale factor of 2.0, getDip(48) gives 96.
     */
    public int getDip(int pixels) { 
		Resources r = getResources(); 
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, pixels, r.getDisplayMetrics()); 
	} 
    
	/**
	 * Request codes that onActivityResult uses to tell the launched editors apart.
	 */
	private final static int ID_ADD=0;
	private final static int ID_EDIT=1;
	private final static int ID_EDIT_FROM_FINISH=2;
	private static final int ACTION_EDIT_EXERCISES = 3;
	private static final int ACTION_SETUP_COLUMNS = 4;
	
	/**
	 * Opens the checkpoint editor for a grid row, packing DAY, zero-based MONTH, YEAR,
	 * EXERCISE_IDS, per-exercise "eid=" and "eid_reps=" values and self_weight in the shape the
	 * ID_EDIT branch of onActivityResult reads back. It leaves the adapter cursor on that row,
	 * which the ID_EDIT result handling relies on.
	 */
	private void editCheckpoint(int position)
	{

		if (mDataAdapter.getCount() == 0) return;
    	if (position<0) {
    		Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_point), Toast.LENGTH_SHORT).show();
    		return;
    	}
    	
    	mDataAdapter.mCursor.moveToPosition(position);
    	
    	int
    		stat_id = mDataAdapter.mCursor.getInt(mDataAdapter.mCursor.getColumnIndex("_id"));
    	
    	long
    		chp = mDataAdapter.mCursor.getLong(mDataAdapter.mCursor.getColumnIndex("checkpoint"));
    		
    	Intent createIntent = new Intent(getApplicationContext(), EditStatActivity.class);
    	
    	Calendar cal = Calendar.getInstance();
	    cal.setTimeInMillis(chp);
		
		int day=cal.get(Calendar.DATE);
		int month=cal.get(Calendar.MONTH);
		int year=cal.get(Calendar.YEAR);
		
    	createIntent.putExtra("DAY", day);
    	createIntent.putExtra("MONTH", month);
    	createIntent.putExtra("YEAR", year);
    	
    	// Only results rows of this stat are read, and their order sets the order of EXERCISE_IDS.
    	Cursor c = dbHelper.getWritableDatabase().query("results", new String[]{"stat_id", "excer_id", "weight", "repeats"}, 
    			"stat_id="+String.valueOf(stat_id), null, null, null, null);
    	
    	// The array is sized from the row count, so each row fills exactly one slot.
    	int[] exers = new int[c.getCount()];
    	int i=0;
    	
    	c.moveToFirst();
    	while (!c.isAfterLast())
    	{
    		
    		int
				eid = c.getInt(c.getColumnIndex("excer_id"));
    		
    		exers[i] = eid;
    		i++;
    		
			float
				weight = c.getFloat(c.getColumnIndex("weight"));
    		
			int
				repeats = c.getInt(c.getColumnIndex("repeats"));
    		
			createIntent.putExtra("eid="+String.valueOf(eid), weight);
			createIntent.putExtra("eid_reps="+String.valueOf(eid), repeats);
    		
    		c.moveToNext();
    	}
    	
    	createIntent.putExtra("EXERCISE_IDS", exers);
    	
    	c.close();
    	
    	// self_weight is read from the grid row, so the adapter cursor must still be at position
    	// here.
    	createIntent.putExtra("self_weight", Db.getString(mDataAdapter.mCursor, "self_weight"));
    	
    	startActivityForResult(createIntent, ID_EDIT);
	}
	
	/**
	 * Starts a new checkpoint for today unless the database helper allows no more checkpoints;
	 * then a dialog offers a store page or cancel, and both choices close this activity.
	 */
	private OnClickListener OnBtnAddClick = new View.OnClickListener() {
		
		public void onClick(View v) {
					
			
			if (!dbHelper.isAllowAddCheckpoint())
			{
				new AlertDialog.Builder(mContext)
	       		.setTitle(R.string.unlicensed_dialog_title)
	       		.setMessage(R.string.unregistered_version_checkpoints)
	       		.setPositiveButton(R.string.buy_button, new DialogInterface.OnClickListener() {

	    			
	    			public void onClick(DialogInterface dialog, int which) {

	    				
	    				Intent intent = new Intent(Intent.ACTION_VIEW, 

	    	                       Uri.parse("http://market.android.com/details?id=com.rk.gymstat")); 
	    	    	
	    	    	startActivity(intent);

	    	    	finish();

	    			}
	    		})
	    		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

	    			
	    			public void onClick(DialogInterface dialog, int which) {

	    				
	    				finish();
	    			}
	    		})
	    		.show();	
				
				
				return;
			}
			
	    	// Today's day, zero-based month and full year are the values the editor opens with;
	    	// the ID_ADD branch turns its answer into a stat row.
	    	Intent createIntent = new Intent(getApplicationContext(), EditStatActivity.class);
	    	Calendar cal = Calendar.getInstance();
	    	
    		int day=cal.get(Calendar.DATE);
    		int month=cal.get(Calendar.MONTH);
    		int year=cal.get(Calendar.YEAR);
    		
	    	createIntent.putExtra("DAY", day);
	    	createIntent.putExtra("MONTH", month);
	    	createIntent.putExtra("YEAR", year);
	    	startActivityForResult(createIntent, ID_ADD);
	    	
		}
	};
	
	/**
	 * Opens the history of the selected checkpoint's training day. The days linked through
	 * stat_days are read, limited to the current cycle unless history ignores cycles: one day
	 * opens WorkoutDayHistory directly, several show a chooser, and none falls back to the
	 * checkpoint editor.
	 */
	private OnClickListener OnBtnOpenClick = new View.OnClickListener() {
		
		public void onClick(View v) {
						
			if (mDataAdapter.getCount() == 0) return;
			
	    	int position = mDataAdapter.getSelectedPosition();
	    	if (position<0) {
	    		Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_point), Toast.LENGTH_SHORT).show();
	    		return;
	    	}
	    	
	    	mDataAdapter.mCursor.moveToPosition(position);
	    	int
	    		statId = mDataAdapter.mCursor.getInt(mDataAdapter.mCursor.getColumnIndex("_id"));
	    	
	    	long
	    		checkpoint = mDataAdapter.mCursor.getLong(mDataAdapter.mCursor.getColumnIndex("checkpoint"));
	    	
	    	SharedPreferences prefs = getSharedPreferences("gym-book", MODE_PRIVATE);
	    	
			// c is final because the chooser's listener reads it after this method returns, so it
			// stays open while the dialog is shown.
			final Cursor c;
	    	
			if (Preferences.getHistoryIgnoreCycles(GymStatActivity.this))
				c = dbHelper.getReadableDatabase().rawQuery("select day_id, td.title, td.order_index from stat_days sd inner join training_days td on td._id=day_id where (stat_id=?) order by sd._id", new String[]{String.valueOf(statId)});		        		
			else {
				int cycleId = prefs.getInt("current-cycle-id", 1);
				c = dbHelper.getReadableDatabase().rawQuery("select day_id, td.title, td.order_index from stat_days sd inner join training_days td on td._id=day_id where (stat_id=?) and (td.cycle_id=?) order by sd._id", new String[]{String.valueOf(statId), String.valueOf(cycleId)});		        		
			}
			
			if (c.moveToFirst()) 
			{

				if (c.getCount()==1) 
				{
	    			int 
	    				dayId = c.getInt(c.getColumnIndex("day_id"));
	    			
		    		Intent createIntent = new Intent(mContext, WorkoutDayHistory.class);
	    		    	
		    		createIntent.putExtra("CHECKPOINT", checkpoint);
		    		createIntent.putExtra("STAT_ID", statId);
		    		createIntent.putExtra("DAY_ID", dayId);
		    		createIntent.putExtra("HISTORY_POSITION", -1);
		    		
		    		startActivity(createIntent);
		    		
		    		c.close();
	    		
		    		return;
	    		}
				
	    		if (c.getCount()>1) 
	    		{
	    			AlertDialog.Builder builder = new AlertDialog.Builder(GymStatActivity.this);
	    			builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
	    			
	    				
	    				public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
	    			
	    			builder.setTitle(getString(R.string.select_training_day));
	    			
	    			List<String> dt = new ArrayList<String>();
	    			c.moveToFirst();
	    			while (!c.isAfterLast())
	    			{
	    				String title = Db.getString(c, "title");
	    				int order = Db.getInt(c, "order_index");
	    				// Labels are one-based: order_index 0 gives the localized word for day
	    				// followed by " 1: " and the title.
	    				String day = getString(R.string.day)+ " "+ String.valueOf(order+1) +": "+title;
	    				dt.add(day);
	    				c.moveToNext();
	    			}
	    			
	    			builder.setItems(dt.toArray(new CharSequence[dt.size()]), new DialogInterface.OnClickListener() 
	    			{

	    				
	    				public void onClick(DialogInterface dialog, int which) {
							
	    					dialog.dismiss();
	    					
	    					// which is the chooser index and matches the cursor row, because the
	    					// labels were built in cursor order.
	    					if (c.moveToPosition(which)) 
	    					{

	    		    			int 
	    		    				dayId = c.getInt(c.getColumnIndex("day_id"));
	    		    			
	    			    		Intent createIntent = new Intent(mContext, WorkoutDayHistory.class);
	    		    		    	
	    			    		createIntent.putExtra("CHECKPOINT", checkpoint);
	    			    		createIntent.putExtra("STAT_ID", statId);
	    			    		createIntent.putExtra("DAY_ID", dayId);
	    			    		createIntent.putExtra("HISTORY_POSITION", -1);
	    			    		
	    			    		startActivity(createIntent);
	    			    		
	    			    		c.close();
	    		    		
	    			    		return;	
	    					}
	    					
						}
					});
	    			
	    			builder.show();
	    			return;
	    		}
			}
	        	
			// Reached when no linked training day matches, so the selected checkpoint opens in the
			// editor instead.
			editCheckpoint(position);
	    	      	
		}
	};
		
	/**
	 * Asks for confirmation before deleting the selected checkpoint, naming it by its date.
	 */
	private OnClickListener OnBtnRemoveClick = new View.OnClickListener() {
		
		public void onClick(View v) {

			if (mDataAdapter.getCount() == 0) return;
			
	    	int position = mDataAdapter.getSelectedPosition();
	    	
	    	if (position<0) {
	    		Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_point), Toast.LENGTH_SHORT).show();
	    		return;
	    	}
	    	
	    	mDataAdapter.mCursor.moveToPosition(position);
	    	
	    	int id = mDataAdapter.mCursor.getInt(mDataAdapter.mCursor.getColumnIndex("_id"));
	    	
	    	java.util.Date 
	    		checkpoint = new java.util.Date(mDataAdapter.mCursor.getLong(mDataAdapter.mCursor.getColumnIndex("checkpoint")));
		    
	    	Calendar cal = Calendar.getInstance();
		    cal.setTime(checkpoint);
			
			int day=cal.get(Calendar.DATE);
			int month=cal.get(Calendar.MONTH);
			int year=cal.get(Calendar.YEAR);
			
			// Day and month are zero-padded and the month made one-based: day 5 in Calendar month
			// 2 gives "05.03." followed by the year.
			String strdate = String.valueOf(day);
			
			if (strdate.length()<2) 
				strdate = "0"+strdate;

			String month_str = String.valueOf(month+1);
			
			if (month_str.length()<2) 
				month_str = "0"+month_str;
			strdate += "."+month_str+"."+String.valueOf(year);
			
	    	// Copied into a final local so the confirm listener can use it later.
	    	final int statId = id;
		    
	    AlertDialog.Builder builder = new AlertDialog.Builder(self);
	    builder.setTitle(getResources().getString(R.string.delete_checkpoint));
	    builder.setMessage(getResources().getString(R.string.delete_checkpoint_confirm) + " " + strdate + "?");
	    builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
	    
	    builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
		    	// Child rows in results, results_extra and stat_days are removed along with the
		    	// stat row; afterwards the grid reloads and the selection is cleared with -1.
		    	mDataAdapter.dbHelper.getWritableDatabase().delete("results", "stat_id="+statId, null);
		    	mDataAdapter.dbHelper.getWritableDatabase().delete("results_extra", "stat_id="+statId, null);
		    	mDataAdapter.dbHelper.getWritableDatabase().delete("stat", "_ID="+statId, null);
		    	mDataAdapter.dbHelper.getWritableDatabase().delete("stat_days", "stat_id="+statId, null);
		    	
		    	mDataAdapter.mCursor.requery();
		    	mDataAdapter.notifyDataSetChanged();
		    	mDataAdapter.setItemSelected(-1);
			}
		});
	    
	    builder.show();
		}
	};
	
	@Override
	protected void onResume() {
			
		super.onResume();
		
	}
	
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        loadInstanceState(savedInstanceState);
	  }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        
    	// Stores the adapter cursor's current row index under "position".
    	outState.putInt("position", mDataAdapter.mCursor.getPosition());
        
    	super.onSaveInstanceState(outState);
    }
    
    /**
     * Puts the adapter cursor back at the saved row; any exception from that move is ignored,
     * leaving the cursor where it was.
     */
    private void loadInstanceState(Bundle savedInstanceState) {
    	
        if (savedInstanceState == null) return;
        
        int position = savedInstanceState.getInt("position");
        
        try {
        	mDataAdapter.mCursor.moveToPosition(position);
		} catch (Exception e) {
		}
        
    }

	/**
	 * Public with a View parameter so a layout can bind it as a click handler; it only opens the
	 * cycle chooser.
	 */
	public void onSelectCycleClick(View v)
	{
		selectCycle();
    }
	
	/**
	 * Lists training cycles by title in a single-choice dialog with the current cycle checked,
	 * falling back to the first entry when the stored id is not found.
	 */
	private void selectCycle()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(GymStatActivity.this);
    	
    	builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
					
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
    	
    	int cycleSelectedIndex=0;

    	SharedPreferences prefs = getSharedPreferences("gym-book", MODE_PRIVATE);

    	int cycleId = prefs.getInt("current-cycle-id", 1);
      	
    	Cursor records = dbHelper.getReadableDatabase().query("training_cycle", 
    			new String[]{"*"}, null, null, null, null, "title");
    	
    	List<String> list = new LinkedList<String>();
    	List<Integer> ids = new LinkedList<Integer>();

    	records.moveToFirst();
    	while (!records.isAfterLast())
    	{
    		list.add(Db.getString(records, "title"));
    		ids.add(records.getInt(records.getColumnIndex("_id")));
    		
    		if (records.getInt(records.getColumnIndex("_id")) == cycleId)
    			cycleSelectedIndex = records.getPosition();
    		
    		records.moveToNext();
    	}

    	
    	builder.setSingleChoiceItems(list.toArray(new CharSequence[list.size()]), cycleSelectedIndex, new DialogInterface.OnClickListener() {
    		
			public void onClick(DialogInterface dialog, int which) {

				
				if (which<0) 
				{
					dialog.cancel();
					return;
				}
				
				if (which>ids.size()) 
				{
					dialog.cancel();
					return;
				}
				
				// which indexes ids, filled in the same order as the labels.
				int cycleId = ids.get(which);
					
				// A different cycle is saved and onCreate reruns with no saved state, which
				// rereads current-cycle-id, requeries the exercises and rebuilds the grid; picking
				// the current one only closes the dialog.
				if (mCycleId != cycleId)
				{
				    mCycleId = cycleId;
				    prefs.edit().putInt("current-cycle-id", mCycleId).commit();
					
			    	onCreate(null);
				}
				
				dialog.cancel();
			}
		});
    	
    	builder.show();
    	// Labels and ids were already copied into the lists, so closing records after show leaves
    	// the dialog's items intact.
    	records.close();
	}

}
