/*
 * Shows a countdown as a grey ring with a light arc that laps about once per minute, and the
 * remaining time as mm:ss text in the center. setTotalTime starts it: it resets state, schedules a
 * Timer every 100 ms after a 500 ms delay, and recomputes geometry from the measured width. Each
 * tick advances the arc, formats the remaining time and calls postInvalidate. When time runs out,
 * the timer is cancelled, the listener is called and isFinished turns true, while pause and
 * continuee stop and restart ticking and keep the tick count.
 */
package com.lansatra.goje.healthcare.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class ShowTime extends View {
    private static final String TAG = ShowTime.class.getSimpleName();
    private final float TOP_ANGLE = -90;
    private final float ANGLE_180 = 180;
    private float startAngle, sweepAngle, circleRadius, offsetAngle, density;
    private int width, widthRing, centerX, centerY;
    private Paint circlePaint;
    private long totalTime = 5 * 60 * 1000;
    private final long interval = 100;

    private OnFinishedListener listener;

    public ShowTime(Context context) {
        this(context, null);
    }

    public ShowTime(Context context, AttributeSet attrs) {
        super(context, attrs);
        startAngle = TOP_ANGLE;
        sweepAngle = 0;
        counts = 0;
        isFinished = false;
        // Formatting in GMT makes a Date built from a millisecond duration print that duration; a
        // local zone with a non-whole-hour offset would shift the minutes.
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        initPaint();
    }

    private void initPaint() {
        circlePaint = new Paint();
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setAntiAlias(true);
    }

    /**
     * Zeroing centerX makes onMeasure recompute geometry on the next pass; any running timer is
     * cancelled first so that only the new one ticks.
     */
    private void initialize() {
        sweepAngle = 0;
        centerX = 0;
        centerY = 0;
        circleRadius = 0;
        density = 0;
        widthRing = 0;
        offsetAngle = 0;
        counts = 0;
        // Shows the full duration until the first tick, for example 300000 ms as 05:00; the mm:ss
        // pattern wraps past 59:59.
        time = dateFormat.format(new Date(totalTime));
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new Timer();
        timer.schedule(getTimerTask(), 500, interval);
        isFinished = false;
    }

    private float getDensity() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = MeasureSpec.getSize(widthMeasureSpec);
        // Geometry is computed once, and again only after initialize resets centerX; if
        // setTotalTime runs before layout, width is 0 and centerX stays 0, so the first real
        // measure pass fills it in.
        if (centerX == 0) {
            measure();
        }

    }

    private void measure() {
        centerX = width / 2;
        centerY = centerX;
        // The ring sits in the top square of the view with a radius of 3/5 of half the width, in
        // integer math: width 1080 gives centerX 540 and radius 324.
        circleRadius = centerX * 3 / 5;
        density = getDensity();
        widthRing = (int) (10 * density);
        // 0.6 degrees per 100 ms tick is 6 degrees per second, so one lap takes 600 ticks, about a
        // minute.
        offsetAngle = 0.6f;
        Log.i(TAG, "measure: " + centerX + "  " + offsetAngle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawDarkRing(canvas);
        drawLightArc(canvas);
        drawHeadCircle(canvas);
        drawTailCircle(canvas);
        drawTime(canvas);
    }

    private void drawTailCircle(Canvas canvas) {
        double angle = sweepAngle * Math.PI / 180;
        // The angle is measured clockwise from the top to match the arc's start at -90: sweepAngle
        // 90 gives (centerX + radius, centerY).
        float cX = (float) (centerX + circleRadius * Math.sin(angle));
        float cY = (float) (centerY - circleRadius * Math.cos(angle));

        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(Color.argb(255, 19, 239, 207));
        canvas.save();
        // The dot's diameter equals the ring width, so the head and tail dots round off the ends
        // of the arc.
        canvas.drawCircle(cX, cY, widthRing / 2, p);
        canvas.restore();
    }

    private void drawDarkRing(Canvas canvas) {
        circlePaint.setColor(Color.argb(255, 205, 205, 205));
        circlePaint.setStrokeWidth(widthRing);
        canvas.save();
        canvas.drawCircle(centerX, centerY, circleRadius, circlePaint);
        canvas.restore();
    }

    private void drawHeadCircle(Canvas canvas) {
        Paint p = new Paint();
        p.setColor(Color.argb(255, 19, 239, 207));
        p.setAntiAlias(true);
        canvas.save();
        canvas.drawCircle(centerX, centerY - circleRadius, widthRing / 2, p);
        canvas.restore();
    }

    private void drawLightArc(Canvas canvas) {
        RectF rectF = new RectF(centerX - circleRadius, centerY - circleRadius, centerX + circleRadius, centerY + circleRadius);
        Paint paint = new Paint(circlePaint);
        paint.setColor(Color.argb(255, 19, 239, 207));
        canvas.save();
        canvas.drawArc(rectF, startAngle, sweepAngle, false, paint);
        canvas.restore();
    }

    private Shader getShader() {
        int[] colors = {
                Color.argb(0, 255, 255, 255),
                Color.argb(255, 19, 239, 207),
        };
        SweepGradient shader = new SweepGradient(centerX, centerY, colors, new float[]{0f, .125f});
        Matrix matrix = new Matrix();
        matrix.setRotate(startAngle + ANGLE_180, centerX, centerY);
        shader.setLocalMatrix(matrix);
        return shader;
    }

    private void drawTime(Canvas canvas) {
        Paint p = new Paint();
        float textSize = 46 * density;
        p.setTextSize(textSize);
        p.setAntiAlias(true);
        p.setColor(Color.argb(255, 19, 239, 207));
        float w = p.measureText(time);
        // A baseline offset of textSize / 3 roughly centers the digits vertically; the smaller "m"
        // follows 5 dp to the right.
        canvas.drawText(time, centerX - w / 2, centerY + textSize / 3, p);
        p.setTextSize(25 * density);
        canvas.drawText("m", centerX + w / 2 + 5 * density, centerY + textSize / 3, p);
    }

    private int counts;
    private Timer timer;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("mm:ss", Locale.CHINA);
    private String time;
    private boolean isFinished;

    private TimerTask getTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                // The arc wraps apart from the remaining time: once it reaches 360, the next tick
                // sets it back to 0.
                if (sweepAngle < 360) {
                    sweepAngle += offsetAngle;
                } else {
                    sweepAngle = 0;
                }
                // Remaining time drops by one interval per tick: with 300000 ms, tick 0 shows
                // 05:00, tick 3000 shows 00:00, and tick 3001 gives -100 and finishes without
                // another redraw.
                long dif = totalTime - counts * interval;
                if (dif >= 0) {
                    time = dateFormat.format(new Date(dif));
                    postInvalidate();
                } else {
                    // The timer is cancelled from inside its own task; the listener runs on the
                    // Timer thread, so any UI work it does has to be posted to the main thread.
                    timer.cancel();
                    if (listener != null) {
                        listener.finished();
                    }
                    isFinished = true;
                }
                counts++;
            }
        };
    }

    /**
     * counts is kept, so continuee resumes the countdown where it stopped.
     */
    public void pause() {
        if (timer != null) {
            timer.purge();
            timer.cancel();
        }
    }

    /**
     * Resumes at once, with no delay, from the kept tick count.
     */
    public void continuee() {
        timer = new Timer();
        timer.schedule(getTimerTask(), 0, interval);
    }

    /**
     * This has to run before the first draw, since it is the only place time gets its first value;
     * measure here uses the last measured width.
     */
    public void setTotalTime(long time) {
        this.totalTime = time;
        initialize();
        measure();
        invalidate();
    }

    public boolean isFinished() {
        return isFinished;
    }

    public void setOnFinishedListener(OnFinishedListener listener) {
        this.listener = listener;
    }

    public interface OnFinishedListener {
        void finished();
    }
}
