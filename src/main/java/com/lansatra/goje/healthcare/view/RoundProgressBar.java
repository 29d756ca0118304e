/*
 * Style attributes are read once in the constructor, and their default sizes are scaled by the
 * screen density. setMax and setProgress store their value and invalidate. onDraw then paints four
 * layers in order: the centre disc, the ring track, the progress arc and the optional text. All
 * four share one Paint and one RectF, so each layer sets the style, colour or width it needs
 * before drawing.
 */
package com.lansatra.goje.healthcare.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lansatra.goje.healthcare.R;

/**
 * A round progress bar: a ring in ringColor, the progress from startAngle in ringProgressColor
 * (an arc for STROKE, a filled sector for FILL), the centre in centerColor and the percentage in
 * the middle when textIsDisplayable.
 */
public class RoundProgressBar extends View {

    /**
     * These are the values of the style attribute; any value other than FILL is drawn as a stroked
     * arc.
     */
    public static final int STROKE = 0;
    public static final int FILL = 1;

    private int max;
    private int progress;
    private int startAngle;
    private int ringColor;
    private int ringProgressColor;
    private float ringWidth;
    private int centerColor;
    private int textColor;
    private float textSize;
    private boolean textIsDisplayable;
    private int style;

    /**
     * Allocated once rather than in onDraw. Each layer overwrites whichever paint settings it
     * relies on.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
        max = ta.getInteger(R.styleable.RoundProgressBar_max, 100);
        progress = ta.getInteger(R.styleable.RoundProgressBar_progress, 0);
        // Canvas angles run clockwise from three o'clock, so the default of -90 starts the
        // progress at twelve o'clock.
        startAngle = ta.getInteger(R.styleable.RoundProgressBar_startAngle, -90);
        ringColor = ta.getColor(R.styleable.RoundProgressBar_ringColor, Color.argb(255, 220, 220, 220));
        ringProgressColor = ta.getColor(R.styleable.RoundProgressBar_ringProgressColor, Color.argb(255, 29, 222, 194));
        ringWidth = ta.getDimension(R.styleable.RoundProgressBar_ringWidth, 6 * density);
        centerColor = ta.getColor(R.styleable.RoundProgressBar_centerColor, Color.TRANSPARENT);
        textColor = ta.getColor(R.styleable.RoundProgressBar_textColor, Color.argb(255, 50, 50, 50));
        textSize = ta.getDimension(R.styleable.RoundProgressBar__textSize, 16 * density);
        textIsDisplayable = ta.getBoolean(R.styleable.RoundProgressBar_textIsDisplayable, true);
        style = ta.getInt(R.styleable.RoundProgressBar_style, STROKE);
        ta.recycle();
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // A stroke is centred on its path, so half the ring width is taken off to keep the ring
        // inside the view. Example: a 100×80 view with a 6 px ring gives cx 50, cy 40 and radius
        // 37, so the ring's outer edge sits at 40.
        float radius = Math.min(cx, cy) - ringWidth / 2;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(centerColor);
        // The disc reaches only to the ring's inner edge, so the ring is not covered.
        canvas.drawCircle(cx, cy, radius - ringWidth / 2, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ringWidth);
        paint.setColor(ringColor);
        canvas.drawCircle(cx, cy, radius, paint);

        // The fraction is capped at 1, so progress above max draws a full circle and 100%. A max
        // of zero or below gives 0 rather than dividing by zero.
        float fraction = max > 0 ? Math.min(1f, (float) progress / max) : 0f;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        paint.setColor(ringProgressColor);
        if (style == FILL) {
            paint.setStyle(Paint.Style.FILL);
            // With useCenter set to true, the arc is closed through the centre into a filled
            // sector.
            canvas.drawArc(oval, startAngle, 360 * fraction, true, paint);
        } else {
            // This arc keeps the STROKE style and the ringWidth set for the track, so it lies
            // exactly over the ring.
            canvas.drawArc(oval, startAngle, 360 * fraction, false, paint);
        }

        if (textIsDisplayable) {
            // The percentage is truncated, not rounded: progress 2 of 3 shows 66%.
            String text = (int) (fraction * 100) + "%";
            paint.setStyle(Paint.Style.FILL);
            // The stroke width is cleared and the style set to FILL so the text is not outlined at
            // the ring's width.
            paint.setStrokeWidth(0);
            paint.setColor(textColor);
            paint.setTextSize(textSize);
            // The text is centred horizontally by its measured width. Adding a third of the text
            // size to cy lowers the baseline so the digits sit roughly in the middle.
            canvas.drawText(text, cx - paint.measureText(text) / 2, cy + textSize / 3, paint);
        }
    }
}
