/*
 * Routes the activity's content through a SlidingMenu inflated in onCreate. Every setContentView
 * overload ends in the three-argument one, which hands the view to the menu; the menu is put into
 * the window the first time only.
 */
package com.lansatra.goje.healthcare.slidingmenu;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.lansatra.goje.healthcare.R;

/**
 * A FragmentActivity whose content sits above a sliding menu: setContentView gives the content,
 * setBehindContentView the menu, and findViewById finds views of both.
 */
public class SlidingFragmentActivity extends FragmentActivity {

    private SlidingMenu slidingMenu;
    private boolean attached;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every setContentView and setBehindContentView call uses slidingMenu, so a subclass must
        // call super.onCreate before setting either.
        slidingMenu = (SlidingMenu) getLayoutInflater().inflate(R.layout.slidingmenu_main, null);
    }

    @Override
    public void setContentView(int layoutResID) {
        setContentView(getLayoutInflater().inflate(layoutResID, slidingMenu, false));
    }

    @Override
    public void setContentView(View view) {
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // setContent replaces any earlier content, so later calls swap the content without adding
        // the menu to the window again; params is not passed on, and the content always fills the
        // menu.
        slidingMenu.setContent(view);
        // attached keeps the same SlidingMenu from being added to the window twice.
        if (!attached) {
            attached = true;
            super.setContentView(slidingMenu, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void setBehindContentView(int layoutResID) {
        setBehindContentView(getLayoutInflater().inflate(layoutResID, slidingMenu, false));
    }

    public void setBehindContentView(View view) {
        slidingMenu.setMenu(view);
    }

    public SlidingMenu getSlidingMenu() {
        return slidingMenu;
    }

    @Override
    public View findViewById(int id) {
        // The window is searched first; only views it cannot find are looked up through the menu
        // itself.
        View view = super.findViewById(id);
        if (view == null && slidingMenu != null) {
            // The menu may be set before the content, while the window does not hold it yet.
            view = slidingMenu.findViewById(id);
        }
        return view;
    }
}
