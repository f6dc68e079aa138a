/*
 * Lists saved body measurements from the "body_stats" table, newest first, and lets the user add,
 * edit and remove them and enlarge their photos. onCreate opens one cursor over the table that
 * stays open for the activity's life. The inner adapter reads rows straight from that cursor by
 * list position, so a list position and a cursor position name the same row. Adding and editing
 * both start BodyMeasurementItem under one request code, and a successful result requeries the
 * cursor and redraws the list. Removal goes through the context menu, which uses the row stored by
 * the long-click listener.
 */
package com.rk.gymstat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class BodyMeasurement extends Activity
{
	/**
	 * Request code for BodyMeasurementItem; adding and editing both use it, so onActivityResult
	 * refreshes after either one.
	 */
	private final static int ID_EDITED = 0; 
	/**
	 * Menu item ids; ID_ADD appears in both the options menu and the context menu.
	 */
	private final static int ID_REMOVE = 1;
	private final static int ID_ADD = 2; 
	
	private ListView mList; 	
	/**
	 * Cursor over every column of body_stats, ordered by checkpoint descending; requery() after
	 * each change keeps it current, and onDestroy closes it.
	 */
	private Cursor mTable; 
	private ListItemAdapter mAdapter; 
	/**
	 * Row picked by the last long press, read by the remove confirmation; -1 means none, and
	 * removeItem ignores it because moveToPosition(-1) returns false.
	 */
	private int mPosition = -1; 
	private BodyDBHelper mDatabase;        
	private Context mContext; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Preferences.localize(this);
		setContentView(R.layout.body_measurement); 
		mContext = this; 
		
		TextView v = (TextView) findViewById(R.id.view_caption);
		if (v != null) v.setText(R.string.button_measurement);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		Preferences.setBackground(this, R.id.background_view);
		mDatabase = new BodyDBHelper(this, "body_stats", null, BodyDBHelper.DB_VERSION); 
		String[] columns = new String[] {"*"};
		// A null selection with "*" loads every row and every column; "checkpoint desc" puts the
		// latest measurement at position 0.
		mTable = mDatabase.getReadableDatabase().query("body_stats", columns, null, null, null, null, "checkpoint desc");
		
		mAdapter = new ListItemAdapter(); 		
		mList = (ListView) findViewById(R.id.body_meas_list); 
		mList.setAdapter(mAdapter); 
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// Every adapter id is 0, so the row is identified by its position.
				editItem(position); 
			}
			
		});
		mList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() 
		{				
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
			{						
				menu.setHeaderTitle(R.string.button_measurement);
				menu.setHeaderIcon(android.R.drawable.ic_menu_edit);	
				menu.add(0, ID_ADD, 0, R.string.add).setIcon(android.R.drawable.ic_menu_add);
				menu.add(0, ID_REMOVE, 0, R.string.remove).setIcon(
					android.R.drawable.ic_menu_delete);											
				// Item id -1 matches no check in onContextItemSelected, so choosing it falls
				// through to the superclass.
				menu.add(0, -1, 0, R.string.cancel); 							
			}									
		});
		mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
		{
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// remember the row for the context menu actions
				mPosition = position; 
				// Returning false leaves the long press unconsumed, so the ListView goes on to
				// show the context menu built above.
				return false; 
			}
			
		});	
		
		ImageView imgAdd = (ImageView) findViewById(R.id.body_meaurement_add); 
		imgAdd.setOnTouchListener(new View.OnTouchListener() 
		{
			public boolean onTouch(View view, MotionEvent event) 
			{
				// Returning true consumes every event, which keeps the UP event coming here; UP
				// restores the normal background and starts adding, while CANCEL only restores the
				// background.
				switch (event.getAction()) 
				{
				case MotionEvent.ACTION_DOWN:
					((ImageView) view).setBackgroundResource(R.drawable.round_button_pressed); 						
					break;
				case MotionEvent.ACTION_UP:
					((ImageView) view).setBackgroundResource(R.drawable.round_button_normal); 	
					onAddItemClick(null);
					break; 				
				case MotionEvent.ACTION_CANCEL:
					((ImageView) view).setBackgroundResource(R.drawable.round_button_normal); 							
					break; 				
				}
			return true; 	
			}
		});
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		if (item.getItemId() == ID_ADD) onAddItemClick(null);	
		if (item.getItemId() == ID_REMOVE)
		{					
			AlertDialog.Builder builder  = new AlertDialog.Builder(this);	
			builder.setTitle(R.string.confirmation); 
			builder.setMessage(R.string.remove_selected_meas); 
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
				}
			});
			// mPosition is read when Yes is pressed, not when the menu item was chosen; No does
			// nothing.
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					removeItem(mPosition); 
					mPosition = -1; 
				}
			});
			builder.show();					
			return true;
		}	
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Only RESULT_OK triggers a reload; a cancelled edit leaves the list as it was.
		if ((requestCode == ID_EDITED) && (resultCode == Activity.RESULT_OK))
		{
			// The requery must come before the notify so the adapter sees the new row count.
			mTable.requery();
			mAdapter.notifyDataSetChanged();
		}
	}
	
	private void editItem(int position) 
	{
		// A position outside the cursor fails moveToPosition and is ignored.
		if (!mTable.moveToPosition(position)) return; 
		int id = mTable.getInt(mTable.getColumnIndex("_id")); 		
		Intent editIntent = new Intent(this, BodyMeasurementItem.class );                 
		// The row's _id tells the editor which record to load; onAddItemClick passes -1 instead.
		editIntent.putExtra("ID", id);
		startActivityForResult(editIntent, ID_EDITED);
	}

	/**
	 * The View parameter is unused, which is why the internal callers pass null.
	 */
	public void onAddItemClick(View v)
	{
		Intent editIntent = new Intent(this, BodyMeasurementItem.class );                 
		editIntent.putExtra("ID", -1);
		startActivityForResult(editIntent, ID_EDITED);
	}
	
	private void removeItem(int position) 
	{
		if (!mTable.moveToPosition(position)) return; 
		int id = mTable.getInt(mTable.getColumnIndex("_id")); 
		// Deletes the measurement and then every images row linked to it by bodystat_id, then
		// refreshes the list from the cursor.
		mDatabase.getWritableDatabase().delete("body_stats", "_id=?", new String[] {String.valueOf(id)});
		mDatabase.getWritableDatabase().delete("images", "bodystat_id=?", new String[] {String.valueOf(id)});
		mTable.requery();
		mAdapter.notifyDataSetChanged();
	}
	
	private void zoomImageAtPosition(int position) 
	{
		if (!mTable.moveToPosition(position)) return; 
		int id = mTable.getInt(mTable.getColumnIndex("_id")); 
		String[] columns = new String[] {"photo"}; 
		// The full photo lives in images, keyed by the measurement's _id; the list row only
		// carries the thumbnail.
		Cursor cursor = mDatabase.getReadableDatabase().query("images", columns, "bodystat_id=?", new String[] {String.valueOf(id)}, null, null, null);	
		// Nothing opens when there is no images row or its photo is null.
		if (cursor.moveToFirst() && !cursor.isNull(cursor.getColumnIndex("photo")))
		{
			byte[] buffer = cursor.getBlob(cursor.getColumnIndex("photo"));
			Intent zoomIntent = new Intent(this, FullScreenImage.class );                 
			// The whole blob is sent as an intent extra for FullScreenImage to display.
			zoomIntent.putExtra("image", buffer);
			startActivity(zoomIntent);
		}
		cursor.close();
	}
	
	@Override
	protected void onDestroy() 
	{
		// Any exception from these cleanup calls is swallowed, so super.onDestroy still runs.
		try
		{
			System.gc();  
			Runtime.getRuntime().gc(); 
			mTable.close(); 
			mDatabase.close();
		} catch (Exception e){} 
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		menu.add(0, ID_ADD, 0, R.string.add).setIcon(android.R.drawable.ic_menu_add);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		if (item.getItemId() == ID_ADD)
		{
			onAddItemClick(null);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Adapter whose count and row contents come from mTable; getItem and getItemId return
	 * placeholders (null and 0).
	 */
	private class ListItemAdapter extends BaseAdapter 
	{ 
		public int getCount() 
		{
			return mTable.getCount();
		}

		public Object getItem(int arg0) 
		{
			return null; 
		}

		public long getItemId(int position) 
		{
			return 0;
		}

		public View getView(final int pos, View convertView, ViewGroup parent) 
		{
			// Moves the shared cursor to this row; every column read below depends on it.
			mTable.moveToPosition(pos); 
			View view = convertView; 
			// Recycled views keep their old content, so every text and visibility below is set on
			// each call; row styles are applied only when a view is first inflated.
			if (view == null) 
			{
				LayoutInflater vi = getLayoutInflater();
				view = vi.inflate(R.layout.body_measurement_row, null);				
				Preferences.setWhiteViewsStyles(BodyMeasurement.this, view); 
			}
			long date = mTable.getLong(mTable.getColumnIndex("checkpoint"));
			String sDate = StatDBHelper.getNormalDateString(mContext, date);
						
			TextView date_view = (TextView) view.findViewById(R.id.body_meas_row_date); 
			date_view.setText(sDate); 
			
			ImageView img_photo = (ImageView) view.findViewById(R.id.body_meas_row_photo);
			ImageView img_zoom = (ImageView) view.findViewById(R.id.body_meas_row_zoom);
			
			try
			{
				if (!mTable.isNull(mTable.getColumnIndex("photo_thumb")))
				{
					byte[] buffer = mTable.getBlob(mTable.getColumnIndex("photo_thumb"));
					BitmapFactory.Options options = new BitmapFactory.Options(); 
					// inSampleSize 2 decodes the thumbnail at half width and half height, so a
					// 200x150 thumbnail becomes 100x75.
					options.inSampleSize = 2; 
					options.inPurgeable = true;
					options.inDither = false;
					Bitmap b = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);				
					img_photo.setImageBitmap(b); 
					img_photo.setVisibility(ImageView.VISIBLE); 
					img_zoom.setVisibility(ImageView.VISIBLE); 				
				} else 
				{
					// With no thumbnail, both the photo and the zoom icon are hidden; INVISIBLE
					// keeps their space in the row.
					img_photo.setVisibility(ImageView.INVISIBLE); 
					img_zoom.setVisibility(ImageView.INVISIBLE); 
				}
			} catch (Exception e){} 

			// pos is captured on each bind, so a tap opens the photo of the row this view
			// currently shows.
			img_photo.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					zoomImageAtPosition(pos); 
				}
			});

			img_zoom.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) 
				{
					zoomImageAtPosition(pos); 
				}
			});
			
			TextView weight_view = (TextView) view.findViewById(R.id.body_meas_row_weight); 
			float weight = mTable.getFloat(mTable.getColumnIndex("weight"));
			// Weight uses the user's weight unit; the lengths below always use cm.
			weight_view.setText(StatDBHelper.getNormalFloat(weight) + " " + Preferences.getWeightMeasure(mContext, false)); 
			
			writeCm(view, R.id.body_meas_row_forearms, "forearms"); 
			writeCm(view, R.id.body_meas_row_chest, "chest"); 
			writeCm(view, R.id.body_meas_row_waist, "waist"); 
			writeCm(view, R.id.body_meas_row_arm, "arms"); 
			writeCm(view, R.id.body_meas_row_hips, "hips"); 
			
			// Reads the "note" column through Db.getString; an empty result counts as no note.
			String note = Db.getString(mTable, mTable.getColumnName(mTable.getColumnIndex("note")));			
			LinearLayout ll_note = (LinearLayout) view.findViewById(R.id.body_meas_row_note_layout); 
			LinearLayout ll_bottom1 = (LinearLayout) view.findViewById(R.id.body_meas_row_bottom_1);
			LinearLayout ll_bottom2 = (LinearLayout) view.findViewById(R.id.body_meas_row_bottom_2);
			
			// a note replaces the bottom rows of the entry
			if (note.length() > 0)
			{
				ll_note.setVisibility(View.VISIBLE); 
				TextView note_view = (TextView) view.findViewById(R.id.body_meas_row_note); 
				note_view.setText(note); 			
				ll_bottom1.setVisibility(View.GONE);
				ll_bottom2.setVisibility(View.GONE);
			} else
			{
				ll_note.setVisibility(View.GONE);
				ll_bottom1.setVisibility(View.VISIBLE);
				ll_bottom2.setVisibility(View.VISIBLE);
			}			
			return view; 
		}
		
		/**
		 * Reads the float column called name from the current cursor row and shows it with the
		 * centimetre suffix.
		 */
		private void writeCm(View view, int view_id, String name) 
		{
			TextView v = (TextView) view.findViewById(view_id); 
			float l = mTable.getFloat(mTable.getColumnIndex(name));
			v.setText(StatDBHelper.getNormalFloat(l) + " " + getString(R.string.cm)); 				
		}		
    }               
}
