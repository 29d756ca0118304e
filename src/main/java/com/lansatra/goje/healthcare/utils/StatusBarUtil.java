package com.lansatra.goje.healthcare.utils;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.WindowManager;

/**
 * Colours the status bar (Android 5.0 and later; earlier systems keep theirs).
 */
public class StatusBarUtil {

    /**
     * alpha darkens the colour: 0 keeps it, 255 makes it black.
     */
    public static void setColor(Activity activity, int color, int alpha) {
        if (Build.VERSION.SDK_INT < 21) {
            return;
        }
        // e.g. red 200 with alpha 51 gives keep 0.8, so the red becomes 160.
        float keep = 1 - alpha / 255f;
        // The colour's own alpha is dropped, so the bar is opaque.
        int dark = Color.argb(255, (int) (Color.red(color) * keep), (int) (Color.green(color) * keep),
                (int) (Color.blue(color) * keep));
        // setStatusBarColor only takes effect with this flag set and the translucent-status flag
        // cleared.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        activity.getWindow().setStatusBarColor(dark);
    }
}
