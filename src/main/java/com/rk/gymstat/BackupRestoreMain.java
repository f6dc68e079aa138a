/*
 * Sets up a two-tab screen, with BackupActivity in the first tab and RestoreActivity in the
 * second, each launched from an Intent inside the tab host. The locale is applied before the
 * layout is inflated.
 */
package com.rk.gymstat;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TabHost;

public class BackupRestoreMain extends TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Preferences.localize( this );

		setContentView(R.layout.import_export_main);

		initTabs();
	}
	private void initTabs() {

		Resources res = getResources(); 
	
		final TabHost tabHost = getTabHost();  
		
		tabHost.setCurrentTab(0);
		// Removes any existing tabs so that only the two added below remain.
		tabHost.clearAllTabs();

	
		// Backup tab
		Intent intent_tab1 = new Intent().setClass( this, BackupActivity.class);		
		// Tab tag "1" is backup and "2" is restore, and both use the same icon.
		tabHost.addTab(
				tabHost.newTabSpec( "1")
				.setIndicator( getString(R.string.backup_title), res.getDrawable(R.drawable.ic_training_days_tab) )
				.setContent(intent_tab1) );

		
		// Restore tab
		Intent intent_tab2 = new Intent().setClass( this, RestoreActivity.class);
		tabHost.addTab(
				tabHost.newTabSpec( "2")
				.setIndicator( getString(R.string.restore_title), res.getDrawable(R.drawable.ic_training_days_tab) )
				.setContent(intent_tab2) );	   

	}
}
