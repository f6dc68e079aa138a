/*
 * Exercises the body-measurement tool: the list of records, the record editor, the photo slots and
 * the full-screen photo view. Records are seeded straight into the "body_stats" database file that
 * the screens use, through a BodyDBHelper that is opened lazily and closed after each test. A test
 * then drives the UI and reads the tables back to check what was saved. Editor results reach the
 * list through deliver() with the intent the list started. The last test builds an old-version
 * file by hand to check that the app still opens it and saves to it.
 */
package com.rk.gymstat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

/** Tools → measures: the list of body measurements, adding, editing, removing, a photo and its full-screen view. */
public class ToolsBodyTest extends AppTest {

	/**
	 * Reads the text of a view in the activity; the overload below reads one inside a row view.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Taps the view that shows the given string, as a button without an id is tapped. */
	static void click(Activity a, int stringId) {
		View v = byText(a.getWindow().getDecorView(), a.getString(stringId));
		assertNotNull("no view shows " + a.getString(stringId), v);
		assertTrue(v.performClick());
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	static View byText(View v, String s) {
		// Searches depth-first and returns the first match in child order. isShown() skips hidden
		// views that carry the same text.
		if (v instanceof TextView && s.equals(((TextView) v).getText().toString()) && v.isShown()) return v;
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View f = byText(g.getChildAt(i), s);
				if (f != null) return f;
			}
		}
		return null;
	}

	/**
	 * Sets the text only; nothing is committed until the screen saves.
	 */
	static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/**
	 * Created by db() on first use and closed in closeDb().
	 */
	private BodyDBHelper mHelper;

	private SQLiteDatabase db() {
		// Opens the same file name the screens use, so rows inserted here appear in the list and
		// rows the screens save can be queried here.
		if (mHelper == null) mHelper = new BodyDBHelper(RuntimeEnvironment.getApplication(), "body_stats", null, 11);
		return mHelper.getWritableDatabase();
	}

	@After
	public void closeDb() {
		// Runs after each test, and only if the test opened the helper.
		if (mHelper != null) mHelper.close();
	}

	/**
	 * Fills date, weight, waist, a fixed chest of 100 and the note; the other columns are left
	 * unset. Returns the new row id, or -1 if the insert fails.
	 */
	private long addRow(long checkpoint, float weight, float waist, String note) {
		ContentValues v = new ContentValues();
		v.put("checkpoint", checkpoint);
		v.put("weight", weight);
		v.put("waist", waist);
		v.put("chest", 100f);
		v.put("note", note);
		return db().insert("body_stats", null, v);
	}

	private BodyMeasurement openList() {
		MainMenu menu = startApp();
		press(menu, "tools", "measures");
		return follow(menu, BodyMeasurement.class);
	}

	private View row(BodyMeasurement list, int pos) {
		ListView lv = (ListView) list.findViewById(R.id.body_meas_list);
		// Builds a fresh row view straight from the adapter, with no recycled view, so no list
		// layout is needed.
		return lv.getAdapter().getView(pos, null, lv);
	}

	private static long midnight(int y, int m, int d) {
		Calendar c = Calendar.getInstance();
		// clear() resets every field, time included, so the result is local midnight. Months count
		// from 0: midnight(2020, 1, 3) is 3 February 2020.
		c.clear();
		c.set(y, m, d);
		return c.getTimeInMillis();
	}

	@Test
	public void listShowsRowsNewestFirstWithUnitsAndNote() {
		// 10 January is inserted first and 3 February second, so the list order comes from the
		// date, not from insertion.
		addRow(midnight(2020, 0, 10), 80.5f, 90f, "");
		addRow(midnight(2020, 1, 3), 79f, 88f, "after holidays");
		BodyMeasurement list = openList();
		ListView lv = (ListView) list.findViewById(R.id.body_meas_list);
		assertEquals(2, lv.getAdapter().getCount());
		View newest = row(list, 0);
		assertEquals("3 February 2020", text(newest, R.id.body_meas_row_date));
		// Weight is shown in lbs, the English default unit.
		assertEquals("79 lbs", text(newest, R.id.body_meas_row_weight));
		// The note replaces the two bottom rows.
		assertEquals("after holidays", text(newest, R.id.body_meas_row_note));
		assertEquals(View.GONE, newest.findViewById(R.id.body_meas_row_bottom_1).getVisibility());
		View older = row(list, 1);
		assertEquals("80.5 lbs", text(older, R.id.body_meas_row_weight));
		assertEquals("90 cm", text(older, R.id.body_meas_row_waist));
		// Waist and chest are shown in cm.
		assertEquals("100 cm", text(older, R.id.body_meas_row_chest));
		assertEquals(View.VISIBLE, older.findViewById(R.id.body_meas_row_bottom_1).getVisibility());
		assertEquals(View.GONE, older.findViewById(R.id.body_meas_row_note_layout).getVisibility());
		// A record without a thumbnail keeps its photo view INVISIBLE (still taking space), not
		// GONE.
		assertEquals(View.INVISIBLE, older.findViewById(R.id.body_meas_row_photo).getVisibility());
	}

	@Test
	public void addWithFieldsAndDateSavesRow() {
		BodyMeasurement list = openList();
		// Options item 2 opens the editor for a new record, which is marked by the ID extra -1.
		list.onOptionsItemSelected(new RoboMenuItem(2));
		Intent request = shadowOf(list).peekNextStartedActivity();
		assertEquals(-1, request.getIntExtra("ID", 0));
		BodyMeasurementItem item = follow(list, BodyMeasurementItem.class);
		assertEquals("Weight, lbs", text(item, R.id.body_meas_weight_label));
		// A comma as the decimal mark is accepted: "72,5" is saved as 72.5.
		type(item, R.id.body_meas_weight, "72,5");
		type(item, R.id.body_meas_height, "180");
		type(item, R.id.body_meas_chest, "101");
		type(item, R.id.body_meas_waist, "81.5");
		type(item, R.id.body_meas_arm, "38");
		type(item, R.id.body_meas_thighs, "58");
		type(item, R.id.body_meas_hips, "95");
		type(item, R.id.body_meas_calves, "39");
		type(item, R.id.body_meas_forearms, "31");
		type(item, R.id.body_meas_shoulders, "120");
		type(item, R.id.body_meas_neck, "40");
		type(item, R.id.body_meas_body_fat, "14");
		type(item, R.id.body_meas_comment, "morning");
		item.findViewById(R.id.body_meas_date).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Month 4 is May, so the label reads "7 May 2021".
		picker.updateDate(2021, 4, 7);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("7 May 2021", text(item, R.id.body_meas_date));
		click(item, R.string.save);
		assertTrue(item.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(item).getResultCode());
		// Hands the editor's result back to the list for the request that opened it, as when the
		// editor returns.
		deliver(list, item, request);

		Cursor c = db().rawQuery("select * from body_stats", null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(midnight(2021, 4, 7), Db.getLong(c, "checkpoint"));
		// "heigth" is the column name as the schema spells it; cols and want are read in parallel.
		String[] cols = {"weight", "heigth", "chest", "waist", "arms", "thighs", "hips", "calves", "forearms", "shoulders", "neck", "body_fat"};
		float[] want = {72.5f, 180, 101, 81.5f, 38, 58, 95, 39, 31, 120, 40, 14};
		for (int i = 0; i < cols.length; i++) assertEquals(cols[i], want[i], c.getFloat(c.getColumnIndex(cols[i])), 0.001);
		assertEquals("morning", Db.getString(c, "note"));
		// Without a photo the thumbnail column stays NULL.
		assertTrue(c.isNull(c.getColumnIndex("photo_thumb")));
		c.close();
		// The list reads the new row on return.
		assertEquals(1, ((ListView) list.findViewById(R.id.body_meas_list)).getAdapter().getCount());
		assertEquals("72.5 lbs", text(row(list, 0), R.id.body_meas_row_weight));
	}

	@Test
	public void newRecordFromAddIconCopiesLatestNumbersButNotNote() {
		addRow(midnight(2020, 0, 10), 70f, 85f, "old note");
		addRow(midnight(2020, 5, 1), 71f, 84f, "latest note");
		BodyMeasurement list = openList();
		View add = list.findViewById(R.id.body_meaurement_add);
		// Pressing down gives the add view a background; lifting the finger opens the editor.
		add.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertNotNull(add.getBackground());
		add.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		BodyMeasurementItem item = follow(list, BodyMeasurementItem.class);
		// The form is prefilled from the newest record (1 June: 71, 84 and chest 100), not from
		// the older one.
		assertEquals("71", text(item, R.id.body_meas_weight));
		assertEquals("84", text(item, R.id.body_meas_waist));
		assertEquals("100", text(item, R.id.body_meas_chest));
		// A stored 0 shows as an empty field.
		assertEquals("", text(item, R.id.body_meas_height));
		// The note of the newest record is not copied.
		assertEquals("", text(item, R.id.body_meas_comment));
		// Cancel writes nothing.
		click(item, R.string.cancel);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(item).getResultCode());
		Cursor c = db().rawQuery("select * from body_stats", null);
		assertEquals(2, c.getCount());
		c.close();
	}

	@Test
	public void editRowFromListUpdatesIt() {
		long id = addRow(midnight(2020, 2, 1), 75f, 86f, "");
		BodyMeasurement list = openList();
		ListView lv = (ListView) list.findViewById(R.id.body_meas_list);
		// Tapping the first row opens the editor with that row's id as the ID extra.
		lv.performItemClick(null, 0, 0);
		Intent request = shadowOf(list).peekNextStartedActivity();
		assertEquals(id, request.getIntExtra("ID", 0));
		BodyMeasurementItem item = follow(list, BodyMeasurementItem.class);
		assertEquals("75", text(item, R.id.body_meas_weight));
		assertEquals("86", text(item, R.id.body_meas_waist));
		assertEquals("1 March 2020", text(item, R.id.body_meas_date));
		type(item, R.id.body_meas_waist, "84.5");
		type(item, R.id.body_meas_comment, "leaner");
		click(item, R.string.save);
		deliver(list, item, request);
		Cursor c = db().rawQuery("select * from body_stats", null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(84.5f, c.getFloat(c.getColumnIndex("waist")), 0.001);
		// The date is saved unchanged because the editor did not touch it.
		assertEquals(midnight(2020, 2, 1), Db.getLong(c, "checkpoint"));
		c.close();
		assertEquals("leaner", text(row(list, 0), R.id.body_meas_row_note));
	}

	@Test
	public void removeFromContextMenuDeletesRowAndItsImages() {
		long keep = addRow(midnight(2020, 0, 1), 70f, 80f, "");
		// Only the newer record (1 July) gets an images row, so the delete must remove both rows.
		long gone = addRow(midnight(2020, 6, 1), 72f, 81f, "");
		ContentValues img = new ContentValues();
		img.put("bodystat_id", gone);
		img.put("photo", new byte[] {1, 2, 3});
		db().insert("images", null, img);
		BodyMeasurement list = openList();
		ListView lv = (ListView) list.findViewById(R.id.body_meas_list);
		// A long press on the newest row, then Remove in its context menu.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
		// Context item 1 is Remove. It returns true and asks for confirmation, which the positive
		// button gives.
		assertTrue(list.onContextItemSelected(new RoboMenuItem(1)));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Cursor c = db().rawQuery("select _id from body_stats", null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(keep, c.getLong(0));
		c.close();
		c = db().rawQuery("select * from images", null);
		assertEquals(0, c.getCount());
		c.close();
		// The adapter reloads to the one remaining record.
		assertEquals(1, lv.getAdapter().getCount());
	}

	@Test
	public void galleryPhotoGivesThumbnailFullScreenAndGallerySave() throws Exception {
		BodyMeasurement list = openList();
		list.onOptionsItemSelected(new RoboMenuItem(2));
		Intent request = shadowOf(list).peekNextStartedActivity();
		BodyMeasurementItem item = follow(list, BodyMeasurementItem.class);
		type(item, R.id.body_meas_weight, "70");
		item.findViewById(R.id.imageBodyMeasurePreview).performClick();
		Dialog options = ShadowDialog.getLatestDialog();
		options.findViewById(R.id.dialog_photo_gallery).performClick();
		assertFalse(options.isShowing());
		Intent chooser = shadowOf(item).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		// The gallery answers with a 600x400 picture.
		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.png");
		Bitmap picture = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		FileOutputStream out = new FileOutputStream(png);
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(item).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		assertNotNull(((ImageView) item.findViewById(R.id.imageBodyMeasurePreview)).getDrawable());
		click(item, R.string.save);
		deliver(list, item, request);

		Cursor c = db().rawQuery("select b._id, b.photo_thumb, i.photo from body_stats b join images i on i.bodystat_id=b._id", null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		byte[] thumb = c.getBlob(1);
		byte[] photo = c.getBlob(2);
		c.close();
		Bitmap t = android.graphics.BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
		// The stored thumbnail is 256 pixels wide, while the full photo keeps its original 600.
		assertEquals(256, t.getWidth());
		Bitmap p = android.graphics.BitmapFactory.decodeByteArray(photo, 0, photo.length);
		assertEquals(600, p.getWidth());

		// The row shows the thumbnail; a tap on it opens the photo full screen.
		View row = row(list, 0);
		ImageView thumbView = (ImageView) row.findViewById(R.id.body_meas_row_photo);
		assertEquals(View.VISIBLE, thumbView.getVisibility());
		// The list row shows the thumbnail at an intrinsic width of 128.
		assertEquals(128, thumbView.getDrawable().getIntrinsicWidth());
		thumbView.performClick();
		Intent zoom = shadowOf(list).peekNextStartedActivity();
		// The full-screen screen gets the full photo's bytes, not the thumbnail, under "image".
		assertArrayEquals(photo, zoom.getByteArrayExtra("image"));
		FullScreenImage full = follow(list, FullScreenImage.class);
		assertNotNull(((ImageView) full.findViewById(R.id.imageViewPreview)).getDrawable());

		// Saving goes into the phone's DCIM/Camera folder, made if it is not there yet.
		File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		full.findViewById(R.id.body_meas_save_image).performClick();
		// One JPEG file is found in the Camera folder after the save.
		File[] saved = camera.listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().endsWith(".jpg"));
		assertTrue(saved[0].length() > 0);
		assertEquals(full.getString(R.string.saved_to_gallery), ShadowToast.getTextOfLatestToast());
		// After saving, the save button is hidden.
		assertEquals(View.GONE, full.findViewById(R.id.body_meas_save_image).getVisibility());
		// A tap on the picture closes the screen.
		full.findViewById(R.id.imageViewPreview).performClick();
		assertTrue(full.isFinishing());
	}

	/** Opens the first row, deletes the photo of the given preview and saves. */
	private void deletePhoto(BodyMeasurement list, int preview) {
		((ListView) list.findViewById(R.id.body_meas_list)).performItemClick(null, 0, 0);
		// Peeked before follow() so the same intent can be used to deliver the editor's result.
		Intent request = shadowOf(list).peekNextStartedActivity();
		BodyMeasurementItem item = follow(list, BodyMeasurementItem.class);
		ImageView view = (ImageView) item.findViewById(preview);
		// The slot must hold a picture before the delete, or the check after it would prove
		// nothing.
		assertNotNull(view.getDrawable());
		view.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_photo_delete).performClick();
		// Choosing delete in the photo dialog clears the preview at once, before the save.
		assertEquals(null, view.getDrawable());
		click(item, R.string.save);
		deliver(list, item, request);
	}

	/** Which of photo_thumb, photo_thumb2, photo_thumb3, photo, photo2, photo3 are stored ("1" each). */
	private String storedPhotos() {
		// A left join keeps the record when it has no images row; the last three columns are then
		// NULL and count as "0".
		Cursor c = db().rawQuery("select b.photo_thumb, b.photo_thumb2, b.photo_thumb3, i.photo, i.photo2, i.photo3"
				+ " from body_stats b left join images i on i.bodystat_id=b._id", null);
		c.moveToFirst();
		String s = "";
		// Builds a six-character string in column order: thumbnails 1 to 3, then photos 1 to 3.
		for (int i = 0; i < 6; i++) s += c.isNull(i) ? "0" : "1";
		c.close();
		return s;
	}

	@Test
	public void deletingAPhotoOfARecordDropsThatSlotOnlyAndTheLastDropsItsImages() {
		long id = addRow(midnight(2020, 0, 1), 70f, 80f, "");
		// One small JPEG fills all three thumbnail columns and all three photo columns of a single
		// images row.
		Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		java.io.ByteArrayOutputStream jpg = new java.io.ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 80, jpg);
		ContentValues v = new ContentValues();
		ContentValues img = new ContentValues();
		img.put("bodystat_id", id);
		for (String n : new String[] {"", "2", "3"}) {
			v.put("photo_thumb" + n, jpg.toByteArray());
			img.put("photo" + n, jpg.toByteArray());
		}
		db().update("body_stats", v, "_id=?", new String[] {String.valueOf(id)});
		db().insert("images", null, img);
		BodyMeasurement list = openList();
		deletePhoto(list, R.id.imageBodyMeasurePreview2);
		// Deleting slot 2 clears both its thumbnail and its photo; slots 1 and 3 are kept.
		assertEquals("101101", storedPhotos());
		// With the first slot empty, the third photo stays.
		deletePhoto(list, R.id.imageBodyMeasurePreview);
		// After slot 1 is deleted too, only slot 3 remains, in both tables.
		assertEquals("001001", storedPhotos());
		deletePhoto(list, R.id.imageBodyMeasurePreview3);
		// With the last photo gone, every slot is empty and the images row itself is deleted.
		assertEquals("000000", storedPhotos());
		Cursor c = db().rawQuery("select * from images", null);
		assertEquals(0, c.getCount());
		c.close();
		// The list row hides its thumbnail once no photo is left.
		assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.body_meas_row_photo).getVisibility());
	}

	@Test
	public void oldBodyDatabaseGetsAllThumbnailColumnsSoItsRowsSave() {
		// A body_stats file of version 5 (one thumbnail column), as an old install or an old backup has it.
		File file = RuntimeEnvironment.getApplication().getDatabasePath("body_stats");
		file.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		// The old table has only one thumbnail column, with no photo_thumb2 or photo_thumb3.
		old.execSQL("create table body_stats (_id integer primary key autoincrement, checkpoint integer, weight real,"
				+ " heigth real, body_fat real, chest real, arms real, hips real, waist real, thighs real, calves real,"
				+ " forearms real, shoulders real, neck real, photo_thumb blob, note text)");
		old.execSQL("create table images (_id integer primary key autoincrement, bodystat_id integer, photo blob, photo2 blob, photo3 blob)");
		old.execSQL("insert into body_stats (checkpoint, weight, waist, note) values (?, 77, 88, '')", new Object[] {midnight(2012, 3, 2)});
		// Marking the file as version 5 makes the app's helper treat it as an older database when
		// it opens it.
		old.setVersion(5);
		old.close();
		BodyMeasurement list = openList();
		((ListView) list.findViewById(R.id.body_meas_list)).performItemClick(null, 0, 0);
		BodyMeasurementItem item = follow(list, BodyMeasurementItem.class);
		assertEquals("77", text(item, R.id.body_meas_weight));
		// Month 3 is April, so the stored date shows as "2 April 2012".
		assertEquals("2 April 2012", text(item, R.id.body_meas_date));
		type(item, R.id.body_meas_weight, "76");
		click(item, R.string.save);
		// The query names photo_thumb2 and photo_thumb3, so it succeeds only if the opened file
		// now has those columns; the saved weight of 76 shows the update reached the row.
		Cursor c = db().rawQuery("select weight, photo_thumb2, photo_thumb3 from body_stats", null);
		c.moveToFirst();
		assertEquals(76f, c.getFloat(0), 0.001);
		c.close();
	}
}
