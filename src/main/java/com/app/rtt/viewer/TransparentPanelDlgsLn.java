/*
 * Draws a panel behind its child views: a translucent black rounded rectangle with a white
 * three-pixel outline, sized to the measured bounds on each pass. Children are then drawn on top,
 * and an IndexOutOfBoundsException while drawing them is logged instead of propagating.
 */
package com.app.rtt.viewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.lib.logger.Logger;

public class TransparentPanelDlgsLn extends LinearLayout {

	public TransparentPanelDlgsLn(Context context) {
		super(context);
	}

	public TransparentPanelDlgsLn(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {

		Paint strokePaint = new Paint();
		Paint bgPaint = new Paint();
		RectF rect = new RectF();
		rect.set(0, 0, getMeasuredWidth(),getMeasuredHeight());

		// Alpha 150 of 255 gives roughly 59 percent opacity.
		bgPaint.setARGB(150, 0, 0, 0);

		strokePaint.setARGB(255, 255, 255, 255);
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(3);
		// Fill comes before the outline, and both before the children, so the outline sits over
		// the fill and children over both.
		canvas.drawRoundRect(rect, 10, 10, bgPaint);
		canvas.drawRoundRect(rect, 10, 10, strokePaint);

		try {
			super.dispatchDraw(canvas);
		} catch (IndexOutOfBoundsException e) {
			Logger.e("TransparentPanelDlgsLn",e.getMessage(),e,true);
		}
	}
}
