/*
 * Computes a 16-bit checksum over the first len bytes with polynomial 0x1021, starting from zero
 * and reading each byte's bits high to low; null data gives 0.
 */
package com.bradalin.utils;

public class Crc16Util {

    // CRC16 校验计算
    public static int GetCrc16(byte[] data, int len) {
        int CRC_CCITT = 0x1021;
        if (data == null)
            return 0;
        int i, j;
        int crc = 0;
        int c = 0;
        for (i = 0; i < len; i++) {
            c = data[i] & 0x00ff;
            for (j = 0x80; j != 0; j /= 2) {
                crc <<= 1;
                crc = crc | 0;
                if ((crc & 0x10000) != 0) {
                    crc ^= 0x11021;
                }
                // For the single byte 0x01 only the last bit matches, giving 0x1021.
                if ((c & j) != 0)
                    crc ^= CRC_CCITT;
            }
        }
        return crc;
    }
}
