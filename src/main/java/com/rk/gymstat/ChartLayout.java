/*
 * Draws a scrollable line chart of weight over time, for one exercise's results or for body
 * weight, with body-fat percentage as a second series. init reads the rows from SQLite into
 * date-keyed maps and finds the value range, the smallest day gap and the date span; in monthly
 * mode it replaces the entries with per-month averages. It then sets the view's width from these
 * figures. The drawing code and the inner axis view read the same shared fields and draw only the
 * background until init has set mInitialized.
 */
package com.rk.gymstat;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ChartLayout extends View {
	private Cursor mItems = null;
	public int mWidth = 0;
	private Context mContext;	
	private int mInterval=0; //0-days, 1-months
	/**
	 * Inclusive span in days from the first to the last stored entry; in monthly mode it becomes
	 * the number of months.
	 */
	private long mDaysLength=0;
	/**
	 * Smallest gap in days between consecutive stored entries, so the densest pair of points sits
	 * one mDayWidth apart; being static, it is shared by every instance.
	 */
	private static int mDayStep=1;
	/**
	 * Value range padded by 10 with the minimum rounded down to a multiple of 10; LeftAxis reads
	 * the same pair to label its ticks.
	 */
	private int mMaxY=0,  mMinY=0;
	private int mMaxY2=100,  mMinY2=0;
	/**
	 * Date-to-weight and date-to-body_fat maps; the second holds 0 when the query has no body_fat
	 * column.
	 */
	private HashMap<Date, Integer> mValues=null, mValues2=null;
	private Date startDate;
	/**
	 * Keys of mValues sorted ascending; every draw loop walks this list, so it must be rebuilt
	 * whenever the map keys change.
	 */
	private List orderedDates=null;	
	private boolean mInitialized;
	private String mMeasTitle="";
	private int mExerciseId=0;//>0 - exercise, -1 - body, -2 body fat
	private StatDBHelper dbHelper;
	private BodyDBHelper mBodyDbHelper=null;
	LeftAxis mLeftAxis;
	/**
	 * Pixel width of one step of mDayStep days, measured from a sample date label.
	 */
	private static int mDayWidth=5;
	private LinearLayout mAxisYLayout;
	public ChartLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mInitialized=false;
		mContext=context;		
		dbHelper = new StatDBHelper(mContext, "gym_database", null, StatDBHelper.DATABASE_VERSION);
		mLeftAxis=new LeftAxis(context);		
	}
	
	/**
	 * 
	 * @param exerId - >0 - exercise, -1 - body, -2 - body fat
	 * @param measTitle - measurement description
	 * @param interval - 0-days, 1-months
	 * @param axisY - vertical axis layout
	 */
	@SuppressWarnings("unchecked")
	public void init( int exerId,  String measTitle, int interval, LinearLayout axisY) {
		mInterval=interval;
		mAxisYLayout=axisY;		
		mExerciseId=exerId;
		// Adds the axis only into an empty container, so calling init again does not add it twice.
		if (mAxisYLayout.getChildCount()==0)
			mAxisYLayout.addView(mLeftAxis);
		mInitialized=false;		
		mMeasTitle=measTitle;
		// A title longer than three characters shrinks to its first letter and a dot, e.g.
		// "pounds" becomes "p.".
		if (mMeasTitle.length()>3)
			mMeasTitle=mMeasTitle.charAt(0)+".";
		
		// The previous chart's rows were copied out, so its cursor and body helper are released.
		if (mItems!=null) mItems.close();
		if (mBodyDbHelper!=null) mBodyDbHelper.close();
		String query="";
		if (exerId>0) {
			query="select * from stat s"+ 
			" inner join results r on r.stat_id=s._id where r.excer_id="+String.valueOf(exerId)+" order by s.checkpoint";
			mItems=dbHelper.getReadableDatabase().rawQuery(query, null); 
		} else {
			// Both body queries read weight; only the -2 query also reads body_fat.
			if (exerId==-1)
				query="select _id, checkpoint, weight from body_stats order by checkpoint";
			else if (exerId==-2)
				query="select _id, checkpoint, weight, body_fat from body_stats order by checkpoint";
			mBodyDbHelper=new BodyDBHelper(mContext, "body_stats", 
					null, BodyDBHelper.DB_VERSION);
			mItems=mBodyDbHelper.getReadableDatabase().rawQuery(query, null);
		}
		// The root view must contain textViewMax, which is reset before any rows are read.
		TextView tvMax=(TextView)this.getRootView().findViewById(R.id.textViewMax);
		tvMax.setText("Max: 0");
		// With no rows, mInitialized stays false from above, so drawing shows only the background.
		if (mItems.getCount()<=0) {			
			invalidate();			
			return;
		}
		mItems.moveToFirst();
		Date date=new Date(mItems.getLong(mItems.getColumnIndex("checkpoint")));
		Date dateMax=new Date(date.getTime());
		mMaxY=mItems.getInt(mItems.getColumnIndex("weight"));
		// -1 marks the minimum as not yet seeded.
		mMinY=-1;
		mValues=new HashMap<Date, Integer>();
		mValues2=new HashMap<Date, Integer>();		
		int minGap=0,k, weight=0;
		Date dNew=new Date(), dPrev=new Date();
		long prevDayShift=0;
		boolean mMinMaxChanged=false;
		for (int i = 0; i < mItems.getCount(); i++) {
			dNew=new Date(date.getTime());
			dNew.setTime(mItems.getLong(mItems.getColumnIndex("checkpoint")));
			// prevDayShift becomes nonzero only after the first stored entry, so gaps are measured
			// between stored entries; e.g. entries on the 1st, 4th and 6th give gaps 3 and 2 and
			// minGap 2.
			if (prevDayShift!=0) {
				//gap in days from the previous stored entry
				long days=getDaysBetween(dNew, dPrev);
				// 0 means unset, so a same-day gap of 0 leaves it looking unset and the next gap
				// seeds it again.
				if (minGap==0) minGap=(int)days;
				if (days<minGap) minGap=(int)days; 
			}
			// weight still holds the previous row's value here, so seeding lags one row; with a
			// single entry mMinY stays -1 and is set to 0 after the loop.
			if (mMinY==-1 && weight!=0)
				mMinY=weight;
			weight=mItems.getInt(mItems.getColumnIndex("weight"));
			// When a zero row is the current start date and nothing has been stored yet, the start
			// moves to the next row's checkpoint.
			if (weight==0) { //empty entry is skipped
				mItems.moveToNext();
				if (mItems.isAfterLast())
					;//no more entries
				else
					if (!mMinMaxChanged && dNew.compareTo(date)==0) {//update start date
						date=new Date(mItems.getLong(mItems.getColumnIndex("checkpoint")));
						date.setTime(mItems.getLong(mItems.getColumnIndex("checkpoint")));
						mMinMaxChanged=true;
					}
			} else {
				// Keeps date as the earliest and dateMax as the latest stored checkpoint.
				if (date.compareTo(dNew)>0) {
					date.setTime(dNew.getTime());
					mMinMaxChanged=true;
				}
				if (dateMax.compareTo(dNew)<0) {
					dateMax.setTime(dNew.getTime());					
				}
				if (weight>mMaxY) mMaxY=weight;
				if (weight<mMinY) mMinY=weight;

				dNew.setYear(dNew.getYear());
				// dNew is a new object on each pass, so every key is distinct; two rows with the
				// same timestamp collapse into one key, and the later row wins.
				mValues.put(dNew, weight);
				k=0;
				// When the body_fat column is absent, the lookup fails and k stays 0.
				try {k=mItems.getInt(mItems.getColumnIndex("body_fat"));} catch(Exception ex){}
				mValues2.put(dNew, k);
				prevDayShift=dNew.getTime();
				// Cloned so the next pass's dNew does not share an object with dPrev.
				dPrev=(Date)dNew.clone();				
				mItems.moveToNext();
			}
		}
		if (mMinY==-1) mMinY=0;		
		// This is 0 when fewer than two entries were stored; the check before the width
		// calculation raises it to 1.
		mDayStep=minGap;
		// If every row had weight 0, nothing is stored and the view stays uninitialized.
		if (mValues.size()==0) {
			invalidate();
			return;
		}
		tvMax.setText("Max: "+String.valueOf(mMaxY));
		// Example: weights 62 to 85 give mMaxY 95 and mMinY 52, then k is 2 and mMinY becomes 50.
		mMaxY+=10;mMinY-=10;k=mMinY%10;if (k!=0) mMinY-=k;
		date.setYear(date.getYear());
		dateMax.setYear(dateMax.getYear());
		// startDate is the origin that dateToX measures day offsets from.
		startDate=new Date(date.getTime());		
		if (1==1) {
			Paint pt=new Paint();
			pt.setTextSize(getDip(12));
			Rect rec=new Rect();
			// The column width comes from the bounds of a sample "dd mmm" label at 12sp.
			pt.getTextBounds("dd mmm", 0, 6, rec);
			mDayWidth=getDip(rec.width())+getDip(2);
		}
		
		k=getDaysBetween(date, dateMax);
		// date is not later than dateMax, so the difference is zero or negative; e.g. 1 to 10
		// March gives -9, then 9, then 10 days inclusive.
		mDaysLength=k<0?(k*-1):k;mDaysLength+=1;if (mDaysLength<0) mDaysLength*=-1;
		
		if (mDayStep<=0) mDayStep=1;
		// Example: a span of 10 with step 2 and column width 50 gives 5 columns, 250 pixels plus a
		// 120-unit margin.
		mWidth=(int)(mDaysLength/mDayStep*mDayWidth)+getDip(70+50);
		
		orderedDates = new ArrayList(mValues.keySet());
		Collections.sort(orderedDates,new Comparator() {
			public int compare(Object d1, Object d2) {
				return((Date)d1).compareTo((Date)d2);
			}
		});
		
		// Each date is removed as it is read. When the month changes, the current Date object is
		// reset to day 1 of the finished month and keyed to that month's truncated average.
		// Example: 3 Jan 60, 20 Jan 62, 5 Feb 64 give 1 Jan 61 and 1 Feb 64, so mDaysLength is 2.
		if (mInterval==1) {
			mDayStep=1;
			Date dtPrev=new Date();
			mDaysLength=0;
			int month=-1, year=-1,yearCur,monthCur;
			int sum=0, sum2=0;
			int cnt=0;
			for(Date dt:(List<Date>)orderedDates) {
				dtPrev.setTime(dt.getTime());
				Integer wei=mValues.get(dt);
				Integer fat=mValues2.get(dt);
				if (month==-1) month=dt.getMonth();
				if (year==-1) year=dt.getYear();
				monthCur=dt.getMonth();
				yearCur=dt.getYear();
				mValues.remove(dt);
				mValues2.remove(dt);
				if (monthCur!=month || year!=yearCur) {
					k=sum/cnt;					
					dt.setDate(1);dt.setMonth(month);dt.setYear(year);
					mValues.put(dt, k);
					k=sum2/cnt;
					mValues2.put(dt, k);
					mDaysLength+=1;
					year=yearCur;month=monthCur;
					sum=0;sum2=0;cnt=0;
				}				
				sum+=wei;
				sum2+=fat;
				cnt++;
			}
			// The last month never sees a change of month, so it is stored after the loop using
			// the copy kept in dtPrev.
			if (cnt>0) {
				k=sum/cnt;
				dtPrev.setDate(1);dtPrev.setMonth(month);dtPrev.setYear(year);
				mValues.put(dtPrev, k);
				k=sum2/cnt;
				mValues2.put(dtPrev, k);
				mDaysLength+=1;				
			}
			
			// Rebuilt because the monthly keys replaced every daily key.
			orderedDates = new ArrayList(mValues.keySet());
			Collections.sort(orderedDates,new Comparator() {
				public int compare(Object d1, Object d2) {
					return((Date)d1).compareTo((Date)d2);
				}
			});
			
			// Monthly width is one column per month plus one, without the margin; onMeasure still
			// widens it to the screen.
			mWidth=(int)((mDaysLength+1)/mDayStep*mDayWidth);
		}

		
		
		mInitialized=true;
		// The view must already have layout params; only the width is changed.
		ViewGroup.LayoutParams params=this.getLayoutParams();
		params.width=mWidth;
		this.setLayoutParams(params);				
		this.setMeasuredDimension(MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.EXACTLY), this.getMeasuredHeight());
		invalidate();		
	}
	
	public static long daysBetween(Date d1, Date d2){
        // One hour is added before the integer division so that a 23-hour day still counts as one:
        // (23+1)h/24h = 1.
        return ((d2.getTime() - d1.getTime() + 1000*60*60) / (1000*60*60*24));
    }
	
	@Override
	protected void dispatchDraw(Canvas canvas) {				
		// The weight series is drawn first and the fat series is drawn over it.
		paintChart(canvas, mValues);
		if (mExerciseId==-2) {
			paintChart2(canvas, mValues2);
		}		
		super.dispatchDraw(canvas);
	}
	
	private void paintChart(Canvas canvas, HashMap<Date, Integer> list) {				
		Paint paintAxis = new Paint();Paint paintPoints=new Paint();Paint paintLines=new Paint();Paint paintKr=new Paint();
		int sizeY=this.getMeasuredHeight(), sizeX=this.getMeasuredWidth();
		paintAxis.setAntiAlias(true);paintPoints.setAntiAlias(true);paintLines.setAntiAlias(true);
		paintLines.setDither(false);
		paintKr.setAntiAlias(false);
		int clBackground=Color.parseColor("#ECF3F3");
		int clLines=Color.argb(255, 0, 100, 150);
		int clPoints=Color.argb(255, 0, 110, 160);
		int clAxis=Color.argb(255, 25, 25, 25);
		int clVAxis=Color.argb(255, 200,200,200);
		paintAxis.setColor(clBackground);
		paintKr.setStrokeWidth(1);paintKr.setColor(clVAxis);
		RectF rect=new RectF();
		rect.set(0,0,sizeX,sizeY);
		// The background is filled before the init check, so an uninitialized chart is blank.
		canvas.drawRect(rect, paintAxis);		
		
		if (!mInitialized)
			return;		
		int top=getDip(20);
		int right=sizeX-getDip(10);
		int bottom=sizeY-getDip(40);		
		// Pixels per 10 units; e.g. 300 pixels of plot height with a range of 45 gives 300/4 = 75.
		int step=(bottom-top)/((mMaxY-mMinY)/10);
		paintAxis.setColor(clAxis);
		paintAxis.setStrokeWidth(getDip(1));
		canvas.drawLine(0-getDip(1), bottom, right, bottom, paintAxis);//X-axis
		paintAxis.setTextSize(getDip(12));
		int y=mMinY;
		for(int j=bottom-step;j>=top;j-=step) {
			canvas.drawLine(0+getDip(1), j, right, j, paintKr);
		}
		List points=new ArrayList<Point>();
		
		paintPoints.setColor(clPoints);
		paintLines.setColor(clLines);
		paintAxis.setStrokeWidth(getDip(1));
		Calendar cal=Calendar.getInstance();
		String smonth,sday,sx;
		int day,year,weight,x=0;
		int cnt=0;
		for(Date dt:(List<Date>)orderedDates) {
			weight=list.get(dt);
			// Day mode places each point by its day offset; month mode places points one column
			// apart by index, after a 70-unit margin.
			if (mInterval==0)
				x=dateToX(dt);
			else
			if (mInterval==1)
				x=mDayWidth*cnt+getDip(70);
			y=bottom-weightToY(step, weight);
			canvas.drawText(String.valueOf(weight), x-getDip(3), y+getDip(15), paintAxis);
			canvas.drawCircle(x, y, getDip(3), paintPoints);
			points.add(new Point(x, y));			
			cal.setTimeInMillis(dt.getTime());
			// A single-digit day is padded with a space so its label lines up with two-digit days.
			day=cal.get(Calendar.DATE);sday=String.valueOf(day);if (sday.length()<2) sday=" "+sday;			
			smonth=getMonthShort(cal.get(Calendar.MONTH));
			if (mInterval!=1)
				canvas.drawText(sday+" "+smonth, x-getDip(19), bottom+getDip(18), paintAxis);
			else
				canvas.drawText("  "+smonth, x-getDip(19), bottom+getDip(18), paintAxis);
			// The year is printed under a label only when it is not the current year.
			if (Calendar.getInstance().get(Calendar.YEAR)!=cal.get(Calendar.YEAR)) {
				year=cal.get(Calendar.YEAR);sx=String.valueOf(year);
				canvas.drawText(""+sx, x-getDip(14), bottom+getDip(32), paintAxis);
			}
			canvas.drawLine(x, bottom, x, bottom+getDip(3), paintAxis);			
			cnt++;
		}		

		paintLines.setStrokeWidth(getDip(2));
		Iterator tt=points.iterator();
		// mInitialized is true only when init stored at least one value, so a first point exists.
		Point pointPrev=(Point)tt.next();
		Point pointNext;
		while(tt.hasNext()) {
			pointNext=(Point)tt.next();
			canvas.drawLine(pointPrev.x, pointPrev.y, pointNext.x, pointNext.y, paintLines);
			pointPrev=pointNext;
		}
	}	
	
	/**
	 * Draws body fat on a fixed 0 to 100 scale at the same x positions as the weight series,
	 * without clearing the background.
	 */
	private void paintChart2(Canvas canvas, HashMap<Date, Integer> list) {				
		Paint paintAxis = new Paint();Paint paintPoints=new Paint();Paint paintLines=new Paint();Paint paintKr=new Paint();
		int sizeY=this.getMeasuredHeight(), sizeX=this.getMeasuredWidth();
		paintAxis.setAntiAlias(true);paintPoints.setAntiAlias(true);paintLines.setAntiAlias(true);
		paintLines.setDither(false);
		paintKr.setAntiAlias(false);
		int clBackground=Color.parseColor("#ECF3F3");
		int clLines=Color.parseColor("#ff8040");
		int clPoints=Color.parseColor("#ff8040");
		int clAxis=Color.argb(255, 25, 25, 25);
		int clVAxis=Color.argb(255, 200,200,200);
		paintAxis.setColor(clBackground);
		paintKr.setStrokeWidth(1);paintKr.setColor(clVAxis);
		RectF rect=new RectF();
		rect.set(0,0,sizeX,sizeY);
		
		if (!mInitialized)
			return;		
		int top=getDip(20);
		int right=getDip(10);
		int bottom=sizeY-getDip(40);		
		int h=bottom-top;
		int step=h/((top-bottom)/10);
		paintAxis.setTextSize(getDip(12));
		paintAxis.setColor(Color.parseColor("#000000"));
		List points=new ArrayList<Point>();
		
		paintPoints.setColor(clPoints);
		paintLines.setColor(clLines);
		paintAxis.setStrokeWidth(getDip(1));
		Calendar cal=Calendar.getInstance();		
		int fat, x=0,y, cnt=0;
		for(Date dt:(List<Date>)orderedDates) {
			fat=list.get(dt);
			if (mInterval==0)
				x=dateToX(dt);
			else
			if (mInterval==1)
				x=mDayWidth*cnt+getDip(70);
			
			// Example at density 1: a plot height of 300 and fat 20 give 20*300/104 = 57, so the
			// point sits 57+17 pixels above the baseline.
			y=(bottom-fat*h/(100+getDip(4)))-getDip(17);
			canvas.drawText(String.valueOf(fat+"%"), x-getDip(3), y+getDip(15), paintAxis);
			canvas.drawCircle(x, y, getDip(3), paintPoints);
		
			points.add(new Point(x, y));			
			cnt++;
		}		

		paintLines.setStrokeWidth(getDip(2));
		Iterator tt=points.iterator();
		Point pointPrev=(Point)tt.next();
		Point pointNext;
		while(tt.hasNext()) {
			pointNext=(Point)tt.next();
			canvas.drawLine(pointPrev.x, pointPrev.y, pointNext.x, pointNext.y, paintLines);
			pointPrev=pointNext;
		}
	}
	
	/**
	 * Draws the Y labels in the separate axis container, using the outer view's range, title and
	 * mInitialized. It uses paintChart's top, bottom and step formulas, so its ticks match the
	 * grid lines when both views have the same height.
	 */
	public class LeftAxis extends View {
		private Context mContext;
		
		public LeftAxis(Context context) {
			super(context);			
		}
		@Override
		public void onDraw(Canvas canvas) {
			Paint paintAxis = new Paint();Paint paintPoints=new Paint();Paint paintLines=new Paint();Paint paintKr=new Paint();
			int sizeY=this.getMeasuredHeight(),sizeX=this.getMeasuredWidth();
			paintAxis.setAntiAlias(true);paintPoints.setAntiAlias(true);paintLines.setAntiAlias(true);
			paintLines.setDither(false);
			paintKr.setAntiAlias(false);
			int clBackground=Color.parseColor("#ECF3F3");
			int clAxis=Color.argb(255, 25, 25, 25);
			int clPoints=Color.argb(255, 0, 100, 150);
			int clLines=Color.argb(255, 0, 110, 160);
			int clVAxis=Color.argb(255, 200,200,200);
			paintAxis.setColor(clBackground);
			paintKr.setStrokeWidth(1);paintKr.setColor(clVAxis);
			RectF rect=new RectF();
			rect.set(0,0,sizeX,sizeY);
			canvas.drawRect(rect, paintAxis);		
			
			if (!mInitialized)
				return;		
			int top=getDip(20);
			int right=getDip(52);
			int bottom=sizeY-getDip(40);		
			int step=(bottom-top)/((mMaxY-mMinY)/10);
			paintAxis.setColor(clAxis);
			paintAxis.setStrokeWidth(getDip(1));
			canvas.drawLine(right-getDip(1), bottom, right+getDip(3), bottom, paintAxis);//X-axis
			paintAxis.setTextSize(getDip(12));
			//vertical axis
			canvas.drawLine(right-getDip(1), top-getDip(1), right-getDip(1), bottom-getDip(0), paintAxis);
			
			// Labels start at mMinY+10 because the first tick is one step above the baseline; e.g.
			// mMinY 50 and title "kg" give "60 kg", "70 kg" and so on, with three-character titles
			// pushed further left.
			int y=mMinY+10, dif=mMeasTitle.length()==3?50:44;String s;
			for(int j=bottom-step;j>=top;j-=step) {
				canvas.drawLine(right-getDip(1), j, right-getDip(3), j, paintAxis);
				s=String.valueOf(y)+" "+mMeasTitle;
				canvas.drawText(s, right-getDip(dif), j+getDip(3), paintAxis);
				y+=10;				
			}
		}
	}
	
	private int getDaysBetween(Date d1, Date d2){
        Calendar c1=Calendar.getInstance(), c2=Calendar.getInstance();
        c1.setTime(d1);c2.setTime(d2);
        // Both calendars are reset to midnight, so 23:00 and 01:00 on the next day are one day
        // apart.
        c1.set(c1.get(Calendar.YEAR), c1.get(Calendar.MONTH),c1.get(Calendar.DAY_OF_MONTH),0,0,0);
        c2.set(c2.get(Calendar.YEAR), c2.get(Calendar.MONTH),c2.get(Calendar.DAY_OF_MONTH),0,0,0);        
        // Returns d1 minus d2 in whole calendar days, rounded so that a 23- or 25-hour day (a
        // clock change) still counts as one; the result is positive when d1 is later.
        return (int)Math.round((c1.getTimeInMillis()-c2.getTimeInMillis())/1000.0/60/60/24);
    }
	
	private int dateToX(Date dt) {
		// Example: 5 days after the start with step 2 and width 50 gives 2.5*50 = 125, plus the
		// 70-unit margin; the float division lets an odd offset fall between columns.
		long k=getDaysBetween(dt, startDate);
		k=(long)((float)(k<0?k*-1:k)/mDayStep*mDayWidth)+getDip(70);
		return (int)k;
	}
	
	private int weightToY(int scale, int weight) {		
		// Height above the baseline in pixels; e.g. scale 75, weight 62 and mMinY 50 give 465 -
		// 375 = 90.
		return (scale*weight/10) - scale*mMinY/10; 
	}
	
	@Override
	protected void onMeasure(int wSpec, int hSpec) {				
		// The width is at least the display width, so a short chart still fills the screen; the
		// height spec is passed through unchanged.
		int w=mWidth;
		Display display=((WindowManager)mContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int sWidth=display.getWidth();
		if (w<sWidth) w=sWidth;
		super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), hSpec);
	}
	
	/**
	 * 
	 * @param month 0-11
	 * @return short month name
	 */
	private String getMonthShort(int month) {
		// Maps months 0 to 11 to string resources; any other value yields an empty string.
		switch(month) {
		case 0: return this.getResources().getString(R.string.month_short_1);
		case 1: return this.getResources().getString(R.string.month_short_2);
		case 2: return this.getResources().getString(R.string.month_short_3);
		case 3: return this.getResources().getString(R.string.month_short_4);
		case 4: return this.getResources().getString(R.string.month_short_5);
		case 5: return this.getResources().getString(R.string.month_short_6);
		case 6: return this.getResources().getString(R.string.month_short_7);
		case 7: return this.getResources().getString(R.string.month_short_8);
		case 8: return this.getResources().getString(R.string.month_short_9);
		case 9: return this.getResources().getString(R.string.month_short_10);
		case 10: return this.getResources().getString(R.string.month_short_11);
		case 11: return this.getResources().getString(R.string.month_short_12);
		}
		return "";
	}
	
	public int getDip(int pix) {
		// Uses SP units, so the result scales with the user's font size as well as screen density;
		// e.g. density 2 at font scale 1 turns 20 into 40.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, pix, getResources().getDisplayMetrics());
	}
	
}
