/*
 * Settings screen for the app, plus static helpers that other screens call to read the same values
 * from the default SharedPreferences. onCreate inflates the layout, applies the themed background,
 * and then fills each section. Each section reads a stored value, shows it, and attaches a
 * listener that commits the new choice and rebuilds that section so the label and selected index
 * stay current. The static getters and setters share the string keys used by the screen. Locale,
 * orientation, background, weight rounding, time formatting and a simple info dialog are also
 * offered as helpers for other activities.
 */
package com.rk.gymstat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.util.Locale;

public class Preferences extends Activity {
/**
 * Assigned in onCreate before any section is built. Every listener created by the init methods
 * writes through this field.
 */
SharedPreferences mPrefs;
	
/**
 * Stored under "theme-color". Black is the fallback used by getThemeColor and by the display
 * section when nothing is stored yet.
 */
public static final String THEME_COLOR_WHITE = "white";
public static final String THEME_COLOR_BLACK = "black";
	
	/**
	 * Stored as decimal text under "display-orientation". The values equal the positions in the
	 * orientation dialog, because its listener saves the clicked index directly.
	 */
	public static final int ORIENTATION_AUTO = 0;
	public static final int ORIENTATION_VERTICAL = 1;
	public static final int ORIENTATION_HORIZONTAL = 2;
	
	/**
	 * Stored as decimal text under "save-result". As with orientation, the values must stay equal
	 * to the item positions in the workout section's dialog.
	 */
	public static final int SAVE_MAX_RESULT = 0;
	public static final int SAVE_LAST_RESULT = 1;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.preferences_layout);
		// Must follow setContentView, because setBackground finds the background view by id in the
		// inflated layout and returns quietly if it is absent.
		setBackground(this, R.id.background_view);		
		TextView viewCaption = (TextView) findViewById(R.id.view_caption);
		if (viewCaption!=null) {
			viewCaption.setText(R.string.settings_behavior);
		}
		
		// These calls are made for their side effect. On first run they commit kg/km for a device
		// language of "ru" and lbs/mi otherwise, so the measures section always finds a stored
		// unit.
		Preferences.getWeightMeasure(this, false); // инициализация настройки
		Preferences.getDistanceMeasure(this, false); //--==--
		
		// Must be set before the init calls below, since their listeners capture this field.
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		initDisplaySection();
		initMeasuresSection();
		initWorkoutSection();
		initHistorySection();
        initProblemSolvingSection();		
	}
	
	/**
	 * Each click builds a fresh single-choice AlertDialog with no buttons, so the given listener
	 * must dismiss it itself. The checked item is fixed when this method is called. Listeners
	 * therefore rebuild their section after saving, which attaches a new click listener with the
	 * updated index.
	 */
	private void attachListToView(View view, final CharSequence[] items, final int selected, final DialogInterface.OnClickListener onSingleChoice) {
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		    AlertDialog.Builder builder = new AlertDialog.Builder(Preferences.this);
		    builder.setSingleChoiceItems(items, selected, onSingleChoice);
		    builder.show();					
			}
		});		
	}

	/**
	 * Also called from its own three listeners after every change. Each call re-reads the stored
	 * values and replaces the click listeners on the same views.
	 */
	private void initDisplaySection() {
		TextView textViewDisplayOrientation = (TextView) findViewById(R.id.preferences_display_orientation);
		// getOrientationSetting parses the stored text. A value outside 0–2 matches no branch, so
		// the label keeps its previous text.
		int orientation = getOrientationSetting(this);
		if (orientation==ORIENTATION_AUTO) {
			textViewDisplayOrientation.setText(R.string.orientation_auto);
		} else if (orientation==ORIENTATION_VERTICAL) {
			textViewDisplayOrientation.setText(R.string.orientation_vertical);
		} else if (orientation==ORIENTATION_HORIZONTAL) {
			textViewDisplayOrientation.setText(R.string.orientation_horizontal);
		}
		
		// Здесь устанавливаем всплывающий список настроек ориентации экрана
		{
			// Labels are shown in lower case in the default locale. This is done after the branch
			// above so that the chosen string resource is the one lowered.
			textViewDisplayOrientation.setText(textViewDisplayOrientation.getText().toString().toLowerCase());
			// The stored value is the clicked position. For example, picking the third item stores
			// "2", which getOrientationSetting reads back as ORIENTATION_HORIZONTAL. The item
			// order here must therefore match the constants.
			attachListToView(textViewDisplayOrientation, new CharSequence[]{getString(R.string.orientation_auto), 
					getString(R.string.orientation_vertical), 
					getString(R.string.orientation_horizontal)}, 
					getOrientationSetting(this), new DialogInterface.OnClickListener() {				
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mPrefs.edit().putString("display-orientation", String.valueOf(which)).commit();
							initDisplaySection(); // обновим тексты на экране
					  dialog.dismiss();
						}
					});
		}
		
		// Здесь устанавливаем выбор языка приложения
		{
			TextView textViewDisplayLang = (TextView) findViewById(R.id.preferences_display_lang);
			// A stored code that matches none of the checks below leaves the index at 0 and the
			// label unchanged. The checks are independent ifs, but the codes are distinct, so at
			// most one applies.
			String lang = mPrefs.getString("lang", "default");
			int currentLangIndex = 0;
			if (lang.equalsIgnoreCase("default"))  {
				currentLangIndex = 0;
				textViewDisplayLang.setText(R.string.lang_auto);
			}
			if (lang.equalsIgnoreCase("en")) {
				currentLangIndex = 1;
				textViewDisplayLang.setText(R.string.lang_en);
			}
			if (lang.equalsIgnoreCase("de")) {
				currentLangIndex = 2;
				textViewDisplayLang.setText(R.string.lang_de);
			}
			if (lang.equalsIgnoreCase("ru")) {
				currentLangIndex = 3;
				textViewDisplayLang.setText(R.string.lang_ru);
			}
			if (lang.equalsIgnoreCase("it")) {
				currentLangIndex = 4;
				textViewDisplayLang.setText(R.string.lang_it);
			};
			if (lang.equalsIgnoreCase("fr")) {
				currentLangIndex = 5;
				textViewDisplayLang.setText(R.string.lang_fr);
			};
			if (lang.equalsIgnoreCase("es")) {
				currentLangIndex = 6;
				textViewDisplayLang.setText(R.string.lang_es);
			};
			if (lang.equalsIgnoreCase("pt-BR")) {
				currentLangIndex = 7;
				textViewDisplayLang.setText(R.string.lang_pt);
			};

			// Здесь устанавливаем всплывающий список для выбора языка
			textViewDisplayLang.setText(textViewDisplayLang.getText().toString().toLowerCase());
			attachListToView(textViewDisplayLang, new CharSequence[]{getString(R.string.lang_auto), 
					getString(R.string.lang_en), 
					getString(R.string.lang_de), 
					getString(R.string.lang_ru),
					getString(R.string.lang_it),
					getString(R.string.lang_fr),
					getString(R.string.lang_es),
					getString(R.string.lang_pt)}, 
					currentLangIndex, new DialogInterface.OnClickListener() {				
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// This position-to-code map must mirror both the item array
									// and the matching above. For example, which 7 stores "pt-BR",
									// which localeOf later splits into language "pt" and country
									// "BR". The listener only saves the code; the locale changes
									// where checkLanguage or localize is called.
									String newLang = "default";
									if (which==1) newLang = "en";
									if (which==2) newLang = "de";										
									if (which==3) newLang = "ru"; 
									if (which==4) newLang = "it"; 
									if (which==5) newLang = "fr";
									if (which==6) newLang = "es";
									if (which==7) newLang = "pt-BR";
									mPrefs.edit().putString("lang", newLang).commit();
									initDisplaySection(); // обновим тексты на экране
							    dialog.dismiss();
								}
							});				
		}
		
		// Здесь устанавливаем выбор цвета темы приложения
		{
			TextView textViewDisplayThemeColor = (TextView) findViewById(R.id.preferences_display_theme_color);
			// With nothing stored, black is used and selected as index 1, matching the item order
			// white then black.
			String themeColor = mPrefs.getString("theme-color", THEME_COLOR_BLACK);
			int currentThemeColorIndex = 0;
			if (themeColor.equalsIgnoreCase(THEME_COLOR_WHITE)) {
				currentThemeColorIndex = 0;
				textViewDisplayThemeColor.setText(R.string.color_ui_white);
			}
			if (themeColor.equalsIgnoreCase(THEME_COLOR_BLACK)) {
				currentThemeColorIndex = 1;
				textViewDisplayThemeColor.setText(R.string.color_ui_black);
			}

			// Здесь устанавливаем всплывающий список для выбора цвета темы программы
			textViewDisplayThemeColor.setText(textViewDisplayThemeColor.getText().toString().toLowerCase());
			attachListToView(textViewDisplayThemeColor, new CharSequence[]{ 
					getString(R.string.color_ui_white),
					getString(R.string.color_ui_black) },
					currentThemeColorIndex, new DialogInterface.OnClickListener() {				
								@Override
								public void onClick(DialogInterface dialog, int which) {
									String newThemeColor = "";
									if (which==0) newThemeColor = THEME_COLOR_WHITE;
									if (which==1) newThemeColor = THEME_COLOR_BLACK;
									// Only the key is changed here. Backgrounds on this screen are
									// not reapplied by this listener.
									mPrefs.edit().putString("theme-color", newThemeColor).commit();
									initDisplaySection(); // обновим тексты на экране
							    dialog.dismiss();
								}
							});				
		}
		
		
	}
	
	
	
	private void initMeasuresSection() {
		TextView textViewWeightMeasure = (TextView) findViewById(R.id.preferences_measure_weight);
		// The localized unit label is returned, so the current index is found by comparing labels.
		// Any label other than the lbs one selects kg at index 0.
		String weighMeasure = getWeightMeasure(this, false);
		textViewWeightMeasure.setText(weighMeasure);
		int currentWeigthMeasureIndex = 0;
		if (weighMeasure.equalsIgnoreCase(getString(R.string.const_lbs))) {
			currentWeigthMeasureIndex = 1;
		}
		
		attachListToView(textViewWeightMeasure, new CharSequence[]{getString(R.string.weigh_unit_kg), getString(R.string.weigh_unit_lbs)}, 
				currentWeigthMeasureIndex, new DialogInterface.OnClickListener() {				
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String s = "";
						// The short codes are saved, not the labels, because getWeightMeasure
						// compares the stored value with "kg".
						if (which==1) s = "lbs";
						else s = "kg";
						mPrefs.edit().putString("weight-unit", s).commit();
						initMeasuresSection(); // обновим тексты на экране
				    dialog.dismiss();
					}
				});			
		
		// Сеттинг единиц расстояния
		TextView textViewDistanceMeasure = (TextView) findViewById(R.id.preferences_measure_distance);
		String distanceMeasure = getDistanceMeasure(this, false);
		textViewDistanceMeasure.setText(distanceMeasure);
		int currentDistanceMeasureIndex = 0;
		if (distanceMeasure.equalsIgnoreCase(getString(R.string.const_mi))) {
			currentDistanceMeasureIndex = 1;
		}
		
		attachListToView(textViewDistanceMeasure, new CharSequence[]{getString(R.string.km_measure), getString(R.string.miles_measure)}, 
				currentDistanceMeasureIndex, new DialogInterface.OnClickListener() {				
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String s = "";
						// The same applies to distance: getDistanceMeasure treats "km" as
						// kilometres and anything else as miles.
						if (which==1) s = "mi";
						else s = "km";
						mPrefs.edit().putString("distance-unit", s).commit();
						initMeasuresSection(); // обновим тексты на экране
				    dialog.dismiss();
					}
				});			
		
    // округление веса
		EditText editTextRounding = (EditText) findViewById(R.id.preferences_measure_rounding);		
		// A final alias so the anonymous listener can read the field.
		final EditText rounding = editTextRounding;
		editTextRounding.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Done action saves. Text that Float.parseFloat rejects, including empty
				// text, leaves the stored rounding unchanged. Returning false leaves the event
				// unconsumed, so the editor's default Done handling still runs.
				if (actionId==EditorInfo.IME_ACTION_DONE) {
					try {
						Float r = Float.parseFloat(rounding.getText().toString());
						setRoundingValue(Preferences.this, r);
					} catch (Exception e) {
						// ошибка в парсинге числа, игнорим
					}					
				}
				return false;
			}
		});
		
		float r = getRoundingValue(this);
		// Shows the stored rounding step. A value of 0 means getRoundedWeight returns weights
		// unchanged.
		editTextRounding.setText(String.valueOf(StatDBHelper.getNormalFloat(r)));
	}
	
	
	/**
	 * Saves typed rounding even when Done was never pressed, so leaving the screen keeps the edit.
	 * Unparsable text keeps the previous value.
	 */
	@Override
	protected void onPause() {	
		// сохранение округления веса
		EditText rounding = (EditText) findViewById(R.id.preferences_measure_rounding);
		try {
			Float r = Float.parseFloat(rounding.getText().toString());
			setRoundingValue(this, r);
		} catch (Exception e) {
			// ошибка в парсинге числа, игнорим
		}					
		
		super.onPause();
	}
	
	/**
	 * Also re-run by the save-result listener, which re-reads every checkbox value and replaces
	 * every listener in this section.
	 */
	private void initWorkoutSection() {
		// Здесь устанавливаем сохранение результатов для истории
		{
			TextView textViewWhatSave = (TextView) findViewById(R.id.preferences_workout_save_history);
			// The returned value feeds both the label and the dialog's selected index. The two ifs
			// below cover only 0 and 1.
			int saveIndex = getSaveResultSetting(this);
			if (saveIndex==SAVE_MAX_RESULT) {
				textViewWhatSave.setText(R.string.save_max_weight);				
			}
			if (saveIndex==SAVE_LAST_RESULT) {
				textViewWhatSave.setText(R.string.save_last_weight);				
			}			
			textViewWhatSave.setText(textViewWhatSave.getText().toString().toLowerCase());
			attachListToView(textViewWhatSave, new CharSequence[]{getString(R.string.save_max_weight), 
					getString(R.string.save_last_weight)}, 
					saveIndex, new DialogInterface.OnClickListener() {				
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The clicked position is saved as text, so item order must match
							// SAVE_MAX_RESULT and SAVE_LAST_RESULT.
							mPrefs.edit().putString("save-result", String.valueOf(which)).commit();
							initWorkoutSection(); // обновим тексты на экране
					  dialog.dismiss();
						}
					});
		}
		
		// Здесь определяется быстрая очистка ввода
		{
			CheckBox checkClearRepeats = (CheckBox) findViewById(R.id.preferences_workout_clear_after);
			boolean clearRepeats = getClearRepeatInputSetting(this);
			
			// The stored state is applied before the listener is attached, so filling in the box
			// does not write the value straight back.
			checkClearRepeats.setChecked(clearRepeats);
			checkClearRepeats.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// This key and its default in getClearRepeatInputSetting (true) must stay in
					// step. All the checkboxes below follow the same read, set, then listen
					// pattern, each with its own key.
					mPrefs.edit().putBoolean("clear-after-repeat-input", isChecked).commit();
				}
			});
		}
		
		// Здесь определяется, отключать ли экран при тренировке
		{
			CheckBox checkTurnOffDisplay = (CheckBox) findViewById(R.id.preferences_workout_turnoff_display);
			boolean display = getTurnoffDisplayInWorkout(this);
			
			checkTurnOffDisplay.setChecked(display);
			checkTurnOffDisplay.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					mPrefs.edit().putBoolean("turnoff-display-in-workout", isChecked).commit();
				}
			});
		}
		
		// Устанавливается авто-старт таймера
		{
			CheckBox checkAutoStartTimer = (CheckBox) findViewById(R.id.preferences_workout_auto_start_timer);
			boolean autostart = getTimerAutostartBetweenSets(this);

			checkAutoStartTimer.setChecked(autostart);
			checkAutoStartTimer.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					mPrefs.edit().putBoolean("auto-start-timer-after-repeat", isChecked).commit();
				}
			});
		}
		
		// Устанавливается авто-установка предыдущего веса
		{
			CheckBox checkSetPreviousWeight = (CheckBox) findViewById(R.id.preferences_workout_set_weight_from_prev);
			boolean autosetWeight = getAutoWeightFromPrevWorkout(this);

			checkSetPreviousWeight.setChecked(autosetWeight);
			checkSetPreviousWeight.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					mPrefs.edit().putBoolean("auto-weight-from-prev", isChecked).commit();
				}
			});
		}

		// Устанавливается авто-установка веса из последнего выполненного упражнения
		{
			CheckBox suggestLastPerformed = (CheckBox) findViewById(R.id.preferences_workout_suggest_last_performed);
			boolean suggest = getSuggestWeightFromLastExercisePerformed(this);

			suggestLastPerformed.setChecked(suggest);
			suggestLastPerformed.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					mPrefs.edit().putBoolean("suggest-from-last-performed", isChecked).commit();
				}
			});
		}
		
		// Устанавливается показ мотивационного сообщения
		{
			CheckBox showMotivation = (CheckBox) findViewById(R.id.preferences_workout_show_motivation);
			boolean show = getWorkoutShowMotivationHint(this);

			showMotivation.setChecked(show);
			showMotivation.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					mPrefs.edit().putBoolean("workout-show-motivation-hint", isChecked).commit();
				}
			});
		}
		
		// Устанавливается разрешение использования отрицательных значений при вводе веса
		{
			CheckBox allowSubzero = (CheckBox) findViewById(R.id.preferences_workout_allow_subzero);
			boolean allow = getWorkoutAllowNegativeWeight(this);

			allowSubzero.setChecked(allow);
			allowSubzero.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The key name differs from the checkbox meaning, but it is the same key
					// getWorkoutAllowNegativeWeight reads, which is what matters.
					mPrefs.edit().putBoolean("workout-show-allow-subzero", isChecked).commit();
				}
			});
		}
		
		// Устанавливается разрешение использования 3-значных повторов
		{
			CheckBox allow3Digits = (CheckBox) findViewById(R.id.preferences_workout_3repeats);
			boolean allow = getWorkoutAllow3DigitsRepeats(this);

			allow3Digits.setChecked(allow);
			allow3Digits.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					mPrefs.edit().putBoolean("workout-show-3-repeats", isChecked).commit();
				}
			});
		}

		// Устанавливается разрешение использования жестов в тренировке
		{
			CheckBox allowGestures = (CheckBox) findViewById(R.id.preferences_workout_allow_gestures);
			boolean allow = getWorkoutAllowGestures(this);

			allowGestures.setChecked(allow);
			allowGestures.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					mPrefs.edit().putBoolean("workout-allow-gestures", isChecked).commit();
				}
			});
		}

		// Устанавливается показ анимации таймера
		{
			CheckBox showAnimateTime = (CheckBox) findViewById(R.id.preferences_show_animate_timer);
			boolean show = getShowAnimateWorkoutTimer(this);

			showAnimateTime.setChecked(show);
			showAnimateTime.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Goes through the static setter instead of mPrefs, but writes the same
					// "show-animate-workout-timer" key that getShowAnimateWorkoutTimer reads.
					setShowAnimateWorkoutTimer(Preferences.this, isChecked);
				}
			});
		}
	}
	
	private void initHistorySection() {		
		// Устанавливается игнорирование циклов для графика
		{
			CheckBox ignoreCycles = (CheckBox) findViewById(R.id.preferences_history_ignore_cycles);
			boolean ignore = getHistoryIgnoreCycles(this);

			ignoreCycles.setChecked(ignore);
			ignoreCycles.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					mPrefs.edit().putBoolean("history-ignore-cycles", isChecked).commit();
				}
			});
		}
	}
	
	private void initProblemSolvingSection() {		
		// Здесь определяется, отключать ли фон
		{
			CheckBox checkDisableBg = (CheckBox) findViewById(R.id.preferences_tr_disable_bg);
			boolean disableBg = getDisableBgSetting(this);
			
			checkDisableBg.setChecked(disableBg);
			checkDisableBg.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Only the flag is stored. setBackgroundByView reads it the next time a
					// background is applied.
					mPrefs.edit().putBoolean("disable-bg", isChecked).commit();
				}
			});
		}		
	}
	
	public static boolean getShowAnimateWorkoutTimer(Context c) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		// Defaults to true when the key is absent, unlike most of the workout flags.
		return prefs.getBoolean("show-animate-workout-timer", true);
	}
	
	public static void setShowAnimateWorkoutTimer(Context c, boolean b) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		prefs.edit().putBoolean("show-animate-workout-timer", b).commit();
	}
	
	public static int getOrientationSetting(Context c) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		// Stored as text. An empty string is treated as "0", and Integer.parseInt throws on any
		// other non-numeric text.
		String s = prefs.getString("display-orientation", "0");
		if (s.length()==0) s = "0";
		return Integer.parseInt(s);
	}
	
	public static int getSaveResultSetting(Context c) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		// Same parsing as the orientation setting: missing or empty means SAVE_MAX_RESULT.
		String s = prefs.getString("save-result", "0");
		if (s.length()==0) s = "0";
		return Integer.parseInt(s);
	}

	public static boolean getClearRepeatInputSetting(Context c) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		return prefs.getBoolean("clear-after-repeat-input", true);
	}

	public static boolean getTurnoffDisplayInWorkout(Context c) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		return prefs.getBoolean("turnoff-display-in-workout", false);
	}
	
	/**
	 * Resolves the weight unit and returns its localized label. A missing, empty or "0" value
	 * counts as first run: the device language chooses "kg" for "ru" and "lbs" otherwise, and the
	 * choice is committed. Any stored value other than "kg" yields the lbs label. Example: with
	 * nothing stored on a "de" device, "lbs" is saved and the lbs label is returned, prefixed with
	 * a space when appendToBeginning is true so it can follow a number.
	 */
	public static final String getWeightMeasure(Context c, boolean appendToBeginning) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		String s = prefs.getString("weight-unit", "");
		if (s==null || s.length()==0 || s.equals("0")) { // первый запуск, надо установить автоматическую единицу измерения, она будет "кг" для русского языка, и "lbs" для остальных
			Locale l = c.getResources().getConfiguration().locale;
			String lang = l.getLanguage();
			if (lang.equals("ru")) s = "kg"; else s = "lbs";
			prefs.edit().putString("weight-unit", s).commit();
		} 
		
		String s1 = "";
		if (s.equals("kg")) s1 = c.getString(R.string.const_kg);
		else s1 = c.getString(R.string.const_lbs);
		
		return (appendToBeginning ? " " + s1 : s1);
	}

	/**
	 * Same first-run logic and labelling as getWeightMeasure, with "km" versus "mi" under
	 * "distance-unit". Any stored value other than "km" shows the miles label.
	 */
	public static final String getDistanceMeasure(Context c, boolean appendToBeginning) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		String s = prefs.getString("distance-unit", "");
		if (s==null || s.length()==0 || s.equals("0")) { // первый запуск, надо установить автоматическую единицу измерения, она будет "км" для русского языка, и "mi" для остальных
			Locale l = c.getResources().getConfiguration().locale;
			String lang = l.getLanguage();
			if (lang.equals("ru")) s = "km"; else s = "mi";
			prefs.edit().putString("distance-unit", s).commit();
		} 
		
		String s1 = "";
		if (s.equals("km")) s1 = c.getString(R.string.const_km);
		else s1 = c.getString(R.string.const_mi);
		
		return (appendToBeginning ? " " + s1 : s1);
	}


	public static boolean getDisableBgSetting(Context c) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		return prefs.getBoolean("disable-bg", false);
	}
		
	public static boolean getHistoryIgnoreCycles(Context c) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		return prefs.getBoolean("history-ignore-cycles", false);
	}
	
	// Проверка на язык интерфейса
	public static void checkLanguage(Activity activity) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		String language = prefs.getString("lang", "default");
		
		// "default" follows the system's language, not a language applied earlier.
		if (language.equals("default")) language = Resources.getSystem().getConfiguration().locale.getLanguage();
		
	  // Sets both the JVM default locale and the resources of the activity's base context. Only
	  // text loaded from resources after this call uses the new language. Views that were already
	  // inflated keep their text.
	  Locale locale = localeOf(language);
	  Locale.setDefault(locale);
	  Configuration config = new Configuration();
	  config.locale = locale;
	  activity.getBaseContext().getResources().updateConfiguration(config, null);
	}
	
	// вернет код языка
	public static String getLang(Activity a) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
		String language = prefs.getString("lang", "default");
		
		if (language.equals("default")) language = Resources.getSystem().getConfiguration().locale.getLanguage();
		
		return language;		
	}
	
	// A code with a region, such as pt-BR, gives language and country.
	private static Locale localeOf(String language) {
		// Example: "pt-BR" gives Locale("pt", "BR"), and "en" gives Locale("en", ""). Any parts
		// after the second are dropped.
		String[] tag = language.split("-");
		return new Locale(tag[0], tag.length > 1 ? tag[1] : "");
	}
	
	// локализация необходима для производных классов Activity
	public static void localize(Activity activity) {
		try {
			String language = Preferences.getLang(activity);
		  Locale locale = localeOf(language);
		  Locale.setDefault(locale);
		  Configuration config = new Configuration();
		  config.locale = locale;
		  activity.getBaseContext().getResources().updateConfiguration(config, 
				  activity.getBaseContext().getResources().getDisplayMetrics());		
		} catch (Exception e) {
			// not important
		}
	}
	
	public static void applyOrientation(Activity activity) {
		// The setting is read again for the second test. Any value other than 1 or 2, including
		// ORIENTATION_AUTO, falls through to the user-controlled orientation.
		if (getOrientationSetting(activity)==ORIENTATION_VERTICAL) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (getOrientationSetting(activity)==ORIENTATION_HORIZONTAL) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		}				
	}
	
	public static boolean getTimerAutostartBetweenSets(Context c) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		return prefs.getBoolean("auto-start-timer-after-repeat", false);
	}

	public static boolean getAutoWeightFromPrevWorkout(Context c) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		return prefs.getBoolean("auto-weight-from-prev", false);
	}

	public static boolean getSuggestWeightFromLastExercisePerformed(Context c) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		return prefs.getBoolean("suggest-from-last-performed", false);
	}

	public static String getThemeColor(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getString("theme-color", THEME_COLOR_BLACK);
	}

	public static boolean getUseWhiteTheme(Context c) {
		return getThemeColor(c).equals(THEME_COLOR_WHITE);
	}

  public static boolean getWorkoutShowMotivationHint(Context c) {
  	return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("workout-show-motivation-hint", false);
  }	
  
  public static boolean getWorkoutAllowNegativeWeight(Context c) {
  	return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("workout-show-allow-subzero", false);
  }	
  
  public static boolean getWorkoutAllow3DigitsRepeats(Context c) {
  	return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("workout-show-3-repeats", false);
  }	
  
  public static boolean getWorkoutAllowGestures(Context c) {
  	return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("workout-allow-gestures", false);
  }	
  
  public static Float getRoundingValue(Context c) {
  	// A default of 0 switches rounding off in getRoundedWeight.
  	return PreferenceManager.getDefaultSharedPreferences(c).getFloat("weight-rounding", 0);
  }
  
  public static void setRoundingValue(Context c, Float roundingWeight) {
  	PreferenceManager.getDefaultSharedPreferences(c).edit().putFloat("weight-rounding", roundingWeight).commit();
  }
  
  // точка входа для округления веса
	public static Float getRoundedWeight(Context c, Float weight) {
		// The Float is unboxed for the comparison with 0. A zero step returns the weight untouched
		// and also avoids a remainder by zero.
		Float rounding = getRoundingValue(c);
		if (rounding==0) return weight;
		
		// округление
		Float rounded = weight; 
		// Java's float remainder keeps the sign of the weight, so results move toward zero.
		// Example: step 2.5 and weight 23 give remainder 0.5 and result 22.5. Weight -23 gives
		// -0.5 and result -22.5.
		Float remainder = rounded % rounding;
		rounded -= remainder;

		return rounded;
	}


  // устанавливает фон для данного activity
	public static void setBackground(Activity activity, int id) {		
		// A missing view or any exception leaves the background as it is.
		try {
			View background = activity.findViewById(id);
			if (background==null) return;			
			setBackgroundByView(activity, background);
		} catch (Exception e) {
		}
	}
	
	// устанавливает фон для данной вьюхи
	public static void setBackgroundByView(Activity activity, View background) {
		try {
			String theme = Preferences.getThemeColor(activity);
	
			if (theme.equals(Preferences.THEME_COLOR_WHITE)) {
				// белая тема
				if (getDisableBgSetting(activity)) {
					// The resource is cleared before the white color is painted, so the color
					// becomes the only background.
					background.setBackgroundResource(0);
					background.setBackgroundColor(Color.parseColor("#ffffff"));
					setWhiteViewsStyles(activity, background); // модифицируем стили
				} else {
					background.setBackgroundResource(R.drawable.background_white);					
					setWhiteViewsStyles(activity, background); // модифицируем стили
				}
			} // if	
			
			if (theme.equals(Preferences.THEME_COLOR_BLACK)) {
				// черная тема (по умолчанию)
				if (getDisableBgSetting(activity)) {
					background.setBackgroundResource(0);
				} else {
					background.setBackgroundResource(R.drawable.background);
				}
			} // if
		} catch (Exception e) {
			// в дизайне нет какой-то вьюхи
		}				
	} // setBackgroundByView	
	
	// Модифицируем стилизацию в белой теме
	public static void setWhiteViewsStyles(Activity activity, View topView) {
		// Walks the view tree recursively and restyles known widgets for the white theme. Classes
		// are matched exactly with getClass, so a subclass of TextView, Button and so on goes to
		// the else branch. There it is only recursed into, which does nothing unless it is a
		// ViewGroup. The theme is re-checked on every level.
		try {
			if (ViewGroup.class.isInstance(topView)==false) return; // не контейнер вьюх
			if (getThemeColor(activity).equals(THEME_COLOR_WHITE)==false) return; // не белая тема
			
			ViewGroup view = (ViewGroup) topView;
			for (int i=0; i<view.getChildCount(); i++) {
				View v = view.getChildAt(i);
				
				if (v.getClass()==TextView.class) {
					// выбираем все, кроме TextView для заголовка окна и заголовка при показе процесса тренировки
					if ((v.getId()!=R.id.view_caption) 
							&& 
							(v.getId()!=R.id.textExerciseTitle)
							&&
							(v.getId()!=R.id.textExerciseProgress) 
						  && 
						  (v.getId()!=R.id.workout_finish_header)
							) {
								TextView t = (TextView) v;
								// setTextAppearance may replace the size with the style's size.
								// The pixel size is saved first and restored in COMPLEX_UNIT_PX
								// because getTextSize reports pixels.
								float textSize = t.getTextSize();
								t.setTextAppearance(activity, R.style.normal_text_black);
								t.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
								// Only text views that already have a background get the white
								// bevel, so plain labels stay transparent.
								if (v.getBackground()!=null) {
									v.setBackgroundResource(R.drawable.text_bevel_white);				
								}
							}
				} else if (v.getClass()==CheckBox.class) {
					CheckBox c = (CheckBox) v;
					float textSize = c.getTextSize();
					c.setTextAppearance(activity, R.style.normal_text_black);
					c.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);					
				} else if (v.getClass()==RadioButton.class) {
					RadioButton r = (RadioButton) v;
					float textSize = r.getTextSize();
					r.setTextAppearance(activity, R.style.normal_text_black);
					r.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				} else if (v.getClass()==Button.class) {
					Button b = (Button) v;
					b.setBackgroundResource(R.drawable.press_button_white);
					b.setTextColor(Color.parseColor("#000000"));
					// Padding is reset because replacing the background drawable can change the
					// button's padding.
					int pad = StatDBHelper.getDip(activity, 4);
					b.setPadding(pad, pad, pad, pad);
				} else if (v.getClass()==EditText.class) {
					EditText e = (EditText) v;
					e.setBackgroundResource(R.drawable.edittext_white);
					e.setTextColor(Color.parseColor("#000000"));
				} else {
					setWhiteViewsStyles(activity, v);
				}	
				
			} // for 
			
		} catch (Exception e) {
			
		}
	}
	
	
	
	// форматирует вывод времени в зависимости, измерено оно в минутах или секундах
	public static CharSequence getShownTime(Context c, int seconds) {
		if (seconds<60) {
			return String.valueOf(seconds) + " " + c.getString(R.string.sec_short); 
		} else {			
			String s = String.valueOf(seconds);
			int minutes = seconds / 60;
			String sMin = String.format("%02d", minutes);
			String sSec = String.format("%02d", seconds - minutes*60);
			s = sMin+":"+sSec;
			return s;
		}
	}
	
	
	public static void ShowSimpleTextDialog(Activity activity, CharSequence sText) {
		// Shows a full-screen translucent dialog with the given text. Tapping anywhere on its root
		// layout or on the close view dismisses it.
		RelativeLayout dialogSimpleText = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.dialog_simple_info_text, null);
		final Dialog dialog = new Dialog(activity,  android.R.style.Theme_Translucent_NoTitleBar);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    // A fully transparent window background, so only the inflated layout's own drawables are
    // visible.
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00));
    dialog.setContentView(dialogSimpleText);
    
    dialogSimpleText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
    
    // В белой теме оформления 
		if (Preferences.getThemeColor(activity).equals(Preferences.THEME_COLOR_WHITE)) {
			// нужно косметически сделать диалог
			Preferences.setWhiteViewsStyles(activity, dialogSimpleText);
		} else {
			// черная тема
			LinearLayout l = (LinearLayout) dialogSimpleText.findViewById(R.id.dialog_setup_timer_bg);
			// View.setBackground(Drawable) exists only from API 16 (Jelly Bean), so older devices
			// use the deprecated setBackgroundDrawable.
			if (Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN) {
				l.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.dialog_bg_black));
			} else {
				l.setBackground(activity.getResources().getDrawable(R.drawable.dialog_bg_black));
			}
		}

		
    TextView dialogInfoText = (TextView) dialogSimpleText.findViewById(R.id.dialog_simple_info_txt);
    TextView dialogOkBtn = (TextView) dialogSimpleText.findViewById(R.id.dialog_simple_info_close);
    
		dialogInfoText.setText(sText);
    dialogOkBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		// Back press and touches outside the content also close the dialog, in addition to the two
		// click listeners.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		
		dialog.show();
		
	} // ShowSimpleTextDialog	

}
