/*
 * An EditText that draws a faint horizontal rule under every text line. The rules are painted
 * before the superclass draws, so the text lies on top of them.
 */
package com.rk.gymstat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

public class LinedEditText extends EditText {
	 private Rect mRect;
	 private Paint mPaint;

	 public LinedEditText(Context context, AttributeSet attrs) {
		    super(context, attrs);
		    mRect = new Rect();
		    mPaint = new Paint();
		    mPaint.setStyle(Paint.Style.STROKE);
		    mPaint.setARGB(100, 244, 244, 244);
	 }

	 @Override
	 protected void onDraw(Canvas canvas) {
		    int count = getLineCount();
		    Rect r = mRect;
		    Paint paint = mPaint;
		    
		    //numbers-text height
		    int nt_offset=getDip(8);

		    // getLineBounds fills r with the line's box and returns its baseline. The rule sits
		    // getDip(8) below that baseline, e.g. 16 px with a scaled density of 2.0.
		    for (int i = 0; i < count; i++) {
		        int baseline = getLineBounds(i, r);
		        canvas.drawLine(r.left, baseline + nt_offset, r.right, baseline +nt_offset, paint);
		    }

		    super.onDraw(canvas);
	 }
	
	/**
	 * Converts using COMPLEX_UNIT_SP, so the result also follows the user's font scale. The cast
	 * truncates, so 8 at a scale of 1.5 gives 12.
	 */
	public int getDip(int i) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, i, getResources().getDisplayMetrics());
	}

}
