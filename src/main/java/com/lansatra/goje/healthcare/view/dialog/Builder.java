/*
 * The constructor inflates the layout, finds its views, hides both buttons and installs the layout
 * in a plain Dialog. The setters fill in the title, content and buttons, and show() opens the
 * dialog and then sets its width. A button's listener is the only handler it gets, so a click
 * leaves the dialog open unless that listener calls dismiss().
 */
package com.lansatra.goje.healthcare.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lansatra.goje.healthcare.R;

/**
 * A dialog on the rounded window_corners_container: an optional title, the caller's view, and a
 * negative (left) and positive (right) button that only show once set, so a dialog with neither
 * has no button row.
 */
public class Builder {

    private final Context context;
    private final Dialog dialog;
    private final TextView title;
    private final FrameLayout container;
    private final Button negative;
    private final Button positive;

    public Builder(Context context) {
        this.context = context;
        dialog = new Dialog(context);
        // Android requires window features to be requested before setContentView. Calling it later
        // makes the platform throw an exception.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View root = LayoutInflater.from(context).inflate(R.layout.window_corners_container, null);
        title = (TextView) root.findViewById(R.id.window_title);
        container = (FrameLayout) root.findViewById(R.id.window_container);
        negative = (Button) root.findViewById(R.id.window_left);
        positive = (Button) root.findViewById(R.id.window_right);
        negative.setVisibility(View.GONE);
        positive.setVisibility(View.GONE);
        dialog.setContentView(root);
        // A transparent window background lets the layout's own rounded background show instead of
        // the default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setTitle(int resId) {
        title.setText(resId);
        title.setVisibility(View.VISIBLE);
    }

    public Builder setView(View view) {
        // Existing views are removed first, so calling setView again replaces the content instead
        // of stacking it.
        container.removeAllViews();
        container.addView(view);
        return this;
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
    }

    /**
     * Calling this again replaces the text and the listener. It returns the builder so calls can
     * be chained.
     */
    public Builder setOnPositiveClick(int textRes, View.OnClickListener listener) {
        positive.setText(textRes);
        positive.setOnClickListener(listener);
        positive.setVisibility(View.VISIBLE);
        return this;
    }

    public Builder setOnNegativiClick(int textRes, View.OnClickListener listener) {
        negative.setText(textRes);
        negative.setOnClickListener(listener);
        negative.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * The window is shown first and then sized. The width is multiplied before dividing, so a 1080
     * px screen gives 864 px and a 1079 px screen gives 863 px.
     */
    public void show() {
        dialog.show();
        // Four fifths of the screen wide, like the app's other two-button windows.
        dialog.getWindow().setLayout(context.getResources().getDisplayMetrics().widthPixels * 4 / 5,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
