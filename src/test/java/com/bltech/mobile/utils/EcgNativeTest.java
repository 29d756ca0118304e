/*
 * Checks the native ECG routines against synthetic recordings built in memory. ecg() draws an
 * 8-bit offset-binary trace at a chosen heart rate, and file() writes such a trace to a temporary
 * file for the HRV call. The live test instead feeds the trace sample by sample into the streaming
 * calls, after EcgIni has run. The flat-line test gives the HRV call a recording with no beats in
 * it.
 */
package com.bltech.mobile.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class EcgNativeTest {

    /**
     * 8-bit offset-binary samples at 250 Hz: a P-QRS-T beat at each beat time, around a baseline
     * that wanders at 0.3 Hz. The beat interval is 60/bpm s, modulated by rsa (s) at 0.25 Hz.
     */
    private static byte[] ecg(double bpm, double rsa, int seconds) {
        // There are 250 samples per second, so 12 s gives 3000 bytes and 120 s gives 30000.
        byte[] out = new byte[seconds * 250];
        double beat = 0, next = 60 / bpm;
        for (int i = 0; i < out.length; i++) {
            double t = i / 250.0;
            // Once t passes the scheduled beat, that beat becomes the current one and the
            // following beat is scheduled. At 75 bpm with rsa 0.04, each interval is 0.8 s plus up
            // to ±0.04 s.
            if (t >= next) {
                beat = next;
                next += 60 / bpm + rsa * Math.sin(2 * Math.PI * 0.25 * next);
            }
            // p is the time since the last beat. Each g term is a Gaussian bump centred mu seconds
            // after the beat with width sigma, and the sine term adds the wander.
            double p = t - beat;
            double v = 8 * g(p, 0.08, 0.025) - 12 * g(p, 0.18, 0.01) + 80 * g(p, 0.2, 0.012)
                    - 15 * g(p, 0.225, 0.01) + 20 * g(p, 0.45, 0.04) + 10 * Math.sin(2 * Math.PI * 0.3 * t);
            // The cast keeps the low 8 bits, so a level of 200 is stored as -56 and read back as
            // 200 through & 0xFF.
            out[i] = (byte) (128 + Math.round(v));
        }
        return out;
    }

    private static double g(double x, double mu, double sigma) {
        return Math.exp(-(x - mu) * (x - mu) / (2 * sigma * sigma));
    }

    private static String file(byte[] samples) throws IOException {
        File f = File.createTempFile("hc-test", ".ecg");
        f.deleteOnExit();
        FileOutputStream out = new FileOutputStream(f);
        out.write(samples);
        out.close();
        return f.getPath();
    }

    @Test
    public void liveBlocksGiveTheHeartRateOfTheSignal() {
        EcgNative.EcgIni(50);
        short[] block = new short[500];
        short[] heartBeat = new short[2];
        int blocks = 0;
        for (byte b : ecg(72, 0, 12)) {
            // The mask turns the decoded byte into 0..255, and the shift multiplies that value by
            // 8 before it is inserted.
            EcgNative.EcgInserData((short) ((EcgNative.decode_raw(b) & 0xFF) << 3));
            if (EcgNative.EcgProcessData(block, heartBeat) == 1) {
                blocks++;
            }
        }
        // 3000 samples in blocks of 500 give exactly 6 completed blocks.
        assertEquals(6, blocks);
        assertEquals(72, heartBeat[0], 1);
    }

    @Test
    public void hrvAnalysisOfARecordingGivesItsHeartRate() throws IOException {
        int[] des = new int[8];
        int[] analyze = new int[12];
        float balance = EcgNative.HRV_des(file(ecg(75, 0.04, 120)), des, analyze);
        assertEquals(75, des[5], 2);
        assertTrue(balance > 0 && !Float.isNaN(balance));
        assertTrue(des[4] >= 1 && des[4] <= 5);
        // analyze must come back untouched, with all twelve slots still zero.
        assertArrayEquals(new int[12], analyze);
    }

    @Test
    public void hrvAnalysisOfAFlatLineFails() throws IOException {
        int[] des = new int[8];
        // 60 s of zero bytes gives 15000 samples with no beats to find.
        float balance = EcgNative.HRV_des(file(new byte[60 * 250]), des, new int[12]);
        assertEquals(0, des[5]);
        assertEquals(0f, balance, 0f);
    }
}
