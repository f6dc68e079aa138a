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
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TabHost;

import com.calbetra.FileDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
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
		TabHost.TabSpec spec = shadowOf(host.getTabHost()).getSpecByTag(tag);
		Intent intent = shadowOf(spec).getContentAsIntent();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return c;
	}

	// ---- Backup and restore ----

	private ActivityController<BackupRestoreMain> mTabs;

	private BackupRestoreMain openBackupRestore() {
		MainMenu menu = startApp();
		press(menu, "tools", "forward", "backup-restore");
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(BackupRestoreMain.class.getName(), intent.getComponent().getClassName());
		mTabs = Robolectric.buildActivity(BackupRestoreMain.class, intent).setup();
		idle();
		return mTabs.get();
	}

	private static long day(int y, int m, int d) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(y, m, d);
		return c.getTimeInMillis();
	}

	/** Workouts (stat rows) and measurements (body_stats rows) on the given days. */
	private void data(long[] workouts, long[] measures) {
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
		assertTrue(name + " not in " + rows(fd), i >= 0);
		fd.getListView().performItemClick(null, i, i);
		idle();
	}

	/** Taps the screen's open button, goes into the picker it starts and returns it. */
	private FileDialog picker(Activity screen) {
		screen.findViewById(R.id.csv_import_open_file).performClick();
		return follow(screen, FileDialog.class);
	}

	private String confirmation(Activity a, int workouts, String lastWorkout, int measures, String lastMeasure) {
		return a.getString(R.string.total_checkpoints) + ": " + workouts + "\n" + a.getString(R.string.last_checkpoint) + ": "
				+ lastWorkout + "\n" + a.getString(R.string.total_measures) + ": " + measures + "\n"
				+ a.getString(R.string.last_measure) + ": " + lastMeasure + "\n\n" + a.getString(R.string.confirm_restore);
	}

	private String gymBook(String key) {
		return RuntimeEnvironment.getApplication().getSharedPreferences("gym-book", 0).getString(key, "");
	}

	@Test
	public void backupIntoPickedFolderAndRestoreItsBackupFileWithCounts() {
		data(new long[] {day(2021, 0, 5), day(2021, 2, 10), day(2021, 1, 1)}, new long[] {day(2021, 0, 6), day(2021, 1, 1)});
		File folder = new File(Environment.getExternalStorageDirectory(), "gymbackup");
		folder.mkdirs();
		BackupRestoreMain main = openBackupRestore();
		assertEquals(main.getString(R.string.backup_title), shadowOf(shadowOf(main.getTabHost()).getSpecByTag("1")).getIndicatorLabel());
		Activity backup = tab(main, "1", BackupActivity.class).get();
		backup.findViewById(R.id.csv_import_open_file).performClick();
		Intent request = shadowOf(backup).peekNextStartedActivity();
		assertEquals(com.calbetra.SelectionMode.MODE_OPEN_FOLDER, request.getIntExtra("SELECTION_MODE", -1));
		FileDialog fd = follow(backup, FileDialog.class);
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), text(fd, R.id.path));
		tapRow(fd, "gymbackup");
		assertEquals(folder.getAbsolutePath(), text(fd, R.id.path));
		fd.findViewById(R.id.fdButtonSelect).performClick();
		deliver(backup, fd, request);
		assertEquals(folder.getAbsolutePath() + "/", text(backup, R.id.csv_import_file));
		assertEquals(folder.getAbsolutePath() + "/", gymBook("last-backup-dir"));
		backup.findViewById(R.id.btn_backup).performClick();
		assertEquals(backup.getString(R.string.backup_finished), ShadowToast.getTextOfLatestToast());
		assertTrue(backup.isFinishing());
		String[] names = folder.list();
		java.util.Arrays.sort(names);
		assertEquals(2, names.length);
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
		assertEquals(confirmation(restore, 3, "10 March 2021", 2, "1 February 2021"), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(restore.getString(R.string.restoring_success), ShadowToast.getTextOfLatestToast());
		assertEquals(3, count("gym_database", "stat"));
		assertEquals(2, count("body_stats", "body_stats"));
		assertFalse(restore.getDatabasePath("gym_database_temp").exists());
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("gym-book", 0).getInt("current-cycle-id", -1) > 0);
	}

	@Test
	public void dropboxBackupAndRestoreThroughStandIn() {
		data(new long[] {day(2021, 0, 5), day(2021, 0, 7)}, new long[] {day(2021, 0, 6)});
		BackupRestoreMain main = openBackupRestore();
		ActivityController<BackupActivity> bc = tab(main, "1", BackupActivity.class);
		BackupActivity backup = bc.get();
		RadioButton toDropbox = (RadioButton) backup.findViewById(R.id.radio_backup_to_dropbox);
		toDropbox.performClick();
		assertFalse(((RadioButton) backup.findViewById(R.id.radio_backup_to_file)).isChecked());
		backup.findViewById(R.id.btn_backup).performClick();
		// Back from signing in, the upload runs.
		bc.pause().resume();
		idle();
		assertFalse(gymBook("dropbox-access-token").isEmpty());
		assertEquals(backup.getString(R.string.backup_finished), ShadowToast.getTextOfLatestToast());
		File dropbox = new File(backup.getFilesDir(), "dropbox");
		assertEquals(backup.getDatabasePath("gym_database").length(), new File(dropbox, "gym_database.backup").length());
		assertTrue(new File(dropbox, "body_stats.backup2").length() > 0);

		data(new long[0], new long[] {day(2022, 0, 1), day(2022, 0, 2)});
		ActivityController<RestoreActivity> rc = tab(main, "2", RestoreActivity.class);
		RestoreActivity restore = rc.get();
		restore.findViewById(R.id.radio_restore_from_dropbox).performClick();
		assertFalse(((RadioButton) restore.findViewById(R.id.radio_restore_from_file)).isChecked());
		restore.findViewById(R.id.btn_restore).performClick();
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
		backup.findViewById(R.id.btn_backup).performClick();
		data(new long[] {day(2021, 0, 5), day(2021, 0, 9)}, new long[0]);
		restore = tab(main, "2", RestoreActivity.class).get();
		restore.findViewById(R.id.csv_import_open_file).performClick();
		Intent request = shadowOf(restore).peekNextStartedActivity();
		FileDialog fd = follow(restore, FileDialog.class);
		tapRow(fd, "old");
		tapRow(fd, rows(fd).get(1));
		deliver(restore, fd, request);
		restore.findViewById(R.id.btn_restore).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(2, count("gym_database", "stat"));
		assertFalse(restore.isFinishing());
	}

	@Test
	public void filePickerListsFoldersFirstMatchesTheExtensionGoesUpAndBackCancels() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "pick");
		new File(dir, "b_dir").mkdirs();
		new File(dir, "A_dir").mkdirs();
		for (String f : new String[] {"z.backup", "a.BACKUP", "c.backup2", "d.csv"}) new File(dir, f).createNewFile();
		RestoreActivity restore = tab(openBackupRestore(), "2", RestoreActivity.class).get();
		restore.findViewById(R.id.csv_import_open_file).performClick();
		Intent request = shadowOf(restore).peekNextStartedActivity();
		FileDialog fd = follow(restore, FileDialog.class);
		assertEquals(View.GONE, fd.findViewById(R.id.fdButtonSelect).getVisibility());
		tapRow(fd, "pick");
		assertEquals("[../, A_dir, b_dir, a.BACKUP, z.backup]", rows(fd).toString());
		tapRow(fd, "../");
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), text(fd, R.id.path));
		fd.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(fd).getResultCode());
		deliver(restore, fd, request);
		assertEquals("", text(restore, R.id.csv_import_file));

		// A folder that cannot be read: a toast, and the picker shows the root instead.
		Intent i = new Intent(restore, FileDialog.class).putExtra("START_PATH", "/no/such/folder")
				.putExtra("caption", "Pick one").putExtra("show_path", 0);
		fd = Robolectric.buildActivity(FileDialog.class, i).setup().get();
		assertEquals(fd.getString(R.string.cant_read_folder), ShadowToast.getTextOfLatestToast());
		assertEquals("Pick one", text(fd, R.id.file_dialog_caption));
		assertEquals("/", text(fd, R.id.path));
		assertEquals(View.GONE, fd.findViewById(R.id.path).getVisibility());
	}
}
