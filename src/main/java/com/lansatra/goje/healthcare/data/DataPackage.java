package com.lansatra.goje.healthcare.data;

import com.lansatra.goje.healthcare.utils.Tools;

/**
 * Builds the commands written to the chest device.
 * <p>
 * Frame, both ways: one GATT write or notification is one frame; byte 0 is its code, the bytes
 * after it its fields, unsigned, multi-byte ones big-endian. Nothing spans two frames, so no
 * reassembly is needed. The device's messages, codes 0xF0-0xFF, are listed in DataParse.
 * Commands, app to device:
 * <pre>
 * 0x01                         start ECG measurement (device streams 0xFE at 250 Hz, 0xFC on lead-off)
 * 0x02                         stop ECG measurement
 * 0x03 mode power minutes      massager program: mode 0-5, power 0-20, minutes 0-60, starts it
 * 0x04                         massager pause
 * 0x05                         massager resume
 * 0x06 yy MM dd HH mm ss       set the device clock, yy = year - 2000 (device answers 0xFD battery)
 * 0x07 kg*10 (2 bytes) cm      user weight and height
 * 0x08                         ask for the history length (0xF8)
 * 0x09                         ask for the history (0xFB/0xFA items, then 0xF9)
 * 0x0A                         ask for the live heart rate and steps (0xF0)
 * </pre>
 * Commands without a data answer (0x02-0x05, 0x07) are acknowledged with 0xFF.
 */
public class DataPackage {

    public static byte[] getHrvMeasureStart() {
        return new byte[] { 0x01 };
    }

    public static byte[] getHrvMeasureStop() {
        return new byte[] { 0x02 };
    }

    public static byte[] getMassager(int mode, int power, int minutes) {
        // No range check is done: each value is sent as its low 8 bits, so 300 goes out as 44.
        return new byte[] { 0x03, (byte) mode, (byte) power, (byte) minutes };
    }

    public static byte[] getMassagerPause() {
        return new byte[] { 0x04 };
    }

    public static byte[] getMassagerStart() {
        // Sends 0x05, the resume command. Starting a program is 0x03, which is sent by
        // getMassager.
        return new byte[] { 0x05 };
    }

    public static byte[] getSyncTime(long timeMillis) {
        int[] t = Tools.decompose(timeMillis);
        // yy fits in one byte only for years 2000 to 2255. Outside that range the byte wraps.
        return new byte[] { 0x06, (byte) (t[0] - 2000), (byte) t[1], (byte) t[2], (byte) t[3],
                (byte) t[4], (byte) t[5] };
    }

    public static byte[] getSyncWeightHeight(float weight, int height) {
        // Weight is sent in tenths of a kilogram, big-endian: 65.4 kg gives 654 = 0x028E, sent as
        // 0x02, 0x8E. Heights above 255 cm wrap in the last byte.
        int w = Math.round(weight * 10);
        return new byte[] { 0x07, (byte) (w >> 8), (byte) w, (byte) height };
    }

    public static byte[] getHistoryLength() {
        return new byte[] { 0x08 };
    }

    public static byte[] getHistory() {
        // The answer spans many frames (0xFB/0xFA items, then 0xF9), which DataParse handles one
        // frame at a time.
        return new byte[] { 0x09 };
    }

    public static byte[] getRealTime() {
        return new byte[] { 0x0A };
    }
}
