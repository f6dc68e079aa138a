/*
 * Hosts two tabs, export first and import second. Each tab runs the ImportExport activity with a
 * "MODE" extra that tells it which way to work. onCreate calls Preferences.localize before
 * inflating the layout and then builds the tabs.
 */
package com.rk.gymstat;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TabHost;

public class ImportExportMain extends TabActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so whatever Preferences.localize configures is in place when
        // the layout and tab title strings load.
        Preferences.localize(this);
        setContentView(R.layout.import_export_main);
        
        initTabs();
    }
	
	private void initTabs() {
		Resources res = getResources();
        final TabHost tabHost = getTabHost();
        tabHost.setCurrentTab(0);
        // Clearing first means a repeated call rebuilds exactly two tabs instead of appending
        // duplicates. The spec tags "1" and "2" only need to differ.
        tabHost.clearAllTabs();		
        
        // MODE 1 = export
        Intent intentExport = new Intent().setClass(this, ImportExport.class);
        intentExport.putExtra("MODE", ImportExport.MODE_EXPORT);
        tabHost.addTab(tabHost.newTabSpec("1").
        				setIndicator(getString(R.string.export_title),res.getDrawable(R.drawable.ic_training_days_tab)).setContent(intentExport));
        
        // MODE 0 = import
        Intent intentImport = new Intent().setClass(this, ImportExport.class);
        intentImport.putExtra("MODE", ImportExport.MODE_IMPORT);
        tabHost.addTab(tabHost.newTabSpec("2").
        		setIndicator(getString(R.string.import_title),res.getDrawable(R.drawable.ic_training_days_tab)).setContent(intentImport));
        
	}
	

	
}
