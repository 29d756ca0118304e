/*
 * A decoded two-byte KLV entry head. The mask in ACKLVMessage.getHead limits the type to 0 to 31
 * and the key to 0 to 255.
 */
package com.bradalin.service;

public class ACKLVHead {
    public int type;//0-9
    public int key;

    public ACKLVHead(int key, int type) {
        this.type = type;
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    public int getType() {
        return type;
    }
}
