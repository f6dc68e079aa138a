/*
 * Runs a countdown service that counts down the whole seconds passed in the "TIME" extra. It ticks
 * once per second on a java.util.Timer. Sounds and vibration are posted to the main-thread handler
 * created in onStart. At ten seconds left it plays the short sound. At zero it plays the long
 * sound and vibrates. A partial wake lock keeps the CPU running for the countdown's length.
 * Callers use the static startTimerService and stopTimerService rather than building intents
 * themselves.
 */
package com.rk.gymstat;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;

import java.util.Timer;
import java.util.TimerTask;

public class TimerService extends Service
{
	private Timer mTimer=null;
	private boolean mTimerActive;
	/**
	 * Seconds remaining; onTimer lowers it by one per tick.
	 */
	private long mTime=0;
	private Handler mHandler=null;
	private PowerManager.WakeLock mWakeLock=null;
	
	private SoundPool mSoundPool;
	private Vibrator mVibrator=null;
	/**
	 * Stay -1 until SoundPool.load returns the sample IDs in onCreate.
	 */
	private int mSoundTimerShort=-1,mSoundTimerLong=-1;
	private boolean mSoundLoaded=false;
	
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Returning null means the service is only started, never bound.
		return null;
	}
	
	
	@Override
 	public void onCreate()
    {
    	super.onCreate();
    	
    	mTimerActive=false;
    	mVibrator=(Vibrator)getSystemService(VIBRATOR_SERVICE);
    	
    	// Init sounds
    	mSoundPool=new SoundPool(10,AudioManager.STREAM_MUSIC,0);
    	mSoundTimerShort=mSoundPool.load(this, R.raw.timer_short,1);
    	mSoundTimerLong=mSoundPool.load(this, R.raw.timer_long,1);
    	mSoundLoaded=true;
   }
   
    
    @Override
	public synchronized void onStart(Intent intent,int startId)
    {
    	// onStart runs on the main thread, so runnables posted from Timer ticks land there.
    	mHandler=new Handler();
    	// Used when the intent is null. If getExtras returns null, the exception is swallowed and
    	// 10000 stays. If the bundle has no TIME, getLong gives 0.
    	mTime=10000;//default
    	if(intent!=null)
        {
    		try
    		{
    			Bundle b=intent.getExtras();	// Time always mandatory parameter
    			mTime=b.getLong("TIME");
    		}
    		catch (Exception e) {}
        }

        try
    	{
        	// Get a wake lock, keeping the CPU running
        	PowerManager pm=(PowerManager)getSystemService(POWER_SERVICE);
        	mWakeLock=pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"gb.lock");
            // The timeout is in milliseconds, so a 60-second countdown holds the lock for 60000
            // ms.
            mWakeLock.acquire(mTime*1000);
    	}	
        catch(Exception e)	
        {
        	
        }
        
        // A countdown still running is stopped, so only the new one counts.
        stopTimer();
        // Cleared so startTimer takes its fresh-start branch instead of the branch that stops a
        // running timer.
        mTimer=null;
    	startTimer();
    }
    
    
    public void onDestroy()
    {
    	try
    	{
        	// Release wake lock (if acquired)
        	if(mWakeLock!=null && mWakeLock.isHeld()) mWakeLock.release();	        	
    	}	
    	catch(Exception e){}
    		    	
    	try
    	{
    		mSoundPool.release();
    	}
    	catch(Exception e){}
    	
    	stopTimer();
   
    	stopForeground(true);
   		super.onDestroy();
    }

    
    /**
     * CALLER_CLASS is added only for WorkoutInput and WorkoutPause. callerBundle is merged
     * afterwards, so any of its keys, including TIME, override those set here. Returns true when
     * startService found the service.
     */
    public static boolean startTimerService(Context context,long timeSec,Class<?> cl,Bundle callerBundle)
    {
   		Intent service=new Intent(context,com.rk.gymstat.TimerService.class);
		service.putExtra("TIME",timeSec);
		if(cl.equals(WorkoutInput.class)) service.putExtra("CALLER_CLASS", "WorkoutInput");
		if(cl.equals(WorkoutPause.class)) service.putExtra("CALLER_CLASS", "WorkoutPause");
		service.putExtras(callerBundle);
	    ComponentName cn=context.startService(service);
	    return (cn!=null);
    }
	
	
    public static void stopTimerService(Context context)
    {
    	try
    	{
    		context.stopService(new Intent(context.getApplicationContext(),TimerService.class));
    	}
    	catch (Exception e)
    	{
    		
    	}
    }
    

    private void startTimer()
    {
    	// Timer
    	if((mTimer!=null)&&(mTimerActive==true))
    	{
    		stopTimer();
    		mTimer.cancel();
	   		mTimer=null;
    		return;
    	} 
		
    	mTimerActive=true;
		mTimer=new Timer();
		// The first tick runs at once. For TIME 60 it leaves 59, the short sound plays 49 s later
		// at 10, and zero is reached after about 59 s.
		onTimer();
    }
    
       
    private synchronized void stopTimer()
    {
		mTimerActive=false;
		if(mTimer!=null) mTimer.cancel(); // ends the Timer's thread
    }

    
    // Ticks run on the Timer thread; start and stop hold the same lock.
    private synchronized void onTimer()
    {
    	if(mTimerActive==false) return;
    	
    	mTime--;
    	if(mTime<=0)
    	{
	        mHandler.post(new Runnable()
	        {
	            public void run() 
	            {
	            	onTimerFinished();
	            }
	        });
    		return;
    	}

    	// Equality fires the short sound once, on the tick that lands on exactly ten.
    	if(mTime==10)
    	{
	        mHandler.post(new Runnable()
	        {
	            public void run() 
	            {
	            	playTimerShort();
	            }
	        });
    	}
    	
    	if(mTimerActive==false) return;
    	
    	// Captured so a task queued on a Timer that has since been replaced does nothing.
    	final Timer owner=mTimer;
    	mTimer.schedule(new TimerTask()
		{
			public void run()
			{
				// A tick of a replaced Timer ends its chain.
				synchronized(TimerService.this) { if(owner==mTimer) onTimer(); }
			}
    	}, 1000);
    }
    
    
    private void onTimerFinished()
    {
     	try
    	{
    		stopTimer();
    	}
    	catch(Exception e)	{}
    	
    	 
    	try
    	{
    		playSnd(mSoundTimerLong);
   			// Vibrates for 300 ms alongside the long sound.
   			mVibrator.vibrate(300);
    	}	
    	catch(Exception e)	{}	
    }
    
    
    private void playTimerShort()
    {
    	playSnd(mSoundTimerShort);
    }
    
    
    private void playSnd(int sampleID)
    {
    	try
    	{
    		if(mSoundLoaded==false) return;
    		
    		AudioManager mgr=(AudioManager)getSystemService(Context.AUDIO_SERVICE);
    		float streamVolumeCurrent =mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
    		float streamVolumeMax =mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    		// Scales playback to the current music volume: for example 7 of a maximum 15 gives
    		// about 0.47 on both channels.
    		float volume=streamVolumeCurrent/streamVolumeMax;
    		mSoundPool.play(sampleID,volume,volume,1,0,1f);
    	}	
    	catch(Exception e)	{}
    }
}
