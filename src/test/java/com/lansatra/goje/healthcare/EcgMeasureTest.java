/*
 * Runs the ECG measurement end to end against the simulated chest device. startMeasuring sends the
 * start command and goes through the tip screen into the measurement screen. That screen's
 * countdown is driven on the main looper by ShadowCountDownView, so idleFor can cover the full two
 * minutes. The recording it produces flows into the HRV report, which is checked in the database,
 * in the hc_dataE cloud records and against the stored file. recording writes synthetic 250 Hz
 * files directly, so the report and playback tests skip measuring. setUp signs in, links the
 * device and sets 75 bpm before each test.
 */
package com.lansatra.goje.healthcare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.bradalin.service.ACObject;
import com.lansatra.goje.healthcare.activity.EcgPlaybackActivity;
import com.lansatra.goje.healthcare.activity.HrvMeasureTipActivity;
import com.lansatra.goje.healthcare.activity.ReportHrvActivity;
import com.lansatra.goje.healthcare.activity.ShowECGActivity;
import com.lansatra.goje.healthcare.data.DataPackage;
import com.lansatra.goje.healthcare.data.EcgInfo;
import com.lansatra.goje.healthcare.data.UserInfo;
import com.lansatra.goje.healthcare.manager.DeviceBin;
import com.lansatra.goje.healthcare.sql.DataBaseManager;
import com.lansatra.goje.healthcare.utils.UtilsHelper;
import com.lansatra.goje.healthcare.view.CountDownView;
import com.lansatra.goje.healthcare.view.EcgDescribeView;
import com.lansatra.goje.healthcare.view.HealthRateRulerBar;
import com.tencent.tauth.Tencent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import standin.cloud.HcService;

/**
 * The 2-minute ECG measurement from the tip screen to the HRV report, the report's upload and share,
 * and ECG playback.
 */
@Config(shadows = EcgMeasureTest.ShadowCountDownView.class)
public class EcgMeasureTest extends AppTest {

    /**
     * CountDownView's 100 ms ticks run on the main looper instead of a Timer thread, so idleFor
     * runs the two minutes at once; the ticks themselves are the view's own.
     */
    @Implements(CountDownView.class)
    public static class ShadowCountDownView extends ShadowView {
        /**
         * This is the CountDownView instance being shadowed; its private members are reached
         * through ReflectionHelpers.
         */
        @RealObject
        private CountDownView view;
        /**
         * Posting to the main looper means ticks run only while the test idles it, never on their
         * own thread.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * The field is non-null only while a tick chain is posted; start checks it so a second
         * chain cannot double the tick rate.
         */
        private Runnable ticks;

        @Implementation
        protected void start() {
            // A new chain starts only when the view is not running, has not been stopped through
            // isStop, and has no chain already posted.
            if (!view.isRunning() && !(Boolean) ReflectionHelpers.getField(view, "isStop") && ticks == null) {
                // The task is the one the view builds for its own Timer, so the countdown logic is
                // the view's.
                final TimerTask task = ReflectionHelpers.callInstanceMethod(view, "getTimerTask");
                ticks = new Runnable() {
                    @Override
                    public void run() {
                        // The next tick is reposted before the task runs. If the task pauses the
                        // view, removeCallbacks then removes that repost and the chain ends.
                        handler.postDelayed(this, 100);
                        task.run();
                    }
                };
                handler.post(ticks);
                ReflectionHelpers.setField(view, "isRun", true);
            }
        }

        @Implementation
        protected void pause() {
            // With no chain posted, ticks is null, and Handler.removeCallbacks with a null
            // runnable does nothing, so pausing before starting is harmless.
            handler.removeCallbacks(ticks);
            // Clearing the field lets a later start post a fresh chain.
            ticks = null;
            ReflectionHelpers.setField(view, "isRun", false);
        }
    }

    /**
     * Both fields are reassigned in setUp before each test.
     */
    private UserInfo user;
    private DeviceBin deviceBin;

    @Before
    public void setUp() throws Exception {
        // View animations advance only as the screen draws: the tip's endless waves would
        // otherwise run a frame for every millisecond idled.
        ShadowView.setUseRealViewAnimations(true);
        user = signIn("ecg-open-id", "Ann", 1, 30, 170, 60f);
        deviceBin = linkDevice();
        // 75 bpm is the default rate; tests that need a different signal change the device or
        // write a recording.
        chest.setHeartRate(75);
    }

    @After
    public void drawnAnimationsOff() {
        ShadowView.setUseRealViewAnimations(false);
    }

    /** As tab 0's measure button: the start command, then the tip screen and its button (first run). */
    private ShowECGActivity startMeasuring() {
        deviceBin.notification(true);
        deviceBin.write(DataPackage.getHrvMeasureStart());
        // setup() takes the tip screen through create, start, resume and visible.
        ActivityController<HrvMeasureTipActivity> tip = Robolectric.buildActivity(HrvMeasureTipActivity.class).setup();
        tip.get().findViewById(R.id.act_tip_btn).performClick();
        Intent next = shadowOf(tip.get()).getNextStartedActivity();
        tip.pause().stop().destroy();
        // The measurement screen is built from the intent the tip button started.
        return Robolectric.buildActivity(ShowECGActivity.class, next).setup().get();
    }

    /** A recording as the device sends it: seconds of 8-bit samples at 250 Hz, R waves at bpm (0: none). */
    private static String recording(int seconds, int bpm) throws Exception {
        // One byte per sample at 250 samples a second; for example, 120 s gives 30000 bytes, which
        // is the playback seek bar's maximum.
        byte[] ecg = new byte[seconds * 250];
        // bpm > 0 is tested first, so bpm 0 never divides by zero and leaves every sample 0.
        for (int i = 0; bpm > 0 && i < ecg.length; i++) {
            // 15000 is 250 samples a second times 60 s, so 15000/bpm is the number of samples per
            // beat. At 75 bpm that is 200, so t runs from -10 to 189 and each peak falls 10
            // samples into its beat.
            double t = i % (15000 / bpm) - 10;
            // The pulse peaks at 128 + 100 = 228 when t = 0 and drops to about 141 at t = ±4.
            // Values above 127 wrap when cast to a signed byte, but the 8-bit pattern is kept.
            ecg[i] = (byte) (128 + 100 * Math.exp(-t * t / 8));
        }
        // The file goes into UtilsHelper.getFilePath(), the directory the screens read from and
        // the tests count files in.
        File file = new File(UtilsHelper.getFilePath(), "hc-ecg-open-id-" + System.currentTimeMillis() + ".ecg");
        Files.write(file.toPath(), ecg);
        return file.getPath();
    }

    private static ActivityController<ReportHrvActivity> report(String path, boolean load) {
        Intent intent = new Intent(context(), ReportHrvActivity.class).putExtra("file", path).putExtra("load", load);
        // setup() makes the report visible and laid out, which the ruler-bar drawing test relies
        // on.
        return Robolectric.buildActivity(ReportHrvActivity.class, intent).setup();
    }

    @Test
    public void aMeasurementAt75BpmEndsOnTheReportSavedAndInTheCloud() throws Exception {
        ShowECGActivity ecg = startMeasuring();
        // 125 s covers the 120 s countdown with 5 s to spare.
        idleFor(125000);
        List<byte[]> commands = chest.getCommands();
        assertArrayEquals(DataPackage.getHrvMeasureStop(), commands.get(commands.size() - 1));
        assertTrue(ecg.isFinishing());
        Intent next = shadowOf(ecg).getNextStartedActivity();
        assertEquals(ReportHrvActivity.class.getName(), next.getComponent().getClassName());
        final String path = next.getStringExtra("file");
        byte[] recorded = Files.readAllBytes(new File(path).toPath());
        // The delta of 250 allows one second of samples either way around 30000.
        assertEquals(120 * 250, recorded.length, 250);
        assertEquals(75, Integer.parseInt(text(ecg, R.id.real_time_bpm)), 2);

        ReportHrvActivity report = Robolectric.buildActivity(ReportHrvActivity.class, next).setup().get();
        final HcService hc = cloud.service("hc-service");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return hc.records("hc_dataE", user.getUserId()).size() == 1;
            }
        });
        // Four more seconds of looper time after the upload let the report show its analysis.
        idleFor(4000);
        assertEquals(context().getString(R.string.no_exception), text(report, R.id.act_report_rate_title));
        EcgInfo row = DataBaseManager.getInstance(context()).queryEcgDesc(user.getUserId()).get(0);
        assertEquals(path, row.getPath());
        assertEquals(75, row.getHeartRate(), 2);
        // A clean recording yields twelve zero counts in the analyze string.
        assertEquals("0,0,0,0,0,0,0,0,0,0,0,0", row.getAnalyze());

        ACObject sent = hc.records("hc_dataE", user.getUserId()).get(0);
        assertEquals(row.getHeartRate(), sent.getInt("heart_rate"));
        assertEquals(new File(path).getName(), sent.getString("file_name"));
        // The stored copy is fetched from ecg_url and compared byte for byte with the local
        // recording.
        InputStream in = new URL(sent.getString("ecg_url")).openStream();
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            stored.write(b);
        }
        in.close();
        assertArrayEquals(recorded, stored.toByteArray());
    }

    @Test
    public void aLeadOffPausesTheCountdown() {
        ShowECGActivity ecg = startMeasuring();
        // Ten seconds are counted before the leads come off.
        idleFor(10000);
        CountDownView countdown = (CountDownView) ecg.findViewById(R.id.countdown_view);
        chest.setLeadOff(true);
        // The 30 s with the leads off must not count, and the countdown stops while a dialog is
        // shown.
        idleFor(30000);
        assertFalse(countdown.isRunning());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        chest.setLeadOff(false);
        idleFor(100000);
        // 110 s counted: still measuring
        assertTrue(countdown.isRunning());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(ecg).getNextStartedActivity());
        // 15 s more takes the counted time from 110 s to 125 s, past the two minutes.
        idleFor(15000);
        assertTrue(ecg.isFinishing());
    }

    @Test
    public void aFileTooShortIsDeletedAndNoReportOpens() {
        // The device is set to send a shorter measurement, so the recording falls short.
        chest.setMeasureLength(30);
        ShowECGActivity ecg = startMeasuring();
        idleFor(125000);
        assertTrue(ecg.isFinishing());
        assertNull(shadowOf(ecg).getNextStartedActivity());
        // An empty directory shows the short recording was deleted and no other file was written.
        assertEquals(0, new File(UtilsHelper.getFilePath()).list().length);
        assertTrue(DataBaseManager.getInstance(context()).queryEcgDesc(user.getUserId()).isEmpty());
    }

    @Test
    public void aFailedAnalysisDeletesTheRecordAndOffersARemeasure() throws Exception {
        // 60 s with bpm 0 is a flat line of zeros with no R waves.
        String path = recording(60, 0);
        EcgInfo ecg = new EcgInfo(user.getUserId());
        ecg.put("ecg_path", path);
        DataBaseManager.getInstance(context()).addEcg(ecg, true);
        ReportHrvActivity report = report(path, true).get();
        idleFor(1000);
        // The warning is the application's latest popup window, not a dialog.
        PopupWindow warn = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(warn.isShowing());
        warn.getContentView().findViewById(R.id.window_right).performClick();
        assertFalse(new File(path).exists());
        assertTrue(DataBaseManager.getInstance(context()).queryEcgDesc(user.getUserId()).isEmpty());
        assertEquals(HrvMeasureTipActivity.class.getName(),
                shadowOf(report).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aReportAt30BpmPointsAtTooSlow() throws Exception {
        // At 30 bpm, 15000/30 = 500 samples lie between peaks.
        ReportHrvActivity report = report(recording(120, 30), false).get();
        idle();
        HealthRateRulerBar bar = (HealthRateRulerBar) report.findViewById(R.id.health_rate_ruler_bar);
        final List<String> said = new ArrayList<String>();
        // The listener is set after layout; the bar reports its range while drawing, so the
        // callback fires only from the draw call below.
        bar.setOnRangeListener(new HealthRateRulerBar.onRangeListener() {
            public void tooSlow() {
                said.add("slow");
            }

            public void withinNormal() {
                said.add("normal");
            }

            public void tooFast() {
                said.add("fast");
            }
        });
        // The bitmap takes the laid-out bar's size; a zero width or height would make createBitmap
        // throw.
        bar.draw(new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888)));
        // Exactly one callback may fire, and it must be tooSlow.
        assertEquals("[slow]", said.toString());
    }

    @Test
    public void shareHandsTheReportScreenshotToQQAndWeChat() throws Exception {
        // The share library is given a signed-in account before sharing.
        Tencent.setAccount("qq-open-id", "qq-token", "Ann", "");
        ActivityController<ReportHrvActivity> controller = report(recording(120, 75), false);
        idle();
        // clickShare is called directly with a null view instead of through a click.
        controller.get().clickShare(null);
        PopupWindow share = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(share.isShowing());
        share.getContentView().findViewById(R.id.click3).performClick();
        idle();
        assertFalse(share.isShowing());
        // The first log line under the SharedHelper tag must report completion.
        assertTrue(ShadowLog.getLogsForTag("SharedHelper").get(0).msg.startsWith("onComplete"));

        // The screen is paused and resumed between the two shares.
        controller.pause().resume();
        controller.get().clickShare(null);
        // The second share has no assertion; it passes if the click does not throw.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.click1).performClick();
    }

    @Test
    public void playbackAdvancesPausesAndSeeks() throws Exception {
        // a sample that comes before the trace is laid out
        new EcgDescribeView(context(), null).setEcgData((short) 10);
        Intent intent = new Intent(context(), EcgPlaybackActivity.class).putExtra("file", recording(120, 75));
        ActivityController<EcgPlaybackActivity> controller = Robolectric.buildActivity(EcgPlaybackActivity.class, intent).setup();
        EcgPlaybackActivity playback = controller.get();
        final SeekBar seek = (SeekBar) playback.findViewById(R.id.act_playback_seekbar);
        assertEquals(30000, seek.getMax());
        playback.findViewById(R.id.act_playback_btn).performClick();
        // Playback runs off the main looper, so the test waits until the bar reaches 500 samples.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return seek.getProgress() == 500;
            }
        });
        playback.findViewById(R.id.act_playback_btn).performClick();
        // 2.5 s of real time with the second press in effect must leave the progress at 500.
        Thread.sleep(2500);
        idle();
        assertEquals(500, seek.getProgress());

        SeekBar.OnSeekBarChangeListener listener = shadowOf(seek).getOnSeekBarChangeListener();
        // A drag is mimicked by calling the listener's start, setting progress to 20000, then
        // calling stop; playback resumes from there and reaches 20500.
        listener.onStartTrackingTouch(seek);
        seek.setProgress(20000);
        listener.onStopTrackingTouch(seek);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return seek.getProgress() == 20500;
            }
        });

        // closing the screen ends the trace's playback thread
        Thread trace = ((Handler) ReflectionHelpers.getField(playback.findViewById(R.id.ecg_view), "handler"))
                .getLooper().getThread();
        controller.pause().stop().destroy();
        // join waits at most 2 s; a thread still alive after that fails the test.
        trace.join(2000);
        assertFalse(trace.isAlive());
    }
}
