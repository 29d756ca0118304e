/*
 * Lazily creates one ConnectionManager for the process. getInstance is synchronized, so two first
 * calls at once cannot create two instances, and they cannot end up with two DeviceBins.
 */
package com.lansatra.goje.healthcare.manager;

/**
 * Hands every screen the one DeviceBin.
 */
public class ConnectionManager {

    private static ConnectionManager instance;

    private final DeviceBin deviceBin = new DeviceBin();

    private ConnectionManager() {
    }

    public static synchronized ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
        }
        return instance;
    }

    public DeviceBin getDeviceBin() {
        return deviceBin;
    }
}
