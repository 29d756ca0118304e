/*
 * Carries the values a device sends when it is activated, fixed at construction;
 * ACDeviceMgr.activateDevice takes it.
 */
package com.bradalin.service;

/**
 * What a device reports when it is activated; mac, module version and location may be null.
 */
public class ACDeviceActive {
    private String physicalDeviceId;
    private String deviceVersion;
    private String mac;
    private String moduleVersion;
    /**
     * Boxed Double so that an absent coordinate stays null; unboxing it to double without a null
     * check throws NullPointerException.
     */
    private Double latitude;
    private Double longitude;

    /**
     * The first four parameters are all Strings, so swapped arguments compile unnoticed; keep this
     * order.
     */
    public ACDeviceActive(String physicalDeviceId, String deviceVersion, String mac, String moduleVersion, Double latitude, Double longitude) {
        this.physicalDeviceId = physicalDeviceId;
        this.deviceVersion = deviceVersion;
        this.mac = mac;
        this.moduleVersion = moduleVersion;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getPhysicalDeviceId() {
        return physicalDeviceId;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }

    public String getMac() {
        return mac;
    }

    public String getModuleVersion() {
        return moduleVersion;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }
}
