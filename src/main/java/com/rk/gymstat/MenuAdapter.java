/*
 * Drives a grid of tile cells on the activity passed in, which also receives the press callbacks.
 * The constructor takes over that activity's content view, finds the grid and sizes its cells.
 * Callers then clear, add items and call load, which reattaches the adapter and plays the enter
 * animation. A tap hands the cell's tag to the callback. A "white" theme setting gives taller
 * cells that show an icon and hide the color strip.
 */
package com.rk.gymstat;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class MenuAdapter extends BaseAdapter {
	private Activity activity;
	private GridView mGrid;
	/**
	 * Kept equal to mItems.size() by addMenu and clear. getCount returns it.
	 */
	private int mCount = 0;
	private int mWidth = 0;
	/**
	 * Row height in pixels given to each newly inflated cell.
	 */
	private int mHeight = 0;
	private int mNumColumns = 2;
	/**
	 * Read once at construction. A later change of the theme setting affects only adapters created
	 * afterwards.
	 */
	private boolean use_white_theme = false;
	
	private IMenuPressedCallback mPressedEvent;
	private ArrayList<MenuItemInfo> mItems;
	
	static class MenuItemInfo {
		//Menu item tag for handling
		public String tag = "";
		public String title = "";
		/**
		 * Transparent by default. createMenu always assigns the parsed color.
		 */
		public int color = Color.parseColor("#00000000");				
	}
	
	public interface IMenuPressedCallback {
		void onMenuPressed(String tag);
	}
	
	
	public MenuAdapter(IMenuPressedCallback callback) {
		// Throws ClassCastException unless the callback is an Activity.
		activity = (Activity) callback;
		mPressedEvent = callback;
		mCount = 0;
		mItems = new ArrayList<MenuAdapter.MenuItemInfo>();
		if (Preferences.getThemeColor(activity).equals("white"))  {
			use_white_theme = true;
		}			
		
		// initLayout must run first because it sets the content view and finds mGrid, which
		// initGrid configures.
		initLayout();
		initGrid();
	}
	
	/**
	 * The column width is width divided by the column count, e.g. 720 / 2 = 360. Row height comes
	 * from StatDBHelper.getDip of 78, or 132 under the white theme, regardless of the size passed
	 * in.
	 */
	public void setWidth(int numOfCols, int width, int height) {
		mNumColumns = numOfCols;
		mWidth = width / mNumColumns;
		mHeight = StatDBHelper.getDip(activity, 78);
		    	
    	if (use_white_theme) {
    		mHeight = StatDBHelper.getDip(activity, 132);
    	}
	}
	
	
	
	@Override
	public int getCount() {		
		return mCount;
	}
	
	@Override
	public MenuItemInfo getItem(int position) {		
		return mItems.get(position);
	}

	/**
	 * Every item reports id 0. Clicks are resolved by position through getItemAtPosition, not by
	 * id.
	 */
	@Override
	public long getItemId(int position) {
		
		return 0;
	}

	/**
	 * New cells are inflated and styled once: their height and, under the white theme, background,
	 * text style, padding, vertical layout and visible icon. Recycled cells keep that styling and
	 * only get the title, strip and icon for the new position.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		LinearLayout root = null;		
		// Icon is looked up on white-theme cells, freshly inflated or recycled
		ImageView iv = null;
		if ( convertView == null ) {		
			root = (LinearLayout)LinearLayout.inflate(activity, R.layout.menu_cell, null);				
			root.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.FILL_PARENT, mHeight));
			
			if (use_white_theme) {				
				root.setBackgroundResource(R.drawable.press_button_white);
				TextView tv = (TextView)root.findViewById(R.id.menuTitle);
				// The size is read before setTextAppearance and then reapplied in pixels, so the
				// style changes the look but keeps the layout's text size.
				float size = tv.getTextSize();
				tv.setTextAppearance(activity, R.style.normal_text_black);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
				tv.setShadowLayer(0, 0, 0, 0);
				tv.setPadding(StatDBHelper.getDip(activity,3), 0, 0, StatDBHelper.getDip(activity, 3));
				root.setOrientation(LinearLayout.VERTICAL);
				
				iv = (ImageView)root.findViewById(R.id.menu_cell_icon);
				iv.setVisibility(View.VISIBLE);				
			}
		}
		else {			
			root = (LinearLayout)convertView;
			if (use_white_theme) iv = (ImageView)root.findViewById(R.id.menu_cell_icon);
		}
		
		TextView titleText = (TextView)root.findViewById(R.id.menuTitle);
		View colorerViewLeft = root.findViewById(R.id.menuCellLeftColorer);			
		MenuItemInfo item = mItems.get(position);
		
		titleText.setText(item.title);  
		
		
		//For "Modern White" color theme
		if (!use_white_theme) {
			// In the default theme the strip shows the item color. Under the white theme it is
			// hidden and the icon is shown instead.
			colorerViewLeft.setBackgroundColor(item.color);
		} else {			
			colorerViewLeft.setBackgroundColor(Color.parseColor("#0f0f0f"));
			colorerViewLeft.setVisibility(View.GONE);
			
			// iv is assigned only under the white theme.
			if (iv != null) {
				iv.setImageResource(getIconResource(item.tag));
			}
			
		}
		
		return root;
	}
	
	/**
	 * Maps a menu tag to a drawable id and returns 0 for an unknown tag. The chains are
	 * independent ifs, but no tag appears in two of them, so at most one assignment takes effect.
	 * All calculator tags share one icon.
	 */
	private int getIconResource(String tag) {
		//MAIN MENU		
		int icon_resource = 0;
		if (tag.equals("start")) {
			icon_resource = R.drawable.ic_training;			
		} else if (tag.equals("history")) {
			icon_resource = R.drawable.ic_history;
		} else if (tag.equals("tools")) {
			icon_resource = R.drawable.ic_tools;
		} else if (tag.equals("settings")) {
			icon_resource = R.drawable.ic_settings;
		} else if (tag.equals("help")) {
			icon_resource = R.drawable.ic_help;
		} else if (tag.equals("exit")) {
			icon_resource = R.drawable.ic_exit;
		}
		
		//TOOLS/TOOLS2 MENU
		if (tag.equals("measures")) {
			icon_resource = R.drawable.ic_measurement;
		} else if (tag.equals("calculators")) {
			icon_resource = R.drawable.ic_calc_rm;
		} else if (tag.equals("graph")) {
			icon_resource = R.drawable.ic_graph;
		} else if (tag.equals("standarts")) {
			icon_resource = R.drawable.ic_standarts;
		} else if (tag.equals("guide")) {
			icon_resource = R.drawable.ic_guide;
		} else if (tag.equals("forward")) {
			icon_resource = R.drawable.arrow_green_forward;
		}
		if (tag.equals("backup-restore")) {			
			icon_resource = R.drawable.ic_backup;
		} else if (tag.equals("import-export")) {
			icon_resource = R.drawable.ic_export_excel;
		}
				
		//SETTINGS MENU
		if (tag.equals("training-cycle")) {
			icon_resource = R.drawable.ic_cycle;
		} else if (tag.equals("training-prog")) {
			icon_resource = R.drawable.ic_prog;
		} else if (tag.equals("exercises")) {
			icon_resource = R.drawable.ic_exercises;
		} else if (tag.equals("behavior")) {
			icon_resource = R.drawable.ic_prefs;
		}
		
		//CALCULATORS MENU
		if (tag.equals("calc_rm")) {
			icon_resource = R.drawable.ic_calc_rm;
		} else if (tag.equals("calc_fitness")) { 
			icon_resource = R.drawable.ic_calc_rm;
		} else if (tag.equals("calc_fat")) {
			icon_resource = R.drawable.ic_calc_rm;
		} else if (tag.equals("calc_calories")) {
			icon_resource = R.drawable.ic_calc_rm;
		} else if (tag.equals("calc_protein")) {
			icon_resource = R.drawable.ic_calc_rm;
		} else if (tag.equals("calc_carb")) {
			icon_resource = R.drawable.ic_calc_rm;
		}
		
		//HISTORY MENU
		if (tag.equals("history_table")) {
			icon_resource = R.drawable.ic_history;
		} 
		if (tag.equals("history_calendar")) {
			icon_resource = R.drawable.ic_calendar;			
		}
		if (tag.equals("history_export")) {
			icon_resource = R.drawable.ic_export_excel;
		}		
		if (tag.equals("tabata")) {
			icon_resource = R.drawable.ic_tabata;
		}
		
		return icon_resource;
	}
	
	/**
	 * Builds an item without storing it. addMenu appends it and updates the count.
	 */
	public MenuItemInfo createMenu(String color, String tag, String title) {
		MenuItemInfo item = new MenuItemInfo();
		item.tag = tag;
		item.title = title;
		
		if (Preferences.getThemeColor(activity).equals("white")) {
			item.color = Color.parseColor("#0f0f0f");
		}
		
		// Color.parseColor accepts #RRGGBB or #AARRGGBB and throws IllegalArgumentException for
		// other forms.
		item.color = Color.parseColor(color);
		
		return item;
	}
	
	
	private OnItemClickListener mOnGridItemClick = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			// The grid's adapter is this object, so this returns the MenuItemInfo from getItem.
			MenuItemInfo item = (MenuItemInfo) parent.getItemAtPosition(position);			
			mPressedEvent.onMenuPressed(item.tag);
			
		}
	};
	
	private void initLayout(){
		// Replaces the hosting activity's entire content view.
		activity.setContentView(R.layout.main_menu);
		mGrid = (GridView)activity.findViewById(R.id.gridViewMenu);
		mGrid.setOnItemClickListener(mOnGridItemClick);		
		Preferences.setBackground(activity, R.id.background_view);
		
		if (Preferences.getThemeColor(activity).equals("white"))  {
			mGrid.setSelector(R.drawable.menu_cell_selector_rounded);			
			// The caption view may be absent from the layout. When it is null, nothing changes.
			ImageView iv = (ImageView) activity.getWindow().findViewById(R.id.main_menu_caption);
			if (iv != null) {
				iv.setImageDrawable(activity.getResources().getDrawable(R.drawable.gym_book_caption));
			}
		}		
	}
	
	/**
	 * Uses two columns in portrait and three in landscape. Orientation is read only here, so a
	 * later rotation does not change the column count of this adapter.
	 */
	private void initGrid(){		
		int orientation = activity.getResources().getConfiguration().orientation;
		int cols = 2;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			cols = 3;
		}
		setWidth(
				cols, 
				activity.getWindowManager().getDefaultDisplay().getWidth(), 
				activity.getWindowManager().getDefaultDisplay().getHeight());		
		mGrid.setNumColumns(cols);		
	}
	
	/**
	 * Call after the items are added. Setting the adapter again makes the grid re-read the count
	 * and rebuild its cells before the enter animation plays.
	 */
	public void load() {		
		mGrid.setAdapter(this);
		Animation animIn = AnimationUtils.loadAnimation(activity, R.anim.menu_animation_in);
		mGrid.setAnimation(animIn);	
		animIn.start();
	}
	
	//Adds a menu item
	public void addMenu(String color, String tag, String title) {
		MenuItemInfo item = createMenu(color, tag, title);		
		mItems.add(item);
		mCount = mItems.size(); 
	}
	
	/**
	 * The adapter is detached before the list is emptied. When load follows, as in MainMenu, its
	 * enter animation replaces this exit animation on the grid.
	 */
	public void clear() {
		Animation animOut = AnimationUtils.loadAnimation(activity, R.anim.menu_animation_out);
		mGrid.setAnimation(animOut);	
		animOut.start();
		mGrid.setAdapter(null);		
		mItems.clear();
		mCount = 0;
	}
	
	
	
	
}
