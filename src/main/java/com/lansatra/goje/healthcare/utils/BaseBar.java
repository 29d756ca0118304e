/*
 * Static helpers that find the bar's views in the activity's current content by id, so they work
 * only after setContentView has placed the bar. Every entry point goes through initBar for
 * background, text and colour. The left-bar variants then show the button and wire its listener,
 * while initBar32F7 hides it. Title resource ids are turned into strings before they reach the
 * shared String overload.
 */
package com.lansatra.goje.healthcare.utils;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lansatra.goje.healthcare.R;

/**
 * Fills the title bar an activity's layout includes (title_layout: layout_title with the left
 * ImageButton title_layout_left and the title title_layout_center).
 */
public class BaseBar {

    private static final int TEXT_32 = Color.argb(255, 50, 50, 50);
    private static final int BACK_F7 = Color.argb(255, 247, 247, 247);

    /**
     * Title #323232 on #F7F7F7, without a left button.
     */
    public static void initBar32F7(Activity activity, int title) {
        initBar(activity, activity.getString(title), TEXT_32, BACK_F7);
        // initBar never touches the button, so this line alone decides its visibility and
        // overrides whatever the layout gave it.
        activity.findViewById(R.id.title_layout_left).setVisibility(View.GONE);
    }

    /**
     * Title #323232 on #F7F7F7 with the back icon on the left.
     */
    public static void initLeftBar32F7(Activity activity, int title, View.OnClickListener listener) {
        initLeftBar(activity, title, TEXT_32, R.drawable.image_back, BACK_F7, listener);
    }

    public static void initLeftBar(Activity activity, int title, int titleColor, int leftIcon, int barColor,
                                   View.OnClickListener listener) {
        initLeftBar(activity, activity.getString(title), titleColor, leftIcon, barColor, listener);
    }

    public static void initLeftBar(Activity activity, String title, int titleColor, int leftIcon, int barColor,
                                   View.OnClickListener listener) {
        initBar(activity, title, titleColor, barColor);
        ImageButton left = (ImageButton) activity.findViewById(R.id.title_layout_left);
        left.setImageResource(leftIcon);
        // Set VISIBLE explicitly, since the layout or an earlier initBar32F7 call may have left it
        // GONE.
        left.setVisibility(View.VISIBLE);
        left.setOnClickListener(listener);
    }

    private static void initBar(Activity activity, String title, int titleColor, int barColor) {
        activity.findViewById(R.id.layout_title).setBackgroundColor(barColor);
        TextView text = (TextView) activity.findViewById(R.id.title_layout_center);
        text.setText(title);
        text.setTextColor(titleColor);
    }
}
