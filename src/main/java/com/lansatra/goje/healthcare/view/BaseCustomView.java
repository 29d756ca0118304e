package com.lansatra.goje.healthcare.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * Base of the views that draw themselves in drawCanvas. isSizeChanged turns true at the first size
 * change and is not set again, so a subclass may clear it once it has taken its geometry.
 */
public abstract class BaseCustomView extends View {

    protected boolean isSizeChanged = false;
    protected float density;

    private boolean sized = false;

    public BaseCustomView(Context context) {
        super(context);
        // Multiply a dp value by density to get pixels.
        density = getResources().getDisplayMetrics().density;
    }

    public BaseCustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // sized keeps isSizeChanged from turning true again on later size changes, even after a
        // subclass has cleared it.
        if (!sized) {
            sized = true;
            isSizeChanged = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawCanvas(canvas);
    }

    protected abstract void drawCanvas(Canvas canvas);
}
