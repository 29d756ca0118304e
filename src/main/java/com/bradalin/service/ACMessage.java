/*
 * Frames device messages for local transport. For UDP, an 8-byte ACMessageHead precedes the clear
 * payload, and a received payload is checked against the CRC-16 stored in that head. For TCP, the
 * head, optional options and payload are concatenated, AES-encrypted with aesKey, and prefixed by
 * a 4-byte ACSecHead whose length field holds the ciphertext length. setAesKey must be called
 * before getTCPBytes or getTCPZMessage.
 */
package com.bradalin.service;

import com.bradalin.utils.AesUtil;
import com.bradalin.utils.Crc16Util;
import com.bradalin.utils.LogUtil;

import java.util.List;

public class ACMessage {
    ACSecHead zSecHead;
    ACMessageHead zMessageHead;
    List<ACMessageOption> zMessageOptionList;
    byte[] msgPayload;
    /**
     * No constructor sets this; getTCPZMessage decrypts with the key of the instance it is called
     * on.
     */
    byte[] aesKey;

    public ACMessage(ACSecHead zSecHead, ACMessageHead zMessageHead, List<ACMessageOption> zMessageOptionList, byte[] msgPayload) {
        this.zSecHead = zSecHead;
        this.zMessageHead = zMessageHead;
        this.msgPayload = msgPayload;
        this.zMessageOptionList = zMessageOptionList;
    }

    public ACMessage(ACMessageHead zMessageHead, byte[] msgPayload) {
        this.zMessageHead = zMessageHead;
        this.msgPayload = msgPayload;
    }

    public void setAesKey(byte[] key) {
        this.aesKey = key;
    }

    /**
     * The payload is not null-checked here; byteMerger needs both arrays.
     */
    public byte[] getUDPBytes() {
        return byteMerger(ACMessageHead.getZMessageHeadBytes(zMessageHead), msgPayload);
    }

    public byte[] getTCPBytes() {
        byte[] ptcBytes = null;
        byte[] encodeBytes;
        try {
            // Chooses one of four layouts, depending on whether options and a payload are present.
            if (zMessageOptionList != null) {
                if (msgPayload != null) {
                    encodeBytes = byte3Merger(ACMessageHead.getZMessageHeadBytes(zMessageHead), ACMessageOption.getZMessageOptionBytes(zMessageOptionList), msgPayload);
                } else {
                    encodeBytes = byteMerger(ACMessageHead.getZMessageHeadBytes(zMessageHead), ACMessageOption.getZMessageOptionBytes(zMessageOptionList));
                }

            } else {
                if (msgPayload != null) {
                    encodeBytes = byteMerger(ACMessageHead.getZMessageHeadBytes(zMessageHead), msgPayload);
                } else {
                    encodeBytes = ACMessageHead.getZMessageHeadBytes(zMessageHead);
                }
            }

            ptcBytes = AesUtil.encrypt(encodeBytes, aesKey);
            // Stored as a short; this must happen before the security head is serialized below, so
            // that its length field matches ptcBytes.
            zSecHead.setTotalMsg((short) ptcBytes.length);
        } catch (Exception e) {
            //出错时只返回一个字节
            LogUtil.d("ACDeviceLocalControl", e.toString());
            // Any failure yields the one-byte array {0} instead of a frame, so callers can spot it
            // by its length of 1.
            return new byte[]{0};
        }
        return byteMerger(ACSecHead.getZSecHeadBytes(zSecHead), ptcBytes);
    }

    public static ACMessage getUDPZMessage(byte[] packet) {
        ACMessage zMessage = null;
        // At least the 8-byte message head must be present.
        if (packet == null || packet.length < 8) {
            return zMessage;
        }
        byte[] msgHead = new byte[8];
        System.arraycopy(packet, 0, msgHead, 0, 8);
        ACMessageHead zMessageHead = ACMessageHead.getZMessageHead(msgHead);
        int payloadLen = zMessageHead.getPayloadLen();
        // For example, a 20-byte packet allows payloadLen of up to 12; any bytes beyond head plus
        // payload are ignored.
        if (payloadLen < 0 || payloadLen > packet.length - 8) {
            return zMessage;
        }
        byte[] payload = new byte[payloadLen];
        try {
            System.arraycopy(packet, 8, payload, 0, zMessageHead.getPayloadLen());
        } catch (ArrayIndexOutOfBoundsException e) {
            return zMessage;
        }

        // On a CRC mismatch null is returned.
        if (Crc16Util.GetCrc16(payload, payload.length) == zMessageHead.getTotalMsgCrc())
            zMessage = new ACMessage(zMessageHead, payload);
        return zMessage;
    }

    /**
     * Instance method: it decrypts with this object's aesKey, and the result reuses this object's
     * option list rather than options read from the packet.
     */
    public ACMessage getTCPZMessage(byte[] packet) throws Exception {
        if (packet == null || packet.length < 4) {
            return null;
        }
        ACSecHead secHead = ACSecHead.getZSecHead(packet);
        int len = secHead.getTotalMsg();
        // For example, a 36-byte packet allows a ciphertext length of up to 32 after the 4-byte
        // security head.
        if (len < 0 || len > packet.length - 4) {
            return null;
        }
        byte[] secMessage = new byte[len];
        for (int i = 0; i < len; i++) {
            secMessage[i] = packet[i + 4];
        }
        byte[] message = AesUtil.decrypt(secMessage, aesKey);
        // Plaintext shorter than the 8-byte head gives null; exactly 8 bytes gives a message with
        // a null payload.
        if (message.length < 8) {
            return null;
        }
        ACMessageHead messageHead = ACMessageHead.getZMessageHead(message);
        byte[] payload = null;
        if (message.length > 8) {
            payload = new byte[message.length - 8];
            for (int i = 0; i < message.length - 8; i++) {
                payload[i] = message[i + 8];
            }
        }
        return new ACMessage(secHead, messageHead, zMessageOptionList, payload);
    }

    public ACSecHead getSecHead() {
        return zSecHead;
    }

    public void setSecHead(ACSecHead zSecHead) {
        this.zSecHead = zSecHead;
    }

    public ACMessageHead getMessageHead() {
        return zMessageHead;
    }

    public void setMessageHead(ACMessageHead zMessageHead) {
        this.zMessageHead = zMessageHead;
    }

    public byte[] getMsgPayload() {
        return msgPayload;
    }

    public void setMsgPayload(byte[] msgPayload) {
        this.msgPayload = msgPayload;
    }

    /**
     * Neither array may be null; the result is always a new array.
     */
    public byte[] byteMerger(byte[] byte_1, byte[] byte_2) {
        byte[] byte_3 = new byte[byte_1.length + byte_2.length];
        System.arraycopy(byte_1, 0, byte_3, 0, byte_1.length);
        System.arraycopy(byte_2, 0, byte_3, byte_1.length, byte_2.length);
        return byte_3;
    }

    public byte[] byte3Merger(byte[] byte_1, byte[] byte_2, byte[] byte_3) {
        byte[] byte_4 = new byte[byte_1.length + byte_2.length + byte_3.length];
        System.arraycopy(byte_1, 0, byte_4, 0, byte_1.length);
        System.arraycopy(byte_2, 0, byte_4, byte_1.length, byte_2.length);
        System.arraycopy(byte_3, 0, byte_4, byte_1.length + byte_2.length, byte_3.length);
        return byte_4;
    }

    @Override
    public String toString() {
        // Options are shown through their own toString, and the payload as hex; each shows "null"
        // when absent or empty.
        StringBuffer options = new StringBuffer();
        if (zMessageOptionList != null && zMessageOptionList.size() > 0) {
            for (ACMessageOption zMessageOption : zMessageOptionList) {
                options.append(zMessageOption.toString());
            }
        } else {
            options.append("null");
        }
        StringBuffer hexPayload = new StringBuffer();
        if (msgPayload != null && msgPayload.length > 0) {
            hexPayload.append(byteToHexString(msgPayload));
        } else {
            hexPayload.append("null");
        }
        return "ACMessage{" +
                "zSecHead=" + zSecHead +
                ", zMessageHead=" + zMessageHead +
                ", zMessageOptionList=" + options.toString() +
                ", msgPayload='" + hexPayload + '\'' +
                '}';
    }

    /**
     * Each byte becomes two uppercase hex digits, with a leading zero as needed; {0x0A, 0xFF}
     * gives "0AFF".
     */
    public static String byteToHexString(byte[] bArray) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bArray.length; i++) {
            String sTemp;
            sTemp = Integer.toHexString(0xFF & bArray[i]);
            if (sTemp.length() < 2) {
                sb.append(0);
            }
            sb.append(sTemp.toUpperCase());
        }
        return sb.toString();
    }
}
