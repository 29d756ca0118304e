/*
 * Draws a horizontal heart-rate gauge: three equal coloured bands for slow, normal and fast, a
 * label in each band, the 60 and 100 boundary values below the bar, and a triangle marker with the
 * rate and "BPM" above it. onMeasure derives all band geometry and the screen density from the
 * measured size, so it must run before onDraw. setRate stores a value and invalidates. Each draw
 * places the marker in its band and then reports that band to the registered onRangeListener.
 */
package com.lansatra.goje.healthcare.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.lansatra.goje.healthcare.R;

public class HealthRateRulerBar extends View {
	
	
	private static final String TAG = HealthRateRulerBar.class.getSimpleName();
	
	private int width;
	private int height;
	private int partWidth;
	private int h1;
	private int h2;
	private int h3;
	
	private Paint orgPaint;
	
	/**
	 * Fixed scale: the marker is clamped to 30..220 bpm and 60..100 is normal, so the bands cover
	 * 30–60, 60–100 and 100–220 at equal widths and each band has its own bpm-per-pixel scale.
	 */
	private final int min;
	private final int max;
	private final int normal_min;
	private final int normal_max;
	
	private final String normal;
	private final String too_slow;
	private final String too_fast;
	
	private String bpm;
	
	private final int partCount;
	
	private float density;

	/**
	 * Raw value from setRate, starting at 75; it is clamped only when the marker position is
	 * computed, so drawRateText prints it unclamped.
	 */
	private int rate;
	
	/**
	 * Null until setOnRangeListener is called; the listener calls are skipped while null.
	 */
	private onRangeListener listener ;

	
	public HealthRateRulerBar(Context context) {
		this(context, null);
	}

	public HealthRateRulerBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		min = 30;
		max = 220;
		
		normal_min = 60;
		normal_max = 100;
		
		normal = getContext().getResources().getString(R.string.normal);
		too_slow = getContext().getResources().getString(R.string.slow);
		too_fast = getContext().getResources().getString(R.string.fast);
		bpm = "BPM";
		
		partCount = 3;
		rate = 75;
		initPaint();
	}
	
	private void initPaint(){
		orgPaint = new Paint();
		orgPaint.setAntiAlias(true);
	}
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Only the sizes of the specs are read, not their modes, so under wrap_content the largest
		// size the parent allows is used.
		width = MeasureSpec.getSize(widthMeasureSpec);
		height = MeasureSpec.getSize(heightMeasureSpec); 

		// Integer division: a width of 1000 gives 333 px per band, and the last pixel column stays
		// unpainted.
		partWidth = width / partCount;
	
		// Vertical layout: the top 3/7 holds the rate text and marker, and the bar starts at h1
		// and is 2/7 of the height tall; for a height of 700 the bar spans 300..500 and the 60/100
		// labels sit below it.
		h1 = height * 3 / 7;
		h2 = height * 2 / 7;
		h3 = height * 2 / 7;
		// Every dp-based size used in drawing is multiplied by this; before the first measure it
		// is 0.0, which would collapse text and margins.
		density = getDensity();
	}
	
	private float getDensity(){
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		return dm.density;
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		super.setLayoutParams(params);
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Bands must be painted first so the band labels drawn next appear on top of them.
		drawColorRect(canvas);
		drawTipText(canvas);

		drawSign(canvas);

	}
	private void drawColorRect(Canvas canvas){
		canvas.save();
		Rect rect1 = new Rect(0, h1, partWidth, h1+h2);
		Rect rect2 = new Rect(partWidth, h1, partWidth *2, h1+h2);
		Rect rect3 = new Rect(partWidth *2, h1, partWidth *3,  h1+h2);
		
		Paint paint = new Paint(orgPaint);
		paint.setColor(Color.argb(255, 246, 199, 74));
		canvas.drawRect(rect1, paint);
		paint.setColor(Color.argb(255, 22, 224, 195));
		canvas.drawRect(rect2, paint);
		paint.setColor(Color.argb(255, 234, 94, 75));
		canvas.drawRect(rect3, paint);
		
		canvas.restore();
	}
	
	private void drawTipText(Canvas canvas){
		canvas.save();
		Paint paint = new Paint(orgPaint);
		paint.setColor(Color.WHITE);
		float size = 16 * density;
		paint.setTextSize(size);
		
		float len = paint.measureText(too_slow);
		// The baseline is the bar's vertical middle plus a third of the text size, which roughly
		// centres the glyphs; the x positions are the band midpoints partWidth/2, 3/2 and 5/2.
		canvas.drawText(too_slow, partWidth / 2 - len / 2, h1 + h2 / 2 + size / 3,
				paint);
		canvas.drawText(normal, partWidth * 3 / 2 - len / 2, h1  + h2 / 2 + size / 3,
				paint);
		canvas.drawText(too_fast, partWidth * 5 / 2 - len / 2, h1  + h2 / 2 + size / 3,
				paint);
		
		paint.setColor(Color.argb(255, 23, 225, 196));
		len = paint.measureText("60");
		// The boundary values sit under the band joins at partWidth and 2*partWidth, one text size
		// plus 10 px below the bar.
		canvas.drawText("60", partWidth - len / 2, h1 + h2 + size + 10,
				paint);
		len = paint.measureText("100");
		canvas.drawText("100", partWidth * 2 - len / 2, h1 + h2+size+10,
				paint);
		
		canvas.restore();
	}
	
	// Maps the rate linearly into its section, keeping a 6dp margin at both section edges
	private void drawSign(Canvas canvas) {
		float x;
		int partIndex;
		// 60 to 100 is normal. A rate below 30 or above 220 is placed as 30 or 220, at the outer
		// edge of its section.
		int rate = Math.max(min, Math.min(this.rate, max));
		// Example with partWidth 300 and density 2: rate 80 gives x = (80-60)*(300-24)/40 + 300 +
		// 12 = 450; rate 250 is clamped to 220 and gives 120*276/120 + 600 + 12 = 888, 12 px
		// before the right end. Exactly 60 or 100 falls in the normal branch.
		if (rate < normal_min) {
			x = (rate - min) * (partWidth - 12 * density) / (normal_min - min)
					+ 6 * density;
			drawTriangle(canvas, x, Color.argb(255, 246, 199, 74));
			partIndex = 0;
		} else if (rate > normal_max) {
			x = (rate - normal_max) * (partWidth - 12 * density) / (max - normal_max)
					+ partWidth * 2 + 6 * density;
			drawTriangle(canvas, x, Color.argb(255, 234, 94, 75));
			partIndex = 2;
		} else {
			x = (rate - normal_min) * (partWidth - 12 * density) / (normal_max - normal_min)
					+ partWidth + 6 * density;
			drawTriangle(canvas, x, Color.argb(255, 22, 224, 195));
			partIndex = 1;
		}
		drawRateText(canvas, x);
		// This runs on every draw, so the listener fires each time the view redraws, not only when
		// the band changes, and it runs inside the drawing pass.
		listener(partIndex);
	}
	
	
	private void drawTriangle(Canvas canvas, float x, int color) {
		Paint paint = new Paint(orgPaint);
		paint.setColor(color);
		Path path = getPath(x);
		canvas.drawPath(path, paint);
	}
	
	
	private void drawRateText(Canvas canvas, float x){
		Paint paint = new Paint(orgPaint);
		paint.setColor(Color.argb(255, 50, 50, 50));
		paint.setTextSize(26 * density);
		float len = paint.measureText(rate+"");
		// The number is centred on the marker with its baseline 16dp above the bar; "BPM" follows
		// 2dp after the number's right edge at the smaller size.
		canvas.drawText(rate+"", x - len / 2, h1 - 16 * density, paint);
		
		paint.setColor(Color.argb(255, 153, 153, 153));
		paint.setTextSize(16 * density);
		canvas.drawText(bpm, x+len / 2 + 2 * density, h1 - 16 * density, paint);
		
	}

	private Path getPath(float x) {
		Path path = new Path();
		// Triangle with a 12dp base on the bar's top edge, centred on x, and its apex 8dp above.
		path.moveTo(x, h1);
		path.lineTo(x + 6 * density, h1);
		path.lineTo(x, h1 - 8 * density);
		path.lineTo(x - 6 * density, h1);
		path.close();
		return path;
	}
	
	private void listener(int partIndex) {
		if (listener != null) {
			switch (partIndex) {
			case 0:
				listener.tooSlow();
				break;
			case 1:
				listener.withinNormal();
				break;
			case 2:
				listener.tooFast();
				break;
			}
		}
	}
	
	
	/**
	 * Any int is accepted here; the redraw requested by invalidate clamps it for placement and
	 * notifies the listener again.
	 */
	public void setRate(int rate) {
		this.rate = rate;
		invalidate();
	}
	
	
	public void setOnRangeListener(onRangeListener listener){
		this.listener = listener;
	}
	

	public interface onRangeListener{
		
		void tooSlow();
		
		void withinNormal();
		
		void tooFast();
	}
	
}
