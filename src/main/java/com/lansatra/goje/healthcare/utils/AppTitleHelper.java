/*
 * Inflates the title bar once in the constructor and keeps its left button and title, so every
 * setter changes that one view tree. The title's place depends on two pieces of state, the chosen
 * gravity and the button's visibility. placeTitle recomputes it whenever either changes, so
 * calling those setters in any order gives the same layout. Margins are given in dp and scaled by
 * the density read at construction.
 */
package com.lansatra.goje.healthcare.utils;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lansatra.goje.healthcare.R;

/**
 * Builds a title bar view (title_framelayout) for an activity to add to its title_container: a
 * left button and a title, centred or beside the button.
 */
public class AppTitleHelper {

    public enum TitleGravity {
        Left, Center
    }

    private final View titleView;
    private final ImageButton button;
    private final TextView title;
    private final float density;
    /**
     * Center by default, but placeTitle first runs only when setTitleGravity or setBtnVisibility
     * is called, so until then the inflated layout's own placement holds.
     */
    private TitleGravity gravity = TitleGravity.Center;

    public AppTitleHelper(Activity activity) {
        // Inflated without a parent, so the caller must add getTitleView to a container before it
        // shows.
        titleView = LayoutInflater.from(activity).inflate(R.layout.title_framelayout, null);
        button = (ImageButton) titleView.findViewById(R.id.title_layout_left);
        title = (TextView) titleView.findViewById(R.id.title_layout_center);
        // Read once; the margins in placeTitle multiply dp values by it.
        density = activity.getResources().getDisplayMetrics().density;
    }

    public void setTitleGravity(TitleGravity gravity) {
        this.gravity = gravity;
        placeTitle();
    }

    public void setTitle(int resId) {
        title.setText(resId);
    }

    public void setTitleColor(int color) {
        title.setTextColor(color);
    }

    public void setImage(int resId) {
        button.setImageResource(resId);
    }

    /**
     * placeTitle runs again because the Left margin depends on whether the button is GONE.
     */
    public void setBtnVisibility(int visibility) {
        button.setVisibility(visibility);
        placeTitle();
    }

    public void setBtnClickListener(View.OnClickListener listener) {
        button.setOnClickListener(listener);
    }

    public void setBackgroundColor(int color) {
        titleView.setBackgroundColor(color);
    }

    public View getTitleView() {
        return titleView;
    }

    private void placeTitle() {
        // The cast requires the title to sit directly in a FrameLayout in title_framelayout.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) title.getLayoutParams();
        if (gravity == TitleGravity.Left) {
            // At density 2 with the button visible the margin is 48 * 2 = 96 px. An INVISIBLE
            // button still keeps the 48dp margin, because only GONE counts.
            lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            // Beside the 48dp button, or at the edge when the button is hidden.
            lp.leftMargin = (int) ((button.getVisibility() == View.GONE ? 16 : 48) * density);
        } else {
            lp.gravity = Gravity.CENTER;
            lp.leftMargin = 0;
        }
        title.setLayoutParams(lp);
    }
}
