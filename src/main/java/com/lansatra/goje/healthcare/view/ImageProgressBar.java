/*
 * Two drawables read from XML attributes make up the bar, and the only state is max and progress.
 * Each setter stores its value and calls invalidate(). onDraw then works out the thumb's size and
 * position again from progress / max, so nothing is cached between frames.
 */
package com.lansatra.goje.healthcare.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.lansatra.goje.healthcare.R;

/**
 * A progress bar drawn with images: proBack fills the view and the thumb image travels along it,
 * bottom to top when the view is taller than wide, else left to right.
 */
public class ImageProgressBar extends View {

    private Drawable thumb;
    private Drawable proBack;
    private int max = 100;
    private int progress = 0;

    public ImageProgressBar(Context context) {
        this(context, null);
    }

    public ImageProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Either attribute may be left out, which leaves that drawable null; onDraw checks both.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ImageProgressBar);
        thumb = ta.getDrawable(R.styleable.ImageProgressBar_thumb);
        proBack = ta.getDrawable(R.styleable.ImageProgressBar_proBack);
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
        int w = getWidth();
        int h = getHeight();
        if (proBack != null) {
            proBack.setBounds(0, 0, w, h);
            proBack.draw(canvas);
        }
        // A max of zero or below would divide by zero in the fraction, so only the background is
        // drawn.
        if (thumb == null || max <= 0) {
            return;
        }
        boolean vertical = h > w;
        int side = Math.min(w, h);
        // The thumb keeps its intrinsic size, cut down to fit the view. A drawable with no
        // intrinsic size gets a square the length of the view's shorter side.
        int tw = thumb.getIntrinsicWidth() > 0 ? Math.min(thumb.getIntrinsicWidth(), w) : side;
        int th = thumb.getIntrinsicHeight() > 0 ? Math.min(thumb.getIntrinsicHeight(), h) : side;
        // Worked example: a 40×200 view with a 40×40 thumb at progress 25 of 100 gives a fraction
        // of 0.25, so top = 160 × 0.75 = 120.
        float fraction = (float) progress / max;
        int left, top;
        if (vertical) {
            left = (w - tw) / 2;
            // Using 1 - fraction puts progress 0 at the bottom edge and max at the top.
            top = (int) ((h - th) * (1 - fraction));
        } else {
            left = (int) ((w - tw) * fraction);
            top = (h - th) / 2;
        }
        thumb.setBounds(left, top, left + tw, top + th);
        thumb.draw(canvas);
    }
}
