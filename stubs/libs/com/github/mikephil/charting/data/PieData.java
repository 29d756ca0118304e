// Replacement for MPAndroidChart's PieData: the data set. The replacement PieChart draws neither
// slice names nor value labels (the app turns them off), so the names are not kept.
package com.github.mikephil.charting.data;

import java.util.List;

public class PieData {

    private final PieDataSet dataSet;

    public PieData(List<String> xVals, PieDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public PieDataSet getDataSet() {
        return dataSet;
    }

    public void setDrawValues(boolean enabled) {
    }
}
