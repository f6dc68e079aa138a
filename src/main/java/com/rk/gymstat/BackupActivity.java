/*
 * Lets the user back up the app's two SQLite databases, either as dated copies in a chosen folder
 * or as uploads to Dropbox. The local path runs from openFile through onActivityResult, which
 * stores the folder, to doBackup, which copies both database files. The Dropbox path has to be
 * done in order: uploadToDropbox starts OAuth2 and leaves the activity, and onResume then finishes
 * the login, saves the token and calls doUpload. doUpload sends each database through
 * uploadDatabase, which reports progress through dropboxProgress. The "gym-book" preferences keep
 * the last folder and the Dropbox token.
 */
package com.rk.gymstat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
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
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AppKeyPair;
import com.calbetra.FileDialog;
import com.calbetra.SelectionMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

public class BackupActivity extends Activity {
	/**
	 * Request code for the folder chooser, matched in onActivityResult.
	 */
	private static final int ID_OPEN_FILE = 0;
	private static final int ID_CHECK_ALL = 1;
	private static final int ID_UNCHECK_ALL = 2;
	// Backup folder shown to the user and its full path
	private TextView mFilename = null;
	/**
	 * An empty string means no folder has been chosen yet, and doBackup refuses to copy in that
	 * case.
	 */
	private String mFilenameFull = "";
	private Button mButtonOpen = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Preferences.localize( this );
		setContentView(R.layout.backup_layout);
		Preferences.setBackground( this, R.id.background_view );
        
		// 1: portrait, 2: landscape, otherwise user choice
		if(Preferences.getOrientationSetting(this) == Preferences.ORIENTATION_VERTICAL )
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if(Preferences.getOrientationSetting(this) == Preferences.ORIENTATION_HORIZONTAL )
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER );
        
		// Folder name
		mFilename = (TextView) findViewById( R.id.csv_import_file );
		mButtonOpen = (Button) findViewById( R.id.csv_import_open_file );
		mButtonOpen.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openFile(); 
			}
		});
		
	        // Cancel button
	        Button btnCancel = (Button) findViewById( R.id.btn_cancel );
		btnCancel.setOnClickListener( 
			new View.OnClickListener() {
				public void onClick(View v) {
					// No, cancel
					finish();
				}
		});
	        
	        Button btnBackup = (Button) findViewById( R.id.btn_backup );
		btnBackup.setOnClickListener( 
			new View.OnClickListener() {
				public void onClick(View v) {
					doBackup();
				}
		});
		btnCancel.setMinimumHeight( StatDBHelper.getDip(this,48));
		btnBackup.setMinimumHeight( StatDBHelper.getDip(this,48));
		mFilename.setMinimumHeight( StatDBHelper.getDip(this,48));
		
		// Saved state is applied through a posted Runnable, so it runs after onCreate returns and
		// overrides the folder that the preferences read below set first.
		android.os.Handler h = new Handler();
		h.post(new Runnable() {
			public void run() {
				loadInstanceState(savedInstanceState);
			}});
		mButtonOpen.setText( R.string.select_folder );
		SharedPreferences settings = getSharedPreferences("gym-book", MODE_PRIVATE);
		// Restores the folder stored by onActivityResult, or "" if none was ever picked.
		mFilenameFull = settings.getString("last-backup-dir", "");
		mFilename.setText(mFilenameFull);
		// open the body stats database so that it gets upgraded to the current version
		try
		{
		    // Opening and querying the body stats database makes BodyDBHelper run onCreate or
		    // onUpgrade now, so the file has its current schema before it is copied, and any
		    // failure is ignored.
		    BodyDBHelper mBodyDBHelper = new BodyDBHelper(BackupActivity.this, BodyDBHelper.DB_NAME, null, BodyDBHelper.DB_VERSION);
		    SQLiteDatabase mDbBody = mBodyDBHelper.getReadableDatabase();
		    mDbBody.query(BodyDBHelper.TABLE_BODYSTATS, new String[] {"*"}, null, null, null, null, null);
		    mBodyDBHelper.close();
		} catch( Exception e )
		{
		    // ignore 
		}
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Both the displayed text and the full path are saved under the keys that
		// loadInstanceState reads back.
		outState.putString("FILENAME", mFilename.getText().toString() );
		outState.putString("FILENAME_FULL",mFilenameFull );
		super.onSaveInstanceState(outState);
	}
	
	private void loadInstanceState( Bundle savedInstanceState ) {
		// On a fresh start there is no bundle, so the values from the preferences remain.
		if( savedInstanceState == null ) return ;
		String filen = savedInstanceState.getString("FILENAME");
		mFilename.setText(filen);
		mFilenameFull = savedInstanceState.getString("FILENAME_FULL");
	}
	
	private void openFile() {
		Intent intent = new Intent(this, FileDialog.class);
	        // Asks FileDialog for a directory, with an empty start path. Its answer comes back as
	        // the RESULT_PATH extra.
	        intent.putExtra("SELECTION_MODE", SelectionMode.MODE_OPEN_FOLDER);

	        intent.putExtra("START_PATH", "");

	        //filter - purpose for now not needed, because we have only folders
	        intent.putExtra("FILTER", "csv");
	        startActivityForResult(intent, ID_OPEN_FILE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	        super.onActivityResult(requestCode, resultCode, data);
	        // A cancelled chooser or another request code leaves the current folder as it is.
	        if (resultCode == Activity.RESULT_OK && requestCode == ID_OPEN_FILE) {
	                String filePath = data.getExtras().getString("RESULT_PATH");
	                mFilenameFull = filePath;
			mFilename.setText(filePath);
			SharedPreferences settings = getSharedPreferences("gym-book", MODE_PRIVATE);
			// Stored at once, so the next visit to this screen shows the same folder.
			settings.edit().putString("last-backup-dir", filePath).commit();
	        }
	}
	
	private void doBackup() {
		RadioButton rdDropbox = (RadioButton) findViewById( R.id.radio_backup_to_dropbox );
		// A checked Dropbox option skips the local copy entirely, and the upload only goes on
		// after login in onResume.
		if (rdDropbox.isChecked()) {
			uploadToDropbox();
			return;
		}
		if (0==mFilenameFull.length()) {
			Toast.makeText(BackupActivity.this, getString( R.string.select_backup_folder ), Toast.LENGTH_SHORT).show();
			return;
		}
        	try {
            		// Copies the raw SQLite file of gym_database byte for byte.
            		InputStream in = new FileInputStream(getDatabasePath("gym_database").getPath());
	    		File folder = new File(mFilenameFull);
	    		if (!folder.exists()) {
	    			folder.mkdirs();
	    		}
	    		Calendar c = Calendar.getInstance();
	    		// The name uses day-month-year, and addZero pads day and month: day 5 with
	    		// Calendar.MONTH 2 (zero-based, so plus one) gives "05-03". A second backup on the
	    		// same day overwrites the first.
	    		String filen = "gym_database_".concat(addZero(String.valueOf(c.get(Calendar.DATE)))).concat("-");
	    		filen = filen.concat(addZero(String.valueOf(c.get(Calendar.MONTH) + 1))).concat("-");
	    		filen = filen.concat(String.valueOf(c.get(Calendar.YEAR)));
	    		filen = filen.concat(".backup");
	            	OutputStream out = new FileOutputStream(folder.getPath() + "/" + filen);

	            	// Transfer bytes from in to out
	            	byte[] buf = new byte[1024];
	            	int len;
	            	// read returns -1 at end of file, which ends the loop.
	            	while ((len = in.read(buf)) > 0) {
	                	out.write(buf, 0, len);
	            	}
	            	out.flush();
	            	out.close();
	            	in.close();

		        // The body stats copy has its own catch that swallows every error, so a failure
		        // here still ends in the success message.
		        try
		        {
	            	    in = new FileInputStream(getDatabasePath("body_stats").getPath());
	    		    folder = new File(mFilenameFull);
	    		    if (!folder.exists()) {
	    		    	folder.mkdirs();
	    		    }
	    		    // Reuses the same Calendar c, so both backup files carry the same date.
	    		    filen = "body_stats_".concat(addZero(String.valueOf(c.get(Calendar.DATE)))).concat("-");
	    		    filen = filen.concat(addZero(String.valueOf(c.get(Calendar.MONTH) + 1))).concat("-");
	    		    filen = filen.concat(String.valueOf(c.get(Calendar.YEAR)));
	    		    filen = filen.concat(".backup2");
	            	    out = new FileOutputStream(folder.getPath() + "/" + filen);
	            	    buf = new byte[1024];
	            	    while ((len = in.read(buf)) > 0) {
	                	out.write(buf, 0, len);
	            	    }
	            	    out.flush();
	            	    out.close();
	            	    in.close();
			} catch( Exception e )
			{
			}
		 } catch (FileNotFoundException e) {
	        	// Both error branches return without finish, so the user stays on the screen and
	        	// can try again.
	        	Toast.makeText(BackupActivity.this, "Backup unsuccesfull (code 1)\n" + e.getMessage(), Toast.LENGTH_LONG).show();
	        	e.printStackTrace();
	        	return;
	        } catch (IOException e) {
	        	Toast.makeText(BackupActivity.this, "Backup unsuccesfull (code 2)\n" + e.getMessage(), Toast.LENGTH_LONG).show();
	        	e.printStackTrace();
	        	return;
	        }
        	Toast.makeText(BackupActivity.this, getString(R.string.backup_finished), Toast.LENGTH_LONG).show();
        	finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) { return super.onCreateOptionsMenu(menu); }

	@Override 
	public boolean onOptionsItemSelected(MenuItem item) { return super.onOptionsItemSelected(item); }
	
	//Dropbox
	private static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
	private static final String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
	
	/**
	 * Created only in uploadToDropbox, and onResume and doUpload do nothing while it is null.
	 */
	private DropboxAPI<AndroidAuthSession> mDBApi;
	private String dropboxAccessToken = "";
	private ProgressDialog mProgress = null;
	/**
	 * Starts the OAuth2 flow, which leaves this activity. The stored token is loaded here and then
	 * replaced in onResume once the login succeeds.
	 */
	private void uploadToDropbox() {
		SharedPreferences settings = getSharedPreferences("gym-book", MODE_PRIVATE);
		dropboxAccessToken = settings.getString("dropbox-access-token", "");
		AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
		AndroidAuthSession session = new AndroidAuthSession(appKeys);
		mDBApi = new DropboxAPI<AndroidAuthSession>(session);
		mDBApi.getSession().startOAuth2Authentication(BackupActivity.this);
	}

	private void doUpload() {
		// Guards against doUpload running before any Dropbox session exists.
		if (mDBApi==null) return;
		// Show global dialog
		try {
			// Any failure to show the dialog is ignored. mProgress may then stay null, and the
			// dismiss and progress calls catch that.
			mProgress = ProgressDialog.show(this, "", getString( R.string.backup_upload_in_progress ), false );
			mProgress.setMax( 100 );
			mProgress.setProgress( 0 );
		} catch (Exception e) {
			// ignore
		}
		try {
			mDBApi.getSession().setOAuth2AccessToken( dropboxAccessToken );
			uploadDatabase( "gym_database", "gym_database.backup" );
			// Fixed remote names, so each upload overwrites the previous Dropbox copy and keeps no
			// history by date.
			uploadDatabase( "body_stats", "body_stats.backup2" );
		}
		finally {
			try {
				mProgress.dismiss();
			} catch (Exception e) {
				// ignore
			}
		}
	}
	    
    /**
     * Uploads one database file to the Dropbox root. It shows success and calls finish after each
     * file. finish only asks the activity to close, so doUpload still sends the second file.
     */
    private void uploadDatabase(String database_name, String file_name)
    {
	FileInputStream inputStream = null;
	String filen = getDatabasePath(database_name).getPath();
	try {
		inputStream = new FileInputStream( filen );
        } catch( FileNotFoundException e ) {
    		Toast.makeText(BackupActivity.this, "DropBox: uploading error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
    		e.printStackTrace();
    		return;
    	}
    	File f = new File(filen);
    	long length;
    	try {
    		// Opening and closing a second stream checks that the file can be read. If that
    		// throws, the length sent is 0.
    		new FileInputStream(f).close();
    		length = f.length();
    	} catch (IOException e) {
    		e.printStackTrace();
    		length = 0;
    	}
    	try {
    		// The progress of the transfer is reported to dropboxProgress.
    		mDBApi.putFileOverwrite("/" + file_name, inputStream, length, dropboxProgress);
    		Toast.makeText(BackupActivity.this, getString(R.string.backup_finished), Toast.LENGTH_LONG).show();
        	        finish();  
    	} catch (DropboxUnlinkedException e) {
        	        // This session wasn't authenticated properly or user unlinked
        } catch (DropboxException e) {
        	        // Unknown error
    	        Toast.makeText(BackupActivity.this, "DropBox: uploading error", Toast.LENGTH_LONG).show(); 
        	// The Dropbox error message is also shown in this label, so it stays visible after the
        	// toast disappears.
        	TextView lbl = (TextView) findViewById(R.id.lbl_dropbox_url);
        	        lbl.setText( e.getMessage() );
    	} finally {
    		try {
    			inputStream.close();
    		} catch (IOException e) {
    		}
    	}
    }
    
	private ProgressListener dropboxProgress = new ProgressListener() {
		@Override
		public void onProgress(long current, long total) {
			// Skips an unknown or zero total, which would otherwise cause a division by zero.
			if( total <= 0 ) return;
			try {
				// Gives a percentage for the 0–100 dialog: 512 of 2048 bytes gives 25.
				int progr = (int) ((current*100)/(total));
				mProgress.setProgress( progr );
			} catch (Exception e) {
				// ignore
			}
		}
	    };

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, but only acts after uploadToDropbox created mDBApi and the Dropbox
        // login came back successful.
        if (mDBApi!=null && mDBApi.getSession().authenticationSuccessful()) {
        	try {
        			// Completes the authentication and sets the access token on the session
        			mDBApi.getSession().finishAuthentication();
        			dropboxAccessToken = mDBApi.getSession().getOAuth2AccessToken();
        			SharedPreferences settings = getSharedPreferences("gym-book", MODE_PRIVATE);
    	    			// Saves the new token so that uploadToDropbox loads it next time, and then
    	    			// starts the upload.
    	    			settings.edit().putString("dropbox-access-token", dropboxAccessToken).commit();
        			doUpload();
    	    		} catch (IllegalStateException e) {
    	        		Toast.makeText(BackupActivity.this, "DropBox: authentication error" + e.toString(), Toast.LENGTH_SHORT).show();
    	    		}
    		}
    	}

	/**
	 * Unchecks the Dropbox option so that only the file target stays selected.
	 */
	public void onRadioBackupToFile(View view) {
		RadioButton rdDropbox = (RadioButton) findViewById( R.id.radio_backup_to_dropbox );
		rdDropbox.setChecked(false);
	}
	/**
	 * Unchecks the file option, which is the mirror of onRadioBackupToFile.
	 */
	public void onRadioBackupToDropbox(View view) {
		RadioButton rdFile = (RadioButton) findViewById( R.id.radio_backup_to_file );
		rdFile.setChecked(false);
	}

	/**
	 * Adds a leading zero to a one-digit day or month: "7" becomes "07", and "12" stays as it is.
	 */
	private String addZero(String a) {
	    	if (a.length() == 2) return a;
	    	return "0".concat(a);
	}
}
