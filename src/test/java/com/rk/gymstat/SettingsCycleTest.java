/*
 * Drives the settings screens for training cycles and training days through the app's UI under
 * Robolectric, then checks both what the screens show and the database rows they leave. Most tests
 * start the app with startApp, walk to a screen with press and follow, act on it with clicks,
 * typing, context menus and dialog answers, and read results back through rows, text, number and
 * query. Some tests seed extra rows through db() before startApp so the screens load them. The
 * export, failed-export and import tests also write files under external storage and poll until
 * the worker-driven screen closes.
 */
package com.rk.gymstat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calbetra.FileDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Settings › training cycles (EditCycle and the screens it opens) and the days editor. */
public class SettingsCycleTest extends SettingsTestBase {

	/**
	 * Opens Settings and then its training-cycle entry from the menu, and returns the EditCycle
	 * screen that this started.
	 */
	private EditCycle cycles(MainMenu menu) {
		press(menu, "settings", "training-cycle");
		return follow(menu, EditCycle.class);
	}

	/** Settings › training cycles, with the new cycle "title" made through EditCycleItem. */
	private EditCycle cyclesWith(MainMenu menu, String title) {
		// Adds the cycle through the list's new button and the form's OK, and returns the list
		// after done, so callers can read the new row from it.
		EditCycle cycles = cycles(menu);
		click(cycles, R.id.btn_new_exercise);
		EditCycleItem item = follow(cycles, EditCycleItem.class);
		type(item, R.id.editCycleTitle, title);
		click(item, R.id.btn_ok);
		done(cycles, item);
		return cycles;
	}

	private ListView list(EditCycle cycles) {
		return (ListView) cycles.findViewById(R.id.listViewEditExercises);
	}

	@Test
	public void newCycleGetsDaysRenamedAndRemovedInDaysEditorAndWorkoutListsThem() {
		MainMenu menu = startApp();
		EditCycle cycles = cyclesWith(menu, "Split");
		// The id is kept to check the extra handed to the days editor and to query the days stored
		// for this cycle.
		int split = number("select _id from training_cycle where title='Split'");
		// "Default" sorts first; the row's settings icon opens the cycle's days.
		row(list(cycles), 1).findViewById(R.id.edit_exercise_button).performClick();
		ActivityController<TrainingDaysEditor> editor = open(cycles, TrainingDaysEditor.class);
		// The settings icon passes the row's own cycle id under cycle-id, so the editor opens
		// Split rather than the current cycle.
		assertEquals(split, editor.get().getIntent().getIntExtra("cycle-id", 0));
		ListView days = (ListView) editor.get().findViewById(R.id.listViewTrainingDays);
		// A cycle made through the form starts with no days.
		assertEquals(0, days.getAdapter().getCount());
		click(editor.get(), R.id.btn_new);
		click(editor.get(), R.id.btn_new);
		// Each new day is titled by its position, so two presses give Day 1 and Day 2, each shown
		// as number then title.
		assertEquals(Arrays.asList("Day 1. Day 1", "Day 2. Day 2"), rows(days, R.id.exercise_item_title));

		tapRow(days, 0);
		// The editor is paused while the day screen is in front and resumed after, as on a device;
		// the renamed title is only expected in the list after that resume.
		editor.pause();
		ActivityController<EditTrainingDay> day = open(editor.get(), EditTrainingDay.class);
		assertEquals("Day 1", text(day.get(), R.id.view_caption));
		type(day.get(), R.id.edit_day_title, "Push");
		// Leaving the day screen by back, with no OK, is enough for the new title to be stored, as
		// the query below shows.
		back(day);
		editor.resume();
		contextMenu(editor.get(), days, 1, R.string.menu_remove_day);
		yes();
		// Removing Day 2 leaves the renamed first day, still numbered 1.
		assertEquals(Arrays.asList("Day 1. Push"), rows(days, R.id.exercise_item_title));
		assertEquals(Arrays.asList("Push"), query("select title from training_days where cycle_id=?", split));

		menu.onBackPressed();
		press(menu, "start");
		WorkoutController workout = follow(menu, WorkoutController.class);
		click(workout, R.id.select_cycle_layout);
		// Position 1 of the cycle chooser is the second cycle listed; with Default and Split, that
		// is Split.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		// Lets queued main-thread work run so the day list reflects the chosen cycle before it is
		// read.
		idle();
		ListView workoutDays = (ListView) workout.findViewById(R.id.listViewTrainingDays);
		assertEquals(Arrays.asList("Push"), rows(workoutDays, R.id.textViewDayTitle));
		assertEquals(Arrays.asList("Day 1"), rows(workoutDays, R.id.textViewDayNum));
		assertTrue(text(workout, R.id.select_training_day_cycle).contains("Split"));
	}

	/**
	 * Opens the training-days entry of the menu; callers press settings first, and the test below
	 * calls it three times from the same menu.
	 */
	private TrainingDaysEditor daysEditor(MainMenu menu) {
		press(menu, "training-prog");
		return follow(menu, TrainingDaysEditor.class);
	}

	@Test
	public void daysEditorFromSettingsShowsCurrentCycleOrFirstByTitleWhenItIsGone() {
		// A second cycle whose title sorts before Default, with one day at order_index 4, so the
		// fallback and the new day's index can both be checked.
		db().execSQL("insert into training_cycle(_id,title,comment) values(2,'Alpha','')");
		db().execSQL("insert into training_days(title,comment,order_index,cycle_id) values('Run','',4,2)");
		MainMenu menu = startApp();
		press(menu, "settings");
		// With no current-cycle-id stored, the editor shows the Default cycle.
		assertEquals("Training days: Default", text(daysEditor(menu), R.id.view_caption));
		menu.getSharedPreferences("gym-book", 0).edit().putInt("current-cycle-id", 2).commit();
		assertEquals("Training days: Alpha", text(daysEditor(menu), R.id.view_caption));
		// Id 99 names no cycle, so the editor falls back to the first cycle by title, Alpha, not
		// to Default.
		menu.getSharedPreferences("gym-book", 0).edit().putInt("current-cycle-id", 99).commit();
		TrainingDaysEditor editor = daysEditor(menu);
		assertEquals("Training days: Alpha", text(editor, R.id.view_caption));
		click(editor, R.id.btn_new);
		// Days are numbered by list position and the new day is titled to match: Run is Day 1, so
		// the new one is Day 2.
		assertEquals(Arrays.asList("Day 1. Run", "Day 2. Day 2"),
				rows((ListView) editor.findViewById(R.id.listViewTrainingDays), R.id.exercise_item_title));
		// The new day's order_index follows Run's 4 and becomes 5, not the count of earlier days.
		assertEquals(Arrays.asList("Run:4", "Day 2:5"), query("select title||':'||order_index from training_days where cycle_id=2 order by _id"));
	}

	@Test
	public void removingADayAsksAndTakesItsExercisesAndPlansButKeepsHistory() {
		// Seeds a plan row, a stat_days link and a results_extra row, all for day 2, to see which
		// of them the removal takes.
		db().execSQL("insert into results_extra_planning(excer_id,day_id,exercise_order,weight,weight_extra,repeats) values(9,2,0,50,0,5)");
		db().execSQL("insert into stat_days(stat_id,day_id) values(1,2)");
		db().execSQL("insert into results_extra(stat_id,excer_id,day_id,weight,repeats) values(1,9,2,80,5)");
		// Taken now so the final check can show day 1's exercises untouched.
		int day1 = number("select count(*) from days_exercises where day_id=1");
		MainMenu menu = startApp();
		press(menu, "settings");
		TrainingDaysEditor editor = daysEditor(menu);
		ListView days = (ListView) editor.findViewById(R.id.listViewTrainingDays);
		contextMenu(editor, days, 1, R.string.menu_remove_day);
		// The confirmation names the day by number and title.
		assertEquals("Day 2. Legs", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Answering no keeps all three days.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(3, days.getAdapter().getCount());
		contextMenu(editor, days, 1, R.string.menu_remove_day);
		yes();
		// Days after the removed one move up: Arms and shoulders becomes Day 2.
		assertEquals(Arrays.asList("Day 1. Chest and back", "Day 2. Arms and shoulders"), rows(days, R.id.exercise_item_title));
		// All five counts go into one string so a failure shows them together: day 2's exercises
		// and the plan row are gone, its stat_days and results_extra rows stay, and day 1 keeps
		// its count.
		assertEquals("0 0 1 1 " + day1, number("select count(*) from days_exercises where day_id=2") + " "
				+ number("select count(*) from results_extra_planning") + " " + number("select count(*) from stat_days where day_id=2")
				+ " " + number("select count(*) from results_extra where day_id=2") + " "
				+ number("select count(*) from days_exercises where day_id=1"));
	}

	/** Runs the export's worker thread to its end (the screen closes when it is done). */
	private void waitForFinish(Activity a) throws InterruptedException {
		// Polls at most 100 times with 50 ms sleeps, about five seconds, idling each time so work
		// posted back from the worker can run and finish the screen.
		for (int i = 0; i < 100 && !a.isFinishing(); i++) {
			Thread.sleep(50);
			idle();
		}
		// Fails with the screen's class name if it never started finishing.
		assertTrue(a.getClass().getSimpleName() + " still open", a.isFinishing());
	}

	@Test
	public void exportWritesCycleFileIntoChosenFolderAndSendsIt() throws Exception {
		// Bench press (1) is named only by a planning row of day 1, not by the day's exercises.
		db().execSQL("insert into results_extra_planning(excer_id,day_id,exercise_order,weight,weight_extra,repeats) values(1,1,0,100,0,5)");
		MainMenu menu = startApp();
		EditCycle cycles = cycles(menu);
		// The export entry of row 0's context menu, the Default cycle, opens ExportTrainingCycle
		// for that cycle.
		contextMenu(cycles, list(cycles), 0, R.string.export_title);
		ExportTrainingCycle export = follow(cycles, ExportTrainingCycle.class);
		assertEquals("Default", text(export, R.id.export_training_cycle_title));
		click(export, R.id.export_cycle_folder_button);
		FileDialog folders = follow(export, FileDialog.class);
		click(folders, R.id.fdButtonSelect);
		done(export, folders);
		// The folder picked in the dialog is expected to be the external storage root, written
		// with a trailing slash.
		String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		assertEquals(dir, text(export, R.id.export_cycle_folder));
		// The choice is also kept in the gym-book preferences for later exports.
		assertEquals(dir, export.getSharedPreferences("gym-book", 0).getString("last-save-cycle-dir", ""));

		click(export, R.id.btn_save_and_send);
		waitForFinish(export);
		// The file name is gym_, then the cycle title, then the .gbcycle suffix.
		File file = new File(dir, "gym_Default.gbcycle");
		assertTrue(file.exists());
		// The temporary database used to build the file is removed once the export is done.
		assertFalse(export.getDatabasePath("gym_cycle_temp").exists());
		Intent send = shadowOf(export).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("file://" + file.getPath(), send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
		// The exported file is itself an SQLite database, so it is opened directly to count what
		// it holds.
		SQLiteDatabase gb = SQLiteDatabase.openDatabase(file.getPath(), null, 0);
		Cursor c = gb.rawQuery("select (select count(*) from training_cycle), (select count(*) from training_days),"
				+ " (select count(*) from days_exercises), (select count(*) from results_extra_planning),"
				+ " (select group_concat(_id) from (select _id from excersizes order by _id))", null);
		c.moveToFirst();
		// One cycle, its three days, their 17 exercise rows and the one plan row; the exported
		// exercise ids are 1 and then 4 to 20, with 2 and 3 left out.
		assertEquals("1 3 17 1 1,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20", c.getInt(0) + " " + c.getInt(1) + " " + c.getInt(2) + " " + c.getInt(3) + " " + c.getString(4));
		c.close();
		gb.close();
	}

	@Test
	public void saveAndSendWithNoFolderOrABadOneShowsToastAndCloses() throws Exception {
		MainMenu menu = startApp();
		EditCycle cycles = cycles(menu);
		contextMenu(cycles, list(cycles), 0, R.string.export_title);
		ExportTrainingCycle export = follow(cycles, ExportTrainingCycle.class);
		// No folder has been chosen or stored yet, so the field is empty.
		assertEquals("", text(export, R.id.export_cycle_folder));
		click(export, R.id.btn_save_and_send);
		// Even without a folder the screen closes, after a toast asking for one, and nothing is
		// sent.
		waitForFinish(export);
		assertEquals(export.getString(R.string.select_folder_training_cycle), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(export).getNextStartedActivity());

		// A plain file where the folder should be: the copy fails.
		File notDir = new File(Environment.getExternalStorageDirectory(), "plain");
		// One byte is enough to make a regular file at the path.
		Files.write(notDir.toPath(), new byte[1]);
		// Stored before the screen is reopened so the new export screen starts with this path as
		// its folder.
		export.getSharedPreferences("gym-book", 0).edit().putString("last-save-cycle-dir", notDir.getPath()).commit();
		// The first export screen has finished, so a fresh one is opened from the list.
		contextMenu(cycles, list(cycles), 0, R.string.export_title);
		export = follow(cycles, ExportTrainingCycle.class);
		click(export, R.id.btn_save_and_send);
		waitForFinish(export);
		// The failed copy reports code 1 in its toast, and again no share is started.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Export unsuccesfull (code 1)"));
		assertNull(shadowOf(export).getNextStartedActivity());
	}

	@Test
	public void listsCyclesByTitleAndNewCycleNeedsTitleAndStartsWithNoDays() {
		MainMenu menu = startApp();
		EditCycle cycles = cycles(menu);
		assertEquals("Training cycles", text(cycles, R.id.view_caption));
		assertEquals(Arrays.asList("Default"), rows(list(cycles), R.id.exercise_item_title));
		click(cycles, R.id.btn_new_exercise);
		EditCycleItem item = follow(cycles, EditCycleItem.class);
		// The send icon is hidden while the cycle is new.
		assertEquals(View.GONE, item.findViewById(R.id.edit_cycle_item_send).getVisibility());
		click(item, R.id.btn_ok);
		// An empty title is refused with a toast and the form stays open.
		assertEquals(item.getString(R.string.enter_title), ShadowToast.getTextOfLatestToast());
		assertFalse(item.isFinishing());
		type(item, R.id.editCycleTitle, "Arms");
		type(item, R.id.editCycleComment, "twice a week");
		click(item, R.id.btn_ok);
		done(cycles, item);
		// The list is sorted by title, so Arms comes before Default.
		assertEquals(Arrays.asList("Arms", "Default"), rows(list(cycles), R.id.exercise_item_title));
		int arms = number("select _id from training_cycle where title='Arms' and comment='twice a week'");
		// The new cycle is stored with its comment and no days.
		assertEquals(0, number("select count(*) from training_days where cycle_id=?", arms));
	}

	@Test
	public void tapOnCycleRenamesItAndCancelKeepsIt() {
		MainMenu menu = startApp();
		EditCycle cycles = cycles(menu);
		tapRow(list(cycles), 0);
		EditCycleItem item = follow(cycles, EditCycleItem.class);
		assertEquals("Default", text(item, R.id.editCycleTitle));
		// For an existing cycle the send icon is shown.
		assertEquals(View.VISIBLE, item.findViewById(R.id.edit_cycle_item_send).getVisibility());
		type(item, R.id.editCycleTitle, "5x5");
		click(item, R.id.btn_cancel);
		done(cycles, item);
		// Cancel drops the typed title and the stored one is unchanged.
		assertEquals(Arrays.asList("Default"), query("select title from training_cycle"));

		tapRow(list(cycles), 0);
		item = follow(cycles, EditCycleItem.class);
		type(item, R.id.editCycleTitle, "5x5");
		type(item, R.id.editCycleComment, "heavy");
		click(item, R.id.btn_ok);
		done(cycles, item);
		assertEquals(Arrays.asList("5x5"), rows(list(cycles), R.id.exercise_item_title));
		// OK stores both fields on the same row, id 1.
		assertEquals(Arrays.asList("heavy"), query("select comment from training_cycle where _id=1"));
	}

	@Test
	public void sendIconSavesTheTextAndOpensTheExportOfThatCycle() {
		MainMenu menu = startApp();
		EditCycle cycles = cycles(menu);
		tapRow(list(cycles), 0);
		EditCycleItem item = follow(cycles, EditCycleItem.class);
		type(item, R.id.editCycleTitle, "Base: 1/2");
		click(item, R.id.edit_cycle_item_send);
		// The send icon stores the typed title before it opens the export.
		assertEquals(Arrays.asList("Base: 1/2"), query("select title from training_cycle where _id=1"));
		ExportTrainingCycle export = follow(item, ExportTrainingCycle.class);
		// The id goes under CYCLE_ID, a different key from the cycle-id used by the days editor.
		assertEquals(1, export.getIntent().getIntExtra("CYCLE_ID", 0));
		// The export screen shows Base 12: the colon and the slash of the title are dropped.
		assertEquals("Base 12", text(export, R.id.export_training_cycle_title));
		export.onBackPressed();
		done(item, export);
		// Leaving the export also closes the form that opened it.
		assertTrue(item.isFinishing());
		done(cycles, item);
		assertEquals(Arrays.asList("Base: 1/2"), rows(list(cycles), R.id.exercise_item_title));
	}

	@Test
	public void duplicateCopiesDaysAndTheirExercisesButNotPlans() {
		db().execSQL("insert into results_extra_planning(excer_id,day_id,exercise_order,weight,weight_extra,repeats) values(4,1,0,60,0,8)");
		MainMenu menu = startApp();
		EditCycle cycles = cycles(menu);
		contextMenu(cycles, list(cycles), 0, R.string.menu_cycle_duplicate);
		// The copy takes the title with an asterisk added and sorts right after the original.
		assertEquals(Arrays.asList("Default", "Default*"), rows(list(cycles), R.id.exercise_item_title));
		int copy = number("select _id from training_cycle where title='Default*'");
		// Day ids differ between the copies, so days are compared only by title, order_index,
		// exercise id and position.
		String days = "select d.title||':'||d.order_index||':'||e.exer_id||':'||e.order_pos from training_days d"
				+ " join days_exercises e on e.day_id=d._id where d.cycle_id=? order by d.order_index, e.order_pos";
		// Guards against an empty comparison: the Default cycle holds 17 such rows.
		assertEquals(17, query(days, 1).size());
		assertEquals(query(days, 1), query(days, copy));
		// The plan row seeded for day 1 is not copied, so the table still holds one row.
		assertEquals(1, number("select count(*) from results_extra_planning"));
	}

	@Test
	public void removeAsksFirstAndNeverRemovesTheLastCycle() {
		// A second cycle with one day, so there is a cycle that may be removed.
		db().execSQL("insert into training_cycle(_id,title,comment) values(7,'Old','')");
		db().execSQL("insert into training_days(title,comment,order_index,cycle_id) values('Old day','',0,7)");
		MainMenu menu = startApp();
		EditCycle cycles = cycles(menu);
		View remove = row(list(cycles), 1).findViewById(R.id.remove_exercise_button);
		assertEquals(View.VISIBLE, remove.getVisibility());
		remove.performClick();
		// Answering no to the icon's confirmation keeps both cycles.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(Arrays.asList("Default", "Old"), rows(list(cycles), R.id.exercise_item_title));
		contextMenu(cycles, list(cycles), 1, R.string.menu_norm_remove);
		yes();
		assertEquals(Arrays.asList("Default"), rows(list(cycles), R.id.exercise_item_title));
		// Removing the cycle also removes its days.
		assertEquals(0, number("select count(*) from training_days where cycle_id=7"));

		// Once only one cycle is left its remove icon is hidden.
		assertEquals(View.GONE, row(list(cycles), 0).findViewById(R.id.remove_exercise_button).getVisibility());
		// Taken before the attempt, so assertSame can show that no new dialog was opened.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		contextMenu(cycles, list(cycles), 0, R.string.menu_norm_remove);
		// The context menu's remove is refused with a toast instead of a confirmation, and the
		// cycle's three days stay.
		assertEquals(cycles.getString(R.string.cant_remove_last_cycle), ShadowToast.getTextOfLatestToast());
		assertSame(confirm, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(3, number("select count(*) from training_days where cycle_id=1"));
	}

	/** A .gbcycle file as another phone exports it: one cycle, its days, their exercises and a plan. */
	private File cycleFile() throws Exception {
		// The rows below go by column position into the tables this helper creates under a
		// separate database name.
		CycleDBHelper h = new CycleDBHelper(RuntimeEnvironment.getApplication(), "made_cycle", null, 1);
		SQLiteDatabase f = h.getWritableDatabase();
		f.execSQL("insert into training_cycle values(40,'Friend','from Bob')");
		// Lower is stored before Upper but has the higher order_index, so the preview must order
		// days by index.
		f.execSQL("insert into training_days values(50,'Lower','',1,40)");
		f.execSQL("insert into training_days values(51,'Upper','',0,40)");
		// The title differs from the app's bench press only in letter case, to check that the
		// import reuses the existing exercise.
		f.execSQL("insert into excersizes values(1,3,120,0,0,'','0','bench PRESS')");
		f.execSQL("insert into excersizes values(2,1,90,30,0,'hill','1','Sled push')");
		f.execSQL("insert into days_exercises values(60,51,1,0,0,'')");
		f.execSQL("insert into days_exercises values(61,50,2,0,0,'')");
		// A plan for Sled push (2) on Lower (50) with weight 40 and 10 repeats, so the import must
		// map both ids.
		f.execSQL("insert into results_extra_planning values(70,2,50,0,40,0,10)");
		// Closed before the copy so the database file on disk holds the inserted rows.
		h.close();
		File file = new File(Environment.getExternalStorageDirectory(), "gym_Friend.gbcycle");
		Files.copy(RuntimeEnvironment.getApplication().getDatabasePath("made_cycle").toPath(), file.toPath());
		// A file without the .gbcycle suffix, which the import dialog should not list.
		Files.write(new File(Environment.getExternalStorageDirectory(), "notes.txt").toPath(), new byte[1]);
		return file;
	}

	@Test
	public void importPicksCycleFileShowsItAndMergesItUnderNewIds() throws Exception {
		File file = cycleFile();
		MainMenu menu = startApp();
		EditCycle cycles = cycles(menu);
		// On the cycle screen the left button is shown and labelled for import.
		Button importButton = (Button) cycles.findViewById(R.id.btn_edit_excer_left);
		assertEquals(View.VISIBLE, importButton.getVisibility());
		assertEquals(cycles.getString(R.string.import_cycle), importButton.getText().toString());
		importButton.performClick();
		FileDialog files = follow(cycles, FileDialog.class);
		assertEquals(cycles.getString(R.string.select_cycle_import), text(files, R.id.file_dialog_caption));
		List<String> names = rows(files.getListView(), R.id.fdrowtext);
		assertTrue(names.contains(file.getName()));
		// The dialog lists the cycle file but filters out notes.txt.
		assertFalse(names.contains("notes.txt"));
		tapRow(files.getListView(), names.indexOf(file.getName()));
		done(cycles, files);

		ImportCycle preview = follow(cycles, ImportCycle.class);
		assertEquals(file.getPath(), preview.getIntent().getStringExtra("filename"));
		assertEquals("Friend", text(preview, R.id.import_cycle_title));
		assertEquals("from Bob", text(preview, R.id.import_cycle_comment));
		LinearLayout days = (LinearLayout) preview.findViewById(R.id.import_cycle_days_lay);
		// Both days are shown in order_index order, so Upper, with index 0, comes first as Day 1.
		assertEquals(2, days.getChildCount());
		assertEquals("Day 1 \"Upper\"", ((TextView) days.getChildAt(0).findViewById(R.id.workout_details_row_title)).getText().toString());
		click(preview, R.id.btn_import_cycle);
		// The import runs on a worker and closes the preview when it is done; its temporary copy
		// is then gone.
		waitForFinish(preview);
		assertFalse(preview.getDatabasePath("gbcycle_temp").exists());
		done(cycles, preview);

		assertEquals(Arrays.asList("Default", "Friend"), rows(list(cycles), R.id.exercise_item_title));
		int friend = number("select _id from training_cycle where title='Friend' and comment='from Bob'");
		// Sled push is new here, so it is added under a fresh id with its measure, after-timer and
		// one-hand values kept.
		int sled = number("select _id from excersizes where title='Sled push' and measure=1 and timer_after_sec=30 and one_hane_exercise=1");
		// SQLite's LIKE ignores ASCII case, so this counts every spelling of bench press: still
		// one, so no new row was added.
		assertEquals(1, number("select count(*) from excersizes where title like 'bench press'"));
		// Upper's exercise points at the existing id 1, and Lower's at the new Sled push id.
		assertEquals(Arrays.asList("Upper:0:1", "Lower:1:" + sled), query("select d.title||':'||d.order_index||':'||e.exer_id"
				+ " from training_days d join days_exercises e on e.day_id=d._id where d.cycle_id=? order by d.order_index", friend));
		// The plan is moved to the new Lower day and the new Sled push id, keeping weight 40 and
		// 10 repeats; it is the only plan row in the database.
		assertEquals(Arrays.asList("Lower:" + sled + ":40.0:10"), query("select d.title||':'||p.excer_id||':'||p.weight||':'||p.repeats"
				+ " from results_extra_planning p join training_days d on d._id=p.day_id"));
	}
}
