/*
 * Robolectric tests take a logged workout through WorkoutInput and the screens it opens, such as
 * the pause, finish, exercise picker and shortcut targets, and check both the views and the
 * database rows each action writes. Each test first seeds exercises, plans or preferences, then
 * opens a day with logDay and acts through clicks, touches, menu items or dialog buttons, calling
 * idle before asserting so posted work has run. A screen change is checked by asserting the
 * current activity is finishing and passing it to follow for the next one. The private helpers
 * turn set rows, stored sets, summaries and the timer label into compact strings, so each
 * expectation is a single compare.
 */
package com.rk.gymstat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** The workout from the first set on: logging, editing sets, rest timer, note, moving on, pause, summary. */
public class WorkoutLogTest extends WorkoutTestBase {

	/** The set rows shown, each as "number weight reps". */
	private String rows(WorkoutInput in) {
		// Walks the children of lay_fixed_rows in display order, joining rows with "|" and putting
		// no separator before the first. For two weight sets of 60x10 and 70x8 this gives "1 60
		// 10|2 70 8".
		ViewGroup rows = (ViewGroup) in.findViewById(R.id.lay_fixed_rows);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < rows.getChildCount(); i++) {
			View r = rows.getChildAt(i);
			sb.append(i == 0 ? "" : "|").append(text(r, R.id.edit_state_exercise_label_hint)).append(' ')
					.append(text(r, R.id.fixed_row_weight));
			// The reps column is appended only when the row has one, so a single-value row renders
			// as just "number value".
			if (r.findViewById(R.id.fixed_row_reps) != null) sb.append(' ').append(text(r, R.id.fixed_row_reps));
		}
		// The rows container with no children yields "", which the removal test expects after the
		// last set is deleted.
		return sb.toString();
	}

	/**
	 * The inner query orders results_extra by _id, so sets appear in the order they were inserted.
	 * Each is rendered as exercise id, weight, repeats, exercise_order and exercise_position. The
	 * where text is pasted into the SQL as is, and callers pass "1=1" to take every row.
	 */
	private String sets(String where) {
		return one("select group_concat(excer_id||' '||weight||' '||repeats||' '||exercise_order||' '||exercise_position, '|') "
				+ "from (select * from results_extra where " + where + " order by _id)");
	}

	/**
	 * Reads the per-exercise results row as "weight repeats", for example "70.0 8", with the
	 * values as SQLite prints the stored numbers.
	 */
	private String summary(int exerciseId) {
		return one("select weight||' '||repeats from results where excer_id=?", exerciseId);
	}

	/**
	 * The label reads btn_timer while idle, "NN sec" under a minute and "mm:ss" from a minute up,
	 * as the timer tests expect.
	 */
	private String timer(WorkoutInput in) {
		return text(screen(in), R.id.workout_timer_text);
	}

	/** Item ids of a set row's context menu (WorkoutInput ID_REPEAT_EDIT, ID_REPEAT_REMOVE). */
	private static final int EDIT = 0, REMOVE = 1;

	/** A long press on set row position, then the context menu item id. */
	private void setMenu(WorkoutInput in, int position, int itemId) {
		((ViewGroup) in.findViewById(R.id.lay_fixed_rows)).getChildAt(position).performLongClick();
		// The long press comes first, so the pressed row is the one the item acts on. The item is
		// then given straight to onContextItemSelected instead of being picked from a shown menu.
		in.onContextItemSelected(new RoboMenuItem(itemId));
		idle();
	}

	/**
	 * Only for moves with no pause screen between exercises: the current screen must be finishing,
	 * and the next WorkoutInput replaces it.
	 */
	private WorkoutInput next(WorkoutInput in) {
		in.findViewById(R.id.button_exercise_next).performClick();
		idle();
		assertTrue(in.isFinishing());
		return follow(in, WorkoutInput.class);
	}

	@Test
	public void startOpensTheFirstExerciseWithTheDaysExercises() {
		// The flag is set beforehand so the assertion after opening proves the day start clears
		// it.
		gymBook().edit().putBoolean("TIMER_ACTIVE2", true).commit();
		WorkoutInput in = logDay(0).get();
		// The default of true makes a missing key fail as well as a stale true.
		assertFalse(gymBook().getBoolean("TIMER_ACTIVE2", true));
		Bundle sent = in.getIntent().getExtras();
		assertEquals(0, sent.getInt("INDEX"));
		// Day 0 holds exercises 4 to 8, so the first screen shows progress 1/5 and the second
		// exercise, pullups, as next.
		assertEquals("[4, 5, 6, 7, 8]", sent.getIntegerArrayList("exercises_ids").toString());
		assertEquals(str(R.string.bent_over_barbell_row), text(screen(in), R.id.textExerciseTitle));
		assertEquals("1/5", text(screen(in), R.id.textExerciseProgress));
		assertEquals(str(R.string.pullups), text(screen(in), R.id.textViewNextExercise));
		assertEquals(str(R.string.btn_timer), timer(in));
	}

	@Test
	public void weightSetsAreSavedWithTheDaysRecordsAndTheSummary() {
		WorkoutInput in = logDay(0).get();
		// An empty weight is refused with the weight prompt, and a weight without reps with the
		// reps prompt. No stat row exists until a complete set is given.
		addSet(in, "", "");
		assertEquals(str(R.string.input_weight_query), ShadowToast.getTextOfLatestToast());
		addSet(in, "60", "");
		assertEquals(str(R.string.input_reps_query), ShadowToast.getTextOfLatestToast());
		assertEquals(0, count("select * from stat"));

		addSet(in, "60", "10");
		// The first valid set creates the day's stat row at midnight(0). It also creates a
		// stat_days row starting at that checkpoint with end_time and duration still 0.
		String stat = one("select _id from stat where checkpoint=?", midnight(0));
		assertEquals(midnight(0) + " 0 0", one("select start_time||' '||end_time||' '||duration from stat_days where stat_id=? and day_id=1", stat));
		assertEquals(1, gymBook().getInt("1-last-day-id", 0));
		assertEquals(midnight(0), gymBook().getLong("1-last-checkpoint", 0));
		// After saving, the weight input is emptied for the next set.
		assertEquals("", text(in.findViewById(R.id.lay_input), R.id.edit_state_exercise_weight));
		addSet(in, "70", "8");
		// Both sets keep exercise_order 0 and position 0 because they belong to the first
		// exercise. The summary holds 70x8, the heavier of the two.
		assertEquals("4 60.0 10 0 0|4 70.0 8 0 0", sets("stat_id=" + stat + " and day_id=1"));
		assertEquals("70.0 8", summary(4));
		assertEquals("1 60 10|2 70 8", rows(in));
	}

	@Test
	public void keptHeaviestSummaryComparesDecimalsAndTheLastSettingKeepsTheLastSet() {
		WorkoutInput in = logDay(0).get();
		// 60.5 must beat 60.25 as a number, so the first set stays the summary.
		addSet(in, "60.5", "10");
		addSet(in, "60.25", "12");
		assertEquals("60.5 10", summary(4));
		// With save-result set to "1", the latest set replaces the summary even when it is
		// lighter, 50 against 60.5.
		defaults().edit().putString("save-result", "1").commit();
		addSet(in, "50", "5");
		assertEquals("50.0 5", summary(4));
	}

	@Test
	public void repsMinutesDistanceAndDistanceWithTimeStoreTheirFields() {
		// The second argument picks the kind the screens below show: 1 asks for minutes, 2 for a
		// distance and 4 for a distance plus minutes.
		int plank = exercise("Plank", 1, 60, 0);
		int run = exercise("Run", 2, 60, 0);
		int rowing = exercise("Rowing", 4, 60, 0);
		// Day "Mixed" starts with exercise 5, pullups, which takes a reps count only, and is
		// opened below as day index 3.
		day("Mixed", 5, plank, run, rowing);
		WorkoutInput in = logDay(3).get();
		View input = in.findViewById(R.id.lay_input);
		assertEquals(str(R.string.repeats_hint), text(input, R.id.edit_state_exercise_label_hint));
		// A reps-only exercise has no separate reps field, so addSet passes null for it.
		assertNull(input.findViewById(R.id.edit_state_exercise_reps));
		addSet(in, "", null);
		assertEquals(str(R.string.input_reps_query), ShadowToast.getTextOfLatestToast());
		addSet(in, "12", null);

		in = next(in);
		assertEquals(str(R.string.time_minutes), text(in.findViewById(R.id.lay_input), R.id.edit_state_exercise_label_hint));
		addSet(in, "", null);
		assertEquals(str(R.string.input_minutes_query), ShadowToast.getTextOfLatestToast());
		addSet(in, "20.5", null);

		in = next(in);
		assertTrue(text(in.findViewById(R.id.lay_input), R.id.edit_state_exercise_label_hint).startsWith(str(R.string.distance_str)));
		addSet(in, "", null);
		assertEquals(str(R.string.input_distance_query), ShadowToast.getTextOfLatestToast());
		addSet(in, "5.25", null);

		in = next(in);
		// On the last exercise the next button reads finish.
		assertEquals(str(R.string.finish), ((android.widget.Button) in.findViewById(R.id.button_exercise_next)).getText().toString());
		// For distance with time, the second input is labelled minutes rather than reps.
		assertEquals(str(R.string.time_minutes), text(in.findViewById(R.id.lay_input), R.id.input_row_reps));
		addSet(in, "2", "");
		assertEquals(str(R.string.input_minutes_query), ShadowToast.getTextOfLatestToast());
		addSet(in, "2", "9");
		assertEquals("1 2 9", rows(in));

		// Every kind puts its main value in the weight column: pullups 12 becomes 12.0 with
		// repeats 0 at position 0, plank minutes 20.5 at 1, run distance 5.25 at 2. Rowing stores
		// distance 2.0 and minutes 9 in repeats at position 3.
		assertEquals("5 12.0 0 0 0|" + plank + " 20.5 0 0 1|" + run + " 5.25 0 0 2|" + rowing + " 2.0 9 0 3", sets("1=1"));
		assertEquals(4, count("select * from results"));
		// One results row per exercise, four in all; the run's summary is its distance with 0
		// repeats.
		assertEquals("5.25 0", summary(run));
	}

	@Test
	public void plannedSetsFillTheInputsAndASupersetSetMovesOn() {
		// rm is 100, so the first planned weight of 75 shows as 75 with "(75%)", 75 percent of
		// 100. The second plan row uses weight_extra 90, which shows as a plain 90.
		sql("update excersizes set rm=100 where _id=4");
		insert("results_extra_planning", "day_id", 1, "excer_id", 4, "exercise_order", 0, "weight", 75f, "weight_extra", 0f, "repeats", 8);
		insert("results_extra_planning", "day_id", 1, "excer_id", 4, "exercise_order", 0, "weight", 0f, "weight_extra", 90f, "repeats", 6);
		// The first exercise of day 1 is marked as a superset, which shows the right-hand superset
		// marker.
		sql("update days_exercises set is_superset=1 where day_id=1 and order_pos=0");
		WorkoutInput in = logDay(0).get();
		assertEquals("1 75 8|2 90 6", rows(in));
		assertEquals("(75%)", text(((ViewGroup) in.findViewById(R.id.lay_fixed_rows)).getChildAt(0), R.id.fixed_row_weight_delta));
		// The inputs are prefilled from the first planned set, 75 x 8.
		assertEquals("75", text(in.findViewById(R.id.lay_input), R.id.edit_state_exercise_weight));
		assertEquals("8", text(in.findViewById(R.id.lay_input), R.id.edit_state_exercise_reps));
		assertTrue(in.findViewById(R.id.workout_input_surepset_right).isShown());

		// The repeat button saves the prefilled set without typing.
		in.findViewById(R.id.btn_workout_repeat).performClick();
		idle();
		assertEquals("4 75.0 8 0 0", sets("1=1"));
		// After the save the inputs move on to the second planned set, 90.
		assertEquals("90", text(in.findViewById(R.id.lay_input), R.id.edit_state_exercise_weight));
		// In a superset a saved set moves on to the next exercise.
		assertTrue(in.isFinishing());
		WorkoutInput second = follow(in, WorkoutInput.class);
		assertEquals(1, second.getIntent().getIntExtra("INDEX", -1));
		// The exercise opened at index 1 shows the left-hand marker, the other end of the
		// superset.
		assertTrue(second.findViewById(R.id.workout_input_surepset_left).isShown());
	}

	@Test
	public void editingAndRemovingASetKeepTheSummaryRight() {
		WorkoutInput in = logDay(0).get();
		addSet(in, "50", "10");
		addSet(in, "55", "8");
		// Opens the edit dialog on the second row, prefilled with its 55 x 8.
		setMenu(in, 1, EDIT);
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		EditText w = (EditText) edit.findViewById(R.id.edit_state_exercise_weight);
		EditText r = (EditText) edit.findViewById(R.id.edit_state_exercise_reps);
		assertEquals("55", w.getText().toString());
		assertEquals("8", r.getText().toString());
		w.setText("57.5");
		r.setText("9");
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The edit changes the row in place, so order is kept and the summary follows the new 57.5
		// x 9.
		assertEquals("4 50.0 10 0 0|4 57.5 9 0 0", sets("1=1"));
		assertEquals("57.5 9", summary(4));
		assertEquals("1 50 10|2 57.5 9", rows(in));

		// Removing the first row asks for confirmation, then renumbers what is left, so 57.5 x 9
		// becomes row 1.
		setMenu(in, 0, REMOVE);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(str(R.string.repeat_removed), ShadowToast.getTextOfLatestToast());
		assertEquals("4 57.5 9 0 0", sets("1=1"));
		assertEquals("1 57.5 9", rows(in));
		assertEquals("57.5 9", summary(4));
		// Removing the only remaining set also clears the exercise's results row.
		setMenu(in, 0, REMOVE);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, count("select * from results_extra"));
		assertEquals(0, count("select * from results"));
		assertEquals("", rows(in));
	}

	@Test
	public void restTimerShowsItsHintOnceThenCountsDownToTheAlarm() throws Exception {
		// A 2-second rest keeps the countdown short enough to wait out.
		sql("update excersizes set timer_sec=2 where _id=4");
		WorkoutInput in = logDay(0).get();
		View timerButton = in.findViewById(R.id.btn_workout_timer);
		// The first press only shows the one-time hint and records that it was shown; the label
		// stays btn_timer, so no countdown started.
		timerButton.performClick();
		idle();
		assertEquals(str(R.string.once_timer_hint_1), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_simple_info_txt));
		assertTrue(gymBook().getBoolean("once-timer-hint-shown", false));
		assertEquals(str(R.string.btn_timer), timer(in));

		// The second press starts the countdown at "02 sec". The test then waits for the label to
		// return, which brings the finished toast, a 300 ms vibration and the big alarm view.
		timerButton.performClick();
		idle();
		assertEquals("02 " + str(R.string.sec_short), timer(in));
		waitFor(() -> timer(in).equals(str(R.string.btn_timer)));
		assertEquals(str(R.string.timer_finished), ShadowToast.getTextOfLatestToast());
		assertEquals(300, shadowOf((Vibrator) in.getSystemService(Activity.VIBRATOR_SERVICE)).getMilliseconds());
		assertEquals(View.VISIBLE, in.findViewById(R.id.workoutInputAlarmBig).getVisibility());
		// Advancing the main looper 5 seconds hides the big alarm again.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals(View.GONE, in.findViewById(R.id.workoutInputAlarmBig).getVisibility());
	}

	@Test
	public void timerLengthDialogStartsAtTheCurrentLengthAndChangesIt() {
		sql("update excersizes set timer_sec=90 where _id=4");
		// The hint is marked as shown, so the timer button acts at once.
		gymBook().edit().putBoolean("once-timer-hint-shown", true).commit();
		WorkoutInput in = logDay(0).get();
		View timerButton = in.findViewById(R.id.btn_workout_timer);
		timerButton.performLongClick();
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		View v = dialog.getWindow().getDecorView();
		SeekBar min = (SeekBar) v.findViewById(R.id.dialog_setup_timer_seek_min);
		SeekBar sec = (SeekBar) v.findViewById(R.id.dialog_setup_timer_seek_sec);
		// 90 seconds reads 01:30, with the minute bar at 1 and the second bar at 3, so the second
		// bar moves in steps of ten seconds.
		assertEquals("01:30", text(v, R.id.dialog_setup_timer_time));
		assertEquals(1, min.getProgress());
		assertEquals(3, sec.getProgress());
		// The minute bar at 2 gives 2*60+30 = 150 s, "02:30"; the second bar at 1 then gives 130
		// s, "02:10".
		min.setProgress(2);
		assertEquals("02:30", text(v, R.id.dialog_setup_timer_time));
		sec.setProgress(1);
		assertEquals("02:10", text(v, R.id.dialog_setup_timer_time));
		v.findViewById(R.id.dialog_setup_timer_close).performClick();
		idle();
		assertFalse(dialog.isShowing());

		// The next countdown starts from the 02:10 just chosen, and a second press stops it and
		// restores the label.
		timerButton.performClick();
		idle();
		assertEquals("02:10", timer(in));
		timerButton.performClick();
		idle();
		assertEquals(str(R.string.btn_timer), timer(in));
	}

	@Test
	public void aRunningTimerGoesToTimerServiceWhenTheScreenIsLeft() throws Exception {
		gymBook().edit().putBoolean("once-timer-hint-shown", true).commit();
		// With auto-start on, saving a set starts the rest timer, here the 180-second length. The
		// pattern allows a few seconds to have passed.
		defaults().edit().putBoolean("auto-start-timer-after-repeat", true).commit();
		ActivityController<WorkoutInput> ctl = logDay(0);
		WorkoutInput in = ctl.get();
		addSet(in, "60", "10");
		assertTrue(timer(in), timer(in).matches("03:00|02:5\\d"));
		// Pausing while the timer runs starts TimerService with about 180 seconds (3 s of slack),
		// day 1, and the TIMER_ACTIVE and TIMER_MAX preferences.
		ctl.pause();
		Intent service = shadowOf(in.getApplication()).getNextStartedService();
		assertEquals(TimerService.class.getName(), service.getComponent().getClassName());
		assertEquals(180, service.getLongExtra("TIME", 0), 3);
		assertEquals(1, service.getIntExtra("DAY_ID", 0));
		assertTrue(gymBook().getBoolean("TIMER_ACTIVE", false));
		assertEquals(180L, gymBook().getLong("TIMER_MAX", 0));

		// The time of return bounds how far the countdown may fairly have moved.
		long left = System.currentTimeMillis();
		ctl.resume();
		idle();
		// Coming back stops the service, and the screen takes over the count.
		assertEquals(TimerService.class.getName(), shadowOf(in.getApplication()).getNextStoppedService().getComponent().getClassName());
		// Back on screen it counts on, one second a second.
		Thread.sleep(3000);
		idle();
		// After `away` whole seconds the label must show at least 179 - away seconds. For example,
		// 3 s away needs at least 176 s, that is 02:56 or more.
		long away = (System.currentTimeMillis() - left) / 1000;
		String[] mmss = timer(in).split(":");
		assertTrue(timer(in), Integer.parseInt(mmss[0]) * 60 + Integer.parseInt(mmss[1]) >= 179 - away);
		// Moving to the next exercise hands nothing to the service; the timer goes on there.
		in.findViewById(R.id.button_exercise_next).performClick();
		idle();
		ctl.pause();
		// Pausing for a move to the next exercise starts no service, and the second screen's label
		// is still between 02:00 and 03:59.
		assertNull(shadowOf(in.getApplication()).getNextStartedService());
		WorkoutInput second = follow(in, WorkoutInput.class);
		assertTrue(timer(second), timer(second).matches("0[23]:\\d\\d"));
		second.findViewById(R.id.btn_workout_timer).performClick(); // stops it

		// The service counts the seconds it got and vibrates at zero; started again, it counts once, not twice as fast.
		ServiceController<TimerService> timerService = Robolectric.buildService(TimerService.class,
				new Intent(in, TimerService.class).putExtra("TIME", 3L)).create().startCommand(0, 1).startCommand(0, 2);
		Vibrator vibrator = (Vibrator) in.getSystemService(Activity.VIBRATOR_SERVICE);
		// TIME is 3 s and the command is delivered twice. A doubled count would reach zero near
		// 1.5 s and vibrate, so at 1.5 s the 300 ms vibration must not have happened yet.
		Thread.sleep(1500);
		idle();
		assertTrue(shadowOf(vibrator).getMilliseconds() != 300);
		// A single count reaches zero near 3 s and then vibrates for 300 ms.
		waitFor(() -> shadowOf(vibrator).getMilliseconds() == 300);
		timerService.destroy();
	}

	@Test
	public void exerciseSheetShowsThePreviousWorkoutAndSavesTheNote() {
		long week = midnight(-7);
		// Two sets a week back, 50x10 then 52.5x8, are the previous workout the screen compares
		// against.
		pastSet(week, 1, 4, 50f, 10);
		pastSet(week, 1, 4, 52.5f, 8);
		defaults().edit().putBoolean("workout-show-motivation-hint", true).commit();
		WorkoutInput in = logDay(0).get();
		View input = in.findViewById(R.id.lay_input);
		// The input shows the previous first set, 50 x 10.
		assertEquals("50", text(input, R.id.edit_row_prev_weight));
		assertEquals("10", text(input, R.id.edit_row_prev_repeats));
		addSet(in, "55", "10");
		View first = ((ViewGroup) in.findViewById(R.id.lay_fixed_rows)).getChildAt(0);
		// The new 55x10 against the old 50x10 gives a weight delta of +5 and a reps delta of 0.
		// With the motivation hint on, it also shows the good toast.
		assertEquals("+5", text(first, R.id.fixed_row_weight_delta));
		assertEquals(str(R.string.workout_motiv_good), ShadowToast.getTextOfLatestToast());
		assertEquals("0", text(first, R.id.fixed_row_reps_delta));
		// After one set the previous-values fields move on to the previous second set, 52.5.
		assertEquals("52.5", text(input, R.id.edit_row_prev_weight));

		// Tapping the progress area opens a sheet with the previous workout's date, its two set
		// rows and the exercise note.
		in.findViewById(R.id.workoutProgress).performClick();
		idle();
		Dialog sheet = ShadowDialog.getLatestDialog();
		View v = sheet.getWindow().getDecorView();
		assertEquals(StatDBHelper.getDayOfTheWeek(ctx(), week) + ", " + StatDBHelper.getNormalDateString(ctx(), week),
				text(v, R.id.last_results_date));
		ViewGroup previous = (ViewGroup) v.findViewById(R.id.lay_fixed_rows2);
		assertEquals(2, previous.getChildCount());
		assertEquals("52.5", text(previous.getChildAt(1), R.id.fixed_row_weight));
		assertEquals("8", text(previous.getChildAt(1), R.id.fixed_row_reps));
		EditText note = (EditText) v.findViewById(R.id.workout_exercise_hint_text2);
		assertEquals("3x8-10", note.getText().toString());
		note.setText("Slow negatives");
		// The note is saved when the editor's done action fires, straight into excersizes.comment.
		note.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("Slow negatives", one("select comment from excersizes where _id=4"));

		// The graph link closes the sheet, records exercise 4 as the chart's exercise and starts
		// ChartActivity.
		v.findViewById(R.id.workout_hint_graph).performClick();
		idle();
		assertFalse(sheet.isShowing());
		assertEquals(4, gymBook().getInt("last-graph-exercise", 0));
		assertEquals(ChartActivity.class.getName(), shadowOf(in).getNextStartedActivity().getComponent().getClassName());
	}

	private void touch(View v, int action, float x, float y) {
		// Down time and event time are both the current uptime. The event goes straight to
		// dispatchTouchEvent, so the view's own touch handling sees it.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	@Test
	public void movingBetweenExercisesByButtonsAndByTheListOverlay() {
		// Gestures are allowed, so the swipes below act on the rows view.
		defaults().edit().putBoolean("workout-allow-gestures", true).commit();
		WorkoutInput in = logDay(0).get();
		addSet(in, "60", "10");
		// Setting duration to 10 minutes lets the assertion show that moving on adds the elapsed
		// time to it.
		sql("update stat_days set duration=600000");
		WorkoutInput second = next(in);
		assertTrue(Long.parseLong(one("select duration from stat_days")) > 600000);
		Bundle sent = second.getIntent().getExtras();
		assertEquals(1, sent.getInt("INDEX"));
		assertEquals(5, sent.getInt("EXERCISE_ID"));
		assertEquals(str(R.string.barbell_incline_bench_press_medium_grip), sent.getString("TITLE_NEXT"));
		assertEquals("2/5", text(screen(second), R.id.textExerciseProgress));

		// A swipe down shows the day's exercises with the current one marked; a swipe left goes on.
		View rowsView = second.findViewById(R.id.lay_fixed_rows);
		// A move of 100 px straight down opens the overlay listing the day's exercises.
		touch(rowsView, MotionEvent.ACTION_DOWN, 100, 100);
		touch(rowsView, MotionEvent.ACTION_MOVE, 100, 200);
		Dialog overlay = ShadowDialog.getLatestDialog();
		View v = overlay.getWindow().getDecorView();
		assertEquals(str(R.string.chest_and_back), text(v, R.id.view_caption));
		ViewGroup items = (ViewGroup) v.findViewById(R.id.workoutInpList);
		assertEquals(5, items.getChildCount());
		assertEquals("2. " + str(R.string.pullups), text(items.getChildAt(1), R.id.exercise_item_title));
		// The current exercise, index 1, has the 0x9f00ff00 background, while the others have
		// none.
		assertEquals(0x9f00ff00, ((ColorDrawable) items.getChildAt(1).getBackground()).getColor());
		assertNull(items.getChildAt(0).getBackground());
		items.getChildAt(3).performClick();
		assertFalse(overlay.isShowing());
		// A move of 100 px to the left goes on by one, from index 1 to index 2.
		touch(rowsView, MotionEvent.ACTION_DOWN, 200, 100);
		touch(rowsView, MotionEvent.ACTION_MOVE, 100, 100);
		idle();
		WorkoutInput third = follow(second, WorkoutInput.class);
		assertEquals(2, third.getIntent().getIntExtra("INDEX", -1));

		// Going back passes REVERSE_ANIM 1 with the lower index.
		third.findViewById(R.id.button_exercise_prev).performClick();
		idle();
		WorkoutInput back = follow(third, WorkoutInput.class);
		assertEquals(1, back.getIntent().getIntExtra("INDEX", -1));
		assertEquals(1, back.getIntent().getIntExtra("REVERSE_ANIM", 0));
		back.findViewById(R.id.button_exercise_prev).performClick();
		idle();
		back = follow(back, WorkoutInput.class);
		// Back on the first exercise, its set from earlier is shown again.
		assertEquals("1 60 10", rows(back));
		// Going back from the first exercise leaves for WorkoutStartList, titled with that
		// exercise.
		back.findViewById(R.id.button_exercise_prev).performClick();
		idle();
		WorkoutStartList list = follow(back, WorkoutStartList.class);
		assertEquals(str(R.string.bent_over_barbell_row), list.getIntent().getStringExtra("TITLE"));
	}

	@Test
	public void pauseBetweenExercisesShowsWhatComesAndMovesOn() throws Exception {
		// A 2-second pause follows exercise 4. Exercise 5 has rm 80 and a planned weight of 50,
		// which the pause hint shows as 50 percent of 80, that is 40 x 8.
		sql("update excersizes set timer_after_sec=2 where _id=4");
		sql("update excersizes set rm=80 where _id=5");
		insert("results_extra_planning", "day_id", 1, "excer_id", 5, "exercise_order", 0, "weight", 50f, "weight_extra", 0f, "repeats", 8);
		WorkoutInput in = logDay(0).get();
		in.findViewById(R.id.button_exercise_next).performClick();
		idle();
		WorkoutPause pause = follow(in, WorkoutPause.class);
		// The pause receives the 2 seconds and shows the next exercise, the progress "1 / 5" and
		// the planned set.
		assertEquals(2, pause.getIntent().getIntExtra("TIMER_AFTER_SEC", 0));
		assertEquals(str(R.string.workout_pause), text(screen(pause), R.id.view_caption));
		assertEquals(str(R.string.pullups), text(screen(pause), R.id.textViewNextExercise));
		assertEquals(str(R.string.pullups), text(screen(pause), R.id.workout_pause_exercises_next));
		assertEquals("1 / 5", text(screen(pause), R.id.workout_pause_exercises_complete));
		assertEquals("40" + Preferences.getWeightMeasure(ctx(), true) + " x 8", text(screen(pause), R.id.workout_pause_planned_hint));
		assertEquals("02 " + str(R.string.sec_short), text(screen(pause), R.id.workout_pause_timer));
		// Going on from the pause clears TIMER_ACTIVE2 and opens index 1, whose ID_NEXT names
		// exercise 6, the one after it.
		tap(pause, R.string.navigate_next);
		assertTrue(pause.isFinishing());
		assertFalse(gymBook().getBoolean("TIMER_ACTIVE2", true));
		WorkoutInput second = follow(pause, WorkoutInput.class);
		assertEquals(1, second.getIntent().getIntExtra("INDEX", -1));
		assertEquals(6, second.getIntent().getIntExtra("ID_NEXT", 0)); // the exercise after it

		// Back from a pause returns to the exercise left; the next pause starts afresh, even a set later.
		second.findViewById(R.id.button_exercise_prev).performClick();
		idle();
		in = follow(second, WorkoutInput.class);
		in.findViewById(R.id.button_exercise_next).performClick();
		idle();
		ActivityController<WorkoutPause> ctl = open(in, WorkoutPause.class);
		tap(ctl.get(), R.string.back_title);
		ctl.pause();
		// Leaving the pause by back starts no service, and the first exercise reopens at index 0.
		assertNull(shadowOf(in.getApplication()).getNextStartedService());
		in = follow(ctl.get(), WorkoutInput.class);
		assertEquals(0, in.getIntent().getIntExtra("INDEX", -1));
		Thread.sleep(2100); // longer than the pause
		in.findViewById(R.id.button_exercise_next).performClick();
		idle();
		pause = follow(in, WorkoutPause.class);
		assertFalse(pause.isFinishing());
		// The new pause starts again at "02 sec" and is not finishing, though more than its length
		// has passed since the last one.
		assertEquals("02 " + str(R.string.sec_short), text(screen(pause), R.id.workout_pause_timer));

		// At zero the pause moves on by itself.
		WorkoutPause last = pause;
		waitFor(() -> last.isFinishing());
		assertEquals(300, shadowOf((Vibrator) pause.getSystemService(Activity.VIBRATOR_SERVICE)).getMilliseconds());
		assertEquals(1, follow(pause, WorkoutInput.class).getIntent().getIntExtra("INDEX", -1));
	}

	@Test
	public void summaryShowsTheWorkoutAndSavesRatingAndComment() {
		// Day "Short" logs bench, exercise 1, as two sets and pullups, exercise 5, as 12 reps.
		// Weights are in kg.
		defaults().edit().putString("weight-unit", "kg").commit();
		day("Short", 1, 5);
		WorkoutInput in = logDay(3).get();
		addSet(in, "100", "5");
		addSet(in, "80", "10");
		in = next(in);
		addSet(in, "12", null);
		// Next on the last exercise opens WorkoutFinish and sets the day's end_time.
		in.findViewById(R.id.button_exercise_next).performClick();
		idle();
		ActivityController<WorkoutFinish> ctl = open(in, WorkoutFinish.class);
		WorkoutFinish fin = ctl.get();
		assertTrue(Long.parseLong(one("select end_time from stat_days")) > 0);
		assertEquals(View.GONE, fin.findViewById(R.id.workout_date_layout).getVisibility());
		assertTrue(text(screen(fin), R.id.workout_duration_label).endsWith(" " + str(R.string.min_short)));
		assertEquals("2", text(screen(fin), R.id.amount_of_exercise_label));
		// Tonnage is 100*5 + 80*10 = 1300 kg, shown as 1.3 tonnes. The bench row carries the whole
		// total, so the reps-only pullups add nothing.
		String tonnes = String.format("%8.1f", 1.3f) + " " + str(R.string.tonn);
		assertEquals(tonnes, text(screen(fin), R.id.workout_tonnage_label));
		ViewGroup details = (ViewGroup) fin.findViewById(R.id.lay_fixed_rows);
		assertEquals(2, details.getChildCount());
		assertEquals(str(R.string.bench), text(details.getChildAt(0), R.id.workout_details_row_title));
		assertEquals("100 x 5", text(details.getChildAt(0), R.id.workout_details_row_weight));
		assertEquals(tonnes, text(details.getChildAt(0), R.id.workout_details_row_tonnage));
		// A reps-only exercise is listed by count with the reps unit instead of weight x reps.
		assertEquals("12 " + str(R.string.repeats_short), text(details.getChildAt(1), R.id.workout_details_row_weight));

		((RatingBar) fin.findViewById(R.id.ratingBarWorkoutMotivation)).setRating(4);
		// Rating 4 picks the matching motivation text; it is stored by the time the screen is
		// paused.
		assertEquals(str(R.string.workout_motivation_4), text(screen(fin), R.id.workout_motivation_label));
		tap(fin, R.string.comment);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.workout_finish_comment_field)).setText("Felt strong");
		// The comment is written to stat_days as soon as OK is pressed.
		dialog.findViewById(R.id.btn_ok).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("Felt strong", one("select comment from stat_days"));
		tap(fin, R.string.button_measurement);
		follow(fin, BodyMeasurement.class);
		fin.findViewById(R.id.button_workout_ok).performClick();
		assertTrue(fin.isFinishing());
		ctl.pause();
		assertEquals("4", one("select motivation from stat_days"));
	}

	@Test
	public void summaryMenuReopensTheDateOrHandsBackTheHistoryPosition() {
		day("Solo", 1);
		WorkoutInput in = logDay(3).get();
		addSet(in, "100", "5");
		in.findViewById(R.id.button_exercise_next).performClick();
		idle();
		Intent finish = shadowOf(in).getNextStartedActivity();
		WorkoutFinish fin = Robolectric.buildActivity(WorkoutFinish.class, finish).setup().get();
		RoboMenu menu = new RoboMenu(fin);
		// The summary menu has two items; the workout item reopens the days list on today's
		// checkpoint with the new day ticked.
		fin.onCreateOptionsMenu(menu);
		assertEquals(2, menu.size());
		fin.onOptionsItemSelected(menuItem(fin, R.string.workout));
		assertTrue(fin.isFinishing());
		WorkoutController days = follow(fin, WorkoutController.class);
		assertEquals(midnight(0), days.getIntent().getLongExtra("CUSTOM_TODAY", 0));
		// Row 3 is the day added above, now marked as done.
		assertEquals(R.drawable.checkbox_on, imageRes(row(days, R.id.listViewTrainingDays, 3), R.id.button_left_icon));

		// Opened from the day history, the checkpoint item hands back the history row.
		fin = Robolectric.buildActivity(WorkoutFinish.class,
				new Intent(finish).putExtra("HISTORY_MODE", true).putExtra("HISTORY_POSITION", 7)).setup().get();
		// In history mode the checkpoint item returns RESULT_OK with the row position it was
		// given, 7.
		fin.onOptionsItemSelected(menuItem(fin, R.string.checkpoint));
		assertTrue(fin.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(fin).getResultCode());
		assertEquals(7, shadowOf(fin).getResultIntent().getIntExtra("HISTORY_POSITION", -1));
	}

	@Test
	public void shortcutsOpenTheGuideHistoryChartAndTabata() {
		WorkoutInput in = logDay(0).get();
		ViewGroup bar = (ViewGroup) in.findViewById(R.id.exercise_help_icon_layout);
		// The help bar children 1 to 4 open the guide for this exercise, GymStatActivity, the
		// chart (first recording exercise 4) and TabataClock.
		bar.getChildAt(1).performClick();
		ExercisesGuide guide = follow(in, ExercisesGuide.class);
		assertEquals(str(R.string.bent_over_barbell_row), text(screen(guide), R.id.textGuideExerTitle));
		bar.getChildAt(2).performClick();
		follow(in, GymStatActivity.class);
		bar.getChildAt(3).performClick();
		assertEquals(4, gymBook().getInt("last-graph-exercise", 0));
		follow(in, ChartActivity.class);
		bar.getChildAt(4).performClick();
		follow(in, TabataClock.class);
	}

	@Test
	public void replacingTheExerciseInTheWorkoutReopensItWithTheReplacementsTimer() {
		// The replacement, exercise 3, gets a 45-second rest so its timer can be told apart.
		sql("update excersizes set timer_sec=45 where _id=3");
		gymBook().edit().putBoolean("once-timer-hint-shown", true).commit();
		WorkoutInput in = logDay(0).get();
		in.onOptionsItemSelected(menuItem(in, R.string.replace_exercise));
		idle();
		// The request is kept so the picker's result can be delivered back to it.
		Intent request = shadowOf(in).peekNextStartedActivityForResult().intent;
		SelectExercise select = follow(in, SelectExercise.class);
		type(screen(select), R.id.selectExercisesFind, str(R.string.deadlift));
		ListView found = (ListView) select.findViewById(R.id.listViewSelectExercises);
		// Picks the first match for the search, deadlift.
		found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
		deliver(in, select, request);
		assertTrue(in.isFinishing());
		String stat = one("select _id from stat where checkpoint=?", midnight(0));
		// The replacement is stored for today's stat row, day 1, at position 0, and the screen
		// reopens at the same index.
		assertEquals("3", one("select exercise_id from exercises_replaces where stat_id=? and day_id=1 and exercise_position=0", stat));

		WorkoutInput replaced = follow(in, WorkoutInput.class);
		assertEquals(0, replaced.getIntent().getIntExtra("INDEX", -1));
		assertEquals(str(R.string.deadlift), text(screen(replaced), R.id.textExerciseTitle));
		replaced.findViewById(R.id.btn_workout_timer).performClick();
		idle();
		// The reopened screen uses the replacement's 45-second timer, and new sets are saved under
		// exercise 3.
		assertEquals("45 " + str(R.string.sec_short), timer(replaced));
		replaced.findViewById(R.id.btn_workout_timer).performClick();
		addSet(replaced, "140", "3");
		assertEquals("3 140.0 3 0 0", sets("1=1"));
	}
}
