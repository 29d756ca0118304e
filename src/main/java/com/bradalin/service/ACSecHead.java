/*
 * Packs and unpacks a 4-byte header. Bytes 0 and 1 hold TotalMsg big-endian, byte 2 holds SecType
 * and byte 3 holds Resver. getZSecHead and getZSecHeadBytes are inverses for TotalMsg values from
 * 0 to 65535.
 */
package com.bradalin.service;

public class ACSecHead {
    int TotalMsg;
    byte SecType;
    byte Resver;

    public ACSecHead() {
    }

    public ACSecHead(int TotalMsg, byte SecType, byte Resver) {
        this.TotalMsg = TotalMsg;
        this.SecType = SecType;
        this.Resver = Resver;
    }

    public static ACSecHead getZSecHead(byte[] bSecHead) {
        // Masking with 0xff stops sign extension, so bytes 0x12 and 0xF0 give 0x12F0 (4848) rather
        // than a negative value; the array needs at least 4 bytes.
        int TotalMsg = ((bSecHead[0] & 0xff) << 8 | bSecHead[1] & 0xff);
        byte SecType = bSecHead[2];
        byte Resver = bSecHead[3];
        return new ACSecHead(TotalMsg, SecType, Resver);
    }

    public static byte[] getZSecHeadBytes(ACSecHead zSecHead) {
        byte bSecHead[] = new byte[4];
        int TotalMsg = zSecHead.getTotalMsg();
        // Only the low 16 bits survive: 70000 (0x11170) is written as 0x11, 0x70 and reads back as
        // 4464.
        bSecHead[0] = (byte) ((TotalMsg & 0xff00) >> 8);
        bSecHead[1] = (byte) (TotalMsg & 0xff);
        bSecHead[2] = zSecHead.getSecType();
        bSecHead[3] = zSecHead.getResver();
        return bSecHead;
    }


    public int getTotalMsg() {
        return TotalMsg;
    }

    public void setTotalMsg(int totalMsg) {
        TotalMsg = totalMsg;
    }

    public byte getSecType() {
        return SecType;
    }

    public void setSecType(byte secType) {
        SecType = secType;
    }

    public byte getResver() {
        return Resver;
    }

    public void setResver(byte resver) {
        Resver = resver;
    }

    @Override
    public String toString() {
        return "ZSecHead{" +
                "TotalMsg=" + TotalMsg +
                ", SecType=" + SecType +
                ", Resver=" + Resver +
                '}';
    }
}
