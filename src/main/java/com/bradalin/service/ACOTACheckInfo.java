package com.bradalin.service;

/**
 * Which device asks for a firmware update: a device id (0 = none) or a physical id, its current
 * version (null = none), and the update type, channel and batch it belongs to.
 */
public class ACOTACheckInfo {
    private long deviceId;
    private String physicalDeviceId;
    private String version;
    private int otaType;
    private String channel;
    private String batch;

    /**
     * Values are stored as given and never checked, so a deviceId of 0 or a null version passes
     * through as "none". There are no setters, so the object does not change after construction.
     */
    public ACOTACheckInfo(long deviceId, String physicalDeviceId, String version, int otaType, String channel, String batch) {
        this.deviceId = deviceId;
        this.physicalDeviceId = physicalDeviceId;
        this.version = version;
        this.otaType = otaType;
        this.channel = channel;
        this.batch = batch;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public String getPhysicalDeviceId() {
        return physicalDeviceId;
    }

    public String getVersion() {
        return version;
    }

    public int getOtaType() {
        return otaType;
    }

    public String getChannel() {
        return channel;
    }

    public String getBatch() {
        return batch;
    }
}
