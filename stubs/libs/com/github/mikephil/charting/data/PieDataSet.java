// Replacement for MPAndroidChart's PieDataSet: the slices' values, their colours (repeated when
// fewer than slices) and the gap between slices in degrees. Slices are not selectable in the
// replacement PieChart, so there is no selection shift to apply.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class PieDataSet {

    private final List<Entry> entries;
    private List<Integer> colors = new ArrayList<Integer>();
    private float sliceSpace;

    public PieDataSet(List<Entry> entries, String label) {
        this.entries = entries;
        colors.add(0xff8dc8e8);
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public void setSliceSpace(float degrees) {
        this.sliceSpace = degrees;
    }

    public float getSliceSpace() {
        return sliceSpace;
    }

    public void setColors(List<Integer> colors) {
        this.colors = colors;
    }

    public int getColor(int index) {
        return colors.get(index % colors.size());
    }

    public void setSelectionShift(float shift) {
    }
}
