/*
 * Draws a 0–100 score bar in five coloured parts, with tick labels every 20, the current mark as a
 * number above the bar, and a triangle pointer in the colour of the mark's part. Drawing goes
 * through customDraw, and onMeasure sets the bar geometry from the inherited width and density, so
 * measuring must happen first. setMark stores a value and invalidates. test() starts a Timer that
 * steps the mark by one every 500 ms and wraps past 100 to 0.
 */
package com.lansatra.goje.healthcare.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import java.util.Timer;
import java.util.TimerTask;

public class MarkBar extends CustomBaseView {

	private final int parts;

	private int mark;
	private int markMin;
	private int markMax;

	private float paddingStart;
	private float paddingEnd;
	private float gap;
	private float pWidth;
	private float barHeight;
	private float tWidth;
	private float tHeight;

	private Timer timer;

	public MarkBar(Context context) {
		this(context, null);
	}

	public MarkBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		parts = 5;
		mark = 50;
		markMin = 0;
		markMax = 100;

		// One colour per part, ordered left to right; the triangle colour is picked from this
		// array by part index.
		colors = new int[parts];
		colors[0] = Color.argb(255, 241, 219, 38);
		colors[1] = Color.argb(255, 248, 182, 42);
		colors[2] = Color.argb(255, 29, 222, 194);
		colors[3] = Color.argb(255, 22, 228, 158);
		colors[4] = Color.argb(255, 22, 228, 95);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		paddingStart = 15 * density;
		paddingEnd = paddingStart;
		gap = 0.3f * density;

		// The bar length is the width minus both paddings, split into five parts; width 1000 at
		// density 2 leaves 940 px, or 188 px per part.
		pWidth = (width - 2 * paddingEnd) / parts;
		barHeight = 13 * density;

		tWidth = 5 * density;
		tHeight = 8 * density;

	}

	public void setMark(int mark) {
		this.mark = mark;
		invalidate();
	}

	int[] colors;

	@Override
	protected void customDraw(Canvas canvas) {
		drawBar(canvas);
		drawMark(canvas);

	}

	private void drawBar(Canvas canvas) {
		Paint paint = new Paint(orgPaint);
		paint.setStyle(Paint.Style.FILL);

		canvas.save();
		// The bar's top edge is at half the view height, offset by the start padding; each part is
		// inset by gap on both sides, so neighbours show a 0.6dp split.
		canvas.translate(paddingStart, height / 2);
		for (int i = 0; i < parts; i++) {
			paint.setColor(colors[i]);
			canvas.drawRect(pWidth * i + gap, 0, pWidth * (i + 1) - gap,
					barHeight, paint);
		}
		canvas.restore();
		
		Paint textP = new Paint(orgPaint);
		textP.setColor(Color.argb(255, 153, 153, 153));
		float size = 14 * density;
		textP.setTextSize(size);
		canvas.save();
		canvas.translate(paddingStart, height / 2 + size + barHeight);
		int partMark;
		String partMarkStr;
		for(int i = 0; i < parts + 1; i++){
			// The integer division runs first, (100 - 0) / 5 = 20, so the six labels read 0, 20,
			// ..., 100, each centred on a part boundary with its baseline one text size below the
			// bar.
			partMark = (markMax - markMin) / parts * i;
			partMarkStr = partMark + "";
			float len = textP.measureText(partMarkStr);
			canvas.drawText(partMarkStr, pWidth * i - len /2, 0, textP);
		}
		
		canvas.restore();

	}

	private void drawMark(Canvas c) {
		Paint markP = new Paint(orgPaint);
		markP.setColor(Color.argb(255, 50, 50, 50));
		markP.setTextSize(25 * density);
		String markStr = mark + "";
		float len = markP.measureText(markStr);
		// The number is centred on the pointer's x position, with its baseline at a third of the
		// view height.
		c.drawText(markStr, paddingStart - len / 2 + getMarKLocation(mark),
				height / 3, markP);

		Paint tP = new Paint(orgPaint);
		tP.setStyle(Paint.Style.FILL);
		tP.setColor(getTriangleColor());

		c.save();
		c.translate(paddingStart, height / 2);
		c.drawPath(getTrianglePath(), tP);
		c.restore();
	}

	private float getMarKLocation(int mark) {
		// Scales by a fixed 100, not by markMax; with 940 px of bar, a mark of 50 lands 470 px
		// after the start padding.
		return mark / 100f * (width - 2 * paddingEnd);
	}
	
	// Triangle pointer at the mark, clipped so it stays within the mark's colour part
	private Path getTrianglePath(){

		Path path = new Path();
		float orgL = getMarKLocation(mark);
		path.moveTo(orgL, 0);
		float tLeft = orgL - tWidth;
		float tRight = orgL + tWidth;
		
		int part = getMarkPartIndex(mark);
		float left = getMarKLocation(getPartMark(part));
		float right = getMarKLocation(getPartMark(part + 1));

		// A mark on a part boundary gets a half triangle on its own part's side; otherwise the
		// base is clipped to the part's edges. Example at 9.4 px per mark: mark 41 sits 9.4 px
		// right of the boundary at 40, so with a 10 px half-base its left corner is cut back to
		// that boundary.
		if (orgL == left) {
			path.lineTo(orgL + tWidth, 0);
			path.lineTo(orgL, -tHeight);
		} else if (orgL == right) {
			path.lineTo(orgL, -tHeight);
			path.lineTo(orgL - tWidth, 0);
		} else {
			
			if(tLeft < left){
				tLeft = left;
			}
			if(tRight > right){
				tRight = right;
			}
			
			path.lineTo(tLeft, 0);
			path.lineTo(orgL, -tHeight);
			path.lineTo(tRight, 0);
		}
		
		path.close();
		return path;
	}

	private int getTriangleColor() {
		int color;
		if(mark < markMax){
			// The part index is mark * 5 / 100 in integers, so 59 gives 2; 100 would give 5, past
			// the array, so 100 and above take the last colour.
			int index = mark * parts / (markMax - markMin);
			color = colors[index];
		}else{
			color = colors[colors.length - 1];
		}
		return color;
	}

	private int getMarkPartIndex(int mark){
		// Same index as getTriangleColor, except that exactly 100 gives 5 and is pulled back to
		// part 4 (80–100), whose right edge it then is.
		int index = mark * parts / (markMax - markMin);
		if(mark >= markMax){
			index --;
		}
		return index;
	}
	
	private int getPartMark(int part){
		// Start value of a part: part 2 starts at 40 and part 3 at 60.
		return (markMax - markMin) * part / parts;
	}
	
	protected void test(){
		timer = new Timer();
		// The first step comes after 500 ms and then every 500 ms; each step adds one and wraps
		// from above markMax back to markMin.
		timer.schedule(getTimerTask(), 500, 500);
	}
	
	private TimerTask getTimerTask(){
		return new TimerTask() {
			
			@Override
			public void run() {
				mark++;
				if(mark > markMax){
					mark = markMin;
				}
				// The TimerTask runs on the Timer's own thread, not the UI thread, so the redraw
				// is requested with postInvalidate.
				postInvalidate();
			}
		};
	}

}
