package com.lansatra.goje.healthcare.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Base of the views that draw in customDraw with copies of orgPaint; width and height are the
 * measured size, set before a subclass's onMeasure goes on after super.
 */
public abstract class CustomBaseView extends View {

    protected Paint orgPaint;
    protected int width, height;
    protected float density;

    public CustomBaseView(Context context) {
        super(context);
        init();
    }

    public CustomBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        orgPaint = new Paint();
        // Subclasses copy orgPaint and change the copy, so every drawing starts from the same
        // anti-aliased paint.
        orgPaint.setAntiAlias(true);
        density = getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Both stay 0 until the first measure pass.
        width = getMeasuredWidth();
        height = getMeasuredHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        customDraw(canvas);
    }

    protected abstract void customDraw(Canvas canvas);
}
