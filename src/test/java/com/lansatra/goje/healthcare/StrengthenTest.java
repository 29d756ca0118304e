/*
 * Checks the strengthen program flow: the settings screen picks mode, minutes and power,
 * StrengthenTimeActivity sends them to the fake chest device and runs a countdown, and pause,
 * continue, leave and mode changes each show up as the last command the device received. Every
 * running screen is created through run, which stores it in running so stopCountdown can pause its
 * ShowTime after the test. Tests that need the device call linkDevice first; the last one marks
 * the connection disconnected instead.
 */
package com.lansatra.goje.healthcare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RadioGroup;

import com.lansatra.goje.healthcare.activity.BleConnActivity;
import com.lansatra.goje.healthcare.activity.StrengthenActivity;
import com.lansatra.goje.healthcare.activity.StrengthenTimeActivity;
import com.lansatra.goje.healthcare.manager.ConnectionManager;
import com.lansatra.goje.healthcare.manager.DeviceBin;
import com.lansatra.goje.healthcare.view.ShowTime;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class StrengthenTest extends AppTest {
    /**
     * One-byte pause and continue commands, compared against the device's last command.
     */
    private static final byte[] PAUSE = { 0x04 };
    private static final byte[] CONTINUE = { 0x05 };

    /**
     * The screen under test; stays null in tests that never call run.
     */
    private StrengthenTimeActivity running;

    /** The countdown runs on its own timer thread; stop it so it writes nothing into later tests. */
    @After
    public void stopCountdown() {
        if (running != null) {
            ((ShowTime) running.findViewById(R.id.show_time)).pause();
        }
    }

    /**
     * Builds, resumes and idles the screen, so its program command has been sent before the caller
     * checks the device.
     */
    private StrengthenTimeActivity run(Intent intent) {
        running = Robolectric.buildActivity(StrengthenTimeActivity.class, intent).setup().get();
        idle();
        return running;
    }

    /**
     * Passes the program as intent extras; {0x03, 2, 5, 10} for run(2, 10, 5) shows the command
     * carries mode, then power, then minutes.
     */
    private StrengthenTimeActivity run(int mode, int minutes, int power) {
        return run(new Intent(context(), StrengthenTimeActivity.class).putExtra("mode", mode)
                .putExtra("time", minutes).putExtra("power", power));
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    private static void click(Activity activity, int id) {
        click(activity.getWindow().getDecorView(), id);
    }

    /**
     * Assumes at least one command was sent; an empty list makes get(-1) throw.
     */
    private byte[] lastCommand() {
        List<byte[]> commands = chest.getCommands();
        return commands.get(commands.size() - 1);
    }

    @Test
    public void theChosenProgramReachesTheDeviceAndIsAcknowledged() {
        linkDevice();
        StrengthenActivity settings = Robolectric.setupActivity(StrengthenActivity.class);
        click(settings, R.id.chui);
        for (int i = 0; i < 5; i++) {
            click(settings, R.id.strengthen_time_reduce);
        }
        for (int i = 0; i < 4; i++) {
            click(settings, R.id.strengthen_power_add);
        }
        assertEquals("10", text(settings, R.id.strengthen_time_text));
        // the steps from 3 and from 4 warn
        assertEquals(2, ShadowToast.shownToastCount());
        // The start button only queues the intent; passing it to run launches the screen, after
        // which exactly one command, the program, must have reached the device.
        click(settings, R.id.strengthen_btn);

        run(shadowOf(settings).getNextStartedActivity());
        assertEquals(1, chest.getCommands().size());
        assertArrayEquals(new byte[] { 0x03, 2, 5, 10 }, lastCommand());
        assertEquals(context().getString(R.string.mode2), text(running, R.id.choiced_mode));
        boolean acknowledged = false;
        // The device's acknowledgment is visible only as the screen's log line, so any matching
        // entry under its tag counts.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(StrengthenTimeActivity.TAG)) {
            acknowledged |= item.msg.equals("handleMessage: true");
        }
        assertTrue(acknowledged);
    }

    @Test
    public void pauseAndContinueReachTheDevice() {
        linkDevice();
        run(2, 10, 5);
        click(running, R.id.btn_pause);
        assertArrayEquals(PAUSE, lastCommand());
        // The same button flips between its continue and pause labels with each press.
        assertEquals(context().getString(R.string.continuee), text(running, R.id.btn_pause));
        click(running, R.id.btn_pause);
        assertArrayEquals(CONTINUE, lastCommand());
        assertEquals(context().getString(R.string.pause), text(running, R.id.btn_pause));
    }

    @Test
    public void leavingPausesAndAsksFirst() {
        linkDevice();
        run(0, 15, 1);
        // Back must pause the device before asking; the left button resumes it and keeps the
        // screen open.
        running.onBackPressed();
        idle();
        assertArrayEquals(PAUSE, lastCommand());
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.window_left);
        assertArrayEquals(CONTINUE, lastCommand());
        assertFalse(running.isFinishing());

        // A second back press pauses again; the right button leaves with the device still paused.
        running.onBackPressed();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.window_right);
        assertArrayEquals(PAUSE, lastCommand());
        assertTrue(running.isFinishing());
    }

    @Test
    public void theModeWindowSendsTheNewProgram() {
        linkDevice();
        run(2, 10, 5);
        click(running, R.id.btn_mode);
        View window = shadowOf(running.getApplication()).getLatestPopupWindow().getContentView();
        click(window, R.id.window_time_add);
        click(window, R.id.window_left);
        // cancelled: nothing sent, and the next window starts again from the running program
        assertEquals(1, chest.getCommands().size());
        click(running, R.id.btn_mode);
        window = shadowOf(running.getApplication()).getLatestPopupWindow().getContentView();
        ((RadioGroup) window.findViewById(R.id.window_radio3)).getChildAt(1).performClick();
        click(window, R.id.window_time_add);
        click(window, R.id.window_power_reduce);
        click(window, R.id.window_right);
        assertArrayEquals(new byte[] { 0x03, 5, 4, 11 }, lastCommand());
        assertEquals(context().getString(R.string.mode5), text(running, R.id.choiced_mode));
    }

    @Test
    public void theCountdownsEndPausesTheDevice() throws Exception {
        linkDevice();
        // 0 minutes (the mode window goes down to 0): the countdown ends within a second
        run(1, 0, 3);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Two commands: the program sent at start and the pause sent when the countdown
                // ends.
                return chest.getCommands().size() == 2;
            }
        });
        assertArrayEquals(PAUSE, lastCommand());
    }

    @Test
    public void withoutADeviceStartOffersBluetoothConnect() {
        // Forces the shared connection state to disconnected so start cannot go ahead.
        ConnectionManager.getInstance().getDeviceBin().setConnectionState(DeviceBin.ConnectionState.disconnected);
        StrengthenActivity settings = Robolectric.setupActivity(StrengthenActivity.class);
        click(settings, R.id.strengthen_btn);
        assertNull(shadowOf(settings).getNextStartedActivity());
        PopupWindow prompt = shadowOf(settings.getApplication()).getLatestPopupWindow();
        // The dim layer shows with the prompt and must be hidden again once the prompt closes.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.back_alpha).getVisibility());

        click(prompt.getContentView(), R.id.window_right);
        ShadowActivity.IntentForResult connect = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(BleConnActivity.class.getName(), connect.intent.getComponent().getClassName());
        // The connect screen is started for a result with request code 10.
        assertEquals(10, connect.requestCode);
        assertFalse(prompt.isShowing());
        assertEquals(View.GONE, settings.findViewById(R.id.back_alpha).getVisibility());
    }
}
