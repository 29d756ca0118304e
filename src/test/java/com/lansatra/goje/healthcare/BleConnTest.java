/*
 * Drives the device screens with a signed-in user and a ChestDevice that is created but not
 * linked. BleConnActivity, opened from MainActivity's side menu, scans, lists and connects.
 * MainActivity with a saved address reconnects on its own, syncs the clock and body profile,
 * tracks the battery and warns when the link drops. Scanning is measured by how many LE scan
 * callbacks the shadow Bluetooth adapter holds, and timed steps advance the main looper's clock.
 */
package com.lansatra.goje.healthcare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.lansatra.goje.healthcare.activity.BleConnActivity;
import com.lansatra.goje.healthcare.activity.MainActivity;
import com.lansatra.goje.healthcare.data.DataPackage;
import com.lansatra.goje.healthcare.manager.ConnectionManager;
import com.lansatra.goje.healthcare.view.MeasurCursorView;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import standin.device.ChestDevice;

/** Scan and connect from the device screen; the home screen's reconnect, sync and battery. */
public class BleConnTest extends AppTest {
    private SharedPreferences sp;

    @Before
    public void signInWithTheDeviceOn() throws Exception {
        // Weight 70 and height 175 are the profile that MainActivity later syncs to the device.
        signIn("ble-user", "小明", 1, 30, 175, 70f);
        bluetoothOn();
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        chest = new ChestDevice(DEVICE_ADDRESS, "HC-01");
        sp = context().getSharedPreferences("healthcare_sp", Context.MODE_PRIVATE);
    }

    @Test
    public void scansListsAndConnectsTheTappedDevice() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView menu = (ListView) main.findViewById(R.id.sliding_content_list);
        // The first item of the side menu starts BleConnActivity, and its intent is reused to
        // build that activity.
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        BleConnActivity ble = Robolectric.buildActivity(BleConnActivity.class, intent).setup().get();
        idleFor(1000); // the scan starts 1 s after resume
        assertEquals(1, scanning());
        assertEquals(View.VISIBLE, ble.findViewById(R.id.progress_bar).getVisibility());

        chest.advertise();
        ListView list = (ListView) ble.findViewById(R.id.list);
        // A row reads name, address and link status joined by spaces; the status is empty until
        // the row is tapped.
        assertEquals("HC-01 " + DEVICE_ADDRESS + " ", row(list, 0));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The tap shows 正在连接 at once; the link only completes once the looper runs, and the row
        // then shows 已连接.
        assertEquals("HC-01 " + DEVICE_ADDRESS + " 正在连接", row(list, 0));
        idle();
        assertEquals("HC-01 " + DEVICE_ADDRESS + " 已连接", row(list, 0));
        // The connected address is saved under the key spelled "ble_adrress", which the reopening
        // test relies on.
        assertEquals(DEVICE_ADDRESS, sp.getString("ble_adrress", null));
        ble.findViewById(R.id.checkbox).performClick();
        // The checkbox writes false under "auto", whose read default here is true.
        assertFalse(sp.getBoolean("auto", true));

        idleFor(10000); // the scan ends by itself
        assertEquals(0, scanning());
        // After the pull, waitFor keeps idling until one scan callback is registered again.
        pull(ble.getWindow().getDecorView());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return scanning() == 1;
            }
        });

        View scanSwitch = ble.findViewById(R.id.scan_switch);
        // Down, a 1 px move and up at the same x turn the switch off: the scan stops and the list
        // is emptied.
        touch(scanSwitch, MotionEvent.ACTION_DOWN, 10);
        touch(scanSwitch, MotionEvent.ACTION_MOVE, 11);
        touch(scanSwitch, MotionEvent.ACTION_UP, 11);
        idle();
        assertEquals(0, scanning());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void reopeningReconnectsSyncsAndShowsTheBattery() {
        // A saved address makes MainActivity reconnect without going through the device screen.
        sp.edit().putString("ble_adrress", DEVICE_ADDRESS).commit();
        chest.setBattery(64);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleFor(500); // the reconnect is made 500 ms after resume
        assertTrue(ConnectionManager.getInstance().getDeviceBin().isLink());
        assertEquals(View.GONE, main.findViewById(R.id.bluetooth_conn_tip).getVisibility());
        idleFor(1000); // the sync 1 s after the link
        List<byte[]> commands = chest.getCommands();
        // The first two commands are the clock sync and the profile from signIn (weight 70, height
        // 175).
        assertArrayEquals(DataPackage.getSyncTime(System.currentTimeMillis()), commands.get(0));
        assertArrayEquals(DataPackage.getSyncWeightHeight(70f, 175), commands.get(1));
        MeasurCursorView dial = (MeasurCursorView) main.findViewById(R.id.cursor_view);
        assertEquals(64, dial.getBatteryPercent());
        chest.setBattery(30);
        idle();
        // A later battery change reaches the dial once the looper runs.
        assertEquals(30, dial.getBatteryPercent());

        chest.disconnect();
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.bluetooth_conn_tip).getVisibility());
        // Dropping the link shows the tip again and toasts R.string.blue_disconnected.
        assertEquals(main.getString(R.string.blue_disconnected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPhoneWithoutBluetoothClosesTheScreen() {
        // With no Bluetooth support the screen finishes during create, and destroy then releases
        // the controller.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ActivityController<BleConnActivity> ble = Robolectric.buildActivity(BleConnActivity.class).create();
        assertTrue(ble.get().isFinishing());
        ble.destroy();
    }

    private static int scanning() {
        // Counts the LE scan callbacks registered on the shadow adapter: 1 while scanning, 0 when
        // stopped.
        return shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size();
    }

    private static String row(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        // Inflates a fresh row for the position and joins its three texts with single spaces.
        return text(row, R.id.device_name) + " " + text(row, R.id.device_mac) + " " + text(row, R.id.device_conn);
    }

    private static void touch(View view, int action, float y) {
        long t = SystemClock.uptimeMillis();
        // Down and up share one timestamp, and x stays at 10 so only y changes between events.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, y, 0));
    }
}
