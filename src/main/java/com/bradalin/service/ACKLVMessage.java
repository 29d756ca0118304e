/*
 * Defines the KLV type codes and builds and parses the entry heads that ACKLVDeviceMsgMarshaller
 * writes and reads. Each built head is logged in hex.
 */
package com.bradalin.service;

import com.bradalin.utils.LogUtil;

public class ACKLVMessage {
    public static final int KLV_TYPE_NULL = 0;
    public static final int KLV_TYPE_BOOLEAN = 1;
    public static final int KLV_TYPE_BYTE = 2;
    public static final int KLV_TYPE_SHORT = 3;
    public static final int KLV_TYPE_INT = 4;
    public static final int KLV_TYPE_LONG = 5;
    public static final int KLV_TYPE_FLOAT = 6;
    public static final int KLV_TYPE_DOUBLE = 7;
    public static final int KLV_TYPE_STRING = 8;
    public static final int KLV_TYPE_BYTES = 9;
    /**
     * Masked with 0x1f, 160 (0xA0) becomes 0, the same value on the wire as KLV_TYPE_NULL.
     */
    public static final int KLV_TYPE_KLVOBJECT = 160;
    public static final String TAG = ACKLVMessage.class.getSimpleName();

    /**
     * The key keeps only its low 8 bits and the type its low 5; for example, key 300 with type 4
     * gives bytes 2C 04.
     */
    public static byte[] getBytes(int key, int type) {
        byte bytes[] = new byte[2];
        bytes[0] = (byte) (key & 0xff);
        bytes[1] = (byte) (type & 0x1f);
        LogUtil.d(TAG, ACMessage.byteToHexString(bytes));
        return bytes;
    }

    /**
     * Appends the length as big-endian 16 bits; for example, 258 becomes 01 02, and anything above
     * 65535 loses its high bits.
     */
    public static byte[] getBytes(int key, int type, int length) {
        byte bytes[] = new byte[4];
        bytes[0] = (byte) (key & 0xff);
        bytes[1] = (byte) (type & 0x1f);
        bytes[2] = (byte) (length >> 8 & 0xff);
        bytes[3] = (byte) (length & 0xff);
        LogUtil.d(TAG, ACMessage.byteToHexString(bytes));
        return bytes;
    }

    /**
     * Reverses getBytes; the key is read unsigned, so byte 0xFF gives 255 rather than -1.
     */
    public static ACKLVHead getHead(byte[] bytes) {
        int key = bytes[0] & 0xff;
        int type = bytes[1] & 0x1f;
        return new ACKLVHead(key, type);
    }

}
