/*
 * Read-only PM2.5 reading for one period, set once by its constructor.
 */
package com.bradalin.service;

/**
 * A PM2.5 reading: average, minimum and maximum over its period.
 */
public class ACPM25 {
    /**
     * The reading's time, kept as unparsed text.
     */
    private String timestamp;
    /**
     * All three values are whole numbers, and the constructor does not check that min <= avg <=
     * max.
     */
    private int avg;
    private int min;
    private int max;

    public ACPM25(String timestamp, int avg, int min, int max) {
        this.timestamp = timestamp;
        this.avg = avg;
        this.min = min;
        this.max = max;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public int getAvg() {
        return avg;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }
}
