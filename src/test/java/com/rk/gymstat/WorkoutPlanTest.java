/*
 * Robolectric tests that walk the workout flow from the day list to the first set. They cover
 * choosing a cycle or date, starting a day, the exercise list with its replace and edit menu,
 * planning sets, picking or adding an exercise, removing one day of a checkpoint, and the year
 * keypad. Each test seeds rows and shared preferences through the base class helpers and opens the
 * first screen. It then clicks views, dialogs or menu items and calls idle so posted work runs,
 * then follows the started intent to the next activity. Results return to the caller when the
 * child activity and the request intent that started it are passed to deliver or backTo, so that
 * request is peeked before the child is followed.
 */
package com.rk.gymstat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** The workout up to the first set: day list, cycle, date, exercise list, replacing, planning, picking, deleting. */
public class WorkoutPlanTest extends WorkoutTestBase {

	/** "12 March (Wednesday)": the app's own month and weekday names are English ones. */
	private String dateCaption(long time) {
		// Locale.US keeps the names English whatever the JVM default is; the German case further
		// down changes that default and puts it back.
		return new SimpleDateFormat("d MMMM (EEEE)", Locale.US).format(new Date(time));
	}

	@Test
	public void dayListShowsCycleDaysWithMarkOnDaysWithResultsAndTheLastWorkout() {
		// Seeds a result for day 2 on today's date, so day 2's row gets the mark and the other
		// rows keep the play icon.
		long today = midnight(0);
		pastSet(today, 2, 9, 100f, 5);
		// The keys carry the prefix 1, the same id current-cycle-id falls back to, so the
		// last-workout block of the default cycle shows day 2 with today's date.
		gymBook().edit().putInt("1-last-day-id", 2).putLong("1-last-checkpoint", today).commit();

		WorkoutController days = openDays();

		assertEquals(str(R.string.default_title), text(screen(days), R.id.select_training_day_cycle));
		assertEquals(dateCaption(today), text(screen(days), R.id.select_training_day_caption));
		assertEquals(View.VISIBLE, days.findViewById(R.id.select_day_last_layout).getVisibility());
		assertEquals(str(R.string.day) + " 2 (" + StatDBHelper.getNormalDateString(ctx(), today) + ")",
				text(screen(days), R.id.textLastDay));
		assertEquals(str(R.string.legs), text(screen(days), R.id.textLastDayTitle));

		// The default cycle has three days; row index 1 is day 2, the only day with a result on
		// the shown date.
		assertEquals(3, ((ListView) days.findViewById(R.id.listViewTrainingDays)).getCount());
		View first = row(days, R.id.listViewTrainingDays, 0);
		assertEquals(str(R.string.day) + " 1", text(first, R.id.textViewDayNum));
		assertEquals(str(R.string.chest_and_back), text(first, R.id.textViewDayTitle));
		assertEquals(R.drawable.ic_play, imageRes(first, R.id.button_left_icon));
		assertEquals(R.drawable.checkbox_on, imageRes(row(days, R.id.listViewTrainingDays, 1), R.id.button_left_icon));
		assertEquals(R.drawable.ic_play, imageRes(row(days, R.id.listViewTrainingDays, 2), R.id.button_left_icon));
	}

	@Test
	public void switchingTheCycleReloadsItsDays() {
		// insert hands back the new row id as a long, and it is narrowed to an int because the
		// preference stores an int.
		int alpha = (int) insert("training_cycle", "title", "Alpha", "comment", "");
		insert("training_days", "title", "A1", "cycle_id", alpha, "order_index", 0);
		WorkoutController days = openDays();

		days.findViewById(R.id.select_cycle_layout).performClick();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Alpha", dialog.getListView().getAdapter().getItem(0).toString());
		assertEquals(str(R.string.default_title), dialog.getListView().getAdapter().getItem(1).toString());
		// Taps the first item, Alpha; idle lets the screen reload before the checks.
		shadowOf(dialog).clickOnItem(0);
		idle();

		// The choice is saved as current-cycle-id, and the default of 1 would only come back if
		// nothing had been saved.
		assertEquals(alpha, gymBook().getInt("current-cycle-id", 1));
		assertEquals("Alpha", text(screen(days), R.id.select_training_day_cycle));
		assertEquals(1, ((ListView) days.findViewById(R.id.listViewTrainingDays)).getCount());
		assertEquals("A1", text(row(days, R.id.listViewTrainingDays, 0), R.id.textViewDayTitle));
		// No last-day keys exist for Alpha's id, so the last-workout block is hidden.
		assertEquals(View.GONE, days.findViewById(R.id.select_day_last_layout).getVisibility());
	}

	/** Taps the date line and sets that date in the picker. */
	private void pickDate(WorkoutController days, long date) {
		days.findViewById(R.id.select_training_day_layout).performClick();
		idle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar uses the default time zone, so the picker gets the local year, month and day of
		// the date; its zero-based month matches DatePicker's.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(date);
		picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		// The date only applies once the positive button is clicked, and idle runs the reload that
		// it posts.
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void anotherDateMovesTheMarksAndIsSentAsEditing() {
		long past = midnight(-3);
		pastSet(past, 1, 4, 50f, 10);
		WorkoutController days = openDays();
		// Before picking, today is the shown date and day 1 has no result on it, so its row shows
		// play.
		assertEquals(R.drawable.ic_play, imageRes(row(days, R.id.listViewTrainingDays, 0), R.id.button_left_icon));

		pickDate(days, past);

		assertEquals(dateCaption(past), text(screen(days), R.id.select_training_day_caption));
		// After the switch, the mark follows the picked date, where day 1 has a result.
		assertEquals(R.drawable.checkbox_on, imageRes(row(days, R.id.listViewTrainingDays, 0), R.id.button_left_icon));
		WorkoutStartList list = startDay(days, 1);
		Bundle sent = list.getIntent().getExtras();
		assertEquals(past, sent.getLong("TODAY"));
		// EDITING is sent as the string "1" for a date other than today; the today case further
		// down checks that the key is absent.
		assertEquals("1", sent.getString("EDITING"));

		// A set of another day goes under the date's one record, with that day beside the first.
		tap(list, R.string.start_workout);
		addSet(open(list, WorkoutInput.class).get(), "100", "5");
		// Exactly one stat row exists for the date, so the new set did not open a second record.
		assertEquals(1, count("select * from stat where checkpoint=?", past));
		assertEquals(1, count("select * from stat_days join stat on stat._id=stat_id where checkpoint=? and day_id=2", past));
	}

	@Test
	public void startingADayOpensItsExercisesAndAnEmptyDayClosesWithAToast() {
		// Adds a fourth day with no exercises, which is row index 3.
		day("Rest");
		// A running timer is seeded so the test can check that starting a real day resets it.
		gymBook().edit().putBoolean("TIMER_ACTIVE", true).putLong("TIMER_CURRENT", 50).commit();
		WorkoutController days = openDays();
		row(days, R.id.listViewTrainingDays, 3).findViewById(R.id.button_start_workout).performClick();
		idle();
		assertEquals(str(R.string.no_exercises_in_day), ShadowToast.getTextOfLatestToast());
		assertTrue(days.isFinishing());
		// The day screen finishes even though no exercise list starts for the empty day.
		assertNull(shadowOf(days).getNextStartedActivity());

		// The screen is opened again because the previous one is finishing.
		days = openDays();
		WorkoutStartList list = startDay(days, 0);
		assertTrue(days.isFinishing());
		assertFalse(gymBook().getBoolean("TIMER_ACTIVE", true));
		// Starting a day turns the timer off and sets TIMER_CURRENT to -1.
		assertEquals(-1, gymBook().getLong("TIMER_CURRENT", 0));
		Bundle sent = list.getIntent().getExtras();
		assertEquals(1, sent.getInt("DAY_ID"));
		assertEquals(0, sent.getInt("INDEX"));
		// Exercise 4 is at index 0 of day 1, with exercise 5 next; progress reads 1 of 5 rows.
		assertEquals(4, sent.getInt("EXERCISE_ID"));
		assertEquals(3, sent.getInt("EXERCISE_MEASURE"));
		assertEquals(str(R.string.bent_over_barbell_row), sent.getString("TITLE"));
		assertEquals(str(R.string.pullups), sent.getString("TITLE_NEXT"));
		assertEquals(5, sent.getInt("ID_NEXT"));
		assertEquals(1, sent.getInt("CURRENT_PROGRESS"));
		assertEquals(5, sent.getInt("TOTAL_PROGRESS"));
		assertEquals(180, sent.getInt("TIMER_SEC"));
		assertEquals(midnight(0), sent.getLong("TODAY"));
		assertFalse(sent.containsKey("EDITING"));
	}

	/** Item ids of the exercise list's context menu (WorkoutStartList ID_REPLACE, ID_EDIT). */
	private static final int REPLACE = 5, EDIT = 1;

	/** A long press on row position of the exercise list, then the context menu item id. */
	private void contextItem(WorkoutStartList list, int position, int itemId) {
		ListView lv = (ListView) list.findViewById(R.id.workoutStartListView);
		// The long-click listener is called directly with the row view and position, the same as a
		// long press; it must come before the menu item so the item acts on that row.
		lv.getOnItemLongClickListener().onItemLongClick(lv, row(list, R.id.workoutStartListView, position), position, 0);
		list.onContextItemSelected(new RoboMenuItem(itemId));
		idle();
	}

	@Test
	public void exerciseListNumbersTheRowsAndARecycledRowShowsItsComment() {
		// Clears exercise 4's comment, so row 0 should hide its second line.
		sql("update excersizes set comment='' where _id=4");
		WorkoutStartList list = startDay(openDays(), 0);
		ListView lv = (ListView) list.findViewById(R.id.workoutStartListView);
		assertEquals(5, lv.getCount());
		assertEquals(str(R.string.exercises_list), text(screen(list), R.id.view_caption));
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("1. " + str(R.string.bent_over_barbell_row), text(row, R.id.simpleList2ItemsText1));
		assertEquals(View.GONE, row.findViewById(R.id.simpleList2ItemsText2).getVisibility());
		// The list hands the same row view back for the next exercise, which has a comment.
		row = lv.getAdapter().getView(1, row, lv);
		assertEquals("2. " + str(R.string.pullups), text(row, R.id.simpleList2ItemsText1));
		assertEquals("3x8-10", text(row, R.id.simpleList2ItemsText2));
		// Reusing the view from row 0, whose comment line was GONE, must set it back to VISIBLE,
		// or a recycled row would lose its comment.
		assertEquals(View.VISIBLE, row.findViewById(R.id.simpleList2ItemsText2).getVisibility());

		tap(list, R.string.back_title);
		assertTrue(list.isFinishing());
		// Back starts the day screen again, with the list's date sent as CUSTOM_TODAY.
		assertEquals(midnight(0), follow(list, WorkoutController.class).getIntent().getLongExtra("CUSTOM_TODAY", 0));
	}

	@Test
	public void replacingAnExerciseHoldsForThatDateOnly() {
		WorkoutStartList list = startDay(openDays(), 0);
		contextItem(list, 1, REPLACE);
		// The request is peeked here, because deliver must later return the picker's result
		// against this intent.
		Intent request = shadowOf(list).peekNextStartedActivityForResult().intent;
		SelectExercise select = follow(list, SelectExercise.class);
		type(screen(select), R.id.selectExercisesFind, str(R.string.deadlift));
		ListView found = (ListView) select.findViewById(R.id.listViewSelectExercises);
		// Picks the first match for the deadlift search as the replacement for row 1.
		found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
		deliver(list, select, request);

		String stat = one("select _id from stat where checkpoint=?", midnight(0));
		// The replacement is stored against today's stat row, day 1 and position 1, so it only
		// applies to this date; exercise 3 takes that slot.
		assertEquals("3", one("select exercise_id from exercises_replaces where stat_id=? and day_id=1 and exercise_position=1", stat));
		assertEquals("2. " + str(R.string.deadlift), text(row(list, R.id.workoutStartListView, 1), R.id.simpleList2ItemsText1));
		tap(list, R.string.start_workout);
		// The started input screen gets the replaced list: 3 stands in slot 1 in place of the
		// day's own exercise.
		assertEquals("[4, 3, 6, 7, 8]", follow(list, WorkoutInput.class).getIntent().getExtras()
				.getIntegerArrayList("exercises_ids").toString());

		// Yesterday keeps the day's own exercise.
		WorkoutController days = openDays();
		// Yesterday has no replacement row, so the list there shows pull-ups again.
		pickDate(days, midnight(-1));
		list = startDay(days, 0);
		assertEquals("2. " + str(R.string.pullups), text(row(list, R.id.workoutStartListView, 1), R.id.simpleList2ItemsText1));
	}

	@Test
	public void editingAnExerciseFromTheListShowsTheNewTitle() {
		WorkoutStartList list = startDay(openDays(), 0);
		contextItem(list, 0, EDIT);
		Intent request = shadowOf(list).peekNextStartedActivityForResult().intent;
		// The edit request carries the id of the exercise in row 0, 4.
		assertEquals(4, request.getIntExtra("ID", 0));
		EditExerciseItem edit = follow(list, EditExerciseItem.class);
		type(screen(edit), R.id.editExerciseTitle, "Pendlay row");
		edit.findViewById(R.id.btn_ok).performClick();
		idle();
		deliver(list, edit, request);
		assertEquals("Pendlay row", one("select title from excersizes where _id=4"));
		// On return, the list reloads and shows the new title with its row number.
		assertEquals("1. Pendlay row", text(row(list, R.id.workoutStartListView, 0), R.id.simpleList2ItemsText1));
	}

	@Test
	public void editingTheDayOpensItsEditorAndTheListFollowsOnReturn() {
		// The controller is kept so backTo can resume this list after the editor closes.
		ActivityController<WorkoutStartList> ctl = startDayCtl(openDays(), 1);
		WorkoutStartList list = ctl.get();
		tap(list, R.string.edit_training_day);
		Intent request = shadowOf(list).peekNextStartedActivityForResult().intent;
		assertEquals(str(R.string.legs), request.getStringExtra("TITLE"));
		assertEquals(2, request.getIntExtra("ID", 0));
		// Row 1 of the default cycle is day 2, Legs, sent with its id and its number.
		assertEquals(2, request.getIntExtra("DAY_NUMBER", 0));
		EditTrainingDay editor = follow(list, EditTrainingDay.class);
		// The editor adds an exercise in front, then Back.
		sql("update days_exercises set order_pos=order_pos+1 where day_id=2");
		insert("days_exercises", "day_id", 2, "exer_id", 2, "order_pos", 0);
		editor.onBackPressed();
		// Returning through the list's lifecycle makes it reread the day, so the inserted row
		// appears first.
		backTo(ctl, editor, request);

		// Five exercises plus the added squat give 6 rows, and the next workout's TOTAL_PROGRESS
		// follows this count.
		assertEquals(6, ((ListView) list.findViewById(R.id.workoutStartListView)).getCount());
		assertEquals("1. " + str(R.string.squat), text(row(list, R.id.workoutStartListView, 0), R.id.simpleList2ItemsText1));
		tap(list, R.string.start_workout);
		Bundle sent = follow(list, WorkoutInput.class).getIntent().getExtras();
		assertEquals(str(R.string.squat), sent.getString("TITLE"));
		assertEquals(6, sent.getInt("TOTAL_PROGRESS"));
	}

	/** Taps the planning icon of row position: the planning screen of that exercise. */
	private ActivityController<PlanningSets> planning(WorkoutStartList list, int position) {
		View row = row(list, R.id.workoutStartListView, position);
		((ViewGroup) row.findViewById(R.id.simpleList2RightLayout)).getChildAt(0).performClick();
		idle();
		return open(list, PlanningSets.class);
	}

	private EditText field(Activity a, int id) {
		return (EditText) a.findViewById(id);
	}

	@Test
	public void planningSetsSavesRmSetsAndSupersetAndShrinkingDeletesSets() {
		WorkoutStartList list = startDay(openDays(), 0);
		ActivityController<PlanningSets> ctl = planning(list, 0);
		PlanningSets p = ctl.get();
		Bundle sent = p.getIntent().getExtras();
		assertEquals(4, sent.getInt("EXERCISE_ID"));
		assertEquals(0, sent.getInt("EXERCISE_ORDER"));
		assertEquals(1, sent.getInt("DAY_ID"));
		assertEquals(str(R.string.bent_over_barbell_row), text(screen(p), R.id.planningSetsExerciseTitle));
		// RM starts at 0 for exercise 4 of day 1.
		assertEquals("0", field(p, R.id.planningSetsRm).getText().toString());

		field(p, R.id.planningSetsRm).setText("99");
		// The DONE action commits the typed 99; the plus button at index 0 then raises it by one
		// to 100.
		field(p, R.id.planningSetsRm).onEditorAction(EditorInfo.IME_ACTION_DONE);
		tap(p, R.string.btn_plus, 0);
		assertEquals("100", field(p, R.id.planningSetsRm).getText().toString());
		field(p, R.id.planningSetsCount).setText("3");
		field(p, R.id.planningSetsCount).onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Set count 3 builds three table rows; fields of set i use ids 100+i for percent, 200+i
		// for weight and 300+i for repeats.
		assertEquals(3, ((ViewGroup) p.findViewById(R.id.planningSetsTable)).getChildCount());
		// Set 1 by percent of RM, set 2 by weight.
		field(p, 100).setText("75");
		field(p, 100).onEditorAction(EditorInfo.IME_ACTION_DONE);
		// 75 percent of an RM of 100 fills the weight field with 75.
		assertEquals("75", field(p, 200).getText().toString());
		field(p, 300).setText("8");
		// Focus on the weight field, so typing there fills the percent: 90 of 100 gives 90.
		field(p, 201).requestFocus();
		field(p, 201).setText("90");
		assertEquals("90", field(p, 101).getText().toString());
		field(p, 301).setText("6");
		// The minus button at index 1 lowers the count from 3 to 2 rows.
		tap(p, R.string.btn_minus, 1);
		assertEquals(2, ((ViewGroup) p.findViewById(R.id.planningSetsTable)).getChildCount());
		((CheckBox) p.findViewById(R.id.cb_planning_sets_superset)).setChecked(true);
		// Pausing and stopping the screen writes RM, the superset flag and the planned sets, which
		// the queries below read back.
		ctl.pause().stop();

		assertEquals(100f, Float.parseFloat(one("select rm from excersizes where _id=4")), 0f);
		assertEquals("1", one("select is_superset from days_exercises where day_id=1 and order_pos=0"));
		// Sets are read in insert order, joined as weight, weight_extra and repeats with a bar
		// between sets.
		assertEquals("75.0 75.0 8|90.0 90.0 6", one("select group_concat(weight||' '||weight_extra||' '||repeats, '|') from "
				+ "(select * from results_extra_planning where day_id=1 and excer_id=4 and exercise_order=0 order by _id)"));

		p = planning(list, 0).get();
		assertEquals("2", field(p, R.id.planningSetsCount).getText().toString());
		// Reopening restores 2 sets, with set 2's percent back at 90.
		assertEquals("90", field(p, 101).getText().toString());
		assertTrue(((CheckBox) p.findViewById(R.id.cb_planning_sets_superset)).isChecked());
		((ViewGroup) field(p, R.id.planningSetsRm).getParent()).getChildAt(3).performClick();
		follow(p, CalcRm.class);
		field(p, R.id.planningSetsCount).setText("1");
		field(p, R.id.planningSetsCount).onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Lowering the count to 1 deletes the extra planned row at once, before the screen stops.
		assertEquals(1, count("select * from results_extra_planning where day_id=1"));
		// With a decimal comma (German), a planned 90.05 comes back as it is.
		Locale was = Locale.getDefault();
		try {
			// The app's lang preference is set to German, so numbers are formatted with a decimal
			// comma.
			android.preference.PreferenceManager.getDefaultSharedPreferences(p).edit().putString("lang", "de").commit();
			sql("update results_extra_planning set weight_extra=90.05 where day_id=1");
			assertEquals("90.05", field(planning(list, 0).get(), 200).getText().toString());
		} finally {
			// The default locale is put back even if the assertion fails, so later tests keep
			// their formats.
			Locale.setDefault(was);
		}

		// Pull-ups count repeats: no RM and no set rows, only the superset flag.
		p = planning(list, 1).get();
		// Pull-ups are sent with measure 0; with that measure the RM field and the set header are
		// hidden.
		assertEquals(0, p.getIntent().getIntExtra("EXERCISE_MEASURE", -1));
		assertFalse(p.findViewById(R.id.planningSetsRm).isShown());
		assertFalse(p.findViewById(R.id.planning_sets_header_lay).isShown());
		assertTrue(p.findViewById(R.id.cb_planning_sets_superset).isShown());
	}

	@Test
	public void selectExerciseFiltersAndAddsANewOne() {
		WorkoutStartList list = startDay(openDays(), 0);
		contextItem(list, 0, REPLACE);
		SelectExercise select = follow(list, SelectExercise.class);
		ListView found = (ListView) select.findViewById(R.id.listViewSelectExercises);
		// With no filter, every exercise in the table is listed.
		assertEquals(count("select * from excersizes"), found.getCount());
		type(screen(select), R.id.selectExercisesFind, "BENCH");
		// The upper-case search matches the same rows as the lower-case LIKE, so the filter
		// ignores case; more than one bench exercise matches.
		assertEquals(count("select * from excersizes where title like '%bench%'"), found.getAdapter().getCount());
		assertTrue(found.getAdapter().getCount() > 1);

		tap(select, R.string.add_new_exercise);
		Intent request = shadowOf(select).peekNextStartedActivityForResult().intent;
		// ID -1 asks the editor for a new exercise rather than an existing one.
		assertEquals(-1, request.getIntExtra("ID", 0));
		EditExerciseItem edit = follow(select, EditExerciseItem.class);
		type(screen(edit), R.id.editExerciseTitle, "Floor press");
		edit.findViewById(R.id.btn_ok).performClick();
		idle();
		deliver(select, edit, request);
		// The new title is put into the search box, which narrows the list to that one exercise.
		assertEquals("Floor press", text(screen(select), R.id.selectExercisesFind));
		assertEquals(1, found.getAdapter().getCount());
		found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
		assertTrue(select.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
		// The result returns the new exercise's id under excer_id.
		assertEquals(one("select _id from excersizes where title='Floor press'"),
				String.valueOf(shadowOf(select).getResultIntent().getIntExtra("excer_id", 0)));
	}

	/** History → table → new: the checkpoint editor for today. */
	private EditStatActivity checkpointEditor() {
		MainMenu menu = startApp();
		// Steps through the main menu by the history and history_table keys.
		press(menu, "history", "history_table");
		GymStatActivity table = follow(menu, GymStatActivity.class);
		table.findViewById(R.id.btn_new).performClick();
		idle();
		return follow(table, EditStatActivity.class);
	}

	@Test
	public void removeWorkoutDeletesOneDayOfTheDate() {
		long today = midnight(0);
		pastSet(today, 1, 4, 50f, 10);
		pastSet(today, 2, 9, 80f, 5);
		EditStatActivity edit = checkpointEditor();
		// The delete-workout menu item opens the day picker for the checkpoint of today.
		edit.onOptionsItemSelected(menuItem(edit, R.string.delete_workout));
		idle();
		RemoveWorkout remove = follow(edit, RemoveWorkout.class);
		assertEquals(today, remove.getIntent().getLongExtra("CHECKPOINT", 0));

		ListView days = (ListView) remove.findViewById(R.id.remove_workout_listview);
		// Two days have results on the date, so both are listed, day 1 first.
		assertEquals(2, days.getCount());
		assertEquals(str(R.string.chest_and_back), text(days.getAdapter().getView(0, null, days), R.id.exercise_item_title));
		days.performItemClick(days.getAdapter().getView(0, null, days), 0, 0);
		idle();
		// The removal only happens after the positive button of the confirm dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, count("select * from results_extra where day_id=1"));
		assertEquals(0, count("select * from stat_days where day_id=1"));
		assertEquals(1, count("select * from results_extra where day_id=2"));
		// Only the picked day's results and stat_days link are removed; day 2 keeps its rows.
		assertEquals(1, count("select * from stat_days where day_id=2"));
		assertEquals(str(R.string.workout_removed), ShadowToast.getTextOfLatestToast());
		assertTrue(remove.isFinishing());
	}

	@Test
	public void yearKeypadEditsTheFocusedYearField() {
		EditStatActivity edit = checkpointEditor();
		EditText year = field(edit, R.id.edt_year);
		String thisYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
		assertEquals(thisYear, year.getText().toString());
		edit.findViewById(R.id.simple_key1).performClick();
		// Keypad clicks change nothing while the year field has no focus.
		assertEquals("unfocused: no change", thisYear, year.getText().toString());

		year.requestFocus();
		// Caret at the end, so backspace drops the last of the four digits.
		year.setSelection(4);
		edit.findViewById(R.id.simple_key_backspace).performClick();
		assertEquals(thisYear.substring(0, 3), year.getText().toString());
		edit.findViewById(R.id.simple_key_clear).performClick();
		assertEquals("", year.getText().toString());
		// After clear, keys 1, 8 and 7 give 187 with the caret at the end.
		for (int id : new int[] {R.id.simple_key1, R.id.simple_key8, R.id.simple_key7}) edit.findViewById(id).performClick();
		year.setSelection(1);
		// With the caret after 1, key 9 inserts there: 1|87 becomes 1987 and the caret moves to 2.
		edit.findViewById(R.id.simple_key9).performClick();
		assertEquals("1987", year.getText().toString());
		assertEquals(2, year.getSelectionStart());
		year.setSelection(1, 3);
		// Selection 1 to 3 covers 98, and key 0 replaces it: 1987 becomes 107, with the caret
		// after the 0.
		edit.findViewById(R.id.simple_key0).performClick();
		assertEquals("107", year.getText().toString());
		// Key 6 at caret 2 gives 1067.
		edit.findViewById(R.id.simple_key6).performClick();
		// A fifth digit at the end shows, and the next key follows it.
		year.setSelection(4);
		edit.findViewById(R.id.simple_key5).performClick();
		edit.findViewById(R.id.simple_key3).performClick();
		// Caret 4 is at the end of 1067, so 5 makes 10675 and 3 then gives 106753.
		assertEquals("106753", year.getText().toString());
	}
}
