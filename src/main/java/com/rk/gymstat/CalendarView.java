/*
 * Custom view that draws only an empty grid of lines for a calendar layout of 8 rows and 7
 * columns. The grid colour can be changed at run time.
 */
package com.rk.gymstat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CalendarView extends View {
	private static final int ROW_COUNT = 8; 
	private static final int COL_COUNT = 7;
	
	private Paint mGridPainter;
	private Context mContext;	


	
	public CalendarView(Context context, AttributeSet attr) {
		super(context, attr);
		mContext = context;
		

		mGridPainter = new Paint();
		mGridPainter.setAntiAlias(true);
		mGridPainter.setColor(Color.parseColor("#7a7a7a"));
		mGridPainter
				.setStrokeWidth(2);
	}

	public void setGridColor(int c) {
		mGridPainter.setColor(c);
		// invalidate schedules a redraw so the new colour shows.
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		int h = getMeasuredHeight();
		int w = getMeasuredWidth();
		
		if (h > w) h = w;; // то рисуем квадратным
		
		// Example: a view 700 wide and 900 high caps the height to 700, giving cells 87 high and
		// 100 wide. The vertical lines stop at top + 613, one row short of the full height.
		int cell_h = h / ROW_COUNT;
		int cell_w = w / COL_COUNT;
		
		int top = fromDip(2);
		
		for (int i = 0; i < ROW_COUNT; i++) {
			float y = top + i*cell_h;
			
			canvas.drawLine(0, y, w, y, mGridPainter);
		}

		for (int i = 0; i < COL_COUNT; i++) {
			float x = i*cell_w;
			
			canvas.drawLine(x, top, x, top + h-cell_h, mGridPainter);
		}
	}		

	private int fromDip(int dip) {
		 return StatDBHelper.getDip(mContext, dip);
	}	
	
}
