/*
 * Shows the exercises planned for one training day and starts a workout from them, honouring
 * per-session exercise swaps. onCreate opens a cursor over the day's exercises, which stays open
 * until onDestroy, and builds mReplacedExercisesToIds so that index N of the list matches cursor
 * row N. Replacements are keyed by the stat row whose checkpoint equals the bundle's TODAY value,
 * plus the day id and the row position. List clicks record the chosen row in mPosition, and
 * context-menu actions read it later. startWorkout and refresh write the effective exercise data
 * into mBundle, which is handed to the next screen.
 */
package com.rk.gymstat;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class WorkoutStartList extends Activity{

	private ListView mList;
	private ExercisesAdapter mAdapter;
	private Context mContext;
	private StatDBHelper mDatabase;
	private Bundle mBundle;
	/**
	 * These values serve both as context-menu item ids and as request codes for
	 * startActivityForResult, so onActivityResult tells the child screens apart by them.
	 */
	private final int ID_NEW = 0;
	private final int ID_EDIT = 1;
	private final int ID_CANCEL = 2;
	private final int ID_EDIT_DAY = 3;
	private final int ID_PLANNING = 4;
	private final int ID_REPLACE = 5;
	private final int MENU_REPLACE_EXERCISE = 6;
	private View.OnCreateContextMenuListener listPopup;
	private Cursor mExercises = null;
	private int mDayId = 0;
	/**
	 * -1 means no row is selected; initSelectedExercise sets it and the menu actions read it.
	 */
	private int mPosition = -1;
	private String mExerciseTitle = "";
	private int mExerciseId = 0;
	
	/**
	 * Holds the exercise that stands in for one row in the current session; exercise_id stays -1
	 * when the row has no replacement.
	 */
	private class ExerciseReplacementInfo{
		int exercise_id = -1;
		int measure = 0;
		String title = "";
		String comment = "";
	}
	
	/**
	 * Parallel to the mExercises cursor: the entry at index i describes row i, so it must be
	 * rebuilt whenever the cursor's rows or the replacements change.
	 */
	private ArrayList<ExerciseReplacementInfo> mReplacedExercisesToIds = new ArrayList<ExerciseReplacementInfo>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		Preferences.localize(this);
		setContentView(R.layout.workout_start_list);

		final TextView caption = (TextView)this.findViewById(R.id.view_caption);
		if (caption != null){
			caption.setText(R.string.exercises_list);
		}
		Preferences.setBackground(this, R.id.background_view);
		
		mContext = this;
		// DAY_ID is read without a null check, so this screen must be started with extras.
		mDayId = getIntent().getExtras().getInt("DAY_ID");
		
		mBundle = getIntent().getExtras();
		listPopup = new View.OnCreateContextMenuListener(){
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo info){
				menu.setHeaderTitle(mExerciseTitle);
				menu.add(Menu.NONE, ID_REPLACE, Menu.NONE, R.string.replace_exercise);
				menu.add(Menu.NONE, ID_EDIT, Menu.NONE, R.string.edit);
				menu.add(Menu.NONE, ID_PLANNING, Menu.NONE, R.string.planning_sets);
				menu.add(Menu.NONE, ID_CANCEL, Menu.NONE, R.string.cancel);
			}
        };
		mList = (ListView)findViewById(R.id.workoutStartListView);
		mDatabase = new StatDBHelper(this, "gym_database", null, StatDBHelper.DATABASE_VERSION);
		// The join yields each planned row's own id (_id), the exercise id (excer_id) and the
		// exercise's details, ordered by order_pos, which fixes the row positions that
		// replacements refer to.
		final String SQL = "select de._id as _id, de.order_pos as order_pos," + 
		                                " e.title as title, e._id as excer_id," +
		                                " e.timer_sec as timer_sec," +
		                                " e.measure as measure," +
		                                " e.comment as comment from " + 
				"days_exercises" + " de inner join " + 
				"excersizes" + " e" +
				" on e._id = de.exer_id where day_id=" + String.valueOf(mDayId) + 
				" order by de.order_pos";
		mExercises = mDatabase.getReadableDatabase().rawQuery(SQL, null);
		
		// This must run after the cursor exists and before the adapter is set, because getView
		// indexes the replacement list by cursor position.
		initReplaces();
		
		mAdapter = new ExercisesAdapter();
		mList.setAdapter(mAdapter);
		mList.setOnCreateContextMenuListener(listPopup);
		
		// Tap, long press and keyboard selection all record the row, so the context menu that
		// follows a long press acts on the right exercise.
		mList.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				initSelectedExercise(position);
			} });
        mList.setOnItemLongClickListener(new OnItemLongClickListener() {
    		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				initSelectedExercise(position);
        		// Returning false leaves the long press unhandled, so the list still opens the
        		// context menu built by listPopup.
        		return false;
        	} });
        mList.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        		initSelectedExercise(position);
			}
			public void onNothingSelected(AdapterView<?> parent) {
        		// Clearing the selection resets mExerciseId to -1, and the Edit menu action then
        		// returns early.
        		initSelectedExercise(-1);
			} });
	}
	
	 @Override
	 public void onBackPressed() {
	      onBackButtonClick(null);  
	 }	

	@Override
	protected void onDestroy(){
		// The day cursor stays open for the whole life of the activity, because the adapter and
		// the menu actions read it directly.
		mExercises.close();
		super.onDestroy();
	}
	
	public void onBackButtonClick(View v){
		final Intent intent = new Intent(this.getApplicationContext(), WorkoutController.class);
		// The session's TODAY value is passed back as CUSTOM_TODAY, so the controller returns to
		// the same day.
		intent.putExtra("CUSTOM_TODAY", mBundle.getLong("TODAY"));
		startActivity(intent);
		WorkoutStartList.this.finish();
	}
	
	public void onStartButtonClick(View v){
		startWorkout();
		WorkoutStartList.this.finish();
	}

	private void startWorkout() {
		final Intent intent = new Intent(this, WorkoutInput.class);
		final SharedPreferences preferences = getSharedPreferences("gym-book", MODE_PRIVATE);
		// The timer flag is cleared before the input screen opens, so it starts with no running
		// timer.
		preferences.edit().putBoolean("TIMER_ACTIVE2", false).commit();
		
		ArrayList<Integer> ids = new ArrayList<Integer>();
		mExercises.moveToFirst();
		while (!mExercises.isAfterLast()){
			int act_id = mExercises.getInt(mExercises.getColumnIndex("excer_id"));
			// A replacement id above zero overrides the planned exercise. For example, rows with
			// ids 7 and 9, where row 1 is replaced by 12, give the list [7, 12].
			int repl_id = this.mReplacedExercisesToIds.get(mExercises.getPosition()).exercise_id;
			if (repl_id > 0){
				act_id = repl_id;
			}
			ids.add(act_id);
			mExercises.moveToNext();
		}
		mBundle.putIntegerArrayList("exercises_ids", ids);		
		
		intent.putExtras(mBundle);
		startActivity(intent);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// mBundle holds TODAY and the values written by refresh, so it is saved and restored with
		// the activity.
		outState.putBundle("instance", mBundle);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mBundle = savedInstanceState.getBundle("instance");		
	}
	
	 @Override
	 protected void onResume(){
		// Replacements are rebuilt on each resume, so swaps saved while another screen was open
		// show up in the list.
		initReplaces();
		if (Preferences.getOrientationSetting(this) == Preferences.ORIENTATION_VERTICAL){
	  		setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    } else if (Preferences.getOrientationSetting(this) == Preferences.ORIENTATION_HORIZONTAL){
	    	setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    } else {
	    	// Any orientation setting other than the two handled above falls back to portrait.
	    	setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		 }
		 super.onResume();
	 }
	 
	 @Override
	 public boolean onContextItemSelected(MenuItem item){
		final Intent i = new Intent();
		if (item.getItemId() == ID_NEW){
			i.setClass(mContext, EditExerciseItem.class);
       	 	i.putExtra("ID", -1);
			startActivityForResult(i, ID_NEW);
		} else if (item.getItemId() == ID_EDIT){
			// Edit needs a selected row whose effective exercise id is at least 1, and a valid
			// cursor position.
			if (mExerciseId < 1) return false;
			if (!mExercises.moveToPosition(mPosition)) return false;
			int act_id = this.getRepalacedExerciseId(mPosition);
			if (act_id <= 0){
				act_id = mExercises.getInt(mExercises.getColumnIndex("excer_id"));
			} 
			if (act_id > 0){
				i.setClass(mContext, EditExerciseItem.class);
				i.putExtra("ID", act_id);
				startActivityForResult(i, ID_EDIT);
			}			
		}
		
		// Planning and Replace are handled after the if-chain; the method returns false in every
		// case.
		switch (item.getItemId()){			
		case ID_PLANNING:
			editPlanning(mPosition);
			break;
		case ID_REPLACE:
			replaceExercise(mPosition);
			break;
		}
	    return false;
	 }

	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data){
	     // Returning from the day editor refreshes the list even when the result is not RESULT_OK,
	     // because the check below only guards the other request codes.
	     if (requestCode == ID_EDIT_DAY){
	    	 this.refresh();
	     }
		 if (resultCode != RESULT_OK) return;
	     if (requestCode == ID_NEW){
	    	 mExercises.requery();
	 		 mAdapter.notifyDataSetChanged();
	     } else if (requestCode == ID_EDIT){
	    	 this.refresh();
	     }
	     if (requestCode == MENU_REPLACE_EXERCISE){
	    	 // SelectExercise must return the chosen id as the "excer_id" extra; doReplaceExercise
	    	 // applies it to the row stored in mPosition.
	    	 doReplaceExercise(data.getExtras().getInt("excer_id"));
	     }
	 }

	/**
	 * Requeries the day and copies the first row's exercise, and the second row's title and id as
	 * "next", into mBundle. With three rows, TOTAL_PROGRESS becomes 3. With one row, TITLE_NEXT
	 * stays "" and ID_NEXT stays 0. These values come from the cursor columns, not from the
	 * replacement list.
	 */
	private void refresh() {
		mExercises.requery();
		mAdapter.notifyDataSetChanged();		
		if (mBundle == null) return;
		if (mExercises.moveToFirst() == false) return;
		String title_next = "";
		int next_id = 0;
		if (mExercises.moveToNext()){
			if (mExercises.isAfterLast() == false){
				title_next = Db.getString(mExercises, "title");
				next_id = Db.getInt(mExercises, "excer_id");
			}
			// The cursor is moved back to row 0 here, but moveToFirst below positions it again in
			// any case.
			mExercises.moveToPrevious();
		}
		mBundle.putInt("TOTAL_PROGRESS", mExercises.getCount());
		if (mExercises.moveToFirst()){
			mBundle.putInt("EXERCISE_ID", mExercises.getInt(mExercises.getColumnIndex("excer_id")));
			final String title = Db.getString(mExercises, "title");
			mBundle.putInt("EXERCISE_MEASURE", mExercises.getInt(mExercises.getColumnIndex("measure")));
			mBundle.putString("EXERCISE_COMMENT", Db.getString(mExercises, "comment"));
			mBundle.putString("TITLE", title);
			mBundle.putString("TITLE_NEXT", title_next);
			mBundle.putInt("ID_NEXT", next_id);
			mBundle.putInt("TIMER_SEC", mExercises.getInt(mExercises.getColumnIndex("timer_sec")));
		}
	}
	
	private void initSelectedExercise(final int position){
		mPosition = position;
		mExerciseId = -1;
		mExerciseTitle = "";
		if (position == -1) return;
		if (mExercises.moveToPosition(mPosition)){
			// A replaced row shows the replacement's id and title in the menu header, and Edit
			// opens that exercise instead of the planned one.
			if (mReplacedExercisesToIds.get(mPosition).exercise_id > 0){
				mExerciseId = mReplacedExercisesToIds.get(mPosition).exercise_id;
				mExerciseTitle = mReplacedExercisesToIds.get(mPosition).title;
			} else {
				mExerciseId =mExercises.getInt(mExercises.getColumnIndex("excer_id"));
				mExerciseTitle = Db.getString(mExercises, "title");
			}
		}
	}
	
	public void onEditTrainingDayClick(View v){
		final String SHARED_PREFERENCES_FILE_NAME = "gym-book";
		SharedPreferences mPrefs = getSharedPreferences(SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		// Cycle 1 is the fallback when no current cycle has been stored.
		int current_cycle_id = mPrefs.getInt("current-cycle-id", 1);
		int day_number = -1;
		String day_caption = "";
		final Cursor c = mDatabase.getReadableDatabase().query("training_days", 
				new String[]{"_id", "title"}, "cycle_id=?", new String[]{String.valueOf(current_cycle_id)}, null, null, null);
		if (c.moveToFirst()){
			while (c.isAfterLast() == false){
				if (c.getInt(c.getColumnIndex("_id")) == mDayId){
					// The day number is the 1-based position of this day among the cycle's days,
					// in the order the query returns them. If the day is not in the current cycle,
					// no editor opens.
					day_number = c.getPosition() + 1;
					day_caption = Db.getString(c, "title");
					break;
				}
				c.moveToNext();
			}
		}
		c.close();
		if (day_number == -1) return;
		final Intent i = new Intent().setClass(this, EditTrainingDay.class);
		i.putExtra("TITLE", day_caption);
		i.putExtra("ID", mDayId);
		i.putExtra("DAY_NUMBER", day_number);
		startActivityForResult(i, ID_EDIT_DAY);
	}
	
	private void editPlanning(final int position){
		mPosition = position;
		if (!mExercises.moveToPosition(mPosition)) return;
		int exercise_id = mExercises.getInt(mExercises.getColumnIndex("excer_id"));
		int measure = mExercises.getInt(mExercises.getColumnIndex("measure"));
		// Planning uses the session's replacement exercise and its measure when the row has one.
		if (mReplacedExercisesToIds.get(mPosition).exercise_id > 0){
			exercise_id = mReplacedExercisesToIds.get(mPosition).exercise_id;
			measure = mReplacedExercisesToIds.get(mPosition).measure;
		}
		// how many earlier rows of the day use the same exercise
		int order = 0;
		mExercises.moveToFirst();
		while (!mExercises.isAfterLast()){
			int act_id = getRepalacedExerciseId(mExercises.getPosition());
			if (act_id <= 0){
				act_id = mExercises.getInt(mExercises.getColumnIndex("excer_id"));
			} 
			if (mExercises.getPosition()>=mPosition) break;
			if (act_id == exercise_id){
				order++;
			}
			mExercises.moveToNext();
		}		
		final Intent intent = new Intent(WorkoutStartList.this, PlanningSets.class);
		intent.putExtra("EXERCISE_ID", exercise_id);
		intent.putExtra("EXERCISE_ORDER", order);
		intent.putExtra("DAY_ID", mDayId);
		intent.putExtra("EXERCISE_MEASURE", measure);
		this.startActivity(intent);
	}
	
	private void initReplaces(){
		mReplacedExercisesToIds.clear();
		// The cursor is walked from the first row, so entries are added in position order. With an
		// empty day the list stays empty.
		if (mExercises.moveToFirst())
		while (!mExercises.isAfterLast()){
			final int act_id = getRepalacedExerciseId(mExercises.getPosition());
			final ExerciseReplacementInfo repl = new ExerciseReplacementInfo();
			repl.exercise_id = act_id;
			// The exercise is looked up even when there is no replacement (act_id -1). If no row
			// matches, title and comment stay "" and measure stays 0, and exercise_id still marks
			// the entry as not replaced.
			final Cursor c = mDatabase.getReadableDatabase().query("excersizes", 
					new String[]{"title", "measure", "comment"}, "_id=?", new String[]{String.valueOf(act_id)}, null, null, null);
			if (c.moveToFirst()){
				repl.measure = c.getInt(c.getColumnIndex("measure"));
				repl.title = c.getString(c.getColumnIndex("title"));
				repl.comment = c.getString(c.getColumnIndex("comment"));
			}
			c.close();
			mReplacedExercisesToIds.add(repl);
			mExercises.moveToNext();
		}			
	}

	private class ExercisesAdapter extends BaseAdapter{

		/**
		 * Items are addressed only by position against the shared cursor; getItem and getItemId
		 * return placeholder values.
		 */
		public int getCount() {
			return mExercises.getCount();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}
		
		public View getView(final int pos, View v, ViewGroup g) {
			if (mExercises.moveToPosition(pos)){
				if (v == null){
					// The icon is added only when a row view is inflated, so it stays child 0 of
					// the right layout when recycled views are reused.
					v = getLayoutInflater().inflate(R.layout.simple_list_2_items, null);
					final ImageView iconView = new ImageView(mContext);
					iconView.setImageResource(android.R.drawable.ic_menu_agenda);
					iconView.setScaleType(ScaleType.CENTER_INSIDE);
					final LinearLayout layout = (LinearLayout)v.findViewById(R.id.simpleList2RightLayout);
					int dip = StatDBHelper.getDip(mContext, 40);
					layout.addView(iconView, new LinearLayout.LayoutParams(dip, dip));
					iconView.setPadding(0, 0, StatDBHelper.getDip(mContext, 6), 0);
					Preferences.setWhiteViewsStyles(WorkoutStartList.this, v);
				}
				final LinearLayout rightLayout = (LinearLayout)v.findViewById(R.id.simpleList2RightLayout);
				final ImageView iconView = (ImageView)rightLayout.getChildAt(0);
				int measure = mExercises.getInt(mExercises.getColumnIndex("measure"));
				String title = Db.getString(mExercises, "title");
				String comment = Db.getString(mExercises, "comment"); 
				// This index lines up with the row only while the replacement list is in step with
				// the cursor, which initReplaces and refresh keep up to date.
				ExerciseReplacementInfo r = mReplacedExercisesToIds.get(mExercises.getPosition());
				if (r != null){
					if (r.exercise_id > 0){
						measure = r.measure;
						title = r.title;
						comment = r.comment;
					}
				}
				if (measure == StatDBHelper.EXCER_MEASURE_WEIGHT){
					iconView.setVisibility(View.VISIBLE);
				} else {
					iconView.setVisibility(View.VISIBLE);
				}
				if (iconView != null){
					// The listener is set again on every bind, so a recycled view opens planning
					// for its current position.
					iconView.setOnClickListener(new OnClickListener(){
						public void onClick(View view) {
							editPlanning(pos);
						}});
				}
				final TextView text1 = (TextView)v.findViewById(R.id.simpleList2ItemsText1);
				final TextView text2 = (TextView)v.findViewById(R.id.simpleList2ItemsText2);
				// Rows are numbered from 1, for example "1. " followed by the title.
				text1.setText(String.valueOf(pos+1) + ". " + title);
				// The second line is hidden when the comment is empty, so rows with no comment
				// show only the title.
				if (comment.length() == 0){
					text2.setVisibility(View.GONE);
				} else {
					text2.setVisibility(View.VISIBLE);
					text2.setText(comment);
					text2.setPadding(StatDBHelper.getDip(mContext, 20), 0, 0, 0);
				}
			}
			return v;
		}
		
	}
	
	private int getRepalacedExerciseId(final int position){		
		// The session is the stat row whose checkpoint equals TODAY. Without one there can be no
		// replacements, so the method returns -1.
		int stat_id = -1;
		final Cursor c = mDatabase.getReadableDatabase().rawQuery("select _id from stat where (checkpoint = ?)",
				new String[]{String.valueOf(mBundle.getLong("TODAY"))});
		if (c.getCount()>0){
			c.moveToFirst();
			stat_id = c.getInt(c.getColumnIndex("_id"));
		}
		c.close();
		if (stat_id <= 0) return -1;
			
		int repl_id = -1;
		// Replacements are keyed by session, day and row position, so they apply to one session
		// only and follow the row's position, not its exercise.
		final Cursor c2 = mDatabase.getReadableDatabase().query("exercises_replaces", 
				new String[]{"*"}, 
				"(stat_id=?) and (day_id=?) and (exercise_position=?)", 
				new String[]{String.valueOf(stat_id), String.valueOf(mDayId), String.valueOf(position)}, null, null, null);
		if (c2.moveToFirst()){
			repl_id = c2.getInt(c2.getColumnIndex("exercise_id"));
		}
		c2.close();
		return repl_id;
	}
	
	private void replaceExercise(final int position){
		mPosition = position;
		final Intent i = new Intent(this, SelectExercise.class);
		// mPosition stores the target row until the selection comes back in onActivityResult.
		startActivityForResult(i, MENU_REPLACE_EXERCISE);	
	}
	
	private void doReplaceExercise(final int exercise_id){
		int stat_id = -1;
		final Cursor c = mDatabase.getReadableDatabase().rawQuery("select _id from stat where (checkpoint = ?)",
				new String[]{String.valueOf(mBundle.getLong("TODAY"))});
		if (c.getCount()>0){
			c.moveToFirst();
			stat_id = c.getInt(c.getColumnIndex("_id"));
		} else {
			final ContentValues values = new ContentValues();
			values.put("checkpoint", mBundle.getLong("TODAY"));
			stat_id = (int)mDatabase.getWritableDatabase().insert("stat", null, values);
		}
		c.close();		
		// Any earlier replacement for this session, day and row is deleted before the insert, so
		// each key has at most one replacement row.
		mDatabase.getWritableDatabase().delete("exercises_replaces", 
				"(stat_id=?) and (day_id=?) and (exercise_position=?)",
				new String[]{String.valueOf(stat_id), String.valueOf(mDayId), String.valueOf(mPosition)});
		final ContentValues values = new ContentValues();
		values.put("stat_id", stat_id);
		values.put("day_id", mDayId);
		values.put("exercise_position", mPosition);
		values.put("exercise_id", exercise_id);
		mDatabase.getWritableDatabase().insert("exercises_replaces", null, values);
		// The list is rebuilt first and then the cursor is refreshed, so the adapter redraws the
		// new title with its new icon and comment.
		initReplaces();
		this.refresh();
	}
}
