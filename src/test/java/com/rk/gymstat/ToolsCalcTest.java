package com.rk.gymstat;

import static com.rk.gymstat.ToolsBodyTest.click;
import static com.rk.gymstat.ToolsBodyTest.text;
import static com.rk.gymstat.ToolsBodyTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Tools → calculators: each calculator in kg/cm and in lbs/in, its inputs kept between visits. */
public class ToolsCalcTest extends AppTest {

	private MainMenu mMenu;

	private void units(String weight, String distance) {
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
		Intent intent = shadowOf(mMenu).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		idle();
		return c;
	}

	/** Picks row which of the single-choice dialog that tapping view id opens. */
	private void choose(Activity a, int id, int which) {
		a.findViewById(id).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getListView().performItemClick(null, which, which);
		idle();
	}

	@Test
	public void oneRepMaxComputesLiveAndKeepsInputs() {
		units("kg", "km");
		ActivityController<CalcRm> c = open("calc_rm", CalcRm.class);
		CalcRm rm = c.get();
		assertEquals("Weight, kg", text(rm, R.id.rm_calc_weight_barbell));
		type(rm, R.id.rm_calc_weight, "100");
		assertEquals("", text(rm, R.id.rm_calc_result));
		type(rm, R.id.rm_calc_repeats, "5");
		assertEquals("113", text(rm, R.id.rm_calc_result));
		c.pause().stop().destroy();

		units("lbs", "mi");
		rm = open("calc_rm", CalcRm.class).get();
		assertEquals("One-rep max (1RM), lbs", text(rm, R.id.rm_calc_result_hint));
		assertEquals("100", text(rm, R.id.rm_calc_weight));
		assertEquals("5", text(rm, R.id.rm_calc_repeats));
		assertEquals("113", text(rm, R.id.rm_calc_result));
		type(rm, R.id.rm_calc_repeats, "10");
		assertEquals("133", text(rm, R.id.rm_calc_result));
		// A value that does not parse blanks the result.
		type(rm, R.id.rm_calc_weight, "1e3");
		assertEquals("", text(rm, R.id.rm_calc_result));
	}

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
		choose(f, R.id.calc_fitness_ActiveLive, 4);
		assertEquals(f.getString(R.string.fitness_level_5), text(f, R.id.calc_fitness_ActiveLive));
		choose(f, R.id.calc_fitness_Targets, 0);
		click(f, R.string.calculate);
		CalcFitnessResult r = follow(f, CalcFitnessResult.class);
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
		assertEquals("25.3", text(r, R.id.calc_fitn_bmi));
		assertEquals("Overweight", text(r, R.id.calc_fitn_bmi_class));
		assertEquals("Medium", text(r, R.id.calc_fitn_body_frame_size));
		assertEquals("154 - 172", text(r, R.id.calc_fitn_ideal_weight));
		assertTrue(text(r, R.id.c_fitn_ideal_weight_).endsWith(", lbs"));
		assertEquals("37", text(r, R.id.calc_fitn_body_fat));
		assertEquals("136", text(r, R.id.calc_fitn_lean_mass));
		assertEquals("22", text(r, R.id.calc_fitn_body_fat_percent));
	}

	@Test
	public void fitnessRejectsBadFieldsInOrderAndUsesFemaleTables() {
		units("kg", "km");
		CalcFitness f = open("calc_fitness", CalcFitness.class).get();
		f.findViewById(R.id.calc_fitness_GenderFemale).performClick();
		type(f, R.id.calc_fitness_Weight, "60,5");
		type(f, R.id.calc_fitness_Height, "165");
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
		assertEquals(null, shadowOf(f).getNextStartedActivity());
		type(f, R.id.calc_fitness_PulseInRest, "70");
		click(f, R.string.calculate);
		CalcFitnessResult r = follow(f, CalcFitnessResult.class);
		assertEquals("Small", text(r, R.id.calc_fitn_body_frame_size));
		assertEquals("55 - 62", text(r, R.id.calc_fitn_ideal_weight));
		assertEquals("74", text(r, R.id.calc_fitn_wthr));
	}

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
		assertEquals("15.5", text(f, R.id.calc_fitn_body_fat_percent));
		assertEquals("27.9", text(f, R.id.calc_fitn_body_fat));
		assertEquals("152.1", text(f, R.id.calc_fat_weight_without_fat));
		assertEquals("Fit", text(f, R.id.calc_fat_result));
	}

	@Test
	public void bodyFatRulesInputErrorsFemaleBandsAndRecreate() {
		units("lbs", "mi");
		ActivityController<CalcFat> c = open("calc_fat", CalcFat.class);
		CalcFat f = c.get();
		type(f, R.id.calc_fat_Weight, "150");
		type(f, R.id.calc_fat_Waist, "3O");
		click(f, R.string.calculate);
		assertEquals(f.getString(R.string.c_fitn_invalid_waist), ShadowToast.getTextOfLatestToast());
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
		assertEquals("-", text(f, R.id.calc_fitn_body_fat_percent));
	}

	@Test
	public void caloriesInBothUnitSystemsKeepsChoices() {
		units("kg", "km");
		ActivityController<CalcCalories> c = open("calc_calories", CalcCalories.class);
		CalcCalories cal = c.get();
		assertEquals("Weight, kg", text(cal, R.id.calc_cal_WeightLabel));
		type(cal, R.id.calc_cal_Weight, "80");
		click(cal, R.string.calculate);
		assertEquals("2112 kcal", text(cal, R.id.calc_cal_in_a_day));
		assertEquals("352 - 422 kcal", text(cal, R.id.calc_cal_per_meal));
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
		assertEquals("343 - 412 kcal", text(cal, R.id.calc_cal_per_meal));
	}

	@Test
	public void proteinInBothUnitSystemsKeepsWeight() {
		units("kg", "km");
		ActivityController<CalcProtein> c = open("calc_protein", CalcProtein.class);
		CalcProtein p = c.get();
		type(p, R.id.calc_protein_Weight, "80");
		click(p, R.string.calculate);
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
		assertEquals("450 g", text(carb, R.id.calc_carb_Result));
	}
}
