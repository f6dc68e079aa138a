/*
 * Shows a themed splash screen with the app version, then opens MainMenu either two seconds later
 * or on the first touch, whichever comes first. onCreate marks the screen licensed and queues
 * displayResultAllow, which starts a one-shot Timer that hands startMain back to the main thread.
 * startMain runs only once. On the first run it asks for a white or black theme and stores it
 * under "theme-color" before launching. Licensing callbacks and the unlicensed dialog report
 * through mStatusText via mHandler.
 */
package com.rk.gymstat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;

import java.util.Timer;
import java.util.TimerTask;

public class Splash extends Activity implements View.OnTouchListener
{
	// Used for licensing check
	private Timer mTimer=null;
	/**
	 * Set once by startMain, so the timer and a touch cannot both launch MainMenu.
	 */
	private boolean mStarted=false;
	/**
	 * Gate checked by startMain; set in onCreate and again inside the runnable posted by
	 * displayResultAllow.
	 */
	private boolean mLicensed=false;
	private LicenseChecker mChecker=null;
	private LicenseCheckerCallback mLicenseCheckerCallback;
	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	public static final boolean paid_version = true;
	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	private TextView mStatusText;
	private Handler mHandler;
	// Used for licensing check
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Preferences.localize(this);
		setContentView(R.layout.splash);
		Preferences.setBackground(this, R.id.splash_layout);

		// Use white caption and background if white theme selected
		String color=Preferences.getThemeColor(this);

		// For any other value the default caption and background images from the layout stay in
		// place.
		if(color.equals("white"))
		{
			((ImageView) findViewById(R.id.splash_caption_gymbook)).setImageDrawable(getResources().getDrawable(R.drawable.gym_book_caption));
			((ImageView) findViewById(R.id.splash_image)).setImageDrawable(getResources().getDrawable(R.drawable.splash_bg_white));
		}
		
		// Set version info
		TextView version=(TextView)findViewById(R.id.splash_version);
		// Cleared first so the field stays empty, not showing the layout text, if the package
		// lookup below fails.
		version.setText("");
		try {version.setText(getString(R.string.version)+" "+this.getPackageManager().getPackageInfo(this.getPackageName(), 0 ).versionName);} catch(PackageManager.NameNotFoundException e){e.printStackTrace();}
		
		LinearLayout layout=(LinearLayout)findViewById(R.id.splash_layout);
		mStatusText=(TextView)findViewById(R.id.lic_status);
		mStatusText.setText(R.string.lic_checking);
		
		layout.setFocusable(true);
		// A touch anywhere on the splash skips the two-second wait.
		layout.setOnTouchListener(this);
		
		this.mHandler=new Handler();
		this.mLicensed=false;
		this.mStatusText.setText("");
		// The runnable is only queued here and runs on the main thread after onCreate returns; it
		// starts the two-second countdown to startMain.
		displayResultAllow("");
		
		// Set directly as well, so a touch that arrives before the queued runnable runs is still
		// accepted by startMain.
		this.mLicensed=true;
	}



	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Cancelling stops a pending auto-start from calling startMain after the activity is gone.
		if(mTimer!=null) mTimer.cancel();
		if(mChecker!=null)mChecker.onDestroy();
	}

	
	/**
	 * Returning true consumes the event, so one touch triggers startMain once rather than passing
	 * further.
	 */
	public boolean onTouch(View view, MotionEvent motionEvent)
	{
		startMain();
		return true;
	}

	
	private void startMain()
	{
		// Reached from both the timer and every touch; the first caller wins and later calls
		// return here.
		if(mStarted) return;
		
		if(!mLicensed) return;

		mStarted=true;
		
		final SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
		
		// The theme prompt appears only until a choice has been stored; after that, launches go
		// straight to MainMenu.
		if(prefs.contains("theme-color"))
		{
			startApp();
			return;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(getString(R.string.first_start));
	    builder.setMessage(getString(R.string.select_theme_color));
	    builder.setPositiveButton(R.string.color_ui_white, new DialogInterface.OnClickListener()
	    {
			public void onClick(DialogInterface dialog,int which) 
			{
				// commit writes synchronously, so MainMenu can read the choice as soon as it
				// starts.
				prefs.edit().putString("theme-color","white").commit();
				startApp();
			}
	    });	    
	    builder.setNegativeButton(R.string.color_ui_black, new DialogInterface.OnClickListener()
	    {
			public void onClick(DialogInterface dialog,int which) 
			{
				prefs.edit().putString("theme-color","black").commit();
				startApp();
			}
	    });
	    // Dismissing the prompt, for example with Back, stores black, the same as the black
	    // button.
	    builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog) 
			{
				prefs.edit().putString("theme-color","black").commit();
				startApp();
			}
		});
	    builder.show();
	}
	
	
	private void startApp()
	{
	    Intent intent=new Intent(getApplicationContext(),MainMenu.class); 
		startActivity(intent);
		// Finishing removes the splash, so Back from MainMenu does not return here.
		finish();
	}
	
	
	/* Functions needed for licensing check */
	private class MyLicenseCheckerCallback implements LicenseCheckerCallback
	{
		public void allow()
		{
			// Skips UI updates once the activity is closing, for example after startApp has
			// finished it.
			if(isFinishing()) return;

			displayResultAllow(getString(R.string.lic_allow));
		}


		public void dontAllow() 
		{
			if (isFinishing()) return;

			displayResult(getString(R.string.lic_dont_allow));
			// Leads to onCreateDialog, which ignores the id and builds the unlicensed dialog.
			showDialog(0);
		}


		public void applicationError(LicenseCheckerCallback.ApplicationErrorCode errorCode)
		{
			if (isFinishing()) return;

			String result = String.format(getString(R.string.application_error), errorCode);
			displayResult(result);
		}
	}


	@Override
	protected Dialog onCreateDialog(int id)
	{
		// The dialog cannot be cancelled, so the user must pick a button, and both buttons finish
		// the activity.
		return new AlertDialog.Builder(this)
		.setCancelable(false)
		.setTitle(R.string.unlicensed_dialog_title)
		.setMessage(R.string.unlicensed_dialog_body)
		.setPositiveButton(R.string.buy_button,
		new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog,int which) 
			{
				Intent i=new Intent("android.intent.action.VIEW", Uri.parse("http://market.android.com/details?id=com.rk.gymstat"));
				startActivity(i);
				finish();
			}
		}).setNegativeButton(R.string.quit_button,
		new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which)
			{
				finish();
			}
		}).create();
	}
	
	
	private void doCheck() 
	{
		setProgressBarIndeterminateVisibility(true);
		// The result comes back through one of the callback's allow, dontAllow or applicationError
		// methods.
		mChecker.checkAccess(mLicenseCheckerCallback);
	}
	
	private void displayResult(final String result)
	{
	    // Posting through mHandler, which onCreate creates on the main thread, keeps the view
	    // update on that thread whatever thread calls this.
	    mHandler.post(new Runnable()
	    {
            public void run()
            {
            	mStatusText.setText(result);
            	setProgressBarIndeterminateVisibility(false);
            }
	    });
	}

	
	private void displayResultAllow(final String result)
	{
		// Created on the calling thread, the main thread when called from onCreate, so the timer's
		// callback can return there.
		final Handler h=new Handler();
		
        mHandler.post(new Runnable()
        {
            public void run() 
            {
            	mLicensed=true;
            	mStatusText.setText(result);
            	setProgressBarIndeterminateVisibility(false);
            	
            	// Kept in mTimer so onDestroy can cancel it before it fires after 2000 ms.
            	mTimer=new Timer();
            	mTimer.schedule(new TimerTask()
            	{
					@Override
					public void run()
					{
						// TimerTask runs on the Timer's own thread; posting to h moves startMain
						// back to the main thread before it touches views.
						h.post(new Runnable()
		                {
		                    public void run() 
		                    {
		                    	startMain();
		                    }
		                });
					}
            	}, 2000);
            }
        });
    }
	/* Functions needed for licensing check */
}
