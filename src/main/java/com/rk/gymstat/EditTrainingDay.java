/*
 * Edits one training day: its title sits in an editable field and its exercises appear in a list,
 * read by joining days_exercises with excersizes and sorting by order_pos. A single cursor,
 * mItems, backs the list adapter and every edit. After each database write the code requeries the
 * cursor and notifies the adapter. Exercises are added by starting a picker, the exercise editor
 * or the guide for a result, and onActivityResult then inserts the link row; mChangeExerciseId
 * decides whether that insert replaces an existing row. A long press records the row position for
 * the context menu, and a tap opens set planning.
 */
package com.rk.gymstat;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class EditTrainingDay extends Activity {
    /**
     * These constants share one id space: 0, 1, 3 and 6 are context menu item ids, and 2, 4, 5 and
     * 7 are request codes matched in onActivityResult.
     */
    private final int MENU_CHANGE = 0;
    private final int MENU_REMOVE = 1;
    private final int ID_ADD_EXERCISE = 2;
    private final int MENU_PLANNING = 3;
    private final int ID_ADD_NEW_EXERCISE = 4;
    private final int ID_EDIT_EXERCISE = 5;
    private final int MENU_EDIT = 6;
    private final int EXERCISE_ADDED_FROM_GUIDE = 7;

    private Context mContext;
    private StatDBHelper dbHelper;
    private EditText mTitle;
    private ListView mList;
    /**
     * The training_days row id, read from the "ID" intent extra and written to saved instance
     * state.
     */
    private int mId = 0;
    private String mPrevTitle = "";
    private Cursor mItems = null;
    private ExerciseRowAdapter mAdapter = null;
    /**
     * List position of the last long-pressed row, or -1 until a row is pressed; the context menu
     * handlers act on this position.
     */
    private int mPosition = -1;
    /**
     * The days_exercises _id that the next picked exercise replaces; any value not above 0 makes
     * addExerciseToDay append instead.
     */
    private int mChangeExerciseId = -1;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("ID", mId);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Android calls this after onCreate, so the saved id overwrites the one init read from the
        // intent.
        mId = savedInstanceState.getInt("ID");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Preferences.localize(this);
        setContentView(R.layout.edit_training_day);
        Preferences.setBackground(this, R.id.background_view);

        TextView captionView = (TextView)findViewById(R.id.view_caption);
        if(captionView != null)
        {
            // Builds the caption from the localized day word and the DAY_NUMBER extra, e.g. "Day
            // 3"; any exception, such as missing extras, leaves the caption as it is.
            try {
                Bundle bundle = this.getIntent().getExtras();
                int day = bundle.getInt("DAY_NUMBER");
                captionView.setText(getString(R.string.day) + " " + String.valueOf(day));
            } catch (Exception e) {
            }
        }

        mContext = this;

        // A vertical setting locks portrait and a horizontal setting locks landscape; any other
        // value lets the user's rotation apply.
        if(Preferences.getOrientationSetting(this) == Preferences.ORIENTATION_VERTICAL)
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
            if(Preferences.getOrientationSetting(this) == Preferences.ORIENTATION_HORIZONTAL)
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            else
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

        mTitle = (EditText)findViewById(R.id.edit_day_title);
        mList = (ListView)findViewById(R.id.listViewExercises);
        dbHelper = new StatDBHelper(this, "gym_database", null, StatDBHelper.DATABASE_VERSION);
        dbHelper = new StatDBHelper(this, "gym_database", null, StatDBHelper.DATABASE_VERSION);

        Button btnAdd = (Button)findViewById(R.id.btn_add_exercise);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reset so that the exercise picked next is appended and does not replace the row
                // chosen in an earlier "change".
                mChangeExerciseId = -1;
                addExercise();
            }
        });

        // init needs mList, mTitle and dbHelper, so it runs only after they are assigned above.
        init();
    }

    @Override
    protected void onDestroy() {
        mItems.close();
        dbHelper.close();
        super.onDestroy();
    }

    /**
     * Writes the current text of the title field to the training_days row with the given id;
     * onPause calls it.
     */
    private void saveTitle(int id)
    {
        ContentValues values = new ContentValues();
        values.put("title", mTitle.getText().toString());
        String query = "_id="+String.valueOf(id);
        dbHelper.getWritableDatabase().update("training_days", values, query, null);
    }

    private void init()
    {
        Bundle bundle = this.getIntent().getExtras();
        mId = bundle.getInt("ID");
        // One row per days_exercises entry of this day: _id is the link row id and excer_id is the
        // exercise id. Sorting by order_pos makes each cursor position equal the list position.
        String query = "select de._id, de.order_pos, e.title as title, e._id as excer_id, e.measure as measure from days_exercises de inner join excersizes e on e._id = de.exer_id where day_id="+String.valueOf(mId) + " order by de.order_pos";
        // The cursor stays open for the life of the activity, and each edit requeries it in place.
        mItems = dbHelper.getReadableDatabase().rawQuery(query, null);
        mAdapter = new ExerciseRowAdapter();
        mList.setDrawSelectorOnTop(false);
        mList.setAdapter(mAdapter);
        mList.setOnCreateContextMenuListener(getListContextMenu);
        mList.setClickable(true);
        mList.setFocusable(true);

        mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View itemView,
                int position, long rowId) {
               // Returning false lets the long press go on to open the context menu, whose handler
               // reads the position stored here.
               mPosition = position;
               return false;
        }
        });
        mList.setOnItemClickListener(new ListView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View itemView, int position,
                long rowId) {
            planExercise(position);
         }
        });
        mTitle.setText(bundle.getString("TITLE"));
        mPrevTitle = mTitle.getText().toString();
    }

    private void addExercise()
    {
        Intent intent = new Intent(this, SelectExercise.class);
        startActivityForResult(intent, ID_ADD_EXERCISE);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The picker returns the exercise under "excer_id", while the editor and the guide return
        // it under "ID"; all three paths end in addExerciseToDay.
        if(requestCode == ID_ADD_EXERCISE && resultCode == RESULT_OK){
            Bundle bundle = data.getExtras();
            int exercise_id = bundle.getInt("excer_id");
            addExerciseToDay(exercise_id);
        }

        if(requestCode == ID_ADD_NEW_EXERCISE && resultCode == RESULT_OK){
            // If the result carries no extras, the exception is swallowed and nothing is added.
            try {
                Bundle bundle = data.getExtras();
                int exercise_id = bundle.getInt("ID");
                addExerciseToDay(exercise_id);
            } catch (Exception e) {
            }
        }

        if(requestCode == ID_EDIT_EXERCISE && resultCode == RESULT_OK){
                // Editing can change a title or measure, so the cursor is reloaded without any
                // insert.
                mItems.requery();
                mAdapter.notifyDataSetChanged();
        }

        if(requestCode == EXERCISE_ADDED_FROM_GUIDE && resultCode == RESULT_OK){
            try {
                Bundle bundle = data.getExtras();
                int exercise_id = bundle.getInt("ID");
                addExerciseToDay(exercise_id);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Swaps the row with the one above by rewriting both order_pos values. Example: rows with
     * order_pos 0, 1, 2 and a tap on position 2 give that row 1 and the row above 2, and the
     * requery re-sorts the list.
     */
    private void moveExerciseUp(int position)
    {
        if(position < 0 ) return;

        mItems.moveToPosition(position);

        int prevOrderPos = mItems.getInt(mItems.getColumnIndex("order_pos"))-1;
        if(prevOrderPos < 0) prevOrderPos = 0;

        int _id = mItems.getInt(mItems.getColumnIndex("_id"));
        mItems.moveToPrevious();
        // The first row has no predecessor, so nothing is written.
        if(mItems.isBeforeFirst()) return;

        int previous_id = mItems.getInt(mItems.getColumnIndex("_id"));
        if(previous_id==_id) return;

        ContentValues values = new ContentValues();
        values.put("order_pos", prevOrderPos);
        dbHelper.getWritableDatabase().update("days_exercises", values, "_id="+String.valueOf(_id), null);
        values.clear();

        int previousOrderPos = prevOrderPos+1;
        values.put("order_pos", previousOrderPos);
        dbHelper.getWritableDatabase().update("days_exercises", values, "_id="+String.valueOf(previous_id), null);

        mItems.requery();
        mAdapter.notifyDataSetChanged();

    }

    /**
     * Mirror of moveExerciseUp: the new position is capped at count - 1. Example: order_pos 0, 1,
     * 2 and a tap on position 0 give that row 1 and the next row 0.
     */
    private void moveExerciseDown(int position)
    {
        if(position < 0 ) return;

        mItems.moveToPosition(position);

        int nextOrderPos = mItems.getInt(mItems.getColumnIndex("order_pos"))+1;
        if(nextOrderPos >= mItems.getCount()) nextOrderPos = mItems.getCount()-1;

        int _id = mItems.getInt(mItems.getColumnIndex("_id"));
        mItems.moveToNext();
        // The last row has no successor, so nothing is written.
        if(mItems.isAfterLast()) return;

        int next_id = mItems.getInt(mItems.getColumnIndex("_id"));
        if(next_id==_id) return;

        ContentValues values = new ContentValues();
        values.put("order_pos", nextOrderPos);
        dbHelper.getWritableDatabase().update("days_exercises", values, "_id="+String.valueOf(_id), null);
        values.clear();

        int previousOrderPos = nextOrderPos-1;
        values.put("order_pos", previousOrderPos);
        dbHelper.getWritableDatabase().update("days_exercises", values, "_id="+String.valueOf(next_id), null);

        mItems.requery();
        mAdapter.notifyDataSetChanged();

    }

    public boolean onContextItemSelected(android.view.MenuItem item) {

        switch (item.getItemId()) {
        // Stores the link row id and opens the picker; when the result arrives, addExerciseToDay
        // puts the picked exercise into that row's slot.
        case MENU_CHANGE:
            if(mPosition < 0) return true;
            mItems.moveToPosition(mPosition);
            mChangeExerciseId = mItems.getInt(mItems.getColumnIndex("_id"));
            addExercise();
            break;
        case MENU_REMOVE:
            if(mPosition < 0) return true;
            mItems.moveToPosition(mPosition);
            int id = mItems.getInt(mItems.getColumnIndex("_id"));
            String query = "_id="+String.valueOf(id);
            // Deletes only the link row, not the exercise itself; the other rows keep their
            // order_pos values.
            dbHelper.getWritableDatabase().delete("days_exercises", query, null);
            mItems.requery();
            mAdapter.notifyDataSetChanged();
            break;
        case MENU_PLANNING:
            planExercise(mPosition);
            break;
        case MENU_EDIT:
            editExercise(mPosition);
            break;
        default:
            break;
        }
        // Each case falls through to here, including the Cancel item with id -1, which matches no
        // case.
        return super.onContextItemSelected(item);
     }

    private class ExerciseRowAdapter extends BaseAdapter  {
        LayoutInflater mInflater = EditTrainingDay.this.getLayoutInflater();
        public int getCount() {
            // The count follows the cursor, so it changes only after mItems is requeried.
            return mItems.getCount();
        }

        public Object getItem(int position) {
            return null;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            if(position == -1) return null;
            // Moves the shared cursor, so every other method here repositions it before reading.
            mItems.moveToPosition(position);

            View view = null;
            if(convertView == null)
            {
                // Styles are applied only to freshly inflated rows; a recycled view keeps the
                // styling it already has.
                view = mInflater.inflate(R.layout.exercise_row_item, null);
                Preferences.setWhiteViewsStyles(EditTrainingDay.this, view);
            }
            else
            {
                view = convertView;
            }

            ImageView upButton = (ImageView)view.findViewById(R.id.edit_exercise_button);
            ImageView downButton = (ImageView)view.findViewById(R.id.remove_exercise_button);

            LinearLayout layout = (LinearLayout)view.findViewById(R.id.exercise_row_layout_02);

            // A fixed 82 by 60 dp box holds the two arrow buttons.
            layout.setLayoutParams(new LinearLayout.LayoutParams(
                    EditTrainingDay.this.getDip(82), EditTrainingDay.this.getDip(60)));
            layout.setGravity(Gravity.CENTER_VERTICAL);
            // the row's edit/remove buttons are reused as move up/down buttons
            upButton.setImageResource(R.drawable.ic_up_32);
            downButton.setImageResource(R.drawable.ic_down_32);
            upButton.setVisibility(View.VISIBLE);
            downButton.setVisibility(View.VISIBLE);

            upButton.setPadding(EditTrainingDay.this.getDip(5), EditTrainingDay.this.getDip(5), EditTrainingDay.this.getDip(5), EditTrainingDay.this.getDip(5));
            downButton.setPadding(EditTrainingDay.this.getDip(5), EditTrainingDay.this.getDip(5), EditTrainingDay.this.getDip(5), EditTrainingDay.this.getDip(5));

            // Listeners are set again on each bind, so a recycled view moves the row it now shows,
            // not the one it showed before.
            upButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moveExerciseUp(position);
                }
            });
            downButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moveExerciseDown(position);
                }
            });

            TextView text = (TextView)view.findViewById(R.id.exercise_item_title);
            text.setPadding(EditTrainingDay.this.getDip(8), EditTrainingDay.this.getDip(9), 0,0);
            // Numbering starts at 1, so position 0 shows "1) " followed by the exercise title.
            String title = String.valueOf(position+1) + ") " + Db.getString(mItems, "title");
            text.setText(title);

            return view;
        }

        public long getItemId(int position) {
            return 0;
        }
    }

    android.view.View.OnCreateContextMenuListener getListContextMenu = new View.OnCreateContextMenuListener() {
        public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
            menu.setHeaderTitle(R.string.edit_exercises_menu);
            menu.add(0, MENU_CHANGE, 0, R.string.menu_change);
            menu.add(0, MENU_EDIT, 0, R.string.edit);
            menu.add(0, MENU_PLANNING, 0, R.string.planning_sets);
            menu.add(0, MENU_REMOVE, 0, R.string.menu_norm_remove);
            // Item id -1 matches no case in onContextItemSelected, so choosing it only closes the
            // menu.
            menu.add(0, -1, 0, R.string.cancel);
        }
    };

    /**
     * Converts dp to pixels by the display density and truncates, e.g. 5 dp at density 1.5 gives
     * 7.5, which becomes 7 px.
     */
    public int getDip(int dp)
    {
        float density = getResources().getDisplayMetrics().density;
        return (int)(dp * density);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves on every pause, including when a child activity opens, so the title is written
        // before the user leaves this screen.
        saveTitle(mId);
    }

    public void onAddNewExerciseClick(View v)
    {
        // Reset so that the new exercise is appended; ID -1 asks the editor for a new exercise,
        // and onActivityResult reads the created id from the "ID" extra.
        mChangeExerciseId = -1;
        Intent intent = new Intent();
        intent.setClass(mContext, EditExerciseItem.class);
        intent.putExtra("ID", -1);
        startActivityForResult(intent, ID_ADD_NEW_EXERCISE);
    }

    /**
     * Appends by default at order_pos equal to the row count, e.g. after 0, 1, 2 the new row gets
     * 3. In change mode it finds the link row with _id mChangeExerciseId, takes that row's
     * order_pos, deletes it and inserts the new link row at the same position. If no row matches,
     * the new row is appended.
     */
    private void addExerciseToDay(int exercise_id)
    {
        int order_pos = mItems.getCount();
        ContentValues values = new ContentValues();
        values.put("day_id", mId);
        values.put("exer_id", exercise_id);
        // Link rows created here are always plain, not supersets.
        values.put("is_superset", 0);

        if(mChangeExerciseId > 0)
        {
            mItems.moveToFirst();
            while(!mItems.isAfterLast())
            {

                if(mItems.getInt(mItems.getColumnIndex("_id")) == mChangeExerciseId)
                {
                    order_pos = mItems.getInt(mItems.getColumnIndex("order_pos"));
                    dbHelper.getWritableDatabase().delete("days_exercises", "_id="+String.valueOf(mItems.getInt(mItems.getColumnIndex("_id"))), null);
                    break;
                }
                mItems.moveToNext();
            }
        } else {
            order_pos = mItems.getCount();
        }

        values.put("order_pos", order_pos);
        dbHelper.getWritableDatabase().insert("days_exercises", null, values);
        mItems.requery();
        mAdapter.notifyDataSetChanged();
    }

    private void editExercise(int position)
    {
        if(position < 0) return;
        mItems.moveToPosition(position);
        // Passes the exercise id, not the link row id, so the editor changes the exercise
        // everywhere it is used.
        int exercise_id = mItems.getInt(mItems.getColumnIndex("excer_id"));
        Intent intent = new Intent(mContext, EditExerciseItem.class);
        intent.putExtra("ID", exercise_id);
        startActivityForResult(intent, ID_EDIT_EXERCISE);
    }

    /**
     * Counts the earlier rows of this day that use the same exercise, which tells repeats apart.
     * Example: if one exercise is at positions 1 and 4, a tap on 4 sends order 1 and a tap on 1
     * sends order 0.
     */
    private void planExercise(int position)
    {
        if(position < 0) return;
        if(mItems.moveToPosition(position))
        {
          int measure = mItems.getInt(mItems.getColumnIndex("measure"));
          int exercise_id = mItems.getInt(mItems.getColumnIndex("excer_id"));
          int exercise_order = 0;

          // count earlier occurrences of the same exercise in this day
          mItems.moveToFirst();
          while(!mItems.isAfterLast())
          {
             int ex_id = mItems.getInt(mItems.getColumnIndex("excer_id"));
             // The check comes before the count, so the selected row and any later rows are never
             // counted.
             if(mItems.getPosition() >= position) break;
             if(ex_id== exercise_id)
             {
                 exercise_order++;
             }
             mItems.moveToNext();
          }

          Intent intent = new Intent(this, PlanningSets.class);
          intent.putExtra("EXERCISE_ID", exercise_id);
          intent.putExtra("EXERCISE_ORDER", exercise_order);
          intent.putExtra("DAY_ID", mId);
          intent.putExtra("EXERCISE_MEASURE", measure);
          startActivity(intent);
      }
    }

    public void OnAddFromGuideClick(View v)
    {
        mChangeExerciseId = -1;
        // Select mode makes the guide return a chosen exercise; onActivityResult reads it from
        // "ID" under EXERCISE_ADDED_FROM_GUIDE and appends it.
        Intent intent = new Intent(this, ExercisesGuide.class);
        intent.putExtra("SELECT_MODE", true);
        startActivityForResult(intent, EXERCISE_ADDED_FROM_GUIDE);
    }
}
