/*
 * Draws a heart-rate dial with a gradient inner ring, an outer ring that widens and fades step by
 * step, a three-character reading with the BPM unit, and a red curve of sampled points in the
 * lower part of the inner circle. The first onSizeChanged fixes the geometry and seeds the point
 * list with one origin point. addPoint shifts every point left and appends a random one at that
 * origin, and onDraw joins the points into a path. doCircle runs one ring step and invalidates on
 * the calling thread, while circleAnim posts the same step to the base class's background handler,
 * which redraws through postInvalidate.
 */
package com.lansatra.goje.healthcare.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class CircleView extends BaseCircleView {
    private static final String TAG = CircleView.class.getSimpleName();

    /**
     * The outer ring starts 55 px outside the inner one at alpha 80; each step adds 20 px of
     * radius and removes 10 alpha.
     */
    private static final int ALPHA_ORIGINAL = 80;
    private static final float OFFSET_CIRCLE = 55.f;
    private static final float STEP_RADIUS = 20.f;
    private static final float STEP_ALPHA = 10.f;
    private static final float STEP_X_AXIS = 5f;
    private static final float OFFSET = 40;
    private PointF orgPointF = new PointF();

    private int currentPointer = 0;

    public interface OnCustomTouchListener {
        void onDo();
    }


    private int centerX, centerY;
    private float innerCircleR; //inner circle radius
    private float outerCircleR; //outer circle radius

    private int alpha;

    //halfCL
    private float halfChordLen;
    /**
     * Number of 5 px steps across the chord; the list holds at most maxPoint + 1 points.
     */
    private int maxPoint;
    /**
     * Geometry is computed on the first size change only; later resizes keep the old values.
     */
    private boolean isMeasure = true;
    private OnCustomTouchListener customTouchListener;
    private List<Float> valueYs = new ArrayList<Float>();

    private List<PointF> pointFs = new ArrayList<PointF>();

    private Paint circlePaint; //inner circle paint
    private Paint animationPaint; //outer circle paint
    private Paint textPaint; //text of bpm
    private Paint test;
    private Paint pathPaint;

    private String text = "068";
    private final String unit = "BPM";

    public CircleView(Context context) {
        super(context);
        initPaint();
    }

    public CircleView(Context context, AttributeSet attr) {
        super(context, attr);
        initPaint();
    }

    private void initPaint() {
        circlePaint = new Paint();
        circlePaint.setColor(Color.argb(0xff, 0x13, 0xef, 0xcf));
        circlePaint.setAntiAlias(true);
        circlePaint.setStrokeWidth(15);
        circlePaint.setStyle(Paint.Style.STROKE);
        animationPaint = new Paint(circlePaint);
        textPaint = new Paint();

        test = new Paint(circlePaint);
        test.setStrokeWidth(2);

        pathPaint = new Paint();
        pathPaint.setColor(Color.RED);
        pathPaint.setStrokeWidth(1);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setAntiAlias(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (isMeasure) {
            int width = getWidth();
            int height = getHeight();
            centerX = width / 2;
            centerY = height / 2;
            // Two thirds of the smaller half-dimension, in int arithmetic: a 1080 x 1500 view
            // gives centre (540, 750), innerCircleR 360 and outerCircleR 415.
            innerCircleR = centerX > centerY ? centerY * 2 / 3 : centerX * 2 / 3;
            outerCircleR = innerCircleR + OFFSET_CIRCLE;
            alpha = ALPHA_ORIGINAL;

            halfChordLen = getHalfChordLength();
            // With innerCircleR 360 the chord sits 253.3 px below the centre, its half-length is
            // about 255.8, and maxPoint is (int)(511.6 / 5) = 102.
            maxPoint = (int) (halfChordLen * 2 / STEP_X_AXIS);

            // In x the origin is the chord's right end; in y it is midway between centerY + OFFSET
            // and the chord, 146.7 px below the centre for radius 360.
            orgPointF.setPointF(centerX + halfChordLen, centerY + OFFSET + (innerCircleR - OFFSET) / 3);
            // The seed is the curve's first sample; with the size check in onDraw, a curve shows
            // only after the first addPoint.
            pointFs.add(new PointF(orgPointF));

            isMeasure = false;
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //draw inner circle
        drawCircle(canvas, innerCircleR, circlePaint);

        //draw outer circle
        animationPaint.setAlpha(alpha);
        animationPaint.setStrokeWidth(5);
        drawCircle(canvas, outerCircleR, animationPaint);

        drawText(canvas, textPaint);

        //draw the curve
        if (pointFs.size() >= 2) {
            drawCurve(canvas, pathPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (customTouchListener != null) {
            // Only a press calls the listener; returning true claims the gesture, so later events
            // keep arriving here.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                customTouchListener.onDo();
            }
        }
        return true;
    }

    public void setOnCustomTouchListener(OnCustomTouchListener listener) {
        this.customTouchListener = listener;
    }

    private void drawCircle(Canvas canvas, float radius, Paint paint) {
        // A new shader per call spans the circle's bounding box diagonally, so it follows the
        // outer ring's changing radius.
        paint.setShader(getShader(centerX - radius, centerY - radius, centerX + radius, centerY + radius));
        canvas.drawCircle(centerX, centerY, radius, paint);
    }

    private void drawText(Canvas canvas, Paint paint) {

        textPaint.setTextSize(innerCircleR * 2 / 5);
        float sizeA = textPaint.measureText(text);

        textPaint.setTextSize(innerCircleR * 2 / 5 / 2);
        float sizeB = textPaint.measureText(unit);

        // Half the combined width of value and unit, so the pair is centred on centerX; the unit
        // is half the value's size and follows it with a 10 px gap. With innerCircleR 360 the
        // sizes are 144 and 72.
        float width = (sizeA + sizeB) / 2;

        textPaint.setTextSize(innerCircleR * 2 / 5);
        canvas.drawText(text, centerX - width, centerY - OFFSET, textPaint);

        textPaint.setTextSize(innerCircleR * 2 / 5 / 2);
        canvas.drawText(unit, centerX - width + sizeA + 10, centerY - OFFSET, textPaint);
    }

    private void drawRectF(Canvas canvas, Paint paint) {
        float[] points = getRectPoints();
        RectF rectf = new RectF(points[0], points[1], points[2], points[3]);
        canvas.drawRect(rectf, paint);
    }

    private void drawXRedLine(Canvas canvas, Paint paint) {
        float[] points = getRectPoints();
        float x0 = points[0];
        float y0 = (points[1] + points[3]) / 2;
        float x1 = points[2];
        float y1 = (points[1] + points[3]) / 2;
        paint.setColor(Color.RED);
        paint.setStrokeWidth(1);
        Log.d(TAG, "drawXRedLine: x1 = " + x1 + ",y1 = " + y1);
        canvas.drawLine(x0, y0, x1, y1, paint);
    }

    private void drawYRedLine(Canvas canvas, Paint paint) {
        float x = orgPointF.x;
        float y = orgPointF.y;

        for (int i = 0; i < maxPoint + 1; i++) {
            canvas.drawLine(x - i * STEP_X_AXIS, y - 30, x - i * STEP_X_AXIS, y + 30, paint);
        }
    }

    private void drawCurve(Canvas canvas, Paint paint) {
        Path path = this.getPath();
        canvas.drawPath(path, paint);
    }

    private float[] getRectPoints() {
        float[] points = new float[4];
        float y = (innerCircleR - OFFSET) * 2 / 3 + OFFSET;

        float halfChordLen = (float) getHalfChordLength(innerCircleR, y);
        points[0] = centerX - halfChordLen;
        points[1] = centerY + OFFSET;
        points[2] = centerX + halfChordLen;
        points[3] = centerY + y;

        return points;
    }

    private double getHalfChordLength(float r, float y) {
        return Math.sqrt(Math.pow(r, 2) - Math.pow(y, 2));
    }

    /**
     * Here y = 2r/3 + 40/3, which stays below r only while innerCircleR is over 40; at 40 the
     * result is zero and below it NaN.
     */
    private float getHalfChordLength() {
        float y = (innerCircleR - OFFSET) * 2 / 3 + OFFSET;
        return (float) Math.sqrt(Math.pow(innerCircleR, 2) - Math.pow(y, 2));
    }

    private Shader getShader(float x0, float y0, float x1, float y1) {
        float[] positions = new float[]{0, 1};
        int[] colors = new int[]{Color.argb(0xff, 0x13, 0xef, 0xcf), Color.argb(0xff, 0x13, 0xea, 0xed)};
        /* 新建一个线性渐变，前两个参数是渐变开始的点坐标，第三四个参数是渐变结束的点的坐标，连接这2个点就拉出一条渐变线了，玩过PS的都懂。然后那个数组是渐变的颜色，下一个参数是渐变颜色的分布，如果为空，每个颜色就是均匀分布的，最后是模式，这里设置的是循环渐变 */
        return new LinearGradient(x0, y0, x1, y1, colors, positions, Shader.TileMode.REPEAT);
    }

    private PointF startPoint = new PointF();


    private Path getPath() {
        Path path = new Path();

        PointF orgP = pointFs.get(0);
        path.moveTo(orgP.x, orgP.y);
        startPoint.setPointF(orgP);

        for (PointF stopPoint : pointFs) {
            // Each control point is the midpoint of its two ends, so every quadTo draws a straight
            // segment; the first pass goes from the origin to itself.
            float cX = (startPoint.x + stopPoint.x) / 2;
            float cY = (startPoint.y + stopPoint.y) / 2;
            path.quadTo(cX, cY, stopPoint.x, stopPoint.y);
            startPoint.setPointF(stopPoint);
        }

        return path;
    }

    @Override
    public void doCircle() {
        // From alpha 80 the sixth step drops alpha to 20, which is below 30, so the ring shows at
        // inner + 55, 75, ... 155 px and then restarts.
        outerCircleR += STEP_RADIUS;
        alpha -= STEP_ALPHA;
        if (alpha < 30) {
            alpha = ALPHA_ORIGINAL;
            outerCircleR = innerCircleR + OFFSET_CIRCLE;
        }
        invalidate();
    }

    Runnable run = new Runnable() {
        @Override
        public void run() {
            // The same step as doCircle, but it runs on the handler thread, so it redraws through
            // postInvalidate.
            outerCircleR += STEP_RADIUS;
            alpha -= STEP_ALPHA;
            if (alpha < 30) {
                alpha = ALPHA_ORIGINAL;
                outerCircleR = innerCircleR + OFFSET_CIRCLE;
            }
            postInvalidate();
        }
    };

    @Override
    public void circleAnim(long period) {
        // period is ignored and one step runs on the background handler.
        handler.post(run);
    }

    public void setText(String text) {
        this.text = text;
        // The text is stored before the check, so a wrong length throws yet leaves the new text in
        // place for the next draw.
        if (text.length() != 3) {
            throw new RuntimeException("The length of text is error, it must be 3");
        }
        invalidate();
    }

    public void addPoints(float[] ys) {
    }

    public void addPoint() {
        float innerRadius = innerCircleR - OFFSET;
        // The amplitude is a random 0 to 100 percent of (innerCircleR - OFFSET) / 3 with a random
        // sign. For radius 360 it is at most ±106.7 px, which exactly fills the band between
        // centerY + OFFSET and the chord.
        float valueY = getPositiveOrNegative() * (innerRadius / 3 * getRandomY() / 100.f);
        // At the limit the oldest point is dropped first, so after the shift the list spans
        // maxPoint steps of 5 px: 510 px for maxPoint 102, inside the 511.6 px chord.
        if (pointFs.size() >= maxPoint + 1) {
            pointFs.remove(0);
        }
        for (PointF point : pointFs) {
            point.offset(-STEP_X_AXIS, 0);
        }
        PointF point = new PointF(orgPointF.x, orgPointF.y + valueY);
        pointFs.add(point);
    }

    private int getRandomY() {
        return new Random().nextInt(101);
    }

    private int getPositiveOrNegative() {
        int i = new Random().nextInt(2);
        if (i == 0)
            return -1;
        else
            return 1;
    }

}
