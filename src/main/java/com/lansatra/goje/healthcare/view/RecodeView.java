/*
 * Draws a round gauge made of a 290-degree track, a white progress arc set from an HRV value, four
 * text lines, Bluetooth and battery icons with a fill level, and two arrow buttons on either side.
 * Setters store a value and call invalidate, and drawCanvas then paints the track, progress, text,
 * icons and buttons in that order. onSizeChanged fixes the center and radius that every drawing
 * step uses. drawBtn stores the button positions that onTouchEvent later hit-tests, and it calls
 * the registered listeners by their interface type.
 */
package com.lansatra.goje.healthcare.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.lansatra.goje.healthcare.R;

import java.util.ArrayList;
import java.util.List;

public class RecodeView extends BaseCustomView {
    private static final String TAG = RecodeView.class.getSimpleName();
    private Paint orgPaint;
    private RectF rectf = new RectF();
    /**
     * Angles follow the Canvas rule, clockwise from 3 o'clock: the track starts at 125 degrees and
     * ends at 415 (55) degrees, leaving a 70-degree gap centered at the bottom.
     */
    private final float startAngle = 125;
    private final float sweepAngle = 290;

    private float radius;
    private int centerX, centerY;

    /**
     * Length of the progress arc in degrees, where 0 means none; initialize replaces the 60 with
     * 0.
     */
    private float angle = 60;


    /**
     * Stroke width in px; drawTailCircle uses radius 13, half of it, so the end dots round off the
     * stroke.
     */
    private final int width_stroke_arc = 26;
    private int days = 0;
    private int percent = 50;
    private float btnSize = 130;
    private Bitmap bluetooth, battery, pre, next;
    private String date, hrv, hadContinue;
    private Resources res;
    private boolean showBluetooth = false;
    private String text;
    private List<View.OnClickListener> listenerList = new ArrayList<>();

    public RecodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public RecodeView(Context context) {
        super(context);
        initialize();
    }

    private void initPaint(){
        orgPaint = new Paint();
        orgPaint.setAntiAlias(true);
    }
    private void initialize() {
        initPaint();
        res = getContext().getResources();
        bluetooth = BitmapFactory.decodeResource(res, R.drawable.bluetooth);
        battery = BitmapFactory.decodeResource(res, R.drawable.battery);
        pre = BitmapFactory.decodeResource(res, R.drawable.pre);
        // next starts as the same bitmap, so onTouchEvent has a bitmap to measure before the first
        // drawBtn replaces it.
        next = pre;
        date = "";
        hrv = "0";
        // Overrides the field initializers, so the gauge starts empty and the battery at 0.
        angle = 0;
        days = 0;
        percent = 0;
        hadContinue = getHad();
        text = res.getString(R.string.exponent);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (isSizeChanged) {
            int width = getWidth();
            int height = getHeight();
            // The center sits 3/5 of the way down and the radius is 2/3 of that, in integer math:
            // a 1000 px tall view gives centerY 600 and radius 400, so the circle's box runs from
            // 200 to 1000 and touches the bottom edge.
            centerX = width / 2;
            centerY = height * 3 / 5;
            radius = centerY * 2 / 3;
            rectf.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        }
    }

    @Override
    protected void drawCanvas(Canvas canvas) {
        drawBackArc(canvas);
        drawArc(canvas);
        drawText(canvas);
        drawIcon(canvas);
        drawBtn(canvas);
    }

    private void drawText(Canvas canvas) {
        Paint paint = getPaint();
        paint.setColor(Color.WHITE);
        paint.setTextSize(45);
        float width = paint.measureText(date);
        // The date sits 48 px above the circle's top; the value, the day count and the caption
        // stack down from the center to just above the circle's bottom, all sized in raw px.
        canvas.drawText(date, centerX - width / 2, centerY - radius - 48, paint);

        paint.setTextSize(140);
        width = paint.measureText(hrv);
        canvas.drawText(hrv, centerX - width / 2, centerY + 20, paint);

        paint.setTextSize(36);
        width = paint.measureText(hadContinue);
        canvas.drawText(hadContinue, centerX - width / 2, centerY + (radius/2), paint);

        paint.setTextSize(45);
        width = paint.measureText(text);
        canvas.drawText(text, centerX - width / 2, centerY + radius - 20, paint);

    }

    private void drawBackArc(Canvas canvas) {
        Paint paint = getPaint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width_stroke_arc);
        paint.setColor(Color.argb(255, 117, 245, 224));
        canvas.save();
        canvas.drawArc(rectf, startAngle, sweepAngle, false, paint);
        canvas.restore();
    }

    private void drawArc(Canvas canvas) {
        // With no progress, only two track-coloured dots cap the ends of the gap. Otherwise white
        // dots cap the start and the current end of the progress, and the far end keeps the track
        // colour.
        if (angle == 0) {
            drawTailCircle(canvas, startAngle, Color.argb(255, 117, 245, 224));
            drawTailCircle(canvas, startAngle + sweepAngle, Color.argb(255, 117, 245, 224));
        } else {
            Paint paint = getPaint();
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(width_stroke_arc);
            canvas.save();
            canvas.drawArc(rectf, startAngle, angle, false, paint);
            canvas.restore();

            drawTailCircle(canvas, startAngle, Color.WHITE);
            drawTailCircle(canvas, startAngle + angle, Color.WHITE);
            drawTailCircle(canvas, startAngle + sweepAngle, Color.argb(255, 117, 245, 224));
        }
    }

    private void drawTailCircle(Canvas canvas, float angle, int color) {
        Paint paint = getPaint();
        paint.setColor(color);
        // Turns degrees into a point on the circle; because y points down, cos and sin follow the
        // same clockwise angles as drawArc, so 90 degrees gives (centerX, centerY + radius).
        double an = angle * Math.PI / 180;
        float cX = (float) (centerX + radius * Math.cos(an));
        float cY = (float) (centerY + radius * Math.sin(an));
        canvas.drawCircle(cX, cY, 13, paint);
    }

    private void drawIcon(Canvas canvas) {
        Paint paint = getPaint();
        // The field is replaced by the scaled copy, so on later draws the scale comes out close to
        // 1 and the icon stays about 70 px tall instead of shrinking again.
        float scale = 70f / bluetooth.getHeight();
        bluetooth = scaleBitmap(bluetooth, scale);
        // When hidden, the icon is drawn faint at alpha 100 rather than left out.
        if(!showBluetooth){
            paint.setAlpha(100);
        }else{
            paint.setAlpha(255);
        }
        canvas.drawBitmap(bluetooth, centerX + radius, centerY + radius - bluetooth.getHeight() - 20, paint);
        scale = 70f / battery.getHeight();
        battery = scaleBitmap(battery, scale);
        paint.setAlpha(255);
        // The battery sits 30 px right of the Bluetooth icon and shares its top, which is computed
        // from the Bluetooth height.
        canvas.drawBitmap(battery, centerX + radius + bluetooth.getWidth() + 30, centerY + radius - bluetooth.getHeight() - 20, paint);

        canvas.save();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        // The fill path is drawn over the battery bitmap from the same top-left corner.
        canvas.drawPath(batteryPath(centerX + radius + bluetooth.getWidth() + 30, centerY + radius - bluetooth.getHeight() - 20), paint);
        canvas.restore();
    }

    private float preLeft, preTop, nextLeft, nextTop;

    private void drawBtn(Canvas canvas) {
        float scale = btnSize / pre.getHeight();
        pre = scaleBitmap(pre, scale);
        // The back button is centered horizontally in the margin between the view's left edge and
        // the circle's left edge, and vertically on the center line.
        preLeft = (centerX - radius - pre.getWidth()) / 2;
        preTop = centerY - pre.getHeight() / 2;
        canvas.drawBitmap(pre, preLeft, preTop, getPaint());
        canvas.save();
        // The forward arrow is the back arrow turned 180 degrees, and it is rebuilt on each draw.
        next = rotateBitmap(pre, 180);
        // Adding centerX + radius mirrors the position into the right margin, which has the same
        // width when the view width is 2 × centerX; onTouchEvent hit-tests these stored positions.
        nextLeft = preLeft + centerX + radius;
        nextTop = preTop;
        canvas.drawBitmap(next, nextLeft, nextTop, getPaint());
        canvas.restore();
    }

    /**
     * Each call copies the anti-aliased base paint, so colour, style and alpha changes in one
     * drawing step do not carry into the next.
     */
    private Paint getPaint() {
        return new Paint(orgPaint);
    }

    private Path batteryPath(float left, float top) {
        Path path = new Path();
        // The fill height can reach the battery height minus 15 px, inset 5 px at the sides and
        // bottom: a 70 px icon at 50% gives h = 27.5, filling from 5 to 32.5 px above its bottom.
        float h = (battery.getHeight() - 15) * percent / 100f;
        Log.i(TAG, "batteryPath: "+battery.getHeight()+" "+h);
        float bottom = top + battery.getHeight(), right = left + battery.getWidth();
        path.moveTo(left + 5, bottom - 5);
        path.lineTo(left + 5, bottom - h - 5);
        path.lineTo(right - 5, bottom - h - 5);
        // The path is left open; drawing it with FILL style closes it back to the start.
        path.lineTo(right - 5, bottom - 5);
        return path;
    }

    public void setBatteryPercent(int percent){
        this.percent = percent;
        invalidate();
    }
    public void setDate(String date){
        this.date = date;
        invalidate();
    }
    public void setHRV(int hrv){
        this.hrv = hrv+"";
        // Maps HRV onto degrees at 360 per 200, held to the 290-degree track (about 161).
        this.angle = Math.min((float) hrv*360/200, sweepAngle);
        invalidate();
    }
    public void setDays(int days){
        this.days = days;
        // The caption is rebuilt here because getHad reads days; without this the old count would
        // stay on screen.
        hadContinue = getHad();
        invalidate();
    }

    public void showBluetoothIcon(boolean show){
        showBluetooth = show;
        invalidate();
    }

    private String getHad(){
        return res.getString(R.string.had_measure)+" "+days+" "+res.getString(R.string.day);
    }
    private Bitmap scaleBitmap(Bitmap source, float scale) {
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    private Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();

        // The hit rectangles come from the last drawBtn; before the first draw they sit at 0,0
        // with the unscaled bitmap's size.
        RectF preRect = new RectF(preLeft,preTop,preLeft+pre.getWidth(),preTop+pre.getHeight());
        RectF nextRect = new RectF(nextLeft,nextTop,nextLeft+next.getWidth(),nextTop+next.getHeight());

        // Only ACTION_UP is acted on, so a tap fires on release; returning true for every event
        // keeps this view receiving the gesture up to that event.
        switch (action) {
            case MotionEvent.ACTION_UP:
                if (!listenerList.isEmpty()) {
                    if(preRect.contains(event.getX(),event.getY())){
                        for (View.OnClickListener l : listenerList) {
                            // Listeners are picked by interface, OnPreClickListener for the left
                            // button and OnNextClickListener for the right. A plain
                            // View.OnClickListener added here is never called, and one that
                            // implements both interfaces fires for either button.
                            if (l instanceof OnPreClickListener) {
                                l.onClick(this);
                            }
                        }
                    }
                    if (nextRect.contains(event.getX(),event.getY())) {
                        for (View.OnClickListener l : listenerList) {
                            if (l instanceof OnNextClickListener) {
                                l.onClick(this);
                            }
                        }
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Listeners pile up with no removal, so adding the same one twice makes it fire twice.
     */
    public void addOnClickListener(View.OnClickListener listener){
        listenerList.add(listener);
    }

    public interface OnNextClickListener extends View.OnClickListener{}

    public interface OnPreClickListener extends View.OnClickListener{}
}
