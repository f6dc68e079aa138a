/*
 * Shows every row of the training_cycle table, ordered by title, in a list whose adapter reads
 * straight from the shared cursor mItems. Each action method first moves mItems to a list position
 * and then reads that row's _id, title or comment. Row taps, the row buttons and the context menu
 * lead to editing, removing, duplicating or exporting a cycle. Adding, editing and importing go
 * through other activities, and onActivityResult writes their results to the database by request
 * code. After every write, mItems is requeried and the adapter notified so the list redraws.
 */
package com.rk.gymstat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calbetra.FileDialog;
import com.calbetra.SelectionMode;

public class EditCycle extends Activity {
private Context mContext;
/**
 * Stays open for the activity's lifetime and is closed in onDestroy; because the adapter and every
 * action share it, each read must follow a moveToPosition.
 */
private Cursor       mItems   = null;
private CycleAdapter mAdapter = null;
private ListView mList;
/**
 * List position that the context-menu actions work on, with -1 meaning none; the click and
 * long-click listeners set it before the menu opens.
 */
private int fSelectedItemPosition = -1;
private static final int MENU_EDIT = 0;
private static final int MENU_REMOVE = 1;
private static final int MENU_DUPLICATE = 2;
private static final int MENU_EXPORT = 3;
/**
 * _id of the cycle sent to EditCycleItem; onSaveInstanceState keeps it so the ID_EDIT result
 * updates the right row after the activity is recreated.
 */
private int mEditItemID = -1;
private StatDBHelper dbHelper;
private Button mButtonRowEdit;
private Button mButtonRowRemove;
// Request codes.
private final int ID_ADD = 0;
private final int ID_EDIT = 1;
private final int ID_OPEN_FILE = 2;
private final int ID_CYCLE_IMPORTED = 3;

@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	
	Preferences.localize(this);

	setContentView(R.layout.edit_exercises_layout);

	TextView title = (TextView)findViewById(R.id.view_caption);
	title.setText(R.string.settings_training_cycle);
	
	if (Preferences.getOrientationSetting(this) == Preferences.ORIENTATION_VERTICAL)
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	else if (Preferences.getOrientationSetting(this) == Preferences.ORIENTATION_HORIZONTAL)
    	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	else this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	Preferences.setBackground(this, R.id.background_view);


	mContext = this;
	
	// This one helper serves all reads and writes here and is closed in onDestroy.
	dbHelper=new StatDBHelper(this, "gym_database", null, StatDBHelper.DATABASE_VERSION);
	
	SQLiteDatabase db = dbHelper.getReadableDatabase();
	// Requerying this cursor later picks up inserts, updates and deletes made through dbHelper.
	mItems =  db.query("training_cycle", new String[] { "*" }, null,
			null, null, null, "title");
	

	mList = (ListView)findViewById(R.id.listViewEditExercises);

	mAdapter = new CycleAdapter();

	mList.setDrawSelectorOnTop(false);

	mList.setAdapter(mAdapter);

	mList.setOnCreateContextMenuListener(getListContextMenu);
	
	mList.setClickable(true);
	mList.setFocusable(true);

	mList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
			fSelectedItemPosition = mList.getSelectedItemPosition();
		}
		public void onNothingSelected(AdapterView<?> parent) {
			fSelectedItemPosition = -1;
		}
	});
	
	mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			fSelectedItemPosition = position;
			EditItemPosition(position);
		}
	});
	
	// Returning false leaves the long press unconsumed, so the list then opens the context menu
	// from getListContextMenu with this position already recorded.
	mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1, 
				int position, long arg3) {
			fSelectedItemPosition = position;
			
			return false;
		}
	});

	// The layout's two buttons are relabelled here as "new" and "import cycle".
	Button btn = (Button)findViewById(R.id.btn_new_exercise);
	btn.setOnClickListener(NewCycle);
	btn.setText(R.string.nnew);
	
	btn = (Button)findViewById(R.id.btn_edit_excer_left);
	btn.setText(R.string.import_cycle);
	btn.setOnClickListener(OnImportCycleClick);
	btn.setVisibility(View.VISIBLE);
	
	// Restores the id of a cycle whose edit screen may still return a result.
	if (savedInstanceState != null) {
		if (savedInstanceState.containsKey("edit-item-id")) {
			mEditItemID = savedInstanceState.getInt("edit-item-id");
		}
	}
}

@Override
protected void onDestroy() {
	// Exceptions from closing are ignored so super.onDestroy still runs.
	try {
		mItems.close();
		dbHelper.close();
	} catch (Exception e) {
	}
	super.onDestroy();
}



/**
 * getItem returns null and getItemId returns 0, so the list's id arguments carry nothing; the
 * action methods instead take the _id from the cursor by position.
 */
private class CycleAdapter  extends BaseAdapter {

	public int getCount() {
		return mItems.getCount();
	}
	private LayoutInflater mInflater = getLayoutInflater();
	public Object getItem(int i) {
		return(null);
	}
	public long getItemId(int i) {
		return(0);
	}

	
	public View getView(final int position, View convertView, ViewGroup parent) {
		if(position == -1)return null;
		
		// Positions the shared cursor so that the title read below belongs to this row.
		mItems.moveToPosition(position);
		
		View v = convertView;
		// Recycled views keep their style, so styling runs only when a row is first inflated.
		if (v == null) {
			v = mInflater.inflate(R.layout.exercise_row_item, null);
    		Preferences.setWhiteViewsStyles(EditCycle.this, v);
		}
		
		
		final ImageView btnEdit = (ImageView) v.findViewById(R.id.edit_exercise_button);
		final ImageView btnRemove = (ImageView)v.findViewById(R.id.remove_exercise_button);
		LinearLayout layout = (LinearLayout)v.findViewById(R.id.exercise_row_layout_02);
		
		// Fixed 98 by 46 dp; at density 2.0 this gives 196 by 92 px.
		LinearLayout.LayoutParams layout_params = new LinearLayout.LayoutParams( getDip(98), getDip(46));
		layout.setLayoutParams(layout_params);
		
		btnEdit.setImageResource(android.R.drawable.ic_menu_preferences);
		
		btnEdit.setVisibility(View.VISIBLE);
		btnRemove.setVisibility(View.VISIBLE);
		
		// These listeners are attached again on each call because a recycled view still holds the
		// position of its old row.
		btnEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				editTrainingProgram(position);
			}
		});
		btnRemove.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RemoveItemPosition(position);
			}
		});
		
		TextView ch = (TextView)v.findViewById(R.id.exercise_item_title);
		ch.setText(Db.getString(mItems, "title"));
		
		// Hides removal when only one cycle is left, the same limit RemoveItemPosition enforces.
		if(mItems.getCount()<=1){
			btnRemove.setVisibility(View.GONE);
		}

		
		return (v);
	}

}

/**
 * Does nothing for -1 or for a position the cursor cannot reach.
 */
private void editTrainingProgram(final int position){
	if (position == -1)
		return;
	if (!mItems.moveToPosition(position))
		return;
	final int cycleId = mItems.getInt(mItems.getColumnIndex("_id"));
	
	Intent i = new Intent(this,  TrainingDaysEditor.class);
	i.putExtra("cycle-id", cycleId);
	startActivity(i);
}

View.OnCreateContextMenuListener getListContextMenu =
    new View.OnCreateContextMenuListener() {
		public void onCreateContextMenu(ContextMenu menu, View view,
				ContextMenu.ContextMenuInfo menuInfo) {
			menu.setHeaderTitle(R.string.edit_exercises_menu);
			menu.add(0, MENU_EXPORT, 0, R.string.export_title);
			menu.add(0, MENU_DUPLICATE, 0, R.string.menu_cycle_duplicate);
			menu.add(0, MENU_REMOVE, 0, R.string.menu_norm_remove);
		}
	};

/**
 * Every action uses fSelectedItemPosition and returns false when no position is recorded; for any
 * other id it returns true only when that id is -1.
 */
@Override
public boolean onContextItemSelected(MenuItem item) {
	
	if (item.getItemId() == MENU_EXPORT) {
		if (fSelectedItemPosition == -1)
			return false;
		if (!mItems.moveToPosition(fSelectedItemPosition))
			return false;
		final int cycleId = mItems.getInt(mItems.getColumnIndex("_id"));
		
		Intent intent = new Intent(this, ExportTrainingCycle.class);
		intent.putExtra("CYCLE_ID", cycleId);
		startActivityForResult(intent, 1);
		return true;

	} else if (item.getItemId() == MENU_EDIT) {
		if (fSelectedItemPosition == -1)
			return false;
		
		EditItemPosition(fSelectedItemPosition);
		
		return true;
	} else if (item.getItemId() == MENU_REMOVE) {
		if (fSelectedItemPosition == -1)
			return false;
		
		RemoveItemPosition(fSelectedItemPosition);
		
		return true;
	} else if (item.getItemId() == MENU_DUPLICATE) {
		if (fSelectedItemPosition == -1)
			return false;
		
		DuplicateItemPosition(fSelectedItemPosition);
		
		return true;
	}
	
	return item.getItemId() == -1;
}

/**
 * Stores mEditItemID before starting the editor because the ID_EDIT result carries no id.
 */
private void EditItemPosition(int position){
	
	if (position == -1)
		return;
	if (!mItems.moveToPosition(position))
		return;

	mEditItemID = mItems.getInt(mItems.getColumnIndex("_id"));
	String title = Db.getString(mItems, "title");
	String comment = Db.getString(mItems, "comment");

	Intent i = new Intent();
	i.setClass(mContext, EditCycleItem.class);
	i.putExtra("CYCLE_ID", mEditItemID);
	i.putExtra("TITLE", title);
	i.putExtra("COMMENT", comment);
	startActivityForResult(i, ID_EDIT);
}

/**
 * The last remaining cycle is refused before the dialog opens; cid and title are captured now, so
 * the delete acts on this row even if the cursor moves before the user confirms.
 */
private void RemoveItemPosition(final int position){
	if (position < 0)
		return;
	mItems.moveToPosition(position);
	final String title = Db.getString(mItems, "title");
	final int cid = mItems.getInt(mItems.getColumnIndex("_id"));
	
	if (mItems.getCount()<=1) {
		Toast.makeText(this, getString(R.string.cant_remove_last_cycle), Toast.LENGTH_SHORT).show();
		return;
	}
	
	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	builder.setTitle(R.string.remove_training_cycle);
	builder.setMessage(title);
	builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
		}
	});
	builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// Cancels the delete if the list has shrunk and this position no longer exists.
			if (!mItems.moveToPosition(position))
				return;
			
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// Deletes the cycle's training_days rows first, then the cycle row itself.
			db.delete("training_days", "cycle_id="+cid, null);
			db.delete("training_cycle", "_ID="+cid, null);
			mItems.requery();
			mAdapter.notifyDataSetChanged();
		}
	});
	builder.show();
}

// Copies the cycle together with its training days and their exercises.
private void DuplicateItemPosition(int position){
	
	if (position < 0)
		return;
	mItems.moveToPosition(position);
	
	String title = Db.getString(mItems, "title");
	String comment = Db.getString(mItems, "comment");
	ContentValues values = new ContentValues();
	// The copy gets a starred title, so "Mass" becomes "Mass*".
	values.put("title", title+"*");
	values.put("comment", comment);
	// The new row id is used as cycle_id for every copied day.
	long newCycleID = dbHelper.getWritableDatabase().insert("training_cycle", null, values);
	
	// mItems still points at the source row, so this selects the days of the original cycle.
	Cursor daysCursor = dbHelper.getReadableDatabase().query("training_days", new String[] { "*" }, "cycle_id=?",  new String[] { String.valueOf(Db.getInt(mItems, "_id")) }, null, null, null);
	try {
        for (daysCursor.moveToFirst(); !daysCursor.isAfterLast(); daysCursor.moveToNext()) { 
        	// One ContentValues is reused, so it is cleared each time to stop keys from the cycle
        	// or an earlier row carrying over.
        	values.clear();
        	values.put("cycle_id", newCycleID);
	        values.put("title", Db.getString(daysCursor, "title"));
	        values.put("order_index", Db.getInt(daysCursor, "order_index"));
	        values.put("comment", Db.getString(daysCursor, "comment"));
	        // The new day's row id becomes day_id for the copied exercise links below.
	        long newDayID = dbHelper.getWritableDatabase().insert("training_days", null, values);
	        Cursor dayExercisesCursor = dbHelper.getReadableDatabase().query("days_exercises", new String[] { "*" }, "day_id=?",  new String[] { String.valueOf(Db.getInt(daysCursor, "_id")) }, null, null, null);
	        try {
		        for (dayExercisesCursor.moveToFirst(); !dayExercisesCursor.isAfterLast(); dayExercisesCursor.moveToNext()) {
		        	values.clear();
		        	values.put("day_id", newDayID);
			        values.put("exer_id", Db.getInt(dayExercisesCursor, "exer_id"));
			        values.put("order_pos", Db.getInt(dayExercisesCursor, "order_pos"));
			        values.put("is_superset", Db.getInt(dayExercisesCursor, "is_superset"));
			        values.put("comment", Db.getString(dayExercisesCursor, "comment"));
			        dbHelper.getWritableDatabase().insert("days_exercises", null, values);
		        }
	        } finally {
	        	dayExercisesCursor.close();
	        }
        }
	} finally {
		daysCursor.close();
	}
	
	mItems.requery();
	mAdapter.notifyDataSetChanged();
	
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	// Any result other than RESULT_OK, such as a cancelled editor, is ignored.
	if (resultCode != Activity.RESULT_OK) return;
	
	// Import has two steps: the file picker returns RESULT_PATH, and ImportCycle is then started
	// with that filename; its result arrives as ID_CYCLE_IMPORTED.
	if (requestCode == ID_OPEN_FILE){
		String filename = data.getExtras().getString("RESULT_PATH");
	    Intent intent = new Intent(this, ImportCycle.class);
	    intent.putExtra("filename", filename);
		startActivityForResult(intent, ID_CYCLE_IMPORTED);
	}
	
	if (requestCode == ID_CYCLE_IMPORTED){
		mItems.requery();
		mAdapter.notifyDataSetChanged();
		
	}
	
	if (requestCode == ID_ADD) {
		
		String title = data.getExtras().getString("TITLE");
		String comment = data.getExtras().getString("COMMENT");
		
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("comment", comment);
		dbHelper.getWritableDatabase().insert("training_cycle", null, values);
		
		
		mItems.requery();
		mAdapter.notifyDataSetChanged();
	}
	else
	if (requestCode == ID_EDIT) {
		// Skips the update when no cycle id was recorded, for example while it is still -1.
		if (mEditItemID <= 0)return;
		
		String title = data.getExtras().getString("TITLE");
		String comment = data.getExtras().getString("COMMENT");

		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("comment", comment);
		dbHelper.getWritableDatabase().update("training_cycle", values, "_ID=" + String.valueOf(mEditItemID), null);
		mItems.requery();
		mAdapter.notifyDataSetChanged();
		
	}
}

/**
 * Sends no CYCLE_ID, so the editor treats this as a new cycle; the row is inserted only under
 * ID_ADD.
 */
private View.OnClickListener NewCycle = new View.OnClickListener() {
	public void onClick(View view) {
		Intent i = new Intent();
		i.setClass(mContext, EditCycleItem.class);
		i.putExtra("TITLE", "");
		i.putExtra("COMMENT", "");
		startActivityForResult(i, ID_ADD);
	}

};

/**
 * Opens the file picker in open mode, filtered to "gbcycle" files.
 */
private View.OnClickListener OnImportCycleClick = new View.OnClickListener() {
	public void onClick(View view) {
		
	    Intent intent = new Intent(EditCycle.this, FileDialog.class);
	    intent.putExtra("SELECTION_MODE", SelectionMode.MODE_OPEN);
	    intent.putExtra("START_PATH", "");
	 
	 
	    intent.putExtra("FILTER", "gbcycle");
	 
	    intent.putExtra("caption", getString(R.string.select_cycle_import));
	    intent.putExtra("show_path", 0);
	 
	    startActivityForResult(intent, ID_OPEN_FILE);
		
	}
};

/**
 * Converts dp to pixels and truncates the result, so 46 dp at density 1.5 gives 69 px.
 */
public int getDip(int size){
	float scale = getResources().getDisplayMetrics().density;
	return (int)(size*scale);
}

@Override
protected void onSaveInstanceState(Bundle outState) {
	outState.putInt("edit-item-id", mEditItemID);
	super.onSaveInstanceState(outState);
}

}
