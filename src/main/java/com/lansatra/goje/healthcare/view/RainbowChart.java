/*
 * Draws a heart-rate chart of seven coloured horizontal bands, with a label inside each band and
 * heart-rate marks in a left margin, then overlays a white line of readings. addHeartRate turns
 * each reading into a negative y offset measured up from the chart's bottom and appends it to
 * points. customDraw paints the bands and then builds a path from those points, halving the
 * horizontal spacing whenever the readings outnumber the slots. start and stop drive a timer that
 * adds a random reading once per second and asks for a redraw from the timer thread.
 */
package com.lansatra.goje.healthcare.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.lansatra.goje.healthcare.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class RainbowChart extends CustomBaseView {
    /**
     * Number of bands; only the top six get a heart-rate mark, the bottom one does not.
     */
    private final int part = 7;
    private int maxHR = 190;
    private float partH, paddingS, availWidth, offset, offsetTime;
    private int pointNum = 10;
    /**
     * Y offsets of the readings, where negative means upward from the baseline; each constructor
     * seeds a 0 so the first real reading draws a segment up from the baseline, and no line
     * appears until one is added.
     */
    private List<Float> points = new ArrayList<>();
    private final long delay = 1000;
    public RainbowChart(Context context) {
        super(context);
        points.add(0f);
    }
    public RainbowChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        points.add(0f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Seven bands share the height minus 10 dp, so the bottom of the last band is exactly the
        // baseline that drawSustainableHR translates to.
        partH = (height - 10 * density) / part;
        // A 30 dp left column is kept free for the heart-rate marks; the bands and the line start
        // at its right edge.
        paddingS = 30 * density;
        availWidth = width - paddingS;
        // Spacing per reading for the current pointNum; a new measure pass resets it from the
        // current width.
        offset = availWidth / pointNum;
        offsetTime = offset;
    }


    @Override
    protected void customDraw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);
        drawRainbow(canvas);
        drawSustainableHR(canvas);
    }

    public void setMaxHR(int heartRate) {
        this.maxHR = heartRate;
        invalidate();
    }

    private void drawRainbow(Canvas canvas) {
        Paint paint = new Paint(orgPaint);
        paint.setStyle(Paint.Style.FILL);
        Paint textPaint = new Paint(orgPaint);
        float eh = 17 * density;
        textPaint.setColor(Color.argb(159, 255, 255, 255));
        textPaint.setTextSize(eh);
        Paint hrP = new Paint(orgPaint);
        hrP.setColor(Color.argb(255, 50, 50, 50));
        hrP.setTextSize(16 * density);

        int[] col = new int[]{Color.argb(255, 255, 50, 34), Color.argb(255, 255, 126, 0), Color.argb(255, 244, 184, 0),
                Color.argb(255, 76, 215, 22), Color.argb(255, 0, 205, 223), Color.argb(255, 0, 154, 234), Color.argb(255, 116, 68, 237)};
        String[] text = new String[]{getContext().getString(R.string.sport_hr7), getContext().getString(R.string.sport_hr6), getContext().getString(R.string.sport_hr5),
                getContext().getString(R.string.sport_hr4), getContext().getString(R.string.sport_hr3), getContext().getString(R.string.sport_hr2), getContext().getString(R.string.sport_hr1)};

        for (int i = 0; i < part; i++) {
            canvas.save();
            paint.setColor(col[i]);
            canvas.translate(0, partH * i);
            canvas.drawRect(paddingS, 0, width, partH, paint);
            // The baseline (partH - eh) / 2 + eh roughly centers text of height eh vertically in
            // the band.
            canvas.drawText(text[i], paddingS + 10 * density, (partH - eh) / 2 + eh, textPaint);
            if (i < 6) {
                // Each mark is the band's lower edge, maxHR less 10% per band: with maxHR 190, i =
                // 0 gives 190 and i = 5 gives 95. It is drawn right-aligned 10 px left of the
                // margin, with its baseline on the band's bottom edge.
                String hr = (int) (maxHR - maxHR * .1 * i) + "";
                float w = hrP.measureText(hr);
                canvas.drawText(hr, paddingS - w - 10, partH, hrP);
            }
            canvas.restore();
        }
    }

    private long getTime() {
        return (long) (1.0f * offsetTime / offset);
    }

    private void drawSustainableHR(Canvas canvas) {
        Paint linePaint = new Paint(orgPaint);
        linePaint.setStrokeWidth(2 * density);
        linePaint.setColor(Color.WHITE);
        linePaint.setStyle(Paint.Style.STROKE);
        canvas.save();
        // Moves the origin to the bottom-left of the plotting area, so negative point values rise
        // up the bands.
        canvas.translate(paddingS, height - 10 * density);
        Path path = getPath();
        if (path != null) {
            canvas.drawPath(getPath(), linePaint);
        }
        canvas.restore();
    }

    private Path getPath() {
        Path path = null;
        int size = points.size();
        if (size > 1) {
            path = new Path();
            path.moveTo(0, points.get(0));
            // Only one doubling happens per call: with 10 slots, the 11th reading makes 20 slots
            // with spacing availWidth / 20, which squeezes the whole line to fit.
            if (size > pointNum) {
                pointNum *= 2;
                offset = availWidth / pointNum;
            }
            for (int i = 1; i < size; i++) {
                path.lineTo(i * offset, points.get(i));
            }
        }
        return path;
    }

    public void addHeartRate(int heartRate) {
        float y;
        // The bottom band covers 0 to half of maxHR, the next five bands share half of maxHR to
        // maxHR evenly, and the top band covers maxHR to 255. With maxHR 190: 95 maps to partH,
        // 142.5 to 3.5 partH, 190 to 6 partH and 222.5 to 6.5 partH, so band edges line up with
        // the marks in drawRainbow.
        if(heartRate < .5f * maxHR){
            y = partH * heartRate / (maxHR * .5f);
        }else if(heartRate > maxHR){
            y = partH * (heartRate - maxHR) / (255 - maxHR)+partH * 6;
        }else{
            y = 5* partH * (heartRate - .5f * maxHR) / (.5f * maxHR)+partH;
        }
        points.add(-y);
    }

    private Timer timer;

    private void test() {
        timer = new Timer();
        timer.schedule(getTimerTask(), 0, delay);
    }
    private TimerTask getTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                // Math.tan of a value in [0, 1) lies in [0, about 1.557), so readings run from 80
                // up to about 80 + 1.557 × (maxHR - 80); for maxHR 190 that can pass maxHR and
                // reach the top band.
                int hr = (int) (80 + (maxHR - 80) * Math.tan(new Random().nextDouble()));
                addHeartRate(hr);
                // postInvalidate is used because this runs on the Timer thread, not the UI thread.
                postInvalidate();
            }
        };
    }
    /**
     * Cancels the Timer from the latest start; the points are kept, so the line stays on screen.
     */
    public void stop() {
        if (timer != null) {
            timer.cancel();
        }
    }

    public void start() {
        test();
    }
}
