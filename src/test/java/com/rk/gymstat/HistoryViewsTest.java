/*
 * Robolectric tests for the app's history screens: the month calendar, one past workout day, the
 * text export of a date range and the charts. Each test first writes rows straight into the
 * databases through the static helpers it imports. It then starts the app with startApp, presses
 * the menu entries and picks up the started activity with follow. Finally it inspects views,
 * dialogs, started intents, clipboard, files and shared preferences. The calendar tests set the
 * clock before starting the app.
 */
package com.rk.gymstat;

import static com.rk.gymstat.HistoryTableTest.ROW;
import static com.rk.gymstat.HistoryTableTest.PULLUPS;
import static com.rk.gymstat.HistoryTableTest.date;
import static com.rk.gymstat.HistoryTableTest.db;
import static com.rk.gymstat.HistoryTableTest.items;
import static com.rk.gymstat.HistoryTableTest.latestDialog;
import static com.rk.gymstat.HistoryTableTest.result;
import static com.rk.gymstat.HistoryTableTest.set;
import static com.rk.gymstat.HistoryTableTest.stat;
import static com.rk.gymstat.HistoryTableTest.statDay;
import static com.rk.gymstat.HistoryTableTest.tapItem;
import static com.rk.gymstat.HistoryTableTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The calendar, one past workout day, the text export and the charts. */
public class HistoryViewsTest extends AppTest {

	/**
	 * Runs before every test, so each screen is created while the instrumentation reports touch
	 * mode.
	 */
	@Before
	public void touchMode() {
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
	}

	/** Every view of the tree under v that is a cls, in layout order. */
	static <T extends View> List<T> all(View v, Class<T> cls, List<T> into) {
		// Pre-order walk: a group is added before its children, so the list follows layout order.
		// The same list is filled and returned, so callers pass a fresh one.
		if (cls.isInstance(v)) into.add(cls.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), cls, into);
		return into;
	}

	/**
	 * Matches the exact button text against the string resource and returns the first match in
	 * layout order. If no button matches it throws, which fails the test and names the missing
	 * text.
	 */
	static Button button(Activity a, int textId) {
		for (Button b : all(a.getWindow().getDecorView(), Button.class, new ArrayList<Button>()))
			if (b.getText().toString().equals(a.getString(textId))) return b;
		throw new AssertionError("no button " + a.getString(textId));
	}

	// ---- Calendar: the app reads the clock with System.currentTimeMillis, which Robolectric sets only in
	// instrumented classes.

	HistoryCalendar openCalendar(int year, int month, int day) {
		// clear() zeroes every field, including seconds and milliseconds, before the date is set.
		// Calendar months are zero-based, hence month - 1. Noon keeps the instant away from either
		// midnight.
		Calendar now = Calendar.getInstance();
		now.clear();
		now.set(year, month - 1, day, 12, 0);
		// Must happen before startApp, so the calendar opens on this month.
		SystemClock.setCurrentTimeMillis(now.getTimeInMillis());
		MainMenu menu = startApp();
		press(menu, "history", "history_calendar");
		return follow(menu, HistoryCalendar.class);
	}

	/**
	 * Asks the adapter for a new cell (null convertView) rather than reading the grid's children,
	 * so it shows the adapter's current month even without a layout pass. Positions 0 to 6 are the
	 * weekday headers.
	 */
	static TextView dayCell(HistoryCalendar c, int position) {
		GridView g = (GridView) c.findViewById(R.id.gridViewCalendar);
		return (TextView) g.getAdapter().getView(position, null, g).findViewById(R.id.calendar_Text);
	}

	/**
	 * Assumes the cell background is a ColorDrawable and returns its ARGB value; 0 means no tint.
	 */
	static int tint(TextView t) {
		return ((ColorDrawable) t.getBackground()).getColor();
	}

	static String month(HistoryCalendar c) {
		return text(c, R.id.historyCalendar_Month) + " " + text(c, R.id.historyCalendar_Year);
	}

	void tapDay(HistoryCalendar c, int position) {
		GridView g = (GridView) c.findViewById(R.id.gridViewCalendar);
		// Clicks with a cell built by the adapter, then idles so the dialog or activity the click
		// posts is already there when the test checks.
		g.performItemClick(g.getAdapter().getView(position, null, g), position, 0);
		idle();
	}

	@Test
	@Config(instrumentedPackages = "com.rk.gymstat")
	public void calendarMarksTrainingDaysTurnsMonthsAndOpensADay() {
		// 5 March gets one workout day, 12 March gets two, and 20 February has a checkpoint but no
		// day.
		long one = stat(date(2021, 3, 5));
		statDay(one, 1, "");
		long two = stat(date(2021, 3, 12));
		statDay(two, 1, "");
		statDay(two, 2, "");
		long february = stat(date(2021, 2, 20));
		HistoryCalendar c = openCalendar(2021, 3, 10);
		assertEquals("March 2021", month(c));
		// Monday first; 1 March 2021 is a Monday, so day d sits at position 6 + d.
		assertEquals("Mon", dayCell(c, 0).getText().toString());
		assertEquals("Sun", dayCell(c, 6).getText().toString());
		assertEquals("1", dayCell(c, 7).getText().toString());
		assertEquals("31", dayCell(c, 37).getText().toString());
		assertEquals("", dayCell(c, 38).getText().toString());
		// Position 13 is 7 March (6 + 7), in the Sunday column, and its text is red.
		assertEquals(0xFFFF0000, dayCell(c, 13).getCurrentTextColor());
		// Position 11 is 6 + 5, the 5th.
		TextView fifth = dayCell(c, 11);
		// Training days get a translucent green background, and the cell tag holds the checkpoint
		// id as an int.
		assertEquals(0xa000FF00, tint(fifth));
		assertEquals((int) one, fifth.getTag());
		// Position 12 is 6 March, which has no training: no tint and no tag.
		assertEquals(0, tint(dayCell(c, 12)));
		assertNull(dayCell(c, 12).getTag());

		// A checkpoint with a single day opens the day directly, passing the checkpoint date and
		// the day id.
		tapDay(c, 11);
		Intent i = shadowOf(c).getNextStartedActivity();
		assertEquals(WorkoutDayHistory.class.getName(), i.getComponent().getClassName());
		assertEquals(date(2021, 3, 5), i.getLongExtra("CHECKPOINT", 0));
		assertEquals(1, i.getIntExtra("DAY_ID", 0));
		// Position 18 is 12 March, which has two days, so a chooser listing "Day n: title" appears
		// instead.
		tapDay(c, 18);
		AlertDialog chooser = latestDialog();
		assertEquals("[Day 1: Chest and back, Day 2: Legs]", items(chooser).toString());
		tapItem(chooser, 1);
		assertEquals(2, shadowOf(c).getNextStartedActivity().getIntExtra("DAY_ID", 0));
		// A day without a checkpoint opens nothing.
		tapDay(c, 12);
		assertNull(shadowOf(c).getNextStartedActivity());

		// 1 February 2021 is also a Monday, so the 20th sits at 6 + 20 = 26. It is tagged although
		// it has no workout day.
		button(c, R.string.navigate_prev).performClick();
		assertEquals("February 2021", month(c));
		assertEquals((int) february, dayCell(c, 26).getTag());
		button(c, R.string.navigate_next).performClick();
		button(c, R.string.navigate_next).performClick();
		// March, back to February, then forward twice, ends at April.
		assertEquals("April 2021", month(c));
		// 1 April 2021 is a Thursday.
		assertEquals("1", dayCell(c, 10).getText().toString());
		((View) c.findViewById(R.id.historyCalendar_Month).getParent()).performClick();
		// Tapping the month title's parent jumps back to the month of the clock.
		assertEquals("March 2021", month(c));
		// A swipe to the left longer than a third of the screen height shows the next month.
		GridView g = (GridView) c.findViewById(R.id.gridViewCalendar);
		// Down at far + 20 and up at 10 moves far + 10 pixels left, which is more than a third of
		// the display height.
		int far = c.getWindowManager().getDefaultDisplay().getHeight() / 3 + 10;
		// obtain(downTime, eventTime, action, x, y, metaState); y stays at 100, so the move is
		// purely horizontal.
		g.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, far + 20, 100, 0));
		g.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 100, 0));
		g.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 100, 0));
		assertEquals("April 2021", month(c));
	}

	/** Opened on the 31st, the selected month must still step by one (it kept the 31st and skipped to May). */
	@Test
	@Config(instrumentedPackages = "com.rk.gymstat")
	public void calendarOpenedOnThe31stStepsOneMonth() {
		// On the 31st, stepping forward lands in a month with 30 days, and stepping back lands in
		// one with 28.
		HistoryCalendar c = openCalendar(2021, 3, 31);
		assertEquals("March 2021", month(c));
		button(c, R.string.navigate_next).performClick();
		assertEquals("April 2021", month(c));
		// April starts on a Thursday at position 10, so the 30th is at 10 + 29 = 39.
		assertEquals("30", dayCell(c, 39).getText().toString());
		assertEquals("", dayCell(c, 40).getText().toString());
		((View) c.findViewById(R.id.historyCalendar_Month).getParent()).performClick();
		// Back on March, one step back must give February.
		button(c, R.string.navigate_prev).performClick();
		assertEquals("February 2021", month(c));
		// February starts on a Monday at 7, so the 28th is at 34 and 35 is blank.
		assertEquals("28", dayCell(c, 34).getText().toString());
		assertEquals("", dayCell(c, 35).getText().toString());
	}

	// ---- One past workout day (WorkoutDayHistory), opened from the grid.

	long day;

	/**
	 * Seeds 5 March with day 1 and the comment "Good day": two row sets and one pull-up set, plus
	 * a row result of 82.5 x 8. It then opens the history table and clicks the grid's first cell
	 * twice, idling after each click, before expecting WorkoutDayHistory to have started.
	 */
	WorkoutDayHistory openDay() {
		day = stat(date(2021, 3, 5));
		result(day, ROW, 82.5f, 8);
		statDay(day, 1, "Good day");
		set(day, 1, ROW, 0, 80f, 10);
		set(day, 1, ROW, 0, 82.5f, 8);
		set(day, 1, PULLUPS, 1, 12f, 0);
		MainMenu menu = startApp();
		press(menu, "history", "history_table");
		GymStatActivity grid = follow(menu, GymStatActivity.class);
		GridView g = (GridView) grid.findViewById(R.id.gridViewCenter);
		g.performItemClick(null, 0, 0);
		idle();
		g.performItemClick(null, 0, 0);
		idle();
		return follow(grid, WorkoutDayHistory.class);
	}

	/** The set rows shown: "weight x reps", or the single value. */
	static List<View> setRows(WorkoutDayHistory d) {
		// findViewById also matches the view itself and its descendants, so this keeps every group
		// holding a weight field. The container is excluded because it holds all of them.
		List<View> rows = new ArrayList<View>();
		for (View v : all(d.findViewById(R.id.lay_fixed_rows2), View.class, new ArrayList<View>()))
			if (v.findViewById(R.id.fixed_row_weight) != null && v instanceof ViewGroup && v.getId() != R.id.lay_fixed_rows2)
				rows.add(v);
		return rows;
	}

	static List<String> sets(WorkoutDayHistory d) {
		List<String> list = new ArrayList<String>();
		for (View r : setRows(d)) {
			String s = ((TextView) r.findViewById(R.id.fixed_row_weight)).getText().toString();
			TextView reps = (TextView) r.findViewById(R.id.fixed_row_reps);
			// A row without a reps field, such as the pull-ups one, yields the weight alone, for
			// example "12".
			list.add(reps == null ? s : s + " x " + reps.getText());
		}
		return list;
	}

	/**
	 * Every TextView text under root, in layout order, so tests can compare positions.
	 */
	static List<String> texts(View root) {
		List<String> list = new ArrayList<String>();
		for (TextView t : all(root, TextView.class, new ArrayList<TextView>())) list.add(t.getText().toString());
		return list;
	}

	/**
	 * The text expected from copy and share: the title line, numbered exercises each followed by
	 * their sets (each set ends with two tabs), then two blank lines and the comment.
	 */
	static final String DAY_TEXT = "Chest and back, 5 March 2021, friday\n\n"
			+ "1) Bent-over barbell row\n80 x 10\t\t82.5 x 8\t\t\n"
			+ "2) Pull-ups\n12\t\t\n"
			+ "\n\nGood day";

	@Test
	public void pastWorkoutDayShowsItsExercisesSetsAndComment() {
		WorkoutDayHistory d = openDay();
		assertEquals("Chest and back, 5 March 2021, friday", text(d, R.id.workoutHistoryTitle));
		List<String> shown = texts(d.findViewById(R.id.lay_fixed_rows2));
		// The message prints the collected texts if the order check fails.
		assertTrue(shown.toString(), shown.indexOf("Bent-over barbell row") < shown.indexOf("Pull-ups"));
		// The day's comment is the last text drawn.
		assertEquals("Good day", shown.get(shown.size() - 1));
		assertEquals("[80 x 10, 82.5 x 8, 12]", sets(d).toString());
	}

	@Test
	public void longPressOnASetCorrectsIt() {
		WorkoutDayHistory d = openDay();
		// Row 1 is the second set, 82.5 x 8.
		setRows(d).get(1).performLongClick();
		idle();
		// The context menu has one item: editing the set (it was a fixed Russian text).
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("[" + d.getString(R.string.edit) + "]", items(menu).toString());
		tapItem(menu, 0);
		idle();
		AlertDialog edit = latestDialog();
		View form = shadowOf(edit).getView();
		assertEquals("Bent-over barbell row", ((TextView) form.findViewById(R.id.edit_stat_row_exercise)).getText().toString());
		EditText weight = (EditText) form.findViewById(R.id.edit_state_exercise_weight);
		EditText reps = (EditText) form.findViewById(R.id.edit_state_exercise_reps);
		// The edit form starts with the chosen set's values.
		assertEquals("82.5", weight.getText().toString());
		assertEquals("8", reps.getText().toString());
		weight.setText("85");
		reps.setText("6");
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Exactly one results_extra row of this stat and exercise now holds the new values.
		assertEquals(1, HistoryTableTest.count("results_extra", "stat_id=" + day + " and excer_id=" + ROW + " and weight=85 and repeats=6"));
		assertEquals("[80 x 10, 85 x 6, 12]", sets(d).toString());
		// The text copy is rebuilt, not appended to.
		d.onOptionsItemSelected(new RoboMenuItem(3));
		Intent send = shadowOf(d).getNextStartedActivity();
		// Only the edited set differs; the rest of the text is unchanged.
		assertEquals(DAY_TEXT.replace("82.5 x 8", "85 x 6"), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void summaryOpensTheFinishScreenInHistoryMode() {
		WorkoutDayHistory d = openDay();
		button(d, R.string.workout_finish_view).performClick();
		WorkoutFinish f = follow(d, WorkoutFinish.class);
		Intent i = f.getIntent();
		assertEquals(date(2021, 3, 5), i.getLongExtra("TODAY", 0));
		// The stat id travels as an int extra; the long field is compared after widening.
		assertEquals(day, i.getIntExtra("STAT_ID", 0));
		assertEquals(1, i.getIntExtra("DAY_ID", 0));
		assertTrue(i.getBooleanExtra("HISTORY_MODE", false));
		// The default of 0 differs from -1, so this also proves the extra was set.
		assertEquals(-1, i.getIntExtra("HISTORY_POSITION", 0));
		// The menu item does the same.
		d.onOptionsItemSelected(new RoboMenuItem(1));
		assertEquals(WorkoutFinish.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void dayIsCopiedAndSentAsText() {
		WorkoutDayHistory d = openDay();
		// Item 2 copies the day to the clipboard and item 3 sends it; the text is checked in the
		// first clip item.
		d.onOptionsItemSelected(new RoboMenuItem(2));
		ClipboardManager clip = (ClipboardManager) d.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(DAY_TEXT, clip.getPrimaryClip().getItemAt(0).getText().toString());
		d.onOptionsItemSelected(new RoboMenuItem(3));
		Intent send = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(DAY_TEXT, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	// ---- Text export of a date range (HistoryExport).

	HistoryExport openExport() {
		MainMenu menu = startApp();
		press(menu, "history", "history_export");
		return follow(menu, HistoryExport.class);
	}

	/** Picks a date in the picker that the button opens. */
	void pick(HistoryExport e, int buttonId, int year, int month, int dayOfMonth) {
		// The button opens a DatePickerDialog. Its month is zero-based, and the positive button
		// confirms the date.
		e.findViewById(buttonId).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month - 1, dayOfMonth);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void textExportWritesTheDaysOfTheRangeAndSharesTheFile() throws Exception {
		long s = stat(date(2021, 3, 5));
		statDay(s, 1, "Good day");
		set(s, 1, ROW, 0, 80f, 10);
		set(s, 1, ROW, 0, 82.5f, 8);
		set(s, 1, PULLUPS, 1, 12f, 0);
		// 1 April lies outside the range picked below, so it must not be exported.
		long outside = stat(date(2021, 4, 1));
		statDay(outside, 2, "");
		set(outside, 2, 9, 0, 100f, 5);

		HistoryExport e = openExport();
		pick(e, R.id.history_export_btn_from, 2021, 3, 1);
		assertEquals("1 March 2021", text(e, R.id.history_export_btn_from));
		pick(e, R.id.history_export_btn_to, 2021, 3, 31);
		assertEquals("31 March 2021", text(e, R.id.history_export_btn_to));
		button(e, R.string.export_title).performClick();
		idle();

		// The export file is written at the root of external storage.
		File file = new File(Environment.getExternalStorageDirectory(), "gym_book_exported.txt");
		// The format differs from the day view's copy: the date comes first and the title is lower
		// case, sets end with one tab, and each day is followed by three newlines.
		assertEquals("5 March 2021, friday, chest and back\n\n"
				+ "1) Bent-over barbell row\n80 x 10\t82.5 x 8\t\n"
				+ "2) Pull-ups\n12\t\n"
				+ "\nGood day\n\n\n",
				new String(Files.readAllBytes(file.toPath()), Charset.defaultCharset()));
		Intent send = shadowOf(e).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.parse("file://" + file.getPath()), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	static String normalDate(Context c, Calendar cal) {
		// Uses the app's own formatter, so expected strings match the buttons whatever the locale.
		return StatDBHelper.getNormalDateString(c, cal.getTimeInMillis());
	}

	@Test
	public void textExportPresetsEndTodayAndStartAWeekAMonthOrThreeMonthsBack() {
		HistoryExport e = openExport();
		// No clock is set here, so the expectations are computed from the real date, just as the
		// screen does.
		String today = normalDate(e, Calendar.getInstance());
		// Months are counted back with set(MONTH, m - n), so from the 29th to the 31st they may roll into the month after.
		Calendar from = Calendar.getInstance();
		from.set(Calendar.MONTH, from.get(Calendar.MONTH) - 1);
		// A month back is the default.
		assertEquals(today, text(e, R.id.history_export_btn_to));
		assertEquals(normalDate(e, from), text(e, R.id.history_export_btn_from));
		button(e, R.string.week).performClick();
		from = Calendar.getInstance();
		// Calendar is lenient: on 3 January, day of year 3 - 7 = -4 rolls back to 27 December of
		// the year before.
		from.set(Calendar.DAY_OF_YEAR, from.get(Calendar.DAY_OF_YEAR) - 7);
		assertEquals(normalDate(e, from), text(e, R.id.history_export_btn_from));
		assertEquals(today, text(e, R.id.history_export_btn_to));
		// Each preset button changes only the start date; the end stays today.
		button(e, R.string.month_three).performClick();
		from = Calendar.getInstance();
		from.set(Calendar.MONTH, from.get(Calendar.MONTH) - 3);
		assertEquals(normalDate(e, from), text(e, R.id.history_export_btn_from));
		button(e, R.string.month).performClick();
		from = Calendar.getInstance();
		from.set(Calendar.MONTH, from.get(Calendar.MONTH) - 1);
		assertEquals(normalDate(e, from), text(e, R.id.history_export_btn_from));
	}

	// ---- Charts (MainMenu tools → graph).

	static void body(long checkpoint, float weight, float fat) {
		// Inserts a body measurement directly into body_stats through the app's helper, bypassing
		// any screen.
		ContentValues v = new ContentValues();
		v.put("checkpoint", checkpoint);
		v.put("weight", weight);
		v.put("body_fat", fat);
		new BodyDBHelper(RuntimeEnvironment.getApplication(), "body_stats", null, 11).getWritableDatabase()
				.insert("body_stats", null, v);
	}

	ChartActivity openChart() {
		MainMenu menu = startApp();
		press(menu, "tools", "graph");
		return follow(menu, ChartActivity.class);
	}

	static ChartLayout chart(ChartActivity c) {
		return (ChartLayout) c.findViewById(R.id.chartLayoutView);
	}

	/** Draws the chart as the screen would, and returns the texts drawn (point values and date labels). */
	static List<String> draw(ChartActivity c) {
		// Measures the chart exactly at its own mWidth and 400 pixels high, lays it out and draws
		// it to a bitmap. The width is at least 1 because createBitmap rejects a zero width. Then
		// it collects the texts the shadow canvas recorded, trimmed.
		ChartLayout l = chart(c);
		l.measure(View.MeasureSpec.makeMeasureSpec(l.mWidth, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		l.layout(0, 0, l.mWidth, 400);
		Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, l.mWidth), 400, Bitmap.Config.ARGB_8888));
		l.draw(canvas);
		List<String> drawn = new ArrayList<String>();
		for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) drawn.add(shadowOf(canvas).getDrawnTextEvent(i).text.trim());
		return drawn;
	}

	@Test
	public void exerciseChartShowsTheChosenExerciseAndIsReopenedNextTime() {
		// Three ROW results on 5 March, 12 March and 2 April.
		result(stat(date(2021, 3, 5)), ROW, 80f, 10);
		result(stat(date(2021, 3, 12)), ROW, 85f, 8);
		result(stat(date(2021, 4, 2)), ROW, 90.5f, 5);
		ChartActivity c = openChart();
		// Nothing chosen yet: the first exercise by title, which has no results.
		assertEquals(HistoryTableTest.stringOf("select title from excersizes order by title limit 1"), text(c, R.id.view_caption));
		assertEquals("Max: 0", text(c, R.id.textViewMax));

		// Item 0 opens SelectExercise. The chosen list position is clicked and its result intent
		// is delivered back to the chart.
		c.onOptionsItemSelected(new RoboMenuItem(0));
		SelectExercise select = follow(c, SelectExercise.class);
		ListView list = (ListView) select.findViewById(R.id.listViewSelectExercises);
		int i = 0;
		while (!list.getAdapter().getItem(i).equals("Bent-over barbell row")) i++;
		list.performItemClick(null, i, i);
		deliver(c, select, select.getIntent());
		assertEquals("Bent-over barbell row", text(c, R.id.view_caption));
		// Weights are drawn as whole numbers.
		assertEquals("Max: 90", text(c, R.id.textViewMax));
		// 90.5 is drawn as "90", and dates are labelled with the day and short month.
		List<String> drawn = draw(c);
		assertTrue(drawn.toString(), drawn.containsAll(Arrays.asList("80", "85", "90", "5 Mar", "12 Mar", "2 Apr")));
		// The chosen exercise id is stored, and the next chart opens on it.
		assertEquals(ROW, c.getSharedPreferences("gym-book", 0).getInt("last-graph-exercise", 0));

		ChartActivity again = openChart();
		assertEquals("Bent-over barbell row", text(again, R.id.view_caption));
	}

	@Test
	public void bodyWeightChartsWithAndWithoutBodyFat() {
		body(date(2021, 3, 1), 80.4f, 20f);
		body(date(2021, 3, 15), 79f, 19f);
		ChartActivity c = openChart();
		// Item 2 is body weight alone (stored as -1), and item 1 is weight plus body fat (stored
		// as -2). 80.4 shows as "Max: 80".
		c.onOptionsItemSelected(new RoboMenuItem(2));
		assertEquals(c.getString(R.string.self_weight) + Preferences.getWeightMeasure(c, true), text(c, R.id.view_caption));
		assertEquals("Max: 80", text(c, R.id.textViewMax));
		assertEquals(-1, c.getSharedPreferences("gym-book", 0).getInt("last-graph-exercise", 0));
		assertTrue(draw(c).containsAll(Arrays.asList("80", "79")));
		c.onOptionsItemSelected(new RoboMenuItem(1));
		assertTrue(text(c, R.id.view_caption).endsWith(" + " + c.getString(R.string.bodyfat)));
		assertEquals(-2, c.getSharedPreferences("gym-book", 0).getInt("last-graph-exercise", 0));
		List<String> drawn = draw(c);
		assertTrue(drawn.toString(), drawn.containsAll(Arrays.asList("80", "79", "20%", "19%")));
	}

	@Test
	public void monthlyIntervalAveragesEachMonth() {
		result(stat(date(2021, 1, 5)), ROW, 80f, 10);
		result(stat(date(2021, 1, 20)), ROW, 84f, 10);
		result(stat(date(2021, 3, 2)), ROW, 90f, 5);
		ChartActivity c = openChart();
		// Storing the exercise and reopening the chart is the same as having chosen it.
		c.getSharedPreferences("gym-book", 0).edit().putInt("last-graph-exercise", ROW).commit();
		c = openChart();
		assertTrue(draw(c).containsAll(Arrays.asList("80", "84", "90")));
		// Item 3 offers the automatic and the monthly interval; picking index 1 stores
		// INTERVAL_MONTH.
		c.onOptionsItemSelected(new RoboMenuItem(3));
		AlertDialog d = latestDialog();
		assertEquals("[" + c.getString(R.string.auto_interval) + ", " + c.getString(R.string.month_interval) + "]", items(d).toString());
		tapItem(d, 1);
		idle();
		assertEquals(ChartActivity.INTERVAL_MONTH, c.getSharedPreferences("gym-book", 0).getInt("graph-interval", 0));
		List<String> drawn = draw(c);
		// Monthly points average each month's results: January (80 + 84) / 2 = 82, March 90.
		// Labels are month names, and the separate 84 point is gone.
		assertTrue(drawn.toString(), drawn.containsAll(Arrays.asList("82", "90", "Jan", "Mar")));
		assertTrue(drawn.toString(), !drawn.contains("84"));
	}

	/** With no exercise at all no chart opens, but the body-weight charts still must (they threw). */
	@Test
	public void bodyWeightChartOpensWhenThereAreNoExercises() {
		// Empties the exercise table, so the default exercise mode has nothing to chart.
		db().delete("excersizes", null, null);
		body(date(2021, 3, 1), 80f, 20f);
		ChartActivity c = openChart();
		// A new interval with the default exercise mode opens no chart either.
		c.onOptionsItemSelected(new RoboMenuItem(3));
		tapItem(latestDialog(), 1);
		idle();
		// The body-weight chart must still draw the single 80 kg measurement.
		c.onOptionsItemSelected(new RoboMenuItem(2));
		assertEquals("Max: 80", text(c, R.id.textViewMax));
	}
}
