/*
 * Builds two-button windows that wrap a caller's content view in the shared rounded container
 * layout, either as a Dialog or as a PopupWindow. Both paths inflate the same container, center
 * the content in its FrameLayout, and bind the left and right buttons to the given labels and
 * listeners. Both windows are four fifths of the screen width wide and wrap their content in
 * height. The int overloads resolve string resource ids and delegate to the String versions. The
 * PopupWindow path gathers its settings in a WindowParamInfos before obtainWindow applies them.
 */
package com.lansatra.goje.healthcare.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.lansatra.goje.healthcare.R;

public class WindowTools {

    public static Dialog obtain2BtDialog(Context context, View contentView, String leftS, String rightS,
                                         OnClickListener leftClick, OnClickListener rightClick) {
        Dialog dialog = new Dialog(context, R.style.Dialog);
        // The container is inflated with no parent, so the layout params that take effect are set
        // in code below.
        View rootView = LayoutInflater.from(context).inflate(
                R.layout.window_corners_container, null);

        FrameLayout container = (FrameLayout) rootView
                .findViewById(R.id.window_container);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        // addView throws IllegalStateException if contentView already has a parent, so each
        // content view can back only one window.
        contentView.setLayoutParams(params);
        container.addView(contentView);

        Button left = (Button) rootView.findViewById(R.id.window_left);
        Button right = (Button) rootView.findViewById(R.id.window_right);
        left.setText(leftS);
        right.setText(rightS);
        left.setOnClickListener(leftClick);
        right.setOnClickListener(rightClick);
        dialog.setContentView(rootView);

        // A fresh LayoutParams replaces the dialog window's attributes. The width is four fifths
        // of the screen, so 1080 pixels gives 864.
        WindowManager.LayoutParams param = new WindowManager.LayoutParams();
        DisplayMetrics dm = UtilsHelper.getDisplayMetrics(context);
        param.width = dm.widthPixels * 4 / 5;
        param.height = LayoutParams.WRAP_CONTENT;
        Window window = dialog.getWindow();
        window.setAttributes(param);
        // The transparent window background lets the container's own rounded drawable show as the
        // visible edge.
        window.setBackgroundDrawableResource(R.drawable.back_transparent);

        return dialog;

    }

    public static Dialog obtain2BtDialog(Context context, View contentView, int leftId, int rightId,
                                         OnClickListener leftClick, OnClickListener rightClick) {

        return obtain2BtDialog(context, contentView, context.getString(leftId),
                context.getString(rightId), leftClick, rightClick);
    }

    public static PopupWindow obtain2BtWindow(Context context, View contentView, String leftS, String rightS,
                                              OnClickListener leftClick, OnClickListener rightClick) {

        // Collects content, size and background so that obtainWindow only has to apply them.
        WindowParamInfos param = new WindowParamInfos();

        View rootView = LayoutInflater.from(context).inflate(
                R.layout.window_corners_container, null);

        FrameLayout container = (FrameLayout) rootView
                .findViewById(R.id.window_container);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        contentView.setLayoutParams(params);
        container.addView(contentView);

        Button left = (Button) rootView.findViewById(R.id.window_left);
        Button right = (Button) rootView.findViewById(R.id.window_right);
        left.setText(leftS);
        right.setText(rightS);
        left.setOnClickListener(leftClick);
        right.setOnClickListener(rightClick);

        param.contentView = rootView;
        DisplayMetrics dm = UtilsHelper.getDisplayMetrics(context);
        param.width = dm.widthPixels * 4 / 5;
        param.height = LayoutParams.WRAP_CONTENT;
        // Unlike the dialog path, the rounded background is set on the PopupWindow itself rather
        // than on a window behind it.
        param.background = context.getResources().getDrawable(R.drawable.back_window_corners);

        return obtainWindow(param);
    }


    public static PopupWindow obtain2BtWindow(Context context, View contentView, int leftId, int rightId,
                                              OnClickListener leftClick, OnClickListener rightClick) {
        return obtain2BtWindow(context, contentView, context.getString(leftId),
                context.getString(rightId), leftClick, rightClick);
    }

    /**
     * Only view, size and background are applied; focus, animation and touch handling stay at the
     * PopupWindow defaults.
     */
    private static PopupWindow obtainWindow(WindowParamInfos param) {

        PopupWindow window = new PopupWindow();
        window.setContentView(param.contentView);

        window.setWidth(param.width);
        window.setHeight(param.height);

        window.setBackgroundDrawable(param.background);

        return window;
    }

    /**
     * Plain holder passed from obtain2BtWindow to obtainWindow; a value left unset stays null or
     * 0.
     */
    public static class WindowParamInfos {
        View contentView;
        Drawable background;
        int width, height;

        public WindowParamInfos(View contentView, Drawable background,
                                int width, int height) {
            super();
            this.contentView = contentView;
            this.background = background;
            this.width = width;
            this.height = height;
        }

        public WindowParamInfos() {
            super();
        }

    }

}
