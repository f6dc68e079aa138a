/*
 * Creates the SQLite schema for exercises, training days, the exercises within each day, training
 * cycles and extra planned results. The public constants give the table and column names used in
 * the CREATE statements. Several constants share a column name such as "title" or "comment", and
 * each of those columns lives in a different table.
 */
package com.rk.gymstat;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class CycleDBHelper  extends SQLiteOpenHelper implements BaseColumns {
	
	public static final String TABLE_EXCER = "excersizes";
	public static final String TABLE_TRAINING_DAYS = "training_days";
	public static final String TABLE_DAYS_EXERCISES = "days_exercises";
	public static final String TABLE_TRAINING_CYCLE = "training_cycle"; // Тренировочный цикл
	public static final String TABLE_RESULTS_EXTRA_PLANNING = "results_extra_planning";
	
	public static final String EXCER_COMMENT = "comment";
	public static final String EXCER_TIMER_SEC = "timer_sec";
	public static final String EXCER_MEASURE = "measure";
	public static final String EXCER_TIMER_AFTER_SEC = "timer_after_sec";
	public static final String EXCER_TITLE = "title";
	public static final String EXCER_1RM = "rm";
	public static final String EXCER_ONEHAND = "one_hane_exercise";
	
	public static final String TRAINING_DAYS_TITLE = "title";
	public static final String TRAINING_DAYS_COMMENT = "comment";
	/**
	 * order_index and order_pos are plain INTEGER columns; the schema itself keeps them neither
	 * unique nor gap-free.
	 */
	public static final String TRAINING_DAYS_ORDER = "order_index";
	public static final String TRAINING_DAYS_CYCLE_ID = "cycle_id";
	
	public static final String DAYS_EXERCISES_TRAINING_DAY_ID = "day_id";
	public static final String DAYS_EXERCISES_EXERCISE_ID = "exer_id";
	public static final String DAYS_EXERCISES_ORDER = "order_pos";
	public static final String DAYS_EXERCISES_IS_SUPERSET = "is_superset";
	public static final String DAYS_EXERCISES_COMMENT = "comment";

	public static final String TRAINING_CYCLE_TITLE = "title";
	public static final String TRAINING_CYCLE_COMMENT = "comment";

	public static final String RESULTS_EXCER_ID = "excer_id";
	public static final String RESULTS_EXTRA_EXERCISE_ORDER = "exercise_order";
	public static final String RESULTS_WEIGHT = "weight";
	public static final String RESULTS_REPEATS = "repeats";

		
	public static final String DB_NAME = "gym_cycle_temp";
	
	/**
	 * Passed to the superclass in place of the constructor's version argument, which is ignored.
	 * The database is therefore always opened at version 1, and onUpgrade runs only once this
	 * constant is raised.
	 */
	static final int DATABASE_VERSION = 1;
	private Context mContext;
	public CycleDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, DATABASE_VERSION);
		mContext = context;
	}
	
	/**
	 * Runs only when the database file does not exist yet. Every _id is a plain integer column,
	 * not a primary key, so SQLite neither assigns values for it nor enforces their uniqueness.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_EXCER + " (" + _ID + " integer, " + EXCER_MEASURE + " INTEGER," + 
										 EXCER_TIMER_SEC + " INTEGER," + EXCER_TIMER_AFTER_SEC + " INTEGER," +
										 EXCER_1RM + " REAL," +	EXCER_COMMENT + " TEXT," + EXCER_ONEHAND + " INTEGER," + EXCER_TITLE + " TEXT" +
										 ")");
		
		db.execSQL("CREATE TABLE " + TABLE_TRAINING_DAYS + " (" + _ID + " integer, " + TRAINING_DAYS_TITLE + " TEXT," +
										 TRAINING_DAYS_COMMENT + " TEXT, " + TRAINING_DAYS_ORDER + " INTEGER, "+ 
										 TRAINING_DAYS_CYCLE_ID + " INTEGER" +	
										 ")");
		
		db.execSQL("CREATE TABLE " + TABLE_DAYS_EXERCISES + " (" + _ID + " integer, " + DAYS_EXERCISES_TRAINING_DAY_ID + " INTEGER," +
										 DAYS_EXERCISES_EXERCISE_ID + " INTEGER,"+	DAYS_EXERCISES_ORDER + " INTEGER," + DAYS_EXERCISES_IS_SUPERSET + " INTEGER,"+
										 DAYS_EXERCISES_COMMENT + " TEXT" +	")");
		
		db.execSQL("CREATE TABLE " + TABLE_TRAINING_CYCLE + " (" + _ID + " integer, " + TRAINING_CYCLE_TITLE + " TEXT," +
										 TRAINING_CYCLE_COMMENT + " TEXT" +	")");
		
		// The results table reuses the "day_id" column name from TABLE_DAYS_EXERCISES and adds a
		// second weight column, named weight_extra, next to weight.
		db.execSQL("CREATE TABLE " + TABLE_RESULTS_EXTRA_PLANNING + " (" + _ID + " integer, " + RESULTS_EXCER_ID + " INTEGER, " +
				 DAYS_EXERCISES_TRAINING_DAY_ID + " INTEGER," + RESULTS_EXTRA_EXERCISE_ORDER + " INTEGER, " +
				 RESULTS_WEIGHT + " REAL, " + RESULTS_WEIGHT + "_extra REAL, " + RESULTS_REPEATS + " INTEGER" + ")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		//ничего не делаем.
	}
	
}
