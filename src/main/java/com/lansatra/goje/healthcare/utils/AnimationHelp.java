package com.lansatra.goje.healthcare.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/**
 * View animations of the image scroller.
 */
public class AnimationHelp {

    private static final long DURATION = 300;

    /**
     * Moves the view by dx while it grows to the centre item's size, e.g. a neighbour sliding into
     * the middle.
     */
    public static Animation translateAndScale(View view, int dx) {
        // true shares the set's interpolator, so the scale and the move stay in step.
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(new ScaleAnimation(1f, 1.2f, 1f, 1.2f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
        set.addAnimation(new TranslateAnimation(0, dx, 0, 0));
        set.setDuration(DURATION);
        // fillAfter is off, so the view returns to its place and size at the end. The returned set
        // lets the caller act on its end.
        view.startAnimation(set);
        return set;
    }
}
