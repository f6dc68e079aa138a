/*
 * Lists every exercise, sorted by title, from a cursor that stays open while the activity is
 * alive. Tapping a row or choosing Edit in the context menu opens EditExerciseItem with that row's
 * _id. The New button opens it with -1. Each time that activity returns, the cursor is requeried
 * and the list is redrawn. Removing a row, from its remove button or the context menu, asks for
 * confirmation and then deletes the exercise and the rows in results, results_extra and
 * days_exercises that refer to it. The options-menu Clear item needs two confirmations, the second
 * with a typed word, before it empties six tables.
 */
package com.rk.gymstat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public class EditExercises extends Activity {

	/**
	 * The adapter reads rows straight from this cursor, so list positions are cursor positions;
	 * each database change is followed by requery and then notifyDataSetChanged to keep the two
	 * matched.
	 */
	private Cursor mItems = null; 		 		
	private ExerciseAdapter mAdapter = null;
	private ListView mList;	
	private Context mContext;
	

	
    /**
     * Last position that was selected, clicked or long-clicked, or -1 if none; the context-menu
     * handler acts on this row.
     */
    private int fSelectedItemPosition = -1; 
    
	private StatDBHelper dbHelper;	
	private Button mButtonRowEdit, mButtonRowRemove;	
	/**
	 * Id of the last row opened for editing; it is written to and read back from the instance
	 * state bundle.
	 */
	private int mEditItemID = -1;
	
	/**
	 * Request codes for startActivityForResult.
	 */
	private final int ID_ADD = 0;
	private final int ID_EDIT = 1;

	/**
	 * Ids of the context-menu and options-menu items; the context menu's Cancel item uses -1.
	 */
	private static final int MENU_REMOVE = 1;
	private static final int MENU_EDIT = 0;
	private static final int MENU_CLEAR_ALL = 2;
	
	View.OnCreateContextMenuListener getListContextMenu = new View.OnCreateContextMenuListener() {

	    public void onCreateContextMenu(
	            ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			menu.setHeaderTitle(R.string.edit_exercises_menu);
			menu.add(Menu.NONE, MENU_EDIT, Menu.NONE, R.string.menu_norm_edit);
	        menu.add(Menu.NONE, MENU_REMOVE, Menu.NONE, R.string.menu_norm_remove);
	        menu.add(Menu.NONE, -1, Menu.NONE, R.string.cancel);
	    }        
	};
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Preferences.localize(this);
		setContentView(R.layout.edit_exercises_layout);	
		TextView caption = (TextView)findViewById(R.id.view_caption);
		
		caption.setText(R.string.edit_exercises);		
 		Preferences.setBackground(this, R.id.background_view);

		if(Preferences.getOrientationSetting(this) == Preferences.ORIENTATION_VERTICAL)
			this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if(Preferences.getOrientationSetting(this) == Preferences.ORIENTATION_HORIZONTAL)
			this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);			 
		else
			this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_USER);			 
		
		mContext = this;
        dbHelper = new StatDBHelper(this,"gym_database",null,StatDBHelper.DATABASE_VERSION);       
                
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        
        // Sorted by title, so list position N is the Nth exercise in alphabetical order.
        mItems = db.query("excersizes", new String[] { "_id", "title", "measure", "timer_sec", "timer_after_sec", "comment"}, 
        		null, null, null, null, "title");                

		mList = (ListView)findViewById(R.id.listViewEditExercises);
		mAdapter = new ExerciseAdapter();
		mList.setDrawSelectorOnTop(false);
		mList.setAdapter(mAdapter);
		
		mList.setOnCreateContextMenuListener(getListContextMenu);
		mList.setClickable(true);
		mList.setFocusable(true);
								
		// Keyboard or trackball selection keeps the stored position current, and clears it when
		// nothing is selected.
		mList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View v, int position, long id) {
            	fSelectedItemPosition = mList.getSelectedItemPosition();
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            	fSelectedItemPosition = -1; 
            }
		});  
		
		// A tap records the position and opens the editor at once.
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                 fSelectedItemPosition = position;
                 EditItemPosition(position);
            }
		});	

		// Returning false leaves the long click unconsumed so the context menu still opens; the
		// position is recorded first so the chosen menu item knows the row.
		mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                 fSelectedItemPosition = position;
                 return false;
            }
		});	
        
        Button newButton = (Button)findViewById(R.id.btn_new_exercise);
        newButton.setOnClickListener(NewExercise);
        
        // Restores the id saved by onSaveInstanceState after the activity is recreated.
        if(savedInstanceState!=null) {
            if(savedInstanceState.containsKey("edit-item-id")) {
            	mEditItemID = savedInstanceState.getInt("edit-item-id");
            }
        }
        
	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {    	
        if (item.getItemId() == MENU_EDIT) {
            // With no recorded row, Edit and Remove do nothing and return false.
            if(fSelectedItemPosition==-1) return false;
            EditItemPosition(fSelectedItemPosition);
            return true;
        }
        
        if (item.getItemId() == MENU_REMOVE) {
            if(fSelectedItemPosition==-1) return false;
        	RemoveItemPosition(fSelectedItemPosition);
        	return true;
        }
        
        // The Cancel item is consumed with no action.
        if (item.getItemId() == -1) {
            return true;
        }
        
        return false;
    }	
    
    private void EditItemPosition(int position) {
    	if(position==-1) return;
    	// A position outside the cursor is ignored.
    	if(mItems.moveToPosition(position) == false) return;
    	
		int itemId = mItems.getInt(mItems.getColumnIndex("_id"));
		
        mEditItemID = itemId;		
		Intent intent = new Intent();		
		intent.setClass(mContext, EditExerciseItem.class);		
		intent.putExtra("ID", itemId);		 
		// onActivityResult ignores the request code and refreshes either way.
		startActivityForResult(intent, ID_EDIT);
    }
    
    private void RemoveItemPosition(final int position) {
    	if(position<0) return;
    	// Moves the cursor only to read the title shown in the dialog.
    	mItems.moveToPosition(position);
    	
    	String exerciseTitle = Db.getString(mItems, "title");
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.remove_exercise);
		alert.setMessage(exerciseTitle);		
        alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});		
        alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
		    	// The cursor is shared with getView, which moves it while drawing rows, so it is
		    	// positioned again here before the _id is read.
		    	if(mItems.moveToPosition(position) == false) return;			
		    	int exerciseID = mItems.getInt(mItems.getColumnIndex("_id"));			        
				// Deletes rows that refer to the exercise as well as the exercise itself;
				// days_exercises names its key column exer_id, not excer_id.
				dbHelper.getWritableDatabase().delete("results", "excer_id="+String.valueOf(exerciseID) , null);
				dbHelper.getWritableDatabase().delete("excersizes", "_ID="+String.valueOf(exerciseID) , null);
				dbHelper.getWritableDatabase().delete("results_extra", "excer_id="+String.valueOf(exerciseID) , null);
				dbHelper.getWritableDatabase().delete("days_exercises", "exer_id="+String.valueOf(exerciseID) , null);				
				// Requery first so the adapter's count and rows reflect the deletes when the list
				// redraws.
				mItems.requery();
				mAdapter.notifyDataSetChanged();
			}
		});
		alert.show();
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		// Refreshes whatever the request code or result, so adds, edits and cancels all redraw the
		// list; any exception is swallowed.
		try {			
			mItems.requery();
			mAdapter.notifyDataSetChanged();
		}catch(Exception e) {			
		}		
	}

    /**
     * Converts dp to whole pixels; for example, at density 2.0, 50 becomes 100.
     */
    public int getDip(int value) {
    	return (int)(value * getResources().getDisplayMetrics().density);    	
    }
	
	/**
	 * Renders one row per cursor row. getItem returns null and getItemId returns 0, so the
	 * listeners above rely on the position argument, not the id.
	 */
	private class ExerciseAdapter extends BaseAdapter {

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

	    public View getView(final int position, View convertView, ViewGroup parent) {
	    	
	    	if(position==-1) return null;
	    	
	    	// Positions the shared cursor on this row before its title is read.
	    	mItems.moveToPosition(position);
	    	
	    	// A row view is inflated and styled only when no recycled view is offered.
	    	if(convertView==null) {	    		
	            convertView = mInflater.inflate(R.layout.exercise_row_item, null);
	    		Preferences.setWhiteViewsStyles(EditExercises.this,convertView);
	    	}	    	
	    	
	    	ImageView row_remove_exercise = (ImageView)convertView.findViewById(R.id.remove_exercise_button);	  	    	
	    	
	    	LinearLayout ll = (LinearLayout)convertView.findViewById(R.id.exercise_row_layout_02);
	    	// Forces a fixed 50 dp square for this part of the row on every bind, including
	    	// recycled views.
	    	ll.setLayoutParams(new LinearLayout.LayoutParams(getDip(50), getDip(50)));
	    	
    		row_remove_exercise.setVisibility(View.VISIBLE);
    		row_remove_exercise.setPadding(0, 0, 0, 0);
    		// A new listener is set on each bind, capturing this call's position, so a recycled
    		// view removes the row it now shows.
    		row_remove_exercise.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				RemoveItemPosition(position);       					
    			}    			
    		});
    			
	    	TextView title = (TextView)convertView.findViewById(R.id.exercise_item_title);	    		    	
	    	title.setText(Db.getString(mItems, "title"));

	    	return convertView;
	    }
	}
	
    private View.OnClickListener NewExercise = new View.OnClickListener() {
        public void onClick(View v) {

        	Intent intent = new Intent();		
    		intent.setClass(mContext, EditExerciseItem.class);		
    		// -1 tells EditExerciseItem to open an empty form for a new exercise.
    		intent.putExtra("ID", -1);		 
    		startActivityForResult(intent, ID_ADD);

        }
    };
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {  
    	MenuItem clearItem = menu.add(0, MENU_CLEAR_ALL, 0, getString(R.string.clear));
    	clearItem.setIcon(android.R.drawable.ic_menu_delete);
		return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// First confirmation; Yes leads to the second dialog in clearAll, not straight to
    	// deleting.
    	if(item.getItemId()==MENU_CLEAR_ALL) {
    		new AlertDialog.Builder(this)
    		.setTitle(R.string.confirmation)
    		.setMessage(R.string.clear_all_hard)
    		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int whichButton) {
    				clearAll();
    			}
    		})
    		.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int whichButton) {
    				// User clicked Cancel.
    			}
    		})
    		.show();
    	}    		
    	// Every item, including Clear, is also passed on to the superclass.
    	return super.onOptionsItemSelected(item);
    }    

    // Second confirmation: the user has to type the confirmation word
    private void clearAll() {
		LayoutInflater inflater = this.getLayoutInflater();
		View v = inflater.inflate(R.layout.input_text, null);
		final EditText edit = (EditText)v.findViewById(R.id.input_text_edit);
		
		new AlertDialog.Builder(this)
		.setTitle(R.string.confirmation)
		.setMessage(R.string.clear_all_hard2)
		.setView(v)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {				
				// The typed text must equal the localized confirmation word exactly, case
				// included; any other text closes the dialog without deleting.
				if(edit.getText().toString().equals(getString(R.string.remove_word_confirm)))
					clearAllAccepted();
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {				
			}
		})
		.show();
    }    

    private void clearAllAccepted() {
		// Empties all six tables, including stat and stat_days, which removing a single exercise
		// does not touch.
		dbHelper.getWritableDatabase().delete("excersizes", null , null);
		dbHelper.getWritableDatabase().delete("stat", null , null);
		dbHelper.getWritableDatabase().delete("results", null , null);
		dbHelper.getWritableDatabase().delete("results_extra", null , null);
		dbHelper.getWritableDatabase().delete("stat_days", null , null);
		dbHelper.getWritableDatabase().delete("days_exercises", null , null);
		// The list is refreshed from the now-empty tables before the toast is shown.
		mItems.requery();
		mAdapter.notifyDataSetChanged();
		Toast.makeText(this, getString(R.string.all_data_removed), Toast.LENGTH_SHORT).show();
    }
	
    @Override  
    protected void onSaveInstanceState(Bundle bundle) {  
        // Keeps the edit id across recreation; onCreate reads it back.
        bundle.putInt("edit-item-id",mEditItemID);
        
        super.onSaveInstanceState(bundle);  
    } 
    
    @Override
    protected void onResume() {
    	super.onResume();
    }

    @Override
    protected void onDestroy() {
    	// The cursor is closed before the helper that owns its database.
    	mItems.close();
    	dbHelper.close();
    	super.onDestroy();
    }
}
