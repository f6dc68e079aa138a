/*
 * Rest screen shown between exercises of a workout day, with a countdown that leads into the next
 * exercise. onCreate reads the workout position from the intent extras and shows the next
 * exercise's title, its first planned set, how many exercises are done and the day's stored
 * duration. The countdown raises mTimerCurrent once per second on a java.util.Timer thread until
 * it reaches mTimerMax, posting UI work back to the main thread. When it runs out, it plays a
 * sound, vibrates and opens WorkoutInput for the next exercise. Across pause and resume, the
 * countdown is saved in the "gym-book" preferences and handed to TimerService, then restored with
 * the elapsed wall-clock seconds added.
 */
package com.rk.gymstat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class WorkoutPause extends Activity {
	private StatDBHelper dbHelper;
	/**
	 * mIndex is a position in the day's exercise list ordered by order_pos: onButtonNext opens the
	 * exercise at mIndex and onButtonBack the one at mIndex - 1.
	 */
	private int mDayId, mStatId, mExerciseId, mExerciseMeasure;
	private long mToday = 0;
	private int mIndex = 0;
	private Context mContext;
	private Cursor mResults;
	private int mClickedRepeatPosition;
	private boolean mCustomToday = false;
	// Timer
	private Vibrator mVibrator;
	/**
	 * Holds the chain of one-shot tick tasks; startTimer replaces it with a new Timer.
	 */
	private Timer mTimer = null;
	private TextView mTimerText;
	/**
	 * Seconds counted up toward mTimerMax; the remaining time shown is mTimerMax - mTimerCurrent.
	 */
	private long mTimerCurrent;
	private long mTimerMax;
	/**
	 * Every tick checks this flag, so clearing it ends the tick chain after at most one pending
	 * tick.
	 */
	private boolean mTimerActive = false;
	/**
	 * Created with the activity on the main thread, so runnables posted from the timer thread run
	 * on the UI thread.
	 */
	final Handler mHandler = new Handler();
	private EditText mWeight = null, mReps = null;
	private TextView mPrevWeight = null, mPrevReps = null;
	private int mRepeatsCount = 0;
	/**
	 * The extras this screen was opened with; they are forwarded whole to WorkoutStartList and
	 * supply the exercises_ids list.
	 */
	private Bundle mInitialBundle;
	private String mExerciseComment = "";
	private boolean mModeNew = true;
	/**
	 * mProgressCurrent is the 1-based position of the next exercise, so the completed count shown
	 * is one less.
	 */
	private int mProgressTotal = 100, mProgressCurrent = 1;
	/**
	 * Start time of the workout in milliseconds, forwarded as CURRENT_TIME; showExercise sets it
	 * to now when it is still zero.
	 */
	private long mInitialTime = 0;
	private SoundPool mSoundPool;
	private int mSoundTimerLong = -1, mSoundTimerShort = -1;
	/**
	 * Set as soon as the load calls return, not when SoundPool has finished decoding the sounds.
	 */
	private boolean mSoundLoaded = false;
	private LinearLayout mFixedRows;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Preferences.localize(this);
		setContentView(R.layout.workout_pause);
		Preferences.setBackground(this, R.id.background_view);
		TextView t = (TextView) findViewById(R.id.view_caption);
		if (t != null) {
			t.setText(R.string.workout_pause);
		}
		mTimerText = (TextView) findViewById(R.id.workout_pause_timer);
		mInitialBundle = getIntent().getExtras();

		// Any orientation setting other than horizontal results in portrait.
		if (Preferences.getOrientationSetting(this) == Preferences.ORIENTATION_VERTICAL) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (Preferences.getOrientationSetting(this) == Preferences.ORIENTATION_HORIZONTAL) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		disableScreenOff();
		try {
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
		} catch (Exception e) {
		}
		mContext = this;
		dbHelper = new StatDBHelper(this, "gym_database", null, StatDBHelper.DATABASE_VERSION);
		mExerciseId = getIntent().getExtras().getInt("EXERCISE_ID");
		mIndex = getIntent().getExtras().getInt("INDEX");
		if (getIntent().getExtras().containsKey("EDITING")) {
			mCustomToday = getIntent().getExtras().getBoolean("EDITING");
		}
		mInitialTime = getIntent().getExtras().getLong("CURRENT_TIME");
		mExerciseMeasure = getIntent().getExtras().getInt("EXERCISE_MEASURE");
		mDayId = getIntent().getExtras().getInt("DAY_ID");
		mToday = getIntent().getExtras().getLong("TODAY");
		mExerciseComment = getIntent().getExtras().getString(
				"EXERCISE_COMMENT");
		mStatId = getIntent().getExtras().getInt("STAT_ID");
		mModeNew = true;
		try {
			mModeNew = getIntent().getExtras().getBoolean("MODE_NEW");
		} catch (Exception e) {
		}

		mProgressCurrent = getIntent().getExtras().getInt("CURRENT_PROGRESS");
		mProgressTotal = getIntent().getExtras().getInt("TOTAL_PROGRESS");

		TextView exerciseView = (TextView) findViewById(R.id.textViewNextExercise);
		TextView exerciseViewLeft = (TextView) findViewById(R.id.workout_pause_exercises_next);
		String title_next = getIntent().getExtras().getString("TITLE_NEXT");
		exerciseView.setText(title_next);
		exerciseViewLeft.setText(title_next);
		// Is 0 when the extra is missing, and initPlannedFirstSet then finds no plan for it.
		int id_next = getIntent().getIntExtra("ID_NEXT", 0);

		// Find the first planned set of the given exercise
		initPlannedFirstSet(id_next);

		// Process left exercises
		TextView complete = (TextView) findViewById(R.id.workout_pause_exercises_complete);
		// For example, current 3 of total 8 shows "2 / 8".
		complete.setText(String.valueOf(mProgressCurrent - 1) + " / "
				+ String.valueOf(mProgressTotal));

		TextView left = (TextView) findViewById(R.id.workout_pause_total_time_left);
		Cursor durationCursor = dbHelper.getReadableDatabase().query("stat_days",
				new String[] { "duration" }, "(stat_id=?) and (day_id=?)",
				new String[] { String.valueOf(mStatId), String.valueOf(mDayId) },
				null, null, null);

		// Placeholder kept when the day has no stat_days row.
		left.setText("0 " + getString(R.string.min_short)); // Just in case
		if (durationCursor.moveToFirst()) {
			long duration = durationCursor.getLong(durationCursor.getColumnIndex("duration"));
			durationCursor.close();
			durationCursor = null;
			// duration is in milliseconds; for example 4 500 000 ms gives 4500 s and 75 min, so
			// hours is 1, leftMin becomes 15, and the caption reads "1 h 15 min" in the localized
			// units. With zero hours the caption starts with a space.
			int leftSec = (int) (duration / 1000);
			int leftMin = leftSec / 60;
			String caption = "";
			int hours = leftMin / 60;
			if (hours > 0) {
				caption = String.valueOf(hours) + " "
						+ getString(R.string.hour_short);
				leftMin -= hours * 60;
			}
			if (leftMin >= 0) {
				caption += " " + String.valueOf(leftMin) + " "
						+ getString(R.string.min_short);
			}

			caption = "";
			if (hours > 0) {
				caption = String.valueOf(hours) + " "
						+ getString(R.string.hour_short);
			}
			if (leftMin >= 0) {
				caption += " " + String.valueOf(leftMin) + " "
						+ getString(R.string.min_short);
			}
			left.setText(caption);
		}

		// Timer
		mTimer = null;
		mTimerActive = false;
		createVibrator();
		// Must run before loadTimerState in onResume, which starts the countdown against
		// mTimerMax.
		loadTimerMax();

		// Plays at most 10 streams at once, on the music stream whose volume playSnd reads.
		mSoundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0); // Deprecated
		mSoundTimerShort = mSoundPool.load(this, R.raw.timer_short, 1);
		mSoundTimerLong = mSoundPool.load(this, R.raw.timer_long, 1);
		mSoundLoaded = true;
	}

	private void disableScreenOff() {
		try {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} catch (Exception e) {
		}
	}

	// Timer
	private void createVibrator() {
		mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
	}

	private void loadTimerMax() {
		try {
			// A missing extra reads as 0 and falls back to 60 seconds; if the extras are absent,
			// mTimerMax keeps its previous value.
			mTimerMax = getIntent().getExtras().getInt("TIMER_AFTER_SEC");
			if (mTimerMax <= 0) {
				mTimerMax = 60;
			}
		} catch (Exception e) {
		}
	}

	public void onButtonBack(View v) {
		// Clearing TIMER_ACTIVE2 makes a later loadTimerState start a fresh countdown rather than
		// resume this one.
		TimerService.stopTimerService(this);
		getSharedPreferences("gym-book", MODE_PRIVATE).edit().putBoolean("TIMER_ACTIVE2", false).commit();
		stopTimer();
		showExercise(mIndex - 1);
	}

	public void onButtonNext(View v) {
		getSharedPreferences("gym-book", MODE_PRIVATE).edit()
				.putBoolean("TIMER_ACTIVE2", false).commit();
		stopTimer();
		showExercise(mIndex);
	}

	private void showExercise(final int index) {
		// Going back from the first exercise returns to the start list with the original extras.
		if (index < 0) {
			Intent intent = new Intent(getApplicationContext(),
					WorkoutStartList.class);
			intent.putExtras(mInitialBundle);
			startActivity(intent);
			finish();
			return;
		}

		String day_query = "select de._id, de.order_pos, e.title as title, e._id as excer_id, e.timer_sec, e.timer_after_sec, e.measure, e.comment from days_exercises de inner join excersizes e on e._id = de.exer_id where day_id="
				+ String.valueOf(mDayId) + " order by de.order_pos";
		Cursor days_model = dbHelper.getReadableDatabase().rawQuery(day_query,
				null);
		// An index past the last exercise just closes this screen.
		if (days_model.moveToPosition(index)) {
			String title_next = "";
			int excer_id = 0;
			// Peeks at the following row for the next-exercise title and id, then steps back so
			// the columns below come from the row at index.
			if (!days_model.isLast()) {
				days_model.moveToNext();
				title_next = Db.getString(days_model, "title");
				excer_id = Db.getInt(days_model, "excer_id");
				days_model.moveToPrevious();
			}

			String title = Db.getString(days_model, "title");
			Intent intent = new Intent(this, WorkoutInput.class);
			if (intent != null) {
				if (mInitialTime == 0) {
					mInitialTime = Calendar.getInstance().getTimeInMillis();
				}

				intent.putExtra("CURRENT_TIME", mInitialTime);
				intent.putExtra("INDEX", index);
				intent.putExtra("EXERCISE_ID",
						days_model.getInt(days_model.getColumnIndex("excer_id")));
				intent.putExtra("EXERCISE_MEASURE", days_model
						.getInt(days_model.getColumnIndex("measure")));
				intent.putExtra("EXERCISE_COMMENT",
						Db.getString(days_model, "comment"));
				intent.putExtra("TITLE", title);
				intent.putExtra("TITLE_NEXT", title_next);
				intent.putExtra("ID_NEXT", excer_id);
				// The 1-based position becomes the progress count on the input screen and then on
				// the next pause screen.
				intent.putExtra("CURRENT_PROGRESS",
						days_model.getPosition() + 1);
				intent.putExtra("TOTAL_PROGRESS", days_model.getCount());
				intent.putExtra("STAT_ID", mStatId);
				intent.putExtra("DAY_ID", mDayId);
				intent.putExtra("TODAY", mToday);
				intent.putExtra(
						"TIMER_SEC",
						days_model.getInt(days_model
								.getColumnIndex("timer_sec")));
				intent.putExtra("MODE_NEW", mModeNew);
				intent.putExtra("exercises_ids", mInitialBundle
						.getIntegerArrayList("exercises_ids"));

				if (mCustomToday) {
					intent.putExtra("EDITING", true);
				}
				startActivity(intent);
			}
			days_model.close();
			finish();
		} else {
			finish();
		}
	}

	// Timer
	private void startTimer(long startCount) {
		// A call while the countdown runs stops it and returns, rather than restarting it.
		if (mTimer != null && mTimerActive) {
			stopTimer();
			mTimer.cancel();
			mTimer = null;
			return;
		}

		mTimerActive = true;
		// A tick still pending from before onPause would otherwise run a second chain.
		if (mTimer != null) mTimer.cancel();
		mTimer = new Timer();
		// onTimer increments before displaying, so a start count of -1 shows the full mTimerMax
		// first; for example, with 60 the text shows "01:00", then "59 sec" one second later.
		mTimerCurrent = startCount;
		mTimerText.setText(getTimerFormated(mTimerMax));
		onTimer();
	}

	private void stopTimer() {
		mTimerActive = false;
	}

	/**
	 * The first call runs on the caller's thread and later calls run on the Timer thread, which is
	 * why every UI change is posted. Each call schedules the next one 1000 ms later.
	 */
	private void onTimer() {
		if (mTimerActive == false) {
			return;
		}
		mTimerCurrent = mTimerCurrent + 1;
		// With a start of -1 and a maximum of 60, this is reached about 60 seconds after start.
		if (mTimerCurrent >= mTimerMax) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					onTimerFinished();
				}
			});
			return;
		}

		// Fires once, at exactly ten seconds remaining, as a warning before the long sound.
		if ((mTimerMax - mTimerCurrent) == 10) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					playTimerShort();
				}
			});
		}

		final String timerText = getTimerFormated((mTimerMax - mTimerCurrent));
		mTimerText.post(new Runnable() {
			@Override
			public void run() {
				// Skips a text update that was posted just before the countdown stopped.
				if (mTimerActive) {
					mTimerText.setText(timerText);
				}
			}
		});

		if (mTimerActive == false) {
			return;
		}

		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				onTimer();
			}
		}, 1000);
	}

	/**
	 * Runs on the UI thread through mHandler; stopping first keeps any later tick from acting
	 * again before the screen changes.
	 */
	private void onTimerFinished() {
		try {
			stopTimer();
		} catch (Exception e) {
		}

		try {
			playSnd(mSoundTimerLong);
			mVibrator.vibrate(300);
			onButtonNext(null);
			mTimerText.setText(getTimerFormated(0));
		} catch (Exception e) {
		}
	}

	private void playTimerShort() {
		playSnd(mSoundTimerShort);
	}

	/**
	 * Under a minute gives two-digit seconds with the unit, for example 7 gives "07 sec";
	 * otherwise it gives mm:ss, for example 125 gives "02:05". Minutes above 99 print without
	 * truncation.
	 */
	private String getTimerFormated(long seconds) {
		if (seconds < 60) {
			String txt = String.valueOf(seconds);
			if (txt.length() < 2) {
				txt = "0" + txt;
			}
			return txt + " " + getString(R.string.sec_short);
		} else {
			long min = seconds / 60;
			long sec = seconds - (min * 60);
			String txtSec = String.valueOf(sec);
			String txtMin = String.valueOf(min);
			if (txtSec.length() < 2) {
				txtSec = "0" + txtSec;
			}

			if (txtMin.length() < 2) {
				txtMin = "0" + txtMin;
			}
			return txtMin + ":" + txtSec;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving before clearing the flag records whether the countdown was running, and also
		// starts TimerService when it was.
		saveTimerState();
		mTimerActive = false;
	}

	@Override
	protected void onResume() {
		disableScreenOff();
		// Restores or restarts the countdown on every return to the foreground.
		loadTimerState();
		super.onResume();
	}

	private void saveTimerState() {
		SharedPreferences pref = getSharedPreferences("gym-book", MODE_PRIVATE);
		// Each value is committed separately; the "2"-suffixed keys are the ones loadTimerState
		// and the buttons use.
		pref.edit().putBoolean("TIMER_ACTIVE2", mTimerActive).commit();
		pref.edit().putLong("TIMER_CURRENT2", mTimerCurrent).commit();
		pref.edit().putLong("TIMER_MAX2", mTimerMax).commit();
		Calendar cal = Calendar.getInstance();
		pref.edit().putLong("TIMER_SAVED_TIME2", cal.getTimeInMillis())
				.commit();

		if (mTimerActive == true) {
			// Hands the remaining seconds, this activity class and its current extras to the
			// service while the screen is in the background.
			TimerService.startTimerService(this, mTimerMax - mTimerCurrent,
					WorkoutPause.class, getIntent().getExtras());
		}
	}

	private void loadTimerState() {
		try {
			// The service is stopped first, so the restored countdown here is the only one left
			// running.
			TimerService.stopTimerService(this);
		} catch (Exception e) {
		}

		SharedPreferences pref = getSharedPreferences("gym-book", MODE_PRIVATE);
		// With no saved state at all, a fresh full countdown starts.
		if (pref.contains("TIMER_ACTIVE2") == false) {
			startTimer(-1);
			return;
		}

		boolean active = pref.getBoolean("TIMER_ACTIVE2", false);
		long val = pref.getLong("TIMER_CURRENT2", -1);
		long valMax = pref.getLong("TIMER_MAX2", -1);
		if (active == true) {
			long savedTime = pref.getLong("TIMER_SAVED_TIME2", 0);
			Calendar cal = Calendar.getInstance();
			long now = cal.getTimeInMillis();
			// Whole seconds spent away; for example, if 20 were saved against a maximum of 60 and
			// 15 s passed, newTime is 35 and 25 seconds remain.
			long dif = (now - savedTime) / 1000;
			mTimerMax = valMax;
			long newTime = (val + dif);
			// A negative sum can only come from the clock reading earlier than the saved time; the
			// countdown then restarts near its beginning.
			if (newTime < 0) {
				newTime = 1;
			}

			// Time ran out while away, so the screen moves straight on to the next exercise.
			if (newTime >= mTimerMax) {
				startTimer(-1);
				onButtonNext(null);
			} else {
				startTimer(newTime);
			}
		} else {
			startTimer(-1);
		}
	}

	@Override
	protected void onStop() {
		// Stops the tick chain and releases the keep-screen-on flag that onResume sets again.
		stopTimer();
		try {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} catch (Exception e) {
		}
		super.onStop();
	}

	private void playSnd(int soundId) {
		try {
			if (mSoundLoaded) {
				AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				float actualVolume = (float) audioManager
						.getStreamVolume(AudioManager.STREAM_MUSIC);
				float maxVolume = (float) audioManager
						.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				// Follows the user's music volume, for example 7 of 15 gives about 0.47 for both
				// channels.
				float volume = actualVolume / maxVolume;
				mSoundPool.play(soundId, volume, volume, 1, 0, 1f);
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onDestroy() {
		try {
			// Releases the sounds loaded in onCreate; after this playSnd can no longer play them.
			mSoundPool.release();
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	// Planning
	private int getExerciseOrder(int excer_id) {
		ArrayList<Integer> exercises_ids = new ArrayList<Integer>();
		int order = 0;
		try {
			exercises_ids = mInitialBundle
					.getIntegerArrayList("exercises_ids");
			int i = 1;
			for (Integer exer : exercises_ids) {
				if (excer_id == exer) {
					if (i >= mProgressCurrent) {
						return order;
					}
					order++;
				}
				i++;
			}
		} catch (Exception e) {
		}

		return order;
	}

	/**
	 * Looks up the first planned set, by _id, for this day, exercise and occurrence, and shows its
	 * weight and repetitions. The hint container stays hidden when there is no plan.
	 */
	private void initPlannedFirstSet(int excer_id) {
		Cursor repeats_planned = dbHelper
				.getReadableDatabase()
				.rawQuery(
						"select * from results_extra_planning where (day_id=?) and (excer_id=?) and (exercise_order=?) order by _id",
						new String[] {
								String.valueOf(mDayId),
								String.valueOf(excer_id),
								String.valueOf(getExerciseOrder(excer_id)) });

		Cursor cur = dbHelper.getReadableDatabase().rawQuery(
				"select rm from excersizes where _id=?",
				new String[] { String.valueOf(excer_id) });
		int rm = 0;
		if (cur.moveToFirst()) {
			// Stays 0 when the exercise row is missing, which makes a percentage-based weight 0.
			rm = cur.getInt(cur.getColumnIndex("rm"));
		}

		if (repeats_planned.moveToFirst()) {
			float w = repeats_planned.getFloat(repeats_planned
					.getColumnIndex("weight"));
			float ww = repeats_planned.getFloat(repeats_planned
					.getColumnIndex("weight_extra"));
			int reps = repeats_planned.getInt(repeats_planned
					.getColumnIndex("repeats"));

			String sw = null;

			// Without an explicit extra weight, the planned weight is a percentage of the RM
			sw = StatDBHelper.getNormalFloat(ww == 0 ? w * rm / 100 : ww);
			// Forces a dot decimal separator whatever the formatter's locale produced.
			sw = sw.replace(",", ".");
			LinearLayout planned = (LinearLayout) findViewById(R.id.workoutPause_PlannedContainer);
			planned.setVisibility(View.VISIBLE);

			TextView item_planned = (TextView) findViewById(R.id.workout_pause_planned_hint);
			item_planned.setText(sw
					+ Preferences.getWeightMeasure(this, true) + " x "
					+ String.valueOf(reps));

		}
	}
}
