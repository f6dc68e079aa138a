/*
 * Defines the SQLite schema of a workout log: exercises, dated checkpoints with body weight,
 * per-set results, training cycles, days and their exercise lists, planned sets and exercise
 * replacements. It also creates, seeds and migrates that schema and adds static display helpers. A
 * fresh install runs onCreate, which builds the latest layout directly and then calls
 * addDefaultExercises to insert starter data. An existing database runs onUpgrade, whose chained
 * steps must end with the same columns. mContext, set in the constructor, supplies the localized
 * titles used in seeding and in migration steps 2 and 13.
 */
package com.rk.gymstat;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.TypedValue;

import java.util.Calendar;
import java.util.Date;

/**
 * Implementing BaseColumns brings in the _ID key name that every table here uses as its
 * autoincrement primary key.
 */
public class StatDBHelper extends SQLiteOpenHelper implements BaseColumns {

	/**
	 * Schema version handed to SQLiteOpenHelper. It equals the last onUpgrade step (30), so a
	 * schema change needs a new value here, a matching step and the same columns in onCreate.
	 */
	static final int DATABASE_VERSION = 30;
	/**
	 * Column names of the exercises table. The strings are the names stored on disk, so
	 * EXCER_ONEHAND must keep the value "one_hane_exercise" or existing databases lose that
	 * column.
	 */
	public static final String 
	TABLE_EXCER = "excersizes",
	EXCER_TITLE = "title",
	EXCER_MEASURE = "measure",
	EXCER_TIMER_SEC = "timer_sec",
	EXCER_TIMER_AFTER_SEC = "timer_after_sec",
	EXCER_1RM = "rm",
	EXCER_COMMENT = "comment",
	EXCER_ONEHAND = "one_hane_exercise";
		
	/**
	 * Codes stored in the EXCER_MEASURE INTEGER column, from 0 to 4. addDefaultExercises uses only
	 * the repeats and weight codes.
	 */
	public static final Integer 
	EXCER_MEASURE_REPEATS = 0,
	EXCER_MEASURE_MINUTES = 1,
	EXCER_MEASURE_DISTANCE = 2,
	EXCER_MEASURE_WEIGHT = 3,
	EXCER_MEASURE_DISTANCE_AND_TIME = 4;

	
	/**
	 * stat holds one row per checkpoint: the checkpoint time as an INTEGER and the body weight as
	 * a REAL.
	 */
	public static final String 
	TABLE_STAT = "stat",
	STAT_DATE = "checkpoint",
	SELF_WEIGHT = "self_weight";
	
	/**
	 * results rows point at a stat row and an exercise row. RESULTS_STAT_ID and RESULTS_EXCER_ID
	 * are reused as column names in results_extra, stat_days, the planning table and the replaces
	 * table.
	 */
	public static final String 
	TABLE_RESULTS = "results",
	RESULTS_STAT_ID = "stat_id",
	RESULTS_EXCER_ID = "excer_id",
	RESULTS_WEIGHT = "weight",
	RESULTS_REPEATS = "repeats";
	
	public static final String 
	TABLE_RESULTS_EXTRA = "results_extra",
	RESULTS_EXTRA_EXERCISE_ORDER = "exercise_order",
	RESULTS_EXTRA_EXERCISE_POSITION = "exercise_position";

	public static final String 
	TABLE_STAT_DAYS = "stat_days",
	STAT_DAYS_MOTIVATION = "motivation";
	
	/**
	 * TRAINING_DAYS_COMMENT, DAYS_EXERCISES_COMMENT and TRAINING_CYCLE_COMMENT all equal
	 * "comment", so onCreate and onUpgrade can use either constant for that column. cycle_id in
	 * training_days holds a training_cycle _id.
	 */
	public static final String 
	TABLE_TRAINING_DAYS = "training_days",
	TRAINING_DAYS_TITLE = "title",
	TRAINING_DAYS_ORDER = "order_index",
	TRAINING_DAYS_COMMENT = "comment",
	TRAINING_DAYS_CYCLE_ID = "cycle_id",
	TABLE_TRAINING_CYCLE = "training_cycle",
	TRAINING_CYCLE_TITLE = "title",
	TRAINING_CYCLE_COMMENT = "comment";


	
	public static final String 
	TABLE_DAYS_EXERCISES = "days_exercises",
	DAYS_EXERCISES_COMMENT = "comment",
	DAYS_EXERCISES_ORDER = "order_pos",
	DAYS_EXERCISES_EXERCISE_ID = "exer_id",
	DAYS_EXERCISES_IS_SUPERSET = "is_superset",
	DAYS_EXERCISES_TRAINING_DAY_ID = "day_id";
	
	/**
	 * These two tables have no column constants. Their column names ("day_id", "weight_extra",
	 * "exercise_position", "exercise_id") are spelled inline in onCreate and onUpgrade and must
	 * match in both places.
	 */
	public static final String 
	TABLE_RESULTS_EXTRA_PLANNING = "results_extra_planning";
	
	
	public static final String 
	TABLE_EXER_REPLACES = "exercises_replaces";
	
	
	
	/**
	 * The version argument is ignored: super always receives DATABASE_VERSION, so callers cannot
	 * open the file at another schema version.
	 */
	public StatDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, DATABASE_VERSION);
		mContext = context; 
	}

	/**
	 * Used only for string resources in onCreate, onUpgrade and addDefaultExercises. The helper
	 * opens the database lazily, so this field is set before either callback can run.
	 */
	private Context mContext;
		
	/**
	 * Runs only when the database file does not exist yet. It creates all nine tables in their
	 * version-30 layout, so no onUpgrade step runs for a fresh install.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE "+TABLE_EXCER+" ("
				+BaseColumns._ID+" integer primary key autoincrement, "
				+EXCER_MEASURE+" INTEGER,"
				+EXCER_TIMER_SEC+" INTEGER,"
				+EXCER_TIMER_AFTER_SEC+" INTEGER,"
				+EXCER_1RM+" REAL,"
				+EXCER_COMMENT+" TEXT,"
				+EXCER_ONEHAND+" INTEGER,"
				+EXCER_TITLE+" TEXT)");
		
		db.execSQL("CREATE TABLE "+TABLE_STAT+" ("
				+BaseColumns._ID+" integer primary key autoincrement, "
				+STAT_DATE+" INTEGER,"
				+SELF_WEIGHT+" REAL)");
		
		db.execSQL("CREATE TABLE "+TABLE_RESULTS+" ("
				+BaseColumns._ID+" integer primary key autoincrement, "
				+RESULTS_STAT_ID+" INTEGER, "
				+RESULTS_EXCER_ID+" INTEGER, "
				+RESULTS_WEIGHT+" REAL, "
				+RESULTS_REPEATS+" INTEGER)");
		
		// results_extra already includes day_id, order and position here. On older databases these
		// were added by steps 6, 14 and 30.
		db.execSQL("CREATE TABLE "+TABLE_RESULTS_EXTRA+" ("
				+BaseColumns._ID+" integer primary key autoincrement, "
				+RESULTS_STAT_ID+" INTEGER, "
				+RESULTS_EXCER_ID+" INTEGER, "
				+"duration"+" INTEGER,"
				+"day_id"+" INTEGER,"
				+RESULTS_EXTRA_EXERCISE_ORDER+" INTEGER, "
				+RESULTS_EXTRA_EXERCISE_POSITION+" INTEGER, "
				+RESULTS_WEIGHT+" REAL, "
				+RESULTS_REPEATS+" INTEGER)");
		
		// The comment column is named through DAYS_EXERCISES_COMMENT, whose value "comment"
		// matches the column that step 19 adds.
		db.execSQL("CREATE TABLE "+TABLE_STAT_DAYS+" ("
				+BaseColumns._ID+" integer primary key autoincrement, "
				+RESULTS_STAT_ID+" INTEGER,"
				+"day_id"+" INTEGER,"
				+"start_time"+" INTEGER,"
				+"end_time"+" INTEGER,"
				+DAYS_EXERCISES_COMMENT+" TEXT,"
				+STAT_DAYS_MOTIVATION+" INTEGER,"
				+"duration"+" INTEGER)");
		
		db.execSQL("CREATE TABLE "+TABLE_TRAINING_DAYS+" ("
				+BaseColumns._ID+" integer primary key autoincrement, "
				+TRAINING_DAYS_TITLE+" TEXT,"
				+DAYS_EXERCISES_COMMENT+" TEXT, "
				+TRAINING_DAYS_ORDER+" INTEGER, "
				+TRAINING_DAYS_CYCLE_ID+" INTEGER)");
		
		db.execSQL("CREATE TABLE "+TABLE_DAYS_EXERCISES+" ("
				+BaseColumns._ID+" integer primary key autoincrement, "
				+DAYS_EXERCISES_TRAINING_DAY_ID+" INTEGER,"
				+DAYS_EXERCISES_EXERCISE_ID+" INTEGER,"
				+DAYS_EXERCISES_ORDER+" INTEGER,"
				+DAYS_EXERCISES_IS_SUPERSET+" INTEGER,"
				+DAYS_EXERCISES_COMMENT+" TEXT)");

		
		db.execSQL("CREATE TABLE "+TABLE_TRAINING_CYCLE+" ("
				+BaseColumns._ID+" integer primary key autoincrement, "
				+TRAINING_CYCLE_TITLE+" TEXT,"
				+TRAINING_CYCLE_COMMENT+" TEXT)");
		
		
		// weight_extra is part of the planning table here. Upgraded databases get it from step 22,
		// or from step 23 if step 22 did not add it.
		db.execSQL("CREATE TABLE "+TABLE_RESULTS_EXTRA_PLANNING+" ("
				+BaseColumns._ID+" integer primary key autoincrement, "
				+RESULTS_EXCER_ID+" INTEGER, "
				+"day_id"+" INTEGER,"
				+RESULTS_EXTRA_EXERCISE_ORDER+" INTEGER, "
				+RESULTS_WEIGHT+" REAL, "
				+"weight_extra"+" REAL, "
				+RESULTS_REPEATS+" INTEGER)");
		
		db.execSQL("CREATE TABLE "+TABLE_EXER_REPLACES+" ("
				+BaseColumns._ID+" integer primary key autoincrement, "
				+RESULTS_STAT_ID+" INTEGER,"
				+"day_id"+" INTEGER,"
				+"exercise_position"+" INTEGER,"
				+"exercise_id"+" INTEGER)");
		
		// Seeding comes last because it inserts into exercises, training_cycle, training_days and
		// days_exercises, which must all exist first.
		addDefaultExercises(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// Each step migrates one version forward and advances oldVersion, so steps chain up to newVersion.
		if(oldVersion<newVersion) {
			// i is the version this block targets. Example: an upgrade from 27 to 30 skips every
			// block until i reaches 28, then runs steps 28, 29 and 30 in order.
			int i = oldVersion+1;
			// Step 2 creates the first shapes of three tables. Later steps add the columns that
			// onCreate includes directly, such as cycle_id, order_index and is_superset.
			if(i==2) {
				db.execSQL("CREATE TABLE "+TABLE_TRAINING_DAYS+" ("
						+BaseColumns._ID+" integer primary key autoincrement, "
						+TRAINING_DAYS_TITLE+" TEXT,"
						+DAYS_EXERCISES_COMMENT+" TEXT)");
				
				db.execSQL("CREATE TABLE "+TABLE_DAYS_EXERCISES+" ("
						+BaseColumns._ID+" integer primary key autoincrement, "
						+DAYS_EXERCISES_TRAINING_DAY_ID+" INTEGER,"
						+DAYS_EXERCISES_EXERCISE_ID+" INTEGER,"
						+DAYS_EXERCISES_ORDER+" INTEGER,"
						+DAYS_EXERCISES_COMMENT+" TEXT)");
				
				db.execSQL("CREATE TABLE "+TABLE_RESULTS_EXTRA+" ("
						+BaseColumns._ID+" integer primary key autoincrement, "
						+RESULTS_STAT_ID+" INTEGER, "
						+RESULTS_EXCER_ID+" INTEGER, "
						+"duration"+" INTEGER,"
						+RESULTS_WEIGHT+" REAL, "
						+RESULTS_REPEATS+" INTEGER)");
				
				// One ContentValues is reused. Each put replaces the title, so the three inserts
				// get _ids 1 to 3 in the order legs, chest and back, arms and shoulders.
				ContentValues values = new ContentValues();
				values.put(TRAINING_DAYS_TITLE, mContext.getResources().getString(R.string.legs));
				db.insert(TABLE_TRAINING_DAYS, null, values);
				values.put(TRAINING_DAYS_TITLE, mContext.getResources().getString(R.string.chest_and_back));
				db.insert(TABLE_TRAINING_DAYS, null, values);
				values.put(TRAINING_DAYS_TITLE, mContext.getResources().getString(R.string.arms_and_shoulders));
				db.insert(TABLE_TRAINING_DAYS, null, values);
				oldVersion = i;
			}
		}
		
		// Step 3 changes no schema and only advances the version.
		if(oldVersion<newVersion) {
			int i = oldVersion+1;
			if(i==3) {
				oldVersion = i;
			}
		}
		
		if(oldVersion<newVersion) {
			int i = oldVersion+1;
			if(i==4) {
				// stat_days starts with only stat_id and day_id. Steps 5, 19 and 27 add the
				// remaining columns.
				db.execSQL("CREATE TABLE "+TABLE_STAT_DAYS+" ("
						+BaseColumns._ID+" integer primary key autoincrement, "
						+RESULTS_STAT_ID+" INTEGER,"
						+"day_id"+" INTEGER)");
				oldVersion = i;
			}
		}
		
		if(oldVersion<newVersion) {
			int i = oldVersion+1;
			if(i==5) {
				db.execSQL("ALTER TABLE "+TABLE_STAT_DAYS+" ADD COLUMN start_time INTEGER");
				db.execSQL("ALTER TABLE "+TABLE_STAT_DAYS+" ADD COLUMN end_time INTEGER");
				db.execSQL("ALTER TABLE "+TABLE_STAT_DAYS+" ADD COLUMN duration INTEGER");
				oldVersion = i;
			}
		}
		
		if(oldVersion<newVersion) {
			int i = oldVersion+1;
			if(i==6) {
				db.execSQL("ALTER TABLE "+TABLE_RESULTS_EXTRA+" ADD COLUMN day_id INTEGER");
				oldVersion = i;
			}
		}
		
		if(oldVersion<newVersion) {
			int i = oldVersion+1;
			if(i==7) {
				db.execSQL("ALTER TABLE "+TABLE_EXCER+" ADD COLUMN timer_sec INTEGER");
				oldVersion = i;
			}
		}
		
		if(oldVersion<newVersion) {
			int i = oldVersion+1;
			if(i==8) {
				db.execSQL("ALTER TABLE "+TABLE_EXCER+" ADD COLUMN comment TEXT");
				oldVersion = i;
			}
		}
		
		if(oldVersion<newVersion) {
			int i = oldVersion+1;
			if(i==9) {
				// Repeats step 8 inside a try. If the column already exists, SQLite throws a
				// duplicate-column error, the catch ignores it, and the version still advances.
				try {
					db.execSQL("ALTER TABLE "+TABLE_EXCER+" ADD COLUMN comment TEXT");
				} catch (Exception e) {
				}
				oldVersion = i;
			}
		}
		
		if(oldVersion<newVersion) {
			int i = oldVersion+1;
			if(i==10) {
				// Both statements share one try, so if the CREATE throws, the ALTER is skipped.
				// Steps 11 and 12 run the same statements again, and their failures are ignored
				// too.
				try {
					db.execSQL("CREATE TABLE "+TABLE_TRAINING_CYCLE+" ("
							+BaseColumns._ID+" integer primary key autoincrement, "
							+TRAINING_CYCLE_TITLE+" TEXT,"
							+TRAINING_CYCLE_COMMENT+" TEXT)");

					db.execSQL("ALTER TABLE "+TABLE_TRAINING_DAYS+" ADD COLUMN cycle_id INTEGER");
				} catch (Exception e) {
				}
				oldVersion = i;
			}
		}
		
		if(oldVersion<newVersion) {
			int i = oldVersion+1;
			if(i==11) {
				try {
					db.execSQL("ALTER TABLE "+TABLE_TRAINING_DAYS+" ADD COLUMN cycle_id INTEGER");
				} catch (Exception e) {
				}
				oldVersion = i;
			}
		}
		
		if(oldVersion<newVersion) {
			int i = oldVersion+1;
			if(i==12) {
				try {
					// On a database where step 10 or 11 succeeded, the CREATE fails because the
					// table exists, and the ALTER after it is skipped.
					db.execSQL("CREATE TABLE "+TABLE_TRAINING_CYCLE+" ("
							+BaseColumns._ID+" integer primary key autoincrement, "
							+TRAINING_CYCLE_TITLE+" TEXT,"
							+TRAINING_CYCLE_COMMENT+" TEXT)");

					db.execSQL("ALTER TABLE "+TABLE_TRAINING_DAYS+" ADD COLUMN cycle_id INTEGER");
				} catch (Exception e) {
				}
				oldVersion = i;
			}
		}
		
		// Step 13 inserts a default cycle and points every training day at cycle_id 1. That id
		// matches the new row only when training_cycle was empty before the insert.
		if(oldVersion<newVersion) {
			int i = oldVersion+1;
			if(i==13) {

				ContentValues values = new ContentValues();
				
				values.clear();
				values.put(TRAINING_CYCLE_TITLE, mContext.getResources().getString(R.string.default_title));
				values.put(TRAINING_CYCLE_COMMENT, "");
				db.insert(TABLE_TRAINING_CYCLE, null, values);
				
				values.clear();
				values.put(TRAINING_DAYS_CYCLE_ID, 1);
				// With a null where clause the update touches every row in training_days.
				db.update(TABLE_TRAINING_DAYS, values, null, null);
				oldVersion = i;
			}
		}
		
		if(oldVersion<newVersion) {
			int i = oldVersion+1;
			if(i==14) {
				ContentValues values = new ContentValues();
				try {
					// Any failure here, for example a duplicate order column, is ignored and step
					// 14 still advances the version.
					db.execSQL("ALTER TABLE "+TABLE_RESULTS_EXTRA+" ADD COLUMN "+RESULTS_EXTRA_EXERCISE_ORDER+" INTEGER");
				} catch (Exception e) {
				}
				oldVersion = i;
			}
		}
		
		if(oldVersion<newVersion) {
			int i = oldVersion+1;
			if(i==15) {
				// Backfills order 0 into every existing results_extra row so that none keep the
				// NULL left by the ALTER in step 14.
				ContentValues values = new ContentValues();
				try {
					values.clear();
					values.put(RESULTS_EXTRA_EXERCISE_ORDER, 0);
					db.update(TABLE_RESULTS_EXTRA, values, null, null);
				} catch (Exception e) {
				}
				oldVersion = i;
			}
		}
		
		// Steps 16 and 17 change nothing and only move the version forward.
		if(oldVersion<newVersion) {
			int i = oldVersion+1;
			if(i==16) {
				oldVersion = i;
			}
		}
		
		if(oldVersion<newVersion) {
			int i = oldVersion+1;
			if(i==17) {
				oldVersion = i;
			}
		}
		
		if(oldVersion<newVersion) {
			int i = oldVersion+1;
			if(i==18) {
				db.execSQL("ALTER TABLE "+TABLE_EXCER+" ADD COLUMN timer_after_sec INTEGER");
				oldVersion = i;
			}
		}
		
		if(oldVersion<newVersion) {
			int i = oldVersion+1;
			if(i==19) {
				db.execSQL("ALTER TABLE "+TABLE_STAT_DAYS+" ADD COLUMN comment TEXT");
				oldVersion = i;
			}
		}
		
		if(oldVersion<newVersion) {
			int i = oldVersion+1;
			if(i==20) {
				// The planning table is created without weight_extra, which step 22 adds.
				db.execSQL("CREATE TABLE "+TABLE_RESULTS_EXTRA_PLANNING+" ("
						+BaseColumns._ID+" integer primary key autoincrement, "
						+RESULTS_EXCER_ID+" INTEGER, "
						+"day_id"+" INTEGER,"
						+RESULTS_EXTRA_EXERCISE_ORDER+" INTEGER, "
						+RESULTS_WEIGHT+" REAL, "
						+RESULTS_REPEATS+" INTEGER)");
				oldVersion = i;
			}
		}
		
		if(oldVersion<newVersion) {
			int i = oldVersion+1;
			if(i==21) {
				db.execSQL("ALTER TABLE "+TABLE_EXCER+" ADD COLUMN rm REAL");
				oldVersion = i;
			}
		}
		
		if(oldVersion<newVersion) {
			int i = oldVersion+1;
			if(i==22) {
				db.execSQL("ALTER TABLE "+TABLE_RESULTS_EXTRA_PLANNING+" ADD COLUMN weight_extra REAL");
				oldVersion = i;
			}
		}
		
		if(oldVersion<newVersion) {
			int i = oldVersion+1;
			if(i==23) {
				try {
					db.execSQL("ALTER TABLE "+TABLE_RESULTS_EXTRA_PLANNING+" ADD COLUMN weight_extra REAL");
				} catch (Exception e) {
				}
				oldVersion = i;
			}
		}

		if(oldVersion<newVersion) {
			int i = oldVersion+1;
			if(i==24) {
				try {
					// Adds order_index and numbers the existing days by cursor position in _ID
					// order. Example: days with _ids 1, 2 and 5 get order 0, 1 and 2. If the ALTER
					// throws, the renumbering in the same try is skipped.
					db.execSQL("ALTER TABLE "+TABLE_TRAINING_DAYS+" ADD COLUMN "+TRAINING_DAYS_ORDER+" INTEGER");

					
					Cursor c = db.query(TABLE_TRAINING_DAYS, new String[] {"*"}, null, null, null, null, BaseColumns._ID);
					if(c.moveToFirst()) {
						ContentValues values = new ContentValues();
						while(!c.isAfterLast()) {
							int id = c.getInt(c.getColumnIndex(BaseColumns._ID));
							values.clear();
							values.put(TRAINING_DAYS_ORDER, c.getPosition());
							db.update(TABLE_TRAINING_DAYS, values, BaseColumns._ID+"=?", new String[] {String.valueOf(id)});
							c.moveToNext();
						}
						
					}
					c.close();
				} catch (Exception e) {
				}
				oldVersion = i;
			}
		}
		
		if(oldVersion<newVersion) {
			int i = oldVersion+1;
			if(i==25) {
				try {
					// Step 25 repeats step 24. On a database where step 24 already added the
					// column, this ALTER throws and the renumbering here is skipped.
					db.execSQL("ALTER TABLE "+TABLE_TRAINING_DAYS+" ADD COLUMN "+TRAINING_DAYS_ORDER+" INTEGER");

					
					Cursor c = db.query(TABLE_TRAINING_DAYS, new String[] {"*"}, null, null, null, null, BaseColumns._ID);
					if(c.moveToFirst()) {
						ContentValues values = new ContentValues();
						while(!c.isAfterLast()) {
							int id = c.getInt(c.getColumnIndex(BaseColumns._ID));
							values.clear();
							values.put(TRAINING_DAYS_ORDER, c.getPosition());
							db.update(TABLE_TRAINING_DAYS, values, BaseColumns._ID+"=?", new String[] {String.valueOf(id)});
							c.moveToNext();
						}
						
					}
				} catch (Exception e) {
				}
				oldVersion = i;
			}
		}
		
		if(oldVersion<newVersion) {
			int i = oldVersion+1;
			if(i==26) {
				// The ALTER sits outside the try, so its failure aborts the upgrade. The backfill
				// to 0 runs only after the column exists.
				db.execSQL("ALTER TABLE "+TABLE_DAYS_EXERCISES+" ADD COLUMN "+DAYS_EXERCISES_IS_SUPERSET+" INTEGER");
				try {
					ContentValues values = new ContentValues();
					values.put(DAYS_EXERCISES_IS_SUPERSET, 0);
					db.update(TABLE_DAYS_EXERCISES, values, null, null);
				} catch (Exception e) {
				}
				oldVersion = i;
			}
		}
		
		if(oldVersion<newVersion) {
			int i = oldVersion+1;
			if(i==27) {
				// Same pattern as step 26: the motivation column is added, then every existing
				// stat_days row is set to 0.
				db.execSQL("ALTER TABLE "+TABLE_STAT_DAYS+" ADD COLUMN "+STAT_DAYS_MOTIVATION+" INTEGER");
				try {
					ContentValues values = new ContentValues();
					values.put(STAT_DAYS_MOTIVATION, 0);
					db.update(TABLE_STAT_DAYS, values, null, null);
				} catch (Exception e) {
				}
				oldVersion = i;
			}
		}
		
		if(oldVersion<newVersion) {
			int i = oldVersion+1;
			if(i==28) {
				// Existing exercises are marked with 0 in the one-hand column. Rows seeded by
				// addDefaultExercises on a fresh install leave this column NULL.
				db.execSQL("ALTER TABLE "+TABLE_EXCER+" ADD COLUMN "+EXCER_ONEHAND+" INTEGER");
				try {
					ContentValues values = new ContentValues();
					values.put(EXCER_ONEHAND, 0);
					db.update(TABLE_EXCER, values, null, null);
				} catch (Exception e) {
				}
				oldVersion = i;
			}
		}
		
		if(oldVersion<newVersion) {
			int i = oldVersion+1;
			if(i==29) {
				db.execSQL("CREATE TABLE "+TABLE_EXER_REPLACES+" ("
						+BaseColumns._ID+" integer primary key autoincrement, "
						+RESULTS_STAT_ID+" INTEGER,"
						+"day_id"+" INTEGER,"
						+"exercise_position"+" INTEGER,"
						+"exercise_id"+" INTEGER)");
				oldVersion = i;
			}
		}
		
		if(oldVersion<newVersion) {
			int i = oldVersion+1;
			if(i==30) {
				// Adds the position column to results_extra and backfills 0 into every existing
				// row.
				db.execSQL("ALTER TABLE "+TABLE_RESULTS_EXTRA+" ADD COLUMN "+RESULTS_EXTRA_EXERCISE_POSITION+" INTEGER");
				try {
					ContentValues values = new ContentValues();
					values.put(RESULTS_EXTRA_EXERCISE_POSITION, 0);
					db.update(TABLE_RESULTS_EXTRA, values, null, null);
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * Builds "day month" text with the month name from resources, and appends the year only when
	 * it differs from the current year. Example: the 5th of Calendar.MONTH 2 in another year gives
	 * "5", the month_3 text, then that year.
	 */
	static public String getNormalDateString(Context context, long ms){
		Date date = new Date(ms);
		// The current year is read before setTime replaces the calendar's time, so the two YEAR
		// reads compare today with the given moment.
		Calendar calendar = Calendar.getInstance();
		int currentYear = calendar.get(Calendar.YEAR);
		calendar.setTime(date);
		String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
		if(day.length()<1) day = "0"+day;
		// Calendar.MONTH is zero-based, so case 0 maps to month_1 and case 11 maps to month_12.
		String month = context.getResources().getString(R.string.month_1);
		switch (calendar.get(Calendar.MONTH)) {
		case 0:
			month = context.getResources().getString(R.string.month_1);
			break;
		case 1:
			month = context.getResources().getString(R.string.month_2);
			break;
		case 2:
			month = context.getResources().getString(R.string.month_3);
			break;
		case 3:
			month = context.getResources().getString(R.string.month_4);
			break;
		case 4:
			month = context.getResources().getString(R.string.month_5);
			break;
		case 5:
			month = context.getResources().getString(R.string.month_6);
			break;
		case 6:
			month = context.getResources().getString(R.string.month_7);
			break;
		case 7:
			month = context.getResources().getString(R.string.month_8);
			break;
		case 8:
			month = context.getResources().getString(R.string.month_9);
			break;
		case 9:
			month = context.getResources().getString(R.string.month_10);
			break;
		case 10:
			month = context.getResources().getString(R.string.month_11);
			break;
		case 11:
			month = context.getResources().getString(R.string.month_12);
			break;

		default:
			break;
		}
		String result = day+" "+month;
		int year = calendar.get(Calendar.YEAR);
		if(!(currentYear==year)) 
			result+=" "+String.valueOf(year);
		return result;
	}
	
	/**
	 * Returns true in every case; no condition is checked.
	 */
	public boolean isAllowAddCheckpoint() {
		return true;
	}

	/**
	 * Formats with one decimal in the default locale. A width of 8 pads on the left, and trim
	 * removes the padding.
	 */
	static public String getNormalFloat(float f) {
		String result = String.format("%8.1f", f);
		// Whole values skip the decimal. Example: 3.0f becomes "3". 2.5f becomes "2,5" in a comma
		// locale.
		if(f%1==0) {
			result = String.valueOf((int)f);
		}
		// Covers values that are not whole but round to .0. Example: 2.04f formats as "2,0" and
		// becomes "2". Only a comma separator is stripped; a dot result such as "2.0" is kept.
		if(result.contains(",0")) result = result.replace(",0", "");
		return result.trim();
	}
	
	/**
	 * Same rules as getNormalFloat with two decimals: with a comma separator only a trailing ",00"
	 * is dropped, so 2.05 stays "2,05".
	 */
	static public String getNormalFloat2(float f) {
		String result = String.format("%8.2f", f);
		// Example: 1.999f is not whole, formats as "2,00", and the endsWith check then reduces it
		// to "2".
		if(f%1==0) {
			result = String.valueOf((int)f);
		}
		if(result.endsWith(",00")) result = result.replace(",00", "");
		return result.trim();
	}
	
	/**
	 * Inserts one exercise row. The 1RM, rest-after timer and one-hand columns are left NULL.
	 */
	private void addExercise(SQLiteDatabase db, String title, int measure, int timer_sec, String comment) {
		ContentValues values = new ContentValues();
		values.put(EXCER_TITLE, title);
		values.put(EXCER_MEASURE, measure);
		values.put(EXCER_TIMER_SEC, timer_sec);
		values.put(EXCER_COMMENT, comment);
		db.insert(TABLE_EXCER, null, values);
	}
	
	/**
	 * On the fresh tables from onCreate, the 20 exercises get _ids 1 to 20, the cycle gets 1 and
	 * the days get 1 to 3. The days_exercises rows below use those numbers directly, so the order
	 * of the calls here must not change.
	 */
	private void addDefaultExercises(SQLiteDatabase db) {
		Resources res = mContext.getResources();
		addExercise(db, res.getString(R.string.bench), EXCER_MEASURE_WEIGHT, 180, "");
		addExercise(db, res.getString(R.string.squat), EXCER_MEASURE_WEIGHT, 180, "");
		addExercise(db, res.getString(R.string.deadlift), EXCER_MEASURE_WEIGHT, 180, "");
		
		addExercise(db, res.getString(R.string.bent_over_barbell_row), EXCER_MEASURE_WEIGHT, 180, "3x8-10");
		addExercise(db, res.getString(R.string.pullups), EXCER_MEASURE_REPEATS, 180, "3x8-10");
		addExercise(db, res.getString(R.string.barbell_incline_bench_press_medium_grip), EXCER_MEASURE_WEIGHT, 180, "3x8-10");
		addExercise(db, res.getString(R.string.dumbbell_bench_press), EXCER_MEASURE_WEIGHT, 180, "3x8-10");
		addExercise(db, res.getString(R.string.bent_arm_dumbbell_pullover), EXCER_MEASURE_WEIGHT, 180, "3x8-10");
		addExercise(db, res.getString(R.string.barbell_squat), EXCER_MEASURE_WEIGHT, 180, "3x8-10");
		addExercise(db, res.getString(R.string.leg_press), EXCER_MEASURE_WEIGHT, 180, "3x8-10");
		addExercise(db, res.getString(R.string.rack_pulls_partial_deadlift), EXCER_MEASURE_WEIGHT, 180, "3x8-10");
		addExercise(db, res.getString(R.string.leg_extensions), EXCER_MEASURE_WEIGHT, 180, "3x8-10");
		addExercise(db, res.getString(R.string.standing_calf_raises), EXCER_MEASURE_WEIGHT, 180, "3x12-15");
		addExercise(db, res.getString(R.string.close_grip_barbell_bench_press), EXCER_MEASURE_WEIGHT, 180, "3x8-10");
		addExercise(db, res.getString(R.string.triceps_pushdown), EXCER_MEASURE_WEIGHT, 180, "3x10-12");
		addExercise(db, res.getString(R.string.dumbbell_bicep_curl), EXCER_MEASURE_WEIGHT, 180, "3x8-10");
		addExercise(db, res.getString(R.string.preacher_curl), EXCER_MEASURE_WEIGHT, 180, "3x10-12");
		addExercise(db, res.getString(R.string.dumbbell_lateral_raise), EXCER_MEASURE_WEIGHT, 180, "3x10-12");
		addExercise(db, res.getString(R.string.reverse_flyes), EXCER_MEASURE_WEIGHT, 180, "3x10-12");
		addExercise(db, res.getString(R.string.smith_incline_shoulder_raise), EXCER_MEASURE_WEIGHT, 180, "3x8-10");
		
		ContentValues values = new ContentValues();
		values.clear();
		values.put(TRAINING_CYCLE_TITLE, mContext.getResources().getString(R.string.default_title));
		values.put(TRAINING_CYCLE_COMMENT, "");
		// This cycle receives _id 1, which is the cycle_id given to each seeded day.
		db.insert(TABLE_TRAINING_CYCLE, null, values);
		
		ContentValues values2 = new ContentValues();
		values2.clear();
		values2.put(TRAINING_DAYS_TITLE, mContext.getResources().getString(R.string.chest_and_back));
		values2.put(TRAINING_DAYS_CYCLE_ID, 1);
		values2.put(TRAINING_DAYS_ORDER, 0);
		// Day _id 1 is chest and back, 2 is legs, and 3 is arms and shoulders. Each put overwrites
		// the previous title and order before the next insert.
		db.insert(TABLE_TRAINING_DAYS, null, values2);
		values2.put(TRAINING_DAYS_TITLE, mContext.getResources().getString(R.string.legs));
		values2.put(TRAINING_DAYS_CYCLE_ID, 1);
		values2.put(TRAINING_DAYS_ORDER, 1);
		db.insert(TABLE_TRAINING_DAYS, null, values2);
		values2.put(TRAINING_DAYS_TITLE, mContext.getResources().getString(R.string.arms_and_shoulders));
		values2.put(TRAINING_DAYS_CYCLE_ID, 1);
		values2.put(TRAINING_DAYS_ORDER, 2);
		db.insert(TABLE_TRAINING_DAYS, null, values2);

		// The day columns are cleared before the first days_exercises insert. If they were kept,
		// the insert would carry columns that this table lacks.
		values2.clear();
		
		// Day 1 gets exercises 4 to 8 at positions 0 to 4. Exercises 1 to 3 are not linked to any
		// day, and is_superset stays NULL in these seeded rows.
		values2.put(DAYS_EXERCISES_TRAINING_DAY_ID, 1);
		values2.put(DAYS_EXERCISES_EXERCISE_ID, 4);
		values2.put(DAYS_EXERCISES_ORDER, 0);
		db.insert(TABLE_DAYS_EXERCISES, null, values2);
		
		values2.clear();
		values2.put(DAYS_EXERCISES_TRAINING_DAY_ID, 1);
		values2.put(DAYS_EXERCISES_EXERCISE_ID, 5);
		values2.put(DAYS_EXERCISES_ORDER, 1);
		db.insert(TABLE_DAYS_EXERCISES, null, values2);
		
		values2.clear();
		values2.put(DAYS_EXERCISES_TRAINING_DAY_ID, 1);
		values2.put(DAYS_EXERCISES_EXERCISE_ID, 6);
		values2.put(DAYS_EXERCISES_ORDER, 2);
		db.insert(TABLE_DAYS_EXERCISES, null, values2);
		
		values2.clear();
		values2.put(DAYS_EXERCISES_TRAINING_DAY_ID, 1);
		values2.put(DAYS_EXERCISES_EXERCISE_ID, 7);
		values2.put(DAYS_EXERCISES_ORDER, 3);
		db.insert(TABLE_DAYS_EXERCISES, null, values2);
		
		values2.clear();
		values2.put(DAYS_EXERCISES_TRAINING_DAY_ID, 1);
		values2.put(DAYS_EXERCISES_EXERCISE_ID, 8);
		values2.put(DAYS_EXERCISES_ORDER, 4);
		db.insert(TABLE_DAYS_EXERCISES, null, values2);
		
		values2.clear();
		
		
		// Day 2 (legs) gets exercises 9 to 13 at positions 0 to 4.
		values2.clear();
		values2.put(DAYS_EXERCISES_TRAINING_DAY_ID, 2);
		values2.put(DAYS_EXERCISES_EXERCISE_ID, 9);
		values2.put(DAYS_EXERCISES_ORDER, 0);
		db.insert(TABLE_DAYS_EXERCISES, null, values2);
		
		values2.clear();
		values2.put(DAYS_EXERCISES_TRAINING_DAY_ID, 2);
		values2.put(DAYS_EXERCISES_EXERCISE_ID, 10);
		values2.put(DAYS_EXERCISES_ORDER, 1);
		db.insert(TABLE_DAYS_EXERCISES, null, values2);
		
		values2.clear();
		values2.put(DAYS_EXERCISES_TRAINING_DAY_ID, 2);
		values2.put(DAYS_EXERCISES_EXERCISE_ID, 11);
		values2.put(DAYS_EXERCISES_ORDER, 2);
		db.insert(TABLE_DAYS_EXERCISES, null, values2);
		
		values2.clear();
		values2.put(DAYS_EXERCISES_TRAINING_DAY_ID, 2);
		values2.put(DAYS_EXERCISES_EXERCISE_ID, 12);
		values2.put(DAYS_EXERCISES_ORDER, 3);
		db.insert(TABLE_DAYS_EXERCISES, null, values2);
		
		values2.clear();
		values2.put(DAYS_EXERCISES_TRAINING_DAY_ID, 2);
		values2.put(DAYS_EXERCISES_EXERCISE_ID, 13);
		values2.put(DAYS_EXERCISES_ORDER, 4);
		db.insert(TABLE_DAYS_EXERCISES, null, values2);
		
		values2.clear();
		
		
		// Day 3 gets exercises 14 to 20 at positions 0 to 6, the last seven rows inserted by
		// addExercise.
		values2.clear();
		values2.put(DAYS_EXERCISES_TRAINING_DAY_ID, 3);
		values2.put(DAYS_EXERCISES_EXERCISE_ID, 14);
		values2.put(DAYS_EXERCISES_ORDER, 0);
		db.insert(TABLE_DAYS_EXERCISES, null, values2);
		
		values2.clear();
		values2.put(DAYS_EXERCISES_TRAINING_DAY_ID, 3);
		values2.put(DAYS_EXERCISES_EXERCISE_ID, 15);
		values2.put(DAYS_EXERCISES_ORDER, 1);
		db.insert(TABLE_DAYS_EXERCISES, null, values2);
		
		values2.clear();
		values2.put(DAYS_EXERCISES_TRAINING_DAY_ID, 3);
		values2.put(DAYS_EXERCISES_EXERCISE_ID, 16);
		values2.put(DAYS_EXERCISES_ORDER, 2);
		db.insert(TABLE_DAYS_EXERCISES, null, values2);
		
		values2.clear();
		values2.put(DAYS_EXERCISES_TRAINING_DAY_ID, 3);
		values2.put(DAYS_EXERCISES_EXERCISE_ID, 17);
		values2.put(DAYS_EXERCISES_ORDER, 3);
		db.insert(TABLE_DAYS_EXERCISES, null, values2);
		
		values2.clear();
		values2.put(DAYS_EXERCISES_TRAINING_DAY_ID, 3);
		values2.put(DAYS_EXERCISES_EXERCISE_ID, 18);
		values2.put(DAYS_EXERCISES_ORDER, 4);
		db.insert(TABLE_DAYS_EXERCISES, null, values2);
		
		values2.clear();
		values2.put(DAYS_EXERCISES_TRAINING_DAY_ID, 3);
		values2.put(DAYS_EXERCISES_EXERCISE_ID, 19);
		values2.put(DAYS_EXERCISES_ORDER, 5);
		db.insert(TABLE_DAYS_EXERCISES, null, values2);
		
		values2.clear();
		values2.put(DAYS_EXERCISES_TRAINING_DAY_ID, 3);
		values2.put(DAYS_EXERCISES_EXERCISE_ID, 20);
		values2.put(DAYS_EXERCISES_ORDER, 6);
		db.insert(TABLE_DAYS_EXERCISES, null, values2);
		
		values2.clear();
	}

	
	

	/**
	 * Treats the argument as scaled pixels and converts it with the display metrics, truncating to
	 * an int. Example: with a scale factor of 2, 14 becomes 28.
	 */
	static public int getDip(Context context, int sp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
	}
	
	/**
	 * Maps the weekday of the given time in the default time zone to a resource string. Monday
	 * maps to day_of_week_01, and Sunday, although Calendar numbers it 1, maps to day_of_week_07.
	 */
	public static String getDayOfTheWeek(Context context, long time) {
		String result = "";
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		switch (calendar.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.MONDAY:
			result = context.getString(R.string.day_of_week_01);
			break;
		case Calendar.TUESDAY:
			result = context.getString(R.string.day_of_week_02);
			break;
		case Calendar.WEDNESDAY:
			result = context.getString(R.string.day_of_week_03);
			break;
		case Calendar.THURSDAY:
			result = context.getString(R.string.day_of_week_04);
			break;
		case Calendar.FRIDAY:
			result = context.getString(R.string.day_of_week_05);
			break;
		case Calendar.SATURDAY:
			result = context.getString(R.string.day_of_week_06);
			break;
		case Calendar.SUNDAY:
			result = context.getString(R.string.day_of_week_07);
			break;

		default:
			break;
		}
		return result;
	}
	
}
