/*
 * Shows a chart of either one exercise's history or body weight, optionally with body fat, inside
 * a horizontally scrolling area. The chosen mode is an int: -1 for body weight, -2 for body weight
 * plus body fat, otherwise an exercise _id. It is kept in mLastMode and in the gym-book
 * preferences, so the last chart reopens on the next start. A cursor over the exercise table,
 * opened in onCreate and closed in onDestroy, supplies the unit and title for exercise charts.
 * Menu choices, the interval dialog and the exercise picker's result all end in openChart, which
 * hands the mode, unit label, interval and Y-axis container to ChartLayout.
 */
package com.rk.gymstat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ChartActivity extends Activity {
	public static final int INTERVAL_AUTO = 0;
	public static final int INTERVAL_MONTH = 1;
	
	private static final int MENU_SELECT = 0;	
	private static final int MENU_SELF_WEIGHT_AND_BODYFAT = 1;		
	private static final int MENU_SELF_WEIGHT = 2;
	private static final int MENU_INTERVAL = 3;
	
	private StatDBHelper dbHelper;
	/**
	 * Exercises ordered by title; the same cursor is rescanned on each openChart, so it must stay
	 * open until onDestroy.
	 */
	private Cursor mExer;
	private LinearLayout mAxisY;
	
	/**
	 * Defaults to 0 when nothing is stored; a value that matches no exercise id makes openChart
	 * fall back to the first exercise by title.
	 */
	private int mLastMode = 0;
	/**
	 * Index into the interval dialog's choices, which are listed in the same order as
	 * INTERVAL_AUTO and INTERVAL_MONTH.
	 */
	private int mInterval = INTERVAL_AUTO;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Preferences.localize(this);
		
		setContentView(R.layout.chart);

		SharedPreferences p = getSharedPreferences("gym-book", Activity.MODE_PRIVATE);
		
		if (p.contains("last-graph-exercise"))
			mLastMode = p.getInt("last-graph-exercise", 0);
		
		dbHelper = new StatDBHelper(this, "gym_database", null, StatDBHelper.DATABASE_VERSION);
		SQLiteDatabase db = dbHelper.getReadableDatabase();		
		
		String[] cols = new String[]{"_id", "title", "measure"};
		
		mExer = db.query("excersizes", cols, null, null, null, null, "title");
		mAxisY = ((LinearLayout)findViewById(R.id.chart_axis_y));
		
		mInterval = getSharedPreferences("gym-book", Activity.MODE_PRIVATE).getInt("graph-interval", INTERVAL_AUTO);
		// With no exercises, no chart is opened.
		if (mExer.getCount() == 0) return;
		
		openChart(mLastMode);
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	menu.add(0, MENU_SELECT,0, getResources().getString(R.string.select_graph_exer))
        	.setIcon(android.R.drawable.ic_menu_preferences);    
    	
    	menu.add(0, MENU_SELF_WEIGHT, 0, getResources().getString(R.string.self_weight_menu))
    	.setIcon(android.R.drawable.ic_menu_myplaces);        	
    	
    	menu.add(0, MENU_INTERVAL, 0, getResources().getString(R.string.graph_mode))
    	.setIcon(android.R.drawable.ic_menu_zoom);            	
    	
    	menu.add(0, MENU_SELF_WEIGHT_AND_BODYFAT, 0, 
    			getString(R.string.self_weight_menu)+" + "+
    			getString(R.string.bodyfat)
    			)
    	.setIcon(android.R.drawable.ic_menu_myplaces);          	
    	    	
    	
    	return super.onCreateOptionsMenu(menu);
    }		
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_SELECT) {
			// Request code 0 is the only one onActivityResult accepts.
			startActivityForResult(new Intent(this, SelectExercise.class),0);
			return true;
		} else 
			if (item.getItemId() == MENU_SELF_WEIGHT) {
				this.mLastMode = -1;
				openChart(-1);
				return true;				
			} else 
				if (item.getItemId() == MENU_SELF_WEIGHT_AND_BODYFAT) {
					this.mLastMode = -2;
					openChart(-2);
					return true;				
				} else 
				if (item.getItemId() == MENU_INTERVAL) {

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					});				
					
					final SharedPreferences p = getSharedPreferences("gym-book", Activity.MODE_PRIVATE);

					builder.setSingleChoiceItems(
							new CharSequence[] {getString(R.string.auto_interval), getString(R.string.month_interval)},
							this.mInterval, 
							new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
						
							// The chosen index is stored and becomes the new interval; the chart
							// rebuild is posted to the main thread's queue instead of running
							// inside the click callback.
							p.edit().putInt("graph-interval", which).commit();
							mInterval = which;
							
							new Handler().post(new Runnable() {
								
								@Override
								public void run() {
									openChart(mLastMode);
								}
							});
							
							dialog.cancel();
						}
					});
					builder.show();

					
					return true;
				} else return super.onOptionsItemSelected(item);		
	}
	
	private void openChart(int id) {
		ChartLayout layout = (ChartLayout)findViewById(R.id.chartLayoutView); 
		
		// The requested id is stored before any fallback, so an id with no matching exercise is
		// saved as given.
		getSharedPreferences("gym-book", Activity.MODE_PRIVATE).edit().putInt("last-graph-exercise", id).commit();
		
		if (id == -1) {
			layout.init(id,
					Preferences.getWeightMeasure(this, false), 
					this.mInterval,
					this.mAxisY);
			((TextView)findViewById(R.id.view_caption)).setText(
					getResources().getString(R.string.self_weight)+Preferences.getWeightMeasure(this, true));
			
			scrollToRight(layout);				
		} else 
			if (id == -2) {
				layout.init(id,
						Preferences.getWeightMeasure(this, false), 
						this.mInterval,
						this.mAxisY);
				((TextView)findViewById(R.id.view_caption)).setText(
						getResources().getString(R.string.self_weight)+Preferences.getWeightMeasure(this, true)+
						" + "+getString(R.string.bodyfat));
				
				scrollToRight(layout);				
			} else {		
					
				
				mExer.moveToFirst();
				// Linear scan for the row whose _id matches; when nothing matches, the cursor ends
				// after the last row.
				while (!mExer.isAfterLast()) {
					int rid = mExer.getInt(mExer.getColumnIndex("_id"));
					if (rid == id) break;
					mExer.moveToNext();
				}
				// An id not found in the table falls back to the first exercise by title; with no
				// exercises, no chart is opened.
				if (mExer.isAfterLast()) {
					if (!mExer.moveToFirst()) return;
					id = mExer.getInt(mExer.getColumnIndex("_id"));
				}
				
				// Measure codes not listed below leave the unit label empty; both distance codes
				// use the distance unit.
				int measure = mExer.getInt(mExer.getColumnIndex("measure"));
				String m = "";
				if (measure == StatDBHelper.EXCER_MEASURE_DISTANCE) m = Preferences.getDistanceMeasure(this, false);
				if (measure == StatDBHelper.EXCER_MEASURE_DISTANCE_AND_TIME) m = Preferences.getDistanceMeasure(this, false);
				if (measure == StatDBHelper.EXCER_MEASURE_MINUTES) m = getResources()
						.getString(R.string.minutes_short);			
				if (measure == StatDBHelper.EXCER_MEASURE_REPEATS) m = getResources()
						.getString(R.string.repeats_short);			
				if (measure == StatDBHelper.EXCER_MEASURE_WEIGHT) m = Preferences.getWeightMeasure(this, false);
				

				layout.init(id, 
						m,
						this.mInterval,
						this.mAxisY);
						
				((TextView)findViewById(R.id.view_caption)).setText(Db.getString(mExer, "title"));
				
				// Records the id actually shown, which differs from the argument after a fallback.
				mLastMode = id;
				
				scrollToRight(layout);
			}


	}
	
	private void scrollToRight(ChartLayout layout) {
		
		final HorizontalScrollView hs = ((HorizontalScrollView)findViewById(R.id.horizontalScrollView1));
        // The scroll is posted so it runs after the work already queued on the view's thread.
        // Scrolling by the whole chart width lands at the right end because the scroll view limits
        // scrolling to its range.
        final int width = layout.mWidth;
        hs.post(new Runnable() {
            public void run() {
                hs.scrollBy(width, 0);
            }
        }); 			
		
	}
	
	/**
	 * super is not called, so no view state goes into the bundle; the chart is rebuilt from the
	 * stored mode and interval in onCreate.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode != RESULT_OK) return;
		if (requestCode != 0) return;

		// The picker returns the chosen exercise id in the excer_id extra.
		openChart(data.getExtras().getInt("excer_id"));
	}

	@Override
	protected void onDestroy() {
		// The cursor is closed before the helper that owns its database.
		mExer.close();
		dbHelper.close();
		super.onDestroy();
	}
}
