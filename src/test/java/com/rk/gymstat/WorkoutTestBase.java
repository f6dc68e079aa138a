package com.rk.gymstat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Helpers for the workout flow: MainMenu "start" → days → exercise list → sets, and the seeded database. */
public abstract class WorkoutTestBase extends AppTest {

	protected Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	private StatDBHelper mHelper;

	protected SQLiteDatabase db() {
		if (mHelper == null) mHelper = new StatDBHelper(ctx(), "gym_database", null, 30);
		return mHelper.getWritableDatabase();
	}

	protected SharedPreferences gymBook() {
		return ctx().getSharedPreferences("gym-book", 0);
	}

	protected SharedPreferences defaults() {
		return PreferenceManager.getDefaultSharedPreferences(ctx());
	}

	protected String str(int id) {
		return ctx().getString(id);
	}

	/** Local midnight, days from today. */
	protected long midnight(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	protected long insert(String table, Object... pairs) {
		ContentValues cv = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			Object v = pairs[i + 1];
			if (v instanceof Integer) cv.put((String) pairs[i], (Integer) v);
			else if (v instanceof Long) cv.put((String) pairs[i], (Long) v);
			else if (v instanceof Float) cv.put((String) pairs[i], (Float) v);
			else cv.put((String) pairs[i], (String) v);
		}
		return db().insert(table, null, cv);
	}

	protected void sql(String sql, Object... args) {
		db().execSQL(sql, args);
	}

	/** The first column of the first row, or null. */
	protected String one(String sql, Object... args) {
		String[] a = new String[args.length];
		for (int i = 0; i < args.length; i++) a[i] = String.valueOf(args[i]);
		Cursor c = db().rawQuery(sql, a);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	protected int count(String sql, Object... args) {
		return Integer.parseInt(one("select count(*) from (" + sql + ")", args));
	}

	/** A results row of one set, as WorkoutInput stores it, under the stat row of that date (made if missing). */
	protected long pastSet(long checkpoint, int dayId, int exerciseId, float weight, int repeats) {
		String stat = one("select _id from stat where checkpoint=?", checkpoint);
		long statId = stat != null ? Long.parseLong(stat) : insert("stat", "checkpoint", checkpoint);
		if (count("select * from stat_days where stat_id=? and day_id=?", statId, dayId) == 0) {
			insert("stat_days", "stat_id", (int) statId, "day_id", dayId, "start_time", checkpoint, "duration", 0, "end_time", 0);
		}
		insert("results_extra", "stat_id", (int) statId, "excer_id", exerciseId, "day_id", dayId,
				"exercise_order", 0, "exercise_position", 0, "weight", weight, "repeats", repeats);
		return statId;
	}

	/** A new exercise, returns its id. */
	protected int exercise(String title, int measure, int timerSec, int timerAfterSec) {
		return (int) insert("excersizes", "title", title, "measure", measure, "timer_sec", timerSec,
				"timer_after_sec", timerAfterSec, "comment", "");
	}

	/** A new training day at the end of cycle 1 holding the exercises in order; returns its id. */
	protected int day(String title, int... exerciseIds) {
		int dayId = (int) insert("training_days", "title", title, "cycle_id", 1, "order_index",
				count("select * from training_days where cycle_id=1"));
		for (int i = 0; i < exerciseIds.length; i++) {
			insert("days_exercises", "day_id", dayId, "exer_id", exerciseIds[i], "order_pos", i);
		}
		return dayId;
	}

	/** Lets real time pass (the app counts with java.util.Timer) until cond holds, at most 8 s. */
	protected void waitFor(BooleanSupplier cond) throws InterruptedException {
		long end = System.currentTimeMillis() + 8000;
		while (!cond.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(100);
			idle();
		}
	}

	/** MainMenu "start": the day list. */
	protected WorkoutController openDays() {
		MainMenu menu = startApp();
		press(menu, "start");
		return follow(menu, WorkoutController.class);
	}

	/** The list row at position, bound as the list binds it. */
	protected View row(Activity a, int listId, int position) {
		ListView list = (ListView) a.findViewById(listId);
		return list.getAdapter().getView(position, null, list);
	}

	protected View screen(Activity a) {
		return a.getWindow().getDecorView();
	}

	/** The options menu item of a screen, by its title. */
	protected MenuItem menuItem(Activity a, int titleId) {
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(str(titleId))) return menu.getItem(i);
		}
		throw new AssertionError("no menu item " + str(titleId));
	}

	protected String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	protected void type(View parent, int id, String s) {
		((EditText) parent.findViewById(id)).setText(s);
	}

	protected int imageRes(View row, int id) {
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Taps the start button of day row position: the exercise list of that day. */
	protected WorkoutStartList startDay(WorkoutController days, int position) {
		return startDayCtl(days, position).get();
	}

	protected ActivityController<WorkoutStartList> startDayCtl(WorkoutController days, int position) {
		row(days, R.id.listViewTrainingDays, position).findViewById(R.id.button_start_workout).performClick();
		idle();
		return open(days, WorkoutStartList.class);
	}

	/** The child screen closed: parent gets its result and comes back to the front, as on a device. */
	protected void backTo(ActivityController<? extends Activity> parent, Activity child, Intent request) {
		parent.pause();
		deliver(parent.get(), child, request);
		parent.resume();
		idle();
	}

	/** Taps the first view showing the text of string id. */
	protected void tap(Activity a, int stringId) {
		tap(a, stringId, 0);
	}

	/** Taps the nth (from 0) view showing the text of string id. */
	protected void tap(Activity a, int stringId, int nth) {
		List<View> found = new ArrayList<View>();
		find(a.getWindow().getDecorView(), str(stringId), found);
		assertTrue("no view showing " + str(stringId), found.size() > nth);
		found.get(nth).performClick();
		idle();
	}

	private void find(View v, String text, List<View> found) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text) && v.isShown()) found.add(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), text, found);
		}
	}

	/** From the day list: start day position and tap Start: the first exercise screen. */
	protected ActivityController<WorkoutInput> logDay(int position) {
		WorkoutStartList list = startDay(openDays(), position);
		tap(list, R.string.start_workout);
		return open(list, WorkoutInput.class);
	}

	/** Types the set into the input row of the exercise screen and taps the add-set button. */
	protected void addSet(WorkoutInput in, String weight, String reps) {
		View input = in.findViewById(R.id.lay_input);
		type(input, R.id.edit_state_exercise_weight, weight);
		if (reps != null) type(input, R.id.edit_state_exercise_reps, reps);
		in.findViewById(R.id.btn_workout_repeat).performClick();
		idle();
	}
}
