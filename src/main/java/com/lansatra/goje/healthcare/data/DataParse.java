package com.lansatra.goje.healthcare.data;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lansatra.goje.healthcare.utils.Tools;

import java.util.Arrays;

/**
 * Reads the chest device's notifications (frame: see DataPackage). The code in byte 0 is the
 * message's what; its fields go into the message's Bundle:
 * <pre>
 * 0xF0 hr steps(4 bytes)               live values: "hr" int, "steps" long
 * 0xF8 n(2 bytes)                      history length, items to come: "length" int
 * 0xF9                                 end of history: "over" boolean
 * 0xFA steps(4 bytes) calorie(2 bytes) day totals for the day of the 0xFB before: "steps" int, "calorie" int
 * 0xFB yy MM dd HH mm ss hr            heart-rate history item: "time" String yyyy-MM-dd HH:mm:ss, "hr" int
 * 0xFC                                 electrodes off
 * 0xFD percent                         battery: "electricity" int
 * 0xFE s1 .. s10                       10 raw 8-bit ECG samples, 250 Hz: "hr-ad" byte[]
 * 0xFF ok                              command acknowledged: "respond" boolean
 * </pre>
 * Every call reads one whole frame and keeps nothing, so any number of screens may parse the
 * same notification.
 */
public class DataParse {

    public static void parse(Handler handler, byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        // Masking makes the code read as 0xF0..0xFF. As a signed byte, 0xF0 would be -16 and match
        // no case.
        int what = data[0] & 0xFF;
        Bundle bundle = new Bundle();
        // Each case reads fixed offsets. A frame shorter than its code's layout throws
        // ArrayIndexOutOfBoundsException; for example, 0xF0 needs 6 bytes.
        switch (what) {
        case 0xF0:
            bundle.putInt("hr", data[1] & 0xFF);
            // Kept as a long because 4 unsigned bytes can exceed Integer.MAX_VALUE.
            bundle.putLong("steps", uint(data, 2, 4));
            break;
        case 0xF8:
            bundle.putInt("length", (int) uint(data, 1, 2));
            break;
        case 0xF9:
            bundle.putBoolean("over", true);
            break;
        case 0xFA:
            bundle.putInt("steps", (int) uint(data, 1, 4));
            bundle.putInt("calorie", (int) uint(data, 5, 2));
            break;
        case 0xFB:
            bundle.putString("time", Tools.stitch(data[1] & 0xFF, data[2] & 0xFF, data[3] & 0xFF,
                    data[4] & 0xFF, data[5] & 0xFF, data[6] & 0xFF));
            bundle.putInt("hr", data[7] & 0xFF);
            break;
        case 0xFC:
            break;
        case 0xFD:
            bundle.putInt("electricity", data[1] & 0xFF);
            break;
        case 0xFE:
            // Copying the samples means the Bundle does not share the notification's buffer.
            bundle.putByteArray("hr-ad", Arrays.copyOfRange(data, 1, data.length));
            break;
        case 0xFF:
            // Any non-zero byte counts as acknowledged.
            bundle.putBoolean("respond", data[1] != 0);
            break;
        default:
            // Unknown codes send no message at all.
            return;
        }
        // what is the frame code itself, so handlers switch on the same 0xF0..0xFF values.
        Message msg = handler.obtainMessage(what);
        msg.setData(bundle);
        msg.sendToTarget();
    }

    /**
     * Returns the samples of an ECG frame, {0x0B} for electrodes off, null for anything else.
     */
    public static byte[] parse(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        switch (data[0] & 0xFF) {
        case 0xFE:
            return Arrays.copyOfRange(data, 1, data.length);
        case 0xFC:
            // The one-byte array {0x0B} lets callers tell lead-off apart from a sample array.
            return new byte[] { 0x0B };
        default:
            return null;
        }
    }

    /**
     * Reads length bytes big-endian as unsigned. The fields here use at most 4 bytes, so the
     * result always fits a long.
     */
    private static long uint(byte[] data, int offset, int length) {
        long value = 0;
        for (int i = offset; i < offset + length; i++) {
            // Example: 0x00 0x01 0x86 0xA0 builds 0x01, then 0x0186, then 0x0186A0 = 100000.
            value = (value << 8) | (data[i] & 0xFF);
        }
        return value;
    }
}
