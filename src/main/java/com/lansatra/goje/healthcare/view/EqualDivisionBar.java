/*
 * Draws a horizontal gradient bar with a value bubble above it and scale labels below. By default
 * the scale is split into equal parts from the attributes equal, minV and maxV, and the bubble
 * sits at value / maxV along the bar. With para set, the fixed marks 0.8, 1.5 and 4 split the bar
 * into quarters and paraValue is placed on a piecewise scale. onMeasure must run before drawing,
 * because it sets density, the 20 dp end padding and lineWidth that every drawing step uses; the
 * setters only store a value and invalidate.
 */
package com.lansatra.goje.healthcare.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.lansatra.goje.healthcare.R;

public class EqualDivisionBar extends View{

	private Paint orgPaint;
	private int width;
	private int height;
	private int equal;
	private int minV;
	private int maxV;
	private int value;
	private boolean para;
	private float paraValue;
	/**
	 * Width of the value bubble, set to 40 dp in onMeasure; half of it pads each end of the bar,
	 * so a bubble at either end stays inside the view.
	 */
	private float length = 70;
	private float density;
	private float lineWidth;
	private float paddingL;
	private float paddingR;

	public EqualDivisionBar(Context context) {
		this(context, null);
	}

	public EqualDivisionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.EqualDivisionBar);
		equal = ta.getInteger(R.styleable.EqualDivisionBar_equal, 0);
		minV = ta.getInteger(R.styleable.EqualDivisionBar_minV, 0);
		maxV = ta.getInteger(R.styleable.EqualDivisionBar_maxV, 0);
		value = ta.getInteger(R.styleable.EqualDivisionBar_value, 0);
		para = ta.getBoolean(R.styleable.EqualDivisionBar_para, false);
		paraValue = ta.getFloat(R.styleable.EqualDivisionBar_paraValue, 0);
		ta.recycle();
	}
	
	private void init() {
		orgPaint = new Paint();
		orgPaint.setAntiAlias(true);
	}
	
	public void setValue(int value) {
		this.value = value;
		invalidate();
	}
	
	public void setParaValue(float value) {
		this.paraValue = value;
		invalidate();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		// Only exact specs update width and height, and earlier values are kept; if either is
		// still 0, default measuring is used, but lineWidth is still computed from the stored
		// width.
		if (widthMode == MeasureSpec.EXACTLY) {
			width = widthSize;
		}
		if (heightMode == MeasureSpec.EXACTLY) {
			height = heightSize;
		}
		if (width > 0 && height > 0) {
			setMeasuredDimension(width, height);
		}else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		density = getDensity();
		length = 40 * density;
		paddingL = length/2;
		paddingR = paddingL;
		lineWidth = width - (2* paddingL);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawBar(canvas);
		if (!para) {
			drawEqual(canvas);
			drawValue(canvas);
		}else {
			drawPara(canvas);
		}
	}
	
	private void drawBar(Canvas canvas) {
		Paint p = new Paint(orgPaint);
		float lineH = 4 * density;
		p.setShader(getShader());
		RectF rectF = new RectF();
		canvas.save();
		// The bar is 4 dp tall and placed 10 px below the vertical centre; the bubble is drawn
		// above the centre and the labels below the bar.
		canvas.translate(0, height/2 + 10);
		rectF.set(paddingL, 0, width - paddingR, lineH);
		canvas.drawRoundRect(rectF, lineH/2, lineH/2, p);
		canvas.restore();
	}
	
	private void drawEqual(Canvas canvas) {
		// Integer division, so equal must be non-zero in this mode; with minV 0, maxV 100 and
		// equal 4, the labels 0, 25, 50, 75 and 100 sit at quarter points of lineWidth.
		int eV = maxV / equal;
		float lV = lineWidth/equal;
		Paint p = new Paint(orgPaint);
		p.setTextSize(10 * density);
		p.setColor(Color.argb(0xff, 50, 50, 50));
		canvas.save();
		canvas.translate(0, height/2 + 20 +(10 * density));
		float tw = p.measureText(minV+"");
		canvas.drawText(minV+"", paddingL - tw/2, 0, p);
		tw = p.measureText(maxV+"");
		canvas.drawText(maxV+"", width - paddingR - tw/2, 0, p);
		for (int i = 1; i < equal; i++) {
			int value = minV + eV * i;
			tw = p.measureText(value+"");
			canvas.drawText(value+"", paddingL + (i*lV) - tw/2, 0, p);
		}
		canvas.restore();
	}
	
	private void drawValue(Canvas canvas) {
		Paint p = new Paint(orgPaint);
		float tS = 13 * density;
		float tH = 8 * density;
		// The bubble is h + tH tall and ends 10 px above the centre: with height 200 and density
		// 2, tH is 16 and h is 90 - 32 = 58, so its top edge is 16 px from the top of the view.
		float h = (height/2 - 10) - (2*tH);
		RectF rectF = new RectF();
		Path path = new Path();
		p.setColor(getColor(value));
		p.setStyle(Paint.Style.FILL);
		canvas.save();
		canvas.translate(0, height/2 - 10);
		float center = getValueLocation(value);
		rectF.set(center-(length/2), -h-tH, center + (length/2), 0);
		canvas.drawRoundRect(rectF, h, h, p);
		// A triangle under the bubble, 10 px wide and 8 px tall, points down at the value's
		// position.
		path.moveTo(center - 5, 0);
		path.lineTo(5 + center, 0);
		path.lineTo(center, 8);
		path.close();
		canvas.drawPath(path, p);
		
		Paint p1 = new Paint(orgPaint);
		p1.setColor(Color.WHITE);
		p1.setTextSize(tS);
		float tW = p1.measureText(value+"");
		canvas.drawText(value+"", center - tW/2, -h/2 -tH + 2 * tS /3, p1);
		canvas.restore();
	}
	
	private float getValueLocation(int value) {
		// Linear placement from paddingL: with lineWidth 400, paddingL 40 and maxV 100, a value of
		// 25 lands at 100 + 40 = 140; minV is not used.
		return (lineWidth*value)/maxV + paddingL;
	}
	
	private float getDensity() {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		return dm.density;
	}
	
	private Shader getShader() {
		// The gradient runs from the bar's left end toward its right end at the bottom of the
		// view, using the three colours of getColor with stops at 10%, 50% and 70%, mirrored
		// beyond the ends.
		return new LinearGradient(paddingL, 0, width - paddingR, height, 
				new int[] {Color.argb(0xff, 249, 217, 1), Color.argb(0xff, 83, 240, 27), Color.argb(0xff, 250, 120, 25)}, 
				new float[] {0.1f , 0.5f , 0.7f}, Shader.TileMode.MIRROR);
	}
	
	private int getColor(int value) {
		// Picks the bubble colour by band: with maxV 100 and equal 4, values up to 25 get the
		// gradient's first colour, values above 75 the last, and the rest the middle one.
		return value <= maxV / equal ? Color.argb(0xff, 249, 217, 1) : value > (maxV * (equal - 1))/equal ? Color.argb(0xff, 250, 120, 25) : Color.argb(0xff, 83, 240, 27);
	}
	
	private void drawPara(Canvas canvas) {
		drawParaEqual(canvas);
		drawParaValue(canvas);
	}
	
	private void drawParaEqual(Canvas canvas) {
		// Fixed marks for para mode at one, two and three quarters of the bar; the ends have no
		// labels.
		float[] ev = new float[]{0.8f, 1.5f, 4f};
		float lV = lineWidth/4f;
		Paint p = new Paint(orgPaint);
		p.setTextSize(10 * density);
		p.setColor(Color.argb(0xff, 50, 50, 50));
		canvas.save();
		canvas.translate(0, height/2 + 20 +(10 * density));
		for (int i = 1; i < 4; i++) {
			float value = ev[i-1];
			float tw = p.measureText(value+"");
			canvas.drawText(value+"", paddingL + (i*lV) - tw/2, 0, p);
		}
		canvas.restore();
	}
	
	private void drawParaValue(Canvas canvas) {
		Paint p = new Paint(orgPaint);
		float tS = 13 * density;
		float tH = 8 * density;
		float h = (height/2 - 10) - (2*tH);
		RectF rectF = new RectF();
		Path path = new Path();
		p.setColor(getColorPara(paraValue));
		p.setStyle(Paint.Style.FILL);
		canvas.save();
		canvas.translate(0, height/2 - 10);
		float center = getValueParaLocation(paraValue);
		rectF.set(center-(length/2), -h-tH, center + (length/2), 0);
		canvas.drawRoundRect(rectF, h, h, p);
		path.moveTo(center - 5, 0);
		path.lineTo(5 + center, 0);
		path.lineTo(center, 8);
		path.close();
		canvas.drawPath(path, p);
		
		Paint p1 = new Paint(orgPaint);
		p1.setColor(Color.WHITE);
		p1.setTextSize(tS);
		float tW = p1.measureText(paraValue+"");
		canvas.drawText(paraValue+"", center - tW/2, -h/2 -tH + 2 * tS /3, p1);
		canvas.restore();
	}
	
	private float getValueParaLocation(float value) {
		// Each band takes a quarter of lineWidth and spans 0–0.8, 0.8–1.5, 1.5–4 or 4–10: with
		// lineWidth 400, a value of 1.0 lands at paddingL + 100 + 0.2 / 0.7 × 100 ≈ paddingL +
		// 128.6. Values above 10 run past the bar's right end, negative values past its left end,
		// and NaN matches no branch and returns 0.
		if (value<0.8) {
			return paddingL + (((lineWidth/4)*(value))/0.8f);
		}else if (value<1.5 && value >= 0.8) {
			return  ((lineWidth/4)/0.7f)*(value-0.8f) + paddingL + (lineWidth/4);
		}else if (value<=4 && value >= 1.5) {
			return  ((lineWidth/4)/2.5f)*(value-1.5f) + paddingL + (lineWidth/2);
		}else if (value>4) {
			return  ((lineWidth/4)/6f)*(value-4f) + paddingL + (lineWidth * 3/4);
		}
		return 0;
	}
	
	private int getColorPara(float value) {
		// Same three colours by band: below 0.8, above 4, and 0.8 to 4 inclusive.
		return value < 0.8 ? Color.argb(0xff, 249, 217, 1) : value > 4 ? Color.argb(0xff, 250, 120, 25) : Color.argb(0xff, 83, 240, 27);
	}
	
}
