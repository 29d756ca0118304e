/*
 * Holds one air quality reading with its low and high bounds, fixed at construction with no
 * setters.
 */
package com.bradalin.service;

/**
 * An air quality index reading.
 */
public class ACAQI {
    private int aqi;
    private int min;
    private int max;
    /**
     * Kept as given; nothing here parses it as a time.
     */
    private String timestamp;

    public ACAQI(int aqi, int min, int max, String timestamp) {
        this.aqi = aqi;
        this.min = min;
        this.max = max;
        this.timestamp = timestamp;
    }

    public int getAqi() {
        return aqi;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    public String getTimestamp() {
        return timestamp;
    }
}
