/*
 * Each getInstance call returns a new object holding only the context, and obtainWindow builds a
 * fresh PopupWindow on each call, so nothing is shared between popups. The caller's view is
 * centred in the container, and the window's width comes from the current screen width. Both
 * buttons pass the window to their listener, so the listener decides whether to dismiss it. The
 * returned window is not shown; the caller must show it.
 */
package com.lansatra.goje.healthcare.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.lansatra.goje.healthcare.R;

/**
 * Builds two-button popup windows on window_corners_container: the caller's view, a negative
 * (left) and a positive (right) button, four fifths of the screen wide.
 */
public class PopupManage {

    private final Context context;

    private PopupManage(Context context) {
        this.context = context;
    }

    public static PopupManage getInstance(Context context) {
        return new PopupManage(context);
    }

    public PopupWindow obtainWindow(View contentView, int negativeText, int positiveText, Drawable background,
                                    final OnNegativeClickListener negative, final OnPositiveClickListener positive,
                                    PopupWindow.OnDismissListener dismissListener) {
        View root = LayoutInflater.from(context).inflate(R.layout.window_corners_container, null);
        FrameLayout container = (FrameLayout) root.findViewById(R.id.window_container);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        container.addView(contentView, params);

        // Focusable, so it takes input while open. On a screen 1080 px wide the width is 1080 * 4
        // / 5 = 864 px.
        final PopupWindow window = new PopupWindow(root,
                context.getResources().getDisplayMetrics().widthPixels * 4 / 5,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setBackgroundDrawable(background);
        window.setOnDismissListener(dismissListener);

        Button left = (Button) root.findViewById(R.id.window_left);
        Button right = (Button) root.findViewById(R.id.window_right);
        // negativeText and positiveText are string resource ids, set through the int overload of
        // setText.
        left.setText(negativeText);
        right.setText(positiveText);
        // Neither button dismisses the window by itself. negative and positive must be non-null,
        // since each click calls them without a check.
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                negative.onClick(window);
            }
        });
        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                positive.onClick(window);
            }
        });
        return window;
    }

    public interface OnNegativeClickListener {
        void onClick(PopupWindow window);
    }

    public interface OnPositiveClickListener {
        void onClick(PopupWindow window);
    }
}
