/*
 * Restores the app's two SQLite databases, the main training data and the body-stats data, from
 * either a backup file picked on the device or a Dropbox account. Both paths first copy the
 * backups into temporary databases named gym_database_temp and body_stats_temp. confirmRestore
 * then reads those copies to show record counts and latest dates. Only when the user confirms does
 * doRestoreFromTemp overwrite the live databases, delete the temporary ones and reset the current
 * training cycle. The Dropbox path starts OAuth in restoreFromDropbox and carries on in onResume
 * once authentication succeeds.
 */
package com.rk.gymstat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AppKeyPair;
import com.calbetra.FileDialog;
import com.calbetra.SelectionMode;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RestoreActivity extends Activity {

	// Open file in SD card
	private static final int ID_OPEN_FILE = 0;
	/**
	 * Shows the chosen path. Its text is saved under FILENAME, while the path actually used for
	 * restoring is kept in mFilenameFull.
	 */
	private TextView mFilename = null;
	/**
	 * Full path of the chosen main backup file. An empty value means nothing was chosen, and
	 * doRestore rejects that with a toast. The body-stats backup path is derived from it.
	 */
	private String mFilenameFull = "";
	private Button mButtonOpen = null;
	
	// backup / restore from Dropbox
    final static private String APP_KEY = "YOUR_DROPBOX_APP_KEY";
    final static private String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";

    private String dropboxAccessToken = "";
    /**
     * Null until the user picks the Dropbox option and restoreFromDropbox runs. onResume checks
     * it, so returning from other screens such as the file picker does not touch Dropbox.
     */
    private DropboxAPI<AndroidAuthSession> mDBApi;
    
    private ProgressListener dropboxProgress = new ProgressListener() {
        @Override
        public void onProgress(long bytes, long total) {
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Preferences.localize(this);
        setContentView(R.layout.restore_layout);
        Preferences.setBackground(this, R.id.background_view);
    	
     	// Set orientation
     	if (Preferences.getOrientationSetting(this) == Preferences.ORIENTATION_VERTICAL)
     		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
     	else if (Preferences.getOrientationSetting(this) == Preferences.ORIENTATION_HORIZONTAL)
     		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); 	
     	else
     		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

        mFilename = (TextView)findViewById(R.id.csv_import_file);
		mButtonOpen = (Button)findViewById(R.id.csv_import_open_file);
		mButtonOpen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				openFile();
			}
		});

		Button buttonCancel = (Button)findViewById(R.id.btn_cancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				finish();
			}
		});
		
		Button buttonRestore = (Button)findViewById(R.id.btn_restore);
		buttonRestore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				doRestore();

			}
		});

    	// Set buttons height = 48dp
    	buttonCancel.setMinimumHeight(StatDBHelper.getDip(this, 48));
    	buttonRestore.setMinimumHeight(StatDBHelper.getDip(this, 48));
    	mFilename.setMinimumHeight(StatDBHelper.getDip(this, 48));

        // Posting the restore to the main looper defers it until after onCreate returns. The reset
        // of mFilenameFull and the label at the end of onCreate therefore runs first and cannot
        // wipe the restored values.
        final Bundle savedInstanceState_ = savedInstanceState;
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadInstanceState(savedInstanceState_);
            }
        });

        getSharedPreferences("gym-book", MODE_PRIVATE);
        mFilenameFull = "";
        mFilename.setText(mFilenameFull);

    } // onCreate
    
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        outState.putString("FILENAME", mFilename.getText().toString());
        outState.putString("FILENAME_FULL", mFilenameFull);
        super.onSaveInstanceState(outState);
    }

    /**
     * A null bundle means a fresh start, so the empty values set in onCreate stay.
     */
    private void loadInstanceState(final Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        final String fname = savedInstanceState.getString("FILENAME");
        mFilename.setText(fname);
        mFilenameFull = savedInstanceState.getString("FILENAME_FULL");
    }

	/*
	 * Import
	 */
	private void openFile() {
		// Opens the file picker in open mode with a "backup" filter. The chosen path comes back in
		// onActivityResult under request code ID_OPEN_FILE.
		final Intent intent = new Intent(this, FileDialog.class);
		intent.putExtra("SELECTION_MODE", SelectionMode.MODE_OPEN);
		intent.putExtra("START_PATH", "");
		intent.putExtra("FILTER", "backup");
		startActivityForResult(intent, ID_OPEN_FILE);
	}

	/*
	 * React on file choice.
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker returns another result code and leaves the previous choice untouched.
		// A chosen path is also stored under last-restore-file in the gym-book preferences.
		if (resultCode == Activity.RESULT_OK && requestCode == ID_OPEN_FILE) {
			mFilenameFull = data.getExtras().getString("RESULT_PATH");
			mFilename.setText(mFilenameFull);
			final SharedPreferences settings = getSharedPreferences("gym-book", MODE_PRIVATE);
			final SharedPreferences.Editor editor = settings.edit();
			editor.putString("last-restore-file", mFilenameFull);
			editor.commit();
		}
	}	
	
    /**
     * Picks the source from the Dropbox radio button. For a local file it copies the main and
     * body-stats backups into temp databases and then asks for confirmation; nothing live is
     * overwritten here.
     */
    private void doRestore() {
		// Check radio buttons - restore from dropbox?
		RadioButton radio_restore_from_dropbox = (RadioButton)findViewById(R.id.radio_restore_from_dropbox);
		if (radio_restore_from_dropbox.isChecked()) {
			restoreFromDropbox();
			return;
		}
    	
    	if (mFilenameFull.length() == 0) {
    		Toast.makeText(this, getString(R.string.select_restore_file), Toast.LENGTH_SHORT).show();
    		return;
    	}
    	
		// Restore main gym-book database
		try {
		    // The chosen file is copied byte for byte, in 1 KB chunks, into the temp database
		    // path. A failure to open or read shows code 1 or 2 and stops before any confirmation.
		    OutputStream fileOutputStream = new FileOutputStream(getDatabasePath("gym_database_temp").getPath());
		    InputStream fileInputStream = new FileInputStream(mFilenameFull);
		    byte[] buffer = new byte[1024];
		    int read;
		    while((read = fileInputStream.read(buffer)) > 0) {
		    	fileOutputStream.write(buffer, 0, read);
		    }
		    fileOutputStream.flush();
		    fileOutputStream.close();
		    fileInputStream.close();
		}
		catch (FileNotFoundException e) {
			Toast.makeText(this, "Restore unsuccesfull (code 1)\n" + e.getMessage(), Toast.LENGTH_LONG).show(); 
			e.printStackTrace();
			return;
		}
		catch (IOException e) {
			Toast.makeText(this, "Restore unsuccesfull (code 2)\n" + e.getMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
			return;
		}
		// A missing body-stats backup is not an error. The temp copy then stays empty or absent,
		// and the later length checks skip it.
		try {
			// Restore body-stats database
		    OutputStream fileOutputStream = new FileOutputStream(getDatabasePath("body_stats_temp").getPath());
		    // The body-stats backup is expected beside the main one, with gym_database replaced by
		    // body_stats and a 2 appended. For example, /sdcard/gym_database.backup becomes
		    // /sdcard/body_stats.backup2, the same name used on Dropbox.
		    String body_stats_filename = mFilenameFull.replace("gym_database", "body_stats");
		    body_stats_filename += "2";
		    InputStream fileInputStream = new FileInputStream(body_stats_filename);
		    byte[] buffer = new byte[1024];
		    int read;
		    while((read = fileInputStream.read(buffer)) > 0) {
		    	fileOutputStream.write(buffer, 0, read);
		    }
		    fileOutputStream.flush();
		    fileOutputStream.close();
		    fileInputStream.close();
		}
		catch (Exception e) {
			// Ignore error
		}
		
		confirmRestore();
    }
    
    /* 
     * Confirm restore dialog
     */
    private void confirmRestore() {
    	// Report DB statistics
    	int gym_records = 0;
    	int measures = 0;
    	String last_gym_date = "-";
    	String last_measures_date = "-";
    	
    	// Opens the temp copy through the same helper as the live database. Sorting by checkpoint
    	// descending puts the newest record first, so the first row gives the latest date.
    	StatDBHelper dbHelper = new StatDBHelper(getApplicationContext(), "gym_database_temp", null, StatDBHelper.DATABASE_VERSION);
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery("select * from stat order by checkpoint desc", null);
        try {
            gym_records = cursor.getCount();
            // With no rows the count is 0, and any exception from reading the absent first row is
            // swallowed, so the date stays "-". A checkpoint of 0 or less also leaves "-".
            cursor.moveToFirst();
        	long checkpoint = Db.getLong(cursor, "checkpoint");
        	if (checkpoint > 0)
        		last_gym_date = StatDBHelper.getNormalDateString(this, checkpoint);
        }
        catch (Exception e) {
        }
        cursor.close();
        dbHelper.close();
        
        // The whole body-stats block is guarded so a missing or unreadable temp copy leaves
        // measures at 0 and the date at "-". A missing or empty copy (no body-stats backup) is not
        // opened, so no empty database is made of it.
        if (getDatabasePath("body_stats_temp").length() > 0) try {
        	BodyDBHelper bodyhelper = new BodyDBHelper(getApplicationContext(), "body_stats_temp", null, BodyDBHelper.DB_VERSION);
        	
            cursor = bodyhelper.getReadableDatabase().rawQuery("select * from body_stats order by checkpoint desc", null);
            try {
                measures = cursor.getCount();
                cursor.moveToFirst();
                long checkpoint = Db.getLong(cursor, "checkpoint");
                if (checkpoint > 0)
                	last_measures_date = StatDBHelper.getNormalDateString(this, checkpoint);
            }
            catch (Exception e) {
            }
            cursor.close();
            
            bodyhelper.close();
        }
        catch (Exception e) {
        }
    	
        // The dialog shows counts and dates taken from the temp copies. Only OK leads to
        // doRestoreFromTemp; No just dismisses and leaves the temp databases in place.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.confirmation);
        
        // User info
        String message = "";
        message  = getString(R.string.total_checkpoints) + ": " + String.valueOf(gym_records) + "\n";
        message += getString(R.string.last_checkpoint) + ": " + last_gym_date + "\n";
        message += getString(R.string.total_measures) + ": " + String.valueOf(measures) + "\n";
        message += getString(R.string.last_measure) + ": " + last_measures_date + "\n\n";
        message += getString(R.string.confirm_restore);
        builder.setMessage(message);
        
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
        		dialog.dismiss();
        	}
        });
        
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
        		doRestoreFromTemp();
        		dialog.dismiss();
        	}
        });
        
        builder.show();
    }
    
    /**
     * If the main copy fails, this returns before the temp databases are deleted and before
     * finish(), so the activity stays open. A body-stats failure is ignored, and without a
     * body-stats backup the measurements are kept.
     */
    private void doRestoreFromTemp() {
    	// Restore gym-book database
    	try {
		    // Overwrites the live main database file with the temp copy, in 1 KB chunks.
		    OutputStream fileOutputStream = new FileOutputStream(getDatabasePath("gym_database").getPath());
		    InputStream fileInputStream = new FileInputStream(getDatabasePath("gym_database_temp").getPath());
		    byte[] buffer = new byte[1024];
		    int read;
		    while((read = fileInputStream.read(buffer)) > 0) {
		    	fileOutputStream.write(buffer, 0, read);
		    }
		    fileOutputStream.flush();
		    fileOutputStream.close();
		    fileInputStream.close();
    	}
		catch (FileNotFoundException e) {
			Toast.makeText(this, "Restore unsuccesfull (code 1)\n" + e.getMessage(), Toast.LENGTH_LONG).show(); 
			e.printStackTrace();
			return;
		}
		catch (IOException e) {
			Toast.makeText(this, "Restore unsuccesfull (code 2)\n" + e.getMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
			return;
		}
    	
		// Without a body-stats backup the temp copy is missing or empty and the live one stays.
		if (getDatabasePath("body_stats_temp").length() > 0) try {
			// Restore body-stats database
		    OutputStream fileOutputStream = new FileOutputStream(getDatabasePath("body_stats").getPath());
		    InputStream fileInputStream = new FileInputStream(getDatabasePath("body_stats_temp").getPath());
		    byte[] buffer = new byte[1024];
		    int read;
		    while((read = fileInputStream.read(buffer)) > 0) {
		    	fileOutputStream.write(buffer, 0, read);
		    }
		    fileOutputStream.flush();
		    fileOutputStream.close();
		    fileInputStream.close();
		}
		catch (Exception e) {
			// Ignore error
		}
		
		// The temp copies are deleted only after the live files have been written.
		deleteTempDatabases();
		
	    // Runs after the live database has been replaced, so the stored cycle id points at a row
	    // of the restored data.
	    setDefaultTrainingCycle();

		Toast.makeText(this, getString(R.string.restoring_success), Toast.LENGTH_LONG).show();
		finish(); 		
    }
    
    /* 
     * Delete temporary restore databases
     */
    private void deleteTempDatabases() {
    	// Any exception while removing the temp databases is swallowed, so a failed cleanup does
    	// not stop the success toast and finish.
    	try {
    		deleteDatabase("gym_database_temp");
    		deleteDatabase("body_stats_temp");
    	}
    	catch (Exception e) {
    		
    	}
    	return;
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
		return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * onResume of the activity will be called when closing the authentication
     * browser. getSession().authenticationSuccessful() will be false if the
     * user initiated the close of the browser by pressing "back" before
     * logging in successfully.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (mDBApi != null) {
        	if (mDBApi.getSession().authenticationSuccessful()) {
	            try {
	                // Mandatory call to complete the auth
	                mDBApi.getSession().finishAuthentication();
	                // Store it locally in our app for later use
	                dropboxAccessToken = mDBApi.getSession().getOAuth2AccessToken();
	                
	                // The token is saved under dropbox-access-token, the same key
	                // restoreFromDropbox reads.
	                final SharedPreferences settings = getSharedPreferences("gym-book", MODE_PRIVATE);
	                final SharedPreferences.Editor editor = settings.edit();
	                editor.putString("dropbox-access-token", dropboxAccessToken);
	                editor.commit();
	                
	                doRestoreFromDropbox();
	            } catch (IllegalStateException e) {
	                Toast.makeText(this, "DropBox: authentication error" + e.toString(), Toast.LENGTH_SHORT).show();
	            }
        	}
        }

    } // onResume

	/*
	 * Radio button 1
	 */	
	public void onRadioRestoreFromFile(View view) {
		// Unchecks the Dropbox button. doRestore checks only that button, so leaving it unchecked
		// selects the local file path.
		RadioButton rbuttonOne = (RadioButton)findViewById(R.id.radio_restore_from_dropbox);
		rbuttonOne.setChecked(false);
	}

	/*
	 * Radio button 2
	 */	
	public void onRadioRestoreFromDropbox(View view) {
		// Unchecks the file button so that only the Dropbox option stays selected.
		RadioButton rbuttonOne = (RadioButton)findViewById(R.id.radio_restore_from_file);
		rbuttonOne.setChecked(false);
	}
    
	/*
	 * Restore from Dropbox
	 */
    private void restoreFromDropbox() {
        // Loads any saved token into dropboxAccessToken before a new session is built.
        final SharedPreferences settings = getSharedPreferences("gym-book", MODE_PRIVATE);
        dropboxAccessToken = settings.getString("dropbox-access-token", "");		
        
        // DropBox
        // We create a new AuthSession so that we can use the Dropbox API.
        AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
        AndroidAuthSession session = new AndroidAuthSession(appKeys);
    	mDBApi = new DropboxAPI<AndroidAuthSession>(session);
        // Starting OAuth2 leaves this activity. The flow resumes in onResume, which completes
        // authentication and starts the download.
        mDBApi.getSession().startOAuth2Authentication(this);
    } // restoreFromDropbox    

    /**
     * The main backup must download or the restore stops. The body-stats backup is optional, so
     * its result is ignored, and confirmRestore then reports whatever the temp copies hold.
     */
    private void doRestoreFromDropbox() {
    	if (!restoreFromDropbox("gym_database_temp", "gym_database.backup", true))
    		return;
		// Note: body stats may not exist - so we even may ignore errors here 
		restoreFromDropbox("body_stats_temp", "body_stats.backup2", false);
    	confirmRestore();
    	return;
    }
    
    /**
     * Downloads /dropbox_name into the local database path named local_name, truncating any
     * existing file. With strict false, a failed download is ignored and true is returned, keeping
     * whatever was written; an empty body-stats copy is later skipped by the length checks.
     * Failing to open or close the local file returns false in both modes.
     */
    private boolean restoreFromDropbox(String local_name, String dropbox_name, boolean strict) {
		try {
		    OutputStream fileOutputStream = new FileOutputStream(getDatabasePath(local_name).getPath(), false);
		    
		    try {
		    	mDBApi.getFile("/" + dropbox_name, null, fileOutputStream, null);
		    }
		    catch (Exception e) {
		    	String errorInfo = "";
		    	e.printStackTrace();
		    	if (e.getMessage() != null)
		    		errorInfo = e.getMessage();
		    	if (strict) {
		    		Toast.makeText(this, getString(R.string.backup_file_not_found) + ": " + dropbox_name + " " + errorInfo, Toast.LENGTH_LONG).show(); 
		    		fileOutputStream.close();
		            return false;
		    	}
		    }
		    // Save file
		    fileOutputStream.flush();
		    fileOutputStream.close();
		}
		catch (FileNotFoundException e) {
			Toast.makeText(this, "Restore unsuccesfull (code 1)\n" + e.getMessage(), Toast.LENGTH_LONG).show(); 
			e.printStackTrace();
			return false;
		}
		catch (IOException e) {
			Toast.makeText(this, "Restore unsuccesfull (code 2)\n" + e.getMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
			return false;
		}
		return true;
    }
    
    /*
     * Select default training cycle - first alphabetically
     */
    private void setDefaultTrainingCycle() {
    	// Opens the live main database and orders training_cycle by title, so the first row is the
    	// alphabetically first cycle. With no cycles, the current-cycle-id preference is left
    	// unchanged.
    	StatDBHelper dbHelper = new StatDBHelper(this, "gym_database", null, StatDBHelper.DATABASE_VERSION);
        Cursor cursor = dbHelper.getReadableDatabase().query("training_cycle", new String[] {"*"}, null, null, null, null, "title");
        if (cursor.moveToFirst()) {
        	// Found at least one cycle - select first one as default
        	try {
	        	int id_cycle = Db.getInt(cursor, "_id");
	        	final SharedPreferences settings = getSharedPreferences("gym-book", MODE_PRIVATE);
	        	final SharedPreferences.Editor editor = settings.edit();
	        	editor.putInt("current-cycle-id", id_cycle);
	        	editor.commit();
        	}
        	catch (Exception e) {

        	}
        }
        cursor.close();
        dbHelper.close();
    }
}
