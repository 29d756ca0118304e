package com.lansatra.goje.healthcare.json;

import java.util.ArrayList;

/**
 * One day's workout summary sent as JSON (Gson): minutes per heart-rate zone, lowest zone first,
 * and their sum.
 */
public class SportMsgBean {

    private ArrayList<Integer> details;
    private int sum;

    public void setDetails(ArrayList<Integer> details) {
        this.details = details;
    }

    /**
     * Copies details in order. details must be set first, by setDetails or by Gson; a null list or
     * a null element throws here.
     */
    public int[] getDetailsArr() {
        int[] arr = new int[details.size()];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = details.get(i);
        }
        return arr;
    }

    public int getSum() {
        return sum;
    }

    public void setSum(int sum) {
        this.sum = sum;
    }
}
