/*
 * Lists the training days that have results under the stat entry whose checkpoint matches the
 * CHECKPOINT extra, and removes one day's results from that entry after confirmation. onCreate
 * runs the query and binds it to the list. A tap calls removeDay, whose yes button deletes the
 * matching results_extra and stat_days rows and closes the screen. The cursor stays open for the
 * adapter until onDestroy closes it together with the helper.
 */
package com.rk.gymstat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

public class RemoveWorkout extends Activity {

	private StatDBHelper dbHelper;
	private Cursor mItems;
	private long mCheckpoint = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Preferences.localize(this);
		setContentView(R.layout.remove_workout_layout);
		
		TextView captionView = (TextView)findViewById(R.id.view_caption);
		captionView.setText(R.string.delete_workout);
		
		Preferences.setBackground(this, R.id.background_view);
		 
		if (Preferences.getOrientationSetting(this) == Preferences.ORIENTATION_VERTICAL) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (Preferences.getOrientationSetting(this) == Preferences.ORIENTATION_HORIZONTAL) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		}
		 
		
		dbHelper = new StatDBHelper(this, "gym_database", null, StatDBHelper.DATABASE_VERSION);
		
		mCheckpoint = getIntent().getExtras().getLong("CHECKPOINT");
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		// The join keeps only days with results, and group by td._id leaves one row per day;
		// td._id is selected as _id because SimpleCursorAdapter requires that column.
		mItems = db.rawQuery(
				"select td._id, td.title, td._id as day_id, re.stat_id from training_days as td " +
				"inner join results_extra as re on re.day_id=td._id " +
				"where (re.stat_id = (select s._id from stat s where checkpoint=?)) group by td._id ",
				new String[] { String.valueOf(mCheckpoint) });

		ListView listView = (ListView)findViewById(R.id.remove_workout_listview);

		
		// The white theme uses the black row layout so titles stay readable.
		if (Preferences.getThemeColor(this).equals("white")) {
			 listView.setAdapter(new SimpleCursorAdapter(this, R.layout.exercise_row_item_black, mItems,
						new String[] { "title" }, new int[] { R.id.exercise_item_title }));	 
		} else {
			 listView.setAdapter(new SimpleCursorAdapter(this, R.layout.exercise_row_item, mItems,
						new String[] { "title" }, new int[] { R.id.exercise_item_title }));	  
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {				
				removeDay(position);
			}
		});
	}


	/**
	 * Reads day_id and stat_id of the tapped row and asks for confirmation; they are final so the
	 * dialog listener can use them after the cursor moves.
	 */
	private void removeDay(int pos) {
		if (pos < 0) {
			return;
		}
		if (pos > mItems.getCount()) {
			return;
		}
		
		if (!mItems.moveToPosition(pos)) {
			return;
		}
		
		final long dayId = mItems.getLong(mItems.getColumnIndex("day_id"));
		final long statId = mItems.getLong(mItems.getColumnIndex("stat_id"));
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.confirmation);
		dialog.setMessage(R.string.confirm_remove_day_from_stat);
		dialog.setNegativeButton(R.string.no,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// cancelled; do nothing
					}
				});
		final Context tempContext  = this;
		dialog.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						SQLiteDatabase db = dbHelper.getWritableDatabase();
						
						// Both tables are cleared for the same stat and day pair, while the
						// training day itself is kept.
						db.delete("results_extra", "(stat_id=?)and(day_id=?)", new String[] { String.valueOf(statId), String.valueOf(dayId)});
						db.delete("stat_days", "(stat_id=?)and(day_id=?)", new String[] { String.valueOf(statId), String.valueOf(dayId)});	
						
						
						Toast.makeText(tempContext, getString(R.string.workout_removed), Toast.LENGTH_SHORT).show();
						
						finish();
					}
				});
		dialog.show();
	}

	@Override
	protected void onDestroy() {
		// The cursor is closed before the helper that owns its database.
		mItems.close();
		dbHelper.close();
		super.onDestroy();
	}
}
