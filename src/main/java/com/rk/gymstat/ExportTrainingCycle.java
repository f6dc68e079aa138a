/*
 * Exports one training cycle, chosen by the CYCLE_ID extra, into a separate SQLite file and passes
 * that file to Db.sendFileAs. onCreate shows the cleaned cycle title and the last used export
 * folder. The user can change the folder through a picker, and that choice is stored in
 * preferences. The save button runs doSaveAndSend on a worker thread, which rebuilds a temporary
 * database from the cycle, its days, their exercise links and planned extras, and the exercises
 * they use, then copies that database file into the chosen folder. When the worker ends, the
 * progress dialog is dismissed and the activity finishes.
 */
package com.rk.gymstat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.calbetra.FileDialog;
import com.calbetra.SelectionMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ExportTrainingCycle extends Activity{
	/**
	 * Helper for the main database, which is the source of every row copied into the export.
	 */
	private StatDBHelper dbHelper;
	private TextView mFilename = null;
	/**
	 * Full path of the export folder; when it is empty, doSaveAndSend only shows a message.
	 */
	private String mFilenameFull = "";
	private Button mButtonOpen = null;
	private static final int ID_OPEN_FILE = 0; 
	/**
	 * Id of the cycle to export; with no CYCLE_ID extra it stays 0.
	 */
	private int cycle_id = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Preferences.localize(this);
		setContentView(R.layout.export_training_cycle);
		Preferences.setBackground(this, R.id.background_view);
		if (Preferences.getOrientationSetting(this)==Preferences.ORIENTATION_VERTICAL){
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}else if (Preferences.getOrientationSetting(this)==Preferences.ORIENTATION_HORIZONTAL){
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else{
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_USER);
		}
		
		dbHelper = new StatDBHelper(this, "gym_database", null, StatDBHelper.DATABASE_VERSION);
		
		cycle_id = getIntent().getIntExtra("CYCLE_ID", 0);
		
		TextView title = (TextView)findViewById(R.id.export_training_cycle_title);
		title.setText("");
		
		// Only the title is read here, for display; doSaveAndSend reads the full row again on the
		// worker thread.
		Cursor c = dbHelper.getReadableDatabase().rawQuery("select title from training_cycle where _id = ?", new String[]{String.valueOf(cycle_id)});
		if (c.moveToFirst()){
			title.setText(Db.clearPathIllegals(Db.getString(c, "title")));
		}
		c.close();
		
		mFilename = (TextView)findViewById(R.id.export_cycle_folder);
		mButtonOpen = (Button)findViewById(R.id.export_cycle_folder_button);
		
		mButtonOpen.setOnClickListener(new Button.OnClickListener() {
	        public void onClick(View v) {
	        	selectFolder();
	        }
	    });
	    
	    Button saveAndSend = (Button) findViewById(R.id.btn_save_and_send);
	    saveAndSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog stays up while the export runs off the UI thread; the handler is
				// created here on the UI thread, so the dismissal is posted back to that thread.
				final ProgressDialog mProgressDialog = ProgressDialog.show(ExportTrainingCycle.this, "", getString(R.string.wait_message));
			    final Handler mHandler = new Handler();
			    Thread t = new Thread()
			    {
			        public void run()
			        {
			            doSaveAndSend();
			            mHandler.post(new Runnable() {
		                    public void run() {
		                    	if(mProgressDialog != null) {
		            				mProgressDialog.dismiss();
		            				// The activity finishes after every run, including one that
		            				// stopped early because no folder was selected.
		            				finish();
		            			}
		                    }
			            });
			        }
			    };
			    t.start();
			}
		});
	    
		saveAndSend.setMinimumHeight(StatDBHelper.getDip(this, 48));
	    
	    final Handler mHandler = new Handler();
	    // Posting delays this until after onCreate returns, so saved state overrides the folder
	    // loaded from preferences below.
	    mHandler.post(new Runnable() {
            public void run() {
            	loadInstanceState(savedInstanceState);
            }
	    });
		
		mButtonOpen.setText(R.string.select_folder);
		SharedPreferences p = getSharedPreferences("gym-book", MODE_PRIVATE);
		// onActivityResult writes this same key, so the picker's last choice becomes the default
		// on the next visit.
		mFilenameFull = p.getString("last-save-cycle-dir", "");
		mFilename.setText(mFilenameFull);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saved so that a recreated activity keeps a folder picked during this session;
		// loadInstanceState puts both values back.
		outState.putString("FILENAME", mFilename.getText().toString());
		outState.putString("FILENAME_FULL", mFilenameFull);
		super.onSaveInstanceState(outState);
	}
	
	private void loadInstanceState(Bundle savedInstanceState) {
		// On a fresh start there is nothing to restore, and the preference value stays.
		if (savedInstanceState == null) return;
		String finename = savedInstanceState.getString("FILENAME");
		mFilename.setText(finename);
		mFilenameFull = savedInstanceState.getString("FILENAME_FULL");
	}
	
	private void selectFolder(){
		Intent i = new Intent(this, FileDialog.class);
		i.putExtra("SELECTION_MODE", SelectionMode.MODE_OPEN_FOLDER);
	    i.putExtra("START_PATH", "");
	    i.putExtra("FILTER", "csv");
	    // The chosen folder arrives in onActivityResult under this request code as the RESULT_PATH
	    // extra.
	    startActivityForResult(i, ID_OPEN_FILE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker leaves the current folder unchanged.
		if(resultCode == Activity.RESULT_OK){
			if (requestCode == ID_OPEN_FILE){
				String fileSelected = data.getExtras().getString("RESULT_PATH");
				mFilenameFull = fileSelected;
				mFilename.setText(fileSelected);
				
				//remember the last selected folder
				SharedPreferences p = getSharedPreferences("gym-book", MODE_PRIVATE);
				Editor e = p.edit();
				e.putString("last-save-cycle-dir", fileSelected);
				e.commit();
			}
		}
	}
	
	private void doSaveAndSend(){
		if (mFilenameFull.length()==0){
			toast(getString(R.string.select_folder_training_cycle), Toast.LENGTH_SHORT);
			return;
		}
		
		String cycle_title = "";
		
		try{
			// Dropping any earlier temporary database keeps rows from a previous or failed export
			// out of this one.
			deleteDatabase("gym_cycle_temp");
		}catch(Exception e){}
		CycleDBHelper cycleDbHelper = new CycleDBHelper(this, "gym_cycle_temp", 
				null, CycleDBHelper.DATABASE_VERSION);
		try{
			ContentValues values = new ContentValues(); 
			Cursor c = dbHelper.getReadableDatabase().rawQuery("select * from training_cycle where _id = ?", 
					new String[]{String.valueOf(cycle_id)});
			if (c.moveToFirst()){
				cycle_title = Db.getString(c, "title");
				values.clear();
				values.put("_id", Db.getInt(c, "_id"));
				values.put("title", Db.getString(c, "title"));
				values.put("comment", Db.getString(c, "comment"));
				// If the cycle row is missing, nothing is inserted and cycle_title stays empty,
				// which gives the file name gym_.gbcycle.
				cycleDbHelper.getWritableDatabase().insert("training_cycle", null, values);
			}
			c.close();
			
			Cursor training_days = dbHelper.getReadableDatabase().rawQuery("select * from training_days where cycle_id = ?", 
					new String[]{String.valueOf(cycle_id)});
			// Days are copied with their original ids, so the links copied later still match them.
			if(training_days.moveToFirst()) while (!training_days.isAfterLast()){
				values.clear();
				values.put("_id", Db.getInt(training_days, "_id"));
				values.put("title", Db.getString(training_days, "title"));
				values.put("comment", Db.getString(training_days, "comment"));
				values.put("order_index", Db.getInt(training_days, "order_index"));
				values.put("cycle_id", Db.getInt(training_days, "cycle_id"));
				cycleDbHelper.getWritableDatabase().insert("training_days", null, values);
				training_days.moveToNext();
			}
			training_days.close();
			
			List<Integer> exers = new ArrayList<Integer>(); 
			
			// Days are read back from the temporary database, so this loop must come after the day
			// copy above; each day id drives two lookups in the main database.
			c = cycleDbHelper.getReadableDatabase().rawQuery("select * from training_days", null);
			if (c.moveToFirst()) while(!c.isAfterLast()){
				int day_id = Db.getInt(c, "_id");
				
				Cursor de = dbHelper.getReadableDatabase().rawQuery("select * from days_exercises where day_id = ?", 
						new String[]{String.valueOf(day_id)});
				if(de.moveToFirst()) while (!de.isAfterLast()){
					// Exercise ids from both links and planned extras are gathered here; repeats
					// do no harm because the IN list below matches each exercise once.
					exers.add(Db.getInt(de, "exer_id"));
					values.clear();
					values.put("_id", Db.getInt(de, "_id"));
					values.put("day_id", Db.getInt(de, "day_id"));
					values.put("exer_id", Db.getInt(de, "exer_id"));
					values.put("order_pos", Db.getInt(de, "order_pos"));
					values.put("is_superset", Db.getInt(de, "is_superset"));
					values.put("comment", Db.getString(de, "comment"));
					cycleDbHelper.getWritableDatabase().insert("days_exercises", null, values);
					de.moveToNext();
				}
				de.close();
				
				Cursor extra = dbHelper.getReadableDatabase().rawQuery("select * from results_extra_planning where day_id = ?", 
						new String[]{String.valueOf(day_id)});
				if(extra.moveToFirst()) while (!extra.isAfterLast()){
					exers.add(Db.getInt(extra, "excer_id"));
					values.clear();
					values.put("_id", Db.getInt(extra, "_id"));
					values.put("excer_id", Db.getInt(extra, "excer_id"));
					values.put("day_id", Db.getInt(extra, "day_id"));
					values.put("exercise_order", Db.getInt(extra, "exercise_order"));
					values.put("weight", Db.getFloat(extra, "weight"));
					values.put("weight_extra", Db.getFloat(extra, "weight_extra"));
					values.put("repeats", Db.getInt(extra, "repeats"));
					cycleDbHelper.getWritableDatabase().insert("results_extra_planning", null, values);
					extra.moveToNext();
				}
				extra.close();
				
				c.moveToNext();
			}
			c.close();
			
			String ex = "";
			for(int f:exers){
				ex += f + ",";
			}
			// The trailing 0 keeps the list valid when nothing was gathered: ids 3 and 7 give
			// "3,7,0", and an empty list gives "0".
			ex += "0";
			
			c = dbHelper.getReadableDatabase().rawQuery("select * from excersizes where _id in (" + ex + ")", null);
			if(c.moveToFirst()) while(!c.isAfterLast()){
				values.clear();
				values.put("_id", Db.getInt(c, "_id"));
				values.put("measure", Db.getInt(c, "measure"));
				values.put("timer_sec", Db.getInt(c, "timer_sec"));
				values.put("timer_after_sec", Db.getInt(c, "timer_after_sec"));
				values.put("rm", Db.getFloat(c, "rm"));
				values.put("title", Db.getString(c, "title"));
				values.put("comment", Db.getString(c, "comment"));
				values.put("one_hane_exercise", Db.getInt(c, "one_hane_exercise"));
				cycleDbHelper.getWritableDatabase().insert("excersizes", null, values);
				c.moveToNext();
			}
			c.close();
		}finally{
			// The temporary database is closed here even after a failure, so its file is no longer
			// open when it is read as raw bytes below.
			cycleDbHelper.close();
		}
		try{
			// getDatabasePath gives the file behind the same name that CycleDBHelper used above.
			InputStream in = new FileInputStream(getDatabasePath("gym_cycle_temp"));
			File dir = new File(mFilenameFull);
			// The folder is created when it is missing, for example when a stored path no longer
			// exists.
			if(!dir.exists()) dir.mkdirs();
			Calendar now = Calendar.getInstance();
			String filename;
			// A title that needs no cleaning, such as Mass, yields gym_Mass.gbcycle; an existing
			// file with that name is overwritten.
			filename = "gym_" + Db.clearPathIllegals(cycle_title) + ".gbcycle";
			String fullpathname = dir.getPath() + "/" + filename;
			OutputStream out = new FileOutputStream( fullpathname);
			byte[] buf = new byte[1024];
			int len;
			// read returns -1 at the end of the stream, which ends the loop; each pass copies at
			// most 1024 bytes.
			while ((len = in.read(buf)) > 0){
				out.write(buf, 0, len);
			}
			out.flush();
			out.close();
			in.close();
			
			// The temporary database is removed only after the copy and the send call; if an
			// exception occurs, it stays until the next export deletes it first.
			Db.sendFileAs(this, fullpathname);
			try{
				deleteDatabase("gym_cycle_temp");
			}catch(Exception e){}
		}catch (FileNotFoundException e) {
			// This is reached when the temporary file or the target file cannot be opened; this
			// catch must come before the IOException one because FileNotFoundException is its
			// subclass.
			toast("Export unsuccesfull (code 1)\n" + e.getMessage(), Toast.LENGTH_LONG);
			e.printStackTrace();
		}catch (IOException e) {
			toast("Export unsuccesfull (code 2)\n" + e.getMessage(), Toast.LENGTH_LONG);
			e.printStackTrace();
		}
	}
	
	// doSaveAndSend runs on a worker thread, and a toast must be made on the UI thread.
	private void toast(final String text, final int duration){
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(ExportTrainingCycle.this, text, duration).show();
			}
		});
	}
}
