/*
 * Record of one firmware update file: its name, type, checksum and download address, set once by
 * the constructor and only read afterwards.
 */
package com.bradalin.service;

/**
 * One file of a firmware update.
 */
public class ACOTAFileInfo {
    private String name;
    private int type;
    private int checksum;
    private String downloadUrl;

    public ACOTAFileInfo(String name, int type, int checksum, String downloadUrl) {
        this.name = name;
        this.type = type;
        this.checksum = checksum;
        // The address is kept exactly as given, with no check.
        this.downloadUrl = downloadUrl;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public int getChecksum() {
        return checksum;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
}
