/*
 * Two device calls, both reporting through callbacks: activation takes the ACDeviceActive record,
 * and lookup by physical id yields an ACDevice.
 */
package com.bradalin.service;

import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;

/**
 * Device activation records and device information.
 */
public interface ACDeviceMgr {
    void activateDevice(String subDomain, ACDeviceActive deviceActive, VoidCallback callback);

    void getDeviceInfo(String subDomain, String physicalDeviceId, PayloadCallback<ACDevice> callback);
}
