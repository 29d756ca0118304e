/*
 * Holds one home's id, owner and name, fixed at construction with no setters; ACHomeUser refers to
 * a home by the same homeId.
 */
package com.bradalin.service;

/**
 * A home that groups rooms, devices and users.
 */
public class ACHome {
    private long homeId;
    private long owner;
    private String name;

    public ACHome(long homeId, long owner, String name) {
        this.homeId = homeId;
        this.owner = owner;
        this.name = name;
    }

    public long getHomeId() {
        return homeId;
    }

    public long getOwner() {
        return owner;
    }

    public String getName() {
        return name;
    }
}
