/*
 * Drives the Behaviour settings screen through Robolectric and checks each choice twice: as the
 * value stored in the default shared preferences, and as its effect on a screen opened afterwards.
 * behaviour() reaches the screen from the main menu, and choose() taps a setting and picks a row
 * of the list dialog it shows. prefs() reads the same store the screens read. Several tests seed
 * the main database through db() before startApp() so that later screens have data to show. The
 * default locale is saved before each test and restored after it, because language choices are
 * part of what is tested.
 */
package com.rk.gymstat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Settings › behaviour (Preferences): each setting is stored under its key and read by a screen. */
public class SettingsPrefsTest extends SettingsTestBase {

	/**
	 * Holds the JVM default locale as it was before the test, so restoreLocale() can put it back.
	 */
	private Locale locale;

	@Before
	public void keepLocale() {
		// Runs before each test, before any language is picked.
		locale = Locale.getDefault();
	}

	@After
	public void restoreLocale() {
		// A test that picks German or Brazilian Portuguese may leave the default locale changed;
		// restoring it keeps later tests' English texts, such as "lbs" or "3 February 2020",
		// independent of test order.
		Locale.setDefault(locale);
	}

	private SharedPreferences prefs() {
		// This is the store the settings screen writes, so a value set through the UI can be read
		// here at once without reopening anything.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Returns the controller rather than the activity so a test can drive the screen's lifecycle,
	 * as the rounding test does with pause() and resume().
	 */
	private ActivityController<Preferences> behaviour(MainMenu menu) {
		press(menu, "settings", "behavior");
		ActivityController<Preferences> c = open(menu, Preferences.class);
		// The caption check confirms that the two taps reached the Behaviour screen and not
		// another settings page.
		assertEquals("Behaviour", text(c.get(), R.id.view_caption));
		return c;
	}

	/** Taps the setting's value and picks entry which of its list. */
	private void choose(Activity a, int id, int which) {
		click(a, id);
		// Passes which as both position and id, so the dialog's click listener gets the same index
		// either way it reads it.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, which, which);
		// Runs the work the click posted, so the stored value and the updated label are in place
		// before the caller asserts.
		idle();
	}

	@Test
	public void orientationLanguageAndThemeAreStoredAndAppliedByTheNextScreen() {
		MainMenu menu = startApp();
		Preferences p = behaviour(menu).get();
		// Before any choice, orientation shows "automatic".
		assertEquals("automatic", text(p, R.id.preferences_display_orientation));
		choose(p, R.id.preferences_display_orientation, 1);
		assertEquals("portrait", text(p, R.id.preferences_display_orientation));
		choose(p, R.id.preferences_display_lang, 2);
		assertEquals("german", text(p, R.id.preferences_display_lang));
		choose(p, R.id.preferences_display_theme_color, 0);
		assertEquals("white", text(p, R.id.preferences_display_theme_color));
		// Joining the three values with "|" checks all keys in one assert: orientation is stored
		// as the entry index ("1"), language as a code ("de") and theme as a name ("white").
		assertEquals("1|de|white", prefs().getString("display-orientation", "") + "|" + prefs().getString("lang", "")
				+ "|" + prefs().getString("theme-color", ""));

		press(menu, "training-cycle");
		EditCycle cycles = follow(menu, EditCycle.class);
		// The screen opened after the choices asks for portrait, runs with a German configuration
		// and loads the white background resource.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, cycles.getRequestedOrientation());
		assertEquals("de", cycles.getResources().getConfiguration().locale.getLanguage());
		assertEquals(R.drawable.background_white,
				shadowOf(cycles.findViewById(R.id.background_view).getBackground()).getCreatedFromResId());
		// Brazilian Portuguese is a language with a region.
		choose(p, R.id.preferences_display_lang, 7);
		// A fresh EditCycle is opened so it reads the new language; Locale.toString() joins
		// language and region with "_", giving "pt_BR".
		press(menu, "training-cycle");
		assertEquals("pt_BR", follow(menu, EditCycle.class).getResources().getConfiguration().locale.toString());
	}

	@Test
	public void disabledBackgroundLeavesBlackScreensBareAndWhiteOnesPlainWhite() {
		MainMenu menu = startApp();
		Preferences p = behaviour(menu).get();
		CheckBox bg = (CheckBox) p.findViewById(R.id.preferences_tr_disable_bg);
		// The background is enabled by default, so the box starts unchecked.
		assertFalse(bg.isChecked());
		bg.performClick();
		assertTrue(prefs().getBoolean("disable-bg", false));
		press(menu, "exercises");
		// With the default theme and the background disabled, the screen's background view has no
		// drawable at all.
		assertNull(follow(menu, EditExercises.class).findViewById(R.id.background_view).getBackground());
		choose(p, R.id.preferences_display_theme_color, 0);
		press(menu, "exercises");
		ColorDrawable white = (ColorDrawable) follow(menu, EditExercises.class).findViewById(R.id.background_view).getBackground();
		// With the white theme the disabled background becomes a plain colour; 0xffffffff is
		// opaque white in ARGB.
		assertEquals(0xffffffff, white.getColor());
	}

	@Test
	public void unitsAndRoundingAreStoredAndUsedWhenPlanningSets() {
		// Gives exercise 4 a 105 rm, and plans it on day 1 at position 0 with weight 70 and 5
		// repeats.
		db().execSQL("update excersizes set rm=105 where _id=4");
		db().execSQL("insert into results_extra_planning(excer_id,day_id,exercise_order,weight,weight_extra,repeats) values(4,1,0,70,0,5)");
		MainMenu menu = startApp();
		ActivityController<Preferences> c = behaviour(menu);
		Preferences p = c.get();
		// Not chosen yet: the language (English) gives pounds and miles, stored as codes.
		assertEquals("lbs|mi", prefs().getString("weight-unit", "") + "|" + prefs().getString("distance-unit", ""));
		assertEquals("lbs", text(p, R.id.preferences_measure_weight));
		// Entry 0 of the weight list is kg and entry 0 of the distance list is km, as the next
		// assert shows.
		choose(p, R.id.preferences_measure_weight, 0);
		choose(p, R.id.preferences_measure_distance, 0);
		assertEquals("kg|km", prefs().getString("weight-unit", "") + "|" + prefs().getString("distance-unit", ""));
		assertEquals("kg", text(p, R.id.preferences_measure_weight));
		EditText rounding = (EditText) p.findViewById(R.id.preferences_measure_rounding);
		// Rounding starts at "0".
		assertEquals("0", rounding.getText().toString());
		rounding.setText("2.5");
		// The Done action commits the typed value, stored as the float 2.5.
		rounding.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(2.5f, prefs().getFloat("weight-rounding", 0), 0);
		rounding.setText("5");
		// No Done action here: pausing the screen is what stores "5".
		c.pause().resume();
		assertEquals(5f, prefs().getFloat("weight-rounding", 0), 0);
		rounding.setText("2.5kg");
		rounding.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// "2.5kg" is not a number, so neither Done nor pause replaces the stored 5.
		c.pause();
		assertEquals(5f, prefs().getFloat("weight-rounding", 0), 0);

		press(menu, "training-prog");
		TrainingDaysEditor editor = follow(menu, TrainingDaysEditor.class);
		// The first training day, then its first exercise, leads to the planning screen for the
		// seeded row.
		tapRow((ListView) editor.findViewById(R.id.listViewTrainingDays), 0);
		EditTrainingDay day = follow(editor, EditTrainingDay.class);
		tapRow((ListView) day.findViewById(R.id.listViewExercises), 0);
		PlanningSets plan = follow(day, PlanningSets.class);
		assertEquals("Weight, kg", text(plan, R.id.edit_state_exercise_label_kg));
		// 70 % of 105 is 73 (whole numbers), rounded down to a multiple of 5.
		assertEquals("70", ((EditText) plan.findViewById(100)).getText().toString());
		// Both set fields, found by the ids the planning screen gives them, show the same rounded
		// weight.
		assertEquals("70", ((EditText) plan.findViewById(200)).getText().toString());
		clickText(day, R.string.add_new_exercise);
		// A new exercise added from the day screen labels its distance option with the km unit
		// chosen above.
		assertEquals("Distance km", text(follow(day, EditExerciseItem.class), R.id.option_distance));
	}

	/**
	 * Parallel to KEYS: box OPTIONS[i] is stored under KEYS[i]. Both arrays hold ten entries and
	 * must stay the same length and order, because the loop indexes KEYS by the OPTIONS index.
	 */
	private static final int[] OPTIONS = { R.id.preferences_workout_clear_after, R.id.preferences_workout_turnoff_display,
			R.id.preferences_workout_auto_start_timer, R.id.preferences_workout_set_weight_from_prev,
			R.id.preferences_workout_suggest_last_performed, R.id.preferences_workout_show_motivation,
			R.id.preferences_workout_allow_subzero, R.id.preferences_workout_3repeats,
			R.id.preferences_workout_allow_gestures, R.id.preferences_show_animate_timer };
	private static final String[] KEYS = { "clear-after-repeat-input", "turnoff-display-in-workout",
			"auto-start-timer-after-repeat", "auto-weight-from-prev", "suggest-from-last-performed",
			"workout-show-motivation-hint", "workout-show-allow-subzero", "workout-show-3-repeats",
			"workout-allow-gestures", "show-animate-workout-timer" };

	@Test
	public void workoutOptionsAreStoredUnderTheirKeysAndTheWorkoutScreenFollowsThem() {
		MainMenu menu = startApp();
		Preferences p = behaviour(menu).get();
		// The save-history label is the lowercased string of its current entry, which defaults to
		// saving the max weight.
		assertEquals(p.getString(R.string.save_max_weight).toLowerCase(), text(p, R.id.preferences_workout_save_history));
		// Entry 1 is stored as "1" and switches the label to saving the last weight.
		choose(p, R.id.preferences_workout_save_history, 1);
		assertEquals("1", prefs().getString("save-result", ""));
		assertEquals(p.getString(R.string.save_last_weight).toLowerCase(), text(p, R.id.preferences_workout_save_history));
		for (int i = 0; i < OPTIONS.length; i++) {
			CheckBox box = (CheckBox) p.findViewById(OPTIONS[i]);
			boolean was = box.isChecked();
			// Only clear-after and animate-timer start checked. The key is the assert message, so
			// a failure names the option.
			assertEquals(KEYS[i], OPTIONS[i] == R.id.preferences_workout_clear_after
					|| OPTIONS[i] == R.id.preferences_show_animate_timer, was);
			box.performClick();
			// Reading with the old state as the default means a key that was never written fails,
			// because the value must equal the flipped state.
			assertEquals(KEYS[i], !was, prefs().getBoolean(KEYS[i], was));
		}

		// Back leaves the settings level of the menu so that the start tag can be pressed.
		menu.onBackPressed();
		press(menu, "start");
		WorkoutController days = follow(menu, WorkoutController.class);
		row((ListView) days.findViewById(R.id.listViewTrainingDays), 0).findViewById(R.id.button_start_workout).performClick();
		WorkoutStartList start = follow(days, WorkoutStartList.class);
		clickText(start, R.string.start_workout);
		WorkoutInput input = follow(start, WorkoutInput.class);
		// After the loop the eight options that started off are on and the two that started on are
		// off. The workout screen that follows is checked for its window flags, signed weight
		// input and a three-character reps limit.
		int flags = input.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD) != 0);
		assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		EditText weight = (EditText) input.findViewById(R.id.edit_state_exercise_weight);
		assertTrue((weight.getInputType() & InputType.TYPE_NUMBER_FLAG_SIGNED) != 0);
		InputFilter[] filters = ((EditText) input.findViewById(R.id.edit_state_exercise_reps)).getFilters();
		assertEquals(3, ((InputFilter.LengthFilter) filters[0]).getMax());
	}

	/** The exercises the history table offers as columns (its "setup columns" menu). */
	private List<String> historyColumns(MainMenu menu) {
		// Opens the history table from the main menu and asks its options menu for the column
		// setup dialog.
		press(menu, "history", "history_table");
		GymStatActivity table = follow(menu, GymStatActivity.class);
		shadowOf(table).clickMenuItem(R.id.menu_setup_columns);
		ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		List<String> titles = new ArrayList<String>();
		// Collects the title of each entry the dialog's list adapter offers.
		for (int i = 0; i < items.getCount(); i++) titles.add(items.getItem(i).toString());
		// Back returns to the menu so the caller can press other tags afterwards.
		menu.onBackPressed();
		return titles;
	}

	@Test
	public void ignoringCyclesLetsTheHistoryTableShowExercisesOfOtherCycles() {
		// Adds a second cycle whose only day, id 9, holds exercise 1, which appears in the list as
		// "Bench press".
		db().execSQL("insert into training_cycle(_id,title,comment) values(2,'Other','')");
		db().execSQL("insert into training_days(_id,title,comment,order_index,cycle_id) values(9,'Bench day','',0,2)");
		db().execSQL("insert into days_exercises(day_id,exer_id,order_pos,is_superset) values(9,1,0,0)");
		MainMenu menu = startApp();
		// By default the table does not offer an exercise that appears only in another cycle.
		assertFalse(historyColumns(menu).contains("Bench press"));
		Preferences p = behaviour(menu).get();
		CheckBox ignore = (CheckBox) p.findViewById(R.id.preferences_history_ignore_cycles);
		assertFalse(ignore.isChecked());
		ignore.performClick();
		assertTrue(prefs().getBoolean("history-ignore-cycles", false));
		menu.onBackPressed();
		List<String> columns = historyColumns(menu);
		assertTrue(columns.contains("Bench press"));
		// With other cycles included, 18 exercises are offered; this count depends on the starter
		// data and on the rows seeded above.
		assertEquals(18, columns.size());
	}
}
