/*
 * Shows a circle outline with a centred start/pause label and a green fill that rises from the
 * bottom while a run is active. A touch first asks the BLEConnectedListener whether a device is
 * connected. If so, onClick toggles the label and isContinue and tells the OnClickViewListener,
 * and while running a filler thread starts. That thread raises position every 500 ms, turning it
 * into the filled height paintedY, until the circle is full, the run pauses or a newer thread
 * takes over. position, paintedY, isContinue and filler are volatile because the filler thread
 * writes what onDraw reads on the UI thread.
 */
package com.lansatra.goje.healthcare.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class MyView extends View implements View.OnClickListener {
    private static final String TAG = "MyView";
    private float centerX = 150;
    private float centerY = 150;
    private float radius = 150;
    private OnClickViewListener clickViewListener;
    private BLEConnectedListener connectedListener;
    private final Context context;

    private DisplayMetrics dm;
    /**
     * With the one-minute default and the 500 ms interval, initData makes allPos 60000 / 500 = 120
     * steps.
     */
    private long duration = 1 * 60 * 1000;
    private final long interval = 500;
    private int allPos;
    private volatile int position = 0;
    private volatile float paintedY = 0;
    /**
     * The thread filling now; an earlier one still asleep ends when it wakes.
     */
    private volatile Thread filler;

    private Bitmap startPic, pausePic;
    private String start = "开始", pause = "暂停";
    /**
     * drawText casts this to String, and onClick matches it against start and pause, so only those
     * String values draw and toggle.
     */
    private CharSequence text = start;
    private volatile boolean isContinue = true;

    public MyView(Context context) {
        this(context, null);
    }

    public MyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }


    private void initData() {
        allPos = (int) (duration / interval);
        Log.i(TAG, "initData: all step " + allPos);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        Log.i(TAG, "setLayoutParams: " + params.width + " " + params.height);
        // Geometry comes first from the layout params passed here, and onLayout replaces it with
        // the laid-out size; until then the 150-pixel defaults apply.
        centerX = params.width / 2.0f;
        centerY = params.height / 2.0f;
        radius = centerX;
        initData();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Log.i(TAG, "onLayout: ");
        // match_parent and wrap_content have negative layout params, so the size comes from here.
        centerX = (right - left) / 2.0f;
        centerY = (bottom - top) / 2.0f;
        radius = centerX;

    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawCircle(canvas);
        drawxian(canvas);
        drawText(canvas);
    }

    private void drawText(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(50);
        float textW = paint.measureText((String) text);
        canvas.drawText((String) text, centerX - textW / 2, centerY, paint);
    }

    private void drawCircle(Canvas canvas) {

        Paint paint = new Paint();
        paint.setStrokeWidth(3);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(centerX, centerY, radius, paint);
    }

    private void drawxian(Canvas canvas) {

        Path path = new Path();
        RectF rectF = new RectF(centerX - radius, centerY - radius, centerX + radius,
                centerY + radius);
        // The fill is the circular segment below a chord paintedY above the circle's bottom: an
        // arc through the bottom point from angle to 180 - angle, closed by the chord.
        float angle = (float) calculateStartAngle(paintedY);
        path.addArc(rectF, angle, 180 - 2 * angle);
        path.close();
        Paint paint = new Paint();
        paint.setColor(Color.GREEN);
        paint.setStrokeWidth(1);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        canvas.drawPath(path, paint);

    }

    // 根据已绘制的高度计算填充弧的起始角度（角度制）
    private double calculateStartAngle(double paintedY) {
        // Worked cases: paintedY 0 gives disY = radius and a start of 90 degrees, an empty arc;
        // paintedY = radius gives 0 degrees and the lower half; paintedY = 2 * radius gives -90
        // degrees and a 360-degree sweep, the full disc.
        double disY = radius - paintedY;
        double startRadians;
        if (disY >= 0) {
            startRadians = Math.PI / 2 - Math.acos(disY / radius);
        } else {
            disY = -disY;
            startRadians = -(Math.PI / 2 - Math.acos(disY / radius));
        }

        return startRadians * 180 / Math.PI;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(!notificationCheckConnected()){
            // With no listener or no connection the touch is passed on without starting or
            // pausing.
            return super.onTouchEvent(event);
        }
        onClick(this);
        if (isContinue) {
            // Every touch while running starts another thread and makes it the filler, so a
            // thread of an earlier start stops advancing position.
            filler = new Thread(mRun);
            filler.start();
        }
        return super.onTouchEvent(event);
    }


    @Override
    public void onClick(View v) {
        // Start shows the pause label and lets the filler run; pause shows start and clears
        // isContinue, so the filler stops at its next check and keeps position for the next start.
        if (text.equals(start)) {
            setText(pause);
            isContinue = true;
            notificationClickViewStart();
        } else if (text.equals(pause)) {
            setText(start);
            isContinue = false;
            notificationClickViewPause();
        }
    }

    public void setText(CharSequence text) {
        this.text = text;
        invalidate();
    }

    private void reset() {
        // paintedY reaches 2·radius when position reaches allPos.
        if (paintedY >= 2 * radius) {
            paintedY = 0;
            position = 0;
            text = start;
            // Runs on the filler thread, so text is set directly and the redraw is posted.
            postInvalidate();
        }
    }

    public void setDuration(long duration) {
        // allPos is recomputed while position keeps its value, so during a run the next step uses
        // the new count; 30000 ms gives 60 steps.
        this.duration = duration;
        initData();
    }

    private Runnable mRun = new Runnable() {
        @Override
        public void run() {
            long startLongTime = System.currentTimeMillis();
            while (isContinue && filler == Thread.currentThread() && paintedY < 2 * radius) {
                // Height grows linearly with the step count: with radius 150 and allPos 120 each
                // step adds 2.5 pixels, and step 120 reaches 300, the full diameter.
                paintedY = (2 * radius) * (++position) / allPos;
                postInvalidate();
                try {
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                    // An interrupted sleep is printed and the loop goes on to check its condition.
                    e.printStackTrace();
                }
            }
            // A full circle starts over at the next touch.
            reset();
            long endLongTime = System.currentTimeMillis();
            System.out.println("time is " + (endLongTime - startLongTime));
        }
    };


    private void notificationClickViewStart(){
        if(clickViewListener != null){
            clickViewListener.toStart();
        }
    }

    private void notificationClickViewPause(){
        if(clickViewListener != null){
            clickViewListener.toPause();
        }
    }

    private boolean notificationCheckConnected(){
       // No listener counts as not connected.
       return connectedListener!=null?connectedListener.isConnected():false;
    }
    
    public void setOnClickViewListener(OnClickViewListener clickViewListener){
        this.clickViewListener = clickViewListener;
    }

    public void setBLEConnectedListener(BLEConnectedListener connectedListener) {
        this.connectedListener = connectedListener;
    }

    public interface OnClickViewListener{
        void toStart();
        void toPause();
    }

    public interface BLEConnectedListener {
        boolean isConnected();
    }

}
