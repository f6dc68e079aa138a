/*
 * Shows one fitness standard, stored as XML in the standards table, as a striped table, and lets
 * the user pick, create, edit or remove standards. onCreate opens a cursor over every row and
 * keeps it for the activity's lifetime. applyStandart finds a row by title on that cursor, records
 * its id and hands its XML to loadXml. loadXml parses the XML into a grid and builds views whose
 * layout depends on screen rotation. The menu actions and onActivityResult change the database,
 * requery the shared cursor, then call applyStandart again, so the cursor's current position
 * carries state between these methods.
 */
package com.rk.gymstat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.util.Xml;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class NormActivity extends Activity {

	private boolean use_white_ui;
	/**
	 * Translucent ARGB backgrounds for the row stripes: even rows use rows1color and odd rows use
	 * rows2color.
	 */
	private String rows1color = "#14ffffff";
	private String rows2color = "#1400ff00";
	/**
	 * Opened in onCreate over all rows of the table and closed in onDestroy. Every lookup walks
	 * this cursor and leaves its position wherever the walk stopped.
	 */
	private Cursor mCursor;
	private NormTableHelper dbHelper;
	/**
	 * The _ID of the row applyStandart last loaded. Edit and remove use it to find the row again.
	 */
	private int fCurrentStandartID;
	private static final int ACTION_NEW = 0;
	private static final int ACTION_EDIT = 1;
	private static final int ACTION_REMOVE = 2;
	private static final int ACTION_SELECT = 3;
	private String mLang = "en";
	/**
	 * The XML most recently passed to loadXml, sent to the editor when the current standard is
	 * edited.
	 */
	private String mLoadedXml = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Preferences.localize(this);

		// Version 1 is passed, so NormTableHelper.onCreate seeds the table on first use.
		dbHelper = new NormTableHelper(this, NormTableHelper.DB_NAME, null, 1);
		String columns[] = { NormTableHelper._ID, NormTableHelper.LANG,
				NormTableHelper.TITLE, NormTableHelper.XML_INFO };
		// No selection or order is given, so the cursor holds every standard, built-in and
		// user-made, in database order.
		mCursor = dbHelper.getReadableDatabase().query(
				NormTableHelper.TABLE_NAME, columns, null, null, null, null,
				null);

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		String last_standart = settings.getString("last_standart", "");
		setContentView(R.layout.norm_table);
		TextView v = ((TextView) NormActivity.this
				.findViewById(R.id.view_caption));
		if (v != null)
			v.setText(R.string.norms_caption);
		use_white_ui = Preferences.getThemeColor(this).equals("white");

		if (Preferences.getOrientationSetting(this) == Preferences.ORIENTATION_VERTICAL) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (Preferences.getOrientationSetting(this) == Preferences.ORIENTATION_HORIZONTAL) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		}
		mLang = getResources().getConfiguration().locale.getLanguage();
		// With no saved choice, the locale picks the built-in default; any locale other than "ru"
		// gets the English one.
		if (last_standart.length() == 0) {
			if (mLang.equals("ru")) {
				settings.edit().putString("last_standart",
						NormTableHelper.DEFAULT_RU_1);
				last_standart = NormTableHelper.DEFAULT_RU_1;
			} else {
				settings.edit().putString("last_standart",
						NormTableHelper.DEFAULT_EN_1);
				last_standart = NormTableHelper.DEFAULT_EN_1;
			}
		}
		// false means the choice is not written to preferences here.
		applyStandart(last_standart, false);
		Preferences.setBackground(this, R.id.background_view);
	}

	@Override
	protected void onDestroy() {
		mCursor.close();
		dbHelper.close();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, ACTION_NEW, 0, R.string.menu_norm_new).setIcon(
				android.R.drawable.ic_menu_add);
		menu.add(0, ACTION_SELECT, 0, R.string.menu_norm_select).setIcon(
				android.R.drawable.ic_menu_more);
		menu.add(0, ACTION_EDIT, 0, R.string.menu_norm_edit).setIcon(
				android.R.drawable.ic_menu_edit);
		menu.add(0, ACTION_REMOVE, 0, R.string.menu_norm_remove).setIcon(
				android.R.drawable.ic_menu_delete);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == ACTION_SELECT) {
			Builder ad = new AlertDialog.Builder(NormActivity.this);
			ad.setTitle(R.string.norm_select_standart);
			final List<CharSequence> items = new ArrayList<CharSequence>();
			// Builds the list of titles. Rows with a null lang are user-made and always appear.
			// Built-in rows are filtered only when the locale is "ru" or "en", so under "de" both
			// defaults are listed. Under "ru", the "en" row is skipped.
			for (mCursor.moveToFirst(); !mCursor.isAfterLast(); mCursor
					.moveToNext()) {
				String lang = NormTableHelper.getColumnValueString(mCursor,
						NormTableHelper.LANG);
				if (lang != null && mLang.equals("ru") && !lang.equals("ru")) {
					continue;
				} else if (lang != null && mLang.equals("en")
						&& !lang.equals("en")) {
					continue;
				}
				items.add(NormTableHelper.getColumnValueString(mCursor,
						NormTableHelper.TITLE));
			}
			final CharSequence[] mitems = items.toArray(new CharSequence[items
					.size()]);
			// The position in items maps back to a title, and applyStandart looks the row up by
			// that title again.
			ad.setItems(mitems, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					applyStandart(items.get(which).toString(), true);
				}
			});
			ad.show();
			return true;
		}
		if (item.getItemId() == ACTION_NEW) {
			// Menu ids double as request codes, so onActivityResult can tell a create from an
			// edit.
			Intent i = new Intent();
			i.setClass(NormActivity.this, CustomTableEditor.class);
			i.putExtra("XMLDATA", "");
			i.putExtra("TITLE", getResources().getString(R.string.noname));
			startActivityForResult(i, ACTION_NEW);
			return true;
		}
		if (item.getItemId() == ACTION_EDIT) {
			boolean got = false;
			// Moves the shared cursor to the current row. Both the lang check below and the later
			// edit result read from this position.
			for (mCursor.moveToFirst(); !mCursor.isAfterLast(); mCursor
					.moveToNext()) {
				int id = mCursor.getInt(NormTableHelper.getColIndex(mCursor,
						NormTableHelper._ID));
				if (id == fCurrentStandartID) {
					got = true;
					break;
				}
			}
			if (!got)
				return false;
			String lang = NormTableHelper.getColumnValueString(mCursor,
					NormTableHelper.LANG);
			// Only seeded rows have lang set, so a non-null lang marks a built-in standard, which
			// cannot be edited.
			if (lang != null) {
				Toast.makeText(this, R.string.unable_edit_def_stand,
						Toast.LENGTH_LONG).show();
				return false;
			}
			Intent i = new Intent();
			i.setClass(NormActivity.this, CustomTableEditor.class);
			i.putExtra("XMLDATA", mLoadedXml);
			i.putExtra("TITLE", getTitle());
			startActivityForResult(i, ACTION_EDIT);
			return true;
		}
		if (item.getItemId() == ACTION_REMOVE) {
			// The selection list may have left the cursor past the last row
			boolean got = false;
			for (mCursor.moveToFirst(); !mCursor.isAfterLast(); mCursor
					.moveToNext()) {
				int id = mCursor.getInt(NormTableHelper.getColIndex(mCursor,
						NormTableHelper._ID));
				if (id == fCurrentStandartID) {
					got = true;
					break;
				}
			}
			if (!got)
				return false;
			String lang = NormTableHelper.getColumnValueString(mCursor,
					NormTableHelper.LANG);
			// Built-in rows, marked by a non-null lang, are refused the same way as in the edit
			// branch.
			if (lang != null) {
				Toast.makeText(this, R.string.unable_remove_def_stand,
						Toast.LENGTH_LONG).show();
				return false;
			}
			AlertDialog.Builder dw = new AlertDialog.Builder(
					NormActivity.this);
			dw.setTitle(getTitle());
			dw.setMessage(R.string.remove_current_standart);
			dw.setNegativeButton(R.string.no,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			dw.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SQLiteDatabase rdb = dbHelper.getWritableDatabase();
							rdb.delete(NormTableHelper.TABLE_NAME,
									NormTableHelper._ID + "="
											+ String.valueOf(fCurrentStandartID),
									null);
							// The cursor must be requeried before applyStandart, or it would still
							// list the deleted row.
							mCursor.requery();
							String stnd = "";
							// After a delete the view falls back to the locale's built-in default,
							// which is saved as the new choice.
							if (mLang.equals("ru"))
								stnd = NormTableHelper.DEFAULT_RU_1;
							else
								stnd = NormTableHelper.DEFAULT_EN_1;
							applyStandart(stnd, true);
						}
					});
			dw.show();
			return true;
		}
		return false;
	}

	/**
	 * Loads the standard titled stnd and, when persistent is true, saves stnd under
	 * "last_standart". The caption and title show stnd even when no row matches.
	 */
	private void applyStandart(String stnd, boolean persistent) {
		String xml = "";
		setTitle(stnd);
		TextView tv = (TextView) NormActivity.this
				.findViewById(R.id.view_caption);
		if (tv != null)
			tv.setText(stnd);
		// The first row whose title equals stnd wins, so duplicate titles resolve to the earliest
		// row.
		for (mCursor.moveToFirst(); !mCursor.isAfterLast(); mCursor.moveToNext()) {
			String title = NormTableHelper.getColumnValueString(mCursor,
					NormTableHelper.TITLE);
			if (title.equals(stnd)) {
				xml = NormTableHelper.getColumnValueString(mCursor,
						NormTableHelper.XML_INFO);
				fCurrentStandartID = mCursor.getInt(NormTableHelper
						.getColIndex(mCursor, NormTableHelper._ID));
				break;
			}
		}
		// An empty xml means either no title matched or the matching row holds empty XML. In both
		// cases the first row of the cursor is loaded instead.
		if (xml.length() == 0) {
			mCursor.moveToFirst();
			xml = NormTableHelper.getColumnValueString(mCursor,
					NormTableHelper.XML_INFO);
			fCurrentStandartID = mCursor.getInt(NormTableHelper.getColIndex(
					mCursor, NormTableHelper._ID));
		}
		loadXml(xml);
		if (persistent) {
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(NormActivity.this);
			Editor sped = settings.edit();
			sped.putString("last_standart", stnd);
			sped.commit();
		}
	}

	/**
	 * Parses the XML in two passes. The first pass reads the grid size from the cols and rows
	 * attributes of the size tag. The second pass fills the cells from each cell tag's col and row
	 * attributes and its text. Any exception silently ends that pass and keeps what was read so
	 * far. With size cols="3" rows="2", the grid is 2 lists of 3 empty strings before any cell
	 * text is placed.
	 */
	private void loadXml(String xml) {
		mLoadedXml = xml;
		List<List<String>> table = new ArrayList<List<String>>();
		int cols = 0;
		int rows = 0;
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(new StringReader(xml));
			while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					if (parser.getName().equals("size")) {
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							if (parser.getAttributeName(i).equals("cols"))
								cols = Integer
										.valueOf(parser.getAttributeValue(i));
							if (parser.getAttributeName(i).equals("rows"))
								rows = Integer
										.valueOf(parser.getAttributeValue(i));
						}
					}
				}
				parser.next();
			}
		} catch (Exception e) {
		}
		// Pre-fills every cell with "", so a cell missing from the XML renders as blank.
		for (int i = 0; i < rows; i++) {
			ArrayList<String> row = new ArrayList<String>();
			for (int k = 0; k < cols; k++) {
				row.add("");
			}
			table.add(row);
		}
		parser = Xml.newPullParser();
		try {
			parser.setInput(new StringReader(xml));
			while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					if (parser.getName().equals("cell")) {
						// A cell tag without col or row attributes defaults to position 0 in that
						// dimension.
						int col = 0;
						int row = 0;
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							if (parser.getAttributeName(i).equals("col"))
								col = Integer
										.valueOf(parser.getAttributeValue(i));
							if (parser.getAttributeName(i).equals("row"))
								row = Integer
										.valueOf(parser.getAttributeValue(i));
						}
						// nextText reads the element's text content and leaves the parser on its
						// end tag, which the next() call below moves past.
						String value = parser.nextText();
						List<String> r = table.get(row);
						r.set(col, value);
						table.set(row, r);
					}
				}
				parser.next();
			}
		} catch (Exception e) {
		}
		// th holds the fixed header part and tb holds the body. Both are cleared so a reload
		// replaces the previous table.
		TableLayout th = (TableLayout) NormActivity.this
				.findViewById(R.id.norm_port_leftcol);
		TableLayout tb = (TableLayout) NormActivity.this
				.findViewById(R.id.norm_port_center);
		th.removeAllViews();
		tb.removeAllViews();
		int rotation = 0;
		// Display.getRotation exists only above ECLAIR_MR1, so older devices keep rotation 0 and
		// use the portrait layout.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			try {
				rotation = getWindowManager().getDefaultDisplay().getRotation();
			} catch (Exception e) {
				rotation = 0;
			}
		}
		// Portrait layout: column 0 of every row becomes a fixed left column in th, and columns 1
		// onward become one TableRow per row in tb. The 32dp height is shared by both sides so the
		// left labels line up with the body rows.
		if ((rotation == Surface.ROTATION_0)
				|| (rotation == Surface.ROTATION_180)) {
			for (int i = 0; i < rows; i++) {
				TextView l = new TextView(NormActivity.this);
				l.setTextColor(Color.parseColor("#ffffff"));
				if (use_white_ui)
					l.setTextColor(Color.parseColor("#000000"));
				LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,
						getIntPix(32));
				l.setLayoutParams(lp);
				l.setGravity(Gravity.CENTER);
				l.setPadding(5, 4, 5, 5);
				l.setText(table.get(i).get(0));
				if (i % 2 != 0) {
					l.setBackgroundColor(Color.parseColor(rows2color));
				} else {
					l.setBackgroundColor(Color.parseColor(rows1color));
				}
				th.addView(l);
				// One-pixel separator line after each left-column label, in white or black to
				// match the theme.
				View v = new View(NormActivity.this);
				v.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 1));
				v.setBackgroundColor(Color.parseColor("#ffffff"));
				if (use_white_ui)
					v.setBackgroundColor(Color.parseColor("#000000"));
				th.addView(v);
				TableRow r = new TableRow(NormActivity.this);
				r.setOrientation(LinearLayout.HORIZONTAL);
				r.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT));
				// Starts at k = 1 because column 0 is already shown in the left column. Each body
				// cell is 82dp by 32dp.
				for (int k = 1; k < cols; k++) {
					TextView c = new TextView(NormActivity.this);
					c.setTextColor(Color.parseColor("#ffffff"));
					if (use_white_ui)
						c.setTextColor(Color.parseColor("#000000"));
					c.setGravity(Gravity.CENTER);
					c.setPadding(5, 4, 5, 5);
					c.setText(table.get(i).get(k));
					if (i % 2 != 0) {
						c.setBackgroundColor(Color.parseColor(rows2color));
						r.setBackgroundColor(Color.parseColor(rows2color));
					} else {
						c.setBackgroundColor(Color.parseColor(rows1color));
						r.setBackgroundColor(Color.parseColor(rows1color));
					}
					TableRow.LayoutParams rowParams = new TableRow.LayoutParams(
							getIntPix(82), getIntPix(32));
					r.addView(c, rowParams);
				}
				tb.addView(r);
				v = new View(NormActivity.this);
				v.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 1));
				v.setBackgroundColor(Color.parseColor("#ffffff"));
				if (use_white_ui)
					v.setBackgroundColor(Color.parseColor("#000000"));
				tb.addView(v);
			}
		} else {
			int width = getIntPix(92);
			TableRow trh = new TableRow(NormActivity.this);
			ViewGroup.LayoutParams h = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			trh.setLayoutParams(h);
			for (int c = 0; c < cols; c++) {
				TextView l = new TextView(NormActivity.this);
				l.setTextColor(Color.parseColor("#ffffff"));
				if (use_white_ui)
					l.setTextColor(Color.parseColor("#000000"));
				l.setGravity(Gravity.CENTER);
				l.setPadding(5, 4, 5, 5);
				l.setText(table.get(0).get(c));
				TableRow.LayoutParams rowParams = new TableRow.LayoutParams(
						width, ViewGroup.LayoutParams.WRAP_CONTENT);
				trh.addView(l, rowParams);
			}
			th.addView(trh);
			View v = new View(NormActivity.this);
			v.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 1));
			v.setBackgroundColor(Color.parseColor("#ffffff"));
			if (use_white_ui)
				v.setBackgroundColor(Color.parseColor("#000000"));
			th.addView(v);
			// Starts at i = 1 because row 0 is the header. Striping uses the grid index, so the
			// first body row, with i = 1, gets rows2color.
			for (int i = 1; i < rows; i++) {
				TableRow r = new TableRow(NormActivity.this);
				r.setOrientation(LinearLayout.VERTICAL);
				r.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT));
				r.setGravity(Gravity.CENTER_VERTICAL);
				for (int k = 0; k < cols; k++) {
					TextView c = new TextView(NormActivity.this);
					c.setGravity(Gravity.CENTER);
					c.setTextColor(Color.parseColor("#ffffff"));
					if (use_white_ui)
						c.setTextColor(Color.parseColor("#000000"));
					c.setPadding(5, 4, 5, 5);
					c.setText(table.get(i).get(k));
					if (i % 2 != 0) {
						c.setBackgroundColor(Color.parseColor(rows2color));
						r.setBackgroundColor(Color.parseColor(rows2color));
					} else {
						c.setBackgroundColor(Color.parseColor(rows1color));
						r.setBackgroundColor(Color.parseColor(rows1color));
					}
					TableRow.LayoutParams rowParams = new TableRow.LayoutParams(
							width, ViewGroup.LayoutParams.WRAP_CONTENT);
					r.addView(c, rowParams);
				}
				tb.addView(r);
				v = new View(NormActivity.this);
				v.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 1));
				v.setBackgroundColor(Color.parseColor("#ffffff"));
				if (use_white_ui)
					v.setBackgroundColor(Color.parseColor("#000000"));
				tb.addView(v);
			}
		}

	}

	/**
	 * Converts density-independent pixels to physical pixels, truncating the fraction. For
	 * example, at density 1.5, 32 becomes 48.
	 */
	private int getIntPix(int dpi) {
		float density = getResources().getDisplayMetrics().density;
		return (int) (dpi * density);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled editor leaves the database and the view unchanged.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		if (requestCode == ACTION_NEW) {
			String title = data.getExtras().getString("TITLE");
			String xml = data.getExtras().getString("XMLDATA");
			ContentValues cv = new ContentValues();
			cv.put(NormTableHelper.TITLE, title);
			cv.put(NormTableHelper.XML_INFO, xml);
			SQLiteDatabase rdb = dbHelper.getWritableDatabase();
			// The inserted row gets no lang, which marks it as user-made and editable.
			rdb.insert(NormTableHelper.TABLE_NAME, null, cv);
			mCursor.requery();
			applyStandart(title, true);
		}
		if (requestCode == ACTION_EDIT) {
			String title = data.getExtras().getString("TITLE");
			String xml = data.getExtras().getString("XMLDATA");
			ContentValues cv = new ContentValues();
			cv.put(NormTableHelper.TITLE, title);
			cv.put(NormTableHelper.XML_INFO, xml);
			SQLiteDatabase rdb = dbHelper.getWritableDatabase();
			// Takes the id from the cursor's current position, where the ACTION_EDIT branch of
			// onOptionsItemSelected stopped on the row matching fCurrentStandartID.
			long _ID = mCursor.getLong(NormTableHelper.getColIndex(mCursor,
					BaseColumns._ID));
			rdb.update(NormTableHelper.TABLE_NAME, cv, BaseColumns._ID + "="
					+ _ID, null);
			// Requeried before applyStandart so the lookup sees the new title and XML.
			mCursor.requery();
			applyStandart(title, true);
		}
	}
}
