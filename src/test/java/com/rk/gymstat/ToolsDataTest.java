/*
 * Drives the "forward" tools (strength standards, backup and restore with the file picker and
 * Dropbox) and the help screens through the main menu. Tab screens are built with tab() from the
 * intent a TabHost tab holds; the RealTabActivity shadow lets those hosts use their layout's
 * TabHost. Helpers write rows straight into the app's SQLite databases and read them back by count
 * or title. Each test therefore sets its own data before acting and checks what is stored after.
 * Results of pickers and editors are passed back to the calling screen with deliver().
 */
package com.rk.gymstat;

import static com.rk.gymstat.ToolsBodyTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Surface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.calbetra.FileDialog;
import com.dropbox.client2.android.AuthActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** Tools → forward: standards, backup and restore (with the file picker); main → help. */
@Config(shadows = ToolsDataTest.RealTabActivity.class)
public class ToolsDataTest extends AppTest {

	/**
	 * Robolectric's own TabActivity shadow hands out a new TabHost that was never set up, so the
	 * app's clearAllTabs() throws there; this one lets TabActivity use the layout's TabHost as
	 * Android does. Robolectric's TabHost shadow records the tabs without starting their
	 * activities: tab() starts the one a tab holds.
	 */
	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}

	/** The tab's activity, started from the intent the tab holds. */
	static <T extends Activity> ActivityController<T> tab(TabActivity host, String tag, Class<T> cls) {
		// Robolectric's TabHost shadow keeps each spec by tag; its content intent names the
		// activity the tab would start, checked against cls before the activity is built.
		TabHost.TabSpec spec = shadowOf(host.getTabHost()).getSpecByTag(tag);
		Intent intent = shadowOf(spec).getContentAsIntent();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		// Being static, this cannot use the instance idle(), so it idles the main looper itself.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return c;
	}

	// ---- Standards ----

	private NormActivity openStandards() {
		MainMenu menu = startApp();
		press(menu, "tools", "forward", "standarts");
		return follow(menu, NormActivity.class);
	}

	/** The grid as shown: one "a|b|c" string a row, column 0 from the fixed left column. */
	private List<String> grid(NormActivity n) {
		TableLayout left = (TableLayout) n.findViewById(R.id.norm_port_leftcol);
		TableLayout center = (TableLayout) n.findViewById(R.id.norm_port_center);
		List<String> rows = new ArrayList<String>();
		// Rows sit at even child indices in both tables, so the loop steps by two and reads the
		// same index from the center table. The left column gives the first cell of each row.
		for (int i = 0; i < left.getChildCount(); i += 2) {
			StringBuilder row = new StringBuilder(((TextView) left.getChildAt(i)).getText());
			TableRow r = (TableRow) center.getChildAt(i);
			for (int k = 0; k < r.getChildCount(); k++) row.append('|').append(((TextView) r.getChildAt(k)).getText());
			rows.add(row.toString());
		}
		return rows;
	}

	private void addOwnTable(String title, String xml) {
		// Opens the standards database under the app's name and version and inserts a row the
		// screen later lists as an own table.
		NormTableHelper h = new NormTableHelper(RuntimeEnvironment.getApplication(), "gym_standarts", null, 1);
		ContentValues v = new ContentValues();
		v.put("title", title);
		v.put("xml_info", xml);
		h.getWritableDatabase().insert("standarts", null, v);
		h.close();
	}

	/**
	 * A two-by-two table in the stored xml form; the escaped ampersand reads back as "100 & more".
	 */
	private static final String OWN = "<standarts><size cols=\"2\" rows=\"2\" /><cell col=\"0\" row=\"0\">Lift</cell>"
			+ "<cell col=\"1\" row=\"0\">Goal</cell><cell col=\"0\" row=\"1\">Squat</cell><cell col=\"1\" row=\"1\">100 &amp; more</cell></standarts>";

	private List<String> titles() {
		NormTableHelper h = new NormTableHelper(RuntimeEnvironment.getApplication(), "gym_standarts", null, 1);
		// Ordered by _id, so the two built-in tables come first, Russian then English, and own
		// tables follow in insert order.
		Cursor c = h.getReadableDatabase().rawQuery("select title from standarts order by _id", null);
		List<String> t = new ArrayList<String>();
		while (c.moveToNext()) t.add(c.getString(0));
		c.close();
		h.close();
		return t;
	}

	/** The grid's cells in the editor, row by row. */
	private List<EditText> cells(CustomTableEditor e) {
		TableLayout grid = (TableLayout) e.findViewById(R.id.table_editor_main);
		List<EditText> cells = new ArrayList<EditText>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			TableRow r = (TableRow) grid.getChildAt(i);
			// Only EditText children count, so other views in a row are skipped; cells come row by
			// row, left to right.
			for (int k = 0; k < r.getChildCount(); k++) if (r.getChildAt(k) instanceof EditText) cells.add((EditText) r.getChildAt(k));
		}
		return cells;
	}

	@Test
	public void standardsShowTheBuiltInTableOfTheLanguage() {
		NormActivity n = openStandards();
		assertEquals(NormTableHelper.DEFAULT_EN_1, text(n, R.id.view_caption));
		List<String> g = grid(n);
		assertEquals(10, g.size());
		assertEquals("Weight class|Elite|Master|Class I|Class II|Class III|Class IV", g.get(0));
		// Empty cells show as nothing between the bars.
		assertEquals("120+ kg||||||", g.get(9));
		// The "lang" preference chooses the built-in table the next open shows.
		PreferenceManager.getDefaultSharedPreferences(n).edit().putString("lang", "ru").commit();
		n = openStandards();
		assertEquals(NormTableHelper.DEFAULT_RU_1, text(n, R.id.view_caption));
		assertEquals("Весовая категория|МСМК|МС|КМС|I разряд|II разряд|III разряд", grid(n).get(0));
	}

	@Test
	public void standardsInLandscapeHaveTheFirstRowAsHeader() {
		// Rotation is set before the screen opens so it builds its landscape form. There the first
		// row is a 7-cell header in the left table, and the center's 18 children begin with the
		// first weight class.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		NormActivity n = openStandards();
		TableLayout left = (TableLayout) n.findViewById(R.id.norm_port_leftcol);
		TableRow header = (TableRow) left.getChildAt(0);
		assertEquals(7, header.getChildCount());
		assertEquals("Elite", ((TextView) header.getChildAt(1)).getText().toString());
		TableLayout center = (TableLayout) n.findViewById(R.id.norm_port_center);
		assertEquals(18, center.getChildCount());
		assertEquals("53 kg", ((TextView) ((TableRow) center.getChildAt(0)).getChildAt(0)).getText().toString());
	}

	@Test
	public void newOwnTableThroughTheEditor() {
		NormActivity n = openStandards();
		// Item 0 asks for a new table: the editor gets an empty XMLDATA string and starts with the
		// untitled name.
		n.onOptionsItemSelected(new RoboMenuItem(0));
		Intent request = shadowOf(n).peekNextStartedActivity();
		assertEquals("", request.getStringExtra("XMLDATA"));
		CustomTableEditor e = follow(n, CustomTableEditor.class);
		assertEquals(n.getString(R.string.noname), text(e, R.id.table_edit_title));
		((EditText) e.findViewById(R.id.table_edit_title)).setText("My lifts");
		// Editor item 2 opens the size dialog; 2 rows by 3 columns give six cells.
		e.onOptionsItemSelected(new RoboMenuItem(2));
		AlertDialog size = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) size.findViewById(R.id.rows)).setText("2");
		((EditText) size.findViewById(R.id.cols)).setText("3");
		size.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		List<EditText> cells = cells(e);
		assertEquals(6, cells.size());
		// The angle brackets in "100 <kg>" must come back as typed text, not be taken as xml.
		String[] typed = {"Lift", "Goal", "Best", "Bench", "100 <kg>", "90"};
		for (int i = 0; i < 6; i++) cells.get(i).setText(typed[i]);
		// Item 1 saves and finishes the editor; once deliver() hands its result back, the
		// standards screen shows and stores the new table.
		e.onOptionsItemSelected(new RoboMenuItem(1));
		assertTrue(e.isFinishing());
		deliver(n, e, request);
		assertEquals("My lifts", text(n, R.id.view_caption));
		assertEquals(Arrays.asList("Lift|Goal|Best", "Bench|100 <kg>|90"), grid(n));
		assertEquals(Arrays.asList(NormTableHelper.DEFAULT_RU_1, NormTableHelper.DEFAULT_EN_1, "My lifts"), titles());
		// It is the one shown on the next visit.
		assertEquals("My lifts", text(openStandards(), R.id.view_caption));
	}

	@Test
	public void selectShowsOwnTablesAndTheBuiltInOfTheLanguage() {
		addOwnTable("Mine", OWN);
		NormActivity n = openStandards();
		// Item 3 lists the built-in table of the current language only, English here, then the own
		// tables.
		n.onOptionsItemSelected(new RoboMenuItem(3));
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = choice.getListView();
		assertEquals(2, items.getAdapter().getCount());
		assertEquals(NormTableHelper.DEFAULT_EN_1, items.getAdapter().getItem(0).toString());
		assertEquals("Mine", items.getAdapter().getItem(1).toString());
		shadowOf(choice).clickOnItem(1);
		idle();
		assertEquals("Mine", text(n, R.id.view_caption));
		assertEquals(Arrays.asList("Lift|Goal", "Squat|100 & more"), grid(n));
		// The chosen title is kept as last_standart, which decides the table shown on the next
		// open.
		assertEquals("Mine", PreferenceManager.getDefaultSharedPreferences(n).getString("last_standart", ""));
	}

	@Test
	public void editOwnTableThroughTheEditor() {
		addOwnTable("Mine", OWN);
		// Storing last_standart first makes "Mine" the shown table, so item 1 edits it and not a
		// built-in.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("last_standart", "Mine").commit();
		NormActivity n = openStandards();
		n.onOptionsItemSelected(new RoboMenuItem(1));
		Intent request = shadowOf(n).peekNextStartedActivity();
		CustomTableEditor e = follow(n, CustomTableEditor.class);
		assertEquals("Mine", text(e, R.id.table_edit_title));
		List<EditText> cells = cells(e);
		assertEquals(4, cells.size());
		assertEquals("100 & more", cells.get(3).getText().toString());
		cells.get(3).setText("120");
		((EditText) e.findViewById(R.id.table_edit_title)).setText("Mine 2");
		e.onOptionsItemSelected(new RoboMenuItem(1));
		deliver(n, e, request);
		assertEquals("Mine 2", text(n, R.id.view_caption));
		assertEquals(Arrays.asList("Lift|Goal", "Squat|120"), grid(n));
		// The edit replaces the row instead of adding one: still three titles, the last one
		// renamed.
		assertEquals(Arrays.asList(NormTableHelper.DEFAULT_RU_1, NormTableHelper.DEFAULT_EN_1, "Mine 2"), titles());
	}

	@Test
	public void removeOwnTableAfterConfirmation() {
		addOwnTable("Mine", OWN);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("last_standart", "Mine").commit();
		NormActivity n = openStandards();
		n.onOptionsItemSelected(new RoboMenuItem(2));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(n.getString(R.string.remove_current_standart), shadowOf(confirm).getMessage().toString());
		// Yes deletes the shown table and falls back to the English built-in, which is also
		// written to last_standart.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Arrays.asList(NormTableHelper.DEFAULT_RU_1, NormTableHelper.DEFAULT_EN_1), titles());
		assertEquals(NormTableHelper.DEFAULT_EN_1, text(n, R.id.view_caption));
		assertEquals(10, grid(n).size());
		assertEquals(NormTableHelper.DEFAULT_EN_1, PreferenceManager.getDefaultSharedPreferences(n).getString("last_standart", ""));
	}

	@Test
	public void builtInTablesRefuseEditAndRemove() {
		NormActivity n = openStandards();
		// For built-in tables, edit and remove return false and show a toast, with no editor and
		// no dialog.
		assertFalse(n.onOptionsItemSelected(new RoboMenuItem(1)));
		assertEquals(n.getString(R.string.unable_edit_def_stand), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(n).getNextStartedActivity());
		assertFalse(n.onOptionsItemSelected(new RoboMenuItem(2)));
		assertEquals(n.getString(R.string.unable_remove_def_stand), ShadowToast.getTextOfLatestToast());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(2, titles().size());
	}

	// ---- Backup and restore ----

	private BackupRestoreMain openBackupRestore() {
		MainMenu menu = startApp();
		press(menu, "tools", "forward", "backup-restore");
		return follow(menu, BackupRestoreMain.class);
	}

	private static long day(int y, int m, int d) {
		Calendar c = Calendar.getInstance();
		// clear() zeroes every field first, so the value is local midnight of the day; months
		// count from 0 as in Calendar.
		c.clear();
		c.set(y, m, d);
		return c.getTimeInMillis();
	}

	/** Workouts (stat rows) and measurements (body_stats rows) on the given days. */
	private void data(long[] workouts, long[] measures) {
		// Replaces all rows of stat and body_stats. Each workout row gets only a checkpoint; each
		// measurement gets a checkpoint and a fixed weight of 80. Both helpers use the app's names
		// and versions and are closed afterwards, so screens see the rows on disk.
		StatDBHelper gym = new StatDBHelper(RuntimeEnvironment.getApplication(), "gym_database", null, 30);
		SQLiteDatabase g = gym.getWritableDatabase();
		g.delete("stat", null, null);
		for (long w : workouts) {
			ContentValues v = new ContentValues();
			v.put("checkpoint", w);
			g.insert("stat", null, v);
		}
		gym.close();
		BodyDBHelper body = new BodyDBHelper(RuntimeEnvironment.getApplication(), "body_stats", null, 11);
		SQLiteDatabase b = body.getWritableDatabase();
		b.delete("body_stats", null, null);
		for (long m : measures) {
			ContentValues v = new ContentValues();
			v.put("checkpoint", m);
			v.put("weight", 80f);
			b.insert("body_stats", null, v);
		}
		body.close();
	}

	private int count(String db, String table) {
		// Opens the file read-only by path, apart from the app's helpers, so it counts exactly
		// what the restore left on disk.
		SQLiteDatabase d = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath(db).getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		Cursor c = d.rawQuery("select count(*) from " + table, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		d.close();
		return n;
	}

	/** The names the picker lists, in order. */
	private List<String> rows(FileDialog fd) {
		ListView lv = fd.getListView();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			names.add(String.valueOf(((java.util.Map<?, ?>) lv.getAdapter().getItem(i)).get("name")));
		return names;
	}

	private void tapRow(FileDialog fd, String name) {
		int i = rows(fd).indexOf(name);
		// On failure the message lists the rows actually shown.
		assertTrue(name + " not in " + rows(fd), i >= 0);
		fd.getListView().performItemClick(null, i, i);
		idle();
	}

	private String confirmation(Activity a, int workouts, String lastWorkout, int measures, String lastMeasure) {
		// Four "label: value" lines, a blank line, then the confirm prompt; the date is "-" when
		// there is nothing to count.
		return a.getString(R.string.total_checkpoints) + ": " + workouts + "\n" + a.getString(R.string.last_checkpoint) + ": "
				+ lastWorkout + "\n" + a.getString(R.string.total_measures) + ": " + measures + "\n"
				+ a.getString(R.string.last_measure) + ": " + lastMeasure + "\n\n" + a.getString(R.string.confirm_restore);
	}

	private String gymBook(String key) {
		// "gym-book" is its own preferences file, apart from the default preferences.
		return RuntimeEnvironment.getApplication().getSharedPreferences("gym-book", 0).getString(key, "");
	}

	@Test
	public void backupIntoPickedFolderAndRestoreItsBackupFileWithCounts() {
		// Of the three workouts, the second inserted has the latest day and is the one the
		// confirmation shows as last; insert order does not decide it.
		data(new long[] {day(2021, 0, 5), day(2021, 2, 10), day(2021, 1, 1)}, new long[] {day(2021, 0, 6), day(2021, 1, 1)});
		File folder = new File(Environment.getExternalStorageDirectory(), "gymbackup");
		folder.mkdirs();
		BackupRestoreMain main = openBackupRestore();
		assertEquals(main.getString(R.string.backup_title), shadowOf(shadowOf(main.getTabHost()).getSpecByTag("1")).getIndicatorLabel());
		Activity backup = tab(main, "1", BackupActivity.class).get();
		backup.findViewById(R.id.csv_import_open_file).performClick();
		// Peeking leaves the request queued, so follow() can still open the picker and deliver()
		// can answer it.
		Intent request = shadowOf(backup).peekNextStartedActivity();
		assertEquals(com.calbetra.SelectionMode.MODE_OPEN_FOLDER, request.getIntExtra("SELECTION_MODE", -1));
		FileDialog fd = follow(backup, FileDialog.class);
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), text(fd, R.id.path));
		tapRow(fd, "gymbackup");
		assertEquals(folder.getAbsolutePath(), text(fd, R.id.path));
		fd.findViewById(R.id.fdButtonSelect).performClick();
		deliver(backup, fd, request);
		// The chosen folder comes back with a trailing slash and is also stored as
		// last-backup-dir.
		assertEquals(folder.getAbsolutePath() + "/", text(backup, R.id.csv_import_file));
		assertEquals(folder.getAbsolutePath() + "/", gymBook("last-backup-dir"));
		backup.findViewById(R.id.btn_backup).performClick();
		assertEquals(backup.getString(R.string.backup_finished), ShadowToast.getTextOfLatestToast());
		assertTrue(backup.isFinishing());
		String[] names = folder.list();
		Arrays.sort(names);
		assertEquals(2, names.length);
		// Sorting puts body_stats before gym_database; each name carries a two-, two- and
		// four-digit group before its extension.
		assertTrue(names[0], names[0].matches("body_stats_\\d\\d-\\d\\d-\\d{4}\\.backup2"));
		assertTrue(names[1], names[1].matches("gym_database_\\d\\d-\\d\\d-\\d{4}\\.backup"));

		// The data change after the backup; the restore brings the backup's back.
		data(new long[] {day(2022, 4, 5)}, new long[0]);
		Activity restore = tab(main, "2", RestoreActivity.class).get();
		restore.findViewById(R.id.csv_import_open_file).performClick();
		request = shadowOf(restore).peekNextStartedActivity();
		fd = follow(restore, FileDialog.class);
		tapRow(fd, "gymbackup");
		// Only the .backup file is offered, not the .backup2 beside it.
		assertEquals("[../, " + names[1] + "]", rows(fd).toString());
		tapRow(fd, names[1]);
		deliver(restore, fd, request);
		restore.findViewById(R.id.btn_restore).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The counts come from the backup file, not from the single workout now in the database.
		assertEquals(confirmation(restore, 3, "10 March 2021", 2, "1 February 2021"), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(restore.getString(R.string.restoring_success), ShadowToast.getTextOfLatestToast());
		assertEquals(3, count("gym_database", "stat"));
		assertEquals(2, count("body_stats", "body_stats"));
		// After restoring, the temporary database is gone and a current cycle id above 0 is
		// stored.
		assertFalse(restore.getDatabasePath("gym_database_temp").exists());
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("gym-book", 0).getInt("current-cycle-id", -1) > 0);

		// Without the body-stats file beside the backup, the measurements stay as they are.
		new File(folder, names[0]).delete();
		// The measurement written now must survive: only the gym database file is left to restore,
		// so the confirmation shows 0 measures and "-".
		data(new long[0], new long[] {day(2022, 4, 6)});
		restore.findViewById(R.id.btn_restore).performClick();
		confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(confirmation(restore, 3, "10 March 2021", 0, "-"), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, count("body_stats", "body_stats"));
	}

	@Test
	public void dropboxBackupAndRestoreThroughStandIn() {
		data(new long[] {day(2021, 0, 5), day(2021, 0, 7)}, new long[] {day(2021, 0, 6)});
		BackupRestoreMain main = openBackupRestore();
		ActivityController<BackupActivity> bc = tab(main, "1", BackupActivity.class);
		BackupActivity backup = bc.get();
		RadioButton toDropbox = (RadioButton) backup.findViewById(R.id.radio_backup_to_dropbox);
		// Choosing Dropbox unchecks the file option.
		toDropbox.performClick();
		assertFalse(((RadioButton) backup.findViewById(R.id.radio_backup_to_file)).isChecked());
		backup.findViewById(R.id.btn_backup).performClick();
		// The sign-in screen opens and closes by itself; back from it, the upload runs.
		assertTrue(follow(backup, AuthActivity.class).isFinishing());
		// Pausing and resuming is the return from the sign-in screen, and the upload runs on it. A
		// token is stored and the copies land under the files directory's "dropbox" folder, the
		// gym database with its full length.
		bc.pause().resume();
		idle();
		assertFalse(gymBook("dropbox-access-token").isEmpty());
		assertEquals(backup.getString(R.string.backup_finished), ShadowToast.getTextOfLatestToast());
		File dropbox = new File(backup.getFilesDir(), "dropbox");
		assertEquals(backup.getDatabasePath("gym_database").length(), new File(dropbox, "gym_database.backup").length());
		assertTrue(new File(dropbox, "body_stats.backup2").length() > 0);

		// The data change first, so the counts after the restore can only come from the upload.
		data(new long[0], new long[] {day(2022, 0, 1), day(2022, 0, 2)});
		ActivityController<RestoreActivity> rc = tab(main, "2", RestoreActivity.class);
		RestoreActivity restore = rc.get();
		restore.findViewById(R.id.radio_restore_from_dropbox).performClick();
		assertFalse(((RadioButton) restore.findViewById(R.id.radio_restore_from_file)).isChecked());
		restore.findViewById(R.id.btn_restore).performClick();
		assertTrue(follow(restore, AuthActivity.class).isFinishing());
		rc.pause().resume();
		idle();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(confirmation(restore, 2, "7 January 2021", 1, "6 January 2021"), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(2, count("gym_database", "stat"));
		assertEquals(1, count("body_stats", "body_stats"));
	}

	@Test
	public void backupAndRestoreRefuseWithoutAChoiceAndNoKeepsData() {
		data(new long[] {day(2021, 0, 5)}, new long[0]);
		BackupRestoreMain main = openBackupRestore();
		BackupActivity backup = tab(main, "1", BackupActivity.class).get();
		backup.findViewById(R.id.btn_backup).performClick();
		assertEquals(backup.getString(R.string.select_backup_folder), ShadowToast.getTextOfLatestToast());
		assertFalse(backup.isFinishing());

		RestoreActivity restore = tab(main, "2", RestoreActivity.class).get();
		restore.findViewById(R.id.btn_restore).performClick();
		assertEquals(restore.getString(R.string.select_restore_file), ShadowToast.getTextOfLatestToast());
		// Nothing on Dropbox yet: a toast and no confirmation.
		ActivityController<RestoreActivity> rc = tab(main, "2", RestoreActivity.class);
		restore = rc.get();
		restore.findViewById(R.id.radio_restore_from_dropbox).performClick();
		restore.findViewById(R.id.btn_restore).performClick();
		rc.pause().resume();
		idle();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(restore.getString(R.string.backup_file_not_found) + ": gym_database.backup"));
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

		// A backup made earlier (here: a copy of today's data with one workout more), answered No.
		File folder = new File(Environment.getExternalStorageDirectory(), "old");
		folder.mkdirs();
		RuntimeEnvironment.getApplication().getSharedPreferences("gym-book", 0).edit()
				.putString("last-backup-dir", folder.getPath()).commit();
		backup = tab(main, "1", BackupActivity.class).get();
		assertEquals(folder.getPath(), text(backup, R.id.csv_import_file));
		// The backup goes straight into that folder, holding the single workout; the data then
		// change to two.
		backup.findViewById(R.id.btn_backup).performClick();
		data(new long[] {day(2021, 0, 5), day(2021, 0, 9)}, new long[0]);
		restore = tab(main, "2", RestoreActivity.class).get();
		restore.findViewById(R.id.csv_import_open_file).performClick();
		Intent request = shadowOf(restore).peekNextStartedActivity();
		FileDialog fd = follow(restore, FileDialog.class);
		tapRow(fd, "old");
		// Row 0 is "../", so row 1 is the folder's first entry: the .backup file, since .backup2
		// is not listed.
		tapRow(fd, rows(fd).get(1));
		deliver(restore, fd, request);
		restore.findViewById(R.id.btn_restore).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// Answering No keeps the current two workouts and leaves the restore screen open.
		assertEquals(2, count("gym_database", "stat"));
		assertFalse(restore.isFinishing());
	}

	@Test
	public void filePickerListsFoldersFirstMatchesTheExtensionGoesUpAndBackCancels() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "pick");
		new File(dir, "b_dir").mkdirs();
		new File(dir, "A_dir").mkdirs();
		// Names differ in case and extension to exercise the filter.
		for (String f : new String[] {"z.backup", "a.BACKUP", "c.backup2", "d.csv"}) new File(dir, f).createNewFile();
		RestoreActivity restore = tab(openBackupRestore(), "2", RestoreActivity.class).get();
		restore.findViewById(R.id.csv_import_open_file).performClick();
		Intent request = shadowOf(restore).peekNextStartedActivity();
		FileDialog fd = follow(restore, FileDialog.class);
		// When picking a file the select button is hidden, and a file is chosen by tapping it.
		assertEquals(View.GONE, fd.findViewById(R.id.fdButtonSelect).getVisibility());
		tapRow(fd, "pick");
		// The parent entry comes first, then folders sorted ignoring case, then the files whose
		// extension matches ignoring case; .backup2 and .csv are left out.
		assertEquals("[../, A_dir, b_dir, a.BACKUP, z.backup]", rows(fd).toString());
		tapRow(fd, "../");
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), text(fd, R.id.path));
		fd.onBackPressed();
		// Back gives RESULT_CANCELED, and the restore screen's file field stays empty.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(fd).getResultCode());
		deliver(restore, fd, request);
		assertEquals("", text(restore, R.id.csv_import_file));

		// A folder that cannot be read: a toast, and the picker shows the root instead.
		Intent i = new Intent(restore, FileDialog.class).putExtra("START_PATH", "/no/such/folder")
				.putExtra("caption", "Pick one").putExtra("show_path", 0);
		// Built by hand with a folder that does not exist, a caption and show_path 0.
		fd = Robolectric.buildActivity(FileDialog.class, i).setup().get();
		assertEquals(fd.getString(R.string.cant_read_folder), ShadowToast.getTextOfLatestToast());
		assertEquals("Pick one", text(fd, R.id.file_dialog_caption));
		assertEquals("/", text(fd, R.id.path));
		// show_path 0 hides the path line, which still holds "/".
		assertEquals(View.GONE, fd.findViewById(R.id.path).getVisibility());
	}

	// ---- Help ----

	private HelpActivity openHelp() {
		MainMenu menu = startApp();
		press(menu, "help");
		return follow(menu, HelpActivity.class);
	}

	@Test
	public void helpSectionsOpenAndClose() {
		HelpActivity help = openHelp();
		assertEquals(help.getString(R.string.help_title), shadowOf(shadowOf(help.getTabHost()).getSpecByTag("2")).getIndicatorLabel());
		HelpContent content = tab(help, "2", HelpContent.class).get();
		int[][] sections = {{R.id.section_01, R.id.section_01_text}, {R.id.section_02, R.id.section_02_text},
				{R.id.section_03, R.id.section_03_text}, {R.id.section_04, R.id.section_04_text}, {R.id.section_05, R.id.section_05_text},
				{R.id.section_06, R.id.section_06_text}, {R.id.section_07, R.id.section_07_text}, {R.id.section_08, R.id.section_08_text}};
		// Each of the eight sections opens its text on a tap of its header and closes it on the
		// next tap.
		for (int[] s : sections) {
			View text = content.findViewById(s[1]);
			assertEquals(View.GONE, text.getVisibility());
			content.findViewById(s[0]).performClick();
			assertEquals(View.VISIBLE, text.getVisibility());
			content.findViewById(s[0]).performClick();
			assertEquals(View.GONE, text.getVisibility());
		}
	}

	@Test
	public void helpOneRepMaxButtonOpensTheCalculator() {
		HelpContent content = tab(openHelp(), "2", HelpContent.class).get();
		content.findViewById(R.id.section_03).performClick();
		// isShown is true only once section_03 is open, which is why it is tapped first.
		assertTrue(content.findViewById(R.id.help_content_rm).isShown());
		content.findViewById(R.id.help_content_rm).performClick();
		CalcRm rm = follow(content, CalcRm.class);
		assertEquals(rm.getString(R.string.rm_caption), text(rm, R.id.view_caption));
	}

	@Test
	public void fastStartMigrateWithoutTheFreeEditionGivesItsToast() {
		HelpActivity help = openHelp();
		assertEquals(help.getString(R.string.fast_start), shadowOf(shadowOf(help.getTabHost()).getSpecByTag("1")).getIndicatorLabel());
		HelpFastStartActivity fast = tab(help, "1", HelpFastStartActivity.class).get();
		assertNotNull(ToolsBodyTest.byText(fast.getWindow().getDecorView(), fast.getString(R.string.getting_started)));
		// The second migration view starts hidden, and without the free edition the migrate button
		// shows a toast and no dialog.
		assertEquals(View.GONE, fast.findViewById(R.id.help_fast_migration2).getVisibility());
		fast.findViewById(R.id.help_fast_start_migrate).performClick();
		assertEquals(fast.getString(R.string.free_ver_not_found), ShadowToast.getTextOfLatestToast());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}
}
