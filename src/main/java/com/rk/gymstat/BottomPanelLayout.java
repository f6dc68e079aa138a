/*
 * Linear layout that paints its own background before its children: a translucent dark grey fill
 * and a 2-pixel translucent white outline over its full measured size, with square corners because
 * both radii are 0.
 */
package com.rk.gymstat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class BottomPanelLayout extends LinearLayout
{
	public BottomPanelLayout(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) 
	{	
		Paint paint = new Paint(); 				
		paint.setARGB(200, 75, 75, 75); 
		
		Paint stroke = new Paint(); 
		stroke.setARGB(55, 255, 255, 255); 
		stroke.setAntiAlias(true); 
		stroke.setStyle(Paint.Style.STROKE); 
		stroke.setStrokeWidth(2F);
		
		RectF rect = new RectF();											
		rect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
		
		canvas.drawRoundRect(rect, 0F, 0F, paint);
		canvas.drawRoundRect(rect, 0F, 0F, stroke);
		
		// Called last so the children draw over the panel background.
		super.dispatchDraw(canvas);
	}				
}
