/*
 * Draws a heart-rate gauge for one record of a list. It shows a 290-degree background track and a
 * white arc that grows by timer animation to the record's share of a 200 maximum. Around it sit
 * Bluetooth and battery icons, previous/next buttons, and text for the rate, the record's date and
 * time and a count of consecutive days. setEcgInfoList supplies the records and shows the first.
 * showEcgInfo resets the state, parses the record, counts days and starts a Timer whose task
 * raises sweep every 10 ms from a background thread. onTouchEvent reuses the button positions
 * stored while drawing to move between records and to call the listener.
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
import android.view.MotionEvent;

import com.lansatra.goje.healthcare.R;
import com.lansatra.goje.healthcare.data.EcgInfo;
import com.lansatra.goje.healthcare.utils.UtilsHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MeasurCursorView extends BaseCustomView {

    private static final String TAG = MeasurCursorView.class.getSimpleName();
    private int centerX;
    private int centerY;
    private float radius;

    /**
     * Android arc angles run clockwise from the 3 o'clock direction, so the track spans 125 to 415
     * (55) degrees, leaving a 70-degree gap centred at the bottom.
     */
    private final float startAngle = 125;
    private final float sweepAngle = 290;
    /**
     * Rate that fills the whole track: a rate of 100 gives a target angle of 145 degrees, and a
     * rate above 200 gives one past the end of the track.
     */
    private final int heart_max = 200;
    /**
     * angle is the target length of the white arc, stepAngle its growth per timer tick and sweep
     * the length drawn now; the timer thread writes sweep and drawing reads it.
     */
    private float angle;
    private float stepAngle;
    private float sweep;
    private int heart;
    private String date;
    private String time;
    private RectF rectf = new RectF();
    private int percent = 0;
    private boolean showBluetooth = false;
    private String hadStr1;
    private String hadStr2;
    private String hrv;
    private float iconSize;
    private float btnSize;
    private Bitmap bluetooth, battery, pre, next;
    private Paint orgPaint;
    private int width_stroke_arc;
    private Resources res;
    private Timer mTimer;
    /**
     * Timer period in milliseconds; parseEcgInfo splits the target into 1000 / interval = 100
     * steps, so the arc grows in about one second.
     */
    private long interval = 10;
    private EcgInfo ecgInfo;
    private List<EcgInfo> ecgList = new ArrayList<EcgInfo>();
    /**
     * Index of the shown record in ecgList; the left button raises it and the right button lowers
     * it.
     */
    private int position;
    private int days;
    // 左右按钮的坐标
    private float preLeft, preTop, nextLeft, nextTop;
    // 按钮点击接口
    private OnClickAreaListener mClickArea;

    public MeasurCursorView(Context context) {
        this(context, null);
    }

    public MeasurCursorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        initialize();
    }

    /**
     * 初始化画笔、图片和文字
     */
    private void init() {
        orgPaint = new Paint();
        orgPaint.setAntiAlias(true);
        res = getContext().getResources();
        bluetooth = BitmapFactory.decodeResource(res, R.drawable.bluetooth);
        battery = BitmapFactory.decodeResource(res, R.drawable.battery);
        pre = BitmapFactory.decodeResource(res, R.drawable.pre);
        next = BitmapFactory.decodeResource(res, R.drawable.next);
        hadStr1 = "已经连续测量 ";
        hadStr2 = " 天";
        hrv = "HRV指数";
    }

    private void initialize() {
        angle = 0;
        stepAngle = 0;
        sweep = 0;
        heart = 0;
        percent = 0;
        days = 0;
        // Until a record is parsed, the date and time show the current moment.
        date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(System.currentTimeMillis()));
        time = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date(System.currentTimeMillis()));
    }

    private void measureSize() {
        int width = getWidth();
        int height = getHeight();
        centerX = width / 2;
        // centerY is an int, so radius uses integer division: a height of 500 gives centerY 320
        // and radius 320 * 14 / 25 = 179.
        centerY = height * 16 / 25;
        radius = centerY * 14 / 25;
        rectf.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        width_stroke_arc = (int) (10 * density);
        iconSize = 20 * density;
        btnSize = 50 * density;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Geometry is recomputed only while isSizeChanged is set, and clearing the flag makes
        // later size changes skip it until it is set again.
        if (isSizeChanged) {
            measureSize();
            isSizeChanged = false;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void drawCanvas(Canvas canvas) {
        // The white arc and its end circles paint over the background track, and text is drawn
        // last.
        drawBackArc(canvas);
        drawArc(canvas);
        drawIcon(canvas);
        drawBtn(canvas);
        drawText(canvas);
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
    
    private void drawArc(Canvas canvas){
    	// A zero target (no record yet, or a rate of 0) shows only the track, with round caps at
    	// both ends in the track colour.
    	if(angle ==0){
    		drawTailCircle(canvas, startAngle, Color.argb(255, 117, 245, 224));
    		drawTailCircle(canvas, startAngle+sweepAngle, Color.argb(255, 117, 245, 224));
    	}else{
    		Paint paint = getPaint();
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(width_stroke_arc);
            canvas.save();
            canvas.drawArc(rectf, startAngle, sweep, false, paint);
            canvas.restore();

            // draw tail circle
            drawTailCircle(canvas, startAngle, Color.WHITE);
            // The circles at both ends of the white arc and at the track's far end round off
            // strokes whose own ends are square.
            drawTailCircle(canvas, startAngle + sweep, Color.WHITE);
            drawTailCircle(canvas, startAngle + sweepAngle, Color.argb(255, 117, 245, 224));
    	}
    }

    /**
     * 绘制起始点圆圈
     * @param canvas
     * @param themAngle
     */
    private void drawTailCircle(Canvas canvas, float themAngle, int color) {
        Paint paint = getPaint();
        paint.setColor(color);
        // Converts degrees to a point on the arc's circle; with y growing downward this matches
        // drawArc's clockwise angles, so 0 degrees lands at (centerX + radius, centerY).
        double cos = Math.cos(themAngle * Math.PI / 180);
        double sin = Math.sin(themAngle * Math.PI / 180);
        float cX = (float) (centerX + (radius) * cos);
        float cY = (float) (centerY + radius * sin);
        canvas.drawCircle(cX, cY, width_stroke_arc / 2, paint);
    }

    /**
     * 绘制电池和蓝牙图标
     * @param canvas
     */
    private void drawIcon(Canvas canvas) {
        Paint paint = getPaint();

        // 蓝牙
        float scale = iconSize / bluetooth.getHeight();
        // The field is replaced by its scaled copy, so once it is iconSize tall each later draw
        // scales it by a factor near 1 instead of resizing it again.
        bluetooth = scaleBitmap(bluetooth, scale);
        if (!showBluetooth) {
            paint.setAlpha(100);
        } else {
            paint.setAlpha(255);
        }
        // Placed at the right edge of the arc's bounding square with its bottom 20 pixels above
        // that square's bottom; alpha 100 dims the icon while showBluetooth is false.
        canvas.drawBitmap(bluetooth, centerX + radius, centerY + radius - bluetooth.getHeight() - 20, paint);

        // 电池
        scale = iconSize / battery.getHeight();
        battery = scaleBitmap(battery, scale);
        paint.setAlpha(255);
        Paint paint1 = getPaint();
        paint1.setStyle(Paint.Style.STROKE);
        paint1.setStrokeWidth(1.5f * density);
        paint1.setColor(Color.WHITE);
        // The battery outline sits 30 pixels right of the Bluetooth icon and 2 dp below its top,
        // and is 2 dp narrower and 4 dp shorter than the battery bitmap.
        float left = centerX + radius + bluetooth.getWidth() + 30;
        float top = centerY + radius - bluetooth.getHeight() - 20 + 2 * density;
        float right = left + battery.getWidth() - 2 * density;
        float bottom = top + battery.getHeight() - 4 * density;
        RectF rf = new RectF();
        rf.set(left, top, right, bottom);
        canvas.drawRoundRect(rf, 1.5f * density, 1.5f * density, paint1);

        RectF rf1 = new RectF();
        // A 4 dp square centred on the outline's top edge; its arc from 180 through 180 degrees
        // fills the upper half as the battery terminal.
        rf1.set((left + right) * 0.5f - 2 * density, top - 2 * density, (left + right) * 0.5f + 2 * density, top + 2 * density);
        paint1.setStyle(Paint.Style.FILL);
        canvas.drawArc(rf1, 180, 180, false, paint1);

        Path path = new Path();
        // The fill keeps the outline's bottom and rises by percent of its height: 50 fills the
        // lower half, 0 leaves it empty, and a value over 100 reaches above the outline.
        rf.top = rf.bottom - percent / 100f * rf.height();
        path.addRoundRect(rf, 0.5f * density, 0.5f * density, Path.Direction.CW);
        Paint paint2 = getPaint();
        paint2.setColor(Color.WHITE);
        paint2.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint2);

        // 百分比
        float size = 18 * density / 1.5f;
        paint.setColor(Color.WHITE);
        paint.setTextSize(size);
        float value = right + 10;
        String textPercent = percent + "%";
        canvas.drawText(textPercent, value, bottom, paint);
        canvas.save();
    }

    /**
     * 绘制左、右按钮
     *
     * @param canvas
     */
    private void drawBtn(Canvas canvas) {
        // 左侧按钮
        float scale = btnSize / pre.getHeight();
        pre = scaleBitmap(pre, scale);
        // Centres the button between the left view edge and the arc's left edge, and vertically on
        // centerY; onTouchEvent hit-tests this stored position.
        preLeft = (centerX - radius - pre.getWidth()) / 2;
        preTop = centerY - pre.getHeight() / 2;
        canvas.drawBitmap(pre, preLeft, preTop, getPaint());
        canvas.save();

        // 右侧按钮
        next = scaleBitmap(next, scale);
        // The right-hand space is also centerX - radius wide, so adding centerX + radius mirrors
        // the left button's gap into it.
        nextLeft = preLeft + centerX + radius;
        nextTop = preTop;
        canvas.drawBitmap(next, nextLeft, nextTop, getPaint());
        canvas.restore();
    }

    private void drawText(Canvas canvas) {
        canvas.save();

        Paint paint = getPaint();
        paint.setColor(Color.WHITE);
        float size = 82 * density / 1.5f;
        paint.setTextSize(size);
        String text = heart + "";
        float textWidth = paint.measureText(text);
        canvas.drawText(text, centerX - textWidth / 2, centerY, paint);

        // HRV指数
        size = 24 * density / 1.5f;
        paint.setTextSize(size);
        text = hrv;
        textWidth = paint.measureText(text);
        canvas.drawText(text, centerX - textWidth / 2, centerY + radius - size / 3.0f, paint);

        // 年月日
        size = 24 * density / 1.5f;
        paint.setTextSize(size);
        text = time;
        textWidth = paint.measureText(text);
        // The time sits one third of a line above the arc's top edge and stroke, and the date a
        // further 4/3 of the text size above the time.
        canvas.drawText(text, centerX - textWidth / 2, centerY - radius - width_stroke_arc - size / 3.0f, paint);
        text = date;
        textWidth = paint.measureText(text);
        canvas.drawText(text, centerX - textWidth / 2, centerY - radius - width_stroke_arc - 5.0f * size / 3.0f, paint);

        size = 18 * density / 1.5f;
        paint.setTextSize(size);
        String startStr = hadStr1;
        float startWidth = paint.measureText(startStr);
        String endStr = hadStr2;
        float endWidth = paint.measureText(endStr);
        size = 24 * density / 1.5f;
        paint.setTextSize(size);
        String main = days + "";
        float mainWidth = paint.measureText(main);
        // The day line mixes 18- and 24-size text, so each piece is measured at its own size and
        // the sum centres the whole line; each piece then starts where the previous one ends.
        textWidth = startWidth + endWidth + mainWidth;

        size = 18 * density / 1.5f;
        paint.setTextSize(size);
        canvas.drawText(startStr, centerX - textWidth / 2, centerY + radius / 2.0f, paint);
        size = 24 * density / 1.5f;
        paint.setTextSize(size);
        canvas.drawText(main, centerX - textWidth / 2 + startWidth, centerY + radius / 2.0f, paint);
        size = 18 * density / 1.5f;
        paint.setTextSize(size);
        canvas.drawText(endStr, centerX - textWidth / 2 + startWidth + mainWidth, centerY + radius / 2.0f, paint);

        canvas.restore();

    }

    private Bitmap scaleBitmap(Bitmap bitmap, float scale) {
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // Returns the bitmap scaled by scale on both axes, with filtering.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private Paint getPaint() {
        // Each drawing step gets its own copy of the anti-aliased base paint, so colour, style or
        // alpha set for one part never carry into another.
        return new Paint(orgPaint);
    }

    /**
     * 设置电池电量
     */
    public void setBatteryPercent(int percent) {
        // No range check: the value is used directly as the filled percent of the battery outline
        // and as the shown text.
        this.percent = percent;
        invalidate();
    }

    public int getBatteryPercent() {
        return percent;
    }

    /**
     * 显示蓝牙图标
     */
    public void showBluetoothIcon(boolean show) {
        showBluetooth = show;
        invalidate();
    }

    public void setEcgInfoList(List<EcgInfo> list) {
        // The list is kept by reference and position returns to 0; with an empty list showEcgInfo
        // does nothing and the old display stays.
        this.ecgList = list;
        position = 0;
        showEcgInfo(position);
    }

    /**
     * 切换到指定位置的心率记录
     *
     * @param position
     */
    private void showEcgInfo(int position) {
        // Indexes outside the list are ignored, leaving the current record and animation as they
        // are.
        if (position >= 0 && position <= ecgList.size() - 1) {
            ecgInfo = ecgList.get(position);
            initialize();
            parseEcgInfo();
            days = getDays();
            // The old timer is cancelled before a new one starts so two tasks never raise sweep at
            // once; the first tick comes 500 ms after the switch.
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
            mTimer = new Timer();
            mTimer.schedule(getTimerTask(), 500, interval);
        }
    }

    private void parseEcgInfo() {
        if (ecgInfo != null) {
            // The record's time must hold a date and a time separated by a space; without one,
            // s[1] throws ArrayIndexOutOfBoundsException.
            String[] s = ecgInfo.getTime().split(" ");
            date = s[0];
            time = s[1];
            heart = ecgInfo.getHeartRate();
            angle = (heart / (float) heart_max) * sweepAngle;
            // Example: a rate of 72 gives angle 72 / 200 * 290 = 104.4 and stepAngle 104.4 / 100 =
            // 1.044 degrees per tick.
            stepAngle = angle / (1000 / interval);
            sweep = 0;
        }
        invalidate();
    }

    /**
     * 获取检测的天数
     *
     * @return
     */
    private int getDays() {
        // An empty list counts 0 days and a single record counts 1.
        int days = 0;
        if (!ecgList.isEmpty()) {
            days = 1;

            // i moves forward only on a same-day pair (i++) or on a one-day gap (i = j), so the
            // count stops at the first gap over one day, or at a later record that is newer;
            // order of the list decides which days are counted.
            for (int i = 0; i < ecgList.size() - 1; ) {
                for (int j = i + 1; j < ecgList.size(); j++) {
                    String from = ecgList.get(i).getTime();
                    String to = ecgList.get(j).getTime();
                    // UtilsHelper takes the day gap between records i and j, with the later list
                    // entry passed first.
                    int day = UtilsHelper.getBetweenDay(UtilsHelper.getDateFromStr(to), UtilsHelper.getDateFromStr(from));
                    if (day == 1) {
                        days = days + day;
                        i = j;
                        break;
                    } else if (day == 0) {
                        i++;
                    } else {
                        return days;
                    }
                }
            }
        }
        return days;
    }

    private TimerTask getTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                // The last step can overshoot angle by up to one stepAngle before the timer stops.
                if (sweep < angle) {
                    sweep = sweep + stepAngle;
                    // Runs on the Timer's thread, so the redraw is requested with postInvalidate.
                    postInvalidate();
                } else {
                    if (mTimer != null)
                        mTimer.cancel();
                }
            }
        };
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // Hit areas are rebuilt on each event from the positions drawBtn stored and the current
        // bitmap sizes.
        RectF preRf = new RectF(preLeft, preTop, preLeft + pre.getWidth(), preTop + pre.getHeight());
        RectF nextRf = new RectF(nextLeft, nextTop, nextLeft + next.getWidth(), nextTop + next.getHeight());
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
                // The left button moves to the next higher index; at the last record it only tells
                // the listener through noPre.
                if (preRf.contains(event.getX(), event.getY())) {
                    if (position < ecgList.size() - 1) {
                        position++;
                        showEcgInfo(position);
                    } else {
                        if (mClickArea != null)
                            mClickArea.noPre();
                    }
                }
                if (nextRf.contains(event.getX(), event.getY())) {
                    // The right button moves to a lower index; at index 0 it tells the listener
                    // through noNext.
                    if (position > 0) {
                        position--;
                        showEcgInfo(position);
                    } else {
                        if (mClickArea != null)
                            mClickArea.noNext();
                    }
                }
                // rectf is the square around the arc, so a tap anywhere in it reports the shown
                // position, the rate and the record's path.
                if (rectf.contains(event.getX(), event.getY())) {
                    if (mClickArea != null && !ecgList.isEmpty()) {
                        mClickArea.onCenter(position, heart, ecgInfo.getPath());
                    }
                }
                break;
            default:
                break;
        }
        // Every event is consumed, including the down event, which is what lets the view receive
        // the matching up event.
        return true;
    }

    public void setOnClickAreaListener(OnClickAreaListener l) {
        mClickArea = l;
    }

    /**
     * 点击图形区域接口
     */
    public interface OnClickAreaListener {
        /**
         * onCenter gets a tap inside the gauge; noNext and noPre get taps on a button that has no
         * record to move to.
         */
        void onCenter(int position, int heart, String path);
        void noNext();
        void noPre();
    }
}
