/*
 * Carries the answer to an update check, and which of its two constructors built it decides
 * whether the remaining fields carry meaning.
 */
package com.bradalin.service;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to an update check: whether there is an update and, if so, the versions, mode,
 * log, status and files of it.
 */
public class ACOTAUpgradeInfo {
    private boolean update;
    private String currentVersion;
    private String targetVersion;
    private int otaMode;
    private String upgradeLog;
    private int status;
    private List<ACOTAFileInfo> files = new ArrayList<ACOTAFileInfo>();

    /**
     * No-update answer: update is taken as given, versions stay null, mode and status stay 0, and
     * files keeps the empty default list.
     */
    public ACOTAUpgradeInfo(boolean update, String upgradeLog) {
        this.update = update;
        this.upgradeLog = upgradeLog;
    }

    /**
     * Always marks an update as available; the given list replaces the empty default, so a null
     * argument makes getFiles return null.
     */
    public ACOTAUpgradeInfo(String currentVersion, String targetVersion, int otaMode, String upgradeLog, int status, List<ACOTAFileInfo> files) {
        this.update = true;
        this.currentVersion = currentVersion;
        this.targetVersion = targetVersion;
        this.otaMode = otaMode;
        this.upgradeLog = upgradeLog;
        this.status = status;
        this.files = files;
    }

    public boolean isUpdate() {
        return update;
    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    public String getTargetVersion() {
        return targetVersion;
    }

    public int getOtaMode() {
        return otaMode;
    }

    public String getUpgradeLog() {
        return upgradeLog;
    }

    public int getStatus() {
        return status;
    }

    public List<ACOTAFileInfo> getFiles() {
        return files;
    }
}
