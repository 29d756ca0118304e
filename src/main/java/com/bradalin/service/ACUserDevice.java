/*
 * Serializable record of one device bound to a user: its IDs, name, sub-domain, key, gateway and
 * root, plus an online status. Fields are public and also have getters and setters. Status is a
 * bit set with NETWORK_ONLINE in bit 0 and LOCAL_ONLINE in bit 1, so BOTH_ONLINE equals 3 and a
 * single flag is tested with a bitwise AND.
 */
package com.bradalin.service;

import java.io.Serializable;

public class ACUserDevice implements Serializable {

    /**
     * Kept fixed so serialized instances stay readable across compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 设备不在线
     */
    public static final int OFFLINE = 0;
    /**
     * 设备网络在线
     */
    public static final int NETWORK_ONLINE = 1;
    /**
     * 设备本地在线
     */
    public static final int LOCAL_ONLINE = 1 << 1;
    /**
     * 设备网络和本地都在线
     */
    public static final int BOTH_ONLINE = NETWORK_ONLINE | LOCAL_ONLINE;

    /**
     * 设备ID
     */
    public long deviceId;
    /**
     * 用户ID
     */
    public long owner;
    /**
     * 设备名称
     */
    public String name;
    /**
     * 所属应用子域ID
     */
    public long subDomainId;
    /**
     * AES密钥
     */
    public String aesKey;
    /**
     * 物理设备ID
     */
    public String physicalDeviceId;
    /**
     * 网关设备ID
     */
    public long gatewayDeviceId;
    /**
     * 根节点设备ID
     */
    public long rootId;
    /**
     * 设备状态，0表示不在线、1表示网络在线、2表示本地在线、3表示网络和本地都在线
     */
    public int status = OFFLINE;

    /**
     * Leaves every field at its default: zeros, null strings and status OFFLINE.
     */
    public ACUserDevice() {

    }

    /**
     * Status is not a parameter, so a device built here starts OFFLINE until its status is set.
     */
    public ACUserDevice(long deviceId, long owner, String name, long subDomainId, String aesKey, String physicalDeviceId, long gatewayDeviceId, long rootId) {
        super();
        this.deviceId = deviceId;
        this.owner = owner;
        this.subDomainId = subDomainId;
        this.name = name;
        this.aesKey = aesKey;
        this.physicalDeviceId = physicalDeviceId;
        this.gatewayDeviceId = gatewayDeviceId;
        this.rootId = rootId;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    public long getOwner() {
        return owner;
    }

    public void setOwner(long owner) {
        this.owner = owner;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSubDomainId() {
        return subDomainId;
    }

    public void setSubDomainId(long subDomainId) {
        this.subDomainId = subDomainId;
    }

    public String getAesKey() {
        return aesKey;
    }

    public void setAesKey(String aesKey) {
        this.aesKey = aesKey;
    }

    public String getPhysicalDeviceId() {
        return physicalDeviceId;
    }

    public void setPhysicalDeviceId(String physicalDeviceId) {
        this.physicalDeviceId = physicalDeviceId;
    }

    public long getGatewayDeviceId() {
        return gatewayDeviceId;
    }

    public void setGatewayDeviceId(long gatewayDeviceId) {
        this.gatewayDeviceId = gatewayDeviceId;
    }

    /**
     * To check one flag, AND with it: status 3 & LOCAL_ONLINE gives 2, which is non-zero, so the
     * device is online locally.
     */
    public int getStatus() {
        return status;
    }

    /**
     * Synchronized on this instance, so concurrent setStatus calls do not interleave.
     */
    public synchronized void setStatus(int status) {
        this.status = status;
    }

    public long getRootId() {
        return rootId;
    }

    public void setRootId(long rootId) {
        this.rootId = rootId;
    }

    @Override
    public String toString() {
        // Lists every field except rootId.
        return "ACUserDevice{" +
                "deviceId=" + deviceId +
                ", owner=" + owner +
                ", name='" + name + '\'' +
                ", subDomainId=" + subDomainId +
                ", aesKey='" + aesKey + '\'' +
                ", physicalDeviceId='" + physicalDeviceId + '\'' +
                ", gatewayDeviceId=" + gatewayDeviceId +
                ", status=" + status +
                '}';
    }
}
