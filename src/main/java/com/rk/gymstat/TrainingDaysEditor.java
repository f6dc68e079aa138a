/*
 * Manages the training days of one training cycle. onCreate resolves the cycle id and opens one
 * StatDBHelper for the activity's lifetime. It also opens a cursor, mItems, over the cycle's days,
 * and DaysAdapter draws rows straight from that cursor by position. Adding a day, removing one and
 * returning from EditTrainingDay all requery mItems and notify the adapter, so the list follows
 * the table. A long press records mPosition before the context menu opens, and
 * onContextItemSelected uses it to remove that day after a yes/no dialog.
 */
package com.rk.gymstat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Lists the training days of one cycle (the "cycle-id" extra, else the current cycle) by
 * order_index. A tap opens EditTrainingDay; days are added with the button and removed from the
 * context menu.
 */
public class TrainingDaysEditor extends Activity {

	/**
	 * Context-menu id for removal; the cancel item uses -1.
	 */
	private static final int MENU_REMOVE = 1;

	private StatDBHelper dbHelper;
	private Cursor mItems = null;
	private DaysAdapter mAdapter = null;
	private ListView mList;
	private int mCycleId = 1;
	/** List position of the long-pressed row, or -1. */
	private int mPosition = -1;

	View.OnCreateContextMenuListener getListContextMenu = new View.OnCreateContextMenuListener() {
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			menu.setHeaderTitle(R.string.edit_exercises_menu);
			menu.add(Menu.NONE, MENU_REMOVE, Menu.NONE, R.string.menu_remove_day);
			menu.add(Menu.NONE, -1, Menu.NONE, R.string.cancel);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Preferences.localize(this);
		setContentView(R.layout.training_days_editor);
		Preferences.setBackground(this, R.id.background_view);

		if (Preferences.getOrientationSetting(this) == Preferences.ORIENTATION_VERTICAL)
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if (Preferences.getOrientationSetting(this) == Preferences.ORIENTATION_HORIZONTAL)
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

		dbHelper = new StatDBHelper(this, "gym_database", null, StatDBHelper.DATABASE_VERSION);
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		// The cycle id comes from the "cycle-id" extra, else from "current-cycle-id" in the
		// "gym-book" preferences, else 1.
		mCycleId = getIntent().getIntExtra("cycle-id", getSharedPreferences("gym-book", MODE_PRIVATE).getInt("current-cycle-id", 1));
		Cursor c = db.query("training_cycle", new String[] { "_id", "title" }, "_id=?",
				new String[] { String.valueOf(mCycleId) }, null, null, null);
		if (!c.moveToFirst()) {
			// A stale id (the cycle was removed): fall back to the first cycle by title.
			c.close();
			c = db.query("training_cycle", new String[] { "_id", "title" }, null, null, null, null, "title");
		}
		String cycleTitle = "";
		// With no cycles at all, mCycleId keeps the resolved value and the caption shows an empty
		// title.
		if (c.moveToFirst()) {
			mCycleId = Db.getInt(c, "_id");
			cycleTitle = Db.getString(c, "title");
		}
		c.close();

		TextView caption = (TextView)findViewById(R.id.view_caption);
		caption.setText(getString(R.string.settings_days_title) + ": " + cycleTitle);

		// This cursor stays open for the activity's life and is closed in onDestroy.
		mItems = db.query("training_days", new String[] { "_id", "title" }, "cycle_id=?",
				new String[] { String.valueOf(mCycleId) }, null, null, "order_index");

		mList = (ListView)findViewById(R.id.listViewTrainingDays);
		mAdapter = new DaysAdapter();
		mList.setAdapter(mAdapter);
		mList.setOnCreateContextMenuListener(getListContextMenu);

		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				editDay(position);
			}
		});

		mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				// false lets the long press go on to open the context menu for this row.
				mPosition = position;
				return false;
			}
		});

		Button btnAdd = (Button)findViewById(R.id.btn_new);
		btnAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addDay();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// EditTrainingDay saves the title in onPause and sets no result, so the list is read again here.
		mItems.requery();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		try {
			mItems.close();
			dbHelper.close();
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	private void editDay(int position) {
		// A position outside the cursor is ignored.
		if (!mItems.moveToPosition(position)) return;
		Intent intent = new Intent(this, EditTrainingDay.class);
		intent.putExtra("ID", Db.getInt(mItems, "_id"));
		intent.putExtra("TITLE", Db.getString(mItems, "title"));
		// A 1-based number, the same N that the row shows as "Day N".
		intent.putExtra("DAY_NUMBER", position + 1);
		startActivity(intent);
	}

	private void addDay() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int orderIndex = 0;
		Cursor c = db.rawQuery("select max(order_index) from training_days where cycle_id=?",
				new String[] { String.valueOf(mCycleId) });
		// max() yields one row that is null for an empty cycle, which keeps 0; otherwise the new
		// day goes last, e.g. indexes 0, 1, 4 give 5.
		if (c.moveToFirst() && !c.isNull(0)) orderIndex = c.getInt(0) + 1;
		c.close();

		ContentValues values = new ContentValues();
		// The default name counts the rows, e.g. with 3 days it is "Day 4", independent of
		// orderIndex.
		values.put("title", getString(R.string.day) + " " + String.valueOf(mItems.getCount() + 1));
		values.put("comment", "");
		values.put("order_index", orderIndex);
		values.put("cycle_id", mCycleId);
		db.insert("training_days", null, values);
		// Requery so that the new row appears at once.
		mItems.requery();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_REMOVE) {
			// No row was long-pressed, so the item is not handled.
			if (mPosition < 0) return false;
			removeDay(mPosition);
			return true;
		}
		// Cancel is consumed; other ids are left to the default handling.
		return item.getItemId() == -1;
	}

	private void removeDay(int position) {
		if (!mItems.moveToPosition(position)) return;
		// Read now: the adapter moves the cursor while the dialog is open.
		final int dayId = Db.getInt(mItems, "_id");

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.confirm_remove_day);
		builder.setMessage(getDayText(position));
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The day's program goes with it; the workout history stays.
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				String[] args = new String[] { String.valueOf(dayId) };
				// The day's program rows in both tables are removed before the day itself.
				db.delete("days_exercises", "day_id=?", args);
				db.delete("results_extra_planning", "day_id=?", args);
				db.delete("training_days", "_id=?", args);
				mItems.requery();
				mAdapter.notifyDataSetChanged();
			}
		});
		builder.show();
	}

	/** "Day N. title", N being the 1-based position by order_index. */
	private String getDayText(int position) {
		// Moves the shared cursor, so a caller that needs another row's values must reposition it.
		mItems.moveToPosition(position);
		return getString(R.string.day) + " " + String.valueOf(position + 1) + ". " + Db.getString(mItems, "title");
	}

	/**
	 * A cursor-backed adapter keyed by position; getItem and getItemId return placeholders because
	 * every listener here works from the position.
	 */
	private class DaysAdapter extends BaseAdapter {
		LayoutInflater mInflater = getLayoutInflater();

		public int getCount() {
			return mItems.getCount();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Rows are inflated and styled once; recycled rows keep their style and only get
				// new text.
				convertView = mInflater.inflate(R.layout.exercise_row_item, null);
				Preferences.setWhiteViewsStyles(TrainingDaysEditor.this, convertView);
			}
			TextView title = (TextView)convertView.findViewById(R.id.exercise_item_title);
			title.setText(getDayText(position));
			return convertView;
		}
	}
}
