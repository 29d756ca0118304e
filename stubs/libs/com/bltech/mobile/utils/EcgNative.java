// Replacement for the ECG algorithm library the app loads as "ecgalgo" (not served by any
// registry): a Java implementation, written from the app's calls, that does the signal work itself.
// ECG: 8-bit samples at 250 Hz, as the chest device sends them (offset binary, so the bytes are
// the samples and decode_raw has nothing to undo); the callers scale them by 8 before EcgInserData.
// Filtering: a moving average over one mains period (EcgIni's argument, in Hz) and a 0.5 Hz
// high-pass. Beats: a Pan-Tompkins style detector (slope squared, 120 ms window, adaptive
// threshold, 200 ms refractory time).
package com.bltech.mobile.utils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EcgNative {

    /** Samples per second. */
    public static final int FS = 250;
    /** Samples in a processed block handed out by EcgProcessData. */
    public static final int BLOCK = 500;
    /**
     * Gain of the processed blocks: with the callers' input of 8-bit sample x 8, their division by
     * 32 then draws one pixel per 8-bit step.
     */
    private static final int GAIN = 4;

    private static int mains = 50;

    private static Filter filter = new Filter(mains);
    private static Detector detector = new Detector();
    private static final short[] block = new short[BLOCK];
    private static int blockFill;
    private static int blockBeats;
    private static boolean blockReady;

    /**
     * Starts the live analysis afresh; mainsHz is the mains frequency to filter out. Returns 0.
     */
    public static synchronized int EcgIni(int mainsHz) {
        mains = mainsHz;
        filter = new Filter(mainsHz);
        detector = new Detector();
        blockFill = 0;
        blockBeats = 0;
        blockReady = false;
        return 0;
    }

    public static byte decode_raw(byte raw) {
        return raw;
    }

    /**
     * Adds one sample (the 8-bit sample times 8) to the live analysis. Returns 1.
     */
    public static synchronized int EcgInserData(short sample) {
        double y = filter.next(sample);
        if (detector.next(y) >= 0) {
            blockBeats++;
        }
        if (blockFill == BLOCK) {
            // The last block was not taken: it is dropped.
            blockFill = 0;
            blockBeats = 0;
            blockReady = false;
        }
        long out = Math.round(GAIN * y);
        block[blockFill++] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, out));
        blockReady = blockFill == BLOCK;
        return 1;
    }

    /**
     * When BLOCK new samples are in, copies them filtered (zero-centred, times GAIN) to ecgData,
     * puts the heart rate (bpm, 0 while unknown) in heartBeat[0] and the beats found in the block
     * in heartBeat[1], and returns 1; otherwise returns 0.
     */
    public static synchronized int EcgProcessData(short[] ecgData, short[] heartBeat) {
        if (!blockReady) {
            return 0;
        }
        System.arraycopy(block, 0, ecgData, 0, BLOCK);
        heartBeat[0] = (short) detector.heartRate();
        heartBeat[1] = (short) blockBeats;
        blockFill = 0;
        blockBeats = 0;
        blockReady = false;
        return 1;
    }

    /**
     * Analyses a recorded .ecg file (raw 8-bit samples at 250 Hz) and returns the
     * sympathetic/para-sympathetic balance, LF/HF (power at 0.04-0.15 Hz over 0.15-0.4 Hz of the
     * beat-to-beat intervals). des receives, each 0-100 unless said:
     * [0] mental stress (LF share of LF+HF), [1] fatigue (from a low RMSSD),
     * [2] physical and mental load (heart rate and stress), [3] physical quality (from SDNN),
     * [4] cardiac functional age class 1 (youngest) to 5, [5] mean heart rate in bpm,
     * [6] SDNN and [7] RMSSD in ms.
     * analyze receives 1 where found: [0] irregular rhythm, [1] premature beats, [2] a pause over
     * 2 s, [3] tachycardia (over 100 bpm), [4] bradycardia (under 60 bpm); the other slots stay 0.
     * A file that cannot be read, is shorter than 30 s or has too few regular beats leaves every
     * value 0 (heart rate 0 marks the failure) and returns 0.
     */
    public static float HRV_des(String path, int[] des, int[] analyze) {
        Arrays.fill(des, 0);
        Arrays.fill(analyze, 0);
        byte[] raw;
        try {
            RandomAccessFile file = new RandomAccessFile(path, "r");
            try {
                raw = new byte[(int) file.length()];
                file.readFully(raw);
            } finally {
                file.close();
            }
        } catch (IOException e) {
            return 0f;
        }
        if (raw.length < 30 * FS) {
            return 0f;
        }

        Filter f = new Filter(mains);
        Detector d = new Detector();
        List<Long> beats = new ArrayList<Long>();
        for (byte b : raw) {
            long beat = d.next(f.next((decode_raw(b) & 0xFF) << 3));
            if (beat >= 0) {
                beats.add(beat);
            }
        }
        int n = beats.size() - 1;
        if (n < 20) {
            return 0f;
        }
        double[] rr = new double[n];
        for (int i = 0; i < n; i++) {
            rr[i] = (beats.get(i + 1) - beats.get(i)) * 1000.0 / FS;
        }
        double median = median(rr, 0, n);

        // Normal-to-normal intervals: plausible and within 20% of the median.
        List<Double> nnList = new ArrayList<Double>();
        for (double r : rr) {
            if (r >= 300 && r <= 2000 && Math.abs(r - median) <= 0.2 * median) {
                nnList.add(r);
            }
        }
        if (nnList.size() < 20 || nnList.size() < 0.7 * n) {
            return 0f;
        }
        double[] nn = new double[nnList.size()];
        double mean = 0;
        for (int i = 0; i < nn.length; i++) {
            nn[i] = nnList.get(i);
            mean += nn[i];
        }
        mean /= nn.length;
        double var = 0, diff = 0;
        for (int i = 0; i < nn.length; i++) {
            var += (nn[i] - mean) * (nn[i] - mean);
            if (i > 0) {
                diff += (nn[i] - nn[i - 1]) * (nn[i] - nn[i - 1]);
            }
        }
        double sdnn = Math.sqrt(var / nn.length);
        double rmssd = Math.sqrt(diff / (nn.length - 1));
        int heartRate = (int) Math.round(60000 / mean);

        double[] power = bandPowers(nn);
        double eps = 1e-6;
        double balance = (power[0] + eps) / (power[1] + eps);
        double lfShare = (power[0] + eps) / (power[0] + power[1] + 2 * eps);

        int mental = clamp(100 * lfShare);
        des[0] = mental;
        des[1] = clamp(100 * (Math.log(100) - Math.log(Math.max(rmssd, 1))) / (Math.log(100) - Math.log(10)));
        des[2] = clamp(0.5 * (heartRate - 50) * 100 / 60.0 + 0.5 * mental);
        des[3] = clamp(100 * (Math.log(Math.max(sdnn, 1)) - Math.log(10)) / (Math.log(150) - Math.log(10)));
        des[4] = sdnn >= 70 ? 1 : sdnn >= 50 ? 2 : sdnn >= 35 ? 3 : sdnn >= 20 ? 4 : 5;
        des[5] = heartRate;
        des[6] = (int) Math.round(sdnn);
        des[7] = (int) Math.round(rmssd);

        int jumps = 0;
        for (int i = 0; i < n; i++) {
            double local = median(rr, Math.max(0, i - 2), Math.min(n, i + 3));
            if (i + 1 < n && rr[i] < 0.8 * local && rr[i + 1] > 1.1 * local) {
                analyze[1] = 1;
            }
            if (rr[i] > 2000) {
                analyze[2] = 1;
            }
            if (i > 0 && Math.abs(rr[i] - rr[i - 1]) > 0.15 * median) {
                jumps++;
            }
        }
        analyze[0] = jumps > 0.3 * (n - 1) ? 1 : 0;
        analyze[3] = heartRate > 100 ? 1 : 0;
        analyze[4] = heartRate < 60 ? 1 : 0;
        return (float) balance;
    }

    private static int clamp(double v) {
        return (int) Math.round(Math.max(0, Math.min(100, v)));
    }

    private static double median(double[] values, int from, int to) {
        double[] part = Arrays.copyOfRange(values, from, to);
        Arrays.sort(part);
        int m = part.length / 2;
        return part.length % 2 == 1 ? part[m] : (part[m - 1] + part[m]) / 2;
    }

    /**
     * LF and HF power of an interval series: resampled at 4 Hz, mean removed, then a discrete
     * Fourier transform at each frequency step of 1/duration.
     */
    private static double[] bandPowers(double[] nn) {
        double rate = 4;
        double[] t = new double[nn.length];
        double sum = 0;
        for (int i = 0; i < nn.length; i++) {
            sum += nn[i] / 1000;
            t[i] = sum;
        }
        int count = (int) ((t[nn.length - 1] - t[0]) * rate);
        double[] x = new double[count];
        double mean = 0;
        int k = 0;
        for (int i = 0; i < count; i++) {
            double at = t[0] + i / rate;
            while (k < nn.length - 2 && t[k + 1] < at) {
                k++;
            }
            double w = (at - t[k]) / (t[k + 1] - t[k]);
            x[i] = nn[k] + w * (nn[k + 1] - nn[k]);
            mean += x[i];
        }
        mean /= count;
        double[] power = new double[2];
        double duration = count / rate;
        for (int j = 1; j / duration < 0.4; j++) {
            double freq = j / duration;
            if (freq < 0.04) {
                continue;
            }
            double re = 0, im = 0;
            for (int i = 0; i < count; i++) {
                double a = 2 * Math.PI * freq * i / rate;
                re += (x[i] - mean) * Math.cos(a);
                im -= (x[i] - mean) * Math.sin(a);
            }
            power[freq < 0.15 ? 0 : 1] += (re * re + im * im) / count;
        }
        return power;
    }

    // ---- paced breathing ----

    /** Inhale and exhale times in ms of breath_init's levels 1 to 4. */
    private static final int[][] BREATH_MS = {{2500, 3500}, {3000, 5000}, {4000, 6000}, {4500, 1000}};
    /** A mean heart rate this much higher in the inhale than in the exhale of a cycle scores 100. */
    private static final double FULL_DIFF_BPM = 6;

    private static int inhaleLen = BREATH_MS[0][0] * FS / 1000;
    private static int exhaleLen = BREATH_MS[0][1] * FS / 1000;
    private static long breathSamples;
    private static Filter breathFilter = new Filter(mains);
    private static Detector breathDetector = new Detector();
    /** Per cycle: heart-rate sum and count in the inhale, then in the exhale. */
    private static Map<Long, double[]> cycles = new HashMap<Long, double[]>();
    private static double scoreSum;
    private static int scoredCycles;

    /**
     * Starts a paced breathing session at level 1 to 4.
     */
    public static synchronized void breath_init(int level) {
        int[] ms = BREATH_MS[level - 1];
        inhaleLen = ms[0] * FS / 1000;
        exhaleLen = ms[1] * FS / 1000;
        breathSamples = 0;
        breathFilter = new Filter(mains);
        breathDetector = new Detector();
        cycles = new HashMap<Long, double[]>();
        scoreSum = 0;
        scoredCycles = 0;
    }

    /**
     * Takes one raw ECG byte of a breathing session and fills out with [0] the heart rate (0 while
     * unknown), [1] the pacing progress 0-100 (rising while inhaling, falling while exhaling) and
     * [2] the phase (1 inhale, 0 exhale). Returns 1 when a beat was found, else 0.
     */
    public static synchronized int breath_data_input(byte raw, int[] out) {
        long i = breathSamples++;
        int cycle = inhaleLen + exhaleLen;
        long pos = i % cycle;
        boolean inhale = pos < inhaleLen;
        out[1] = (int) (inhale ? pos * 100 / inhaleLen : 100 - (pos - inhaleLen) * 100 / exhaleLen);
        out[2] = inhale ? 1 : 0;

        long beat = breathDetector.next(breathFilter.next((decode_raw(raw) & 0xFF) << 3));
        out[0] = breathDetector.heartRate();
        int interval = breathDetector.lastInterval();
        if (beat >= 0 && Detector.plausible(interval)) {
            // An interval's rate reflects the phase it began in.
            long start = beat - interval;
            double[] c = cycles.get(start / cycle);
            if (c == null) {
                c = new double[4];
                cycles.put(start / cycle, c);
            }
            int at = start % cycle < inhaleLen ? 0 : 2;
            c[at] += 60.0 * FS / interval;
            c[at + 1]++;
        }
        // A cycle is scored 3 s after it ends, once the intervals begun in it have surely ended.
        if (i >= 3 * FS && (i - 3 * FS) % cycle == cycle - 1) {
            double[] c = cycles.remove((i - 3 * FS) / cycle);
            if (c != null && c[1] > 0 && c[3] > 0) {
                double diff = c[0] / c[1] - c[2] / c[3];
                scoreSum += 100 * Math.max(0, Math.min(1, diff / FULL_DIFF_BPM));
                scoredCycles++;
            }
        }
        return beat >= 0 ? 1 : 0;
    }

    /**
     * The breathing score 0-100 so far: how far the heart rate rose in the inhale over the exhale
     * (the mean rate of the beat intervals begun in each), averaged over the finished cycles (0
     * before the first).
     */
    public static synchronized int get_breath_quality() {
        return scoredCycles == 0 ? 0 : (int) Math.round(scoreSum / scoredCycles);
    }

    // ---- signal parts ----

    /**
     * Moving average over one mains period (removes it and its harmonics), then a first-order
     * 0.5 Hz high-pass that takes out the baseline.
     */
    private static final class Filter {
        private final double[] ring;
        private int pos;
        private double sum;
        private boolean started;
        private double lastAvg, out;
        private final double a = 1 / (1 + 2 * Math.PI * 0.5 / FS);

        Filter(int mainsHz) {
            ring = new double[Math.max(1, Math.round((float) FS / Math.max(1, mainsHz)))];
        }

        double next(double x) {
            if (!started) {
                started = true;
                Arrays.fill(ring, x);
                sum = x * ring.length;
                lastAvg = x;
            }
            sum += x - ring[pos];
            ring[pos] = x;
            pos = (pos + 1) % ring.length;
            double avg = sum / ring.length;
            out = a * (out + avg - lastAvg);
            lastAvg = avg;
            return out;
        }
    }

    /**
     * Finds beats in the filtered signal: the squared slope, integrated over 120 ms, peaks above an
     * adaptive threshold between the running signal and noise peak levels, at least 200 ms apart.
     * The first 2 s only set the levels. The threshold halves after 2 s without a beat. A beat is
     * placed at the largest sample of the 160 ms before its peak (the R wave).
     */
    private static final class Detector {
        private static final int LEARN = 2 * FS;
        private static final int REFRACTORY = FS / 5;
        private static final int KEEP = 8;

        private static final int SEARCH = FS * 16 / 100;

        private final double[] x = new double[5];
        private final double[] history = new double[SEARCH + 2];
        private long lastPeak = -1;
        private final double[] window = new double[FS * 12 / 100];
        private int windowPos;
        private double windowSum;
        private double m1, m2;
        private long n;
        private double spk, npk, learnMax, learnSum;
        private long lastBeat = -1;
        private final double[] intervals = new double[KEEP];
        private int intervalCount;
        private int lastInterval;

        /**
         * Takes one filtered sample; returns the sample index of a beat found now, or -1.
         */
        long next(double sample) {
            System.arraycopy(x, 0, x, 1, x.length - 1);
            x[0] = sample;
            double slope = (2 * x[0] + x[1] - x[3] - 2 * x[4]) / 8;
            double sq = slope * slope;
            windowSum += sq - window[windowPos];
            window[windowPos] = sq;
            windowPos = (windowPos + 1) % window.length;
            double mwi = windowSum / window.length;

            long i = n++;
            history[(int) (i % history.length)] = sample;
            long beat = -1;
            if (i < LEARN) {
                learnMax = Math.max(learnMax, mwi);
                learnSum += mwi;
                if (i == LEARN - 1) {
                    spk = 0.5 * learnMax;
                    npk = learnSum / LEARN;
                }
            } else if (m1 > m2 && m1 >= mwi) {
                long at = i - 1;
                double threshold = npk + 0.25 * (spk - npk);
                if (lastPeak >= 0 && at - lastPeak > 2 * FS) {
                    threshold /= 2;
                }
                if (m1 > threshold && (lastPeak < 0 || at - lastPeak >= REFRACTORY)) {
                    spk = 0.125 * m1 + 0.875 * spk;
                    lastPeak = at;
                    long r = at;
                    for (long k = at - SEARCH; k < at; k++) {
                        if (Math.abs(history[(int) (k % history.length)]) > Math.abs(history[(int) (r % history.length)])) {
                            r = k;
                        }
                    }
                    lastInterval = lastBeat < 0 ? 0 : (int) (r - lastBeat);
                    if (plausible(lastInterval)) {
                        intervals[intervalCount % KEEP] = lastInterval;
                        intervalCount++;
                    }
                    lastBeat = r;
                    beat = r;
                } else {
                    npk = 0.125 * m1 + 0.875 * npk;
                }
            }
            m2 = m1;
            m1 = mwi;
            return beat;
        }

        /**
         * Whether an interval in samples lies within 30-220 bpm.
         */
        static boolean plausible(int interval) {
            return interval >= FS * 60 / 220 && interval <= FS * 60 / 30;
        }

        /**
         * Samples between the last two beats (0 before the second).
         */
        int lastInterval() {
            return lastInterval;
        }

        /**
         * Heart rate in bpm from the median of the last 8 plausible intervals, 0 before any.
         */
        int heartRate() {
            int count = Math.min(intervalCount, KEEP);
            return count == 0 ? 0 : (int) Math.round(60.0 * FS / median(intervals, 0, count));
        }
    }
}
