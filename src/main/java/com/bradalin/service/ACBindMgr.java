/*
 * Declares the device calls of a signed-in user; all report through callbacks except
 * isDeviceLocalOnline, which returns its answer at once, and addDeviceStub, which takes no
 * callback. Devices are addressed by subDomain with either the cloud deviceId, a long, or the
 * physicalDeviceId string, depending on the call.
 */
package com.bradalin.service;

import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;

import java.util.List;

/**
 * Device binding, sharing, gateways, device profiles and device control.
 */
public interface ACBindMgr {
    void listDevices(PayloadCallback<List<ACUserDevice>> callback);

    void listDevicesWithStatus(PayloadCallback<List<ACUserDevice>> callback);

    /**
     * Keyed by physicalDeviceId alone, with no subDomain, and returns a boolean rather than
     * calling back, so the caller gets the answer on its own thread.
     */
    boolean isDeviceLocalOnline(String physicalDeviceId);

    void listUsers(String subDomain, long deviceId, PayloadCallback<List<ACDeviceUser>> callback);

    void bindDevice(String subDomain, String physicalDeviceId, String name, PayloadCallback<ACUserDevice> callback);

    void bindDeviceWithShareCode(String shareCode, PayloadCallback<ACUserDevice> callback);

    void unbindDevice(String subDomain, long deviceId, VoidCallback callback);

    void bindDeviceWithUser(String subDomain, long deviceId, String account, VoidCallback callback);

    void unbindDeviceWithUser(String subDomain, long userId, long deviceId, VoidCallback callback);

    void getShareCode(String subDomain, long deviceId, PayloadCallback<String> callback);

    /**
     * Adds an explicit timeout to the share code request; the overload above takes none.
     */
    void getShareCode(String subDomain, long deviceId, int timeout, PayloadCallback<String> callback);

    void changeOwner(String subDomain, long deviceId, long userId, VoidCallback callback);

    void changeDevice(String subDomain, String physicalDeviceId, long deviceId, VoidCallback callback);

    void changeName(String subDomain, long deviceId, String name, VoidCallback callback);

    void isDeviceOnline(String subDomain, long deviceId, String physicalDeviceId, PayloadCallback<Boolean> callback);

    void isDeviceBound(String subDomain, String physicalDeviceId, PayloadCallback<Boolean> callback);

    void resetDeviceToken(String subDomain, long deviceId, VoidCallback callback);

    /**
     * Gateways have their own bind and unbind pair, and sub-devices are added under a
     * gatewayDeviceId rather than bound directly.
     */
    void bindGateway(String subDomain, String physicalDeviceId, String name, PayloadCallback<ACUserDevice> callback);

    void unbindGateway(String subDomain, long deviceId, VoidCallback callback);

    void addSubDevice(String subDomain, long gatewayDeviceId, String physicalDeviceId, String name, PayloadCallback<ACUserDevice> callback);

    void deleteSubDevice(String subDomain, long deviceId, VoidCallback callback);

    void listGateways(String subDomain, PayloadCallback<List<ACUserDevice>> callback);

    void listSubDevices(String subDomain, long gatewayDeviceId, PayloadCallback<List<ACUserDevice>> callback);

    /**
     * Yields ACDeviceBind pairs of sub-domain id and physical id rather than full ACUserDevice
     * records, so a device from this list is named by its physical id when passed to addSubDevice.
     */
    void listNewDevices(String subDomain, long gatewayDeviceId, PayloadCallback<List<ACDeviceBind>> callback);

    void openGatewayMatch(String subDomain, long gatewayDeviceId, int time, VoidCallback callback);

    void closeGatewayMatch(String subDomain, long gatewayDeviceId, VoidCallback callback);

    void evictSubDevice(String subDomain, long gatewayDeviceId, String physicalDeviceId, VoidCallback callback);

    void setDeviceProfile(String subDomain, long deviceId, ACObject deviceProfile, VoidCallback callback);

    void getDeviceProfile(String subDomain, long deviceId, PayloadCallback<ACObject> callback);

    void addDeviceStub(String subDomain, ACDeviceStub stub);

    /**
     * Deprecated overload that addresses the device by cloud deviceId; the one below takes the
     * physicalDeviceId instead, with the same message, option and reply type.
     */
    @Deprecated
    void sendToDeviceWithOption(String subDomain, long deviceId, ACDeviceMsg msg, int option, PayloadCallback<ACDeviceMsg> callback);

    void sendToDeviceWithOption(String subDomain, String physicalDeviceId, ACDeviceMsg msg, int option, PayloadCallback<ACDeviceMsg> callback);
}
