/*
 * Lets the user pick one exercise and returns its id to the caller as excer_id. All exercises are
 * read once, sorted by title, into fItems. A name list and a parallel id list, mIds, are built
 * from it, so the list position of a tapped name indexes its id. Typing in the find field rebuilds
 * both lists by filtering the same cursor. Adding a new exercise requeries the cursor and fills
 * the find field with the new title, so the list narrows to it.
 */
package com.rk.gymstat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;

public class SelectExercise extends Activity {

	/** 
	 * Menu 
	 */
	private static final int MENU_EDIT = 0; 
	private static final int MENU_REMOVE = 1; 
	
	private static final int ID_ADD_NEW_EXERCISE = 2;
	
	// DB cursor
	private Cursor fItems = null;
	/**
	 * Kept open for the activity's lifetime because fItems and the lookup in onActivityResult read
	 * through it. It is closed in onDestroy.
	 */
	private StatDBHelper dbHelper = null;
	
	// Selected item in the list
	private int fSelectedItemPosition = -1;
	
	// ID of excercise to edit
	private int fEditItemID = -1;
	
    private ListView mList;
    private Context mContext = null;
    private ArrayAdapter<String> m_arrayAdapter = null;
	private SimpleCursorAdapter mAdapter;
	private final int ID_ADD = Menu.NONE;
	private final int ID_EDIT = Menu.FIRST;
	
	// For 'find' functionality we need link to item ids
	private List<Integer> mIds = new LinkedList<Integer>();
	    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Preferences.localize(this);
        setContentView(R.layout.select_exercises_layout);
        TextView viewCaption = (TextView)findViewById(R.id.view_caption);
		viewCaption.setText(R.string.select_exer);
        Preferences.setBackground(this, R.id.background_view);
    	
     	// Set orientation
     	if (Preferences.getOrientationSetting(this) == Preferences.ORIENTATION_VERTICAL)
     		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
     	else if (Preferences.getOrientationSetting(this) == Preferences.ORIENTATION_HORIZONTAL)
     		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); 	
     	else
     		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
     	
        mContext = this;
        dbHelper = new StatDBHelper(this, "gym_database", null, StatDBHelper.DATABASE_VERSION);
        
        // All exercises (sorted by title)
        fItems = dbHelper.getReadableDatabase().query(
        		"excersizes",
        		new String[] {"_id", "title", "measure"},
        		null,
        		null,
        		null,
        		null,
        		"title"
        		);
        
        mList = (ListView)findViewById(R.id.listViewSelectExercises);
        mList.setDrawSelectorOnTop(false);
		RelativeLayout.LayoutParams margins;
		margins = (RelativeLayout.LayoutParams)mList.getLayoutParams();
		margins.setMargins(0,0,0,0);
		mList.setLayoutParams(margins);             
		
		// Prepare exercises array list
		mIds.clear();
		List<String> exercisesNamesList = new LinkedList<String>();
		
		// Walks every row in title order, appending names and ids in step. Entry i of the adapter
		// therefore matches mIds.get(i).
		if (fItems.moveToFirst()) {
			while (fItems.isAfterLast() == false) {
				String title = Db.getString(fItems, "title");
				mIds.add(fItems.getInt(fItems.getColumnIndex("_id")));
				exercisesNamesList.add(title);
				fItems.moveToNext();
			} 
		}

		// The row layout depends on the theme color; the white theme uses exercise_row_item_black.
		if (Preferences.getThemeColor(this).equals("white"))
			m_arrayAdapter = new ArrayAdapter<String>(mContext, R.layout.exercise_row_item_black, R.id.exercise_item_title, exercisesNamesList);
		else
			m_arrayAdapter = new ArrayAdapter<String>(mContext, R.layout.exercise_row_item, R.id.exercise_item_title, exercisesNamesList);
			
		// Takes the data (ArrayList) and puts it into the ListView "exercises_list"
		mList.setAdapter(m_arrayAdapter);              

		mList.setClickable(true);
		mList.setFocusable(true);

		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
				Intent data = new Intent();
				// position indexes the list currently shown, which may be filtered, and mIds
				// mirrors that list. The id is returned with RESULT_OK and the activity closes.
				data.putExtra("excer_id", mIds.get(position).intValue()); 
				setResult(RESULT_OK, data);
				finish();
            } 
        });

        // Find functionality 
        EditText txtFind = (EditText)findViewById(R.id.selectExercisesFind);
        
    	txtFind.addTextChangedListener(new TextWatcher() {

    		@Override
			public void afterTextChanged(final Editable s) {
    			// filter on every text change
            	doFind(s.toString());
			}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
			}

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
			}
        });
        
        final View bottomPanel = findViewById(R.id.bottom_panel2);
    	if (bottomPanel != null)
    		Preferences.setWhiteViewsStyles(this, bottomPanel);
    } // onCreate

    /*
     * Find functionality
     */
    private void doFind(final String filter) {
    	// Matching is a case-insensitive substring test: filter "press" keeps "Bench Press" and
    	// "Leg press". An empty filter matches every title and restores the full list.
    	final String fContains = filter.toLowerCase();
    	
    	// Prepare new (filtered) array
    	mIds.clear();
		List<String> exercisesNamesList = new LinkedList<String>();

    	if (fItems.moveToFirst()) {
			while (fItems.isAfterLast() == false) {
				String item = Db.getString(fItems, "title");
				
				if (item.toLowerCase().contains(fContains)) {
					mIds.add(fItems.getInt(fItems.getColumnIndex("_id")));
					exercisesNamesList.add(item);
				}
				fItems.moveToNext();
			}
    	}
    	
		// A fresh adapter replaces the old one rather than updating it in place.
		if (Preferences.getThemeColor(this).equals("white"))
			m_arrayAdapter = new ArrayAdapter<String>(mContext, R.layout.exercise_row_item_black, R.id.exercise_item_title, exercisesNamesList);
		else
			m_arrayAdapter = new ArrayAdapter<String>(mContext, R.layout.exercise_row_item, R.id.exercise_item_title, exercisesNamesList);

		// Takes the data (ArrayList) and puts it into the ListView "exercises_list"
		mList.setAdapter(m_arrayAdapter);              
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    	if (requestCode == ID_ADD_NEW_EXERCISE) {
    		/*
    		 * Add new Exercise (special name)
    		 */
            if (resultCode == Activity.RESULT_OK) {
            	try {
                	// requery refreshes fItems so the new exercise is included in later filtering.
                	// The new row id comes back in the ID extra.
                	fItems.requery();
                	if (mAdapter != null)
                		mAdapter.notifyDataSetChanged();
                    // set text to find field
                    int id_exercise = data.getExtras().getInt("ID");
                	Cursor cursor = dbHelper.getReadableDatabase().query(
                			"excersizes",
                			new String[] {"title"},
                			"_id=?",
                			new String[] { String.valueOf(id_exercise) },
                			null,
                			null,
                			null
                	);
                	if (cursor.moveToFirst()) {
                		String title = Db.getString(cursor, "title");
                		EditText txtFind = (EditText)findViewById(R.id.selectExercisesFind);
                		// Setting the text fires the watcher's afterTextChanged, which runs doFind
                		// with the new title and narrows the list to matching names. Any failure,
                		// such as a missing result intent, is swallowed and the list stays as it
                		// was.
                		txtFind.setText(title);
                	}
                	cursor.close();
            	}
            	catch (Exception e) {
            		
            	}
            }
    	}
    }
    
    public void onAddNewExerciseClick(View view) {
    	/*
    	 * Add new exercise
    	 */
        Intent edit = new Intent();		
		edit.setClass(mContext, EditExerciseItem.class);
		// Starts the exercise editor with ID -1 rather than an existing row id. Its result is
		// handled under ID_ADD_NEW_EXERCISE.
		edit.putExtra("ID", -1);
		startActivityForResult(edit, ID_ADD_NEW_EXERCISE);
    }

    @Override
    protected void onDestroy() {
    	// Closes the cursor before the helper it was read through.
    	fItems.close();
    	dbHelper.close();
    	super.onDestroy();
    }
}
