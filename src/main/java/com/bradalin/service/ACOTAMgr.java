/*
 * Contract for device firmware updates: an update check answers with an ACOTAUpgradeInfo through a
 * payload callback, while confirming an update and reporting a finished media update only succeed
 * or fail.
 */
package com.bradalin.service;

import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;

/**
 * Device firmware (OTA) updates.
 */
public interface ACOTAMgr {
    void checkUpdate(String subDomain, ACOTACheckInfo checkInfo, PayloadCallback<ACOTAUpgradeInfo> callback);

    void confirmUpdate(String subDomain, long deviceId, String targetVersion, int otaType, VoidCallback callback);

    void otaMediaDone(String subDomain, String physicalDeviceId, String currentVersion, String targetVersion, VoidCallback callback);
}
