package com.lansatra.goje.healthcare.data;

import com.bradalin.service.ACObject;

/**
 * One workout sample or day: keys user_id, time ("yyyy-MM-dd HH:mm:ss"), sport_heart (bpm), steps
 * and calorie.
 */
public class SportInfo extends ACObject {

    /**
     * Only user_id is set here; time, sport_heart, steps and calorie are put by the caller.
     */
    public SportInfo(long userId) {
        put("user_id", userId);
    }

    public String getTime() {
        return getString("time");
    }

    public int getSteps() {
        return getInt("steps");
    }

    public int getCalorie() {
        return getInt("calorie");
    }
}
