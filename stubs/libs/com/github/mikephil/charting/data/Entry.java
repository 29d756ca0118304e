// Replacement for MPAndroidChart's Entry (the chart library is not used from a registry here):
// one value at an x index, as SportRecordActivity builds its pie slices.
package com.github.mikephil.charting.data;

public class Entry {

    private final float val;
    private final int xIndex;

    public Entry(float val, int xIndex) {
        this.val = val;
        this.xIndex = xIndex;
    }

    public float getVal() {
        return val;
    }

    public int getXIndex() {
        return xIndex;
    }
}
