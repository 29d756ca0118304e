/*
 * Holds the cloud's record of one device; all eight values are strings kept exactly as given, set
 * once in the constructor and read through getters, with no parsing of times or versions.
 */
package com.bradalin.service;

/**
 * What the cloud knows of a device: addresses, versions, activation and location.
 */
public class ACDevice {
    private String ip;
    private String devVersion;
    private String modVersion;
    private String activeTime;
    private String lastOnlineTime;
    private String country;
    private String province;
    private String city;

    /**
     * All eight parameters are Strings, so a call that swaps two of them, say activeTime and
     * lastOnlineTime, still compiles; keep the argument order matching this list.
     */
    public ACDevice(String ip, String devVersion, String modVersion, String activeTime, String lastOnlineTime, String country, String province, String city) {
        this.ip = ip;
        this.devVersion = devVersion;
        this.modVersion = modVersion;
        this.activeTime = activeTime;
        this.lastOnlineTime = lastOnlineTime;
        this.country = country;
        this.province = province;
        this.city = city;
    }

    public String getIp() {
        return ip;
    }

    public String getDevVersion() {
        return devVersion;
    }

    public String getModVersion() {
        return modVersion;
    }

    public String getActiveTime() {
        return activeTime;
    }

    public String getLastOnlineTime() {
        return lastOnlineTime;
    }

    public String getCountry() {
        return country;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }
}
