/*
 * Drives the CSV export and import screens, the standards-table editor and the content provider
 * through the app's own screens under Robolectric. Rows are seeded straight into the database with
 * HistoryTableTest's helpers, and each test checks the written file, the stored rows or the
 * returned cursors. openTab keeps the ImportExportMain in main, so several openTab calls in one
 * test switch tabs of one host instead of starting it again. The tab activities live in the
 * LocalActivityManager shadow's map, which is how openTab looks a screen up by tab id after a
 * click. choose drives FileDialog and hands its finishing intent back to the screen, which then
 * holds the file or folder the buttons use.
 */
package com.rk.gymstat;

import static com.rk.gymstat.HistoryTableTest.PULLUPS;
import static com.rk.gymstat.HistoryTableTest.ROW;
import static com.rk.gymstat.HistoryTableTest.count;
import static com.rk.gymstat.HistoryTableTest.date;
import static com.rk.gymstat.HistoryTableTest.latestDialog;
import static com.rk.gymstat.HistoryTableTest.result;
import static com.rk.gymstat.HistoryTableTest.stat;
import static com.rk.gymstat.HistoryTableTest.text;
import static com.rk.gymstat.HistoryViewsTest.all;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.calbetra.FileDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * CSV export and import (ImportExportMain's tabs), the standards-table editor and the data provider. Robolectric's own
 * TabActivity/TabHost stand-ins start no tab activity, so the real TabActivity, TabHost and TabSpec run here; only
 * the embedded start of a tab's activity (which Robolectric's ActivityThread cannot do) is done by TabActivities.
 */
@Config(shadows = {HistoryDataTest.RealTabActivity.class, HistoryDataTest.RealTabHost.class, HistoryDataTest.RealTabSpec.class,
		HistoryDataTest.TabActivities.class})
public class HistoryDataTest extends AppTest {

	/** Starts a tab's activity (once) as a created and resumed activity whose window content the tab shows. */
	@Implements(LocalActivityManager.class)
	public static class TabActivities {
		/**
		 * Maps a tab id to the activity started for it. startActivity fills it and getActivity
		 * reads it, so both see the same instance for the life of this shadow.
		 */
		private final Map<String, Activity> started = new HashMap<String, Activity>();

		@Implementation
		protected Window startActivity(String id, Intent intent) throws Exception {
			// A second start for the same id returns the existing window, so switching back to a
			// tab keeps its ticks and typed text.
			if (started.containsKey(id)) return started.get(id).getWindow();
			// The class comes from the intent's explicit component and must be an Activity
			// subclass, or asSubclass throws ClassCastException.
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			// The lifecycle runs create, start, postCreate and resume in that order, leaving the
			// activity resumed like a visible tab.
			Activity a = Robolectric.buildActivity(cls, intent).create().start().postCreate(null).resume().get();
			started.put(id, a);
			return a.getWindow();
		}

		@Implementation
		protected Activity getActivity(String id) {
			return started.get(id);
		}
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Before
	public void touchMode() {
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
	}

	// Null at the start of each test, since JUnit makes a new instance per test; the first openTab
	// sets it and later calls reuse it.
	ImportExportMain main;

	/** The ImportExport screen of the tab (0 export, 1 import), opened from MainMenu history → import-export. */
	ImportExport openTab(int tab) {
		if (main == null) {
			MainMenu menu = startApp();
			press(menu, "history", "import-export");
			main = follow(menu, ImportExportMain.class);
		}
		// Clicking the tab's indicator makes TabHost switch tabs, which reaches
		// TabActivities.startActivity; idle lets posted work finish before the lookup.
		main.getTabHost().getTabWidget().getChildTabViewAt(tab).performClick();
		idle();
		// A tab's id is its index plus one, as a string, so tab 0 is looked up as "1" and tab 1 as
		// "2".
		ImportExport screen = (ImportExport) main.getLocalActivityManager().getActivity(String.valueOf(tab + 1));
		// MODE runs opposite to the tab index: export tab 0 carries MODE 1 and import tab 1
		// carries MODE 0; -1 means the extra is missing.
		assertEquals(tab == 0 ? 1 : 0, screen.getIntent().getIntExtra("MODE", -1));
		return screen;
	}

	static List<CheckBox> boxes(ImportExport s) {
		// Collects the check boxes under csv_import_exercises in view order; the tests treat the
		// first one as the date column's box.
		return all(s.findViewById(R.id.csv_import_exercises), CheckBox.class, new ArrayList<CheckBox>());
	}

	static CheckBox box(ImportExport s, String title) {
		// The whole label must match exactly; the first hit wins, and no hit fails the test.
		for (CheckBox b : boxes(s)) if (b.getText().toString().equals(title)) return b;
		throw new AssertionError("no box " + title);
	}

	static EditText column(ImportExport s, String title) {
		// The column-number field is found through the box's parent, the row that holds both.
		return (EditText) ((View) box(s, title).getParent()).findViewById(R.id.csv_import_row_edit);
	}

	/** Chooses in FileDialog the list row named name, then (for a folder) presses Select. */
	void choose(ImportExport s, String name, boolean folder) {
		s.findViewById(R.id.csv_import_open_file).performClick();
		FileDialog d = follow(s, FileDialog.class);
		ListView list = d.getListView();
		// Walks the adapter's items, each a map with a "name" key, until one equals name, so the
		// name must be listed.
		int i = 0;
		while (!((Map<?, ?>) list.getAdapter().getItem(i)).get("name").equals(name)) i++;
		// A click on a file row picks that file; a folder row is then confirmed with Select.
		list.performItemClick(null, i, i);
		if (folder) d.findViewById(R.id.fdButtonSelect).performClick();
		assertTrue(d.isFinishing());
		// The chosen path reaches the screen through this delivered intent, and the tests read it
		// back from csv_import_file.
		deliver(s, d, d.getIntent());
	}

	@Test
	public void csvExportWritesTickedExercisesIntoTheirColumnsAndSharesTheFile() throws Exception {
		// Two checkpoints a week apart; the newer one has no pull-ups result, so its Pull-ups cell
		// is expected empty.
		long older = stat(date(2021, 3, 5));
		result(older, ROW, 80f, 10);
		result(older, PULLUPS, 12f, 1);
		long newer = stat(date(2021, 3, 12));
		result(newer, ROW, 82.5f, 8);
		// Created up front so that choose finds a row named csv.
		File folder = new File(Environment.getExternalStorageDirectory(), "csv");
		folder.mkdirs();

		ImportExport s = openTab(0);
		choose(s, "csv", true);
		// A chosen folder is shown with a trailing slash and remembered under last-export-dir.
		assertEquals(folder.getAbsolutePath() + "/", text(s, R.id.csv_import_file));
		assertEquals(folder.getAbsolutePath() + "/", s.getSharedPreferences("gym-book", 0).getString("last-export-dir", ""));
		// Everything is ticked at first; keep two exercises and give them columns 2 and 3.
		s.onOptionsItemSelected(new RoboMenuItem(2));
		// These ticks come after the untick-all menu item, so only these two exercises stay ticked
		// besides the date column.
		box(s, "Bent-over barbell row").setChecked(true);
		box(s, "Pull-ups").setChecked(true);
		column(s, "Bent-over barbell row").setText("2");
		column(s, "Pull-ups").setText("3");
		s.findViewById(R.id.btn_csv_import).performClick();
		idle();

		File[] files = folder.listFiles();
		assertEquals(1, files.length);
		// The digits in the name are matched by pattern, not by value.
		assertTrue(files[0].getName(), files[0].getName().matches("gym_book_\\d+-\\d+-\\d{4}-\\d+-\\d+\\.csv"));
		// The header is Checkpoint followed by the titles in column order 2 and 3. Rows run oldest
		// first with dd.MM.yyyy dates, and each cell is weight x reps ended by a semicolon. 80f
		// prints as 80 and 82.5f as 82.5, and the newer row leaves Pull-ups empty.
		assertEquals("Checkpoint;Bent-over barbell row;Pull-ups;\n05.03.2021;80x10;12x1;\n12.03.2021;82.5x8;;\n",
				new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8));
		AlertDialog done = latestDialog();
		assertEquals(s.getString(R.string.csv_export_finished) + "\n" + s.getString(R.string.csv_export_saved_rows) + ": 2",
				shadowOf(done).getMessage().toString());
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent send = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.parse("file://" + files[0].getPath()), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(s.isFinishing());
	}

	static File csv(String name, String content) throws Exception {
		// Written at the external storage root, where choose finds it by name; an existing file of
		// that name is overwritten.
		File f = new File(Environment.getExternalStorageDirectory(), name);
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	static String results(long stat) {
		// Lists results as exercise:weight x reps, ordered by exercise id and then by insertion.
		// Weights are read with getFloat, so 12 comes back as 12.0, giving for example
		// "[1:100.0x5, 5:12.0x0]".
		Cursor c = HistoryTableTest.db().rawQuery(
				"select excer_id, weight, repeats from results where stat_id=? order by excer_id, _id", new String[]{String.valueOf(stat)});
		List<String> list = new ArrayList<String>();
		while (c.moveToNext()) list.add(c.getInt(0) + ":" + c.getFloat(1) + "x" + c.getInt(2));
		c.close();
		return list.toString();
	}

	@Test
	public void csvImportInAutoModeMatchesHeaderTitles() throws Exception {
		// The header maps Bench press to exercise 1 and Pull-ups to 5, and Unknown matches
		// nothing. Row one gives 100x5 and a bare 12, which is stored as 12 with 0 reps. Row two
		// uses a yyyy-MM-dd date and a star separator, and the row dated "bad" adds no checkpoint.
		File f = csv("in.csv", "Checkpoint;Bench press;Pull-ups;Unknown;\n"
				+ "05.03.2021;100x5;12;7;\n"
				+ "2021-03-12;102.5*3;;;\n"
				+ "bad;1;2;\n");
		ImportExport s = openTab(1);
		choose(s, "in.csv", false);
		assertEquals(f.getAbsolutePath(), text(s, R.id.csv_import_file));
		assertEquals(f.getAbsolutePath(), s.getSharedPreferences("gym-book", 0).getString("last-import-file", ""));
		// Auto mode is on: only the date row is shown.
		assertTrue(boxes(s).get(0).isChecked());
		// The exercise rows stay hidden while the auto box is ticked.
		assertEquals(View.GONE, box(s, "Bench press").getVisibility());
		s.findViewById(R.id.btn_csv_import).performClick();
		idle();

		// Bench press 100x5 and Pull-ups 12x0 land on 5 March, and the 7 under Unknown is dropped.
		assertEquals("[1:100.0x5, 5:12.0x0]", results(HistoryTableTest.longOf("select _id from stat where checkpoint=" + date(2021, 3, 5))));
		assertEquals("[1:102.5x3]", results(HistoryTableTest.longOf("select _id from stat where checkpoint=" + date(2021, 3, 12))));
		// Two checkpoints in all, because the unreadable row added none.
		assertEquals(2, count("stat", "1"));
		AlertDialog done = latestDialog();
		assertEquals(s.getString(R.string.csv_import_finished) + "\n" + s.getString(R.string.csv_import_saved_rows) + ": 2",
				shadowOf(done).getMessage().toString());
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(s.isFinishing());
	}

	@Test
	public void csvImportInManualModeReadsTheTypedColumnsIntoAnExistingCheckpoint() throws Exception {
		// A checkpoint already exists on 5 March, so the import must add to it rather than create
		// a second one.
		long existing = stat(date(2021, 3, 5));
		// These header titles match no exercise, so the columns are typed by hand; the date uses
		// the slashed dd/MM/yyyy form.
		csv("manual.csv", "When;A;B;\n3;05/03/2021;80x10;\n");
		ImportExport s = openTab(1);
		choose(s, "manual.csv", false);
		// Unticking the first box leaves auto mode and shows the exercise rows with their column
		// fields.
		boxes(s).get(0).setChecked(false);
		assertEquals(View.VISIBLE, box(s, "Bent-over barbell row").getVisibility());
		// The date sits in column 2 here.
		((EditText) ((View) boxes(s).get(1).getParent()).findViewById(R.id.csv_import_row_edit)).setText("2");
		box(s, "Bent-over barbell row").setChecked(true);
		column(s, "Bent-over barbell row").setText("3");
		box(s, "Pull-ups").setChecked(true);
		column(s, "Pull-ups").setText("1");
		s.findViewById(R.id.btn_csv_import).performClick();
		idle();

		assertEquals(1, count("stat", "1"));
		// The existing checkpoint gets 80x10 from column 3 under exercise 4 and 3x0 from column 1
		// under exercise 5.
		assertEquals("[4:80.0x10, 5:3.0x0]", results(existing));
	}

	@Test
	public void tickAndUntickAllLeaveTheDateColumn() {
		ImportExport s = openTab(0);
		List<CheckBox> boxes = boxes(s);
		// Menu item 2 unticks every exercise box but leaves the date box ticked, and it disables
		// the unticked rows' column fields.
		s.onOptionsItemSelected(new RoboMenuItem(2));
		assertTrue(boxes.get(0).isChecked());
		for (CheckBox b : boxes.subList(1, boxes.size())) {
			assertFalse(b.getText().toString(), b.isChecked());
			assertFalse(((View) b.getParent()).findViewById(R.id.csv_import_row_edit).isEnabled());
		}
		// Menu item 1 ticks every box again, the date box included, and enables the fields again.
		s.onOptionsItemSelected(new RoboMenuItem(1));
		for (CheckBox b : boxes) assertTrue(b.getText().toString(), b.isChecked());
		assertTrue(column(s, "Pull-ups").isEnabled());
	}

	// ---- Standards-table editor (MainMenu tools → forward → standarts, NormActivity's menu).

	static EditText cell(CustomTableEditor e, int row, int col) {
		// Table rows are the grid rows and each row's children are its cell EditTexts, so row and
		// col are zero-based.
		return (EditText) ((TableRow) ((TableLayout) e.findViewById(R.id.table_editor_main)).getChildAt(row)).getChildAt(col);
	}

	/** Data rows × columns of the editor grid (the last table row is a border). */
	static String size(CustomTableEditor e) {
		TableLayout t = (TableLayout) e.findViewById(R.id.table_editor_main);
		// Six table children with eight cells in the first row read as "5x8", because the border
		// row is not counted.
		return (t.getChildCount() - 1) + "x" + ((TableRow) t.getChildAt(0)).getChildCount();
	}

	static String stored(String title) {
		// Opens the standards database through NormTableHelper with version 1 and returns the
		// xml_info of the first row with that title, or null when none matches.
		Cursor c = new NormTableHelper(RuntimeEnvironment.getApplication(), NormTableHelper.DB_NAME, null, 1)
				.getReadableDatabase().rawQuery("select xml_info from standarts where title=?", new String[]{title});
		String xml = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return xml;
	}

	void resize(CustomTableEditor e, String rows, String cols) {
		// Menu item 2 opens the size dialog, and its positive button applies the typed rows and
		// columns.
		e.onOptionsItemSelected(new RoboMenuItem(2));
		AlertDialog d = latestDialog();
		View form = shadowOf(d).getView();
		((EditText) form.findViewById(R.id.rows)).setText(rows);
		((EditText) form.findViewById(R.id.cols)).setText(cols);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void standardsTableIsCreatedResizedAndEditedInTheEditor() {
		MainMenu menu = startApp();
		press(menu, "tools", "forward", "standarts");
		NormActivity norm = follow(menu, NormActivity.class);
		// Menu item 0 starts a new table, titled with the noname string and sized 5 by 8.
		norm.onOptionsItemSelected(new RoboMenuItem(0));
		CustomTableEditor e = follow(norm, CustomTableEditor.class);
		assertEquals(norm.getString(R.string.noname), text(e, R.id.table_edit_title));
		assertEquals("5x8", size(e));
		((EditText) e.findViewById(R.id.table_edit_title)).setText("Squat levels");
		resize(e, "2", "2");
		assertEquals("2x2", size(e));
		cell(e, 0, 0).setText("Level");
		// The angle bracket checks that cell text is escaped as &lt; in the saved XML.
		cell(e, 1, 0).setText("a<b");
		// A larger size keeps the texts.
		resize(e, "3", "2");
		assertEquals("3x2", size(e));
		assertEquals("a<b", cell(e, 1, 0).getText().toString());
		// A smaller size keeps the texts that still fit; an empty size changes nothing.
		resize(e, "3", "1");
		assertEquals("a<b", cell(e, 1, 0).getText().toString());
		resize(e, "3", "2");
		resize(e, "", "2");
		assertEquals("3x2", size(e));

		// Menu item 1 saves: the editor sets TITLE and XMLDATA in its result and finishes.
		e.onOptionsItemSelected(new RoboMenuItem(1));
		assertTrue(e.isFinishing());
		// A size element comes first, then one cell per row and column in row-major order, with
		// empty cells written as empty elements.
		String xml = "<standarts><size cols=\"2\" rows=\"3\" /><cell col=\"0\" row=\"0\" >Level</cell><cell col=\"1\" row=\"0\" ></cell>"
				+ "<cell col=\"0\" row=\"1\" >a&lt;b</cell><cell col=\"1\" row=\"1\" ></cell>"
				+ "<cell col=\"0\" row=\"2\" ></cell><cell col=\"1\" row=\"2\" ></cell></standarts>";
		assertEquals("Squat levels", shadowOf(e).getResultIntent().getStringExtra("TITLE"));
		assertEquals(xml, shadowOf(e).getResultIntent().getStringExtra("XMLDATA"));
		// Delivering the result to NormActivity stores the XML under the title and shows that
		// title.
		deliver(norm, e, e.getIntent());
		assertEquals("Squat levels", norm.getTitle().toString());
		assertEquals(xml, stored("Squat levels"));

		// Editing it again; Back asks whether to save.
		norm.onOptionsItemSelected(new RoboMenuItem(1));
		// Menu item 1 reopens the stored table with its title, size and texts.
		e = follow(norm, CustomTableEditor.class);
		assertEquals("Squat levels", text(e, R.id.table_edit_title));
		assertEquals("3x2", size(e));
		assertEquals("Level", cell(e, 0, 0).getText().toString());
		cell(e, 0, 1).setText("Beginner");
		e.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = latestDialog();
		assertEquals(e.getString(R.string.save_changes_confirm), shadowOf(ask).getMessage().toString());
		// Yes on the save prompt stores the edit; only the changed cell differs from the first
		// save.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(e.isFinishing());
		deliver(norm, e, e.getIntent());
		assertEquals(xml.replace("<cell col=\"1\" row=\"0\" ></cell>", "<cell col=\"1\" row=\"0\" >Beginner</cell>"), stored("Squat levels"));
	}

	// ---- Data provider, read by another app through a ContentResolver.

	static Cursor query(String path) {
		// The authority com.rk.gymstat.DataProvider plus a table name; projection, selection,
		// arguments and order are all null.
		return RuntimeEnvironment.getApplication().getContentResolver()
				.query(Uri.parse("content://com.rk.gymstat.DataProvider/" + path), null, null, null, null);
	}

	@Test
	public void providerReturnsWholeTablesToOtherApps() {
		// Two checkpoints, one result and one body-stats row give each table a known row count.
		long s = stat(date(2021, 3, 5));
		result(s, ROW, 80f, 10);
		stat(date(2021, 3, 12));
		HistoryViewsTest.body(date(2021, 3, 1), 80f, 20f);

		// Projection, selection and order are ignored: the whole table comes back.
		ContentResolver r = RuntimeEnvironment.getApplication().getContentResolver();
		Uri stat = Uri.parse("content://com.rk.gymstat.DataProvider/stat");
		// The selection _id=0 would match no row and the projection asks for one column, yet two
		// rows of three columns come back.
		Cursor c = r.query(stat, new String[]{"_id"}, "_id=?", new String[]{"0"}, null);
		assertEquals(2, c.getCount());
		assertEquals(3, c.getColumnCount());
		c.close();
		String[] tables = {"excersizes", "results", "results_extra", "results_extra_planning", "training_days", "days_exercises",
				"stat_days", "training_cycle"};
		for (String table : tables) {
			c = query(table);
			assertNotNull(table, c);
			// Each listed table returns as many rows as the same table holds in the database.
			assertEquals(table, count(table, "1"), c.getCount());
			c.close();
		}
		c = query("body_stats");
		assertTrue(c.moveToFirst());
		assertEquals(80f, c.getFloat(c.getColumnIndex("weight")), 0f);
		c.close();
		c = query("images");
		// No images were seeded, so the cursor is empty but not null.
		assertEquals(0, c.getCount());
		c.close();
		// Only the exact table addresses answer, and nothing can be written.
		assertNull(query("stat/" + s));
		assertNull(query("unknown"));
		ContentValues v = new ContentValues();
		v.put("checkpoint", 1L);
		// Insert returns null and update and delete report 0 rows, so stat still holds its two
		// rows afterwards.
		assertNull(r.insert(stat, v));
		assertEquals(0, r.update(stat, v, null, null));
		assertEquals(0, r.delete(stat, null, null));
		assertNull(r.getType(stat));
		assertEquals(2, count("stat", "1"));
	}

	// ---- Rules and error paths of the CSV files, the editor and the provider.

	@Test
	public void csvImportAndExportReportWhatIsMissingAndSkipWhatTheyCannotRead() throws Exception {
		ImportExport in = openTab(1);
		in.findViewById(R.id.btn_csv_import).performClick();
		idle();
		assertEquals(in.getString(R.string.csv_import_select), ShadowToast.getTextOfLatestToast());
		// The second data row's date 5.3.2021 has a single-digit day and month.
		csv("forms.csv", "Checkpoint;Bench press;Pull-ups;Squat;Deadlift;\n05.03.2021;80-10;1:2:3;abc;;\n5.3.2021;1;1;1;\n");
		choose(in, "forms.csv", false);
		// In manual mode a ticked exercise needs its column number.
		boxes(in).get(0).setChecked(false);
		// In manual mode, an exercise that is ticked but has no column number is named in a toast,
		// and nothing is stored.
		box(in, "Bench press").setChecked(true);
		in.findViewById(R.id.btn_csv_import).performClick();
		idle();
		assertEquals(in.getString(R.string.input_col_num) + ": Bench press", ShadowToast.getTextOfLatestToast());
		assertEquals(0, count("stat", "1"));
		// Auto mode: "W-R" splits, three parts give 0 x 0, text and empty cells are skipped, a d.m.yyyy date is no date.
		boxes(in).get(0).setChecked(true);
		in.findViewById(R.id.btn_csv_import).performClick();
		idle();
		assertEquals(1, count("stat", "1"));
		// Only the first data row made a checkpoint, holding exercises 1 and 5.
		assertEquals("[1:80.0x10, 5:0.0x0]", results(HistoryTableTest.longOf("select _id from stat")));

		ImportExport out = openTab(0);
		// Export with no folder chosen only shows a toast.
		out.findViewById(R.id.btn_csv_import).performClick();
		idle();
		assertEquals(out.getString(R.string.csv_export_select_folder), ShadowToast.getTextOfLatestToast());
		// A column number beyond the ticked exercises stops the export with an error.
		new File(Environment.getExternalStorageDirectory(), "out").mkdirs();
		choose(out, "out", true);
		out.onOptionsItemSelected(new RoboMenuItem(2));
		// After untick-all, only Pull-ups is ticked, with whatever number its column field holds.
		box(out, "Pull-ups").setChecked(true);
		out.findViewById(R.id.btn_csv_import).performClick();
		idle();
		// Only the leading csv_import_error text is checked, and the screen stays open.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(out.getString(R.string.csv_import_error)));
		assertFalse(out.isFinishing());
	}

	@Test
	public void editorStoresNothingUnlessSaved() {
		MainMenu menu = startApp();
		press(menu, "tools", "forward", "standarts");
		NormActivity norm = follow(menu, NormActivity.class);
		norm.onOptionsItemSelected(new RoboMenuItem(0));
		CustomTableEditor e = follow(norm, CustomTableEditor.class);
		// The edit makes Back raise the save prompt, and its negative button discards the edit.
		cell(e, 0, 0).setText("x");
		e.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(e.isFinishing());
		// Discarding finishes with RESULT_CANCELED, so NormActivity stores nothing.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(e).getResultCode());
		deliver(norm, e, e.getIntent());
		norm.onOptionsItemSelected(new RoboMenuItem(0));
		e = follow(norm, CustomTableEditor.class);
		// Menu item 0 in the editor leaves without saving, also with RESULT_CANCELED.
		e.onOptionsItemSelected(new RoboMenuItem(0));
		assertTrue(e.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(e).getResultCode());
		deliver(norm, e, e.getIntent());
		assertNull(stored(norm.getString(R.string.noname)));
	}
}
