/*
 * Lets the user copy all workout data from another app's content provider into this app's local
 * databases. onMigrateClick first checks that the provider answers a query, then asks for
 * confirmation. On confirmation it shows a progress dialog and runs migrate on a worker thread.
 * migrate refills each local table through copyTable, and a Runnable posted to mHandler then shows
 * a toast and finishes the activity on the main thread. onDestroy dismisses the progress dialog if
 * it is still showing.
 */
package com.rk.gymstat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class HelpFastStartActivity extends Activity
{
	/**
	 * Kept in a field so that onDestroy can dismiss it if the activity is destroyed while the
	 * migration runs.
	 */
	private ProgressDialog mProgressDialog = null;
	/**
	 * Created during field initialisation on the UI thread, so Runnables posted to it from the
	 * migration thread run on the main thread.
	 */
	final Handler mHandler = new Handler();

	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Preferences.localize(this);
		setContentView(R.layout.help_fast_start_activity);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		Preferences.setBackground(this, R.id.background_view);

		// The three migration help sections start hidden.
		findViewById(R.id.help_fast_migration1).setVisibility(View.GONE);
		findViewById(R.id.help_fast_migration2).setVisibility(View.GONE);
		findViewById(R.id.help_fast_migration3).setVisibility(View.GONE);
		
		Button btn = (Button) findViewById(R.id.help_fast_start_migrate);
		String theme = Preferences.getThemeColor(this);
		// Under the white theme the button gets a minimum height of 48, converted through
		// StatDBHelper.getDip.
		if (theme.equals("white"))
		{
			btn.setMinimumHeight(StatDBHelper.getDip(this, 48));
		}
		
	}

	public void onMigrateClick(View view) {
		// Probe query. A null cursor is taken to mean the other app's provider is not available,
		// and only a toast is shown.
		final Cursor	cur=managedQuery(Uri.parse("content://com.rk.gymstat_limited.DataProvider/excersizes"), null,null,null,null);
		if (cur==null)
		{
	    	Toast.makeText(this, getString(R.string.free_ver_not_found), Toast.LENGTH_LONG).show();			
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.warning);
			// Confirmation is needed because copyTable deletes every existing row of each table
			// before inserting the copied ones.
			builder.setMessage(R.string.all_data_lost);
			final Context context = this;
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Shown on the UI thread before the worker starts, and stays up until
					// onDestroy dismisses it.
					mProgressDialog = ProgressDialog.show(context, "", context.getString(R.string.migrating_data)); 
					Thread thread = new Thread()
					{
					    @Override
					    public void run()
					    {
							// Runs off the UI thread. The toast and finish are posted through
							// mHandler because they must run on the main thread.
							migrate();
							mHandler.post(new Runnable(){
								public void run()
								{
							    	Toast.makeText(context, getString(R.string.migrate_complete), Toast.LENGTH_LONG).show();
									finish();
								}
								
							});
					    }
					};
					thread.start();
				}
			});

			// A null listener means "no" just closes the dialog and nothing is copied.
			builder.setNegativeButton(R.string.no, null);
			builder.show();
		}
	}

	private void migrate()
	{
		// Uses the same database name as HistoryCalendar, so the copied rows are what the calendar
		// later reads.
		StatDBHelper ldb = new StatDBHelper(this, "gym_database", null, StatDBHelper.DATABASE_VERSION);		
		{
			// Each table is copied on its own. A null cursor for one table leaves that local table
			// untouched and the rest still run.
			copyTable(ldb, "excersizes", managedQuery(Uri.parse("content://com.rk.gymstat_limited.DataProvider/excersizes"), null,null,null,null));
			copyTable(ldb, "stat", managedQuery(Uri.parse("content://com.rk.gymstat_limited.DataProvider/stat"), null,null,null,null));
			copyTable(ldb, "results", managedQuery(Uri.parse("content://com.rk.gymstat_limited.DataProvider/results"), null,null,null,null));
			copyTable(ldb, "results_extra", managedQuery(Uri.parse("content://com.rk.gymstat_limited.DataProvider/results_extra"), null,null,null,null));
			copyTable(ldb, "results_extra_planning", managedQuery(Uri.parse("content://com.rk.gymstat_limited.DataProvider/results_extra_planning"), null,null,null,null));
			copyTable(ldb, "training_days", managedQuery(Uri.parse("content://com.rk.gymstat_limited.DataProvider/training_days"), null,null,null,null));
			copyTable(ldb, "days_exercises", managedQuery(Uri.parse("content://com.rk.gymstat_limited.DataProvider/days_exercises"), null,null,null,null));
			copyTable(ldb, "stat_days", managedQuery(Uri.parse("content://com.rk.gymstat_limited.DataProvider/stat_days"), null,null,null,null));
			copyTable(ldb, "training_cycle", managedQuery(Uri.parse("content://com.rk.gymstat_limited.DataProvider/training_cycle"), null,null,null,null));
			// Body stats live in a separate database. An exception anywhere in this block skips
			// the rest of it, and the tables already copied above stay as they are.
			try
			{
				BodyDBHelper bodyDb = new BodyDBHelper(this, "body_stats", null, BodyDBHelper.DB_VERSION);		
				copyTable(bodyDb, "body_stats", managedQuery(Uri.parse("content://com.rk.gymstat_limited.DataProvider/body_stats"), null,null,null,null));
				copyTableMeasurementImages(bodyDb, "images", managedQuery(Uri.parse("content://com.rk.gymstat_limited.DataProvider/images"), null,null,null,null));
				bodyDb.close();
			}
			catch (Exception ex)
			{
				// body stats are optional
			}
		}
		ldb.close();
	}
	
	/**
	 * Deletes every row of table, then inserts one row per cursor row, copying each column under
	 * its own name. Columns named photo or photo_thumb are read as blobs and all others as
	 * strings. A cursor with no rows leaves the table empty.
	 */
	private void copyTable(SQLiteOpenHelper dbHelper, String table, Cursor external_data)
	{
		if (external_data==null)
			return;
		// A null where clause deletes all rows.
		dbHelper.getWritableDatabase().delete(table, null, null);
		ContentValues  values=new ContentValues();
		external_data.moveToFirst();
		while (!external_data.isAfterLast())
		{
			// A single ContentValues is reused, so it is cleared per row to drop the previous
			// row's values.
			values.clear();
			external_data.getInt(external_data.getColumnIndex("_ID"));
			for (int i=0;i< external_data.getColumnCount(); i++)
			{
				if (external_data.getColumnName(i).equals("photo") ||external_data.getColumnName(i).equals("photo_thumb"))
				{
					byte[] val = external_data.getBlob(i);
					values.put(external_data.getColumnName(i), val);	
				} 
				else
				{
					String val = external_data.getString(i);
					values.put(external_data.getColumnName(i), val);	
				}
			}
			// Each row is a separate insert with no enclosing transaction.
			dbHelper.getWritableDatabase().insert(table, null, values);
			external_data.moveToNext();
		}
	}

	/**
	 * Same copy procedure as copyTable, applied to the measurement images table.
	 */
	private void copyTableMeasurementImages(SQLiteOpenHelper dbHelper, String table, Cursor external_data)
	{
		if (external_data==null)
			return;
		dbHelper.getWritableDatabase().delete(table, null, null);
		ContentValues  values=new ContentValues();
		external_data.moveToFirst();
		while (!external_data.isAfterLast())
		{
			values.clear();
			external_data.getInt(external_data.getColumnIndex("_ID"));
			for (int i=0;i< external_data.getColumnCount(); i++)
			{
				if (external_data.getColumnName(i).equals("photo") ||external_data.getColumnName(i).equals("photo_thumb"))
				{
					byte[] val = external_data.getBlob(i);
					values.put(external_data.getColumnName(i), val);	
				} 
				else
				{
					String val = external_data.getString(i);
					values.put(external_data.getColumnName(i), val);	
				}
			}
			dbHelper.getWritableDatabase().insert(table, null, values);
			external_data.moveToNext();
		}
	}

	
	@Override
	protected void onDestroy()
	{
		// Dismissed here so the dialog does not outlive its window.
		if (mProgressDialog!=null)
			mProgressDialog.dismiss();
		super.onDestroy();
	}
}
