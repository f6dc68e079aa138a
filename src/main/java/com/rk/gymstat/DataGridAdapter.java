/*
 * Fills a results list from the stat table, one row per checkpoint, newest first. The constructor
 * runs a single query whose first three columns are _id, checkpoint and self_weight, followed by
 * the chosen exercise columns. getView moves the shared cursor to the row's position, builds the
 * row's TextViews once per recycled view, then calls loadDataToHolder. That method reads the date,
 * looks up the training day through training_days and stat_days, and formats each result by its
 * measure. mColWidths and mColMeasures are indexed by result column, that is, the cursor column
 * index minus three.
 */
package com.rk.gymstat;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/** Адаптер заполнения данными таблицы результатов */
public class DataGridAdapter extends BaseAdapter {

	
	Cursor mCursor;
	StatDBHelper dbHelper;
	Context mContext;
	/**
	 * Number of leading query columns (_id, checkpoint, self_weight) that are not shown as result
	 * cells.
	 */
	static final int FIRST_FIXED_COLUMNS = 3;
	private Drawable mSelector;
	/**
	 * -1 means no row is highlighted.
	 */
	private int mSelectedPosition = -1;
	private ArrayList<Integer> mColWidths;
	private List<String> mMonth = new LinkedList<String>();
	private ArrayList<Integer> mColMeasures;
	private Activity activity;
	private boolean use_white_ui = false;



	public DataGridAdapter(Context context, String selectedColumns, ArrayList<Integer> colWidths, ArrayList<Integer> colMeasures, Activity act) {
		mContext = context;
		activity = act;
		dbHelper = new StatDBHelper(mContext, "gym_database", null, StatDBHelper.DATABASE_VERSION);
		mColWidths = colWidths;
		mColMeasures = colMeasures;
		initMonths();

		// selectedColumns is inserted into the select list as written. With an empty string, every
		// stat column is appended after the three fixed ones, and each becomes a result column.
		String excercisesList = "*";
		if (selectedColumns.length() == 0) {
			excercisesList = "*";
		} else {
			excercisesList = selectedColumns;
		}
		use_white_ui = Preferences.getThemeColor(mContext).equals("white");
			
		// Загрузить данные из БД
		// Собираем запрос
		String selectQuery = "select stat._id, stat.checkpoint, stat.self_weight, "+excercisesList+" ";
		selectQuery += "from stat ";
		selectQuery += "order by stat.checkpoint desc";

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The cursor is kept for the adapter's lifetime; getCount and getView both read from it.
		mCursor = db.rawQuery(selectQuery, null);
		
		// Селектор для строк и ячеек
		mSelector = mContext.getResources().getDrawable(R.drawable.item_selector);
	}

	public int getCount() {
		// количесво строк
		return mCursor.getCount();
	}

	public Object getItem(int i) {
		return null;
	}

	public long getItemId(int i) {
		return 0;
	}

	private class ViewHolder {
		public TextView txtDate, txtDayNumber, txtDayTitle, txtYear;
		public List<TextView> txtResults = new LinkedList<TextView>();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// loadDataToHolder reads whatever row the cursor is on, so this move must come before it.
		mCursor.moveToPosition(position);
		int checkpoint_id = mCursor.getInt(mCursor.getColumnIndex("_id"));

		// Row views are built only when none is recycled. All rows come from one cursor and so
		// have the same column count, which keeps the holder's TextView list the right length for
		// reuse.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.table_checkpoint, null);

			ViewHolder holder = new ViewHolder();
			convertView.setTag(holder);

			TextView txtDate = (TextView) convertView.findViewById(R.id.textViewDatetime);
			txtDate.setTextColor(Color.parseColor("#ffffff"));
			TextView txtYear = (TextView) convertView.findViewById(R.id.textViewDatetimeYear);
			txtYear.setTextColor(Color.parseColor("#ffffff"));

			LinearLayout linearLayout = (LinearLayout) convertView.findViewById(R.id.table_row_results);
			linearLayout.removeAllViews();
			holder.txtDate = txtDate;
			holder.txtYear = txtYear;

			TextView txtDayNumber = (TextView) convertView.findViewById(R.id.textViewDayNumber);
			txtDayNumber.setTextColor(Color.parseColor("#ffffff"));
			TextView txtDayTitle = (TextView) convertView.findViewById(R.id.textViewDayTitle);
			txtDayTitle.setTextColor(Color.parseColor("#ffffff"));
			txtDayTitle.setMaxLines(1);
			txtDayTitle.setWidth(getDip(88));
			holder.txtDayNumber = txtDayNumber;
			holder.txtDayTitle = txtDayTitle;
			
			// Text colors start white above and are switched to black for the white theme.
			if(use_white_ui == true) {
				holder.txtDate.setTextColor(Color.parseColor("#000000"));
				holder.txtDayNumber.setTextColor(Color.parseColor("#000000"));
				holder.txtDayTitle.setTextColor(Color.parseColor("#000000"));
				holder.txtYear.setTextColor(Color.parseColor("#000000"));
			}

			// Результаты
			for (int i = FIRST_FIXED_COLUMNS; i < mCursor.getColumnCount(); i++) {
				TextView txtResult = new TextView(mContext);
				holder.txtResults.add(txtResult);

				// Установка параметров для результатов
				txtResult.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				txtResult.setTextAppearance(mContext, R.style.stat_item_text);
				txtResult.setPadding(getDip(2), getDip(5), getDip(2), 0);
				txtResult.setTextColor(Color.parseColor("#ffffff"));
				if(use_white_ui) txtResult.setTextColor(Color.parseColor("#000000"));
				txtResult.setMaxWidth(getDip(140));

				// Columns with no saved width use this default. A saved width at index k belongs
				// to cursor column k + 3.
				int width = getDip(88); // Ширина для колонок, которых нет в массиве сохраненных ширин
				int checkColumnNumber = i - FIRST_FIXED_COLUMNS; // глобальный номер колонки таблицы с результатами
				if (checkColumnNumber >= 0) {
					if (checkColumnNumber < mColWidths.size())
						width = mColWidths.get(checkColumnNumber);
				}

				linearLayout.addView(txtResult,
						new LinearLayout.LayoutParams(getDip(width),
								LinearLayout.LayoutParams.MATCH_PARENT));
			}
		}

		// The background is also reset for unselected rows, because a recycled view may still
		// carry the highlight from another position.
		if (position == mSelectedPosition) {
			convertView.setBackgroundDrawable(mSelector);
		} else {
			convertView.setBackgroundResource(0);
		}

		ViewHolder holder = (ViewHolder) convertView.getTag();

		loadDataToHolder(holder);
		return convertView;
	}

	private void loadDataToHolder(ViewHolder holder)
	{
		// Reads the row under the cursor as positioned by getView.
		int statId = mCursor.getInt(mCursor.getColumnIndex("_id"));
		long checkpoint = mCursor.getLong(mCursor.getColumnIndex("checkpoint"));

		// checkpoint is in milliseconds since the epoch. The day is zero-padded, so the 5th shows
		// as "05", and the year is shown only when it differs from the current year.
		Date currentDate = new Date(checkpoint);
		String date = "";
		String year = "";

		Calendar c = Calendar.getInstance();
		int current_year = c.get(Calendar.YEAR);
		// Вывод даты
		c.setTime(currentDate);
		String d = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
		if(d.length()<2) {
			d = "0"+d;
		}
		// Calendar.MONTH is 0 for January, which matches the order in which initMonths fills
		// mMonth.
		int month = c.get(Calendar.MONTH);
		date = d + " " + mMonth.get(month);
		holder.txtDate.setText(date);
		
		
		year = String.valueOf(c.get(Calendar.YEAR));
		if(current_year!=c.get(Calendar.YEAR))
			holder.txtYear.setText(year);	
		else 
			holder.txtYear.setText("");


		// Узнаем день цикла
		String day_title = mMonth.get(month);
		int day_number = 0;
		// When history is tied to cycles, only days of the cycle stored under "current-cycle-id"
		// in the "gym-book" preferences count, with cycle 1 as the default.
		int selected_cycle_id = mContext.getSharedPreferences("gym-book", Context.MODE_PRIVATE).
				getInt("current-cycle-id", 1);
		Cursor cur = null;
		
		// Учитывать все циклы или от текущего
		if(Preferences.getHistoryIgnoreCycles(mContext)) {
			// Запрос
			String query = "select td._id, td.title, td.order_index, td.cycle_id ";
			query += "from training_days as td ";
			query += "inner join stat_days sd on (td._id=sd.day_id) and (sd.stat_id=?)";
	
			cur = dbHelper.getReadableDatabase().rawQuery(query, new String[] { String.valueOf(statId) });
		} else {
			// Запрос
			String query = "select td._id, td.title, td.order_index, td.cycle_id ";
			query += "from training_days as td ";
			query += "inner join stat_days sd on (td._id=sd.day_id) and (sd.stat_id=?) ";
			query += "where td.cycle_id=? ";

			cur = dbHelper.getReadableDatabase().rawQuery(query, new String[] { String.valueOf(statId), String.valueOf(selected_cycle_id)});
		}
		// Only the first matching day is used. order_index counts from 0, so order_index 2 shows
		// as day 3.
		if(cur.moveToFirst()) {
			int day_id = cur.getInt(cur.getColumnIndex("_id"));
			day_title = Db.getString(cur, "title");
			day_number = Db.getInt(cur, "order_index");
			
			date = mContext.getString(R.string.day)+" "+String.valueOf((day_number+1));
		}
		cur.close();

		holder.txtDayNumber.setText(date);
		holder.txtDayTitle.setText(day_title);


		// Заполнение результатами
		// Перебираем все значения таблицы результатом
		int rt = 0; // номер текущего TextView
		// rt walks the holder's TextViews in step with the result columns, one per column.
		for (int i = FIRST_FIXED_COLUMNS; i < mCursor.getColumnCount(); i++) {
			TextView txtResult = holder.txtResults.get(rt);
			rt++;

			// Вывод данных
			String str = "";
			String result = mCursor.getString(i);
			if(result==null) result = "";
			StringBuilder resultSB = new StringBuilder(result);
			// Если значение ячейки было сохранено как "" то данных нет
			if (resultSB.length() == 0) {
				txtResult.setText("");
				continue;
			}
			// Values are stored as "first|second". A missing separator or an empty first part
			// (index 0) leaves the cell empty. Under weight, "80.0|10" shows as "80 x 10" and "82.5|8" as
			// "82.5 x 8".
			int spacer_pos = resultSB.indexOf("|");
			if (spacer_pos <= 0) {
				// Нет разделителя значений
				txtResult.setText("");
				continue;
			}

			// result1 is the text before the first "|" and result2 the rest. The column's measure
			// then picks the format: weight joins both parts with " x ", distance adds the unit
			// from Preferences, distance and time joins them with " / ", minutes adds a short
			// label, and repeats shows only the first part. Any other measure leaves the cell
			// blank.
			String result1 = resultSB.substring(0, spacer_pos);
			String result2 = resultSB.substring(spacer_pos + 1, resultSB.length());

			// Whole numbers drop the decimal, so "80.0" becomes "80" while "82.5" stays. This also
			// turns "0.0" into "0", which the check below hides. Non-numeric text is kept
			// unchanged.
			try {
				float fResult1 = Float.parseFloat(result1);
				if(fResult1%1==0) { // если целая масса
					result1 = String.valueOf((int)fResult1);
				}
			} catch(Exception ex) {
			}

			// Берем данные из массива результатов, который содержит метрику
			if (mColMeasures.get(i - FIRST_FIXED_COLUMNS) == StatDBHelper.EXCER_MEASURE_WEIGHT)
				str = result1 + " x " + result2;
			else if (mColMeasures.get(i - FIRST_FIXED_COLUMNS) == StatDBHelper.EXCER_MEASURE_DISTANCE)
				str = result1 + " " + Preferences.getDistanceMeasure(mContext, false);
			else if (mColMeasures.get(i - FIRST_FIXED_COLUMNS) == StatDBHelper.EXCER_MEASURE_DISTANCE_AND_TIME)
				str = (result1 + " / " + result2).trim();
			else if (mColMeasures.get(i - FIRST_FIXED_COLUMNS) == StatDBHelper.EXCER_MEASURE_MINUTES)
				str = result1 + " " + mContext.getResources().getString(R.string.minutes_short);
			else if (mColMeasures.get(i - FIRST_FIXED_COLUMNS) == StatDBHelper.EXCER_MEASURE_REPEATS)
				str = result1;
			else
				str = "";

			// обнуленные результаты не показываем
			if (result1.equals("0"))
				str = "";
			
			// Выводим на экран
			txtResult.setText(str);
		}
	}

	// Установить строку как выбранную
	public void setItemSelected(int position) {
		// notifyDataSetInvalidated makes the list redraw its rows, so the highlight moves to the
		// new position; -1 clears it.
		mSelectedPosition = position;
		notifyDataSetInvalidated();
	}

	// Узнать текущий выбранный элемент
	public int getSelectedPosition() {
		return mSelectedPosition;
	}


	/**
	 * Converts dp to pixels by display density and truncates; at density 1.5, 88 gives 132.
	 */
	public int getDip(int size) {
		float scale = mContext.getResources().getDisplayMetrics().density;
		int dpAsPixels = (int) (size * scale);
		return dpAsPixels;
	}
	
	private void initMonths() {
		// Clearing first keeps exactly twelve entries if this is called again.
		mMonth.clear();
		mMonth.add(mContext.getResources().getString(R.string.month_1));
		mMonth.add(mContext.getResources().getString(R.string.month_2));
		mMonth.add(mContext.getResources().getString(R.string.month_3));
		mMonth.add(mContext.getResources().getString(R.string.month_4));
		mMonth.add(mContext.getResources().getString(R.string.month_5));
		mMonth.add(mContext.getResources().getString(R.string.month_6));
		mMonth.add(mContext.getResources().getString(R.string.month_7));
		mMonth.add(mContext.getResources().getString(R.string.month_8));
		mMonth.add(mContext.getResources().getString(R.string.month_9));
		mMonth.add(mContext.getResources().getString(R.string.month_10));
		mMonth.add(mContext.getResources().getString(R.string.month_11));
		mMonth.add(mContext.getResources().getString(R.string.month_12));
	}
	
}
