/*
 * Read-only room record: the home it belongs to, its own id, the owner and its name, all set once
 * in the constructor.
 */
package com.bradalin.service;

/**
 * A room of a home.
 */
public class ACRoom {
    private long homeId;
    private long roomId;
    /**
     * The owner is held only as a numeric id.
     */
    private long owner;
    private String name;

    public ACRoom(long homeId, long roomId, long owner, String name) {
        this.homeId = homeId;
        this.roomId = roomId;
        this.owner = owner;
        this.name = name;
    }

    public long getHomeId() {
        return homeId;
    }

    public long getRoomId() {
        return roomId;
    }

    public long getOwner() {
        return owner;
    }

    public String getName() {
        return name;
    }
}
