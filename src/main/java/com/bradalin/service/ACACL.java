package com.bradalin.service;

/**
 * Access rights of a file: per operation, the users granted it. Sent as {"read": [userId…],
 * "write": [userId…]}, a key only where a user was granted that operation.
 */
public class ACACL {
    public enum OpType {
        READ, WRITE
    }

    /**
     * toObject returns this same object, so grants made later change an object already handed out.
     */
    private final ACObject access = new ACObject();

    public void setUserAccess(OpType opType, long userId) {
        // The key is the lowercase enum name, "read" or "write".
        access.add(opType.name().toLowerCase(), userId);
    }

    public ACObject toObject() {
        return access;
    }
}
