/*
 * Provides a form for a training cycle's title and comment, filled in from the TITLE and COMMENT
 * extras. OK requires a non-empty title and returns both fields as RESULT_OK extras, leaving the
 * database write to the caller. Cancel returns RESULT_CANCELED. For an existing cycle, a nonzero
 * CYCLE_ID shows the send button, whose handler saves the fields to training_cycle and starts
 * ExportTrainingCycle; when the export returns, the edits are passed back as OK.
 */
package com.rk.gymstat;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class EditCycleItem extends Activity {

private EditText editTitle;
private EditText editComment;
/**
 * Holds 0 when no CYCLE_ID extra was given, meaning a new cycle that has no row yet.
 */
private int mCycleID = 0;

@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	
	Preferences.localize(this);
	
	if (Preferences.getOrientationSetting(this) == Preferences.ORIENTATION_VERTICAL)
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	else if (Preferences.getOrientationSetting(this) == Preferences.ORIENTATION_HORIZONTAL)
    	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	else this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	setContentView(R.layout.edit_cycle_item);
	
	TextView title = (TextView)findViewById(R.id.view_caption);
	title.setText(R.string.cycle_title_short);
	
	Preferences.setBackground(this, R.id.background_view);
	
	mCycleID = getIntent().getIntExtra("CYCLE_ID", 0);
	
	// A new cycle has no row to export, so the send button is hidden.
	if (mCycleID == 0) {
		ImageView btnSend = (ImageView)findViewById(R.id.edit_cycle_item_send);
		btnSend.setVisibility(View.GONE);
	}
	
	editTitle = (EditText)findViewById(R.id.editCycleTitle);
	editComment = (EditText)findViewById(R.id.editCycleComment);
	Button btn = (Button)findViewById(R.id.btn_ok);
	Button btnC = (Button)findViewById(R.id.btn_cancel);
	final Context context = this;
	
	btnC.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			setResult(RESULT_CANCELED);
			finish();
		}
	});
	
	btn.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			
			// An empty title is refused and focus goes back to the title field.
			if (editTitle.getText().toString().length() == 0) {
				Toast.makeText(context, getString(R.string.enter_title), Toast.LENGTH_SHORT).show();
				editTitle.requestFocus();
				return;
			}
			
			Intent intent = new Intent();
			intent.putExtra("TITLE", editTitle.getText().toString());
			intent.putExtra("COMMENT", editComment.getText().toString());
			
			setResult(RESULT_OK, intent);
			finish();
		}
	});
	
	// EditCycle puts both extras for new and existing cycles alike.
	editTitle.setText(getIntent().getExtras().getString("TITLE"));
	editComment.setText(getIntent().getExtras().getString("COMMENT"));

}

/**
 * Saves the current text to the cycle's row before exporting, so the export reads the edited
 * values; it opens its own helper and closes it after the update.
 */
public void OnSendClick(View view){
	
	
	editTitle = (EditText)findViewById(R.id.editCycleTitle);
	editComment = (EditText)findViewById(R.id.editCycleComment);
	
	ContentValues values = new ContentValues();
	values.put("title", editTitle.getText().toString());
	values.put("comment", editComment.getText().toString());
	StatDBHelper dbHelper = new StatDBHelper(this, "gym_database", null, StatDBHelper.DATABASE_VERSION);
	dbHelper.getWritableDatabase().update("training_cycle", values, "_ID=" + String.valueOf(mCycleID), null);
	dbHelper.close();
	
	Intent intent = new Intent(this, ExportTrainingCycle.class);
    intent.putExtra("CYCLE_ID", mCycleID);
	startActivityForResult(intent, 1);


}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	// The export's resultCode is not checked; the edits are returned as RESULT_OK either way, and
	// EditCycle's ID_EDIT branch then writes them again.
	if (requestCode == 1) {
		Intent intent = new Intent();
		intent.putExtra("TITLE", editTitle.getText().toString());
		intent.putExtra("COMMENT", editComment.getText().toString());
		
		setResult(RESULT_OK, intent);
		finish();
	}
}


}
