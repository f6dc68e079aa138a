/*
 * Shows a month calendar as a 49-cell grid: one row of weekday headers, then six rows of day cells
 * with Monday first. mCheckpoints holds the stat rows whose checkpoint timestamp falls in the
 * selected month. Matching day cells are painted green and tagged with the row's _id, and tapping
 * one opens WorkoutDayHistory for that workout. Prev/next buttons and a horizontal swipe change
 * the month through setDate, which reloads the cursor and rebinds the adapter. mCurrent is shared
 * scratch state: getCurrentDateDay sets its day of month, and getView then compares checkpoints
 * against it, so the two must run in that order for each cell.
 */
package com.rk.gymstat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class HistoryCalendar extends Activity
{
	private Context						mContext;
	private TextView					mMonth, mYear;
	private GridView					mGrid;
	private CalendarAdapter				mAdapter;

	private StatDBHelper				mDatabase;
	
	/**
	 * mCurrentSelected always holds day 1 of the shown month. mCurrent is reset to that day in
	 * setDate and then gets its day of month overwritten for each cell.
	 */
	private Date						mCurrent, mCurrentSelected;
	/**
	 * Cell height in pixels, recomputed in onResume.
	 */
	private int							mHeight = 50;
	private boolean						use_white_theme = false;
	/**
	 * Number of blank cells before day 1 in the first week row. For example, a month starting on
	 * Wednesday gives 2.
	 */
	private int							mDateModifier = 0;
	/**
	 * Reopened by setCursor on every month change. It is read in getView, so it must be set before
	 * the adapter draws.
	 */
	private Cursor						mCheckpoints = null;

	//scrolling by swipe
	private boolean						mTouchDown=false;
	private float						mStartTouch=(float)0.0;
	/**
	 * Minimum horizontal swipe distance in pixels. onCreate replaces it with a third of the
	 * display height.
	 */
	private int 						mTouchPixelsCount = 35;
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Preferences.localize(this);
		setContentView(R.layout.history_calendar);
		Preferences.setBackground(this, R.id.background_view);

		String theme = Preferences.getThemeColor(this);
		use_white_theme=theme.equals("white");
	    mContext=this;

	    mCurrent = new Date(System.currentTimeMillis()); // current date
	    mCurrentSelected = new Date(System.currentTimeMillis()); // selected date
	    // Provisional value; setCurrentDate at the end of onCreate recomputes it.
	    mDateModifier = 2;
	    
		mMonth=(TextView)findViewById(R.id.historyCalendar_Month);
		mYear=(TextView)findViewById(R.id.historyCalendar_Year);
		mDatabase=new StatDBHelper(this, "gym_database", null, StatDBHelper.DATABASE_VERSION);

		mMonth.setText(getMonthString(mCurrent.getMonth()));
		setYearLabel();
		// Loads the checkpoints before the adapter is attached, since getView reads them.
		setCursor();
		
		mTouchPixelsCount = getWindowManager().getDefaultDisplay().getHeight() / 3;

		mGrid=(GridView)findViewById(R.id.gridViewCalendar);
		mGrid.setDrawSelectorOnTop(false);
		mGrid.setSelector(R.drawable.edittext_white);
		
	    mAdapter=new CalendarAdapter();
		mGrid.setAdapter(mAdapter);

		mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	    {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				TextView tvDay = (TextView) v.findViewById(R.id.calendar_Text);
				// Only cells tagged with a stat _id, meaning a checkpoint was found for that day,
				// respond to a tap.
				if (tvDay!=null && tvDay.getTag()!=null)
					openCheckpoint((Integer)tvDay.getTag());
			}
	    });
	    
		//handler to catch swipe
		mGrid.setOnTouchListener(new View.OnTouchListener() {

	         // Returns false, so the grid still receives the events for item clicks.
	         public boolean onTouch(View view, MotionEvent motionEvent) {
	        	 if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
	        		 mTouchDown=true;
	        		 mStartTouch = motionEvent.getX();
	        	 } 

	        	 if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
	        		 mTouchDown=false;
	        	 }

	        	 if (motionEvent.getAction() == MotionEvent.ACTION_MOVE && mTouchDown)
	        	 {
	        		 float mCurrentTouch = motionEvent.getX();
	        		 // A positive distance means the finger moved left. For example, with a
	        		 // display 1200 pixels high the threshold is 400, and moving from x=700 to
	        		 // x=250 (450) moves to the next month.
	        		 float fCoord = mStartTouch - mCurrentTouch;
	        		 int nCoord = (int) Math.abs(fCoord);

	        		 if (nCoord > mTouchPixelsCount)
	        		 {
	        			 if (fCoord>0)
	        			 {
	        				 OnNextMonthClick(null);
	        				 // Clearing mTouchDown limits one gesture to one month change until
	        				 // the next ACTION_DOWN.
	        				 mTouchDown = false;
	        				 mStartTouch = motionEvent.getX();
	        			 }
	        			 else
	        			 {
	        				 OnPrevMonthClick(null);
	        				 mTouchDown = false;
	        				 mStartTouch = motionEvent.getX();
	        			 }

	        		 }
	        	 }
	        	 
	        	 return false;
	         }
	    });
		
		setCurrentDate();
	}
	
	private void setCurrentDate()
	{
    	// setDate moves this date to day 1 of the current month, so the label is taken from the
    	// same object.
    	Date date = new Date(System.currentTimeMillis());
    	{
    		setDate(date);
			mMonth.setText(getMonthString(date.getMonth()));
    	}
	}
	
	/**
	 * Looks up the checkpoint timestamp of the stat row, then lists the training days linked to it
	 * through stat_days. One day opens WorkoutDayHistory directly, several show a chooser, and
	 * none just closes both cursors.
	 */
	private void openCheckpoint(int stat_id)
	{
		Cursor cur = mDatabase.getReadableDatabase().query("stat", new String[]{"checkpoint"}, "_id=?", new String[]{(String.valueOf(stat_id))}, null, null, null);
		if (!cur.moveToFirst())
		{
			cur.close();
			return;
		}
		long checkpoint = Db.getLong(cur, "checkpoint");
		
		Cursor stat_days;
		// When cycles are not ignored, only days of the current cycle are listed, read from the
		// "gym-book" preferences with 1 as the default id.
		if (Preferences.getHistoryIgnoreCycles(this))
		{
			stat_days = mDatabase.getReadableDatabase().rawQuery("select day_id, td.title, td.order_index from stat_days sd inner join training_days td on td._id=day_id where (stat_id=?) order by sd._id", 
					new String[]{String.valueOf(stat_id)});		
		} 
		else
		{
			SharedPreferences sPrefs = getSharedPreferences("gym-book", MODE_PRIVATE);
			int cycle_id = sPrefs.getInt("current-cycle-id", 1);
			stat_days = mDatabase.getReadableDatabase().rawQuery("select day_id, td.title, td.order_index from stat_days sd inner join training_days td on td._id=day_id where (stat_id=?) and (td.cycle_id=?) order by sd._id", 
					new String[]{String.valueOf(stat_id), String.valueOf(cycle_id)});		
		}
		if (stat_days.moveToFirst())
		{
			if (stat_days.getCount()==1)
			{
				int day_id = stat_days.getInt(stat_days.getColumnIndex("day_id"));
				Intent intent = new Intent(mContext, WorkoutDayHistory.class);
				intent.putExtra("CHECKPOINT", checkpoint);
				intent.putExtra("STAT_ID", stat_id);
				intent.putExtra("DAY_ID", day_id);
				intent.putExtra("HISTORY_POSITION", -1);
				startActivity(intent);
				
				cur.close();
				stat_days.close();
				return;
			} 
			else
			if (stat_days.getCount()>1)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
				
				builder.setTitle(getString(R.string.select_training_day));
				
				ArrayList<String> items = new ArrayList<String>();
				stat_days.moveToFirst();
				while (!stat_days.isAfterLast())
				{
					String title = Db.getString(stat_days, "title");
					int order_index=Db.getInt(stat_days, "order_index");
					// order_index is zero-based, so order_index 0 is shown as day 1.
					items.add(getString(R.string.day) + " "+String.valueOf(order_index+1) + ": " + title);
					
					stat_days.moveToNext();
				}
				builder.setItems(items.toArray(new CharSequence[items.size()]), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						// The items were built in cursor order, so the tapped index is also the
						// cursor position.
						if (stat_days.moveToPosition(which))
						{
							int day_id = stat_days.getInt(stat_days.getColumnIndex("day_id"));
							Intent intent = new Intent(mContext, WorkoutDayHistory.class);
							intent.putExtra("CHECKPOINT", checkpoint);
							intent.putExtra("STAT_ID", stat_id);
							intent.putExtra("DAY_ID", day_id);
							intent.putExtra("HISTORY_POSITION", -1);
							startActivity(intent);
							
							cur.close();
							stat_days.close();
							return;
						}
						
					}
				});
				
				builder.show();
				return;
			}
		}
		cur.close();
		stat_days.close();
	}
	
	/**
	 * Selects the stat rows whose checkpoint lies between day 1 and the last day of the shown
	 * month, both at local midnight. For December, month 12 normalises to January of the next
	 * year, and stepping back a day gives 31 December.
	 */
	private void setCursor()
	{
		Date date1 = new Date(mCurrentSelected.getYear(), mCurrentSelected.getMonth(), 1); 
		Date date2 = new Date(mCurrentSelected.getYear(), mCurrentSelected.getMonth()+1, 1);
		date2.setDate(date2.getDate()-1);
		// Closes the previous month's cursor before replacing it.
		if (mCheckpoints != null)
			mCheckpoints.close();
		mCheckpoints = mDatabase.getReadableDatabase().query("stat", new String []{BaseColumns._ID, "checkpoint"}, "checkpoint>="+String.valueOf(date1.getTime()) + " and checkpoint<="+String.valueOf(date2.getTime()), null, null, null, null);
	}
	
	@Override
	protected void onDestroy()
	{
		mCheckpoints.close();
		mDatabase.close();
		super.onDestroy();
	}
	
    @Override
    protected void onResume()
    {
    	// Cell height is a seventh of the smaller screen side. For example, a 720x1280 display
    	// gives 102.
    	mHeight = getWindow().getWindowManager().getDefaultDisplay().getWidth();
    	int nHeight = getWindow().getWindowManager().getDefaultDisplay().getHeight();
    	if (nHeight < mHeight) 
    	{
    		mHeight = nHeight;
    	}
    	mHeight = mHeight / 7;
    	
    	super.onResume();
    }
	
	private void setDate(Date date)
	{ 
    	// Works on day 1, so that the weekday offset and mCurrentSelected both refer to the first
    	// of the month.
    	date.setDate(1);
		mCurrentSelected.setTime(date.getTime());
       	
		setCursor();
		
    	// Detaching and reattaching the adapter makes the grid rebuild every cell from the new
    	// month's state.
    	mGrid.setAdapter(null);
    	
    	// getDay is 0 for Sunday, so subtracting 1 makes Monday 0. Sunday gives -1, which wraps to
    	// 6 blank cells.
    	mDateModifier = date.getDay()-1;
    	if (mDateModifier < 0) mDateModifier = mDateModifier+7;

    	mCurrent.setTime(date.getTime());
    	setYearLabel();
    	
    	mGrid.setAdapter(mAdapter);
	}
	
	public void OnPrevMonthClick(View v)
	{
		// mCurrentSelected is always on day 1, so setMonth below cannot roll over into a later
		// month. January wraps to December of the previous year.
		Date date = new Date(mCurrentSelected.getTime());

		int nMonth = date.getMonth()-1;
		if (nMonth < 0)
		{
			date.setYear(date.getYear()-1);
			nMonth = 11;
		}
		date.setMonth(nMonth);
		setDate(date);

		mMonth.setText(getMonthString(date.getMonth()));
	}

	public void OnNextMonthClick(View v)
	{
		Date date = new Date(mCurrentSelected.getTime());
		
		// December wraps to January of the next year.
		int nMonth = date.getMonth()+1;
		if (nMonth > 11)
		{
			date.setYear(date.getYear()+1);
			nMonth = 0;
		}
		date.setMonth(nMonth);
		setDate(date);
		mMonth.setText(getMonthString(date.getMonth()));
	}

	public void OnSetCurrentDate(View v)
	{
		setCurrentDate();
	}

	/**
	 * Maps a zero-based month to its resource name. Any value outside 0..11 returns an empty
	 * string.
	 */
	private String getMonthString(int month)
	{
		String ret = "";

		switch (month)
		{
			case 0:
				ret = getString(R.string.month_full_1);
				break;
			case 1:
				ret = getString(R.string.month_full_2);
				break;
			case 2:
				ret = getString(R.string.month_full_3);
				break;
			case 3:
				ret = getString(R.string.month_full_4);
				break;
			case 4:
				ret = getString(R.string.month_full_5);
				break;
			case 5:
				ret = getString(R.string.month_full_6);
				break;
			case 6:
				ret = getString(R.string.month_full_7);
				break;
			case 7:
				ret = getString(R.string.month_full_8);
				break;
			case 8:
				ret = getString(R.string.month_full_9);
				break;
			case 9:
				ret = getString(R.string.month_full_10);
				break;
			case 10:
				ret = getString(R.string.month_full_11);
				break;
			case 11:
				ret = getString(R.string.month_full_12);
				break;
		}
		
		return ret;
	}

	private void setYearLabel()
	{
		// Date.getYear counts years from 1900.
		int year = mCurrent.getYear()+1900;
		mYear.setText(String.valueOf(year));
	}
	
	private class CalendarAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			// Seven header cells plus six week rows of seven.
			return 6*7+7;
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			LinearLayout v = null;
			if (convertView==null)
			{
				v = (LinearLayout) LinearLayout.inflate(mContext, R.layout.calendar_cell, null);
				if (use_white_theme)
				{
					TextView tv = (TextView) v.findViewById(R.id.calendar_Text);
					tv.setTextAppearance(HistoryCalendar.this, R.style.normal_text_black);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
					tv.setShadowLayer(0, 0, 0, 0);      		
				}
			} else
			{
				v = (LinearLayout) convertView;
			}
			

			boolean is_weekend = false;
			View rightView = v.findViewById(R.id.calendar_rightline);
			View bottomView = v.findViewById(R.id.calendar_bottomline);
			// iPos is 1-based, so multiples of 7 form the last column. That column loses its right
			// divider and is drawn in red.
			int iPos = position+1;
			if (iPos%7==0)
			{
				rightView.setVisibility(View.INVISIBLE);
				is_weekend = true;
			} else
			{
				rightView.setVisibility(View.VISIBLE);			
			} 
			
			// Positions 43 to 49 are the bottom row, which gets no bottom divider.
			if (iPos>42)
			{
				bottomView.setVisibility(View.INVISIBLE);
			} else
			{
				bottomView.setVisibility(View.VISIBLE);			
			}

			TextView tv = (TextView) v.findViewById(R.id.calendar_Text);
			
			LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, mHeight);
			vp.weight = 1;
			tv.setLayoutParams(vp);

			
			String day_text="";
			if (position < 7)
			{
				day_text=getDayOfTheWeekTitle(iPos);
			} 
			else 
			{
				day_text=getCurrentDateDay(iPos);
			}
			
			if (use_white_theme)
			{
				tv.setTextAppearance(HistoryCalendar.this, R.style.normal_text_black);
				if (is_weekend)
					tv.setTextColor(Color.parseColor("#FF0000"));
			} 
			else
			{
				tv.setTextAppearance(HistoryCalendar.this, R.style.normal_text);
				if (is_weekend)
					tv.setTextColor(Color.parseColor("#FF0000"));
			}
			// Views are recycled, so the tag and background from a previous day are cleared first.
			tv.setTag(null);
			tv.setBackgroundColor(Color.parseColor("#00000000"));
			// getCurrentDateDay has just set mCurrent to this cell's day, so each checkpoint is
			// compared with it. If several rows match, the tag holds the _id of the last one.
			if (position>=7 && day_text.length() > 0)
			{
				if (mCheckpoints.moveToFirst())
					while(!mCheckpoints.isAfterLast())
					{
						long checkpoint = Db.getLong(mCheckpoints, "checkpoint");
						Date check = new Date(checkpoint);
						if (check.getYear()==mCurrent.getYear() && check.getMonth()==mCurrent.getMonth() && check.getDate()==mCurrent.getDate())
						{
							tv.setBackgroundColor(Color.parseColor("#a000FF00"));
							tv.setTag(Db.getInt(mCheckpoints, BaseColumns._ID));
						}
						mCheckpoints.moveToNext();
					}
			}
			
			tv.setText(day_text);
			return v;
		}
				
		/**
		 * Maps column 1..7 to the short weekday title; any other value gives an empty string.
		 */
		private String getDayOfTheWeekTitle(int nDayOfTheWeek)
		{
			String ret="";
			
			switch (nDayOfTheWeek)
			{
				case 1:
					ret=getString(R.string.day_title_short_1);
					break;
				case 2:
					ret=getString(R.string.day_title_short_2);
					break;
				case 3:
					ret=getString(R.string.day_title_short_3);
					break;
				case 4:
					ret=getString(R.string.day_title_short_4);
					break;
				case 5:
					ret=getString(R.string.day_title_short_5);
					break;
				case 6:
					ret=getString(R.string.day_title_short_6);
					break;
				case 7:
					ret=getString(R.string.day_title_short_7);
					break;
			}

			return ret;
		}

		private String getCurrentDateDay(int nPosition)
		{
			String ret="";
		
			// For example, with modifier 2, iPos 10 gives day 1, and any position at or before the
			// offset gives a blank cell.
			int dayNum = nPosition-mDateModifier-7;
			if (dayNum <= 0) return "";

			// Setting a day past the month's length rolls mCurrent into the next month, which is
			// why it is reset to day 1 when dayNum is out of range.
			mCurrent.setDate(dayNum);
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(mCurrentSelected.getTime());
			int nActualMaximum = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
			if (dayNum > nActualMaximum)
			{
				mCurrent.setTime(mCurrentSelected.getTime());
				return "";
			}
			
			// Checks that the weekday matches the column: nPosition mod 7 is 1 for Monday through
			// 6 for Saturday and 0 for Sunday, the same numbering getDay uses. For example, iPos
			// 10 gives 3, Wednesday.
			int iDay = mCurrent.getDay();
			
			while (nPosition>=7) nPosition=nPosition-7;
			if (iDay==nPosition)
			{
				ret=String.valueOf(dayNum);
			}
			return ret;
		}
	}	
}
