package com.rk.gymstat;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

/**
 * Creates and upgrades the body_stats database. It holds a body_stats table of dated measurements
 * with up to three photo thumbnails, and an images table of full photos linked by bodystat_id.
 * onCreate builds the full schema at once, while onUpgrade moves older files forward through a
 * chain of guarded steps. BackupActivity opens it so that the schema is brought up to date before
 * the file is copied.
 */
public class BodyDBHelper extends SQLiteOpenHelper implements
		BaseColumns {

	public static final String TABLE_BODYSTATS = "body_stats";
	public static final String TABLE_IMAGES = "images";
	public static final String F_DATE = "checkpoint";
	public static final String F_WEIGHT = "weight";
	public static final String F_HEIGHT = "heigth";
	public static final String F_BODYFAT = "body_fat";
	public static final String F_CHEST = "chest";
	public static final String F_ARMS = "arms";
	public static final String F_HIPS = "hips";
	public static final String F_WAIST = "waist";
	public static final String F_THIGHS = "thighs";
	public static final String F_CALVES = "calves";
	public static final String F_FOREARMS = "forearms";
	public static final String F_SHOULDERS = "shoulders";
	public static final String F_NECK = "neck";
	public static final String F_PHOTO = "photo";
	public static final String F_PHOTO2 = "photo2";
	public static final String F_PHOTO3 = "photo3";
	public static final String F_PHOTO_THUMB = "photo_thumb";
	public static final String F_PHOTO_THUMB2 = "photo_thumb2";
	public static final String F_PHOTO_THUMB3 = "photo_thumb3";
	public static final String F_NOTE = "note";
	public static final String DB_NAME = "body_stats";
	/**
	 * The version that every helper opens with, since the constructor always passes this value.
	 */
	static final int DB_VERSION = 11;
	private Context mContext = null;

	public BodyDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		// The version argument is not used, and DB_VERSION (11) is passed, so every open upgrades
		// to 11.
		super(context, name, factory, DB_VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// A new database gets all three thumbnail columns and all three photo columns at once, the
		// same columns the upgrade chain adds.
		String sql = "CREATE TABLE " + TABLE_BODYSTATS + " (";

		sql = sql + BodyDBHelper._ID + " integer primary key autoincrement, ";
		sql = sql + BodyDBHelper.F_DATE + " \tINTEGER,";
		sql = sql + BodyDBHelper.F_WEIGHT + " \tREAL,";
		sql = sql + BodyDBHelper.F_HEIGHT + " \tREAL,";
		sql = sql + BodyDBHelper.F_BODYFAT + " REAL,";
		sql = sql + BodyDBHelper.F_CHEST + " \tREAL,";
		sql = sql + BodyDBHelper.F_ARMS + " \tREAL,";
		sql = sql + BodyDBHelper.F_HIPS + " \tREAL,";
		sql = sql + BodyDBHelper.F_WAIST + " \tREAL,";
		sql = sql + BodyDBHelper.F_THIGHS + " \tREAL,";
		sql = sql + BodyDBHelper.F_CALVES + " \tREAL,";
		sql = sql + BodyDBHelper.F_FOREARMS + " REAL,";
		sql = sql + BodyDBHelper.F_SHOULDERS + " REAL,";
		sql = sql + BodyDBHelper.F_NECK + " \tREAL,";
		sql = sql + BodyDBHelper.F_PHOTO_THUMB + " \tBLOB,";
		sql = sql + BodyDBHelper.F_PHOTO_THUMB2 + " \tBLOB,";
		sql = sql + BodyDBHelper.F_PHOTO_THUMB3 + " \tBLOB,";
		sql = sql + BodyDBHelper.F_NOTE + " \tTEXT";
		sql = sql + ")";
		db.execSQL(sql);
		sql = "CREATE TABLE " + TABLE_IMAGES + " (";
		sql = sql + BodyDBHelper._ID + " integer primary key autoincrement, ";
		sql = sql + "bodystat_id INTEGER, ";
		sql = sql + BodyDBHelper.F_PHOTO + " \tBLOB, ";
		sql = sql + BodyDBHelper.F_PHOTO2 + " \tBLOB, ";
		sql = sql + BodyDBHelper.F_PHOTO3 + " \tBLOB";
		sql = sql + ")";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// each step advances the version only when its target version matches
		int last_version = oldVersion;
		// Example from version 1 to 11: the first step adds photo_thumb (2), the next creates
		// images (3), the step aimed at 4 adds photo2 and photo3, and the steps aimed at 7 to 10
		// are skipped. The final block then adds both thumbnail columns.
		if (oldVersion < newVersion) {
			if (last_version + 1==2) {
				last_version++;
				db.execSQL("ALTER TABLE " + TABLE_BODYSTATS + " ADD COLUMN " + F_PHOTO_THUMB + " BLOB");
			}
		}
		if (last_version<newVersion) {
			if (last_version + 1==3) {
				last_version++;
				// create images table
				db.execSQL("CREATE TABLE " + TABLE_IMAGES + " (" + 
						_ID + " integer primary key autoincrement, bodystat_id INTEGER, "+ BodyDBHelper.F_PHOTO + " \tBLOB)");
			}
		}
		if (last_version<newVersion) {
			if (last_version + 1==3) {
				last_version++;
				try {
				    // Errors are swallowed, so a column that already exists does not stop the rest
				    // of the chain.
				    db.execSQL("ALTER TABLE " + TABLE_IMAGES + " ADD COLUMN " + F_PHOTO2 + " BLOB");
				    db.execSQL("ALTER TABLE " + TABLE_IMAGES + " ADD COLUMN " + F_PHOTO3 + " BLOB");
				} catch( Exception e ) 
				{
				    // ignore
				}
			}
		}
		if (last_version<newVersion) {
			if (last_version + 1==4) {
				last_version++;
				try {
				    db.execSQL("ALTER TABLE " + TABLE_IMAGES + " ADD COLUMN " + F_PHOTO2 + " BLOB");
				    db.execSQL("ALTER TABLE " + TABLE_IMAGES + " ADD COLUMN " + F_PHOTO3 + " BLOB");
				} catch( Exception e ) 
				{
				    // ignore
				}
			}
		}
		if (last_version<newVersion) {
			if (last_version + 1==7) {
				last_version++;
				try {
				    db.execSQL("ALTER TABLE " + TABLE_IMAGES + " ADD COLUMN " + F_PHOTO2 + " BLOB");
				    db.execSQL("ALTER TABLE " + TABLE_IMAGES + " ADD COLUMN " + F_PHOTO3 + " BLOB");
				} catch( Exception e ) 
				{
				    // ignore
				}
			}
		}
		if (last_version<newVersion) {
			if (last_version + 1==8) {
				last_version++;
				try
				{
				   db.execSQL("ALTER TABLE " + TABLE_BODYSTATS + " ADD COLUMN " + F_PHOTO_THUMB2 + " BLOB");
				   db.execSQL("ALTER TABLE " + TABLE_BODYSTATS + " ADD COLUMN " + F_PHOTO_THUMB3 + " BLOB");
				} catch( Exception e ) 
				{
				    // ignore
				}
			}
		}

		if (last_version<newVersion) {
			if (last_version + 1==9) {
				try 
				{
					// Here last_version grows only if the ALTER succeeds. If thumb3 already
					// exists, the chain stays at 8, and the step aimed at 10 and the final block
					// handle the rest.
					db.execSQL("ALTER TABLE " + TABLE_BODYSTATS + " ADD COLUMN " + F_PHOTO_THUMB3 + " BLOB");
					last_version++;
				} catch (Exception e) {
					//ignore
				}
			}
		}

		if (last_version<newVersion) {
			if (last_version + 1==10) {
				try
				{
					db.execSQL("ALTER TABLE " + TABLE_BODYSTATS + " ADD COLUMN " + F_PHOTO_THUMB2 + " BLOB");
					last_version++;
				} catch( Exception e ) 
				{
				    // ignore
				}
			}
		}

		if (last_version<newVersion) {
			// Runs whenever the target has not been reached, whatever the current step. Each ALTER
			// has its own catch, so one existing column does not stop the other from being added.
			last_version++;
			{ // make sure both thumbnail columns exist, whatever version the chain reached
				try
				{
					db.execSQL("ALTER TABLE " + TABLE_BODYSTATS + " ADD COLUMN " + F_PHOTO_THUMB2 + " BLOB");
				} catch( Exception e ) 
				{
				    // ignore
				}
				try
				{
					db.execSQL("ALTER TABLE " + TABLE_BODYSTATS + " ADD COLUMN " + F_PHOTO_THUMB3 + " BLOB");
				} catch( Exception e ) 
				{
				    // ignore
				}
			}
		}
	}
}
