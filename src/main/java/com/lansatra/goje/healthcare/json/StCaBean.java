package com.lansatra.goje.healthcare.json;

/**
 * A day's step and calorie totals from the device's history, kept as JSON (Gson).
 */
public class StCaBean {

    /**
     * The field names are the JSON keys Gson reads and writes.
     */
    private int steps;
    private int calorie;

    public StCaBean(int steps, int calorie) {
        this.steps = steps;
        this.calorie = calorie;
    }

    public int getSteps() {
        return steps;
    }

    public int getCalorie() {
        return calorie;
    }
}
