/*
 * Edits the planned sets of one exercise on one training day: an rm value, a set count, a superset
 * flag, and one row per set holding a percent of rm, an absolute weight and a repeat count.
 * onCreate reads the day, exercise and order from the intent, wires the input listeners and calls
 * init. init loads the exercise and its planning rows from the database and builds the row views
 * through setTableSize. Editing rm or a row's percent recomputes weights through calc, while
 * typing a weight recomputes its percent. Rows are written back as their fields lose focus or on
 * Done, and everything is saved again in onStop.
 */
package com.rk.gymstat;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.util.LinkedList;
import java.util.List;

public class PlanningSets extends Activity {

	
	private int mDayId = 0;
	private int mExerciseId = 0;
	/**
	 * Which occurrence of the exercise within the day this screen edits, counted from 0;
	 * getExerciseOrderPos maps it to an order_pos.
	 */
	private int mExerciseOrder = 0;
	/**
	 * Row holders in table order; index i matches child i of mTable, which removeRow relies on
	 * when it removes both at the same position.
	 */
	private List<RowItem> mRows = new LinkedList<RowItem>();
	private StatDBHelper mDatabase; 
	/**
	 * Value last read from or written to the database; saveRm writes mRm only when it differs from
	 * this.
	 */
	private int mRmPrev = 0;
	private int mRm = 0;
	private Context mContext;
	private TextView mTextExerciseTitle;
	private EditText mEditRm;
	private EditText mTextSetsCount;
	private LinearLayout mTable;
	private CheckBox mIsSuperset = null; 
	private LinearLayout mTopLayout; 
	/**
	 * False when the intent's measure isn't weight: then no set rows are built and only the
	 * superset flag is edited.
	 */
	private boolean mAllowRows = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Preferences.localize(this);
		setContentView(R.layout.planning_sets);
		Preferences.setBackground(this, R.id.background_view);
		mContext = this;
		
		if (Preferences.getOrientationSetting(this) == Preferences.ORIENTATION_VERTICAL) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (Preferences.getOrientationSetting(this) == Preferences.ORIENTATION_HORIZONTAL) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		}
		
		
		 TextView captionView = (TextView)findViewById(R.id.view_caption);
		 if (captionView != null) {
			captionView.setText(R.string.planning_sets); 
		}
		 
		mDatabase = new StatDBHelper(this, "gym_database", null, StatDBHelper.DATABASE_VERSION);
		 
		 
		mRows.clear();
		
		// getExtras() is used without a null check, so the starting intent must carry these
		// extras.
		mDayId = getIntent().getExtras().getInt("DAY_ID");
		mExerciseId = getIntent().getExtras().getInt("EXERCISE_ID");
		mExerciseOrder = getIntent().getExtras().getInt("EXERCISE_ORDER");
		
		mTextExerciseTitle = (TextView)findViewById(R.id.planningSetsExerciseTitle);
		mEditRm = (EditText)findViewById(R.id.planningSetsRm);
		mTextSetsCount = (EditText)findViewById(R.id.planningSetsCount);
		mIsSuperset = (CheckBox)findViewById(R.id.cb_planning_sets_superset);
		mTopLayout = (LinearLayout)findViewById(R.id.planning_sets_top_layout);
		
		if (getIntent().getExtras().containsKey("EXERCISE_MEASURE")) {
			int measure = getIntent().getExtras().getInt("EXERCISE_MEASURE");
			if (measure != StatDBHelper.EXCER_MEASURE_WEIGHT) {
				mAllowRows = false;
			}
		}
		
		mEditRm.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					try {
						// On a parse failure mRm keeps its previous value, and calcAll still
						// reruns with it.
						mRm = Integer.parseInt(mEditRm.getText().toString());	
					} catch (Exception e) {
					}					
					calcAll();
				}
				return false;
			}
		});
		
		// Losing focus commits the value the same way the Done key does.
		mEditRm.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					try {
						mRm = Integer.parseInt(mEditRm.getText().toString());	
					} catch (Exception e) {
					}
					calcAll();
				}
				
			}
		});
		
		
		mTextSetsCount.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					
					String sets = mTextSetsCount.getText().toString();
					// Unparseable text counts as 0, which makes setTableSize drop every row and
					// delete the stored ones; values above 50 are clamped in both the field and
					// the table.
					if (sets == null) { sets= "0"; }
					int setscount = 0;
					try {
						setscount = Integer.parseInt(sets);	
					} catch (Exception e) {
					}
					if (setscount > 50) {
						mTextSetsCount.setText(String.valueOf(50));
						setscount = 50;							
					}
					if (setscount >= 0) {
						setTableSize(setscount);
					}
				}
				return false;
			}
		});
		
		// Same rules as the Done handler above, applied when the field loses focus.
		mTextSetsCount.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override	
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					String sets = mTextSetsCount.getText().toString();
					if (sets == null) { sets= "0"; }
					int setscount = 0;
					try {
						setscount = Integer.parseInt(sets);	
					} catch (Exception e) {
					}	
					if (setscount > 50) {
						mTextSetsCount.setText(String.valueOf(50));
						setscount = 50;							
					}	
					if (setscount >= 0) {
						setTableSize(setscount);
					}					
				}
				
			}
		});
		
		mTable = (LinearLayout)findViewById(R.id.planningSetsTable);
		
		TextView hintSets = (TextView)findViewById(R.id.edit_state_exercise_label_hint);
		hintSets.setText(R.string.weight_percent);
		
		TextView labelWeight = (TextView)findViewById(R.id.edit_state_exercise_label_kg);
		labelWeight.setText(getString(R.string.weight_short) + ", "
				+ Preferences.getWeightMeasure(this, false));
		
		TextView rmTextView = (TextView)findViewById(R.id.planning_sets_rm_full);
		rmTextView.setText(getString(R.string.rm_full) + Preferences.getWeightMeasure(this, true));
		
		// init needs mTable and the other views looked up above.
		init();
		
		// Hides the rm and per-set headers for non-weight exercises; init has already skipped
		// building rows in that case.
		if (!mAllowRows) {
			rmTextView.setVisibility(View.GONE);
			
			mEditRm.setVisibility(View.GONE);
			LinearLayout layoutRepTitle = (LinearLayout) findViewById(R.id.planning_sets_repslayout);
			if (layoutRepTitle != null) {
				layoutRepTitle.setVisibility(View.GONE);
			}
			LinearLayout rowHeader = (LinearLayout) findViewById(R.id.planning_sets_header_lay);
			if (rowHeader != null) {
				rowHeader.setVisibility(View.GONE);
			}
			
		}
	}
	
	/**
	 * Loads the exercise title and rm, then rebuilds the table from the matching
	 * results_extra_planning rows, sorted by _id so they return in insertion order, and finally
	 * restores the superset flag. The table is emptied with clear and removeAllViews rather than
	 * removeRow, so stored rows are not deleted while reloading.
	 */
	private void init() {
		
		
		SQLiteDatabase db = mDatabase.getReadableDatabase();
		Cursor ex_cursor = db.query("excersizes", new String[] {"*"}, "_id=?", new String[]{ String.valueOf(mExerciseId)}, null, null, null);
		if (ex_cursor.moveToFirst()) {
			
			mTextExerciseTitle.setText(Db.getString(ex_cursor, "title"));
			mRm =  ex_cursor.getInt(ex_cursor.getColumnIndex("rm"));
			mRmPrev = mRm;
			mEditRm.setText(String.valueOf(mRm));
		}
		
		ex_cursor.close();
		
		mRows.clear();		
		mTable.removeAllViews();
		
		if (!mAllowRows) {
			loadSuperset();
			return;
		}
		
		
		Cursor cursor = mDatabase.getReadableDatabase()
				.rawQuery(
						"select * from results_extra_planning "
								+ "where (day_id=?) and (excer_id=?) and (exercise_order=?) "
								+ "order by _id",
						new String[] { String.valueOf(mDayId),
								String.valueOf(mExerciseId),
								String.valueOf(mExerciseOrder), });
		
		// Sizing the table first gives mRows one holder per cursor row before the loop fills them
		// by position.
		mTextSetsCount.setText(String.valueOf(cursor.getCount()));
		
		setTableSize(cursor.getCount());
		
		int rowPos = 0;
		
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				RowItem row = mRows.get(rowPos);
				
				float weight = cursor.getFloat(cursor.getColumnIndex("weight"));
				float weightExtra =  cursor.getFloat(cursor.getColumnIndex("weight_extra"));				
				int repeats =  cursor.getInt(cursor.getColumnIndex("repeats"));
				
				row.ID = cursor.getInt(cursor.getColumnIndex("_id"));				
				// The weight column holds the percent, shown truncated to int; weight_extra holds
				// the absolute weight.
				row.WeightPercent.setText(String.valueOf((int)weight));
				row.Repeats.setText(String.valueOf(repeats));
				String txt;
				
				// Commas become dots so that Float.parseFloat in save can read the text back.
				txt = StatDBHelper.getNormalFloat2(weightExtra).replace(",", ".");
				row.Weight.setText(txt);
				// A stored absolute weight of 0 is recomputed from rm and the percent instead.
				if (weightExtra == 0) {
					row.calc();
				}
				
				rowPos ++;
								
				cursor.moveToNext();
			}
		}
		cursor.close();
		loadSuperset();
	}
	
	/**
	 * Grows or shrinks the table to count rows. Shrinking goes through removeRow, so dropped rows
	 * are also deleted from the database; new rows start at 0 with ID 0 and are inserted only when
	 * first saved.
	 */
	private void setTableSize(int count) {		 
		if (count == 0) { 
			for (int pos = mRows.size() - 1; pos >= 0; pos--) {
				removeRow(pos);
			}
			mRows.clear();			
			mTable.removeAllViews();
			return;
		}
		
		if (count == mRows.size()) {
			return;
		}		
		
		if (count < mRows.size()) {
			while(count < mRows.size()) {
				removeRow(mRows.size() - 1);
			}
		} else {
			
			for (int i = mRows.size(); i < count; i ++) {
				RowItem rowItem = new RowItem();
				rowItem.Layout = getLayoutInflater().inflate(R.layout.planning_sets_row_weight, null);
				rowItem.Number = (TextView)rowItem.Layout.findViewById(R.id.planning_sets_row_number);
				rowItem.WeightPercent = (EditText)rowItem.Layout.findViewById(R.id.planning_sets_row_weight_percent);
				rowItem.Weight = (EditText)rowItem.Layout.findViewById(R.id.planning_sets_row_weight);
				rowItem.Repeats = (EditText)rowItem.Layout.findViewById(R.id.planning_sets_row_repeats);
							
				rowItem.Number.setText(String.valueOf(i + 1));
				rowItem.WeightPercent.setText("0");
				rowItem.Weight.setText("0");
				rowItem.Repeats.setText("0");				
				
				// Row i uses view id i, percent 100+i, weight 200+i and repeats 300+i; with at
				// most 50 rows these ranges don't overlap, e.g. row 49 uses 49, 149, 249 and 349.
				rowItem.Layout.setId(i);
				rowItem.WeightPercent.setId(100 + i);
				rowItem.Weight.setId(200 + i);
				rowItem.Repeats.setId(300 + i);
				
				// Within a row, moving down from percent or weight goes to repeats.
				rowItem.WeightPercent.setNextFocusDownId(rowItem.Repeats.getId());
				rowItem.Weight.setNextFocusDownId(rowItem.Repeats.getId());
				
				
				rowItem.post();
				
				Preferences.setWhiteViewsStyles(this, rowItem.Layout);
				
				mTable.addView(rowItem.Layout);
				mRows.add(rowItem);				
			}
			
			// Links each row's repeats field to the next row's percent field; it runs over all
			// rows because the former last row gains a successor.
			for (int i = 0; i < mRows.size() - 1; i ++) {
				RowItem row = mRows.get(i);
				
				RowItem row2 = mRows.get(i + 1);
				
				row.Repeats.setNextFocusDownId(row2.WeightPercent.getId());
			}	
		}		
				
	}
		 
	/**
	 * Removes the view and the list entry at the same index and deletes the stored record when the
	 * row has a positive ID.
	 */
	private void removeRow(int pos) {
		if (mTable.getChildCount() == 0) { 
			return;
		}
		
		mTable.removeViewAt(pos);
		
		RowItem row = mRows.get(pos);
		
		if (row != null) {
			if (row.ID > 0) {
				SQLiteDatabase db = mDatabase.getWritableDatabase();
				db.delete("results_extra_planning", "_id=?", new String[] { String.valueOf(row.ID)});
			}
		}
		
		mRows.remove(pos);
	}
	
	/**
	 * Button handler: lowers rm by one, stopping at 0, and recomputes all weights.
	 */
	public void onWeightDec(View view) {
		String text = mEditRm.getText().toString();
		if (text == null) { text = "0"; }
		int rm = 0;
		try {
			rm = Integer.parseInt(text);	
		} catch (Exception e) {}
		if (rm <= 0) {
			return;			
		}
		rm--;
		mEditRm.setText(String.valueOf(rm));
		mRm = rm;
		calcAll();
	}
	
	/**
	 * Raises rm by one with no upper bound; unparseable text starts from 0, giving 1.
	 */
	public void onWeightInc(View view) {
		String text = mEditRm.getText().toString();
		if (text == null) { text = "0"; }
		int rm = 0;
		try {
			rm = Integer.parseInt(text);	
		} catch (Exception e) {}
		rm++;
		mEditRm.setText(String.valueOf(rm));
		mRm = rm;
		calcAll();
	}
	
	/**
	 * Removes the last set, deleting it from the database if stored; does nothing at 0.
	 */
	public void onSetsDec(View view) {
		String text = mTextSetsCount.getText().toString();
		if (text == null) { text = "0"; }
		int sets = 0;
		try {
			sets = Integer.parseInt(text);	
		} catch (Exception e) {}
		if (sets <= 0) {
			return;			
		}
		sets--;
		mTextSetsCount.setText(String.valueOf(sets));
		setTableSize(sets);		
	}
	
	/**
	 * Adds a set unless that would exceed 50, the same cap the text field applies.
	 */
	public void onSetsInc(View view) {
		String text = mTextSetsCount.getText().toString();
		if (text == null) { text = "0"; }
		int sets = 0;
		try {
			sets = Integer.parseInt(text);	
		} catch (Exception e) {}
		sets++;
		if (sets > 50) {
			return;
		}
		mTextSetsCount.setText(String.valueOf(sets));
		setTableSize(sets);
	}
	
	private void calcAll() {
		for (RowItem row : mRows) {
			row.calc();
		}
	}
	
	private void saveRm() {
		if (mRm != mRmPrev) {
			ContentValues cv = new ContentValues();
			cv.put("rm", mRm);
			mDatabase.getWritableDatabase().update("excersizes", cv, "_id=?", new String[]{String.valueOf(mExerciseId)});
			mRmPrev = mRm;
		}
	}
	
	/**
	 * Persists rm, the superset flag and every row, so rows that were never focused are inserted
	 * here at the latest.
	 */
	@Override
	protected void onStop() {
		saveRm();
		saveSuperset();
		
		for (RowItem row : mRows) {
			row.save();
		}		
		super.onStop();
	}

	/**
	 * One set row: its views plus the _id of its results_extra_planning record, which stays
	 * non-positive until save inserts it.
	 */
	private class RowItem {
		
		public int ID = 0;
		public View Layout = null;
		public TextView Number = null;
		public EditText WeightPercent = null;
		public EditText Weight = null;
		public EditText Repeats = null;
		
		/**
		 * Attaches the listeners; must run after the view fields are assigned.
		 */
		public void post() {
			WeightPercent.setOnEditorActionListener(new OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						save();
						calc();
					}
					return false;
				}
			});
			
			
			WeightPercent.setOnFocusChangeListener(new OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						save();
						calc();
					}
				}
			});
			
			WeightPercent.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					// Recomputes only on user typing: when calc or the weight watcher sets this
					// field it isn't focused, so the two watchers can't feed each other in a loop.
					if (!WeightPercent.isFocused()) {
						return;
					}
					calc();					
				}
			});
			
			
			Repeats.setOnEditorActionListener(new OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						save();
					}
					return false;
				}
			});
			
			Repeats.setOnFocusChangeListener(new OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						save();
					}
				}
			});
			
			
			
			Weight.setOnEditorActionListener(new OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						save();
					}
					return false;
				}
			});
			
			Weight.setOnFocusChangeListener(new OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						save();
					}
				}
			});
			
			Weight.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable editable) {
					if (!Weight.isFocused()) {
						return;
					}					
					// calc tags its own write, which must not be turned back into a percent.
					if (Weight.getTag() != null) {
						return;
					}
					String str = editable.toString();
					float weight = -1;
					try {
						weight = Float.parseFloat(str);	
					} catch (Exception e) {
					}					 
					// -1 marks an unparseable entry, and rm 0 would divide by zero; both leave the
					// percent unchanged.
					if (weight == -1) {
						return;
					}					
					if (mRm == 0) {
						return;
					}
					// E.g. weight 60 with rm 80 gives 100*60/80 = 75 percent.
					float weightPercent = ((float)100 * weight) / (float)mRm;
					WeightPercent.setText(String.valueOf((int)weightPercent));
				}
			});
		}		 
		
		/**
		 * Sets the absolute weight from rm and the percent, then applies the rounding preference.
		 */
		public void calc() {
			String percentStr = WeightPercent.getText().toString();
			int percent = 0;
			
			try {
				percent = Integer.parseInt(percentStr);
			} catch (Exception e) {}
			
			// The product is divided as ints before the cast, so rm 85 at 70 percent gives
			// 5950/100 = 59, and 59.0 goes to getRoundedWeight.
			Float weightFloat = (float)((mRm * percent) / 100);			
			weightFloat = Preferences.getRoundedWeight(mContext, weightFloat);
			// the tag marks a programmatic change so the weight watcher ignores it
			Weight.setTag(1);
			Weight.setText(StatDBHelper.getNormalFloat(weightFloat));
			Weight.setTag(null);
		}
		
		
		
		/**
		 * Writes the row: percent to weight, absolute weight to weight_extra, and repeats; fields
		 * that don't parse are stored as 0. A positive ID updates the record; otherwise a new
		 * record with day, exercise and order is inserted and its _id is kept.
		 */
		private void save() {
			ContentValues cv = new ContentValues();
			
			float weight = 0;
			int repeats = 0;
			float weightExtra = 0;
			try {
				weight = Float.parseFloat(WeightPercent.getText().toString());	
			} catch (Exception e) {}
			try {
				repeats = Integer.parseInt(Repeats.getText().toString());	
			} catch (Exception e) {}
			try {
				weightExtra = Float.parseFloat(Weight.getText().toString());	
			} catch (Exception e) {}
			
			cv.put("weight", weight);
			cv.put("weight_extra", weightExtra);
			cv.put("repeats", repeats);

			
			
			if (ID > 0) {
				SQLiteDatabase db = mDatabase.getWritableDatabase();
				db.update("results_extra_planning", cv, "_id=?", new String[] { String.valueOf(ID) });					
			} else {
				
				cv.put("excer_id", mExerciseId);
				cv.put("day_id", mDayId);				
				cv.put("exercise_order", mExerciseOrder);
				SQLiteDatabase db = mDatabase.getWritableDatabase();
				// insert returns -1 on failure, which leaves ID non-positive, so a later save
				// tries to insert again.
				ID = (int)db.insert("results_extra_planning", null, cv);
			}
		}
	}
	
	/**
	 * Opens the CalcRm screen; nothing is read back from it here.
	 */
	public void onCalcRmClick(View view) {
		Intent calcRmIntent = new Intent(this, CalcRm.class);
		startActivity(calcRmIntent);	
	}
	
	/**
	 * Keeps the ids and rm values across recreation; onRestoreInstanceState reads them back before
	 * calling init.
	 */
	@Override
	
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("mDayId", mDayId);
		outState.putInt("mExerciseId", mExerciseId);		 
		outState.putInt("mExerciseOrder", mExerciseOrder);		 
		outState.putInt("mRmPrev", mRmPrev);		 
		outState.putInt("mRm", mRm);		 
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		mDayId = savedInstanceState.getInt("mDayId");
		mExerciseId = savedInstanceState.getInt("mExerciseId");		 
		mExerciseOrder = savedInstanceState.getInt("mExerciseOrder");
		mRmPrev = savedInstanceState.getInt("mRmPrev");
		mRm = savedInstanceState.getInt("mRm");
		
		// When the exercise record is found, init rereads rm from it and replaces the restored mRm
		// and mRmPrev.
		init();
	}
	
	/**
	 * Walks the day's exercises in order_pos order and returns the order_pos of the match whose
	 * zero-based index equals mExerciseOrder. E.g. with the exercise at order_pos 2 and 5 and
	 * mExerciseOrder 1, the second match breaks with 5. With fewer matches it returns the last
	 * match's order_pos, and 0 when there is none.
	 */
	private int getExerciseOrderPos() {
		// mDayId is an int, so concatenating it into the SQL yields only digits.
		String sql = "select de._id as _id, de.order_pos as order_pos, e._id as excer_id from days_exercises de"
					+ " inner join excersizes e on e._id = de.exer_id"
					+ " where day_id=" +  String.valueOf(mDayId)
					+ " order by de.order_pos";
		
		int counter = 0;
		int value = 0;
		
		Cursor cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);																								
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			int excerId = cursor.getInt(cursor.getColumnIndex("excer_id"));
			if (excerId == mExerciseId) {
				value = cursor.getInt(cursor.getColumnIndex("order_pos"));
				if (mExerciseOrder == counter) {
					break;
				} else {
					counter ++;
				}					
			}
			cursor.moveToNext();
		}
		cursor.close();
		
		return value;
	}
	
	
	/**
	 * Reads is_superset for the days_exercises row with this day, exercise and order_pos; 1 means
	 * checked, and if no row matches the box keeps its state.
	 */
	private void loadSuperset() {
		if (mIsSuperset == null) {
			return;
		}		

		int orderPos = getExerciseOrderPos();

		String[] cells = new String[] { "is_superset" };
		SQLiteDatabase db = mDatabase.getReadableDatabase();
		
		Cursor cursor = db.query("days_exercises", cells,
				"(day_id=?) and (exer_id=?) and (order_pos=?)",
				new String[] { String.valueOf(mDayId), String.valueOf(mExerciseId), String.valueOf(orderPos) }, null, null, null);

		if (cursor.moveToFirst()) {
			try {
				boolean isSuperset = cursor.getInt(cursor.getColumnIndex("is_superset")) == 1;
				mIsSuperset.setChecked(isSuperset);
			} catch (Exception e) {
			}
		}

		cursor.close();
	}

	/**
	 * Writes the box state as 1 or 0 to that same row; if no row matches, nothing changes.
	 */
	private void saveSuperset() {
		if (mIsSuperset == null) {
			return;
		}
		
		int isSuperset = mIsSuperset.isChecked() ? 1 : 0;

		int orderPos = getExerciseOrderPos();

		ContentValues cv = new ContentValues();
		cv.put("is_superset", isSuperset);
		mDatabase.getWritableDatabase().update("days_exercises", cv,
				"(day_id=?) and (exer_id=?) and (order_pos=?)",
				new String[] { String.valueOf(mDayId),
						String.valueOf(mExerciseId),
						String.valueOf(orderPos), });
	}
}
