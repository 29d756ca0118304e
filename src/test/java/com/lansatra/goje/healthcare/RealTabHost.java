package com.lansatra.goje.healthcare;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost and its TabSpec run their own code under Robolectric. The built-in ShadowTabHost
 * keeps the tabs in a list of its own and puts the indicators beside the TabWidget, so
 * FragmentTabHost never switches fragments and getTabWidget().getChildAt(i) is null.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /**
     * Shadowing TabSpec with no methods lets its real code run too.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
