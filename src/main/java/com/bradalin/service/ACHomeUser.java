/*
 * Links one user to one home with contact details, fixed at construction; same shape as
 * ACDeviceUser with homeId in place of deviceId.
 */
package com.bradalin.service;

/**
 * A member of a home.
 */
public class ACHomeUser {
    private long userId;
    private long homeId;
    private long userType;
    private String phone;
    private String email;
    private String nickName;

    /**
     * userId, homeId and userType are all longs, so swapped arguments compile silently.
     */
    public ACHomeUser(long userId, long homeId, long userType, String phone, String email, String nickName) {
        this.userId = userId;
        this.homeId = homeId;
        this.userType = userType;
        this.phone = phone;
        this.email = email;
        this.nickName = nickName;
    }

    public long getUserId() {
        return userId;
    }

    public long getHomeId() {
        return homeId;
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
