/*
 * Runs an Android interval workout timer: a prepare phase, then alternating work and rest phases
 * for a number of rounds, all repeated for a number of tabatas. Five settings are changed through
 * plus/minus dialogs while the timer is idle. They are written to default shared preferences in
 * onPause and read back in onResume. The start, pause/resume and stop handlers set timer_active
 * and create or cancel a java.util.Timer. onTimer then ticks once a second on that timer's thread,
 * moving the mode, second, round and tabata counters under the activity's lock and posting label
 * and sound work to the UI thread through handler. setLayColors switches between the settings
 * panel and the countdown panel and applies one of two themes.
 */
package com.rk.gymstat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class TabataClock extends Activity {
	
	/**
	 * Read from the theme preference in onCreate; setLayColors and updateCountdownLabel pick
	 * drawables and colours by it.
	 */
	private boolean use_white_theme = false;
	/**
	 * Stays null until initLayoutVars runs; setLabels tests it to decide whether the views still
	 * need looking up.
	 */
	private TextView label_prepare = null;
	private TextView label_work;
	private TextView label_rest;
	private TextView label_rounds;
	private TextView label_tabatas;
	private TextView label_current_mode;
	private TextView tabata_timer;
	private LinearLayout lay_prepare;
	private LinearLayout lay_work;
	private LinearLayout lay_rest;
	private LinearLayout lay_roundes;
	private LinearLayout lay_tabatas;
	private RelativeLayout lay_timer;
	private LinearLayout lay_settings;
	private LinearLayout tabata_buttons_start;
	private LinearLayout tabata_buttons_pause_stop;
	
	//Pause/Resume button
	private Button button_pause;
	/**
	 * True only while ticking. Pausing also sets it false, so the edit handlers accept clicks
	 * while paused. onTimer ends its chain when it is false, and setLayColors picks the panel by
	 * it.
	 */
	private boolean timer_active = false;
	
	//Settings
	private int settings_prepare_sec = 10;
	/**
	 * These values are only starting values; onResume replaces them from preferences, using the
	 * same numbers as defaults.
	 */
	private int settings_work_sec = 20;
	private int settings_rest_sec = 10;
	private int settings_rounds = 8;
	private int settings_tabatas = 1;
	
	
	//Sounds
	private int mSoundTimerShort=-1;
	/**
	 * SoundPool sample ids, -1 until onCreate loads them.
	 */
	private int mSoundTimerLong=-1;
	private SoundPool mSoundPool;
	/**
	 * Set as soon as both load calls return; playSnd plays nothing while it is false.
	 */
	private boolean mSoundLoaded=false;
	
	//Current values of the timer
	private Timer timer = null;
	/**
	 * Not reset by OnStartClick, so a run relies on it being MODE_PREPARE from this initialiser or
	 * from OnStopClick.
	 */
	private int current_timer_mode = MODE_PREPARE;
	/**
	 * Loaded with a phase length plus one because onTimer decrements before it shows the value.
	 * Prepare 10 becomes 11, and the first tick shows 00:10.
	 */
	private int current_timer_second = 0;
	/**
	 * Rounds left in the current tabata, lowered by one at the end of each work phase.
	 */
	private int current_timer_round = 0;
	/**
	 * Tabatas left, lowered when the rounds run out.
	 */
	private int current_timer_tabata = 0;
	/**
	 * Compared with == against current_timer_mode; any other value leaves the mode label unchanged
	 * in setCurrentMode.
	 */
	private static int MODE_PREPARE = 1;
	private static int MODE_WORK = 2;
	private static int MODE_REST = 3;
	/**
	 * Created while the activity is constructed, so it posts to the UI thread. Ticks run on the
	 * Timer thread, so onTimer sends every view and sound call through it.
	 */
	final Handler handler = new Handler();
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come before any findViewById call below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tabata_clock);
        Preferences.setBackground(this, R.id.background_view);
        Preferences.localize(this);
        
        //Portrait only
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        //Title
        TextView cap = (TextView)findViewById(R.id.view_caption);
        // Only the caption text is set here; the rest of the title area comes from the layout.
        cap.setText(R.string.tabata_title);
        
        // Not part of initLayoutVars; OnStopClick and OnPauseClick switch its text between pause
        // and resume.
        button_pause = (Button)findViewById(R.id.tabata_button_pause);
        
    	//Adjust color scheme
    	use_white_theme = Preferences.getThemeColor(this).equals("white");
    	
    	// Must run before setLayColors and the shadow calls, which use the fields it fills.
    	initLayoutVars();
    	setLayColors();
    	
    	if (!use_white_theme) {
    		
        	// The same value serves as shadow radius and as both offsets for the three large
        	// labels in the dark theme.
        	int shadowSize = StatDBHelper.getDip(this, 2);
        	
    		tabata_timer.setShadowLayer(shadowSize, shadowSize, shadowSize, Color.parseColor("#000000"));
    		label_rounds.setShadowLayer(shadowSize, shadowSize, shadowSize, Color.parseColor("#000000"));
    		label_tabatas.setShadowLayer(shadowSize, shadowSize, shadowSize, Color.parseColor("#000000"));
    	}
    	
    	//Init sounds
    	mSoundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
    	mSoundTimerShort = mSoundPool.load(this, R.raw.timer_short, 1);
    	mSoundTimerLong = mSoundPool.load(this, R.raw.timer_long, 1);
    	mSoundLoaded=true;
    	
        // Lets the hardware volume keys adjust the music stream that the beeps play on; a failure
        // is ignored.
        try {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
        catch (Exception e) {}
    }
    
    /**
     * Caches views from the tabata_clock layout. It works only after setContentView, since
     * findViewById returns null before the layout is set.
     */
    private void initLayoutVars() {
       	lay_prepare = (LinearLayout)findViewById(R.id.tabata_lay_prepare);
    	lay_work = (LinearLayout)findViewById(R.id.tabata_lay_work);
    	lay_rest = (LinearLayout)findViewById(R.id.tabata_lay_rest);
    	lay_roundes = (LinearLayout)findViewById(R.id.tabata_lay_roundes);
    	lay_tabatas = (LinearLayout)findViewById(R.id.tabata_lay_tabatas);
    	lay_timer = (RelativeLayout)findViewById(R.id.tabata_lay_timer);
    	
    	lay_settings = (LinearLayout)findViewById(R.id.tabata_lay_settings);
    	
    	tabata_buttons_pause_stop = (LinearLayout)findViewById(R.id.tabata_buttons_pause_stop);
    	tabata_buttons_start = (LinearLayout)findViewById(R.id.tabata_buttons_start);
    	
    	tabata_timer = (TextView)findViewById(R.id.tabata_timer);
    	
    	label_prepare = (TextView)findViewById(R.id.tabata_timer_prepare);
    	label_work = (TextView)findViewById(R.id.tabata_timer_work);
    	label_rest = (TextView)findViewById(R.id.tabata_timer_rest);
    	label_rounds = (TextView)findViewById(R.id.tabata_timer_rounds);
    	label_tabatas = (TextView)findViewById(R.id.tabata_timer_tabatas);
    	label_current_mode = (TextView)findViewById(R.id.tabata_current_mode);
    }
    
    /**
     * While idle it shows the settings panel and Start button, with pressable backgrounds on the
     * five setting boxes. While active it shows the countdown and Pause/Stop buttons, with plain
     * border backgrounds.
     */
    private void setLayColors() {
    	
    	if (!timer_active) {
    		
        	lay_timer.setVisibility(View.GONE);
        	lay_settings.setVisibility(View.VISIBLE);
        	tabata_buttons_pause_stop.setVisibility(View.GONE);
        	tabata_buttons_start.setVisibility(View.VISIBLE);
        	
    		if (use_white_theme) {
    			
        		lay_prepare.setBackgroundResource(R.drawable.press_button_white_sq);
        		lay_work.setBackgroundResource(R.drawable.press_button_white_sq);
        		lay_rest.setBackgroundResource(R.drawable.press_button_white_sq);
        		lay_roundes.setBackgroundResource(R.drawable.press_button_white_sq);
        		lay_tabatas.setBackgroundResource(R.drawable.press_button_white_sq);
    		}
    		else {
    			
        		lay_prepare.setBackgroundResource(R.drawable.press_button);
        		lay_work.setBackgroundResource(R.drawable.press_button);
        		lay_rest.setBackgroundResource(R.drawable.press_button);
        		lay_roundes.setBackgroundResource(R.drawable.press_button);
        		lay_tabatas.setBackgroundResource(R.drawable.press_button);
    		}
    	}
    	else {
    		
        	lay_timer.setVisibility(View.VISIBLE);
        	lay_settings.setVisibility(View.GONE);
        	tabata_buttons_pause_stop.setVisibility(View.VISIBLE);
        	tabata_buttons_start.setVisibility(View.GONE);
        	
        	// Fills the mode label before the countdown panel first appears.
        	setCurrentMode();
        	
    		if (use_white_theme) {
    			
        		lay_prepare.setBackgroundResource(R.drawable.border_simple_square);
        		lay_work.setBackgroundResource(R.drawable.border_simple_square);
        		lay_rest.setBackgroundResource(R.drawable.border_simple_square);
        		lay_roundes.setBackgroundResource(R.drawable.border_simple_square);
        		lay_tabatas.setBackgroundResource(R.drawable.border_simple_square);
        		lay_timer.setBackgroundResource(R.drawable.border_simple_square);
        		tabata_timer.setBackgroundColor(Color.parseColor("#a0dddd00"));
        		
        		label_current_mode.setTextColor(Color.parseColor("#000000"));
    		}
    		else {
        		
        		lay_prepare.setBackgroundResource(R.drawable.edittext_black);
        		lay_work.setBackgroundResource(R.drawable.edittext_black);
        		lay_rest.setBackgroundResource(R.drawable.edittext_black);
        		lay_roundes.setBackgroundResource(R.drawable.text_bevel_black_focused);
        		lay_tabatas.setBackgroundResource(R.drawable.text_bevel_black);
        		
        		lay_timer.setBackgroundResource(R.drawable.border_simple_black_square);
            	// Keeps a 1 dp gap inside the black border around the countdown.
            	int padding = StatDBHelper.getDip(this, 1);
            	lay_timer.setPadding(padding, padding, padding, padding);
        		tabata_timer.setBackgroundColor(Color.parseColor("#c0cccc00"));
        		tabata_timer.setTextColor(Color.parseColor("#ffffff"));
        		label_current_mode.setTextColor(Color.parseColor("#ffffff"));
    		}
    	}
    }
    
    /**
     * Opens a dialog whose minus and plus buttons change settings_prepare_sec by one per click.
     * There is no confirm step, so each click updates the field, the dialog value and the main
     * label at once. The dialog shows the "min sec" form, while the main label shows mm:ss.
     */
    public void OnEditPrepareClick(View v) {
    	
    	// Editing is blocked only while ticking, not while paused.
    	if (timer_active)
    		return;
    	
        Dialog dialog = new Dialog(this);
        LayoutInflater li = getLayoutInflater();
        View v1 = li.inflate(R.layout.tabata_edit_dialog, null);
        dialog.setTitle(R.string.tabata_prepare);
        dialog.setContentView(v1);
        
        final TextView txt_value = (TextView)v1.findViewById(R.id.tabata_dialog_value);
        TextView txt_hint = (TextView)v1.findViewById(R.id.tabata_dialog_hint);
        txt_hint.setText(R.string.tabata_hint_prepare);
        Button minus = (Button)v1.findViewById(R.id.tabata_dialog_minus);
        Button plus = (Button)v1.findViewById(R.id.tabata_dialog_plus);
        
        txt_value.setText(getFormatSec(settings_prepare_sec));
        
        minus.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
                
				// Floor of 0; at 0 a minus click does nothing.
				if (settings_prepare_sec<=0)
					return;
                
				settings_prepare_sec--;
                txt_value.setText(getFormatSec(settings_prepare_sec));
                label_prepare.setText(getFormatSecNormal(settings_prepare_sec));
			}
        });
        
        plus.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// The test is > 600, so a click at 600 still increments to 601, and only then are
				// further clicks ignored.
				if (settings_prepare_sec>600)
					return;
                
				settings_prepare_sec++;
                txt_value.setText(getFormatSec(settings_prepare_sec));
                label_prepare.setText(getFormatSecNormal(settings_prepare_sec));
			}
        });
        
        dialog.show();
    }
    
    /**
     * Same dialog pattern as the prepare editor, for the work length. Zero is allowed, which makes
     * onTimer pass straight through the work phase.
     */
    public void OnEditWorkClick(View v) {
    	
    	if (timer_active)
    		return;
    	
        Dialog dialog = new Dialog(this);
        LayoutInflater li = getLayoutInflater();
        View v1 = li.inflate(R.layout.tabata_edit_dialog, null);
        dialog.setTitle(R.string.tabata_work);
        dialog.setContentView(v1);
        
        final TextView txt_value = (TextView)v1.findViewById(R.id.tabata_dialog_value);
        TextView txt_hint = (TextView)v1.findViewById(R.id.tabata_dialog_hint);
        txt_hint.setText(R.string.tabata_hint_work);
        Button minus = (Button)v1.findViewById(R.id.tabata_dialog_minus);
        Button plus = (Button)v1.findViewById(R.id.tabata_dialog_plus);
        
        txt_value.setText(getFormatSec(settings_work_sec));
        
        minus.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
                
				if (settings_work_sec<=0)
					return;
                
				settings_work_sec--;
                txt_value.setText(getFormatSec(settings_work_sec));
                label_work.setText(getFormatSecNormal(settings_work_sec));
			}
        });
        
        plus.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				if (settings_work_sec>600)
					return;
                
				settings_work_sec++;
                txt_value.setText(getFormatSec(settings_work_sec));
                label_work.setText(getFormatSecNormal(settings_work_sec));
			}
        });
        
        dialog.show();
    }
    
    /**
     * Same dialog pattern for the rest length, with the same 0 floor and 601 ceiling.
     */
    public void OnEditRestClick(View v) {
    	
    	if (timer_active)
    		return;
    	
        Dialog dialog = new Dialog(this);
        LayoutInflater li = getLayoutInflater();
        View v1 = li.inflate(R.layout.tabata_edit_dialog, null);
        dialog.setTitle(R.string.tabata_rest);
        dialog.setContentView(v1);
        
        final TextView txt_value = (TextView)v1.findViewById(R.id.tabata_dialog_value);
        TextView txt_hint = (TextView)v1.findViewById(R.id.tabata_dialog_hint);
        txt_hint.setText(R.string.tabata_hint_rest);
        Button minus = (Button)v1.findViewById(R.id.tabata_dialog_minus);
        Button plus = (Button)v1.findViewById(R.id.tabata_dialog_plus);
        
        txt_value.setText(getFormatSec(settings_rest_sec));
        
        minus.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
                
				if (settings_rest_sec<=0)
					return;
                
				settings_rest_sec--;
                txt_value.setText(getFormatSec(settings_rest_sec));
                label_rest.setText(getFormatSecNormal(settings_rest_sec));
			}
        });
        
        plus.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				if (settings_rest_sec>600)
					return;
                
				settings_rest_sec++;
                txt_value.setText(getFormatSec(settings_rest_sec));
                label_rest.setText(getFormatSecNormal(settings_rest_sec));
			}
        });
        
        dialog.show();
    }
    
    /**
     * Same dialog pattern for rounds per tabata. It shows a two-digit count instead of a time,
     * with a floor of 1 and a ceiling of 81 (clicks are accepted up to 80).
     */
    public void OnEditRoundsClick(View v) {
    	
    	if (timer_active)
    		return;
    	
        Dialog dialog = new Dialog(this);
        LayoutInflater li = getLayoutInflater();
        View v1 = li.inflate(R.layout.tabata_edit_dialog, null);
        dialog.setTitle(R.string.tabata_roundes);
        dialog.setContentView(v1);
        
        final TextView txt_value = (TextView)v1.findViewById(R.id.tabata_dialog_value);
        TextView txt_hint = (TextView)v1.findViewById(R.id.tabata_dialog_hint);
        txt_hint.setText(R.string.tabata_hint_rounds);
        Button minus = (Button)v1.findViewById(R.id.tabata_dialog_minus);
        Button plus = (Button)v1.findViewById(R.id.tabata_dialog_plus);
        
        txt_value.setText(getFormatInt(settings_rounds));
        
        // Overrides the button text from the shared dialog layout, since this dialog counts whole
        // rounds.
        minus.setText("-1");
        plus.setText("+1");
        
        minus.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
                
				if (settings_rounds<=1)
					return;
                
				settings_rounds--;
                txt_value.setText(getFormatInt(settings_rounds));
                label_rounds.setText(getFormatInt(settings_rounds));
			}
        });
        
        plus.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				if (settings_rounds>80)
					return;
                
				settings_rounds++;
                txt_value.setText(getFormatInt(settings_rounds));
                label_rounds.setText(getFormatInt(settings_rounds));
			}
        });
        
        dialog.show();
    }
    
    /**
     * Same dialog pattern as the rounds editor, for the number of tabatas, with a range of 1 to
     * 81.
     */
    public void OnEditTabatasClick(View v) {
    	
    	if (timer_active)
    		return;
    	
        Dialog dialog = new Dialog(this);
        LayoutInflater li = getLayoutInflater();
        View v1 = li.inflate(R.layout.tabata_edit_dialog, null);
        dialog.setTitle(R.string.tabata_tabatas);
        dialog.setContentView(v1);
        
        final TextView txt_value = (TextView)v1.findViewById(R.id.tabata_dialog_value);
        TextView txt_hint = (TextView)v1.findViewById(R.id.tabata_dialog_hint);
        txt_hint.setText(R.string.tabata_hint_tabatas);
        Button minus = (Button)v1.findViewById(R.id.tabata_dialog_minus);
        Button plus = (Button)v1.findViewById(R.id.tabata_dialog_plus);
        
        txt_value.setText(getFormatInt(settings_tabatas));
        
        minus.setText("-1");
        plus.setText("+1");
        
        minus.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
                
				if (settings_tabatas<=1)
					return;
                
				settings_tabatas--;
                txt_value.setText(getFormatInt(settings_tabatas));
                label_tabatas.setText(getFormatInt(settings_tabatas));
			}
        });
        
        plus.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				if (settings_tabatas>80)
					return;
                
				settings_tabatas++;
                txt_value.setText(getFormatInt(settings_tabatas));
                label_tabatas.setText(getFormatInt(settings_tabatas));
			}
        });
        
        dialog.show();
    }
    
    /**
     * Builds the dialog text. 75 gives min 1 and 75 % 60 = 15, so "1 <min_short> 15 <sec_short>".
     * 45 gives "45 <sec_short>".
     */
    private String getFormatSec(int sec) {
    	
    	String ret = "";
    	
    	float mi = 0;
    	int min = sec / 60;
    	
    	if (min > 0) {
    		
    		ret = String.valueOf(min) + " " + getString(R.string.min_short);
    		mi = sec % 60;
    		ret += " " + String.valueOf((int)mi) + " " + getString(R.string.sec_short);
    	}
    	else {
    		ret = String.valueOf(sec) + " " + getString(R.string.sec_short);
    	}
    	
    	return ret;
    }
    
    /**
     * Left-pads to two characters: 7 gives "07", 12 stays "12", 100 stays "100". -1 already has
     * two characters and is not padded.
     */
    private String getFormatInt(int ivalue) {
    	
    	String ret = String.valueOf(ivalue);
    	
    	if (ret.length() < 2) {
    		
    		ret = "0" + ret;
    	}
    	
    	return ret;
    }
    
    /**
     * mm:ss form built from getFormatInt. 75 gives "01:15", 9 gives "00:09", 0 gives "00:00" and
     * 600 gives "10:00".
     */
    private String getFormatSecNormal(int sec) {
    	
    	String ret = "";
    	
    	float mi = 0;
    	int min = sec / 60;
    	
    	if (min > 0) {
    		
    		ret = getFormatInt(min) + ":";
    		mi = sec % 60;
    		ret += getFormatInt((int)mi);
    	}
    	else {
    		ret = "00:" + getFormatInt(sec);
    	}
    	
    	return ret;
    }
    
    /**
     * Synchronized on the activity, like onTimer, so the counters are never reset in the middle of
     * a tick.
     */
    public synchronized void OnStartClick(View v) {
    	
    	//Start play sound:
    	playSnd(mSoundTimerShort);
    	
    	//Set to active
    	timer_active = true;
    	// timer_active is set first so that setLayColors shows the countdown panel.
    	setLayColors();
    	
    	//Start timer
    	timer=new Timer();
    	// The extra second is used up by the decrement in the first onTimer call. With prepare 0
    	// this gives 1, then 0, so that first call moves straight into work.
    	current_timer_second = settings_prepare_sec + 1;
    	current_timer_round = settings_rounds;
    	current_timer_tabata = settings_tabatas;
    	
    	// The first tick runs right here on the UI thread. It schedules the next tick on the new
    	// Timer 1000 ms later.
    	onTimer();
    }
    
    /**
     * Ends a run or a pause and returns to the idle settings view. timerFinished and onHelpClick
     * also call it, with a null view.
     */
    public synchronized void OnStopClick(View v) {
    	
    	timer_active = false;
    	// After cancel and null, a tick already waiting on the lock finds timer no longer equal to
    	// its owner and does nothing.
    	if (timer != null) {
    		timer.cancel();
    		timer = null;
    	}
    	
		// Restores the state that OnStartClick expects, in particular MODE_PREPARE.
		current_timer_mode = MODE_PREPARE;
		current_timer_second = 0;
		current_timer_round = 0;
		current_timer_tabata = 0;
		timer = null;
		
		// Stopping from a pause would otherwise leave the button reading "resume".
		button_pause.setText(R.string.tabata_pause);
		
		setLayColors();
		// Must follow setLayColors, because ticks overwrote the rounds and tabatas labels with
		// remaining counts; this puts the settings back.
		resetLabels();
    }
    
    /**
     * Toggles on timer_active. Pausing cancels the Timer but keeps all counters. Resuming makes a
     * new Timer and calls onTimer at once, which decrements before waiting: paused showing 00:12,
     * the resume shows 00:11 immediately.
     */
    public synchronized void OnPauseClick(View v) {
    	
    	//Pause or resume?
    	if (timer_active) {
    		
    		//Pause current timer event
    		if (timer != null) {
    			timer.cancel();
    			timer = null;
    		}
    		
    		timer_active = false;
    		button_pause.setText(R.string.tabata_resume);
    	}
    	else {
    		
    		//Resume current timer event
        	//Play sound
    		playSnd(mSoundTimerShort);
    		
        	// A fresh Timer is needed because a cancelled java.util.Timer cannot schedule again.
        	timer=new Timer();
        	timer_active = true;
        	button_pause.setText(R.string.tabata_pause);
        	onTimer();
    	}
    }
    
    // Ticks run on the Timer thread and the buttons on the UI thread; both hold this lock.
    private synchronized void onTimer() {
    	
    	// A paused or stopped activity ends the tick chain here.
    	if (!timer_active)
    		return;
    	
    	// One second is used per tick.
    	current_timer_second--;
    	
    	//Show timer
    	handler.post(new Runnable() {
    		public void run() {
            	updateCountdownLabel();
    		}
    	});
    	
    	// At the end of prepare, it switches to work and recurses at once, so the work length
    	// shows without a one-second gap. Work 20 is set to 21, and the recursive call shows
    	// 00:20.
    	if (current_timer_mode==MODE_PREPARE && current_timer_second<=0) {
    		
    		//Play sound
    		handler.post(new Runnable() {
        		public void run() {
        			//Play sound only when prepare is not 0.
        			if (settings_prepare_sec>0)
        				playSnd(mSoundTimerShort);
        		}
        	});
    		
        	//Prepare end -> start work time
        	current_timer_mode = MODE_WORK;
        	current_timer_second = settings_work_sec + 1;
        	
        	//Immediately start next timer event
        	onTimer();
        	
        	return;
    	}
    	
    	// At the end of a work phase, one round is used. When rounds reach 0, one tabata is used
    	// and rounds refill. When tabatas reach 0, the run finishes with no final rest. With 8
    	// rounds and 1 tabata, the eighth work phase ends the run.
    	if (current_timer_mode==MODE_WORK && current_timer_second<=0) {
    	
    		current_timer_round--;
    		if (current_timer_round<=0) {
    			
    			//Next tabata
    			current_timer_tabata--;
    			if (current_timer_tabata<=0) {
    				
    				//Tabata finished
    		    	handler.post(new Runnable() {
    		    		public void run() {
    		    			timerFinished();
    		    		}
    		    	});
    		    	// Returning without scheduling ends the chain; timerFinished then resets
    		    	// everything on the UI thread.
    		    	return;
    			}
    			// The refill happens before the rest below, so a rest still separates two tabatas.
    			current_timer_round = settings_rounds;
    		}
    		
    		//Play sound
    		handler.post(new Runnable() {
        		public void run() {
        			playSnd(mSoundTimerShort);
        			updateRoundsAndTabataLabels();
        		}
        	});
    		
        	//Work end -> start rest time
        	current_timer_mode = MODE_REST;
        	// Same plus-one rule as prepare. With rest 0 the recursive call hits 0 at once and
        	// goes straight back to work.
        	current_timer_second = settings_rest_sec + 1;
        	
        	//Immediately start next timer event
        	onTimer();
        	
        	return;
    	}
    	
    	// At the end of a rest, work starts again without touching the round counters, which only
    	// change when a work phase ends.
    	if (current_timer_mode==MODE_REST && current_timer_second<=0) {
    		
    		//Play sound
    		handler.post(new Runnable() {
        		public void run() {
        			playSnd(mSoundTimerShort);
        		}
        	});
    		
        	//Rest end -> start work time
        	current_timer_mode = MODE_WORK;
        	current_timer_second = settings_work_sec + 1;
        	
        	// Refreshes the counters and countdown right after the mode change; the recursive call
        	// below posts its own countdown update too.
        	handler.post(new Runnable() {
        		public void run() {
        			playSnd(mSoundTimerShort);
        			updateRoundsAndTabataLabels();
            		updateCountdownLabel();
        		}
        	});
        	//Immediately start next timer event
        	onTimer();
        	
        	return;
    	}
    	
    	//Waiting...
    	
    	if (!timer_active)
    		return;
    	
    	//Start next timer event; a tick of a cancelled or replaced Timer ends its chain
    	final Timer owner = timer;
    	timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The lock is taken before reading timer, so a pause or stop that nulls or
				// replaces it is seen before the tick runs.
				synchronized (TabataClock.this) {
					if (timer == owner) onTimer();
				}
			}
		}, 1000);
    }
    
    /**
     * Runs on the UI thread from posted runnables. If the run was paused or stopped before the
     * post ran, it changes nothing. The countdown background colour follows the current mode.
     */
    private void updateCountdownLabel() {
    	
    	if (timer_active) {
    		
    		setCurrentMode();
    		
        	tabata_timer.setText(getFormatSecNormal(current_timer_second));
        	
        	if (use_white_theme) {
        		
                if (current_timer_mode==MODE_PREPARE) {
                	tabata_timer.setBackgroundColor(Color.parseColor("#a0dddd00"));
                }
                else if (current_timer_mode==MODE_WORK) {
                	tabata_timer.setBackgroundColor(Color.parseColor("#a000d800"));
                }
                else if (current_timer_mode==MODE_REST) {
                	tabata_timer.setBackgroundColor(Color.parseColor("#a0da1f1f"));
                }
        	}
        	else {
        		
                if (current_timer_mode==MODE_PREPARE) {
                	tabata_timer.setBackgroundColor(Color.parseColor("#c0cccc00"));
                }
                else if (current_timer_mode==MODE_WORK) {
                	tabata_timer.setBackgroundColor(Color.parseColor("#a000d800"));
                }
                else if (current_timer_mode==MODE_REST) {
                	tabata_timer.setBackgroundColor(Color.parseColor("#a0da1f1f"));
                }
                
                // The dark theme also forces the countdown text colour on every update.
                tabata_timer.setTextColor(Color.parseColor("#ffffff"));
        	}
    	}
    }
    
    /**
     * Shows the remaining rounds and tabatas during a run, where the idle view shows the settings.
     */
    private void updateRoundsAndTabataLabels() {
    	
    	label_rounds.setText(getFormatInt(current_timer_round));
    	label_tabatas.setText(getFormatInt(current_timer_tabata));
    	
    	setCurrentMode();
    }
    
    /**
     * Same label texts as setLabels, plus the mode label, so the labels match the settings after a
     * stop.
     */
    private void resetLabels() {
    	
    	label_prepare.setText(getFormatSecNormal(settings_prepare_sec));
    	label_work.setText(getFormatSecNormal(settings_work_sec));
    	label_rest.setText(getFormatSecNormal(settings_rest_sec));
    	label_rounds.setText(getFormatInt(settings_rounds));
    	label_tabatas.setText(getFormatInt(settings_tabatas));
    	
    	setCurrentMode();
    }
    
    /**
     * Maps the three mode constants to their string resources.
     */
    private void setCurrentMode() {
    	
        if (current_timer_mode==MODE_PREPARE) {
        	label_current_mode.setText(R.string.tabata_prepare);
        }
        else if (current_timer_mode==MODE_WORK) {
        	label_current_mode.setText(R.string.tabata_work);
        }
        else if (current_timer_mode==MODE_REST) {
        	label_current_mode.setText(R.string.tabata_rest);
        }
    }
    
    /**
     * Called only through handler from onTimer, so OnStopClick runs here on the UI thread.
     */
    private void timerFinished() {
    	
    	// The long sound marks the end, unlike the short beeps at each phase change.
    	playSnd(mSoundTimerLong);
    	
    	OnStopClick(null);
    }
    
    /**
     * Only the default behaviour; the counters and timer_active are not written to the bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onPause() {
		// Each setting is written with its own edit and a synchronous commit, under the keys
		// onResume reads. A running timer is not paused here.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.edit().putInt("settings_prepare_sec", settings_prepare_sec).commit();
		prefs.edit().putInt("settings_work_sec", settings_work_sec).commit();
		prefs.edit().putInt("settings_rest_sec", settings_rest_sec).commit();
		prefs.edit().putInt("settings_rounds", settings_rounds).commit();
		prefs.edit().putInt("settings_tabatas", settings_tabatas).commit();
    	super.onPause();
    }
    
    @Override
    protected void onResume() {
    	
    	// Keeps the display awake while this activity is shown, so a running countdown stays
    	// visible.
    	disableScreenOff();
    	
    	//Retrieve current settings
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The same defaults as the field initialisers apply when no value was saved yet.
		settings_prepare_sec = prefs.getInt("settings_prepare_sec", 10);
		settings_work_sec = prefs.getInt("settings_work_sec", 20);
		settings_rest_sec = prefs.getInt("settings_rest_sec", 10);
		settings_rounds = prefs.getInt("settings_rounds", 8);
		settings_tabatas = prefs.getInt("settings_tabatas", 1);
		
		// Called before super.onResume. It overwrites the five labels with the settings whether or
		// not a run is in progress.
		setLabels();
    	
    	super.onResume();
    }
    
    private void setLabels() {
    	
    	// onCreate has normally filled the views already; the null check only calls initLayoutVars
    	// when they are missing.
    	if (label_prepare == null) {
    		
    		initLayoutVars();
    	}
    	
    	label_prepare.setText(getFormatSecNormal(settings_prepare_sec));
    	label_work.setText(getFormatSecNormal(settings_work_sec));
    	label_rest.setText(getFormatSecNormal(settings_rest_sec));
    	label_rounds.setText(getFormatInt(settings_rounds));
    	label_tabatas.setText(getFormatInt(settings_tabatas));
    }
    
    private void disableScreenOff() {
    	
        try {
        	// A failure to set the flag is ignored, and the screen may then turn off.
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        catch (Exception e) {}
    }
    
    /**
     * Scales the beep by the music stream's current level: with current 7 and max 15 the volume is
     * about 0.47 on both channels. It uses priority 1, no loop and normal rate. Any exception is
     * ignored.
     */
    private void playSnd(int soundId) {
    	
        try {
        	if (mSoundLoaded) {
        		
		        AudioManager mgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
				 
		        //Volume depending on system sound volume
		        float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
			    float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			    float volume = streamVolumeCurrent / streamVolumeMax;
		        	
			    // soundId is one of the two ids loaded in onCreate.
			    mSoundPool.play(soundId, volume, volume, 1, 0, 1.0f);
        	}
        }
    	catch (Exception e) {}
    }
    
    /**
     * Stops any run first, so no ticks or sounds continue while the help screen is in front.
     */
    public void onHelpClick(View v) {
    	
    	//Stop the timer if active
    	OnStopClick(null);
    	
    	Intent helpIntent = new Intent(this, TabataHelp.class);
    	startActivity(helpIntent);
    }
    
    @Override
    protected void onDestroy() {
    	
    	// Cancels pending ticks and frees the sound pool. The try block also covers mSoundPool
    	// being unset, and any exception is ignored.
    	try {
    		if (timer != null)
    			timer.cancel();
    		mSoundPool.release();
    	}
    	catch (Exception e) {}
    	
    	// The superclass call comes last, after the timer and sound pool are released.
    	super.onDestroy();
    }

}
