/*
 * Draws a background grid centred vertically: horizontal lines step 12 px up and down from the
 * middle, vertical lines step 12 px left from the right edge, and every fifth line is thicker. It
 * uses the width, height and orgPaint of CustomBaseView, copying the paint so its colour and
 * stroke changes stay off the base paint.
 */
package com.lansatra.goje.healthcare.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;

public class EcgGrid extends CustomBaseView{
	
	private static final String TAG = EcgGrid.class.getSimpleName();
	private final int offsetX = 12;

	public EcgGrid(Context context) {
		this(context, null);
	}

	public EcgGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void customDraw(Canvas canvas) {
		drawGird(canvas);
	}
	
	private void drawGird(Canvas canvas) {
		Log.d(TAG, "drawGird: -->");
		drawXGird(canvas);
		drawYGird(canvas);
	}

	private void drawXGird(Canvas canvas) {
		Paint p = new Paint(orgPaint);
		
		p.setColor(Color.argb(0x88, 23, 72, 85));
		canvas.save();
		canvas.translate(0, height / 2);
		int y = 0;
		// With height 300, lines fall at 0 to 144 below the centre and -12 to -144 above it, with
		// thick lines at 0, ±60 and ±120.
		for (; y < height / 2; y += offsetX) {
			if (y % (offsetX * 5) == 0) {
				p.setStrokeWidth(3f);
			} else {
				p.setStrokeWidth(1f);
			}
			canvas.drawLine(0, y, width, y, p);
		}
		for (y = -offsetX; y > -height / 2; y -= offsetX) {
			if (y % (offsetX * 5) == 0) {
				p.setStrokeWidth(3f);
			} else {
				p.setStrokeWidth(1f);
			}
			canvas.drawLine(0, y, width, y, p);
		}
		canvas.restore();
	}

	private void drawYGird(Canvas canvas) {
		Paint p = new Paint(orgPaint);
		p.setColor(Color.argb(0x88, 23, 72, 85));
		canvas.save();
		canvas.translate(width, 0);

		int x = 0;
		for (; x > -width; x -= offsetX) {
			if (x % (offsetX * 5) == 0) {
				p.setStrokeWidth(3f);
			} else {
				p.setStrokeWidth(1f);
			}
			canvas.drawLine(x, 0, x, height, p);
		}
		canvas.restore();
	}

}
