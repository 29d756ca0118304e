/*
 * Draws a scrolling trace over a grid. addPoint pushes each sample in at the right edge and shifts
 * the older points left by xScale, and drawCurve strokes the list as a path. drawCanvas draws the
 * grid and then the curve, with the curve's origin moved to the right edge and the vertical
 * centre. startReveal and a background HandlerThread raise offset by 50 points every 200 ms and
 * redraw each time, so the trace appears step by step from its oldest points. addPoint and
 * drawCurve are synchronized on the view, so a draw never walks the list while it is being
 * shifted.
 */
package com.lansatra.goje.healthcare.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class ECGView extends BaseCustomView{
	private static final String TAG = ECGView.class.getSimpleName();
	/**
	 * Grid spacing in pixels; every fifth line (60 px) is drawn thicker.
	 */
	private int offsetX = 12;
	private float xScale = 1f; // x轴缩放比例
	private int viewWidth;
	private int viewHeight;
	private boolean isSizeChanged = false;
	private Paint linePaint;
	Path path = new Path();

	public ECGView(Context context) {
		this(context, null);
	}

	public ECGView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
		initialize();
	}

	private void initialize() {
		reset();
		thread = new MyThread();
		thread.start();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Attached again after a detach: the reveal gets a new thread.
		if (thread == null) {
			thread = new MyThread();
			thread.start();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		thread.quit();
		thread = null;
	}

	@Override
	protected void drawCanvas(Canvas canvas) {
		drawGird(canvas);
		drawCurve(canvas);
	}
	
	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		// Forces the view to the full display width whatever width the caller asked for;
		// getScreenWidth reads the default display's pixel width.
		params.width = getScreenWidth();
		super.setLayoutParams(params);
	}
	
	private int getScreenWidth(){
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Only the first size is recorded, so later size changes leave viewWidth and viewHeight at
		// the first layout's values.
		if (!isSizeChanged) {
			viewWidth = getWidth();
			viewHeight = getHeight();
			isSizeChanged = true;
		}
	}

	private void initPaint() {
		linePaint = new Paint();
		linePaint.setAntiAlias(true);
	}

	private void drawGird(Canvas canvas) {
		drawXGird(canvas);
		drawYGird(canvas);
	}

	private void drawXGird(Canvas canvas) {
		linePaint.setColor(Color.argb(0x88, 23, 72, 85));
		canvas.save();
		canvas.translate(0, viewHeight / 2);
		int y = 0;
		// Lines start on the centre line and step downward; y is measured from the centre, so y %
		// 60 == 0 marks thick lines at 0, 60, 120 px below it.
		for (; y < viewHeight / 2; y += offsetX) {
			if (y % (offsetX * 5) == 0) {
				linePaint.setStrokeWidth(3f);
			} else {
				linePaint.setStrokeWidth(1f);
			}
			canvas.drawLine(0, y, viewWidth, y, linePaint);
		}
		// The upper half starts at -offsetX so the centre line isn't drawn twice; thick lines fall
		// at -60, -120 and so on.
		for (y = -offsetX; y > -viewHeight / 2; y -= offsetX) {
			if (y % (offsetX * 5) == 0) {
				linePaint.setStrokeWidth(3f);
			} else {
				linePaint.setStrokeWidth(1f);
			}
			canvas.drawLine(0, y, viewWidth, y, linePaint);
		}
		canvas.restore();
	}

	private void drawYGird(Canvas canvas) {
		canvas.save();
		// Vertical lines are counted leftward from the right edge, which is also the curve's
		// origin, so thick lines fall every 60 px from the right.
		canvas.translate(viewWidth, 0);

		int x = 0;
		for (; x > -viewWidth; x -= offsetX) {
			if (x % (offsetX * 5) == 0) {
				linePaint.setStrokeWidth(3f);
			} else {
				linePaint.setStrokeWidth(1f);
			}
			canvas.drawLine(x, 0, x, viewHeight, linePaint);
		}
		canvas.restore();
	}

	private synchronized void drawCurve(Canvas canvas) {
		linePaint.setStrokeWidth(4);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setColor(Color.argb(0xff, 12, 249, 216));
		// Puts x = 0 at the right edge and y = 0 at the vertical centre, the frame that addPoint's
		// coordinates assume: the newest point sits on the right edge, and positive samples,
		// stored negated, rise above the centre.
		canvas.translate(viewWidth, viewHeight / 2);
		canvas.save();
		canvas.drawPath(getPath(offset), linePaint);
		canvas.restore();
	}

	List<PointF> pointList = new ArrayList<>();
	int offset = 0;
	private volatile Handler mHandler;
	private MyThread thread;
	private final int what_loop = 100;

	private Path getPath() {
		Path path = new Path();
		for (PointF p : pointList) {
			if (path.isEmpty()) {
				path.moveTo(p.x, p.y);
			}
			path.lineTo(p.x, p.y);
		}
		return path;
	}
	
	/**
	 * Builds the path through only the first offset points, which are the oldest ones, clamped to
	 * the list size.
	 */
	private Path getPath(int offset) {
		Path path = new Path();
		if (offset>pointList.size()) {
			offset = pointList.size();
		}
		for (int i = 0; i < offset; i++) {
			PointF p = pointList.get(i);
			if (path.isEmpty()) {
				path.moveTo(p.x, p.y);
			}
			path.lineTo(p.x, p.y);
		}
		return path;
	}

	public void startReveal() {
		
		// Starts the reveal up to 500 points back from the newest: with 800 points, offset becomes
		// 300 + 50 = 350, and the loop then adds 50 per tick.
		offset = pointList.size() - 500;
		if (offset<0) {
			offset = 0;
		}
		offset += 50;
		mHandler.sendEmptyMessage(what_loop);
	}

	/**
	 * Shifts all existing points left by xScale and appends a new point at x = 0.
	 * @param y sample value (drawn inverted)
	 */
	public synchronized void addPoint(float y) {
		int counts = pointList.size();
		// Caps the list at viewWidth / xScale + 1 points: with width 1080 and scale 1, a list of
		// 1081 loses its oldest point first, so after the shift the oldest stays at x = -1080, the
		// left edge. Before layout viewWidth is 0, so each call removes a point and the list holds
		// a single point.
		if (counts > viewWidth / xScale) {
			removePointFirst();
		}
		for (PointF pf : pointList) {
			pf.offset(-1 * xScale, 0);
		}
		// Negated because canvas y grows downward.
		PointF pf = new PointF(0, -y);
		addPointList(pf);
	}

	private void addPointList(PointF pf) {
		pointList.add(pf);
	}

	private void removePointFirst() {
		pointList.remove(0);
	}

	/**
	 * Only points added after this call use the new spacing, and the cap in addPoint follows the
	 * new scale.
	 */
	public void setXScale(float xScale) {
		this.xScale = xScale;

		invalidate();
	}

	/**
	 * Leaves one point at the origin, so the next path starts on the right edge at the centre
	 * line.
	 */
	public void reset() {
		if (pointList != null) {
			pointList.clear();
			pointList.add(new PointF(0, 0));
		}
	}

	class MyThread extends HandlerThread {
		MyThread() {
			super(TAG);
		}

		@Override
		protected void onLooperPrepared() {
			// mHandler is set only once this thread runs, so startReveal called before then finds
			// it null.
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					// Runs on the background looper, so it redraws through postInvalidate; it
					// reschedules itself every 200 ms until offset reaches the list size minus 50
					// or more.
					switch (msg.what) {
					case what_loop:
						postInvalidate();
						if (offset < pointList.size()-50) {
							offset +=50;
							mHandler.sendEmptyMessageDelayed(what_loop, 200);
						}
						
						break;

					default:
						break;
					}
				}
			};
		};
	}
}
