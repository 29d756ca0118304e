/*
 * Converts the 8-byte head between bytes and fields: getZMessageHead reads a received head and
 * getZMessageHeadBytes builds one to send. The fields are package-visible, so same-package code
 * can set them directly.
 */
package com.bradalin.service;

/**
 * The 8-byte head of a local (UDP/TCP) message: [0] version, [1] msgId, [2] msgCode, [3] optNum,
 * [4..5] payloadLen big-endian, [6..7] CRC16 of the payload big-endian.
 */
public class ACMessageHead {
    /**
     * A short rather than a byte, so that values 128 to 255 stay positive after decoding.
     */
    short version;
    short msgId;
    short msgCode;
    short optNum;
    int payloadLen;
    int totalMsgCrc;

    /**
     * Leaves every field 0 until the setters fill them; version has no setter.
     */
    public ACMessageHead() {
    }

    public ACMessageHead(short version, short msgId, short msgCode, short optNum, int payloadLen, int totalMsgCrc) {
        this.version = version;
        this.msgId = msgId;
        this.msgCode = msgCode;
        this.optNum = optNum;
        this.payloadLen = payloadLen;
        this.totalMsgCrc = totalMsgCrc;
    }

    /**
     * Reads bytes 0 to 7, so the array needs at least 8 entries or it throws
     * ArrayIndexOutOfBoundsException; masking with 0xff undoes sign extension, so bytes 0x01, 0x2C
     * give payloadLen 256 + 44 = 300.
     */
    public static ACMessageHead getZMessageHead(byte[] bMessageHead) {
        return new ACMessageHead((short) (bMessageHead[0] & 0xff), (short) (bMessageHead[1] & 0xff),
                (short) (bMessageHead[2] & 0xff), (short) (bMessageHead[3] & 0xff),
                (bMessageHead[4] & 0xff) << 8 | bMessageHead[5] & 0xff,
                (bMessageHead[6] & 0xff) << 8 | bMessageHead[7] & 0xff);
    }

    /**
     * Keeps only the low 8 bits of each short and the low 16 bits of payloadLen and totalMsgCrc,
     * so a payloadLen of 70000 is written as 4464; a version of 200 is written as byte -56 and
     * read back as 200.
     */
    public static byte[] getZMessageHeadBytes(ACMessageHead zMessageHead) {
        byte bMessageHead[] = new byte[8];
        bMessageHead[0] = (byte) zMessageHead.version;
        bMessageHead[1] = (byte) zMessageHead.msgId;
        bMessageHead[2] = (byte) zMessageHead.msgCode;
        bMessageHead[3] = (byte) zMessageHead.optNum;
        bMessageHead[4] = (byte) ((zMessageHead.payloadLen & 0xff00) >> 8);
        bMessageHead[5] = (byte) (zMessageHead.payloadLen & 0xff);
        bMessageHead[6] = (byte) ((zMessageHead.totalMsgCrc & 0xff00) >> 8);
        bMessageHead[7] = (byte) (zMessageHead.totalMsgCrc & 0xff);
        return bMessageHead;
    }

    public short getVersion() {
        return version;
    }

    public short getMsgCode() {
        return msgCode;
    }

    public void setMsgCode(short msgCode) {
        this.msgCode = msgCode;
    }

    public void setMsgId(short msgId) {
        this.msgId = msgId;
    }

    public void setOptNum(short optNum) {
        this.optNum = optNum;
    }

    public int getPayloadLen() {
        return payloadLen;
    }

    public void setPayloadLen(int payloadLen) {
        this.payloadLen = payloadLen;
    }

    public int getTotalMsgCrc() {
        return totalMsgCrc;
    }

    public void setTotalMsgCrc(int totalMsgCrc) {
        this.totalMsgCrc = totalMsgCrc;
    }

    @Override
    public String toString() {
        return "ACMessageHead{" +
                "version=" + version +
                ", msgId=" + msgId +
                ", msgCode=" + msgCode +
                ", optNum=" + optNum +
                ", payloadLen=" + payloadLen +
                ", totalMsgCrc=" + totalMsgCrc +
                '}';
    }
}
