/*
 * Plays back a short array of samples as a sweeping trace. Each sample becomes a point whose x is
 * its index in the current sweep, drawn left to right, while the previous sweep stays on screen to
 * the right of it and loses its leftmost point as each new one arrives. refreshEcg starts a
 * HandlerThread loop that feeds offsetData samples per tick through setEcgData(short) into
 * ecgData, which manages the two lists, and then requests a redraw. drawCurve strokes both lists,
 * and it and the sample setter are synchronized so a draw doesn't see a sweep half swapped.
 */
package com.lansatra.goje.healthcare.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class EcgDescribeView extends CustomBaseView {

	private static final String TAG = EcgDescribeView.class.getSimpleName();
	
	private List<Point> drawingList;
	private List<Point> drewList;
	private int divideL = 60;
	private long period = 2000;
	private Path currentPath;
	private Path pastPath;
	private int times;
	private short[] ecgData;
	private int offset;
	private volatile Handler handler;
	private MyThread thread;
	private static final int what_refresh = 100;
	private int refreshTimes = 20;
	/**
	 * 2000 ms split into 20 ticks gives 100 ms between ticks, and 500 / 20 gives 25 samples per
	 * tick, so 500 samples play over about two seconds.
	 */
	private long refreshInterval = period/refreshTimes;
	private int offsetData = 500/refreshTimes;

	public EcgDescribeView(Context context) {
		this(context, null);
	}

	public EcgDescribeView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initialize();
	}

	private void initialize() {
		times = 0;
		drawingList = new ArrayList<Point>();
		drewList = new LinkedList<Point>();
		currentPath = new Path();
		pastPath = new Path();
		thread = new MyThread();
		thread.start();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Attached again after a detach: playback gets a new thread.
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
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void customDraw(Canvas canvas) {
		
		drawCurve(canvas);
	}
	
	private synchronized void drawCurve(Canvas canvas){
		Paint p = new Paint(orgPaint);
		p.setStrokeWidth(4);
		p.setStyle(Paint.Style.STROKE);
		p.setColor(Color.argb(0xff, 12, 249, 216));
		// Moves y = 0 to the vertical centre; samples are stored negated, so positive values draw
		// above it.
		canvas.translate(0, height / 2);
		canvas.save();
		canvas.drawPath(getPastPath(), p);
		canvas.drawPath(getCurrentPath(), p);
		canvas.restore();
	}

	public synchronized void setEcgData(short ecg) {
			Point point = new Point();
			// x is the index within the current sweep, one pixel per sample.
			point.set(drawingList.size(), -ecg);
			ecgData(point);
	}
	
	/**
	 * Keeps the array reference; playback reads it later on the background thread.
	 */
	public void setEcgData(short[] ecg) {
		ecgData = ecg;
	}
	
	/**
	 * Does nothing until an array is set; handler exists only once the background thread has
	 * prepared its looper. The lists are not cleared, so new playback continues the current sweep.
	 */
	public void refreshEcg() {
		if (ecgData!=null) {
			offset = 0;
			times = 0;
			handler.sendEmptyMessage(what_refresh);
		}
	}
	
	public synchronized void clear() {
		drawingList.clear();
		drewList.clear();
	}

	void ecgData(Point point){
		int ingSize = drawingList.size();
		// While the sweep is narrower than the view, each new point also removes the oldest point
		// of the previous sweep, so the new trace takes over the old one. Before layout (width 0)
		// a sample is dropped.
		if (ingSize<width) {
			drawingList.add(point);
			if (drewList.size()>0) {
				drewList.remove(0);
			}
		}else if (ingSize==width && width > 0) {
			drewList.clear();
			drewList.addAll(drawingList);
			drawingList.clear();
			Point p = drewList.get(0);
			System.out.println(p.x);
			// The carried-over point restarts at x = 0 with its own y.
			point.set(drawingList.size(), point.y);
			drawingList.add(point);
			// Removes divideL (60) points from the old trace, leaving a gap ahead of the new
			// sweep; a view 60 px wide or narrower keeps only the last point of the old trace.
			for (int i = 0; i < divideL && drewList.size() > 1; i++) {
				drewList.remove(0);
			}
			Point p1 = drewList.get(0);
			System.out.println(p1.x);
		}
	}
	
	Path getCurrentPath() {
		Path path = new Path();
		for (Point p : drawingList) {
			if (path.isEmpty()) {
				path.moveTo(p.x, p.y);
				continue;
			}
			path.lineTo(p.x, p.y);
		}
		return path;
	}
	
	Path getPastPath() {
		Path path = new Path();
		for (Point p : drewList) {
			if (path.isEmpty()) {
				path.moveTo(p.x, p.y);
				continue;
			}
			path.lineTo(p.x, p.y);
		}
		return path;
	}

	class MyThread extends HandlerThread {
		MyThread() {
			super(TAG);
		}

		@Override
		protected void onLooperPrepared() {
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch (msg.what) {
					case what_refresh:
						
						// Reads up to offsetData samples and stops at the end of the array; each
						// goes through the synchronized setter, so adding and drawing take turns.
						for (int i = 0; i < offsetData; i++) {
							if (offset<ecgData.length) {
								short ecg = ecgData[offset++];
								setEcgData(ecg);
							}
						}
						// Ticks 0 to 18 redraw and schedule the next tick after refreshInterval.
						// Tick 19 redraws and queues one more tick at once, which still reads a
						// batch first; times then passes 19 and the loop stops with no further
						// redraw.
						if (times<refreshTimes-1) {
							postInvalidate();
							handler.sendEmptyMessageDelayed(what_refresh, refreshInterval);
						}else if (times==refreshTimes-1) {
							postInvalidate();
							handler.sendEmptyMessage(what_refresh);
						}
						times++;
						break;
					
					default:
						break;
					}
				}
			};
		};
	}
	
	private static final int ADD = 0;
	private static final int REMOVE = 1;
	private int currentAct;
	
}
