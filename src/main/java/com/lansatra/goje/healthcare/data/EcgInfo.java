package com.lansatra.goje.healthcare.data;

import com.bradalin.service.ACObject;

/**
 * One ECG measurement: keys user_id, time ("yyyy-MM-dd HH:mm:ss"), ecg_path (the .ecg file),
 * analyze (UtilsHelper.obtainAnalyzeString) and heart_rate.
 */
public class EcgInfo extends ACObject {

    /**
     * Only user_id is set here; time, ecg_path, analyze and heart_rate are put by whoever fills
     * the record.
     */
    public EcgInfo(long userId) {
        put("user_id", userId);
    }

    public String getTime() {
        return getString("time");
    }

    public String getPath() {
        return getString("ecg_path");
    }

    public String getAnalyze() {
        return getString("analyze");
    }

    public int getHeartRate() {
        return getInt("heart_rate");
    }
}
