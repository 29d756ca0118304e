package com.lansatra.goje.healthcare.data;

import com.bradalin.service.ACObject;

/**
 * One breathing training result: keys user_id, time ("yyyy-MM-dd HH:mm:ss"), mark (0..100) and
 * level (0..3).
 */
public class BreathInfo extends ACObject {

    /**
     * Only user_id is set here. time, mark and level read as "" or 0 until they are put.
     */
    public BreathInfo(long userId) {
        put("user_id", userId);
    }

    public String getTime() {
        return getString("time");
    }

    public int getMark() {
        return getInt("mark");
    }

    public int getLevel() {
        return getInt("level");
    }
}
