/*
 * Drives the breath-training flow. The prepare screen sends the HRV start command through the
 * linked device and hands the level to the tip screen. The tip screen passes it on to the session
 * screen, which the test ticks by hand until the device is stopped and the scored report opens.
 * That mark is then checked in the local breath table and in the cloud's hc_dataB records. The
 * other tests cover a refusal with no connected device, a short pause near the end of a session,
 * and that cancelling freezes the phase countdown. All screens are built through open, which
 * resumes them without making them visible.
 */
package com.lansatra.goje.healthcare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.bradalin.service.ACObject;
import com.lansatra.goje.healthcare.activity.BreathPrepareActivity;
import com.lansatra.goje.healthcare.activity.BreathStartActivity;
import com.lansatra.goje.healthcare.activity.HrvMeasureTipActivity;
import com.lansatra.goje.healthcare.activity.ReportBreathActivity;
import com.lansatra.goje.healthcare.data.DataPackage;
import com.lansatra.goje.healthcare.data.UserInfo;
import com.lansatra.goje.healthcare.manager.ConnectionManager;
import com.lansatra.goje.healthcare.manager.DeviceBin;
import com.lansatra.goje.healthcare.sql.DataBaseManager;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import standin.cloud.HcService;

/**
 * signIn, linkDevice, chest, cloud, idle, idleFor, waitFor and context are inherited from AppTest.
 */
public class BreathTrainingTest extends AppTest {

    /**
     * View animations run only on shown views, and the tests do not show the screens (see open):
     * the screens' endless animations would else keep the looper busy for good.
     */
    @Before
    public void realViewAnimations() {
        ShadowView.setUseRealViewAnimations(true);
    }

    /** Robolectric keeps the setting across test classes. */
    @After
    public void shadowViewAnimations() {
        ShadowView.setUseRealViewAnimations(false);
    }

    @Test
    public void levelZeroSessionEndsOnTheScoredReport() throws Exception {
        final UserInfo user = signIn("breath-open-id", "Li", 1, 30, 175, 65f);
        linkDevice();
        ActivityController<BreathPrepareActivity> prepareScreen = open(BreathPrepareActivity.class, null);
        BreathPrepareActivity prepare = prepareScreen.get();
        click(prepare, R.string.primary);
        // The prepare screen is paused and stopped before the looper is idled and its started
        // intent is read.
        prepareScreen.pause().stop();
        idle();
        // Index 0: the HRV start must be the first command the device received, before any other
        // traffic.
        assertArrayEquals(DataPackage.getHrvMeasureStart(), chest.getCommands().get(0));
        // getNextStartedActivity removes the intent it returns, so each call yields the next
        // started screen.
        Intent tip = shadowOf(prepare).getNextStartedActivity();
        assertTrue(tip.getBooleanExtra("breath", false));
        assertEquals(0, tip.getIntExtra("level", -1));

        // The tip screen is built from the recorded intent, so it sees the same breath and level
        // extras.
        ActivityController<HrvMeasureTipActivity> tipScreen = open(HrvMeasureTipActivity.class, tip);
        tipScreen.get().findViewById(R.id.act_tip_btn).performClick();
        Intent start = shadowOf(tipScreen.get()).getNextStartedActivity();
        assertEquals(0, start.getIntExtra("level", -1));
        tipScreen.pause().stop().destroy();
        BreathStartActivity session = open(BreathStartActivity.class, start).get();

        // The screen times the session with a java.util.Timer (100 ms ticks in real time), started
        // by the first ECG packet: here the test runs the screen's own tick every 100 ms of looper
        // time instead. The user breathes as the screen says: the heart beats faster breathing in.
        ReflectionHelpers.setField(session, "isRun", true);
        // getTimerTask is private; setting isRun first puts the screen in the running state, so
        // each run() below counts one 100 ms tick of session time.
        TimerTask tick = ReflectionHelpers.callInstanceMethod(session, "getTimerTask");
        TextView phase = (TextView) session.findViewById(R.id.act_breath_start_breathing);
        // Counting 0 through 1800 inclusive gives 1801 ticks, which is 180.1 s of session time at
        // 100 ms a tick.
        for (int i = 0; i <= 1800; i++) {
            // The rate is chosen from the phase label before each tick: 80 bpm while it reads
            // inhale and 68 otherwise, so the heart rate rises and falls with the breathing.
            chest.setHeartRate(phase.getText().toString().equals(session.getString(R.string.inhale)) ? 80 : 68);
            // The looper is advanced before the tick, so packets at the rate just set reach the
            // screen ahead of that tick.
            idleFor(100);
            tick.run();
        }
        // The extra second lets the stop command and the report start run after the final tick.
        idleFor(1000);
        List<byte[]> commands = chest.getCommands();
        assertArrayEquals(DataPackage.getHrvMeasureStop(), commands.get(commands.size() - 1));

        Intent report = shadowOf(session).getNextStartedActivity();
        final int mark = report.getIntExtra("mark", -1);
        // The default of -1 fails this check, so the report must carry a mark in the range 1 to
        // 100.
        assertTrue("mark " + mark, mark > 0 && mark <= 100);
        assertEquals(0, report.getIntExtra("level", -1));
        // cloud=true marks the result as one to upload; history rows open the same report with
        // false.
        assertTrue(report.getBooleanExtra("cloud", false));
        open(ReportBreathActivity.class, report);

        Cursor row = DataBaseManager.getInstance(context()).getReadableDatabase().rawQuery(
                "SELECT mark, level FROM breath WHERE user_id = ?", new String[] { "" + user.getUserId() });
        assertTrue(row.moveToFirst());
        assertEquals(mark, row.getInt(0));
        assertEquals(0, row.getInt(1));
        row.close();
        final HcService hc = cloud.service("hc-service");
        // The upload is not checked at once; waitFor takes a condition that holds once exactly one
        // hc_dataB record exists for the user.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return hc.records("hc_dataB", user.getUserId()).size() == 1;
            }
        });
        ACObject sent = hc.records("hc_dataB", user.getUserId()).get(0);
        assertEquals(mark, sent.getInt("mark"));
        assertEquals(0, sent.getInt("level"));
    }

    @Test
    public void prepareRefusesWithoutDevice() {
        // The connection state is forced to disconnected on the shared device bin; no user is
        // signed in and no device is linked.
        ConnectionManager.getInstance().getDeviceBin().setConnectionState(DeviceBin.ConnectionState.disconnected);
        BreathPrepareActivity prepare = open(BreathPrepareActivity.class, null).get();
        click(prepare, R.string.primary);
        assertEquals(prepare.getString(R.string.bluetooth_disconnected), ShadowToast.getTextOfLatestToast());
        // Besides the toast, no screen may have been started.
        assertNull(shadowOf(prepare).getNextStartedActivity());
    }

    @Test
    public void aSessionLeftBrieflyGoesOnToTheReport() throws Exception {
        ActivityController<BreathStartActivity> screen = session();
        screen.pause();
        // The screen stays paused for one second of looper time before it is resumed.
        idleFor(1000);
        screen.resume();
        // Leaves 300 ms on the session clock, so the screen's own Timer ends the session within a
        // few ticks.
        ReflectionHelpers.setField(screen.get(), "sumTime", 300L); // the session's last 0.3 s
        // Up to 100 rounds, each advancing 100 ms of looper time and sleeping 20 ms of real time
        // for the Timer thread. peek leaves the intent in place, and the loop stops as soon as a
        // screen has been started.
        for (int i = 0; i < 100 && shadowOf(screen.get()).peekNextStartedActivity() == null; i++) {
            idleFor(100);
            Thread.sleep(20);
        }
        assertEquals(ReportBreathActivity.class.getName(),
                shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancellingTheSessionStopsThePhaseCountdown() throws Exception {
        ActivityController<BreathStartActivity> screen = session();
        screen.get().findViewById(R.id.title_layout_left).performClick();
        screen.pause().stop().destroy();
        // The 50 ms sleep lets any tick already in flight finish before the first reading.
        Thread.sleep(50);
        long left = ReflectionHelpers.getField(screen.get(), "haleTime");
        Thread.sleep(100);
        // 100 ms covers at least one tick, so an unchanged haleTime shows nothing is still
        // counting the phase down.
        assertEquals(left, (long) ReflectionHelpers.getField(screen.get(), "haleTime"));
    }

    /** A level 0 session a second in: the device measuring, the timers running. */
    private ActivityController<BreathStartActivity> session() throws Exception {
        signIn("breath-open-id", "Li", 1, 30, 175, 65f);
        DeviceBin deviceBin = linkDevice();
        // Notifications are enabled and the start command is written directly, as the prepare
        // screen would do before opening the session.
        deviceBin.notification(true);
        deviceBin.write(DataPackage.getHrvMeasureStart());
        ActivityController<BreathStartActivity> screen = open(BreathStartActivity.class,
                new Intent(context(), BreathStartActivity.class).putExtra("level", 0));
        // One second of looper time lets ECG packets arrive and start the screen's timers.
        idleFor(1000);
        return screen;
    }

    /** Creates and resumes the screen without showing it, so no frames are drawn. */
    private static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        // There is no visible() call, so the window is never attached and no frames are drawn.
        return Robolectric.buildActivity(screen, intent).create().start().resume();
    }

    /** Clicks the view showing this text. */
    private static void click(Activity activity, int text) {
        ArrayList<View> found = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text),
                View.FIND_VIEWS_WITH_TEXT);
        // Takes the first view whose text matches; if no view shows the text, get(0) throws.
        found.get(0).performClick();
    }
}
