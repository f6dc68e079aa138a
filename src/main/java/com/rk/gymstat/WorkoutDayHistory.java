/*
 * Shows one recorded workout day without live editing of the layout. onCreate reads the workout
 * id, day id and date from the launching intent and calls setDayTitle to build the heading. It
 * then calls load, which walks the day's exercises in exercise_position order and calls
 * loadExerciseResult for each one; that adds a title row, a header and one row per set through
 * addRepeatToTable, and loadDayComment finally adds the day's comment. While building the views,
 * these methods also append to the shared day_as_text string, which the options menu copies to the
 * clipboard or sends out. Long-pressing a set opens doEditSet's dialog; saving updates that
 * results_extra row, clears the views and the text, and reruns setDayTitle then load so both match
 * the database again.
 */
package com.rk.gymstat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

public class WorkoutDayHistory extends Activity {
	
	/**
	 * Opened in onCreate before any query runs, because setDayTitle, load and every helper below
	 * read through it.
	 */
	private StatDBHelper mDatabase;
	private int mStatId;
	private int mDayId;
	private long mCheckpoint;
	/**
	 * Not used here except to be passed on unchanged to WorkoutFinish in onShowFinallyView.
	 */
	private int mHistoryPosition; 
	private int mCycleId;	
	
	/**
	 * Ids that onOptionsItemSelected compares against, so the three values must stay distinct.
	 */
	private static int MENU_ID_SHOW_FINALLY = 1;
	private static int MENU_ID_COPY_TO_CLIPBOARD = 2;
	private static int MENU_ID_SEND_AS = 3;	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Preferences.localize(this);
		setContentView(R.layout.workout_day_history);
		
		// The stored preference decides the orientation: portrait, landscape, or left to the user
		// for any other value.
		if(Preferences.getOrientationSetting(this) == Preferences.ORIENTATION_VERTICAL) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else if(Preferences.getOrientationSetting(this) == Preferences.ORIENTATION_HORIZONTAL) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		}		
		
		TextView tv;
		
		tv = (TextView) findViewById(R.id.view_caption);
		if(tv != null) tv.setText(R.string.history_title);		
		Preferences.setBackground(this, R.id.background_view);
		
		// getExtras() is dereferenced directly, so the launching intent must carry an extras
		// bundle; missing int keys read as 0, and a stat id of 0 makes getRepalacedExerciseId skip
		// its lookup.
		mCheckpoint = getIntent().getExtras().getLong("CHECKPOINT");
		mStatId = getIntent().getExtras().getInt("STAT_ID");
		mDayId = getIntent().getExtras().getInt("DAY_ID");	
		mHistoryPosition = getIntent().getExtras().getInt("HISTORY_POSITION");	
		
		getSharedPreferences("gym-book", MODE_PRIVATE).getInt("current-cycle-id", 1);		
		
		    // Must exist before setDayTitle and load, since both query it immediately.
		    mDatabase = new StatDBHelper(this, "gym_database", null, StatDBHelper.DATABASE_VERSION);
		    
		    // Runs before load so that day_as_text begins with the heading and the exercises
		    // follow it.
		    setDayTitle(tv);
		       
		    load();
	}
	
	// Plain-text copy of the shown workout, used for clipboard and sharing
	private String day_as_text = "";
	/**
	 * Reads the day's title and, when the history-ignore-cycles preference is on, its cycle title,
	 * then writes a heading such as "Legs, <date>, monday (Mass)". The passed TextView is replaced
	 * by its own lookup of workoutHistoryTitle, which is why saveRepeatEdited can pass null.
	 */
	private void setDayTitle(TextView tv) {
		String subcycle_title = "";
		String day_title = "";
		
		Cursor c;
		c = mDatabase.getReadableDatabase().rawQuery("select * from training_days where _id=?", 
	    		new String[]{
					String.valueOf(mDayId)
	    		});
		
		if(c.moveToFirst()) {
			day_title = Db.getString(c, "title");
			
			if(Preferences.getHistoryIgnoreCycles(this)==true) {
				Cursor c2 = mDatabase.getReadableDatabase().rawQuery("select title from training_cycle where _id=?", 
			    		new String[]{
							String.valueOf(Db.getInt(c, "cycle_id"))
			    		});				
				if(c2.moveToFirst()) {
					subcycle_title = Db.getString(c2, "title");
					// An empty cycle title leaves subcycle_title empty, so no bare "()" appears in
					// the heading.
					if(subcycle_title.length()>0) subcycle_title = " (" + subcycle_title + ")";
				}
				c2.close();
			}			
		}
		c.close();
		
		tv = (TextView) findViewById(R.id.workoutHistoryTitle);
		String day_of_the_week = StatDBHelper.getDayOfTheWeek(this, mCheckpoint);
		// day_as_text is empty on the first call and is reset to "" by saveRepeatEdited before any
		// later call, so the heading always starts the text.
		String s = day_as_text + day_title + ", " 
				+ StatDBHelper.getNormalDateString(this, mCheckpoint)
				+ ", " + day_of_the_week.toLowerCase()
				+ subcycle_title;
		
		tv.setText(s); 
		// Two newlines separate the heading from the first numbered exercise in the copied text.
		day_as_text += s + "\n\n";
	}
	
	/**
	 * Lists each exercise recorded for this day and workout, substituting any replacement
	 * exercise, and hands each one to loadExerciseResult with a running 1-based number.
	 */
	private void load() {			
		int position = 0;
		
		Cursor c;
		
		// group by excer_id yields one row per distinct exercise, and ordering by
		// exercise_position keeps the planned sequence; the ids are ints, so they are concatenated
		// straight into the SQL.
		String query = new String("select * from results_extra where " 
	       		 		+ "(day_id = " + String.valueOf(mDayId) + ") and (stat_id = "
	       		 		+ String.valueOf(mStatId) + ") group by excer_id order by exercise_position"); 
        
        c = mDatabase.getReadableDatabase().rawQuery(query, null);
        
        if(c.moveToFirst()) {
        	while(c.isAfterLast() == false) {
        		int excer_id = Db.getInt(c, "excer_id");
        		
        		Cursor c2 = mDatabase.getReadableDatabase().query("excersizes", 
        				new String[] { "*" }, 
        				"_id=?", 
        				new String[] {
        					String.valueOf(excer_id)
        				}, 
        				null, 
        				null, 
        				null);
        		
        		if(c2.moveToFirst()) {
        			String title = Db.getString(c2, "title");
        			
        			// An exercise may have been replaced by another one for this workout
        			int new_excer_id = getRepalacedExerciseId(position);
        			int measure = Db.getInt(c2, "measure");
        			
        			// A value below 1, including the -1 returned when no replacement exists, means
        			// the original exercise's own id is used.
        			if(new_excer_id < 1) {
        				new_excer_id = Db.getInt(c2, "_id");
        			}
        			else {
        				Cursor c3 = mDatabase.getReadableDatabase().query("excersizes", 
			    				new String[] { 
        							"title", 
        							"measure", 
        							"comment"}, 
			    				"_id=?", 
			    				new String[] {
			    					String.valueOf(new_excer_id)
			    				}, 
			    				null, 
			    				null, 
			    				null);
        				
        				// If the replacement row is missing, the original title and measure stay,
        				// but new_excer_id still selects the replacement's results.
        				if(c3.moveToFirst()) {
        					measure = c3.getInt(c3.getColumnIndex("measure"));
        					title = c3.getString(c3.getColumnIndex("title"));
        				}
        				
        				c3.close();
        			}

					// Only exercises whose row exists advance the counter, so the displayed
					// numbers run 1, 2, 3 without gaps.
					position++;
        			
        			// The order argument is always 0 here, so only results stored with
        			// exercise_order 0 are shown.
        			loadExerciseResult(new_excer_id, measure, 0, title, position);
        		}
        		
        		c2.close();		
        		
        		c.moveToNext();
        	}
        }
	    
        c.close();
        
    	// Runs after every exercise, so the comment ends both the view list and day_as_text.
    	loadDayComment();
	}	

	/**
	 * Adds one exercise block to lay_fixed_rows2: a bold title row, a header labelled by the
	 * measure type, then a row per stored set, while appending the same data to day_as_text.
	 */
	private void loadExerciseResult(int final_exercise_id, int measure, int order, String title, int position) {		
		Cursor c;		
       
		LayoutInflater vi = getLayoutInflater();		
		View vl = null;		
		
		// Minutes, distance and repeats get a single-column header, and distance-and-time gets a
		// two-column one; any other measure falls through to the two-column weight header below.
		if(measure == StatDBHelper.EXCER_MEASURE_MINUTES) {
			vl = vi.inflate(R.layout.header_fixed_row_single, null);
			TextView tv = (TextView) vl.findViewById(R.id.edit_state_exercise_label_hint);			
				tv.setText(R.string.time_minutes);
		}
		else if(measure == StatDBHelper.EXCER_MEASURE_DISTANCE) {
			vl = vi.inflate(R.layout.header_fixed_row_single, null);
			TextView tv = (TextView) vl.findViewById(R.id.edit_state_exercise_label_hint);			
			tv.setText(getString(R.string.distance_str) + ", " + Preferences.getDistanceMeasure(this, false));
		}	
		else if(measure == StatDBHelper.EXCER_MEASURE_DISTANCE_AND_TIME) {
			vl = vi.inflate(R.layout.header_fixed_row_pair, null);
			TextView tv = (TextView) vl.findViewById(R.id.edit_state_exercise_label_hint);			
			tv.setText(getString(R.string.distance_str) + " " + Preferences.getDistanceMeasure(this, false));			
			
			tv = (TextView) vl.findViewById(R.id.edit_state_exercise_label_hint2);
			tv.setText(R.string.min_short);			
		}			
		else if(measure == StatDBHelper.EXCER_MEASURE_REPEATS) {
			vl = vi.inflate(R.layout.header_fixed_row_single, null);
			TextView tv = (TextView) vl.findViewById(R.id.edit_state_exercise_label_hint);			
				tv.setText(R.string.repeats_hint);
		}
		
		if(vl == null) {
			vl = vi.inflate(R.layout.header_fixed_row_pair, null);	
			TextView tv = (TextView) vl.findViewById(R.id.edit_state_exercise_label_hint);			
			tv.setText(Preferences.getWeightMeasure(this, false));
		}
		
	    // Selects this exercise's sets for the day and workout, ordered by _id so that sets appear
	    // in the order they were recorded.
	    c = mDatabase.getReadableDatabase().query("results_extra",
	    		new String[]{"_id", "*"},
	    		"stat_id" + "=" + String.valueOf(mStatId) + " and " 
	    			+ "excer_id" + "=" + String.valueOf(final_exercise_id) + " and " 
	    			+ "day_id" + "=" + String.valueOf(mDayId) + " and "
	    			+ "exercise_order" + "=" + String.valueOf(order),
	    		null,
	    		null,
	    		null,
	    		"_id");
	    
	    final LinearLayout l = (LinearLayout) findViewById(R.id.lay_fixed_rows2);
	    final View v = vl;	    
	    Preferences.setWhiteViewsStyles(this, v); 
	    
	           
	    mDatabase.getReadableDatabase().rawQuery("select sd.stat_id as stat_id, s.checkpoint as checkpoint from stat_days as sd " 
        		+ "inner join stat as s on s._id = sd.stat_id where (day_id=?) and (stat_id=?)"
        		+ "order by s.checkpoint",
        		new String[] {
        			String.valueOf(mDayId),
        			String.valueOf(mStatId),
        		}).close();    
	    
	    vi = getLayoutInflater();
	    // The title row is added before the header v, so each block reads title, header, sets.
	    final LinearLayout l2 = (LinearLayout) vi.inflate(R.layout.left_imaged_row_string, null);
	    TextView tv = (TextView) l2.findViewById(R.id.imagedRowText);
	    tv.setText(title);
	    Preferences.setWhiteViewsStyles(this, l2);
	    tv.setTypeface(null, Typeface.BOLD);
	    
	    // Appends a line such as "2) Squat" to the text copy.
	    day_as_text += String.valueOf(position) + ") ";
	    
	    day_as_text += title + "\n";
	    
	    l.addView(l2, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	    
	    int pd = StatDBHelper.getDip(this, 4);
	    
	    l2.setPadding(0, pd, 0, 0);	    
	    
	    l.addView(v, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	    	    
	    // Set numbers start at 1 within each exercise.
	    int pos = 1;
	    
	    c.moveToFirst();
	    while(c.isAfterLast() == false) {	  
           
           final int set_id = Db.getInt(c, "_id");	 
           	String weight = String.valueOf(c.getFloat(c.getColumnIndex("weight")));
                   	                    
	   		// getInt always yields digits, so reps is never empty and addRepeatToTable shows it
	   		// whenever the row layout has a reps field.
	   		String reps = String.valueOf(c.getInt(c.getColumnIndex("repeats")));
	   	                    
	   		float f = c.getFloat(c.getColumnIndex("weight"));
	   		// Whole weights drop the fraction: 60.0 becomes "60", while 62.5 stays "62.5".
	   		if(f%(float)1.0 == 0.0) {
	   			weight = String.valueOf((int)f);
	   		}	   		
	   	    		   		
	    	addRepeatToTable(set_id,
	    			pos, 
	    			l, 
	        		weight,
	        		reps,
	        		measure,
	        		title,
	        		final_exercise_id);	            	
            
	        c.moveToNext();
	        pos++;
        }
	    c.close();	
	    
	    day_as_text += "\n";
	    
	    // pos still being 1 means the loop added no sets, so the header gets 8dp of bottom padding
	    // instead.
	    if(pos==1) {
	    	pd = StatDBHelper.getDip(this, 8);
	    	v.setPadding(0, 0, 0, pd);
	    }
	}
	
	/**
	 * Inflates one set row, fills in the set number, weight and reps, adds it to l and appends
	 * "weight x reps" plus two tabs to day_as_text. It also attaches a long-press menu whose Edit
	 * item opens doEditSet for this set.
	 */
	private void addRepeatToTable(final int set_id,
								  int pos,
								  final LinearLayout l, 
								  String weight,
								  String reps,
								  int ex_measure,
								  String ex_title,
								  final int ex_id) {
		
		LayoutInflater vi = getLayoutInflater();
		View vi2 = null;
		TextView tv = null;
		
		// The single-value measures use fixed_row_single, and everything else, including
		// distance-and-time and weight, uses fixed_row_pair.
		if(ex_measure == StatDBHelper.EXCER_MEASURE_MINUTES) {
			vi2 = vi.inflate(R.layout.fixed_row_single, null);
			tv = (TextView) vi2.findViewById(R.id.edit_state_exercise_label_hint);					
		}
		else if(ex_measure == StatDBHelper.EXCER_MEASURE_DISTANCE) {
			vi2 = vi.inflate(R.layout.fixed_row_single, null);
			tv = (TextView) vi2.findViewById(R.id.edit_state_exercise_label_hint);					
		}			
		else if(ex_measure == StatDBHelper.EXCER_MEASURE_REPEATS) {
			vi2 = vi.inflate(R.layout.fixed_row_single, null);
			tv = (TextView) vi2.findViewById(R.id.edit_state_exercise_label_hint);					
		}
		
		if(vi2 == null) {
			vi2 = vi.inflate(R.layout.fixed_row_pair, null);
			tv = (TextView) vi2.findViewById(R.id.edit_state_exercise_label_hint);			
		}
		
		if(tv != null) 
			tv.setText(String.valueOf(pos));
		
		Preferences.setWhiteViewsStyles(this, vi2);			
		
		TextView tw = (TextView) vi2.findViewById(R.id.fixed_row_weight);
					
		tw.setText(weight);
		day_as_text += weight;
		
		boolean has_reps = false;
		
		// has_reps becomes true only when the inflated layout has a reps view, so the text reads
		// for example "60 x 10" for a pair row but just "60" for a single row.
		if(reps.length()>0) {
			TextView tr = (TextView) vi2.findViewById(R.id.fixed_row_reps);
			if(tr != null) {
				tr.setText(reps);	
				has_reps = true;
				day_as_text += " x " + reps;
			}		
		}	
		
		day_as_text += "\t\t";
		
		    TextView wd = (TextView) vi2.findViewById(R.id.fixed_row_weight_delta);
		    TextView rd = (TextView) vi2.findViewById(R.id.fixed_row_reps_delta);
		    
		    // The delta views are blanked because history rows show no comparison values.
		    if(wd != null) wd.setText("");
		    if(rd != null) rd.setText("");
	    
		l.addView(vi2, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));	    
		
		// The defaults are weight 0 when parsing fails and reps -1 when the row has no reps field;
		// doEditSet treats a negative reps value as having no reps input.
		float fweight = 0;
		float freps = -1;

		try {
			fweight = Float.parseFloat(weight);
		}
		catch(Exception e) {
			
		}
		
		if(has_reps==true) {
			try {
				freps = Float.parseFloat(reps);
			}
			catch(Exception e) {
				
			}			
		}
		
		final float f_weight = fweight;
		final float f_reps = freps;		
		
		// The menu is built on each long press and offers a single Edit item bound to this row's
		// set id and values.
		vi2.setLongClickable(true);
		
		vi2.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				
				
					
					menu.add(0, 1, 2, R.string.edit)
					.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							doEditSet(set_id, f_weight, f_reps, ex_measure, ex_title, ex_id);				  
							return false;
						}
						});
					
				
			}
			
		});
		
		
	}
	

	/**
	 * Opens WorkoutFinish in history mode for the same day; the view argument is not read, so the
	 * menu handler passes null.
	 */
	public void onShowFinallyView(View view) {
		Intent i = new Intent(WorkoutDayHistory.this, WorkoutFinish.class);
		i.putExtra("TODAY", mCheckpoint);
		i.putExtra("STAT_ID", mStatId);
		i.putExtra("DAY_ID", mDayId);	
		i.putExtra("HISTORY_MODE", true);
		i.putExtra("HISTORY_POSITION", mHistoryPosition);
		startActivity(i);
	}	
	
	@Override
	  public boolean onCreateOptionsMenu(Menu menu) {
		
		// Items are added with equal order, so they appear in the order they are added.
		menu.add(0, MENU_ID_SHOW_FINALLY, 0, R.string.workout_finish_view).setIcon(android.R.drawable.ic_menu_more);		
		
		menu.add(0, MENU_ID_COPY_TO_CLIPBOARD, 0, R.string.copy_to_clipboard);
		
		menu.add(0, MENU_ID_SEND_AS, 0, R.string.send_as).setIcon(android.R.drawable.ic_menu_send);		
		
	    return super.onCreateOptionsMenu(menu);
	  }	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if (item.getItemId() == MENU_ID_SHOW_FINALLY) {
			onShowFinallyView(null);
			return true;
		}
	
		if (item.getItemId() == MENU_ID_COPY_TO_CLIPBOARD) {
			
			// Copies the text built by the latest load, including any edits saved since the screen
			// opened.
			Db.copyTextToClipboard(this, day_as_text);
			
			Toast.makeText(this, R.string.copy_to_clipboard_done, Toast.LENGTH_SHORT).show();
			
			return true;
		}		
		
		if (item.getItemId() == MENU_ID_SEND_AS) {
			
			Db.sendTextAs(this, day_as_text);
				
			return true;
		}				
	
		return super.onOptionsItemSelected(item);	
	}
	
	/**
	 * Returns the exercise_id that replaced the exercise at the given zero-based position for this
	 * workout and day, or -1 when there is no such row or the stat id is not positive.
	 */
	private int getRepalacedExerciseId(int position) {
		int id = -1;
		
		if(mStatId > 0) {
			Cursor c = mDatabase.getReadableDatabase().query("exercises_replaces",
					new String[] {"*"},
					"(stat_id=?) and (day_id=?) and (exercise_position=?)",
					new String[] {
						String.valueOf(mStatId), String.valueOf(mDayId), String.valueOf(position)
					}, 
					null, 
					null, 
					null);
			
			if(c.moveToFirst()) {
				id = c.getInt(c.getColumnIndex("exercise_id"));
			}
			
			c.close();
		}
		
		return id;
	}	
	
	/**
	 * Builds the dialog's input view with the same measure branches as the headers, using the edit
	 * layouts; the default pair layout is labelled with the weight word plus unit and an "x"
	 * between the fields.
	 */
	private View getDialogInputView(int measure) {
		
		LayoutInflater vi = getLayoutInflater();
		View vi2 = null;	
		
		if(measure == StatDBHelper.EXCER_MEASURE_MINUTES) {
			vi2 = vi.inflate(R.layout.edit_stat_row_single, null);
			TextView tv = (TextView) vi2.findViewById(R.id.edit_state_exercise_label_hint);			
				tv.setText(R.string.time_minutes);
				
		}
		else if(measure == StatDBHelper.EXCER_MEASURE_DISTANCE) {
			vi2 = vi.inflate(R.layout.edit_stat_row_single, null);
			TextView tv = (TextView) vi2.findViewById(R.id.edit_state_exercise_label_hint);			
			tv.setText(getString(R.string.distance_str) + " " + Preferences.getDistanceMeasure(this, false));			
		}	
		else if(measure == StatDBHelper.EXCER_MEASURE_DISTANCE_AND_TIME) {
			vi2 = vi.inflate(R.layout.edit_stat_row_pair, null);
			TextView tv = (TextView) vi2.findViewById(R.id.weight_hint);			
			tv.setText(getString(R.string.distance_str) + " " + Preferences.getDistanceMeasure(this, false));			
			
			tv = (TextView) vi2.findViewById(R.id.reps_hint);
			tv.setText(R.string.min_short);		
		}			
		else if(measure == StatDBHelper.EXCER_MEASURE_REPEATS) {
			vi2 = vi.inflate(R.layout.edit_stat_row_single, null);
			TextView tv = (TextView) vi2.findViewById(R.id.edit_state_exercise_label_hint);			
				tv.setText(R.string.repeats_hint);
		}
		
		if(vi2 == null) {
			vi2 = vi.inflate(R.layout.edit_stat_row_pair, null);		
			
			TextView tv = (TextView) vi2.findViewById(R.id.reps_hint);
			if(tv != null) tv.setText("x");			
			
			tv = (TextView) vi2.findViewById(R.id.weight_hint);	
			tv.setText(getString(R.string.weight) + Preferences.getWeightMeasure(this, true));			
		}		
		
		return vi2;
	}	
	
	
	/**
	 * Shows a dialog prefilled with the set's current values and labels coloured white; Save hands
	 * the dialog view to saveRepeatEdited, and Cancel only closes it.
	 */
	private void doEditSet(int final_id, float taked_weight, float taked_reps, int measure,
			String ex_title,
			int final_exercise_id) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.editing);
		
		final View vi2 = getDialogInputView(measure);				
		
		builder.setView(vi2);
		
		TextView tv;
		
		tv = (TextView) vi2.findViewById(R.id.edit_stat_row_exercise);
		if(tv != null) {
			tv.setTextColor(Color.WHITE);			
			tv.setText(ex_title);					
		}
		
		tv = (TextView) vi2.findViewById(R.id.weight_hint);
		if(tv != null) tv.setTextColor(Color.WHITE);
		
		tv = (TextView) vi2.findViewById(R.id.reps_hint);
		if(tv != null) tv.setTextColor(Color.WHITE);	
		
		tv = (TextView) vi2.findViewById(R.id.edit_state_exercise_label_hint);
		if(tv != null) tv.setTextColor(Color.WHITE);			
		
		final EditText edit_state_exercise_weight = (EditText) vi2.findViewById(R.id.edit_state_exercise_weight);
		final EditText edit_state_exercise_reps = (EditText) vi2.findViewById(R.id.edit_state_exercise_reps);
			
		String set_weight_s = String.valueOf(taked_weight);
		// Reps are cast to int for display, so 10.0 becomes "10"; when reps are -1 this string is
		// not used.
		String set_reps_s = String.valueOf((int)taked_reps);
		
		float f = taked_weight;
		if(f%(float)1.0 == 0.0) {
			set_weight_s = String.valueOf((int)f);
		}			
		
			// Negative reps mean the set has no repeats field
			if(taked_reps>=0) {
			
				edit_state_exercise_weight.setText(set_weight_s);
				edit_state_exercise_reps.setText(set_reps_s);
			}
			else {
				if(edit_state_exercise_weight != null) edit_state_exercise_weight.setText(set_weight_s);
			}
			
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int id) {
					
				}
			});		
			
			
			// The dialog view vi2 is passed along so that saveRepeatEdited reads the values the
			// user typed.
			builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {						
				
				public void onClick(DialogInterface dialog, int id) {
					saveRepeatEdited(vi2, final_id, final_exercise_id);					
				}
			});			
			
		
		
		builder.show();
	}	
	
	/**
	 * Reads the dialog's fields, writes them to the results_extra row with id final_id, then
	 * rebuilds the whole screen. A field that is missing or fails to parse saves as 0, so a blank
	 * reps field stores 0 repeats.
	 */
	private void saveRepeatEdited(View dialog, int final_id, int final_exercise_id) {
		if(dialog == null) return;
		float weight = 0;
		int reps = 0;		
		EditText t;
		
		t = (EditText) dialog.findViewById(R.id.edit_state_exercise_weight);
		if(t != null) {
			try {
				weight = Float.parseFloat(t.getText().toString());
			}
			catch(Exception e) {			
				
			}
		}
		
		t = (EditText) dialog.findViewById(R.id.edit_state_exercise_reps);
		if(t != null) {
			try {
				reps = Integer.parseInt(t.getText().toString());
			}
			catch(Exception e) {			
				
			}
		}	
		
		ContentValues values = new ContentValues();			
		values.clear();		
		// excer_id is written too, so the row points at the exercise that was displayed, which may
		// be a replacement.
		values.put("excer_id", final_exercise_id);
		values.put("weight", weight);
		values.put("repeats", reps);				
		
		mDatabase.getWritableDatabase().update("results_extra", values, "_id" + "=" + String.valueOf(final_id), null);		
		
		final LinearLayout sv = (LinearLayout) findViewById(R.id.lay_fixed_rows2);				
		
		// The scroll offset is read before the rows are cleared and reapplied after load refills
		// them.
		int saved_position = sv.getScrollY();
		
		sv.removeAllViews();					
		
		// Rebuild the text copy from scratch so it is not duplicated
		day_as_text = "";
		// null is accepted because setDayTitle looks up its own title view.
		setDayTitle(null);
		
		load();
		
		sv.scrollTo(0, saved_position);				
	}
	
	/**
	 * Appends the day's comment under a gray separator. Nothing is added when there is no
	 * stat_days row or when the comment is empty; duration and motivation are selected but not
	 * used.
	 */
	private void loadDayComment() {
		Cursor c = mDatabase.getReadableDatabase().query("stat_days", 
				new String[] { 
					"duration",
					"comment",
					"motivation"}, 
				"(stat_id=?) and (day_id=?)",  
				new String[]{
					String.valueOf(mStatId),
					String.valueOf(mDayId),
				}, 
				null, 
				null,
				null);
		
		if(c.moveToFirst() == false) {
			c.close();
			return;
		}
		
		String text = Db.getString(c, "comment");	
		
		c.close();
		
		if(text.length() == 0)
			return;		
		
		// The separator is laid out 1 pixel tall across the full width, forming a thin gray line.
		View separator = new View(this);
		separator.setBackgroundColor(Color.parseColor("#bebebe"));
		separator.setPadding(0, StatDBHelper.getDip(this, 30), 0, 0);
		
		LinearLayout l = (LinearLayout) findViewById(R.id.lay_fixed_rows2);
		
		l.addView(separator, new LayoutParams(LayoutParams.FILL_PARENT, 1));
		
		day_as_text += "\n\n" + text;
		
		
		TextView t = new TextView(this);	
		t.setText(text);
		t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		t.setPadding(0, StatDBHelper.getDip(this, 10), 0, 0);
		
		t.setTextColor(Color.WHITE);		
		
		l.addView(t, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		// Styles are reapplied to the whole container, so they also cover the views added after
		// the earlier per-view calls.
		Preferences.setWhiteViewsStyles(this, l);
	}
	
	
}
