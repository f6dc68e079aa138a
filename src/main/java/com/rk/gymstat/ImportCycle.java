/*
 * Previews a training cycle stored in an SQLite file and merges it into the main database.
 * onCreate copies the file named by the "filename" extra into the app's databases folder as
 * gbcycle_temp, and loadCycleInfo reads that copy through CycleDBHelper to show the cycle's title,
 * comment and days. OnImportClick runs doImport on a worker thread. doImport inserts the cycle,
 * its days, day exercises and planned sets into gym_database through StatDBHelper, reusing
 * exercises with matching titles, and then deletes the temporary copy; afterwards the activity
 * finishes with RESULT_OK.
 */
package com.rk.gymstat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImportCycle extends Activity {

	/**
	 * Path of the cycle file, taken from the intent in onCreate and saved under FILENAME when
	 * state is saved.
	 */
	private String mFilename = "";
	/**
	 * Helper for the main database; doImport writes through it and findExercise reads through it.
	 */
	private StatDBHelper dbHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Preferences.localize(this);
		setContentView(R.layout.import_cycle);

		Preferences.setBackground(ImportCycle.this, R.id.background_view);

		TextView tv = (TextView) findViewById(R.id.view_caption);
		tv.setText(R.string.import_cycle_full);

		// Vertical locks portrait, horizontal locks landscape, and any other setting follows the
		// user's rotation preference.
		if (Preferences.getOrientationSetting(this) == Preferences.ORIENTATION_VERTICAL) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else if (Preferences.getOrientationSetting(this) == Preferences.ORIENTATION_HORIZONTAL) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		}

		mFilename = getIntent().getStringExtra("filename");

		dbHelper = new StatDBHelper(ImportCycle.this, "gym_database", null, StatDBHelper.DATABASE_VERSION);
		// The copy must exist before loadCycleInfo opens gbcycle_temp, which is why these two
		// calls run in this order.
		makeTempDb();
		loadCycleInfo();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		outState.putString("FILENAME", mFilename);
		super.onSaveInstanceState(outState);
	}

	private void loadInstanceState(Bundle savedInstanceState) {
		mFilename = savedInstanceState.getString("FILENAME");
	}

	// Copies the chosen cycle file into the app's databases folder
	private void makeTempDb() {
		OutputStream myOutput = null;
		InputStream input = null;
		try {
			myOutput = new FileOutputStream(getDatabasePath("gbcycle_temp"));

			// Copies in 1 KB chunks; read returns -1 at end of file, which ends the loop.
			input = (InputStream) (new FileInputStream(mFilename));
			byte[] buff = new byte[1024];
			int length;

			while ((length = input.read(buff)) > 0) {
				myOutput.write(buff, 0, length);
			}

			myOutput.flush();
			myOutput.close();
			input.close();

		} catch (FileNotFoundException e) {

			// A missing source file and other I/O errors are reported in a long toast, with codes
			// 1 and 2 respectively.
			Toast.makeText(
					ImportCycle.this,
					"Restore unsuccesfull (code 1)\n" + e.getMessage(),
					Toast.LENGTH_LONG).show();
			e.printStackTrace();

		} catch (IOException e) {

			Toast.makeText(
					ImportCycle.this,
					"Restore unsuccesfull (code 2)\n" + e.getMessage(),
					Toast.LENGTH_LONG).show();

			e.printStackTrace();
		} finally {
			// Closing here covers the exception paths. Streams already closed in the try are
			// closed a second time, which has no effect for these stream classes.
			try {
				if (myOutput != null)
					myOutput.close();
				if (input != null)
					input.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Fills the preview from the first training_cycle row only. Both text fields are cleared
	 * first, so an empty temp database leaves them blank.
	 */
	private void loadCycleInfo() {
		TextView cycleTitleView, cycleCommentView;

		cycleTitleView = (TextView) findViewById(R.id.import_cycle_title);
		cycleCommentView = (TextView) findViewById(R.id.import_cycle_comment);
		cycleTitleView.setText("");
		cycleCommentView.setText("");

		CycleDBHelper cycleDBHelper = new CycleDBHelper(this, "gbcycle_temp",
				null, CycleDBHelper.DATABASE_VERSION);
		Cursor cycleCursor = cycleDBHelper.getReadableDatabase().rawQuery(
				"select * from training_cycle", null);
		if (cycleCursor.moveToFirst()) {
			int cycleID = Db.getInt(cycleCursor, "_id");
			cycleTitleView.setText(Db.getString(cycleCursor, "title"));
			cycleCommentView.setText(Db.getString(cycleCursor, "comment"));

			// An empty comment hides its view rather than leaving blank space.
			if (cycleCommentView.getText().length() == 0) {
				cycleCommentView.setVisibility(View.GONE);
			}

			cycleCursor.close();

			LinearLayout daysLay = (LinearLayout) findViewById(R.id.import_cycle_days_lay);
			LayoutInflater inflater = this.getLayoutInflater();
			// Days are listed by order_index and numbered from 1; for example, the second row
			// reads the localized word for day, then 2, then the quoted title.
			Cursor daysCursor = cycleDBHelper
					.getReadableDatabase()
					.rawQuery(
							"select * from training_days where cycle_id = ? order by order_index",
							new String[] { String.valueOf(cycleID) });
			if (daysCursor.moveToFirst()) {
				int dayNum = 1;

				while (!daysCursor.isAfterLast()) {
					View mView = inflater.inflate(
							R.layout.workout_details_row, null);
					TextView dayTitle = (TextView) mView
							.findViewById(R.id.workout_details_row_title);
					TextView dayWeight = (TextView) mView
							.findViewById(R.id.workout_details_row_weight);
					TextView dayTonnage = (TextView) mView
							.findViewById(R.id.workout_details_row_tonnage);
					dayTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
					dayTitle.setPadding(2, 2, 2, 2);
					dayTitle.setCompoundDrawablePadding(5);
					dayTitle.setCompoundDrawablesWithIntrinsicBounds(ImportCycle.this.getResources().getDrawable(R.drawable.presence_online), null, null, null);

					dayTitle.setText(getString(R.string.day) + " " + String.valueOf(dayNum) + " \"" + Db.getString(daysCursor, "title") + "\"");
					// The shared workout row layout also carries weight and tonnage fields, which
					// are hidden in this preview.
					dayWeight.setVisibility(View.GONE);
					dayTonnage.setVisibility(View.GONE);
					Preferences.setWhiteViewsStyles(ImportCycle.this, mView);

					daysLay.addView(mView, new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));

					daysCursor.moveToNext();
					dayNum++;
				}
			}

			daysCursor.close();
		} else {
			cycleCursor.close();
		}
	}

	/**
	 * doImport runs off the main thread. The Handler, created on the main thread, posts the
	 * dismissal, result and finish back to it once the import returns.
	 */
	public void OnImportClick(View v) {
		final ProgressDialog mProgressDialog = ProgressDialog.show(this, "",
				this.getString(R.string.wait_message));
		final Handler mHandler = new Handler();
		Thread importThread = new Thread() {
			@Override
			public void run() {
				doImport();

				mHandler.post(new Runnable() {
					public void run() {
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
							ImportCycle.this.setResult(RESULT_OK);
							ImportCycle.this.finish();
						}
					}
				});
			}
		};
		importThread.start();
	}

	// Temp db ids are rewritten to the negated ids of the main db to avoid clashes
	private void doImport() {
		CycleDBHelper cDbHelper = new CycleDBHelper(this, "gbcycle_temp", null, CycleDBHelper.DATABASE_VERSION);

		Cursor cycleCursor = cDbHelper.getReadableDatabase().rawQuery(
				"select * from training_cycle", null);
		if (!cycleCursor.moveToFirst())
			return;

		ContentValues mValues = new ContentValues();
		mValues.put("title", Db.getString(cycleCursor, "title"));
		mValues.put("comment", Db.getString(cycleCursor, "comment"));

		// The new cycle's row id becomes cycle_id for every imported day.
		int cycleID = (int) dbHelper.getWritableDatabase().insert("training_cycle", null, mValues);

		Cursor excersizeCursor = cDbHelper.getReadableDatabase().rawQuery("select * from excersizes", null);

		if (excersizeCursor.moveToFirst()) {
			while (!excersizeCursor.isAfterLast()) {
				int old_id = Db.getInt(excersizeCursor, "_id");
				// Titles are matched ignoring case, so an exercise already in the main database is
				// reused; only unmatched exercises are inserted, carrying over their settings.
				long new_id = findExercise(Db.getString(excersizeCursor, "title"));

				if (new_id <= 0) {
					// Insert new excersize
					mValues.clear();
					mValues.put("measure", Db.getInt(excersizeCursor, "measure"));
					mValues.put("timer_sec", Db.getInt(excersizeCursor,"timer_sec"));
					mValues.put("timer_after_sec",
							Db.getInt(excersizeCursor, "timer_after_sec"));
					mValues.put("one_hane_exercise",
							Db.getInt(excersizeCursor, "one_hane_exercise"));
					mValues.put("rm", Db.getFloat(excersizeCursor, "rm"));
					mValues.put("title", Db.getString(excersizeCursor, "title"));
					mValues.put("comment", Db.getString(excersizeCursor, "comment"));

					new_id = dbHelper.getWritableDatabase().insert("excersizes", null, mValues);
				}

				// Worked example: temp exercise 3 matching main exercise 17 turns every 3 into -17
				// in these three tables. When the loop later reaches temp exercise 17, its update
				// matches only _id 17, so the rows already set to -17 stay untouched.
				cDbHelper.getWritableDatabase().execSQL("update excersizes set _id = " + String.valueOf(-new_id) + " where _id = " + String.valueOf(old_id));
				cDbHelper.getWritableDatabase().execSQL("update days_exercises set exer_id = " + String.valueOf(-new_id) + " where exer_id = " + String.valueOf(old_id));
				cDbHelper.getWritableDatabase().execSQL("update results_extra_planning set excer_id = " + String.valueOf(-new_id) + " where excer_id = " + String.valueOf(old_id));

				excersizeCursor.moveToNext();
			}
		}
		excersizeCursor.close();

		Cursor daysCursor = cDbHelper.getReadableDatabase().rawQuery("select * from training_days", null);
		if (daysCursor.moveToFirst()) {
			while (!daysCursor.isAfterLast()) {

				mValues.clear();
				mValues.put("title", Db.getString(daysCursor, "title"));
				mValues.put("comment", Db.getString(daysCursor, "comment"));
				mValues.put("order_index", Db.getInt(daysCursor, "order_index"));
				mValues.put("cycle_id", cycleID);

				// The day gets a fresh id in the main database; its planned sets are re-pointed to
				// -dayID so that the final loop can negate them back.
				long dayID = dbHelper.getWritableDatabase().insert("training_days", null, mValues);
				int old_day_id = Db.getInt(daysCursor, "_id");

				cDbHelper.getWritableDatabase().execSQL(
						"update results_extra_planning set day_id = "
								+ String.valueOf(-dayID) + " where day_id = "
								+ String.valueOf(old_day_id));

				// days_exercises.day_id is not rewritten in the temp database, so rows are still
				// found by the temp day id. exer_id was negated earlier and is multiplied by -1
				// here to restore the main id, e.g. -17 becomes 17.
				Cursor daysExerciseCursor = cDbHelper.getReadableDatabase().rawQuery(
						"select * from days_exercises where day_id = ?",
						new String[] { String.valueOf(Db.getInt(daysCursor, "_id")) });
				if (daysExerciseCursor.moveToFirst()) {
					while (!daysExerciseCursor.isAfterLast()) {

						mValues.clear();
						mValues.put("day_id", dayID);
						mValues.put("exer_id", Db.getInt(daysExerciseCursor, "exer_id") * (-1));
						mValues.put("order_pos", Db.getInt(daysExerciseCursor, "order_pos"));
						mValues.put("is_superset", Db.getInt(daysExerciseCursor, "is_superset"));
						mValues.put("comment", Db.getString(daysExerciseCursor, "comment"));

						dbHelper.getWritableDatabase().insert("days_exercises", null, mValues);

						daysExerciseCursor.moveToNext();
					}
				}
				daysExerciseCursor.close();

				daysCursor.moveToNext();
			}
		}

		// Runs after both rewrite loops, so excer_id and day_id hold negated main ids; multiplying
		// by -1 turns them back into the main database's positive ids.
		Cursor planningCursor = cDbHelper.getReadableDatabase().rawQuery("select * from results_extra_planning",null);
		if (planningCursor.moveToFirst()) {
			while (!planningCursor.isAfterLast()) {
				mValues.clear();
				Db.getInt(planningCursor, "day_id");
				mValues.put("excer_id", Db.getInt(planningCursor, "excer_id") * (-1));
				mValues.put("day_id", Db.getInt(planningCursor, "day_id") * (-1));
				mValues.put("exercise_order",Db.getInt(planningCursor, "exercise_order"));
				mValues.put("weight", Db.getFloat(planningCursor, "weight"));
				mValues.put("weight_extra", Db.getFloat(planningCursor, "weight_extra"));
				mValues.put("repeats", Db.getInt(planningCursor, "repeats"));

				dbHelper.getWritableDatabase().insert("results_extra_planning", null, mValues);

				planningCursor.moveToNext();
			}
		}

		planningCursor.close();

		daysCursor.close();

		cycleCursor.close();
		
		try
		{
			// The temporary copy is removed once its contents are merged; any error from the
			// delete is ignored.
			this.deleteDatabase("gbcycle_temp");
		}
		catch(Exception e)
		{
			
		}
	}

	/**
	 * Scans every exercise title in the main database and returns the _id of the first
	 * case-insensitive match, or -1 when nothing matches or the table is empty. doImport treats
	 * any value of 0 or below as not found.
	 */
	private int findExercise(String ex_title) {

		Cursor exCur = dbHelper.getReadableDatabase().rawQuery("select _id, title from excersizes", null);

		int exercise_id = -1;

		if (exCur.moveToFirst()) {
			while (!exCur.isAfterLast()) {

				if (ex_title.compareToIgnoreCase(Db.getString(exCur, "title")) == 0) {
					exercise_id = Db.getInt(exCur, "_id");
					break;
				}

				exCur.moveToNext();
			}
		}
		exCur.close();
		return exercise_id;
	}
}
