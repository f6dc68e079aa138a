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
import android.widget.ListView;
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

	@Test
	public void backupIntoPickedFolderThenRestorePickerOffersItsBackupFile() {
		data(new long[] {day(2021, 0, 5)}, new long[] {day(2021, 0, 6)});
		File folder = new File(Environment.getExternalStorageDirectory(), "gymbackup");
		folder.mkdirs();
		BackupRestoreMain main = openBackupRestore();
		Activity backup = tab(main, "1", BackupActivity.class).get();
		backup.findViewById(R.id.csv_import_open_file).performClick();
		Intent request = shadowOf(backup).peekNextStartedActivity();
		assertEquals(com.calbetra.SelectionMode.MODE_OPEN_FOLDER, request.getIntExtra("SELECTION_MODE", -1));
		FileDialog fd = follow(backup, FileDialog.class);
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), text(fd, R.id.path));
		tapRow(fd, "gymbackup");
		assertEquals(folder.getAbsolutePath(), text(fd, R.id.path));
		fd.findViewById(R.id.fdButtonSelect).performClick();
		assertEquals(folder.getAbsolutePath() + "/", shadowOf(fd).getResultIntent().getStringExtra("RESULT_PATH"));
		deliver(backup, fd, request);
		assertEquals(folder.getAbsolutePath() + "/", text(backup, R.id.csv_import_file));
		backup.findViewById(R.id.btn_backup).performClick();
		assertEquals(backup.getString(R.string.backup_finished), ShadowToast.getTextOfLatestToast());
		String[] names = folder.list();
		java.util.Arrays.sort(names);
		assertEquals(2, names.length);
		assertTrue(names[0], names[0].matches("body_stats_\\d\\d-\\d\\d-\\d{4}\\.backup2"));
		assertTrue(names[1], names[1].matches("gym_database_\\d\\d-\\d\\d-\\d{4}\\.backup"));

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
		assertNotNull(confirm);
		assertTrue(shadowOf(confirm).getMessage().toString().startsWith(restore.getString(R.string.total_checkpoints) + ": 1\n"));
	}
}
