/*
 * Checks the history grid, the checkpoint editor and the screens they open by seeding rows
 * straight into the app database and reading back both the grid's views and the tables. The static
 * helpers write rows from column-value pairs, read single values or counts by SQL, and find grid
 * cells and editor rows by the exercise title in the header rather than by position;
 * HistoryDataTest imports several of them. db keeps one open database per Application instance, so
 * all helper calls within a test share it and the next test opens it again. Child activities are
 * followed from the grid, and the grid is checked again after their results are delivered back.
 */
package com.rk.gymstat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The history grid (MainMenu history → history_table) and the checkpoint editor it opens. */
public class HistoryTableTest extends AppTest {

	// The default cycle 1 has the days 1 "Chest and back" (exercises 4-8), 2 "Legs" and 3; exercise 4 is the
	// weight exercise "Bent-over barbell row", 5 the repeats exercise "Pull-ups".
	static final int ROW = 4, PULLUPS = 5;

	/**
	 * The cached handle, paired with the Application it was opened for.
	 */
	private static SQLiteDatabase sDb;
	private static Object sDbApp;

	/** The app's database, opened once per test. */
	static SQLiteDatabase db() {
		// Robolectric makes a new Application for each test, so a changed identity means the
		// cached handle belongs to an earlier test.
		if (sDbApp != RuntimeEnvironment.getApplication()) {
			// Opened by the name gym_database with version 30 through the app's own helper.
			sDb = new StatDBHelper(RuntimeEnvironment.getApplication(), "gym_database", null, 30).getWritableDatabase();
			sDbApp = RuntimeEnvironment.getApplication();
		}
		return sDb;
	}

	/** Local midnight of the date; month 1-based. */
	static long date(int year, int month, int day) {
		Calendar c = Calendar.getInstance();
		// clear() zeroes every field, so hours, minutes, seconds and milliseconds are 0 and the
		// result is local midnight.
		c.clear();
		// Calendar months start at 0: date(2021, 3, 5) sets month 2 and gives midnight of 5 March
		// 2021.
		c.set(year, month - 1, day);
		return c.getTimeInMillis();
	}

	static long insert(String table, Object... pairs) {
		ContentValues v = new ContentValues();
		// pairs alternate column name and value and must have even length; each value is stored as
		// its String.valueOf text, for example 82.5f as "82.5".
		for (int i = 0; i < pairs.length; i += 2) v.put((String) pairs[i], String.valueOf(pairs[i + 1]));
		// Returns the new row id, or -1 if the insert fails.
		return db().insert(table, null, v);
	}

	static long stat(long checkpoint) {
		// A checkpoint row holding only its date; its id feeds the result, day and set helpers.
		return insert("stat", "checkpoint", checkpoint);
	}

	static void result(long stat, int exercise, float weight, int reps) {
		insert("results", "stat_id", stat, "excer_id", exercise, "weight", weight, "repeats", reps);
	}

	static void statDay(long stat, int day, String comment) {
		// Links a checkpoint to a workout day, which the grid shows as Day n with the day's title.
		insert("stat_days", "stat_id", stat, "day_id", day, "comment", comment);
	}

	/** One set of a workout day (results_extra, exercise_order 0). */
	static long set(long stat, int day, int exercise, int position, float weight, int reps) {
		return insert("results_extra", "stat_id", stat, "day_id", day, "excer_id", exercise, "exercise_position", position,
				"exercise_order", 0, "weight", weight, "repeats", reps);
	}

	static int count(String table, String where) {
		// where goes into the SQL as it is; pass "1" to count the whole table.
		Cursor c = db().rawQuery("select count(*) from " + table + " where " + where, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static AlertDialog latestDialog() {
		// Fails the test rather than returning null when no dialog has been shown.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no dialog", d);
		return d;
	}

	static List<String> items(AlertDialog d) {
		List<String> list = new ArrayList<String>();
		ListView lv = d.getListView();
		// Each item goes through String.valueOf, so the list prints as labels such as "[Default,
		// Second]".
		for (int i = 0; i < lv.getAdapter().getCount(); i++) list.add(String.valueOf(lv.getAdapter().getItem(i)));
		return list;
	}

	/** Taps the dialog's list item, as a finger would. */
	static void tapItem(AlertDialog d, int index) {
		ListView lv = d.getListView();
		// The adapter builds the item view, so the click carries a real view for listeners that
		// read it.
		lv.performItemClick(lv.getAdapter().getView(index, null, lv), index, index);
	}

	/** Users tap the screen: in touch mode nothing is selected until tapped. */
	@Before
	public void touchMode() {
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
	}

	GymStatActivity openHistory() {
		MainMenu menu = startApp();
		press(menu, "history", "history_table");
		return follow(menu, GymStatActivity.class);
	}

	static GridView grid(GymStatActivity a) {
		return (GridView) a.findViewById(R.id.gridViewCenter);
	}

	/** The view of one grid row, as the grid builds it. */
	static View row(GymStatActivity a, int position) {
		GridView g = grid(a);
		// With a null convertView the adapter builds a fresh view, so repeated calls for one
		// position return separate views.
		return g.getAdapter().getView(position, null, g);
	}

	/** The header titles (after the checkpoint and day columns). */
	static List<String> columns(GymStatActivity a) {
		LinearLayout top = (LinearLayout) a.findViewById(R.id.top_row);
		List<String> list = new ArrayList<String>();
		// Index i in this list equals a child's index in a row's table_row_results, which cell
		// relies on.
		for (int i = 2; i < top.getChildCount(); i++) list.add(((TextView) top.getChildAt(i)).getText().toString());
		return list;
	}

	/** The cell of row under the column titled title. */
	static String cell(GymStatActivity a, View row, String title) {
		int i = columns(a).indexOf(title);
		assertTrue("no column " + title, i >= 0);
		ViewGroup cells = (ViewGroup) row.findViewById(R.id.table_row_results);
		return ((TextView) cells.getChildAt(i)).getText().toString();
	}

	static String rowText(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	void tapRow(GymStatActivity a, int position) {
		// No view is passed and the id is 0, so rows are told apart by position only; idle runs
		// posted work.
		grid(a).performItemClick(null, position, 0);
		idle();
	}

	/** The editor's row (weight, and reps if it has them) for the exercise titled title, or null. */
	static View editRowOrNull(EditStatActivity e, String title) {
		ViewGroup container = (ViewGroup) e.findViewById(R.id.edit_stat_container);
		// Rows without an exercise label are skipped; the first row whose label matches is
		// returned.
		for (int i = 0; i < container.getChildCount(); i++) {
			View r = container.getChildAt(i);
			TextView t = (TextView) r.findViewById(R.id.edit_stat_row_exercise);
			if (t != null && t.getText().toString().equals(title)) return r;
		}
		return null;
	}

	static View editRow(EditStatActivity e, String title) {
		View r = editRowOrNull(e, title);
		assertNotNull("no editor row " + title, r);
		return r;
	}

	static void type(View row, int id, String s) {
		((EditText) row.findViewById(id)).setText(s);
	}

	static String field(View row, int id) {
		return ((EditText) row.findViewById(id)).getText().toString();
	}

	@Test
	public void gridShowsOneRowPerCheckpointNewestFirst() {
		// The older checkpoint has a workout day and both results; the newer one has a row result
		// and a pull-ups row with no weight.
		long older = stat(date(2021, 3, 5));
		result(older, ROW, 80f, 10);
		result(older, PULLUPS, 12f, 1);
		statDay(older, 1, "");
		long newer = stat(date(2021, 3, 12));
		result(newer, ROW, 82.5f, 8);
		// A result without a weight ("|5") shows nothing.
		insert("results", "stat_id", newer, "excer_id", PULLUPS, "repeats", 5);

		GymStatActivity a = openHistory();
		assertEquals(2, grid(a).getAdapter().getCount());
		assertTrue(columns(a).containsAll(Arrays.asList("Bent-over barbell row", "Pull-ups")));

		View first = row(a, 0);
		// Newest first, so 12 March leads.
		assertEquals("12 March", rowText(first, R.id.textViewDatetime));
		assertEquals("2021", rowText(first, R.id.textViewDatetimeYear));
		// No workout day: the day column shows the date and the month.
		assertEquals("12 March", rowText(first, R.id.textViewDayNumber));
		assertEquals("March", rowText(first, R.id.textViewDayTitle));
		// A weight exercise shows weight x reps; 82.5 keeps its decimal and 80 prints without one.
		assertEquals("82.5 x 8", cell(a, first, "Bent-over barbell row"));
		assertEquals("", cell(a, first, "Pull-ups"));

		View second = row(a, 1);
		assertEquals("05 March", rowText(second, R.id.textViewDatetime));
		assertEquals("Day 1", rowText(second, R.id.textViewDayNumber));
		assertEquals("Chest and back", rowText(second, R.id.textViewDayTitle));
		assertEquals("80 x 10", cell(a, second, "Bent-over barbell row"));
		// Pull-ups shows only the stored weight 12, not its repeats of 1.
		assertEquals("12", cell(a, second, "Pull-ups"));
		// A recycled row view keeps nothing of the row it showed before.
		assertEquals("", cell(a, grid(a).getAdapter().getView(0, second, grid(a)), "Pull-ups"));

		// A first tap selects the row and puts its date into the window title.
		tapRow(a, 1);
		assertEquals(1, ((DataGridAdapter) grid(a).getAdapter()).getSelectedPosition());
		// The title appends the selected date as EEE, dd MMM yyyy, here Fri, 05 Mar 2021.
		assertEquals(a.getString(R.string.app_name) + " (Fri, 05 Mar 2021)", a.getTitle().toString());
	}

	@Test
	public void addCheckpointByHandStoresOneResultPerVisibleExercise() {
		GymStatActivity a = openHistory();
		a.findViewById(R.id.btn_new).performClick();
		EditStatActivity e = follow(a, EditStatActivity.class);
		// The editor starts on today's date.
		Calendar today = Calendar.getInstance();
		// The day spinner is zero-based, so it sits at today's day of month minus 1; the month
		// spinner follows Calendar's 0-based month.
		assertEquals(today.get(Calendar.DAY_OF_MONTH) - 1, ((Spinner) e.findViewById(R.id.edt_day)).getSelectedItemPosition());
		assertEquals(today.get(Calendar.MONTH), ((Spinner) e.findViewById(R.id.edt_month)).getSelectedItemPosition());
		assertEquals(String.valueOf(today.get(Calendar.YEAR)), text(e, R.id.edt_year));

		((Spinner) e.findViewById(R.id.edt_day)).setSelection(4);
		((Spinner) e.findViewById(R.id.edt_month)).setSelection(2);
		((EditText) e.findViewById(R.id.edt_year)).setText("2021");
		// The spinner positions 4 and 2 with year 2021 chose 5 March 2021.
		View row = editRow(e, "Bent-over barbell row");
		type(row, R.id.edit_state_exercise_weight, "82.5");
		type(row, R.id.edit_state_exercise_reps, "8");
		// Pull-ups count repeats only: one field, stored with repeats 1.
		View pullups = editRow(e, "Pull-ups");
		assertNull(pullups.findViewById(R.id.edit_state_exercise_reps));
		type(pullups, R.id.edit_state_exercise_weight, "12");
		// OK finishes the editor; the rows are checked after its result is delivered to the grid.
		e.findViewById(R.id.btn_ok).performClick();
		assertTrue(e.isFinishing());
		deliver(a, e, e.getIntent());

		Cursor c = db().rawQuery("select _id from stat where checkpoint=?", new String[]{String.valueOf(date(2021, 3, 5))});
		assertTrue(c.moveToFirst());
		long id = c.getLong(0);
		c.close();
		// One row per visible exercise of the cycle (17 in the default cycle), empty ones with weight 0.
		assertEquals(17, count("results", "stat_id=" + id));
		assertEquals(1, count("results", "stat_id=" + id + " and excer_id=4 and weight=82.5 and repeats=8"));
		// Pull-ups stores the typed 12 as weight, with repeats 1.
		assertEquals(1, count("results", "stat_id=" + id + " and excer_id=5 and weight=12 and repeats=1"));
		View shown = row(a, 0);
		assertEquals("05 March", rowText(shown, R.id.textViewDatetime));
		assertEquals("82.5 x 8", cell(a, shown, "Bent-over barbell row"));
		assertEquals("12", cell(a, shown, "Pull-ups"));
		// Leg press was left empty: it is stored with weight 0 and shown blank.
		assertEquals("", cell(a, shown, "Leg press"));
	}

	@Test
	public void secondTapOnCheckpointWithoutWorkoutEditsIt() {
		long other = stat(date(2021, 3, 5));
		result(other, ROW, 85f, 5);
		long edited = stat(date(2021, 3, 12));
		result(edited, ROW, 80f, 10);

		// The newest row is edited, while drawing the grid left its cursor on the last row.
		GymStatActivity a = openHistory();
		// The first tap selects row 0; the second tap on the same row opens the editor, because
		// this checkpoint has no workout day.
		tapRow(a, 0);
		tapRow(a, 0);
		EditStatActivity e = follow(a, EditStatActivity.class);
		// 12 March gives day position 11 and month position 2.
		assertEquals(11, ((Spinner) e.findViewById(R.id.edt_day)).getSelectedItemPosition());
		assertEquals(2, ((Spinner) e.findViewById(R.id.edt_month)).getSelectedItemPosition());
		assertEquals("2021", text(e, R.id.edt_year));
		View row = editRow(e, "Bent-over barbell row");
		assertEquals("80", field(row, R.id.edit_state_exercise_weight));
		assertEquals("10", field(row, R.id.edit_state_exercise_reps));
		// Other exercises start empty, with 1 repetition.
		assertEquals("", field(editRow(e, "Leg press"), R.id.edit_state_exercise_weight));
		assertEquals("1", field(editRow(e, "Leg press"), R.id.edit_state_exercise_reps));

		type(row, R.id.edit_state_exercise_weight, "85");
		type(row, R.id.edit_state_exercise_reps, "8");
		((Spinner) e.findViewById(R.id.edt_day)).setSelection(12);
		// Day position 12 moves the checkpoint to 13 March.
		e.findViewById(R.id.btn_ok).performClick();
		deliver(a, e, e.getIntent());

		assertEquals(date(2021, 3, 13), longOf("select checkpoint from stat where _id=" + edited));
		// The row result is replaced, not added: there is still one, now 85x8.
		assertEquals(1, count("results", "stat_id=" + edited + " and excer_id=4"));
		assertEquals(1, count("results", "stat_id=" + edited + " and excer_id=4 and weight=85 and repeats=8"));
		// The other checkpoint is untouched.
		assertEquals(date(2021, 3, 5), longOf("select checkpoint from stat where _id=" + other));
		// 5 March shares the new weight 85 but keeps its own 5 reps.
		assertEquals(1, count("results", "stat_id=" + other + " and excer_id=4 and weight=85 and repeats=5"));
		assertEquals("13 March", rowText(row(a, 0), R.id.textViewDatetime));
		assertEquals("85 x 8", cell(a, row(a, 0), "Bent-over barbell row"));
	}

	static String stringOf(String sql) {
		// Reads the first column of the first row; a query that returns no rows fails with the SQL
		// as the message.
		Cursor c = db().rawQuery(sql, null);
		assertTrue(sql, c.moveToFirst());
		String v = c.getString(0);
		c.close();
		return v;
	}

	static long longOf(String sql) {
		Cursor c = db().rawQuery(sql, null);
		assertTrue(sql, c.moveToFirst());
		long v = c.getLong(0);
		c.close();
		return v;
	}

	@Test
	public void openShowsTheWorkoutDayOrAChooserWhenThereAreSeveral() {
		// 5 March has one workout day; 12 March has two.
		long one = stat(date(2021, 3, 5));
		statDay(one, 1, "");
		long two = stat(date(2021, 3, 12));
		statDay(two, 1, "");
		statDay(two, 2, "");

		GymStatActivity a = openHistory();
		// Open without a selection only asks for one.
		a.findViewById(R.id.btn_open).performClick();
		idle();
		assertEquals(a.getString(R.string.select_point), ShadowToast.getTextOfLatestToast());

		tapRow(a, 1);
		a.findViewById(R.id.btn_open).performClick();
		// With a single day, Open starts WorkoutDayHistory directly with the checkpoint date, stat
		// id, day id and HISTORY_POSITION -1.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(WorkoutDayHistory.class.getName(), i.getComponent().getClassName());
		assertEquals(date(2021, 3, 5), i.getLongExtra("CHECKPOINT", 0));
		assertEquals(one, i.getIntExtra("STAT_ID", 0));
		assertEquals(1, i.getIntExtra("DAY_ID", 0));
		assertEquals(-1, i.getIntExtra("HISTORY_POSITION", 0));

		// With two days, Open shows a chooser whose items read Day n: title in day order.
		tapRow(a, 0);
		a.findViewById(R.id.btn_open).performClick();
		AlertDialog chooser = latestDialog();
		assertEquals("[Day 1: Chest and back, Day 2: Legs]", items(chooser).toString());
		tapItem(chooser, 1);
		WorkoutDayHistory day = follow(a, WorkoutDayHistory.class);
		assertEquals(two, day.getIntent().getIntExtra("STAT_ID", 0));
		assertEquals(2, day.getIntent().getIntExtra("DAY_ID", 0));
		// The title begins with the day title, the long date and the weekday in lowercase.
		assertTrue(text(day, R.id.workoutHistoryTitle).startsWith("Legs, 12 March 2021, friday"));
	}

	@Test
	public void removeDeletesTheCheckpointWithItsResultsSetsAndDays() {
		long keep = stat(date(2021, 3, 5));
		result(keep, ROW, 70f, 5);
		long gone = stat(date(2021, 3, 12));
		result(gone, ROW, 80f, 10);
		set(gone, 1, ROW, 0, 80f, 10);
		statDay(gone, 1, "");

		GymStatActivity a = openHistory();
		tapRow(a, 0);
		// Remove asks first and names the date as dd.MM.yyyy.
		a.findViewById(R.id.btn_remove).performClick();
		AlertDialog confirm = latestDialog();
		assertEquals(a.getString(R.string.delete_checkpoint_confirm) + " 12.03.2021?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		// The checkpoint's results, sets and day links go with it, while the other checkpoint
		// keeps its result.
		assertEquals(0, count("stat", "_id=" + gone));
		assertEquals(0, count("results", "stat_id=" + gone));
		assertEquals(0, count("results_extra", "stat_id=" + gone));
		assertEquals(0, count("stat_days", "stat_id=" + gone));
		assertEquals(1, count("results", "stat_id=" + keep));
		assertEquals(1, grid(a).getAdapter().getCount());
		// The selection is reset to -1 after the delete.
		assertEquals(-1, ((DataGridAdapter) grid(a).getAdapter()).getSelectedPosition());
	}

	@Test
	public void switchingTheCycleShowsItsExercisesAndDays() {
		// A second cycle whose single day Push holds exercise 1, and a checkpoint linked to that
		// day.
		long cycle = insert("training_cycle", "title", "Second", "comment", "");
		long day = insert("training_days", "title", "Push", "order_index", 0, "cycle_id", cycle);
		insert("days_exercises", "day_id", day, "exer_id", 1, "order_pos", 0);
		long s = stat(date(2021, 3, 5));
		result(s, 1, 100f, 5);
		statDay(s, (int) day, "");

		GymStatActivity a = openHistory();
		// The default cycle is current, so Bench press has no column and the Push row shows the
		// month instead of a day.
		assertFalse(columns(a).contains("Bench press"));
		assertEquals("March", rowText(row(a, 0), R.id.textViewDayTitle));

		a.findViewById(R.id.history_header_cycle_const).performClick();
		AlertDialog d = latestDialog();
		assertEquals("[Default, Second]", items(d).toString());
		tapItem(d, 1);
		idle();

		// The chosen cycle's id is stored under current-cycle-id in the gym-book preferences.
		assertEquals(cycle, a.getSharedPreferences("gym-book", 0).getInt("current-cycle-id", 0));
		assertEquals("[Bench press]", columns(a).toString());
		View r = row(a, 0);
		// Push is the first day of its cycle, shown as Day 1.
		assertEquals("Day 1", rowText(r, R.id.textViewDayNumber));
		assertEquals("Push", rowText(r, R.id.textViewDayTitle));
		assertEquals("100 x 5", cell(a, r, "Bench press"));
	}

	@Test
	public void hiddenColumnsLeaveTheGridAndTheEditor() {
		GymStatActivity a = openHistory();
		assertTrue(columns(a).contains("Pull-ups"));
		shadowOf(a).clickMenuItem(R.id.menu_setup_columns);
		AlertDialog d = latestDialog();
		int i = items(d).indexOf("Pull-ups");
		// Tapping the item stores the visibility preference at once, before OK.
		tapItem(d, i);
		assertFalse(a.getSharedPreferences("gym-book", 0).getBoolean("exercise-visible-id-" + PULLUPS, true));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(columns(a).contains("Pull-ups"));
		assertTrue(columns(a).contains("Bent-over barbell row"));

		a.findViewById(R.id.btn_new).performClick();
		EditStatActivity e = follow(a, EditStatActivity.class);
		assertNotNull(editRowOrNull(e, "Bent-over barbell row"));
		// The editor also leaves out the hidden exercise.
		assertNull(editRowOrNull(e, "Pull-ups"));
	}

	@Test
	public void menuOpensChartStandardsExercisesAndExits() {
		GymStatActivity a = openHistory();
		shadowOf(a).clickMenuItem(R.id.menu_show_chart);
		assertEquals(ChartActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		shadowOf(a).clickMenuItem(R.id.menu_norm);
		assertEquals(NormActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// After editing exercises the columns are rebuilt, whatever the result.
		shadowOf(a).clickMenuItem(R.id.menu_edit_exercises);
		EditExercises edit = follow(a, EditExercises.class);
		// The title is changed directly in the database, so only a rebuild after delivery can show
		// Barbell row.
		db().execSQL("update excersizes set title='Barbell row' where _id=" + ROW);
		deliver(a, edit, edit.getIntent());
		assertTrue(columns(a).contains("Barbell row"));

		shadowOf(a).clickMenuItem(R.id.menu_exit);
		assertTrue(a.isFinishing());
	}

	@Test
	public void workoutOfTheCheckpointDateOpensFromTheGridAndTheEditor() {
		long s = stat(date(2021, 3, 5));
		result(s, ROW, 80f, 10);
		GymStatActivity a = openHistory();
		tapRow(a, 0);
		// The workout item passes the selected checkpoint's midnight as CUSTOM_TODAY.
		shadowOf(a).clickMenuItem(R.id.menu_history_workout);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(WorkoutController.class.getName(), i.getComponent().getClassName());
		assertEquals(date(2021, 3, 5), i.getLongExtra("CUSTOM_TODAY", 0));

		shadowOf(a).clickMenuItem(R.id.menu_history_checkpoint);
		EditStatActivity e = follow(a, EditStatActivity.class);
		// Editor menu item 0 also opens the workout and finishes the editor.
		e.onOptionsItemSelected(new RoboMenuItem(0));
		i = shadowOf(e).getNextStartedActivity();
		assertEquals(WorkoutController.class.getName(), i.getComponent().getClassName());
		long today = i.getLongExtra("CUSTOM_TODAY", 0);
		// From the editor, CUSTOM_TODAY may fall up to a second after midnight of 5 March.
		assertTrue(today >= date(2021, 3, 5) && today < date(2021, 3, 5) + 1000);
		assertTrue(e.isFinishing());
		// The editor asks the grid only to reload: nothing is written.
		assertEquals("1", shadowOf(e).getResultIntent().getStringExtra("REFRESH_ONLY"));
		deliver(a, e, e.getIntent());
		assertEquals(1, count("results", "stat_id=" + s));
	}

	@Test
	public void editorMenuRemovesAWorkoutDayOfTheDate() {
		long s = stat(date(2021, 3, 5));
		result(s, ROW, 80f, 10);
		statDay(s, 1, "");
		statDay(s, 2, "");
		set(s, 1, ROW, 0, 80f, 10);
		set(s, 2, 9, 0, 100f, 5);

		// Two workout days on one date, each with one set.
		GymStatActivity a = openHistory();
		tapRow(a, 0);
		shadowOf(a).clickMenuItem(R.id.menu_history_checkpoint);
		EditStatActivity e = follow(a, EditStatActivity.class);
		// Editor menu item 1 finishes with RESULT_CANCELED and starts RemoveWorkout for the
		// checkpoint date.
		e.onOptionsItemSelected(new RoboMenuItem(1));
		assertTrue(e.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(e).getResultCode());
		RemoveWorkout remove = follow(e, RemoveWorkout.class);
		assertEquals(date(2021, 3, 5), remove.getIntent().getLongExtra("CHECKPOINT", 0));

		ListView list = (ListView) remove.findViewById(R.id.remove_workout_listview);
		assertEquals(2, list.getAdapter().getCount());
		// Picking the second listed workout and confirming removes only day 2's link and sets.
		list.performItemClick(null, 1, list.getAdapter().getItemId(1));
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, count("stat_days", "stat_id=" + s + " and day_id=2"));
		assertEquals(0, count("results_extra", "stat_id=" + s + " and day_id=2"));
		assertEquals(1, count("results_extra", "stat_id=" + s + " and day_id=1"));
		assertTrue(remove.isFinishing());
	}

	// ---- Rules the grid and the editor rest on.

	@Test
	public void gridCellsFollowTheExerciseMeasure() {
		// Exercises 6, 7 and 8 get measures 1, 2 and 4 to check how each cell renders.
		db().execSQL("update excersizes set measure=1 where _id=6");
		db().execSQL("update excersizes set measure=2 where _id=7");
		db().execSQL("update excersizes set measure=4 where _id=8");
		long s = stat(date(2021, 3, 5));
		result(s, 6, 30f, 1);
		result(s, 7, 5.5f, 1);
		result(s, 8, 5f, 30);
		result(s, ROW, 0f, 10);
		GymStatActivity a = openHistory();
		View r = row(a, 0);
		// With measure 1, 30 shows as "30 min"; measure 2 adds the distance unit from Preferences;
		// measure 4 shows weight / reps, here 5 / 30.
		assertEquals("30 min", cell(a, r, stringOf("select title from excersizes where _id=6")));
		assertEquals("5.5 " + Preferences.getDistanceMeasure(a, false), cell(a, r, stringOf("select title from excersizes where _id=7")));
		assertEquals("5 / 30", cell(a, r, stringOf("select title from excersizes where _id=8")));
		// A zero weight is not shown.
		assertEquals("", cell(a, r, "Bent-over barbell row"));
	}

	@Test
	public void ignoringCyclesShowsTheDaysAndExercisesOfEveryCycle() {
		// With history-ignore-cycles on, the grid also shows exercises and days from cycles other
		// than the current one.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("history-ignore-cycles", true).commit();
		long cycle = insert("training_cycle", "title", "Second", "comment", "");
		long day = insert("training_days", "title", "Push", "order_index", 0, "cycle_id", cycle);
		insert("days_exercises", "day_id", day, "exer_id", 1, "order_pos", 0);
		long s = stat(date(2021, 3, 5));
		result(s, 1, 100f, 5);
		statDay(s, (int) day, "");
		set(s, (int) day, 1, 0, 100f, 5);

		GymStatActivity a = openHistory();
		assertTrue(columns(a).containsAll(Arrays.asList("Bench press", "Bent-over barbell row")));
		View r = row(a, 0);
		assertEquals("Push", rowText(r, R.id.textViewDayTitle));
		assertEquals("100 x 5", cell(a, r, "Bench press"));
		// Two taps open WorkoutDayHistory, because this checkpoint has a workout day.
		tapRow(a, 0);
		tapRow(a, 0);
		WorkoutDayHistory d = follow(a, WorkoutDayHistory.class);
		// The title ends with the cycle's name in parentheses.
		assertEquals("Push, 5 March 2021, friday (Second)", text(d, R.id.workoutHistoryTitle));
	}

	@Test
	public void editorShowsOldBodyWeightCancelKeepsAllAndAddingOnTheSameDateReplaces() {
		// This checkpoint also stores a body weight of 80.5 in self_weight.
		long s = insert("stat", "checkpoint", date(2021, 3, 5), "self_weight", 80.5);
		result(s, ROW, 80f, 10);
		GymStatActivity a = openHistory();
		tapRow(a, 0);
		shadowOf(a).clickMenuItem(R.id.menu_history_checkpoint);
		EditStatActivity e = follow(a, EditStatActivity.class);
		assertEquals(View.VISIBLE, e.findViewById(R.id.lay_05).getVisibility());
		assertEquals("80.5", text(e, R.id.editTextSelfWeight));
		// The stored body weight is shown but cannot be edited.
		assertFalse(e.findViewById(R.id.editTextSelfWeight).isEnabled());
		type(editRow(e, "Bent-over barbell row"), R.id.edit_state_exercise_weight, "99");
		// Cancel drops the typed 99, and the stored 80 stays.
		e.findViewById(R.id.btn_cancel).performClick();
		deliver(a, e, e.getIntent());
		assertEquals(1, count("results", "stat_id=" + s + " and weight=80"));

		a.findViewById(R.id.btn_new).performClick();
		e = follow(a, EditStatActivity.class);
		((Spinner) e.findViewById(R.id.edt_day)).setSelection(4);
		((Spinner) e.findViewById(R.id.edt_month)).setSelection(2);
		((EditText) e.findViewById(R.id.edt_year)).setText("2021");
		// A new checkpoint on the same date, 5 March, with 90x3.
		type(editRow(e, "Bent-over barbell row"), R.id.edit_state_exercise_weight, "90");
		type(editRow(e, "Bent-over barbell row"), R.id.edit_state_exercise_reps, "3");
		e.findViewById(R.id.btn_ok).performClick();
		deliver(a, e, e.getIntent());
		// Saving on an existing date replaces that checkpoint: there is still one stat row and one
		// grid row, now 90 x 3.
		assertEquals(1, count("stat", "checkpoint=" + date(2021, 3, 5)));
		assertEquals(1, grid(a).getAdapter().getCount());
		assertEquals("90 x 3", cell(a, row(a, 0), "Bent-over barbell row"));
	}
}
