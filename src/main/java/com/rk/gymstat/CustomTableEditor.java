/*
 * Edits a text table as a grid of EditText cells and hands it back as an XML string plus a title.
 * The XML and title arrive as the "XMLDATA" and "TITLE" intent extras. loadXml parses them into an
 * mRows x mCols table, and setSize rebuilds the grid views. getXmlData walks the grid back into
 * the same XML format, which is used for the activity result, for saved instance state and to
 * carry cell text across a size change. loadXml sets mRows and mCols from the XML before setSize
 * reads them, so the grid always matches the parsed table.
 */
package com.rk.gymstat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Xml;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class CustomTableEditor extends Activity {

	/**
	 * Menu item ids. The three values are distinct, and onOptionsItemSelected relies on nothing
	 * more.
	 */
	private static final int ACTION_OK = 1;
	private static final int ACTION_CANCEL = 0;
	private static final int ACTION_SET_SIZE = 2;
	/**
	 * Default grid size, kept when the loaded XML has no readable size element.
	 */
	private int mRows = 5;
	private int mCols = 8;
	/**
	 * Set in onCreate from the theme setting; setSize reads it to choose each cell's text color
	 * and background.
	 */
	private boolean use_white_ui = false;
	private static final String rows1color = "#14ffffff";
	private static final String rows2color = "#1400ff00";
	/**
	 * Last XML read or built. It is only a staging copy passed to loadXml, while the grid views
	 * hold the live cell text.
	 */
	private String mXmlText;

	private TableLayout mGrid;
	private EditText mTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Preferences.localize(this);
		setContentView(R.layout.custom_table_editor);
		setTitle(R.string.edit_table_title);
		Preferences.setBackground(this, R.id.background_view);
		
		if(Preferences.getOrientationSetting(this)==Preferences.ORIENTATION_VERTICAL) {
			this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if(Preferences.getOrientationSetting(this)==Preferences.ORIENTATION_HORIZONTAL) {
			this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_USER);
		}
		
		// This must be set before loadXml below, because loadXml calls setSize, which colors every
		// new cell by this flag.
		use_white_ui = Preferences.getThemeColor(this).equals("white");

		mGrid = (TableLayout) findViewById(R.id.table_editor_main);
		mTitle = (EditText) findViewById(R.id.table_edit_title);
		mTitle.setText(getIntent().getExtras().getString("TITLE"));
		mTitle.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// The incoming XML may declare any size. loadXml takes the size from it and keeps the 5 x
		// 8 defaults when none is given.
		mXmlText = getIntent().getExtras().getString("XMLDATA");
		loadXml(mXmlText);
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("TITLE", mTitle.getText().toString());
		// The grid is serialized rather than the original extra, so edits made before the activity
		// is recreated are kept.
		outState.putString("XMLDATA", getXmlData());
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState==null) return;
		mTitle.setText(savedInstanceState.getString("TITLE"));
		// This runs after onCreate has already loaded the intent's XML, so the saved grid replaces
		// it.
		mXmlText=savedInstanceState.getString("XMLDATA");
		loadXml(mXmlText);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, ACTION_OK, 0, R.string.ok);
		menu.add(0, ACTION_CANCEL, 0, R.string.cancel);
		menu.add(0, ACTION_SET_SIZE, 0, R.string.button_set_size);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// OK returns the table and closes, Cancel returns RESULT_CANCELED with no data, and Set
		// size opens a dialog.
		if (item.getItemId() == ACTION_OK) {
			save(true);
			return true;
		} else if (item.getItemId() == ACTION_CANCEL) {
			setResult(RESULT_CANCELED);
			finish();
			return true;
		} else if (item.getItemId() == ACTION_SET_SIZE) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View myview = getLayoutInflater().inflate(R.layout.edit_table_size, null);
			builder.setView(myview);
			final EditText rows = (EditText)myview.findViewById(R.id.rows);
			final EditText cols = (EditText)myview.findViewById(R.id.cols);
			rows.setText(String.valueOf(mRows));
			cols.setText(String.valueOf(mCols));
			builder.setPositiveButton(R.string.ok, new OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					try {
						// Rows are parsed first but only assigned after columns parse too, so a
						// bad value in either field leaves both sizes unchanged.
						int newRows = Integer.valueOf(rows.getText().toString());
						mCols = Integer.valueOf(cols.getText().toString());
						mRows = newRows;
					} catch (NumberFormatException e) {
						return; // an empty or non-numeric size keeps the table as it is
					}
					// The XML must be built before setSize removes the current cells. Because
					// mRows and mCols are already new, it carries the new size with the old cell
					// text, and loadXml keeps the cells that fit. Shrinking 5 x 8 to 3 x 8 drops
					// rows 3 and 4, and growing adds empty cells.
					mXmlText = getXmlData();
					setSize(mRows, mCols);
					loadXml(mXmlText);
				}
			});
			builder.setNegativeButton(R.string.cancel, new OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
				}
			});
			builder.show();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}

	}

	/**
	 * Clears the grid and builds rows x cols empty cells plus one footer row, so the grid ends
	 * with rows + 1 children. loadXml and getXmlData skip the footer because it holds no EditText.
	 * Zero or negative counts build only the footer.
	 */
	private void setSize(int rows, int cols) {
		// Кол-во строк и столбцов
		mRows = rows;
		mCols = cols;
		// Убрать то что было раньше
		mGrid.removeAllViews();
		// Добавить динамически заданые строки с ячейками
		for (int i = 0; i < mRows; i++) {
			TableRow row = new TableRow(this);
			// Ячейки
			for (int j = 0; j < mCols; j++) {
				EditText edit = new EditText(this);
				edit.setTextSize(15);
				edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
				if(use_white_ui == false) {
					edit.setTextColor(Color.parseColor("#ffffff"));
					edit.setBackgroundResource(R.drawable.text_bevel_black);
				} else {
					edit.setTextColor(Color.parseColor("#000000"));
					edit.setBackgroundResource(R.drawable.text_bevel_white);
				}
				edit.setInputType(InputType.TYPE_CLASS_TEXT);
				edit.setGravity(Gravity.CENTER_VERTICAL);
				edit.setPadding(5, 4, 5, 5);
				// Добавляем
				row.addView(edit, new TableRow.LayoutParams(
						(int) (120 * getResources().getDisplayMetrics().density),
						(int) (34 * getResources().getDisplayMetrics().density)));
			}
			mGrid.addView(row, new TableLayout.LayoutParams(
					TableLayout.LayoutParams.MATCH_PARENT,
					TableLayout.LayoutParams.WRAP_CONTENT));
		}
		
		// The footer row holds a single 1 px wide white View instead of cells.
		TableRow footerRow = new TableRow(this);
		footerRow.setLayoutParams(new TableLayout.LayoutParams(
				TableLayout.LayoutParams.MATCH_PARENT,
				TableLayout.LayoutParams.WRAP_CONTENT));
		footerRow.setPadding(1, 1, 1, 0);
		View borderv = new View(this);
		borderv.setBackgroundColor(Color.parseColor("#ffffff"));
		footerRow.addView(borderv,
				new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT));
		mGrid.addView(footerRow, new TableLayout.LayoutParams(
				TableLayout.LayoutParams.MATCH_PARENT,
				TableLayout.LayoutParams.WRAP_CONTENT));
	}

	private void loadXml(String xml) {
		List<List<String>> data = new ArrayList<List<String>>();
		// Парсим данные о размерах
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(new StringReader(xml));
			// This first pass reads only the size element, and a later size element overrides an
			// earlier one. A non-numeric value throws and ends the pass with whatever size was
			// read so far.
			while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() == XmlPullParser.START_TAG
						&& parser.getName().equals("size")) {
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						if (parser.getAttributeName(i).equals("cols")) {
							mCols = Integer.valueOf(parser.getAttributeValue(i));
						}
						if (parser.getAttributeName(i).equals("rows"))
							mRows = Integer.valueOf(parser.getAttributeValue(i));
					}
				}
				parser.next();
			}
		} catch (Exception ex) {
		}

		// Заполняем значения строк пустыми ячейками
		for (int i = 0; i < mRows; i++) {
			ArrayList<String> row = new ArrayList<String>();
			for (int j = 0; j < mCols; j++)
				row.add("");
			data.add(row);
		}

		// Обходим все ячейки и добавляем данные
		parser = Xml.newPullParser();
		// The cell pass uses a fresh parser after the lists are built, so the size tag may appear
		// anywhere in the document. A cell with no col or row attribute goes to 0, and a cell
		// outside mRows x mCols is dropped. Any exception ends the pass silently and leaves the
		// remaining cells empty.
		try {
			parser.setInput(new StringReader(xml));
			while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() == XmlPullParser.START_TAG
						&& parser.getName().equals("cell")) {
					int col = 0, row = 0;
					// Ищем координаты ячейки
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						if (parser.getAttributeName(i).equals("col")) {
							col = Integer.valueOf(parser.getAttributeValue(i));
						}
						if (parser.getAttributeName(i).equals("row")) {
							row = Integer.valueOf(parser.getAttributeValue(i));
						}
					}
					String text = parser.nextText();
					// Текст напротив координат
					if (row < mRows && col < mCols) {
						List<String> rowValues = data.get(row);
						rowValues.set(col, text);
						data.set(row, rowValues);
					}
				}
				parser.next();
			}
		} catch (Exception ex) {
		}

		// Rebuilds the grid with the parsed size, so data and the grid share the mRows x mCols
		// shape before the copy below.
		setSize(mRows, mCols);
		// Заполняем данные
		for (int i = 0; i < mGrid.getChildCount(); i++) {
			// Grid row i matches data row i. The footer row at index mRows has no child whose
			// simple class name is exactly "EditText", so data is never indexed past its end.
			TableRow currentRow = (TableRow) mGrid.getChildAt(i);
			int textNumber = 0;
			for (int ri = 0; ri < currentRow.getChildCount(); ri++) {
				// Пропускаем разделитель
				if (currentRow.getChildAt(ri).getClass().getSimpleName()
						.equals("EditText")) {
					((EditText) currentRow.getChildAt(ri)).setText(data.get(i)
							.get(textNumber));
					textNumber++;
				}
			}
		}
	}

	/**
	 * Builds the document that loadXml reads. For example, a 1 x 2 grid holding "a" and "b<c"
	 * gives <standarts><size cols="2" rows="1" /><cell col="0" row="0" >a</cell><cell col="1"
	 * row="0" >b&lt;c</cell></standarts>. Row is the grid child index, and col counts only
	 * EditText children.
	 */
	private String getXmlData() {
		// Grid children are read in order and the footer adds nothing, so a 5 x 8 grid yields one
		// size element and 40 cell elements.
		String result = "<standarts>";
		// Размеры
		result += "<size cols=\"" + String.valueOf(mCols) + "\" rows=\""
				+ String.valueOf(mRows) + "\" />";
		// Обходим все ячейки
		for (int i = 0; i < mGrid.getChildCount(); i++) {
			TableRow currentRow = (TableRow) mGrid.getChildAt(i);
			int textNumber = 0;
			for (int ri = 0; ri < currentRow.getChildCount(); ri++) {
				// Пропускаем разделитель
				if (currentRow.getChildAt(ri).getClass().getSimpleName()
						.equals("EditText")) {
					// Текст ячейки экранируется, чтобы не ломать разметку
					result += "<cell col=\"" + String.valueOf(textNumber)
							+ "\" row=\"" + String.valueOf(i) + "\" >"
							+ TextUtils.htmlEncode(((EditText) currentRow.getChildAt(ri)).getText().toString()) + "</cell>";
					textNumber++;
				}
			}
		}
		result += "</standarts>";
		return result;
	}

	/**
	 * The extras use the same keys as the incoming intent, so the result has the same shape as the
	 * input. closeAfterSave is false only from the Back dialog, which calls finish itself.
	 */
	private void save(boolean closeAfterSave) {
		Intent intent = new Intent();
		intent.putExtra("TITLE", mTitle.getText().toString());
		intent.putExtra("XMLDATA", getXmlData());
		setResult(RESULT_OK, intent);
		if (closeAfterSave)
			finish(); // Закрыть
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 handles only the first press, so holding Back does not open several
		// dialogs. "No" finishes without setResult, so the caller gets whatever result was set
		// earlier, or RESULT_CANCELED if none was.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.confirmation);
			builder.setMessage(R.string.save_changes_confirm);
			builder.setNegativeButton(R.string.no,
					new OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// Если не сохраняем, то закрываем
							finish();
						}
					});
			builder.setPositiveButton(R.string.yes,
					new OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							save(false);
							finish();
						}
					});
			builder.show();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
