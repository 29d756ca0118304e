/*
 * Links one user to one device with contact details, fixed at construction; ACBindMgr.listUsers
 * yields a list of these.
 */
package com.bradalin.service;

/**
 * A user of a device.
 */
public class ACDeviceUser {
    private long userId;
    private long deviceId;
    private long userType;
    private String phone;
    private String email;
    private String nickName;

    /**
     * Three longs then three Strings: swapping userId and deviceId, or phone and email, compiles
     * silently, so keep this order.
     */
    public ACDeviceUser(long userId, long deviceId, long userType, String phone, String email, String nickName) {
        this.userId = userId;
        this.deviceId = deviceId;
        this.userType = userType;
        this.phone = phone;
        this.email = email;
        this.nickName = nickName;
    }

    public long getUserId() {
        return userId;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public long getUserType() {
        return userType;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getNickName() {
        return nickName;
    }
}
