/*
 * Drives a training day's program screen and the exercise list and form through the UI under
 * Robolectric, checking both what they show and the rows left in days_exercises, excersizes and
 * related tables. Most day tests reach day 1 of the current cycle through day1, then add, replace,
 * move, remove or plan exercises with help from SelectExercise, the exercise form and the guide,
 * and read the stored order back through dayRows as id@position. The exercise tests open Settings
 * › exercises and cover the list, the form's defaults and fields, removal with its confirmation,
 * the two-step wipe and the help link into the guide. Rows needed beyond the seeded data are
 * written through db() before startApp.
 */
package com.rk.gymstat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** A day's program (EditTrainingDay) and the exercise list and form (EditExercises, EditExerciseItem). */
public class SettingsExerciseTest extends SettingsTestBase {

	/**
	 * Day 1's five exercises as the list shows them, numbered from 1; their stored ids are 4 to 8
	 * at positions 0 to 4.
	 */
	private static final List<String> DAY_1 = Arrays.asList("1) Bent-over barbell row", "2) Pull-ups",
			"3) Incline barbell bench press (medium grip)", "4) Dumbbell bench press", "5) Bent-arm dumbbell pullover");

	/** Settings › training days (the current cycle) › day 1. */
	private EditTrainingDay day1(MainMenu menu) {
		// Opens the training-days editor for the current cycle, checks that its first day is Chest
		// and back, and opens that day.
		press(menu, "settings", "training-prog");
		ActivityController<TrainingDaysEditor> editor = open(menu, TrainingDaysEditor.class);
		ListView days = (ListView) editor.get().findViewById(R.id.listViewTrainingDays);
		assertEquals("Day 1. Chest and back", rows(days, R.id.exercise_item_title).get(0));
		tapRow(days, 0);
		EditTrainingDay day = follow(editor.get(), EditTrainingDay.class);
		assertEquals("Chest and back", text(day, R.id.edit_day_title));
		return day;
	}

	private ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.listViewExercises);
	}

	private List<String> titles(EditTrainingDay day) {
		return rows(list(day), R.id.exercise_item_title);
	}

	/**
	 * Reads day 1's rows as exer_id@order_pos, by position with _id as the tie-break; on the
	 * seeded data it gives 4@0, 5@1, 6@2, 7@3, 8@4.
	 */
	private List<String> dayRows() {
		return query("select exer_id||'@'||order_pos from days_exercises where day_id=1 order by order_pos, _id");
	}

	/** Picks the exercise titled so in SelectExercise and hands it back to the day. */
	private void select(EditTrainingDay day, String title) {
		// Takes the SelectExercise screen the day just started and taps the row with the given
		// title; done then returns the choice to the day.
		SelectExercise select = follow(day, SelectExercise.class);
		ListView l = (ListView) select.findViewById(R.id.listViewSelectExercises);
		tapRow(l, rows(l, R.id.exercise_item_title).indexOf(title));
		done(day, select);
	}

	@Test
	public void renamesTheDayOpenedFromTheWorkoutsDayList() {
		// A second cycle with Pull at index 0, holding exercise 5, and Push at index 1; it is made
		// current below so the workout list shows these days.
		db().execSQL("insert into training_cycle(_id,title,comment) values(2,'PP','')");
		db().execSQL("insert into training_days(_id,title,comment,order_index,cycle_id) values(8,'Pull','',0,2)");
		db().execSQL("insert into training_days(_id,title,comment,order_index,cycle_id) values(9,'Push','',1,2)");
		db().execSQL("insert into days_exercises(day_id,exer_id,order_pos,is_superset) values(8,5,0,0)");
		MainMenu menu = startApp();
		// Set after startApp and before the workout list opens, so that list reads cycle 2.
		menu.getSharedPreferences("gym-book", 0).edit().putInt("current-cycle-id", 2).commit();
		press(menu, "start");
		WorkoutController days = follow(menu, WorkoutController.class);
		row((ListView) days.findViewById(R.id.listViewTrainingDays), 0).findViewById(R.id.button_start_workout).performClick();
		WorkoutStartList start = follow(days, WorkoutStartList.class);
		clickText(start, R.string.edit_training_day);
		ActivityController<EditTrainingDay> day = open(start, EditTrainingDay.class);
		// A day reached from a workout is captioned by its number, and its title is shown in the
		// edit field.
		assertEquals("Day 1", text(day.get(), R.id.view_caption));
		assertEquals("Pull", text(day.get(), R.id.edit_day_title));
		type(day.get(), R.id.edit_day_title, "Pull-ups day");
		// Back alone stores the new title, and Push keeps its own.
		back(day);
		assertEquals(Arrays.asList("Pull-ups day", "Push"), query("select title from training_days where cycle_id=2 order by order_index"));
	}

	@Test
	public void addsExerciseFromTheList() {
		EditTrainingDay day = day1(startApp());
		assertEquals(DAY_1, titles(day));
		click(day, R.id.btn_add_exercise);
		select(day, "Squat");
		assertEquals("6) Squat", titles(day).get(5));
		// The picked Squat, id 2, is appended after the five existing rows at order_pos 5.
		assertEquals("2@5", dayRows().get(5));
	}

	@Test
	public void addsNewExerciseMadeInTheForm() {
		EditTrainingDay day = day1(startApp());
		clickText(day, R.string.add_new_exercise);
		EditExerciseItem form = follow(day, EditExerciseItem.class);
		// An ID of -1 marks the form as one for a new exercise.
		assertEquals(-1, form.getIntent().getIntExtra("ID", 0));
		type(form, R.id.editExerciseTitle, "Cable fly");
		click(form, R.id.btn_ok);
		done(day, form);
		int fly = number("select _id from excersizes where title='Cable fly'");
		assertEquals("6) Cable fly", titles(day).get(5));
		// The saved exercise is appended at position 5 under its new id.
		assertEquals(fly + "@5", dayRows().get(5));
	}

	/** Picks the guide's first exercise (Bench press) in select mode. */
	private void pickFromGuide(EditTrainingDay day) {
		ExercisesGuide guide = follow(day, ExercisesGuide.class);
		// The day opens the guide with SELECT_MODE set.
		assertTrue(guide.getIntent().getBooleanExtra("SELECT_MODE", false));
		ExpandableListView groups = (ExpandableListView) guide.findViewById(R.id.listViewGuideExercises);
		groups.expandGroup(0);
		// With group 0 expanded, flat position 0 is the group header and position 1 its first
		// child.
		groups.performItemClick(null, 1, 0);
		done(day, guide);
	}

	@Test
	public void addsExerciseFromTheGuideReusingOneOfTheSameTitle() {
		EditTrainingDay day = day1(startApp());
		clickText(day, R.string.add_exercise_from_guid);
		pickFromGuide(day);
		assertEquals("6) Bench press", titles(day).get(5));
		// The guide's Bench press matches exercise 1 by title, so that row is reused: the day
		// points at id 1 and the table stays at 20 exercises.
		assertEquals("1@5", dayRows().get(5));
		assertEquals(20, number("select count(*) from excersizes"));
	}

	@Test
	public void replaceTakesTheRowsPlace() {
		EditTrainingDay day = day1(startApp());
		contextMenu(day, list(day), 1, R.string.menu_change);
		select(day, "Squat");
		assertEquals("2) Squat", titles(day).get(1));
		// The replacement keeps the replaced row's place: Pull-ups (5) at position 1 becomes Squat
		// (2) and the other rows are untouched.
		assertEquals(Arrays.asList("4@0", "2@1", "6@2", "7@3", "8@4"), dayRows());
	}

	@Test
	public void cancelledReplaceLeavesNewAndGuideExercisesToBeAdded() {
		EditTrainingDay day = day1(startApp());
		contextMenu(day, list(day), 1, R.string.menu_change);
		SelectExercise select = follow(day, SelectExercise.class);
		// Backing out of the picker cancels the replace.
		select.onBackPressed();
		done(day, select);
		clickText(day, R.string.add_new_exercise);
		EditExerciseItem form = follow(day, EditExerciseItem.class);
		type(form, R.id.editExerciseTitle, "Cable fly");
		click(form, R.id.btn_ok);
		done(day, form);
		// Row 1 is still Pull-ups, so the later new exercise was appended as row 6 rather than
		// replacing it.
		assertEquals("2) Pull-ups", titles(day).get(1));
		assertEquals("6) Cable fly", titles(day).get(5));

		contextMenu(day, list(day), 2, R.string.menu_change);
		select = follow(day, SelectExercise.class);
		select.onBackPressed();
		done(day, select);
		clickText(day, R.string.add_exercise_from_guid);
		pickFromGuide(day);
		// The same holds for the guide: after the cancelled replace of row 2 the pick is appended
		// as a seventh row and row 3 keeps its title.
		assertEquals(7, titles(day).size());
		assertEquals("3) Incline barbell bench press (medium grip)", titles(day).get(2));
		assertEquals("7) Bench press", titles(day).get(6));
	}

	@Test
	public void editOpensTheExerciseFormAndShowsTheNewTitle() {
		EditTrainingDay day = day1(startApp());
		contextMenu(day, list(day), 0, R.string.edit);
		EditExerciseItem form = follow(day, EditExerciseItem.class);
		// Editing row 0 opens the form with that exercise's id, 4.
		assertEquals(4, form.getIntent().getIntExtra("ID", 0));
		type(form, R.id.editExerciseTitle, "Pendlay row");
		click(form, R.id.btn_ok);
		done(day, form);
		assertEquals("1) Pendlay row", titles(day).get(0));
	}

	@Test
	public void planOpensPlanningSetsWithTheExercisesOccurrence() {
		// A second Pull-ups (5) at position 5, so the day holds exercise 5 twice.
		db().execSQL("insert into days_exercises(day_id,exer_id,order_pos,is_superset) values(1,5,5,0)");
		EditTrainingDay day = day1(startApp());
		tapRow(list(day), 5);
		Intent plan = shadowOf(day).getNextStartedActivity();
		assertEquals(PlanningSets.class.getName(), plan.getComponent().getClassName());
		assertEquals(5, plan.getIntExtra("EXERCISE_ID", 0));
		// EXERCISE_ORDER counts earlier rows of the same exercise: the row at position 5 is
		// Pull-ups' second occurrence, so 1, and the row at position 1 below is its first, so 0.
		assertEquals(1, plan.getIntExtra("EXERCISE_ORDER", -1));
		assertEquals(1, plan.getIntExtra("DAY_ID", 0));
		assertEquals((int) StatDBHelper.EXCER_MEASURE_REPEATS, plan.getIntExtra("EXERCISE_MEASURE", -1));
		contextMenu(day, list(day), 1, R.string.planning_sets);
		plan = shadowOf(day).getNextStartedActivity();
		assertEquals(0, plan.getIntExtra("EXERCISE_ORDER", -1));
		assertEquals(5, plan.getIntExtra("EXERCISE_ID", 0));
	}

	@Test
	public void arrowsSwapNeighboursAndStopAtTheEnds() {
		EditTrainingDay day = day1(startApp());
		// The edit icon moves a row up: row 1 (5) swaps with row 0 (4).
		row(list(day), 1).findViewById(R.id.edit_exercise_button).performClick();
		assertEquals(Arrays.asList("5@0", "4@1", "6@2", "7@3", "8@4"), dayRows());
		// The remove icon moves a row down: row 2 (6) swaps with row 3 (7).
		row(list(day), 2).findViewById(R.id.remove_exercise_button).performClick();
		assertEquals(Arrays.asList("5@0", "4@1", "7@2", "6@3", "8@4"), dayRows());
		// Moving the first row up and the last row down changes nothing.
		row(list(day), 0).findViewById(R.id.edit_exercise_button).performClick();
		row(list(day), 4).findViewById(R.id.remove_exercise_button).performClick();
		assertEquals(Arrays.asList("5@0", "4@1", "7@2", "6@3", "8@4"), dayRows());
		assertEquals("1) Pull-ups", titles(day).get(0));
	}

	@Test
	public void removeDeletesOnlyThatRow() {
		EditTrainingDay day = day1(startApp());
		contextMenu(day, list(day), 2, R.string.menu_norm_remove);
		// Only position 2 goes; the other rows keep their positions, leaving a gap at 2.
		assertEquals(Arrays.asList("4@0", "5@1", "7@3", "8@4"), dayRows());
		// The list numbers rows by place, so the exercise stored at position 3 is shown as 3).
		assertEquals("3) Dumbbell bench press", titles(day).get(2));
		// The exercise itself stays in excersizes.
		assertEquals(20, number("select count(*) from excersizes"));
	}

	// ---- Settings › exercises

	private EditExercises exercises(MainMenu menu) {
		press(menu, "settings", "exercises");
		return follow(menu, EditExercises.class);
	}

	private ListView list(EditExercises ex) {
		return (ListView) ex.findViewById(R.id.listViewEditExercises);
	}

	@Test
	public void listsExercisesByTitleWithRemoveIcons() {
		EditExercises ex = exercises(startApp());
		assertEquals("Exercises", text(ex, R.id.view_caption));
		List<String> titles = rows(list(ex), R.id.exercise_item_title);
		assertEquals(20, titles.size());
		// All 20 exercises are listed, in the same order as an SQL order by title.
		assertEquals(query("select title from excersizes order by title"), titles);
		assertEquals(View.VISIBLE, row(list(ex), 0).findViewById(R.id.remove_exercise_button).getVisibility());
		assertEquals(View.GONE, row(list(ex), 0).findViewById(R.id.edit_exercise_button).getVisibility());
		// Rows here show only the remove icon, and the left button that serves as import on the
		// cycle screen is hidden.
		assertEquals(View.GONE, ex.findViewById(R.id.btn_edit_excer_left).getVisibility());
	}

	@Test
	public void newExerciseStartsWithDefaultsAndNeedsATitle() {
		EditExercises ex = exercises(startApp());
		click(ex, R.id.btn_new_exercise);
		EditExerciseItem form = follow(ex, EditExerciseItem.class);
		assertEquals("New exercise", text(form, R.id.view_caption));
		// The help icon is hidden for a new exercise.
		assertEquals(View.GONE, form.findViewById(R.id.edit_exercise_item_Help).getVisibility());
		// Defaults are the weight measure, a 3:0 rest timer, and the after-exercise timer off with
		// its fields disabled.
		assertTrue(((RadioButton) form.findViewById(R.id.option_weight)).isChecked());
		assertEquals("3:0", text(form, R.id.editExerciseTimerMin) + ":" + text(form, R.id.editExerciseTimerSec));
		assertFalse(((CheckBox) form.findViewById(R.id.cbTimerAfterExercise)).isChecked());
		assertFalse(form.findViewById(R.id.editExerciseTimerAfterMin).isEnabled());

		click(form, R.id.btn_ok);
		// Without a title the form refuses with a toast, stays open and stores nothing.
		assertEquals(form.getString(R.string.enter_exercise_title), ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
		assertEquals(20, number("select count(*) from excersizes"));
		type(form, R.id.editExerciseTitle, "Farmer walk");
		click(form, R.id.btn_ok);
		assertTrue(form.isFinishing());
		done(ex, form);
		// Stored as measure 3 for weight, 180 seconds for the 3:0 timer, no after-timer, not
		// one-handed and an empty comment.
		assertEquals(Arrays.asList("3|180|0|0|"), query("select measure||'|'||timer_sec||'|'||timer_after_sec||'|'"
				+ "||one_hane_exercise||'|'||comment from excersizes where title='Farmer walk'"));
		assertTrue(rows(list(ex), R.id.exercise_item_title).contains("Farmer walk"));
	}

	/** Opens the form of the exercise titled so from the list. */
	private EditExerciseItem form(EditExercises ex, String title) {
		// Taps the row whose title matches; indexOf gives -1 if the title is not listed.
		tapRow(list(ex), rows(list(ex), R.id.exercise_item_title).indexOf(title));
		return follow(ex, EditExerciseItem.class);
	}

	@Test
	public void editShowsStoredFieldsAndSavesEachOne() {
		// Seeds non-default values on Squat so each field's display can be checked: 185 seconds
		// shows as 3:5 and 90 as 1:30.
		db().execSQL("update excersizes set timer_sec=185, timer_after_sec=90, one_hane_exercise=1, comment='slow' where title='Squat'");
		EditExercises ex = exercises(startApp());
		EditExerciseItem form = form(ex, "Squat");
		assertEquals("Exercise", text(form, R.id.view_caption));
		assertEquals("Squat", text(form, R.id.editExerciseTitle));
		assertEquals("3:5", text(form, R.id.editExerciseTimerMin) + ":" + text(form, R.id.editExerciseTimerSec));
		assertTrue(((CheckBox) form.findViewById(R.id.cbTimerAfterExercise)).isChecked());
		assertEquals("1:30", text(form, R.id.editExerciseTimerAfterMin) + ":" + text(form, R.id.editExerciseTimerAfterSec));
		assertTrue(((CheckBox) form.findViewById(R.id.editExerciseItem_oneHandExercise)).isChecked());
		assertEquals("slow", text(form, R.id.editExerciseComment));

		type(form, R.id.editExerciseTitle, "Front squat");
		// Repeats stores measure code 0, the 1:15 timer is stored as 75 seconds, and the one-hand
		// box is clicked off from its seeded on.
		click(form, R.id.option_repeats);
		type(form, R.id.editExerciseTimerMin, "1");
		type(form, R.id.editExerciseTimerSec, "15");
		click(form, R.id.editExerciseItem_oneHandExercise);
		type(form, R.id.editExerciseComment, "deep");
		click(form, R.id.btn_ok);
		done(ex, form);
		// The after-exercise timer was left alone, so its 90 seconds survive.
		assertEquals(Arrays.asList("0|75|90|0|deep"), query("select measure||'|'||timer_sec||'|'||timer_after_sec||'|'"
				+ "||one_hane_exercise||'|'||comment from excersizes where title='Front squat'"));

		form = form(ex, "Front squat");
		// Unchecking the after-exercise timer disables its fields and stores 0 for it.
		click(form, R.id.cbTimerAfterExercise);
		assertFalse(form.findViewById(R.id.editExerciseTimerAfterSec).isEnabled());
		click(form, R.id.btn_ok);
		done(ex, form);
		assertEquals(0, number("select timer_after_sec from excersizes where title='Front squat'"));
	}

	@Test
	public void eachMeasureOptionStoresItsCodeAndNoTimerShowsThreeMinutes() {
		// With timer_sec at 0 the form shows the 3:0 default; this is checked only on the first
		// pass, before the form has saved any timer back.
		db().execSQL("update excersizes set timer_sec=0 where title='Squat'");
		EditExercises ex = exercises(startApp());
		int[] options = { R.id.option_repeats, R.id.option_minutes, R.id.option_distance, R.id.option_weight,
				R.id.option_distance_and_time };
		// Each option's index in the array is the code it stores: repeats 0, minutes 1, distance
		// 2, weight 3, distance and time 4.
		for (int code = 0; code < options.length; code++) {
			EditExerciseItem form = form(ex, "Squat");
			if (code == 0) assertEquals("3:0", text(form, R.id.editExerciseTimerMin) + ":" + text(form, R.id.editExerciseTimerSec));
			click(form, options[code]);
			click(form, R.id.btn_ok);
			done(ex, form);
			assertEquals(code, number("select measure from excersizes where title='Squat'"));
		}
		// The distance option's label carries the mi unit.
		assertEquals("Distance mi", text(form(ex, "Squat"), R.id.option_distance));
	}

	@Test
	public void removeAsksThenDeletesTheExerciseWithItsResultsAndDayRows() {
		// Results for exercise 4 in both results tables, to see that the removal deletes them.
		db().execSQL("insert into results(stat_id,excer_id,weight,repeats) values(1,4,80,5)");
		db().execSQL("insert into results_extra(stat_id,excer_id,weight,repeats) values(1,4,80,5)");
		EditExercises ex = exercises(startApp());
		int pos = rows(list(ex), R.id.exercise_item_title).indexOf("Bent-over barbell row");
		row(list(ex), pos).findViewById(R.id.remove_exercise_button).performClick();
		// Answering no keeps all 20 exercises.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(20, rows(list(ex), R.id.exercise_item_title).size());
		contextMenu(ex, list(ex), pos, R.string.menu_norm_remove);
		// The context menu's remove asks with the exercise title as its message.
		assertEquals("Bent-over barbell row", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		yes();
		assertFalse(rows(list(ex), R.id.exercise_item_title).contains("Bent-over barbell row"));
		// One sum covers the exercise row, all results, all extras and exercise 4's day rows; zero
		// means all of them are gone.
		assertEquals(0, number("select (select count(*) from excersizes where _id=4) + (select count(*) from results)"
				+ " + (select count(*) from results_extra) + (select count(*) from days_exercises where exer_id=4)"));
		// 16 day rows remain, so only those of exercise 4 were taken.
		assertEquals(16, number("select count(*) from days_exercises"));
	}

	/** Opens the options menu and picks its "clear" entry. */
	private void clearAll(EditExercises ex) {
		// The screen fills a RoboMenu through onCreateOptionsMenu, and its first item, clear, is
		// then selected by hand.
		RoboMenu menu = new RoboMenu(ex);
		ex.onCreateOptionsMenu(menu);
		assertEquals(ex.getString(R.string.clear), menu.getItem(0).getTitle().toString());
		ex.onOptionsItemSelected(menu.getItem(0));
		idle();
	}

	@Test
	public void wipeNeedsBothConfirmationsAndTheExactWord() {
		// A stat row and a result, so the wipe has more than exercises to clear.
		db().execSQL("insert into stat(checkpoint,self_weight) values(1,80)");
		db().execSQL("insert into results(stat_id,excer_id,weight,repeats) values(1,4,80,5)");
		EditExercises ex = exercises(startApp());
		clearAll(ex);
		// Answering no to the first confirmation stops the wipe.
		answer(DialogInterface.BUTTON_NEGATIVE);
		clearAll(ex);
		yes();
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.input_text_edit)).setText("Delete");
		yes();
		assertEquals(20, number("select count(*) from excersizes"));
		clearAll(ex);
		yes();
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.input_text_edit)).setText("delete");
		yes();
		assertEquals(ex.getString(R.string.all_data_removed), ShadowToast.getTextOfLatestToast());
		assertEquals(0, rows(list(ex), R.id.exercise_item_title).size());
		// Exercises, stat, results and day rows are all emptied.
		assertEquals(0, number("select (select count(*) from excersizes) + (select count(*) from stat) + (select count(*) from results)"
				+ " + (select count(*) from days_exercises)"));
		// The training days themselves survive the wipe.
		assertEquals(3, number("select count(*) from training_days"));
	}

	@Test
	public void helpIconOpensTheGuideEntryOfTheTypedTitle() {
		EditExercises ex = exercises(startApp());
		EditExerciseItem form = form(ex, "Squat");
		assertEquals(View.VISIBLE, form.findViewById(R.id.edit_exercise_item_Help).getVisibility());
		click(form, R.id.edit_exercise_item_Help);
		ExercisesGuide guide = follow(form, ExercisesGuide.class);
		// The guide opens on the entry matching the form's title.
		assertEquals("Squat", text(guide, R.id.textGuideExerTitle));
		// The icon uses the title as typed, not the stored one; an unknown title gives a toast and
		// starts nothing.
		type(form, R.id.editExerciseTitle, "Moon walk");
		click(form, R.id.edit_exercise_item_Help);
		assertEquals(form.getString(R.string.exercise_not_found), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(form).getNextStartedActivity());
	}
}
