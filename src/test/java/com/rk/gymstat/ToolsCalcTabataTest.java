/*
 * Drives the calculator and Tabata screens the way a user would. Each test sets the unit
 * preferences, opens a screen through the main menu with open() or openTabata(), types into fields
 * with the shared helpers from ToolsBodyTest and checks the text the screen shows. Calculator
 * tests close the screen through its controller, switch units and reopen it. This shows the typed
 * inputs come back while the labels switch units. Tabata tests stop the real java.util.Timer with
 * freeze() and then advance the clock one second per tick(), reaching the private timer, onTimer
 * and mSoundPool members by reflection.
 */
package com.rk.gymstat;

import static com.rk.gymstat.ToolsBodyTest.click;
import static com.rk.gymstat.ToolsBodyTest.text;
import static com.rk.gymstat.ToolsBodyTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.SoundPool;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/** Tools → calculators: each calculator in kg/cm and in lbs/in, its inputs kept between visits; tools → tabata: the interval timer. */
public class ToolsCalcTabataTest extends AppTest {

	/**
	 * Main menu started by the first open() of a test and left on the calculators submenu. Later
	 * open() calls in the same test reuse it and only press the calculator cell. JUnit builds a
	 * new test object for each test, so this is null at the start of every test.
	 */
	private MainMenu mMenu;

	private void units(String weight, String distance) {
		// commit() stores the values synchronously, so the screen built right after reads the new
		// units.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("weight-unit", weight).putString("distance-unit", distance).commit();
	}

	/** Opens the calculator cell tag of the calculators menu, as a tap does; the controller closes it later. */
	private <T extends Activity> ActivityController<T> open(String tag, Class<T> cls) {
		if (mMenu == null) {
			mMenu = startApp();
			press(mMenu, "tools", "calculators");
		}
		press(mMenu, tag);
		// getNextStartedActivity takes the intent off the shadow's queue, so it is the one the
		// latest press started; the class check fails the test early if the cell opens another
		// screen.
		Intent intent = shadowOf(mMenu).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// setup() takes the screen through create, start and resume; idle() then runs whatever it
		// posted to the main looper before the test reads it.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		idle();
		return c;
	}

	/** Picks row which of the single-choice dialog that tapping view id opens. */
	private void choose(Activity a, int id, int which) {
		a.findViewById(id).performClick();
		// The click is expected to open a single-choice AlertDialog, and only the most recent one
		// is used, so a dialog left by an earlier choose() does not matter.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// With a null view, which serves as both the position and the id of the clicked row.
		d.getListView().performItemClick(null, which, which);
		idle();
	}

	/**
	 * Typing into one field recomputes the one-rep max at once, with no calculate button, and the
	 * inputs survive both closing the screen and a change of units.
	 */
	@Test
	public void oneRepMaxComputesLiveAndKeepsInputs() {
		units("kg", "km");
		ActivityController<CalcRm> c = open("calc_rm", CalcRm.class);
		CalcRm rm = c.get();
		assertEquals("Weight, kg", text(rm, R.id.rm_calc_weight_barbell));
		type(rm, R.id.rm_calc_weight, "100");
		assertEquals("", text(rm, R.id.rm_calc_result));
		type(rm, R.id.rm_calc_repeats, "5");
		// The expected values agree with weight·36/(37−reps), rounded: 100·36/32 = 112.5 → 113,
		// and below 100·36/27 = 133.3 → 133.
		assertEquals("113", text(rm, R.id.rm_calc_result));
		c.pause().stop().destroy();

		units("lbs", "mi");
		rm = open("calc_rm", CalcRm.class).get();
		assertEquals("One-rep max (1RM), lbs", text(rm, R.id.rm_calc_result_hint));
		// Inputs are not converted between units: the 100 typed as kilograms comes back as 100,
		// now read as pounds, with the same result.
		assertEquals("100", text(rm, R.id.rm_calc_weight));
		assertEquals("5", text(rm, R.id.rm_calc_repeats));
		assertEquals("113", text(rm, R.id.rm_calc_result));
		type(rm, R.id.rm_calc_repeats, "10");
		assertEquals("133", text(rm, R.id.rm_calc_result));
		// A value that does not parse blanks the result.
		type(rm, R.id.rm_calc_weight, "1e3");
		assertEquals("", text(rm, R.id.rm_calc_result));
	}

	/**
	 * All fitness inputs are filled in metric and read from the result screen. The test then
	 * reopens in imperial, where age, pulse and both choices come from the first visit and only
	 * the body measurements are retyped.
	 */
	@Test
	public void fitnessShowsResultsInBothUnitSystemsAndKeepsInputs() {
		units("kg", "km");
		ActivityController<CalcFitness> c = open("calc_fitness", CalcFitness.class);
		CalcFitness f = c.get();
		assertEquals("Height, cm", text(f, R.id.calc_fitness_HeightLabel));
		type(f, R.id.calc_fitness_Weight, "80");
		type(f, R.id.calc_fitness_Height, "180");
		type(f, R.id.calc_fitness_Age, "30");
		type(f, R.id.calc_fitness_PulseInRest, "60");
		type(f, R.id.calc_fitness_Waist, "85");
		type(f, R.id.calc_fitness_Hips, "100");
		type(f, R.id.calc_fitness_Elbows, "7.0");
		// Row 4 of the activity dialog is the fifth level, hence fitness_level_5; row 0 of the
		// targets dialog later reads as fitness_target_1.
		choose(f, R.id.calc_fitness_ActiveLive, 4);
		assertEquals(f.getString(R.string.fitness_level_5), text(f, R.id.calc_fitness_ActiveLive));
		choose(f, R.id.calc_fitness_Targets, 0);
		click(f, R.string.calculate);
		// The results live on a separate screen; follow() opens the activity the calculate click
		// started.
		CalcFitnessResult r = follow(f, CalcFitnessResult.class);
		// BMI 80 / 1.80² = 24.69 → 24.7 and waist-to-hip 85 / 100 shows as 85. The maximum heart
		// rate 190 is 220 − 30, and each 10-second figure is the minute figure over 6: 190/6 =
		// 31.7, 125/6 = 20.8, 138/6 = 23.
		assertEquals("24.7", text(r, R.id.calc_fitn_bmi));
		assertEquals("Normal weight", text(r, R.id.calc_fitn_bmi_class));
		assertEquals("85", text(r, R.id.calc_fitn_wthr));
		assertEquals("Medium", text(r, R.id.calc_fitn_body_frame_size));
		assertEquals("72 - 80", text(r, R.id.calc_fitn_ideal_weight));
		assertTrue(text(r, R.id.c_fitn_ideal_weight_).endsWith(", kg"));
		assertEquals("17", text(r, R.id.calc_fitn_body_fat));
		assertEquals("21", text(r, R.id.calc_fitn_body_fat_percent));
		assertEquals("63", text(r, R.id.calc_fitn_lean_mass));
		assertEquals("79", text(r, R.id.calc_fitn_lean_mass_percent));
		assertEquals("1858.5", text(r, R.id.calc_fitn_rmr_perday));
		assertEquals("77.4", text(r, R.id.calc_fitn_rmr_perhour));
		assertEquals("3531.1", text(r, R.id.calc_fitn_aam_perday));
		assertEquals("190", text(r, R.id.calc_fitn_mhr_min));
		assertEquals("31.7", text(r, R.id.calc_fitn_mhr_10sec));
		assertEquals("125 - 138", text(r, R.id.calc_fitn_thr_min));
		assertEquals("20.8 - 23", text(r, R.id.calc_fitn_thr_10sec));
		c.pause().stop().destroy();

		units("lbs", "mi");
		f = open("calc_fitness", CalcFitness.class).get();
		assertEquals("Height, in", text(f, R.id.calc_fitness_HeightLabel));
		assertEquals("7.0", text(f, R.id.calc_fitness_Elbows));
		assertEquals(f.getString(R.string.fitness_level_5), text(f, R.id.calc_fitness_ActiveLive));
		assertEquals(f.getString(R.string.fitness_target_1), text(f, R.id.calc_fitness_Targets));
		type(f, R.id.calc_fitness_Weight, "176");
		type(f, R.id.calc_fitness_Height, "70");
		type(f, R.id.calc_fitness_Waist, "34");
		type(f, R.id.calc_fitness_Hips, "40");
		type(f, R.id.calc_fitness_Elbows, "2.75");
		click(f, R.string.calculate);
		r = follow(f, CalcFitnessResult.class);
		// Imperial BMI: 703 · 176 / 70² = 25.25 → 25.3, just above 25, so the class is Overweight
		// where the metric 24.7 was Normal weight.
		assertEquals("25.3", text(r, R.id.calc_fitn_bmi));
		assertEquals("Overweight", text(r, R.id.calc_fitn_bmi_class));
		assertEquals("Medium", text(r, R.id.calc_fitn_body_frame_size));
		assertEquals("154 - 172", text(r, R.id.calc_fitn_ideal_weight));
		assertTrue(text(r, R.id.c_fitn_ideal_weight_).endsWith(", lbs"));
		assertEquals("37", text(r, R.id.calc_fitn_body_fat));
		assertEquals("136", text(r, R.id.calc_fitn_lean_mass));
		assertEquals("22", text(r, R.id.calc_fitn_body_fat_percent));
	}

	/**
	 * Errors come one at a time in the order weight, age, resting pulse. Each calculate stops at
	 * the first bad field with a toast and starts nothing, so the test fixes them one by one.
	 */
	@Test
	public void fitnessRejectsBadFieldsInOrderAndUsesFemaleTables() {
		units("kg", "km");
		CalcFitness f = open("calc_fitness", CalcFitness.class).get();
		f.findViewById(R.id.calc_fitness_GenderFemale).performClick();
		type(f, R.id.calc_fitness_Weight, "60,5");
		type(f, R.id.calc_fitness_Height, "165");
		// A fractional age is refused; it is only reported once the weight parses.
		type(f, R.id.calc_fitness_Age, "25.5");
		type(f, R.id.calc_fitness_Waist, "70");
		type(f, R.id.calc_fitness_Hips, "95");
		type(f, R.id.calc_fitness_Elbows, "6.0");
		click(f, R.string.calculate);
		// No decimal comma here, unlike the body measurements.
		assertEquals(f.getString(R.string.c_fitn_invalid_weight), ShadowToast.getTextOfLatestToast());
		type(f, R.id.calc_fitness_Weight, "60");
		click(f, R.string.calculate);
		assertEquals(f.getString(R.string.c_fitn_invalid_age), ShadowToast.getTextOfLatestToast());
		type(f, R.id.calc_fitness_Age, "25");
		click(f, R.string.calculate);
		assertEquals(f.getString(R.string.c_fitn_invalid_rhr), ShadowToast.getTextOfLatestToast());
		// Null here proves none of the three refused calculations opened the result screen.
		assertEquals(null, shadowOf(f).getNextStartedActivity());
		type(f, R.id.calc_fitness_PulseInRest, "70");
		click(f, R.string.calculate);
		CalcFitnessResult r = follow(f, CalcFitnessResult.class);
		assertEquals("Small", text(r, R.id.calc_fitn_body_frame_size));
		assertEquals("55 - 62", text(r, R.id.calc_fitn_ideal_weight));
		// Waist-to-hip 70 / 95 = 0.737, shown as 74.
		assertEquals("74", text(r, R.id.calc_fitn_wthr));
	}

	/**
	 * The metric outputs agree with each other: 80 − 11.8 = 68.2 kg lean mass, and 11.8 / 80 =
	 * 14.75% → 14.8.
	 */
	@Test
	public void bodyFatInBothUnitSystemsKeepsInputs() {
		units("kg", "km");
		ActivityController<CalcFat> c = open("calc_fat", CalcFat.class);
		CalcFat f = c.get();
		assertEquals("Waist, cm", text(f, R.id.calc_fat_WaistLabel));
		type(f, R.id.calc_fat_Weight, "80");
		type(f, R.id.calc_fat_Waist, "85");
		click(f, R.string.calculate);
		assertEquals("14.8", text(f, R.id.calc_fitn_body_fat_percent));
		assertEquals("11.8", text(f, R.id.calc_fitn_body_fat));
		assertEquals("68.2", text(f, R.id.calc_fat_weight_without_fat));
		assertEquals("2074.1", text(f, R.id.calc_fat_metabolism));
		assertEquals("Fit", text(f, R.id.calc_fat_result));
		c.pause().stop().destroy();

		units("lbs", "mi");
		f = open("calc_fat", CalcFat.class).get();
		assertEquals("Waist, in", text(f, R.id.calc_fat_WaistLabel));
		assertEquals("80", text(f, R.id.calc_fat_Weight));
		assertEquals("85", text(f, R.id.calc_fat_Waist));
		type(f, R.id.calc_fat_Weight, "180");
		type(f, R.id.calc_fat_Waist, "34");
		click(f, R.string.calculate);
		// 27.9 / 180 = 15.5% and 180 − 27.9 = 152.1, so fat and lean mass are given in pounds
		// here.
		assertEquals("15.5", text(f, R.id.calc_fitn_body_fat_percent));
		assertEquals("27.9", text(f, R.id.calc_fitn_body_fat));
		assertEquals("152.1", text(f, R.id.calc_fat_weight_without_fat));
		assertEquals("Fit", text(f, R.id.calc_fat_result));
	}

	/**
	 * Runs in imperial units throughout, and checks that recreating the screen keeps its result.
	 */
	@Test
	public void bodyFatRulesInputErrorsFemaleBandsAndRecreate() {
		units("lbs", "mi");
		ActivityController<CalcFat> c = open("calc_fat", CalcFat.class);
		CalcFat f = c.get();
		type(f, R.id.calc_fat_Weight, "150");
		// The waist holds a letter O, not a zero, so it fails to parse while the weight is valid.
		type(f, R.id.calc_fat_Waist, "3O");
		click(f, R.string.calculate);
		assertEquals(f.getString(R.string.c_fitn_invalid_waist), ShadowToast.getTextOfLatestToast());
		// With the weight empty and the waist still "3O", only the weight is reported, so the
		// weight is checked before the waist.
		type(f, R.id.calc_fat_Weight, "");
		click(f, R.string.calculate);
		assertEquals(f.getString(R.string.c_fitn_invalid_weight), ShadowToast.getTextOfLatestToast());
		// Female, 150 lb, 30 in: lbm = 162.3 - 124.5 + 76.76 = 114.56, fat 23.6%, in the female 21-24 band.
		((RadioButton) f.findViewById(R.id.calc_fat_GenderFemale)).performClick();
		type(f, R.id.calc_fat_Weight, "150");
		type(f, R.id.calc_fat_Waist, "30");
		click(f, R.string.calculate);
		assertEquals("23.6", text(f, R.id.calc_fitn_body_fat_percent));
		assertEquals("Fit", text(f, R.id.calc_fat_result));
		// The result is worked out again when the screen is made anew.
		f = c.recreate().get();
		assertEquals("23.6", text(f, R.id.calc_fitn_body_fat_percent));
		// A waist too small for the weight gives a negative percentage: a toast and no result.
		type(f, R.id.calc_fat_Waist, "1");
		click(f, R.string.calculate);
		assertEquals(f.getString(R.string.incorrect_input), ShadowToast.getTextOfLatestToast());
		// After the refusal the percentage reads "-" instead of keeping the earlier 23.6.
		assertEquals("-", text(f, R.id.calc_fitn_body_fat_percent));
	}

	/**
	 * Activity, metabolism and gender choices survive closing the screen and switching to imperial
	 * units.
	 */
	@Test
	public void caloriesInBothUnitSystemsKeepsChoices() {
		units("kg", "km");
		ActivityController<CalcCalories> c = open("calc_calories", CalcCalories.class);
		CalcCalories cal = c.get();
		assertEquals("Weight, kg", text(cal, R.id.calc_cal_WeightLabel));
		type(cal, R.id.calc_cal_Weight, "80");
		click(cal, R.string.calculate);
		// The per-meal range is about a sixth to a fifth of the day: 2112/6 = 352 and 2112/5 =
		// 422.4 → 422.
		assertEquals("2112 kcal", text(cal, R.id.calc_cal_in_a_day));
		assertEquals("352 - 422 kcal", text(cal, R.id.calc_cal_per_meal));
		// Row 2 of the activity dialog reads "High" and row 0 of the metabolism dialog reads
		// "Fast".
		choose(cal, R.id.calc_cal_ActiveLive, 2);
		choose(cal, R.id.calc_cal_Metabolism, 0);
		assertEquals("High", text(cal, R.id.calc_cal_ActiveLive));
		click(cal, R.string.calculate);
		assertEquals("2517 kcal", text(cal, R.id.calc_cal_in_a_day));
		((RadioButton) cal.findViewById(R.id.calc_cal_GenderFemale)).performClick();
		c.pause().stop().destroy();

		units("lbs", "mi");
		cal = open("calc_calories", CalcCalories.class).get();
		assertEquals("80", text(cal, R.id.calc_cal_Weight));
		assertEquals("High", text(cal, R.id.calc_cal_ActiveLive));
		assertEquals("Fast", text(cal, R.id.calc_cal_Metabolism));
		assertTrue(((RadioButton) cal.findViewById(R.id.calc_cal_GenderFemale)).isChecked());
		type(cal, R.id.calc_cal_Weight, "160");
		click(cal, R.string.calculate);
		assertEquals("2059 kcal", text(cal, R.id.calc_cal_in_a_day));
		// Same split as before: 2059/6 = 343 and 2059/5 = 411.8 → 412.
		assertEquals("343 - 412 kcal", text(cal, R.id.calc_cal_per_meal));
	}

	@Test
	public void proteinInBothUnitSystemsKeepsWeight() {
		units("kg", "km");
		ActivityController<CalcProtein> c = open("calc_protein", CalcProtein.class);
		CalcProtein p = c.get();
		type(p, R.id.calc_protein_Weight, "80");
		click(p, R.string.calculate);
		// 80 kg is about 176 lb, and 1 to 1.5 g a pound gives 176–264 g; in pounds, 150 lb gives
		// 150–225 g.
		assertEquals("176-264 g", text(p, R.id.calc_prot_Result));
		c.pause().stop().destroy();

		units("lbs", "mi");
		p = open("calc_protein", CalcProtein.class).get();
		assertEquals("Weight, lbs", text(p, R.id.calc_prot_WeightLabel));
		assertEquals("80", text(p, R.id.calc_protein_Weight));
		type(p, R.id.calc_protein_Weight, "150");
		click(p, R.string.calculate);
		assertEquals("150-225 g", text(p, R.id.calc_prot_Result));
	}

	@Test
	public void carbohydratesInBothUnitSystemsKeepWeight() {
		units("kg", "km");
		ActivityController<CalcCarb> c = open("calc_carb", CalcCarb.class);
		CalcCarb carb = c.get();
		type(carb, R.id.calc_carb_Weight, "50");
		click(carb, R.string.calculate);
		// 50 kg is about 110 lb, and 110 × 3 = 330 g.
		assertEquals("330 g", text(carb, R.id.calc_carb_Result));
		// Under 90 lb (40 kg = 88 lb) it is 2 g a pound instead of 3.
		type(carb, R.id.calc_carb_Weight, "40");
		click(carb, R.string.calculate);
		assertEquals("176 g", text(carb, R.id.calc_carb_Result));
		c.pause().stop().destroy();

		units("lbs", "mi");
		carb = open("calc_carb", CalcCarb.class).get();
		assertEquals("Weight, lbs", text(carb, R.id.calc_carb_WeightLabel));
		assertEquals("40", text(carb, R.id.calc_carb_Weight));
		type(carb, R.id.calc_carb_Weight, "150");
		click(carb, R.string.calculate);
		// 150 lb × 3 = 450 g, taking the weight as pounds directly.
		assertEquals("450 g", text(carb, R.id.calc_carb_Result));
	}

	// ---- Tabata ----

	private ActivityController<TabataClock> openTabata() {
		// Each call starts the app anew and walks tools → tabata, so a second call gives a fresh
		// clock that reads the stored settings.
		MainMenu menu = startApp();
		press(menu, "tools", "tabata");
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(TabataClock.class.getName(), intent.getComponent().getClassName());
		ActivityController<TabataClock> c = Robolectric.buildActivity(TabataClock.class, intent).setup();
		idle();
		return c;
	}

	/**
	 * Writes the five settings the clock shows; the tests call it before openTabata() so the new
	 * screen reads them.
	 */
	private void settings(int prepare, int work, int rest, int rounds, int tabatas) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("settings_prepare_sec", prepare).putInt("settings_work_sec", work).putInt("settings_rest_sec", rest)
				.putInt("settings_rounds", rounds).putInt("settings_tabatas", tabatas).commit();
	}

	/** Takes the clock's seconds off the real java.util.Timer: from here on tick() makes each second pass. */
	private void freeze(TabataClock t) throws Exception {
		// The replacement overrides schedule(TimerTask, long) to do nothing, so a second the clock
		// schedules that way never fires. Its daemon flag keeps its thread from holding the test
		// JVM. Cancelling the real Timer first drops a second it already queued. Tests call this
		// after each start and resume, since those may put a new Timer in the field.
		Field f = TabataClock.class.getDeclaredField("timer");
		f.setAccessible(true);
		Timer real = (Timer) f.get(t);
		if (real != null) real.cancel();
		f.set(t, new Timer(true) {
			@Override
			public void schedule(TimerTask task, long delay) {
			}
		});
	}

	/** One second of the clock: what its Timer task runs. */
	private void tick(TabataClock t) throws Exception {
		// onTimer is private, so it is reached by reflection; idle() then runs UI work it posted
		// before the test reads the screen.
		Method m = TabataClock.class.getDeclaredMethod("onTimer");
		m.setAccessible(true);
		m.invoke(t);
		idle();
	}

	private String shown(TabataClock t) {
		// Renders the running display as "mode time rounds/tabatas", for example "Work 00:01
		// 02/02".
		return text(t, R.id.tabata_current_mode) + " " + text(t, R.id.tabata_timer) + " "
				+ text(t, R.id.tabata_timer_rounds) + "/" + text(t, R.id.tabata_timer_tabatas);
	}

	private int plays(TabataClock t, int rawId) throws Exception {
		Field f = TabataClock.class.getDeclaredField("mSoundPool");
		f.setAccessible(true);
		// Reads the clock's SoundPool and counts, through Robolectric's SoundPool shadow, how
		// often the given raw resource was played.
		return shadowOf((SoundPool) f.get(t)).getResourcePlaybacks(rawId).size();
	}

	/** Opens the dialog of the setting lay and presses its minus or plus button n times. */
	private Dialog edit(TabataClock t, int lay, int button, int n) {
		// The dialog is never closed: each press shows its effect on the settings screen at once.
		t.findViewById(lay).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		for (int i = 0; i < n; i++) d.findViewById(button).performClick();
		return d;
	}

	/**
	 * Each of the five settings is changed through its dialog and read back by a new clock screen.
	 */
	@Test
	public void tabataFiveSettingsThroughDialogsAreKept() {
		ActivityController<TabataClock> c = openTabata();
		TabataClock t = c.get();
		assertEquals("00:10", text(t, R.id.tabata_timer_prepare));
		// The default prepare time is 10 s; twelve minus presses stop at 0.
		Dialog d = edit(t, R.id.tabata_lay_prepare, R.id.tabata_dialog_minus, 12);
		assertEquals(t.getString(R.string.tabata_hint_prepare), ((TextView) d.findViewById(R.id.tabata_dialog_hint)).getText().toString());
		assertEquals("0 sec", ((TextView) d.findViewById(R.id.tabata_dialog_value)).getText().toString());
		assertEquals("00:00", text(t, R.id.tabata_timer_prepare));
		// 45 plus presses reach 65 s, shown as "1 min 5 sec" and 01:05, so the work time began at
		// 65 − 45 = 20.
		d = edit(t, R.id.tabata_lay_work, R.id.tabata_dialog_plus, 45);
		assertEquals("1 min 5 sec", ((TextView) d.findViewById(R.id.tabata_dialog_value)).getText().toString());
		assertEquals("01:05", text(t, R.id.tabata_timer_work));
		// Three minus presses take rest from 10 s to 7 s.
		edit(t, R.id.tabata_lay_rest, R.id.tabata_dialog_minus, 3);
		assertEquals("00:07", text(t, R.id.tabata_timer_rest));
		// Nine minus presses from 8 rounds stop at 1, and this dialog's minus button is labelled
		// "-1".
		d = edit(t, R.id.tabata_lay_roundes, R.id.tabata_dialog_minus, 9);
		assertEquals("-1", ((TextView) d.findViewById(R.id.tabata_dialog_minus)).getText().toString());
		assertEquals("01", text(t, R.id.tabata_timer_rounds));
		edit(t, R.id.tabata_lay_tabatas, R.id.tabata_dialog_plus, 2);
		assertEquals("03", text(t, R.id.tabata_timer_tabatas));
		c.pause().stop().destroy();

		t = openTabata().get();
		assertEquals("00:00 01:05 00:07 01 03", text(t, R.id.tabata_timer_prepare) + " " + text(t, R.id.tabata_timer_work) + " "
				+ text(t, R.id.tabata_timer_rest) + " " + text(t, R.id.tabata_timer_rounds) + " " + text(t, R.id.tabata_timer_tabatas));
	}

	/**
	 * Prepare stops at 601 s (10:01) after three plus presses from 600. Work stops at 0 and rounds
	 * at 81. Tabatas stop at 1.
	 */
	@Test
	public void tabataSettingLimits() {
		settings(600, 1, 10, 80, 1);
		TabataClock t = openTabata().get();
		edit(t, R.id.tabata_lay_prepare, R.id.tabata_dialog_plus, 3);
		assertEquals("10:01", text(t, R.id.tabata_timer_prepare));
		edit(t, R.id.tabata_lay_work, R.id.tabata_dialog_minus, 3);
		assertEquals("00:00", text(t, R.id.tabata_timer_work));
		edit(t, R.id.tabata_lay_roundes, R.id.tabata_dialog_plus, 3);
		assertEquals("81", text(t, R.id.tabata_timer_rounds));
		edit(t, R.id.tabata_lay_tabatas, R.id.tabata_dialog_minus, 3);
		assertEquals("01", text(t, R.id.tabata_timer_tabatas));
	}

	@Test
	public void tabataRunsPrepareWorkRestRoundsAndTabatasToTheEnd() throws Exception {
		// One second per phase, two rounds and two tabatas keep the whole run to nine ticks.
		settings(1, 1, 1, 2, 2);
		TabataClock t = openTabata().get();
		click(t, R.string.tabata_start);
		freeze(t);
		assertEquals(View.VISIBLE, t.findViewById(R.id.tabata_lay_timer).getVisibility());
		assertEquals(View.GONE, t.findViewById(R.id.tabata_buttons_start).getVisibility());
		List<String> seen = new ArrayList<String>();
		seen.add(shown(t));
		for (int i = 0; i < 7; i++) {
			tick(t);
			seen.add(shown(t));
			// The background colour of the timer differs between the first work second and the
			// first rest second.
			if (i == 0) assertEquals(0xa000d800, ((ColorDrawable) t.findViewById(R.id.tabata_timer).getBackground()).getColor());
			if (i == 1) assertEquals(0xa0da1f1f, ((ColorDrawable) t.findViewById(R.id.tabata_timer).getBackground()).getColor());
		}
		// Two rounds of work and rest per tabata; the rounds start again for the second tabata.
		assertEquals(Arrays.asList("Prepare 00:01 02/02", "Work 00:01 02/02", "Rest 00:01 01/02", "Work 00:01 01/02",
				"Rest 00:01 02/01", "Work 00:01 02/01", "Rest 00:01 01/01", "Work 00:01 01/01"), seen);
		// The rounds counter drops when a rest starts: "Work 02/02" is followed by "Rest 01/02". A
		// new tabata refills rounds to 02 with one tabata fewer.
		assertEquals(0, plays(t, R.raw.timer_long));
		tick(t);
		// The last work period ends the run: the long signal, and the settings are shown again.
		assertEquals(1, plays(t, R.raw.timer_long));
		// The short signal plays at phase changes; only a lower bound is pinned, not the exact
		// count.
		assertTrue(plays(t, R.raw.timer_short) >= 8);
		assertEquals(View.GONE, t.findViewById(R.id.tabata_lay_timer).getVisibility());
		assertEquals(View.VISIBLE, t.findViewById(R.id.tabata_buttons_start).getVisibility());
		// The settings screen shows the stored rounds again, not the counter that ran down.
		assertEquals("02", text(t, R.id.tabata_timer_rounds));
	}

	/**
	 * Runs with the default settings of 10 s prepare, 8 rounds and 1 tabata.
	 */
	@Test
	public void tabataPauseResumeAndStop() throws Exception {
		TabataClock t = openTabata().get();
		click(t, R.string.tabata_start);
		freeze(t);
		tick(t);
		tick(t);
		assertEquals("Prepare 00:08 08/01", shown(t));
		// Settings cannot be changed while the clock runs.
		t.findViewById(R.id.tabata_lay_prepare).performClick();
		// No dialog has been shown in this test, so null means the tap on the setting opened
		// nothing.
		assertEquals(null, ShadowDialog.getLatestDialog());
		click(t, R.string.tabata_pause);
		assertEquals("Resume", text(t, R.id.tabata_button_pause));
		// A tick while paused leaves the display unchanged.
		tick(t);
		assertEquals("Prepare 00:08 08/01", shown(t));
		click(t, R.string.tabata_resume);
		freeze(t);
		// Resuming takes the next second at once.
		assertEquals("Prepare 00:07 08/01", shown(t));
		assertEquals("Pause", text(t, R.id.tabata_button_pause));
		click(t, R.string.tabata_stop);
		assertEquals(View.GONE, t.findViewById(R.id.tabata_lay_timer).getVisibility());
		assertEquals(View.VISIBLE, t.findViewById(R.id.tabata_lay_settings).getVisibility());
		// A tick after stop leaves the settings screen at the full prepare time.
		tick(t);
		assertEquals("00:10", text(t, R.id.tabata_timer_prepare));
		// A new start begins with the prepare time again.
		click(t, R.string.tabata_start);
		freeze(t);
		assertEquals("Prepare 00:10 08/01", shown(t));
	}

	@Test
	public void tabataHelpScreen() {
		TabataClock t = openTabata().get();
		click(t, R.string.help_title);
		TabataHelp help = follow(t, TabataHelp.class);
		assertEquals(t.getString(R.string.tabata_title), text(help, R.id.view_caption));
		// The help labels carry their own text styles, bold for one and italic for another.
		assertEquals(Typeface.BOLD, ((TextView) help.findViewById(R.id.tabata_help_label_1)).getTypeface().getStyle());
		assertEquals(Typeface.ITALIC, ((TextView) help.findViewById(R.id.tabata_help_label_4)).getTypeface().getStyle());
	}
}
