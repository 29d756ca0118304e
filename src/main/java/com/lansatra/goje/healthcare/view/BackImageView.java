/*
 * Paints one anti-aliased circle centred above the top edge and filled with a two-colour linear
 * gradient rotated 45 degrees about that centre; onSizeChanged stores the geometry that drawCanvas
 * and getShader read.
 */
package com.lansatra.goje.healthcare.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;

public class BackImageView extends BaseCustomView {


    int centerX, centerY;
    int radius;

    public BackImageView(Context context) {
        super(context);
    }

    public BackImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (isSizeChanged) {
            // For an 800 px tall view, centerY is -100 and radius is 800, so the circle's lowest
            // point is at 700.
            centerX = getWidth() / 2;
            centerY = -getHeight() / 8;
            radius = getHeight();
        }
    }

    @Override
    protected void drawCanvas(Canvas canvas) {
        drawCircle(canvas);
    }

    private void drawCircle(Canvas canvas) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(getShader());
        canvas.drawCircle(centerX, centerY, radius, paint);
    }

    private Shader getShader() {
        // Positions 0.5 and 1 keep the first colour solid over half the gradient line, then blend
        // to the second.
        Shader shader = new LinearGradient(0, 0, getWidth(), centerY + radius,
                new int[]{Color.argb(255, 24, 229, 207), Color.argb(255, 20, 235, 172)},
                new float[]{0.5f, 1.f}, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        matrix.setRotate(45, centerX, centerY);
        shader.setLocalMatrix(matrix);
        return shader;
    }

}
