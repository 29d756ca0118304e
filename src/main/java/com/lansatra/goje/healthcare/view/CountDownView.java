/*
 * Shows a two-minute countdown as a ring: a dark full circle, the remaining time, a gradient arc
 * growing clockwise from the top, a dot at its start and a layered glow at its end. start
 * schedules a Timer task every 100 ms that adds offsetAngle to sweepAngle, formats the remaining
 * time and posts a redraw from the timer thread. At 360 degrees the task calls stop, which cancels
 * the timer and blocks start for 30 seconds, and then notifies the listener; pause cancels without
 * the block. The first onSizeChanged sets the geometry and calls initialize for the step, time
 * zone and density-scaled widths.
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
import android.view.WindowManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TimeZone;

public class CountDownView extends BaseCustomView {

    private static final String TAG = CountDownView.class.getSimpleName();
    private float widthRing = 8f;
    private float widthArc = 10f;
    private final float TOP_ANGLE = -90f;
    private final float ANGLE_180 = 180f;


    /**
     * Degrees per tick, set to 0.3 by initialize: 360 / 0.3 is about 1200 ticks, or 120 s at 100
     * ms, matching duration. Until initialize runs it is 0 and the arc does not move.
     */
    private float offsetAngle;
    private Paint circlePaint;//用来画圆环和圆弧的画笔

    private int centerX, centerY;//中心点x, y轴坐标
    private float circleRadius; //画布半径

    private boolean isSizeChanged = false;


    private float startAngle = TOP_ANGLE;
    private float sweepAngle = 0;


    private String timeStr = "02:00";
    private final long duration = 2 * 60 * 1000;
    private final long interval = 100;

    private float density;

    private OnFinishedListener finishedListener;

    private Timer timer;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("mm:ss", Locale.CHINA);
    private int count = 0;
    private boolean isRun = false;
    private volatile boolean isStop = false; //倒计时结束后30秒内，调用start()不会重新开始倒计时


    public void setOnFinishedListener(OnFinishedListener listener) {
        this.finishedListener = listener;
    }

    public CountDownView(Context context) {
        super(context);
        initPaint();
    }

    public CountDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        circlePaint = new Paint();
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setAntiAlias(true);
    }

    private void initialize() {
        timeStr = "02:00";
        // The zone is set here, so ticks that run before the first layout format in the default
        // zone.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        sweepAngle = 0f;
        offsetAngle = 0.3f;
        count = 0;

        WindowManager wm = (WindowManager) getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);

        density = dm.density;
        Log.e(TAG, "density " + density);

        // The ring is 6 dp and the arc 8 dp: at density 3 they are 18 and 24 px.
        widthRing = 6f * density;
        widthArc = 8f * density;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!isSizeChanged) {
            int width = getWidth();
            int height = getHeight();
            centerX = width / 2;
            centerY = height / 2;
            // Three fifths of the smaller half-dimension, in int arithmetic: a 1080 x 1920 view
            // gives centre (540, 960) and radius 324.
            circleRadius = Math.min(centerX, centerY) * 3 / 5;

            initialize();

            Log.i(TAG, "onSizeChanged: radius " + circleRadius);

            isSizeChanged = true;
        }
    }

    @Override
    protected void drawCanvas(Canvas canvas) {
        drawDarkRing(canvas);
        drawTimeString(canvas);
        drawLightArc(canvas);
        drawHeadCircle(canvas);
        drawTailCircle(canvas);
    }

    private void drawDarkRing(Canvas canvas) {

        circlePaint.setColor(Color.argb(0xff, 0x23, 0x28, 0x2f));
        circlePaint.setStrokeWidth(widthRing);
        canvas.save();
        canvas.drawCircle(centerX, centerY, circleRadius, circlePaint);
        canvas.restore();

    }

    private void drawTimeString(Canvas canvas) {
        Paint tp = new Paint();
        float textSize = 35f * density;
        tp.setAntiAlias(true);
        tp.setTextSize(textSize);
        tp.setColor(Color.argb(0xff, 0x13, 0xde, 0xcd));
        float textW = tp.measureText(timeStr);
        canvas.save();
        canvas.drawText(timeStr, centerX - textW / 2, centerY + textSize / 3, tp);
        canvas.restore();
    }

    private void drawLightArc(Canvas canvas) {
        RectF rectF = new RectF(centerX - circleRadius, centerY - circleRadius, centerX + circleRadius, centerY + circleRadius);
        Paint paint = new Paint(circlePaint);
        paint.setColor(Color.argb(0xff, 100, 200, 300));
        paint.setStrokeWidth(widthArc);
        paint.setShader(getShader());
        canvas.save();
        canvas.drawArc(rectF, startAngle, sweepAngle, false, paint);
        canvas.restore();
    }

    private void drawHeadCircle(Canvas canvas) {
        Paint p = new Paint();
        p.setColor(Color.argb(0xff, 0x13, 0xef, 0xcf));
        p.setAntiAlias(true);
        canvas.save();
        // Sits at the ring's top, where the arc starts, with a diameter equal to the arc width.
        canvas.drawCircle(centerX, centerY - circleRadius, widthArc / 2, p);
        canvas.restore();
    }

    private void drawTailCircle(Canvas canvas) {
        double radian = sweepAngle * Math.PI / 180f;
        // The angle is measured clockwise from the top to match the arc: sweepAngle 90 gives
        // (centerX + r, centerY).
        float trailX = (float) (centerX + circleRadius * Math.sin(radian));
        float trailY = (float) (centerY - circleRadius * Math.cos(radian));

        int[] colors = {Color.argb(0x0f, 0x59, 0xdd, 0xcc), Color.argb(0x33, 0x13, 0xea, 0xed), Color.argb(0xff, 0xff, 0xff, 0xff), Color.argb(0xff, 0x11, 0xb7, 0xbb)};

        Paint p = new Paint();
        p.setAntiAlias(true);
        canvas.save();
        float trailRadius = widthArc * 2;
        for (int color : colors) {
            p.setColor(color);
            canvas.drawCircle(trailX, trailY, trailRadius, p);
            // Four filled circles with radii 2, 1.5, 1 and 0.5 times the arc width are drawn outer
            // first, so each smaller colour covers the centre of the last: 48, 36, 24 and 12 px
            // for a 24 px arc.
            trailRadius -= widthArc / 2;
        }
        canvas.restore();
    }


    private Shader getShader() {
        float sizeAngle = sweepAngle / 360;
        float[] positions = {0, sizeAngle, 1};
        int[] colors = new int[]{Color.argb(0xff, 0x13, 0xef, 0xcf), Color.argb(0xff, 0x13, 0xea, 0xed), Color.argb(0x00, 0x13, 0xef, 0xcf)};
        Shader shader = new SweepGradient(centerX, centerY, colors, positions);
        Matrix matrix = new Matrix();
        // SweepGradient's 0 degrees is at three o'clock; rotating by -90 moves it to the top,
        // where the arc starts. The colour ramps over the swept fraction (0.5 at 180 degrees) and
        // then fades to transparent.
        matrix.setRotate(TOP_ANGLE, centerX, centerY);
        shader.setLocalMatrix(matrix);
        return shader;
    }

    /**
     * Resets the text, sweep and tick count but leaves the timer and isStop as they are.
     */
    public void init() {
        initialize();
    }


    private TimerTask getTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                if (sweepAngle < 360f) {
                    // count++ is a post-increment, so the first tick shows 02:00, and count 10
                    // gives 01:59.
                    sweepAngle += offsetAngle;
                    // With "mm:ss" each tick steps 100 ms down from 2:00; the duration is formatted
                    // in UTC, so no zone offset is added.
                    timeStr = dateFormat.format(new Date(duration - interval * count++));
                    postInvalidate();
                } else {
                    // Cancelling the timer from its own task lets this run finish and stops later
                    // runs; the listener is then called on the timer thread.
                    stop();
                    if (finishedListener != null) {
                        finishedListener.finished();
                    }
                }
            }
        };
    }

    public synchronized void start() {
        // Refuses while running, during the 30 s block after a finish, or while a timer exists.
        if (!isRun && !isStop && timer == null) {
            timer = new Timer();
            // A delay of 0 runs the first tick at once; fixed rate keeps later ticks on the
            // schedule after a delay.
            timer.scheduleAtFixedRate(getTimerTask(), 0, interval);
            isRun = true;
        }
    }

    private synchronized void stop() {
        pause();
        isStop = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // isStop is volatile, so a start on another thread sees the reset; an
                    // interrupt skips the reset and leaves start blocked.
                    Thread.sleep(30 * 1000);
                    isStop = false;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public synchronized void pause() {
        // sweepAngle and count are kept, so a later start resumes from the same point.
        purge();
        isRun = false;
    }

    private void purge() {
        if (timer != null) {
            timer.purge();
            timer.cancel();
            timer = null;
        }
    }

    public synchronized boolean isRunning() {
        return isRun;
    }


    public interface OnFinishedListener {
        void finished();
    }
}
