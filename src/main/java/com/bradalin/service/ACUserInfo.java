/*
 * Read-only record of the signed-in account: its numeric user id and name, set once by the
 * constructor.
 */
package com.bradalin.service;

/**
 * The signed-in account.
 */
public class ACUserInfo {
    private long userId;
    private String name;

    public ACUserInfo(long userId, String name) {
        this.userId = userId;
        this.name = name;
    }

    public long getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }
}
