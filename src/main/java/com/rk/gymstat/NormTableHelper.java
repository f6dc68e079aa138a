/*
 * Opens the standards database, creates its table, and seeds two built-in standards, each with
 * lang set and XML read from a raw resource. User-added rows, inserted elsewhere, leave lang null,
 * which is how callers tell built-in rows from user rows. It also holds static helpers that read
 * cursor columns by name.
 */
package com.rk.gymstat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class NormTableHelper extends SQLiteOpenHelper implements BaseColumns {

	public static final String DB_NAME = "gym_standarts";
	public static final String TABLE_NAME = "standarts";
	public static final String TITLE = "title";
	public static final String XML_INFO = "xml_info";
	public static final String LANG = "lang";
	public static final String DEFAULT_EN_1 = "RAW Classification Standards";
	public static final String DEFAULT_RU_1 = "Нормативы 2011-2013 гг.";
	/**
	 * Kept so onCreate can read raw resources. onCreate runs on the first database open, after
	 * this field is set.
	 */
	private Context mContext = null;

	public NormTableHelper(Context context, String name, CursorFactory factory,
			int version) {
		super(context, name, factory, version);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// _ID autoincrements, so ids of deleted rows are not reused.
		String qry = "CREATE TABLE " + TABLE_NAME + " (" + _ID
				+ " integer primary key autoincrement, " + TITLE + " TEXT, "
				+ LANG + " TEXT, " + XML_INFO + " TEXT)";
		db.execSQL(qry);
		ContentValues cv = new ContentValues();
		cv.put(TITLE, DEFAULT_RU_1);
		cv.put(LANG, "ru");
		cv.put(XML_INFO, readRawTextFile(mContext, R.raw.norm_rus1));
		db.insert(TABLE_NAME, null, cv);
		cv.clear();
		cv.put(TITLE, DEFAULT_EN_1);
		cv.put(LANG, "en");
		cv.put(XML_INFO, readRawTextFile(mContext, R.raw.norm_eng1));
		db.insert(TABLE_NAME, null, cv);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Do nothing
	}

	/**
	 * Returns -1 when the cursor lacks the column.
	 */
	public static int getColIndex(Cursor cursor, String col) {
		return cursor.getColumnIndex(col);
	}

	/**
	 * Returns the column's value as a String from the cursor's current row.
	 */
	public static String getColumnValueString(Cursor cursor, String col) {
		int position = getColIndex(cursor, col);
		return cursor.getString(position);
	}

	/**
	 * Reads a raw resource line by line and appends '\n' after each line, so the result always
	 * ends in a newline unless the resource is empty. Returns null if a read fails. Decoding uses
	 * the platform default charset.
	 */
	public static String readRawTextFile(Context ctx, int resId) {
		InputStream inputStream = ctx.getResources().openRawResource(resId);

		InputStreamReader inputreader = new InputStreamReader(inputStream,
				Charset.defaultCharset());
		BufferedReader buffreader = new BufferedReader(inputreader);
		String line;
		StringBuilder text = new StringBuilder();

		try {
			while ((line = buffreader.readLine()) != null) {
				text.append(line);
				text.append('\n');
			}
		} catch (IOException e) {
			return null;
		} finally {
			try {
				buffreader.close();
			} catch (IOException e) {
			}
		}
		return text.toString();
	}

}
