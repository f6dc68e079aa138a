/*
 * Lets the user choose a date range and writes the workouts recorded in that range to a plain-text
 * file on external storage, then passes the file to Db.sendFileAs. The range lives in date_from
 * and date_to as epoch milliseconds. The preset handlers and the two date pickers set these bounds
 * and show the formatted dates on btn_from and btn_to. onExportClick walks stat rows in checkpoint
 * order and joins each to its stat_days, training_days, results_extra and excersizes rows. Before
 * printing the sets, it applies any per-position replacement found in exercises_replaces.
 */
package com.rk.gymstat;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.Calendar;

public class HistoryExport extends Activity {

	/**
	 * Inclusive bounds of the export range in epoch milliseconds; the 0 defaults are replaced in
	 * onCreate by the one-month preset before the user can act.
	 */
	private long date_from = 0;
	private long date_to = 0;
	
	/**
	 * Buttons that display the current bounds; every date handler writes into them, so they must
	 * be looked up before any handler runs.
	 */
	private Button btn_from;
	private Button btn_to;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Preferences.localize(HistoryExport.this);
		setContentView(R.layout.history_export);
		
		Preferences.setBackground(HistoryExport.this, R.id.background_view);
		
		// Vertical and unrecognised settings both lock portrait; only the horizontal setting
		// selects landscape.
		if (Preferences.getOrientationSetting(this) == Preferences.ORIENTATION_VERTICAL) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else if (Preferences.getOrientationSetting(this) == Preferences.ORIENTATION_HORIZONTAL) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		TextView tv = (TextView) findViewById(R.id.view_caption);
		if (tv != null)
		{
			tv.setText(R.string.export_activity);
		}
		
        btn_from = (Button) this.findViewById(R.id.history_export_btn_from);
        btn_to = (Button) this.findViewById(R.id.history_export_btn_to);
        
        // Seeds the range with the one-month preset. This must come after the button lookups
        // because the preset writes into both buttons; the View argument is not used, so null is
        // accepted.
        onDateMonthClick(null);
	}
	
    /**
     * Opens a date picker set to the current lower bound and, on confirmation, stores the chosen
     * day at local midnight as date_from.
     */
    public void onDateFromClick(View v) {
		DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
				Calendar cal_from = Calendar.getInstance();
				// The six-argument set leaves milliseconds untouched, so the following sets zero
				// every time field, milliseconds included, making date_from exactly 00:00:00.000
				// of the chosen day.
				cal_from.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
			    cal_from.set(Calendar.HOUR_OF_DAY, 0);
			    cal_from.set(Calendar.MINUTE, 0);
			    cal_from.set(Calendar.SECOND, 0);
			    cal_from.set(Calendar.MILLISECOND, 0);
			    date_from = cal_from.getTimeInMillis();

			    String print_date = StatDBHelper.getNormalDateString(HistoryExport.this, date_from);
			    btn_from.setText(print_date);
			}
		};
		
		// Converts the stored bound back to year, month and day so the picker opens on it rather
		// than on today.
		Calendar cal_from_show = Calendar.getInstance();
		cal_from_show.setTimeInMillis(date_from);
		DatePickerDialog dialog = new DatePickerDialog(HistoryExport.this, listener, cal_from_show.get(Calendar.YEAR), 
				cal_from_show.get(Calendar.MONTH), cal_from_show.get(Calendar.DAY_OF_MONTH));
		dialog.show();	
    }
    
    /**
     * Mirrors onDateFromClick for the upper bound, writing date_to and btn_to.
     */
    public void onDateToClick(View v) {
		DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
				Calendar cal_to = Calendar.getInstance();
				cal_to.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
			    cal_to.set(Calendar.HOUR_OF_DAY, 0);
			    cal_to.set(Calendar.MINUTE, 0);
			    cal_to.set(Calendar.SECOND, 0);
			    cal_to.set(Calendar.MILLISECOND, 0);
			    date_to = cal_to.getTimeInMillis();

			    String print_date = StatDBHelper.getNormalDateString(HistoryExport.this, date_to);
			    btn_to.setText(print_date);
			}
		};
		
		Calendar cal_to_show = Calendar.getInstance();
		cal_to_show.setTimeInMillis(date_to);
		DatePickerDialog dialog = new DatePickerDialog(HistoryExport.this, listener, cal_to_show.get(Calendar.YEAR), 
				cal_to_show.get(Calendar.MONTH), cal_to_show.get(Calendar.DAY_OF_MONTH));
		dialog.show();	
    }
    
    /**
     * Sets the range to the last seven days ending now; date_to keeps the current time of day, and
     * date_from is the same clock time seven days earlier.
     */
    public void onDateWeekClick(View v)
    {
    	Calendar cal = Calendar.getInstance();
    	date_to = cal.getTimeInMillis();
    	String print_date = StatDBHelper.getNormalDateString(HistoryExport.this, date_to);
		btn_to.setText(print_date);
		
    	// Subtracting from DAY_OF_YEAR relies on the lenient Calendar: on January 3 the field
    	// becomes -4, which normalises to December 27 of the previous year.
    	cal.set(Calendar.DAY_OF_YEAR, cal.get(Calendar.DAY_OF_YEAR) - 7);
    	date_from = cal.getTimeInMillis();
    	print_date = StatDBHelper.getNormalDateString(HistoryExport.this, date_from);
		btn_from.setText(print_date);
    }
    
    /**
     * Sets the range to run from one month ago to today, with both ends at the start of the day to
     * the second.
     */
    public void onDateMonthClick(View v)
    {
    	Calendar cal = Calendar.getInstance();
    	
    	int dom = cal.get(Calendar.DAY_OF_MONTH);
    	int moy = cal.get(Calendar.MONTH);
    	
    	// Resets hours, minutes and seconds to zero; milliseconds are not part of this set and
    	// keep the value taken from getInstance.
    	cal.set(cal.get(Calendar.YEAR), moy, dom, 0, 0, 0);
    	date_to = cal.getTimeInMillis();
    	String print_date = StatDBHelper.getNormalDateString(HistoryExport.this, date_to);
		btn_to.setText(print_date);
		
    	// Subtracting from MONTH lets the lenient Calendar roll the year and overflow short
    	// months. From January the field becomes -1, giving December of the previous year; from
    	// March 31 it gives February 31, which normalises into early March.
    	cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) - 1);
    	date_from = cal.getTimeInMillis();
    	print_date = StatDBHelper.getNormalDateString(HistoryExport.this, date_from);
		btn_from.setText(print_date);
    }
    
    /**
     * Same steps as onDateMonthClick but reaching back three months; from May 31 the target is
     * February 31, which normalises into early March.
     */
    public void onDate3MonthClick(View v)
    {
    	Calendar cal = Calendar.getInstance();
    	
    	int dom = cal.get(Calendar.DAY_OF_MONTH);
    	int moy = cal.get(Calendar.MONTH);
    	
    	cal.set(cal.get(Calendar.YEAR), moy, dom, 0, 0, 0);
    	date_to = cal.getTimeInMillis();
    	String print_date = StatDBHelper.getNormalDateString(HistoryExport.this, date_to);
		btn_to.setText(print_date);
		
    	cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) - 3);
    	date_from = cal.getTimeInMillis();
    	print_date = StatDBHelper.getNormalDateString(HistoryExport.this, date_from);
		btn_from.setText(print_date);
    }

	/**
	 * Builds the text file for the current range and then passes its path to Db.sendFileAs.
	 */
	public void onExportClick(View v)
	{
		String filename = "gym_book_exported";
		String ext_save_filename = filename;
		ext_save_filename += ".txt";
		
		// The target is a fixed name in the external storage root, and FileWriter truncates it, so
		// each export replaces the previous file.
		String path = Environment.getExternalStorageDirectory() + "/" + ext_save_filename;
		
		final ProgressDialog dialog = new ProgressDialog(HistoryExport.this);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage(getString(R.string.csv_import_in_progress));
		dialog.show();		
		
		// Opens the same gym_database that ImportCycle writes imported cycles into.
		final StatDBHelper statDbHelper = new StatDBHelper(HistoryExport.this, "gym_database", null, StatDBHelper.DATABASE_VERSION);
		
		BufferedWriter writer = null;

		try
		{
		    writer = new BufferedWriter(new FileWriter(path));

			Cursor cursor = null;
			try
			{
				
				// Every stat row is read in checkpoint order and filtered in Java, which keeps the
				// output chronological; rows outside the range are skipped by the check below.
				String query = "select * from stat order by checkpoint";
				
				cursor = statDbHelper.getReadableDatabase().rawQuery(
						query, null);
				
				cursor.moveToFirst();
				
				while(!cursor.isAfterLast()) {
					
					int id = Db.getInt(cursor, "_id");
					long time_checkpoint = Db.getLong(cursor, "checkpoint");
					String comment = "";
					
					// Both bounds are inclusive: a checkpoint equal to date_from or date_to is
					// exported.
					if ((time_checkpoint < date_from) || (time_checkpoint > date_to))
					{
						cursor.moveToNext();
						continue;
					}
					
					// A stat row can have several stat_days rows; each one produces its own block
					// in the file, and all of them share the stat row's date.
					Cursor statDaysCursor = statDbHelper.getReadableDatabase().rawQuery("select * from stat_days where stat_id=?", new String[]{String.valueOf(id)});

					statDaysCursor.moveToFirst();
					
					while(!statDaysCursor.isAfterLast()) {
						// The comment read here is printed after this day's exercises.
						comment = Db.getString(statDaysCursor, "comment");
						String print_date = StatDBHelper.getNormalDateString(HistoryExport.this, time_checkpoint);
						
						int day_id = Db.getInt(statDaysCursor, "day_id");
						
			    	    // If the training day is not found, moveToFirst fails and nothing is
			    	    // written for this stat_days row.
			    	    Cursor current_day = statDbHelper.getReadableDatabase().rawQuery("select title from training_days where _id=?", new String[]{String.valueOf(day_id)});
			    	    
			    	    if (current_day.moveToFirst())
			    	    {		    	     
			    	    	String day_name = Db.getString(current_day, "title");
			    	     	// Header line made of the date, the weekday and the day title, the
			    	     	// last two lowercased, followed by a blank line.
			    	     	writer.write(print_date + ", " + StatDBHelper.getDayOfTheWeek(HistoryExport.this, time_checkpoint).toLowerCase() + ", " + day_name.toLowerCase());
			    	     	writer.write("\n");
			    	     	writer.write("\n");
			    	     	
							// Grouping by excer_id yields one row per exercise of this session,
							// ordered by its position in the day, however many sets were stored
							// for it.
							String q = "select * from results_extra where (day_id = " + String.valueOf(day_id) + ") and ";
							q +=  "(stat_id = " + String.valueOf(id) + ") group by excer_id order by exercise_position";
			
							Cursor cursor_extra = statDbHelper.getReadableDatabase().rawQuery(q, null);
							
							if (cursor_extra.moveToFirst()) {
								// Zero-based position counter. It is used to look up replacements
								// and, after incrementing, as the 1-based number printed before
								// each title.
								int excer_position = 0;
						     	while(!cursor_extra.isAfterLast()) { // ROWS LOOP
						     		int excersize_id = Db.getInt(cursor_extra, "excer_id");
						     		
						     		Cursor excersize = statDbHelper.getReadableDatabase().query("excersizes", new String [] {"*"}, "_id=?", new String[] {String.valueOf(excersize_id)}, null, null, null);
						     		if (excersize.moveToFirst())
						     		{
						     			String title = Db.getString(excersize, "title");
						     			int measure = Db.getInt(excersize, "measure");
						     			
						     			// A replacement recorded for this stat, day and position
						     			// supplies another exercise's title and measure, and its
						     			// id then selects which results_extra rows are printed.
						     			int repalced_exercise_id = getRepalacedExerciseId(statDbHelper, id, day_id, excer_position);
						     			
						     			// Without a replacement the lookup returns -1, so the
						     			// planned exercise's own id is used.
						     			if (repalced_exercise_id < 1)
						     			{
						     				repalced_exercise_id = Db.getInt(excersize, "_id");
						     			}
						     			else
						     			{
											Cursor cur_rep = statDbHelper.getReadableDatabase().query("excersizes", new String [] {"title", "measure", "comment"}, "_id=?", new String[] {String.valueOf(repalced_exercise_id)}, null, null, null);

											if (cur_rep.moveToFirst())
											{
												measure = cur_rep.getInt((cur_rep.getColumnIndex("measure")));
												title = cur_rep.getString((cur_rep.getColumnIndex("title")));
										     }
				
											cur_rep.close();
						     			}
						     			
							    		// Sets are matched by the effective exercise id, so a
							    		// replaced exercise's results are read under the
							    		// replacement's id; only rows with exercise_order 0 are
							    		// taken.
							    		String where = "stat_id=" + String.valueOf(id) + " and excer_id=" + String.valueOf(repalced_exercise_id) + " and day_id=" + String.valueOf(day_id);
							    		
							    		where += " and exercise_order=" + String.valueOf(0);
							    		
							    	    // Ordering by _id prints the sets in ascending row-id
							    	    // order.
							    	    Cursor exercise = statDbHelper.getReadableDatabase().query("results_extra", new String [] {"_id", "*"}, where, null, null, null, "_id");

					    	    		statDbHelper.getReadableDatabase()
				        	    				.rawQuery(
				        	    						"select sd.stat_id as stat_id, s.checkpoint as checkpoint from stat_days as sd inner join stat as s on s._id = sd.stat_id where (day_id=?) and (stat_id=?)order by s.checkpoint",
				        	    						new String[] {
				        	    								String.valueOf(day_id),
				        	    								String.valueOf(id) });
				        	    		
				        	    		// Incremented before printing, so the first exercise is
				        	    		// numbered 1) while getRepalacedExerciseId saw position 0.
				        	    		excer_position++;
					        	    	writer.write(String.valueOf(excer_position) + ") " + title);
			        	    		 	writer.write("\n");
					     		
					    			exercise.moveToFirst();
					    			
				        	    	String result_str = "";
				        	    			
					    			while(!exercise.isAfterLast()) {
					    				String weightstr = String.valueOf(exercise.getFloat(exercise.getColumnIndex("weight")));
					    				String repeatsStr = String.valueOf(exercise.getInt(exercise.getColumnIndex("repeats")));
					    				float weightVal = exercise.getFloat(exercise.getColumnIndex("weight"));

										// Whole weights are printed without a fraction
										if (weightVal % 1 == 0) {
											// For example 80.0 becomes "80", while 82.5 stays
											// "82.5".
											weightstr = String.valueOf((int) weightVal);
										}

										result_str += weightstr;
					    				// Weight-measured exercises print each set as weight x
					    				// repeats, e.g. "80 x 10"; other measures print only the
					    				// weight column's value. Every set ends with a tab.
					    				if (measure == StatDBHelper.EXCER_MEASURE_WEIGHT)
					    				{
					    					result_str += " x " + repeatsStr;
					    				}
					    				
					    	   	    	 	result_str += "\t";
						    	    	 	exercise.moveToNext();
						        	    }
					    			
				        			writer.write(result_str);
			        	    	 	writer.write("\n");
					     		}
					     		
					     		excersize.close();
					     		cursor_extra.moveToNext();
						     } // ROWS LOOP
							}
						
							// If the day has a comment, it follows the sets after a blank line;
							// two newlines then close the block.
							if (comment.length() > 0)
							{
								writer.write("\n");
								writer.write(comment);
								writer.write("\n");
							}
							writer.write("\n\n");
							cursor_extra.close();
			    	    }
			    	    
			    	    statDaysCursor.moveToNext();
					} // Day loop
					
					statDaysCursor.close();
			    	    
					cursor.moveToNext();
	    	    }

				writer.flush();
				
				cursor.close();
			}
			catch (Exception e)
			{
			}
			finally
			{
				try
				{
					writer.close();
				}
				catch (Exception e)
				{
				}
			}
		}
		catch(Exception e)
		{
		}
		
		// Dismissal and sharing come after the try blocks, so they run both when writing finished
		// and when an exception was caught.
		dialog.dismiss();
		Db.sendFileAs(HistoryExport.this, path);			
	 }
	
	 /**
	  * Returns the exercise_id stored in exercises_replaces for the given stat, day and zero-based
	  * position. It returns -1 when stat_id is not positive or no row matches; if several rows
	  * match, the first one returned is used.
	  */
	 private int getRepalacedExerciseId(StatDBHelper db, int stat_id, int day_id, int exer_order)
	{
		int id = -1;
		
		if (stat_id > 0)
		{
				Cursor extraInfo = db.getReadableDatabase().query("exercises_replaces", new String [] {"*"}, "(stat_id=?) and (day_id=?) and (exercise_position=?)",
						new String[] {String.valueOf(stat_id), String.valueOf(day_id), String.valueOf(exer_order)},
						null, null, null);
			
			if (extraInfo.moveToFirst())
			{
				id = extraInfo.getInt(extraInfo.getColumnIndex("exercise_id"));	
			}
			
			extraInfo.close();
		}
		
		return id;
 	}
}
