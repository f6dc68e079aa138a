/*
 * Shows nested tile menus through MenuAdapter and routes taps by the menu currently on screen.
 * Each menu is named by a string tag. loadMenuByTag refills the adapter, records the tag as
 * current and may push it on a stack that Back pops. onMenuPressed either starts another activity
 * or loads a submenu. The stack and current tag survive recreation through the instance state, and
 * onResume applies the orientation setting.
 */
package com.rk.gymstat;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import java.util.ArrayList;

public class MainMenu extends Activity implements MenuAdapter.IMenuPressedCallback {
	/**
	 * Tags naming each menu screen. They are compared in loadMenuByTag and onMenuPressed, and they
	 * are stored in the saved instance state.
	 */
	private final String MENU_TAG_MAIN="main-menu";
	private final String MENU_TAG_TOOLS="tools-menu";
	private final String MENU_TAG_TOOLS2="tools2-menu";
	private final String MENU_TAG_SETTINGS="settings-menu";
	private final String MENU_TAG_CALCULATORS="calculators-menu";
	private final String MENU_TAG_HISTORY="history";
	
	/**
	 * Empty until the first loadMenuByTag. While it is empty, onMenuPressed matches no branch.
	 */
	private String mCurrentMenuTag = "";
	
	/**
	 * Navigation history of pushed menu tags, with the newest last. Back removes the top entry and
	 * reloads the one below it.
	 */
	private ArrayList<String> mMenuStack;
	private MenuAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Preferences.localize(this);			
		
		
		mMenuStack = new ArrayList<String>();						
		// The adapter's constructor sets this activity's content view and finds the grid, so it
		// must exist before loadMenuByTag fills it.
		adapter = new MenuAdapter(this);
		// Makes the main menu the first stack entry. At that depth Back falls through to the
		// default behavior.
		loadMenuByTag(MENU_TAG_MAIN, true);
	}		
	
	@Override
	protected void onDestroy() {		
		super.onDestroy();
	}
	
	private void startStat(){
		loadMenuByTag(MENU_TAG_HISTORY, true);
	}
	
	private void startTools(){
		loadMenuByTag(MENU_TAG_TOOLS, true);
	}
	
	private void startSettings(){
		loadMenuByTag(MENU_TAG_SETTINGS, true);
	}
	
	/**
	 * Training, help and the other leaf items open separate activities and leave the stack and
	 * current menu unchanged.
	 */
	private void startTraining(){
		Intent workoutIntent = new Intent(getApplicationContext(),WorkoutController.class);
		startActivity(workoutIntent);
	}
	
	private void startHelp(){
		Intent helpIntent = new Intent(getApplicationContext(),HelpActivity.class);
		startActivity(helpIntent);
	} 
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {		
		// Saving both values lets onRestoreInstanceState reopen the same submenu after the
		// activity is recreated.
		outState.putStringArrayList("menu-stack", mMenuStack);
		outState.putString("menu-tag", mCurrentMenuTag);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {		
		super.onRestoreInstanceState(savedInstanceState);
		// onCreate has already pushed the main menu. The saved list replaces that stack wholesale,
		// and the saved tag is loaded without pushing so it is not listed twice.
		if ( savedInstanceState.containsKey("menu-stack") ) {
			mMenuStack = savedInstanceState.getStringArrayList("menu-stack");
			if ( savedInstanceState.containsKey("menu-tag") ) {
				mCurrentMenuTag = savedInstanceState.getString("menu-tag");
				loadMenuByTag(mCurrentMenuTag, false);
			}
		}
	}
	
	@Override
	protected void onResume() {
		// Turns off the transition animation for the screen being shown.
		overridePendingTransition(0, 0);
		super.onResume();		
		// Any value other than vertical or horizontal hands rotation back to the user's setting.
		if (Preferences.getOrientationSetting(this) == Preferences.ORIENTATION_VERTICAL) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (Preferences.getOrientationSetting(this) == Preferences.ORIENTATION_HORIZONTAL) {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);	
        }
	}	
	
	@Override
	public void onMenuPressed(String tag) {
		// Routing depends on the menu showing because some tags, such as "import-export", occur in
		// two menus. The blocks are separate ifs, so after a submenu loads, later blocks test the
		// new current tag. The tag that opened a submenu matches no branch of that submenu, so
		// nothing fires twice.
		if ( mCurrentMenuTag.equals(MENU_TAG_MAIN) ) {
			if ( tag.equals("start") ) {				
				this.startTraining();
			}
			else if ( tag.equals("history") ) {				
				this.startStat();
			}
			else if ( tag.equals("tools") ) {				
				this.startTools();		
			}
			else if ( tag.equals("settings") ){				
				this.startSettings();
			}
			else if(tag.equals("help")){
				this.startHelp();
			}
			else if(tag.equals("exit")){
				// Closes only this activity.
				finish();
			}
					
		}
		
		if ( mCurrentMenuTag.equals(MENU_TAG_TOOLS) ) { 
			if ( tag.equals("measures") ) {
				startActivity(new Intent(MainMenu.this, BodyMeasurement.class));	
			}
			if ( tag.equals("calculators") ) {
				loadMenuByTag(MENU_TAG_CALCULATORS, true);			
			}
			if ( tag.equals("graph") ) {
				startActivity(new Intent(MainMenu.this, ChartActivity.class));
			}
			if ( tag.equals("guide") ) {
				startActivity(new Intent(MainMenu.this, ExercisesGuide.class));
			}			
			// Switches to the second tools page and pushes it, so Back returns to the first page.
			if ( tag.equals("forward") ) {
				loadMenuByTag(MENU_TAG_TOOLS2, true);
			}
			if ( tag.equals("tabata") ) {
				startActivity(new Intent(MainMenu.this, TabataClock.class));
			}									
		}
		
		if ( mCurrentMenuTag.equals(MENU_TAG_TOOLS2) ) { //Second Tool Menu - standarts and other
			if ( tag.equals("standarts") ) {
				startActivity(new Intent(MainMenu.this, NormActivity.class));
			}
			if ( tag.equals("backup-restore") ) {
				startActivity(new Intent(MainMenu.this, BackupRestoreMain.class));
			}
			else if(tag.equals("import-export")) {
				startActivity(new Intent(MainMenu.this, ImportExportMain.class));
			}
			
		}
				
		if ( mCurrentMenuTag.equals(MENU_TAG_SETTINGS) ) {
			if ( tag.equals("training-cycle") ) {
				startActivity(new Intent(MainMenu.this, EditCycle.class));
			}
			if ( tag.equals("training-prog") ) {
				startActivity(new Intent(MainMenu.this, TrainingDaysEditor.class));
			}
			if ( tag.equals("exercises") ) {
				startActivity(new Intent(MainMenu.this, EditExercises.class));
			}
			if ( tag.equals("behavior") ) {
				startActivity(new Intent(MainMenu.this, Preferences.class));
			}									
		}
		
		if ( mCurrentMenuTag.equals(MENU_TAG_CALCULATORS) ) {
			if ( tag.equals("calc_rm") ) {
				startActivity(new Intent(MainMenu.this, CalcRm.class));
			}
			if ( tag.equals("calc_fitness") ) {				
				startActivity(new Intent(MainMenu.this, CalcFitness.class));
			}
			if ( tag.equals("calc_fat") ) {				
				startActivity(new Intent(MainMenu.this, CalcFat.class));
			}
			if ( tag.equals("calc_calories") ) {				
				startActivity(new Intent(MainMenu.this, CalcCalories.class)); 			 
			}
			if ( tag.equals("calc_protein") ) {				 
				startActivity(new Intent(MainMenu.this, CalcProtein.class));
			}
			if ( tag.equals("calc_carb") ) {				
				startActivity(new Intent(MainMenu.this, CalcCarb.class));
			}									
		}
		
		if ( mCurrentMenuTag.equals(MENU_TAG_HISTORY) ) {		
			if ( tag.equals("history_table") ) {								
				Intent myIntent = new Intent(getApplicationContext(), GymStatActivity.class);
          	   	startActivity(myIntent);				
			}
			if ( tag.equals("history_calendar") ) {			
				startActivity(new Intent(MainMenu.this, HistoryCalendar.class));
			}
			// These two branches are exclusive. import-export opens the same tab screen the second
			// tools menu offers.
			if ( tag.equals("history_export") ) {			
				startActivity(new Intent(MainMenu.this, HistoryExport.class));
			} else if(tag.equals("import-export")) {
				startActivity(new Intent(MainMenu.this, ImportExportMain.class));
			}
			
		}
	}
	
	
	@Override
	public void onBackPressed() {		
		// Pops only when a submenu is showing. With the stack [main, tools, calculators], Back
		// removes calculators and reloads tools without pushing, which leaves [main, tools]. With
		// one entry the default Back runs.
		if ( mMenuStack.size() > 1 ) {
			int  last = mMenuStack.size()-1;
			String prev = mMenuStack.get(last - 1);
			mMenuStack.remove(last);
			
			loadMenuByTag(prev, false);			
		}
		else {		
			super.onBackPressed();
		}
	}
	
	/**
	 * Clears the adapter and refills it with one tile per item, each given a color string, a
	 * routing tag and a localized title, then calls load. An unknown tag leaves the grid as it was
	 * but is still recorded as current.
	 */
	private void loadMenuByTag(String tag, boolean add_to_stack) {
		
		if ( tag.equals(MENU_TAG_MAIN) ) {
			adapter.clear();			
			// The colors are #AARRGGBB strings for Color.parseColor. In the default theme they
			// tint each tile's left strip.
			adapter.addMenu("#bf00af00", "start", getString(R.string.start_workout));
			adapter.addMenu("#bf0054d3", "history", getString(R.string.history_title));
			adapter.addMenu("#bfae2121", "tools", getString(R.string.tools_title));
			adapter.addMenu("#bfb59100", "settings", getString(R.string.settings_title));
			adapter.addMenu("#bf994ac1", "help", getString(R.string.help_title));
			adapter.addMenu("#bffbfbfb", "exit", getString(R.string.exit));
			adapter.load();										
		}
		
		if ( tag.equals(MENU_TAG_TOOLS) ) {
			adapter.clear();			
			adapter.addMenu("#bfae2121", "measures", getString(R.string.button_measurement));
			adapter.addMenu("#bfae2121", "calculators", getString(R.string.calcs_title));			
			adapter.addMenu("#bfae2121", "graph", getString(R.string.graph_title));			
			adapter.addMenu("#bfae2121", "tabata", getString(R.string.tabata_title));
			adapter.addMenu("#bfae2121", "guide", getString(R.string.exer_guide));			
			adapter.addMenu("#bffbfbfb", "forward", getString(R.string.forward_title));	
									
			adapter.load();						
		}
		
		if ( tag.equals(MENU_TAG_TOOLS2) ) {
			adapter.clear();			 			    		   
			 
			   adapter.addMenu("#bfae2121", "standarts", 
					   getString(R.string.standarts_title));			   
			   adapter.addMenu("#bfae2121", "backup-restore", getString(R.string.backup_restore));
			   adapter.addMenu("#bfae2121", "import-export", getString(R.string.export_to_excel));
			   
			   
			   
			   adapter.load();						
		}		
				
		if ( tag.equals(MENU_TAG_SETTINGS) ) {
			adapter.clear();
			
			adapter.addMenu("#bfb59100", "training-cycle", getString(R.string.settings_training_cycle));
			adapter.addMenu("#bfb59100", "training-prog", 
					getString(R.string.settings_days_title));
			adapter.addMenu("#bfb59100", "exercises", getString(R.string.settings_exers_title));			
			adapter.addMenu("#bfb59100", "behavior", getString(R.string.settings_behavior));		 
			
			adapter.load();										
		}
		
		if ( tag.equals(MENU_TAG_CALCULATORS) ) {
			adapter.clear();
			
			adapter.addMenu("#bf0054d3", "calc_rm", getString(R.string.calc_rm_short));
			adapter.addMenu("#bf0054d3", "calc_fitness", getString(R.string.calc_fitness));
			adapter.addMenu("#bf0054d3", "calc_fat", getString(R.string.calc_fat));
			adapter.addMenu("#bf0054d3", "calc_calories", getString(R.string.calc_calories));
			adapter.addMenu("#bf0054d3", "calc_protein", getString(R.string.calc_protein));
			adapter.addMenu("#bf0054d3", "calc_carb", getString(R.string.calc_carb));
			
			adapter.load();
		}
		
		if ( tag.equals(MENU_TAG_HISTORY) ) {
			adapter.clear();						
			
			adapter.addMenu("#bf0054d3", "history_calendar", getString(R.string.calendar_title));
			adapter.addMenu("#bf0054d3", "history_table", getString(R.string.history_table));
			adapter.addMenu("#bf0054d3", "history_export", getString(R.string.send_as));			
			adapter.addMenu("#bfae2121", "import-export", getString(R.string.export_to_excel));
			
			adapter.load();
		}
		
		
		// Set after the adapter is filled so onMenuPressed routes by the menu now showing. Back
		// and restore pass false because the tag is already in the stack.
		mCurrentMenuTag = tag;
		if ( add_to_stack ) {		
			mMenuStack.add(mCurrentMenuTag);
		}
	}
		
}
