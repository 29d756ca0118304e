// Replacement for MPAndroidChart's Legend. The replacement PieChart draws no legend (the app
// turns it off), so there is nothing to switch.
package com.github.mikephil.charting.components;

public class Legend {

    public void setEnabled(boolean enabled) {
    }
}
