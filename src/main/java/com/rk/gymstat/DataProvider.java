/*
 * Serves the app's SQLite tables read-only to content-resolver clients, keyed by fixed content
 * URIs. onCreate opens the main database, and query maps an incoming URI to a table by exact
 * equality against the constants below. It then runs a select-all and attaches the URI to the
 * cursor for change notification. Two URIs are answered from a second database that is opened on
 * first use and kept in bodyDb, so db and bodyDb are the state that queries share.
 */
package com.rk.gymstat;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.HashMap;

public class DataProvider extends ContentProvider {
	
	/**
	 * These are the URIs that query accepts; it compares the whole URI, so a URI with a row id
	 * appended, such as ".../stat/5", matches none of them.
	 */
	public static final Uri TABLE_EXER = Uri.parse("content://com.rk.gymstat.DataProvider/excersizes"),
							TABLE_STAT = Uri.parse("content://com.rk.gymstat.DataProvider/stat"),
							TABLE_RESULTS = Uri.parse("content://com.rk.gymstat.DataProvider/results"),
							TABLE_RESULTS_EXTRA = Uri.parse("content://com.rk.gymstat.DataProvider/results_extra"),
							TABLE_RESULTS_EXTRA_PLANNING = Uri.parse("content://com.rk.gymstat.DataProvider/results_extra_planning"),
							
							TABLE_TRAINING_DAYS = Uri.parse("content://com.rk.gymstat.DataProvider/training_days"),
							TABLE_DAYS_EXERCISES = Uri.parse("content://com.rk.gymstat.DataProvider/days_exercises"), 
							
							TABLE_STAT_DAYS = Uri.parse("content://com.rk.gymstat.DataProvider/stat_days"),
							TABLE_TRAINING_CYCLE = Uri.parse("content://com.rk.gymstat.DataProvider/training_cycle"),
							TABLE_BODYSTATS = Uri.parse("content://com.rk.gymstat.DataProvider/body_stats"), 
							TABLE_IMAGES = Uri.parse("content://com.rk.gymstat.DataProvider/images");
	
	/**
	 * db is set in onCreate and reused by every main-table query; bodyDb stays null until the
	 * first body-stats or images query opens it.
	 */
	private SQLiteDatabase db, bodyDb;
	
    private static final UriMatcher mUriMatcher;
	 static {
	        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	        mUriMatcher.addURI("com.rk.gymstat.DataProvider", "excersizes", 1);
	        mUriMatcher.addURI("com.rk.gymstat.DataProvider", "excersizes/#", 1);
	        mUriMatcher.addURI("com.rk.gymstat.DataProvider", "stat", 2);
	        mUriMatcher.addURI("com.rk.gymstat.DataProvider", "stat/#", 2);
	        mUriMatcher.addURI("com.rk.gymstat.DataProvider", "results", 3);
	        mUriMatcher.addURI("com.rk.gymstat.DataProvider", "results/#", 3);
	        mUriMatcher.addURI("com.rk.gymstat.DataProvider", "results_extra", 4);
	        mUriMatcher.addURI("com.rk.gymstat.DataProvider", "results_extra/#", 4);
	        mUriMatcher.addURI("com.rk.gymstat.DataProvider", "training_days", 5);
	        mUriMatcher.addURI("com.rk.gymstat.DataProvider", "training_days/#", 5);
	        mUriMatcher.addURI("com.rk.gymstat.DataProvider", "days_exercises", 6);
	        mUriMatcher.addURI("com.rk.gymstat.DataProvider", "days_exercises/#", 6);
	        mUriMatcher.addURI("com.rk.gymstat.DataProvider", "stat_days", 7);
	        mUriMatcher.addURI("com.rk.gymstat.DataProvider", "stat_days/#", 7);
	        mUriMatcher.addURI("com.rk.gymstat.DataProvider", "stat_days", 8);
	        mUriMatcher.addURI("com.rk.gymstat.DataProvider", "stat_days/#", 8);
	        mUriMatcher.addURI("com.rk.gymstat.DataProvider", "training_cycle", 9);
	        mUriMatcher.addURI("com.rk.gymstat.DataProvider", "training_cycle/#", 9);
	        mUriMatcher.addURI("com.rk.gymstat.DataProvider", "body_stats", 10);
	        mUriMatcher.addURI("com.rk.gymstat.DataProvider", "body_stats/#", 10);
	        mUriMatcher.addURI("com.rk.gymstat.DataProvider", "images", 11);
	        mUriMatcher.addURI("com.rk.gymstat.DataProvider", "images/#", 11);
	       
	 }
    private static HashMap<String, String> mContactMap;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		// Opens the main database once per provider instance; onCreate reports success only when a
		// handle came back.
		StatDBHelper sdbh = new StatDBHelper(getContext(), "gym_database", null, StatDBHelper.DATABASE_VERSION);
		db = sdbh.getReadableDatabase();
		return db !=null;
	}
	

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		
		 // Each line tests one constant and otherwise keeps the previous value; the constants are
		 // distinct, so at most one line changes it. Example: TABLE_TRAINING_DAYS leaves
		 // "training_days", while an unknown, body-stats or images URI leaves "".
		 String table = TABLE_EXER.equals(uri) ? "excersizes": "";
		                  table = TABLE_STAT.equals(uri) ? "stat" :table;
		                  table = TABLE_RESULTS.equals(uri) ? "results" :table;
		                  table = TABLE_RESULTS_EXTRA.equals(uri) ? "results_extra" :table;
		                  table = TABLE_RESULTS_EXTRA_PLANNING.equals(uri) ? "results_extra_planning" :table;
		                  
		                  table = TABLE_TRAINING_DAYS.equals(uri) ? "training_days" :table;
		                  table = TABLE_DAYS_EXERCISES.equals(uri) ? "days_exercises" :table;
		                  
		                  
		                  table = TABLE_STAT_DAYS.equals(uri) ? "stat_days" :table;
		                  table = TABLE_TRAINING_CYCLE.equals(uri) ? "training_cycle" :table;
		                  
		
		// body stats and images live in a separate database
		if (TABLE_BODYSTATS.equals(uri)) {
				// Body stats and images share the "body_stats" database at version 11, opened on the
				// first such query and kept open like db.
				if (bodyDb == null) bodyDb = new BodyDBHelper(getContext(), "body_stats", null, BodyDBHelper.DB_VERSION).getReadableDatabase();
				// Every branch ignores projection, selection, selectionArgs and sortOrder, so
				// callers always get all rows and columns in no set order.
				Cursor cursor = bodyDb.query("body_stats", new String[]{"*"}, null, null, null, null, null);
				// Registering the URI lets a notifyChange on that same URI tell observers that
				// this cursor's data is stale.
				cursor.setNotificationUri(getContext().getContentResolver(), uri);
				return cursor;
		}	
			
		if (TABLE_IMAGES.equals(uri)) {
		// Same lazy open as the body-stats branch, so whichever of the two URIs is queried first
		// opens bodyDb for both.
		if (bodyDb == null) bodyDb = new BodyDBHelper(getContext(), "body_stats", null, BodyDBHelper.DB_VERSION).getReadableDatabase();
		Cursor cursor = bodyDb.query("images", new String[]{"*"}, null, null, null, null, null);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	    }
		
		// An empty name means the URI matched no main table, and the method then returns null
		// rather than throwing.
		if (table.length() > 0) {
			Cursor cursor = db.query(table, new String[]{"*"}, null, null, null, null, null);
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			return cursor;
		}
			
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}
	
	
}
