/*
 * Exercises the BLE link below the screens. DeviceBin, from the ConnectionManager singleton,
 * drives a BLEConnManager over a BluetoothLeService, whose GATT broadcasts reach a
 * GattBroadcastReceiver. The listener records each action and hands received bytes to DataParse,
 * which posts one Message per notification to parseHandler. Tests check the connection events, the
 * bytes the ChestDevice receives in order, and the codes and fields parsed from its answers.
 * Nothing reaches the lists until the main looper is idled.
 */
package com.lansatra.goje.healthcare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lansatra.goje.healthcare.data.DataPackage;
import com.lansatra.goje.healthcare.data.DataParse;
import com.lansatra.goje.healthcare.manager.BLEConnManager;
import com.lansatra.goje.healthcare.manager.ConnectionManager;
import com.lansatra.goje.healthcare.manager.DeviceBin;
import com.lansatra.goje.healthcare.receiver.GattBroadcastReceiver;
import com.lansatra.goje.healthcare.service.BluetoothLeService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import standin.device.ChestDevice;

@RunWith(RobolectricTestRunner.class)
public class BleLinkTest {
    private static final String ADDRESS = "C0:FF:EE:00:00:01";

    /**
     * actions keeps GATT broadcast actions; codes and fields keep the what and data of each parsed
     * Message, index for index.
     */
    private final List<String> actions = new ArrayList<String>();
    private final List<Integer> codes = new ArrayList<Integer>();
    private final List<Bundle> fields = new ArrayList<Bundle>();
    private ChestDevice chest;
    private DeviceBin deviceBin;

    /**
     * This handler is bound to the main looper, so parsed messages are only recorded when a test
     * idles it.
     */
    private final Handler parseHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            codes.add(msg.what);
            fields.add(msg.getData());
        }
    };

    /** Does what MainActivity's listener does with each broadcast. */
    private final GattBroadcastReceiver.ReceiverListener listener = new GattBroadcastReceiver.ReceiverListener() {
        public void gattConnected(Intent intent) {
            actions.add(intent.getAction());
            deviceBin.setConnectionState(DeviceBin.ConnectionState.connected);
        }

        public void gattDisconnected(Intent intent) {
            actions.add(intent.getAction());
            deviceBin.setConnectionState(DeviceBin.ConnectionState.disconnected);
        }

        public void gattServicesDiscovered(Intent intent) {
            actions.add(intent.getAction());
        }

        public void dataAvailable(Intent intent) {
            DataParse.parse(parseHandler, intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA));
        }
    };

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        chest = new ChestDevice(ADDRESS, "HC-01");
        BluetoothLeService service = ((BluetoothLeService.LocalBinder) Robolectric
                .setupService(BluetoothLeService.class).onBind(null)).getService();
        assertTrue(service.initialize());
        // DeviceBin comes from a singleton, so its link state is set to disconnected explicitly
        // before the new connection interface is attached.
        deviceBin = ConnectionManager.getInstance().getDeviceBin();
        deviceBin.setConnectionState(DeviceBin.ConnectionState.disconnected);
        deviceBin.setConnectionInterface(new BLEConnManager(service));
        GattBroadcastReceiver receiver = new GattBroadcastReceiver();
        receiver.setListener(listener);
        RuntimeEnvironment.getApplication().registerReceiver(receiver, GattBroadcastReceiver.getGattIntentFilter());
    }

    private void connect() {
        deviceBin.addDevice(chest.getDevice());
        deviceBin.connect(ADDRESS);
        // Connection, service discovery and their broadcasts all complete within this one idle.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectsThroughDeviceBinAndDropsTheLink() {
        // A write before any link reaches nothing, and it is not sent later once the link is up.
        deviceBin.write(DataPackage.getHrvMeasureStart());
        connect();
        // Connecting yields exactly two broadcasts: connected, then services discovered.
        assertEquals(Arrays.asList(BluetoothLeService.ACTION_GATT_CONNECTED,
                BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED), actions);
        assertTrue(deviceBin.isLink());
        assertEquals(ADDRESS, deviceBin.getDeviceAddress());
        assertTrue(chest.getCommands().isEmpty());

        chest.disconnect();
        idle();
        assertEquals(BluetoothLeService.ACTION_GATT_DISCONNECTED, actions.get(2));
        assertFalse(deviceBin.isLink());
    }

    @Test
    public void backToBackWritesAllArriveInOrder() throws Exception {
        connect();
        // GregorianCalendar months start at 0, so month 2 is March; the expected clock bytes below
        // carry 24, 3, 5, 14, 7, 9 from this time.
        long time = new GregorianCalendar(2024, 2, 5, 14, 7, 9).getTimeInMillis();
        // Notifications are enabled first so the device's answers arrive as data broadcasts for
        // DataParse.
        deviceBin.notification(true);
        deviceBin.write(DataPackage.getSyncTime(time));
        deviceBin.write(DataPackage.getSyncWeightHeight(62.5f, 175));
        // The third write comes from another thread; join completes it before idle, and it still
        // lands after the two earlier writes.
        Thread timer = new Thread(new Runnable() {
            public void run() {
                deviceBin.write(DataPackage.getRealTime());
            }
        });
        timer.start();
        timer.join();
        idle();
        List<byte[]> got = chest.getCommands();
        assertEquals(3, got.size());
        assertArrayEquals(new byte[] { 0x06, 24, 3, 5, 14, 7, 9 }, got.get(0));
        // 175 is above 127, so the literal needs the (byte) cast.
        assertArrayEquals(new byte[] { 0x07, 0x02, 0x71, (byte) 175 }, got.get(1));
        assertArrayEquals(DataPackage.getRealTime(), got.get(2));
        // the device took each one: battery for the clock, an ack, the live values
        assertEquals(Arrays.asList(0xFD, 0xFF, 0xF0), codes);
    }

    @Test
    public void notificationsArePostedWithTheirFields() {
        chest.setBattery(80);
        chest.setHeartRate(60);
        // 70000 needs more than 16 bits, and it comes back through getLong below.
        chest.setSteps(70000);
        chest.addHeartRate(new GregorianCalendar(2024, 2, 5, 14, 7, 9).getTimeInMillis(), 72);
        // One heart-rate record and one day total give the history length of 2 asserted below.
        chest.addDayTotal(12345, 321);
        connect();
        deviceBin.notification(true);
        deviceBin.write(DataPackage.getSyncTime(System.currentTimeMillis()));
        deviceBin.write(DataPackage.getHistoryLength());
        deviceBin.write(DataPackage.getHistory());
        deviceBin.write(DataPackage.getRealTime());
        deviceBin.write(DataPackage.getMassager(2, 5, 15));
        idle();
        // Five writes produce seven messages. Fields 0 to 6 hold the battery, the history length,
        // the heart-rate record, the day total, an entry not checked here, the live values and the
        // massager's respond flag.
        assertEquals(Arrays.asList(0xFD, 0xF8, 0xFB, 0xFA, 0xF9, 0xF0, 0xFF), codes);
        assertEquals(80, fields.get(0).getInt("electricity"));
        assertEquals(2, fields.get(1).getInt("length"));
        // The record's time comes back formatted as yyyy-MM-dd HH:mm:ss.
        assertEquals("2024-03-05 14:07:09", fields.get(2).getString("time"));
        assertEquals(72, fields.get(2).getInt("hr"));
        assertEquals(12345, fields.get(3).getInt("steps"));
        assertEquals(321, fields.get(3).getInt("calorie"));
        assertEquals(60, fields.get(5).getInt("hr"));
        assertEquals(70000L, fields.get(5).getLong("steps"));
        assertTrue(fields.get(6).getBoolean("respond"));

        codes.clear();
        fields.clear();
        deviceBin.write(DataPackage.getHrvMeasureStart());
        // The HRV stream runs for one second of looper time, and each message carries a batch of
        // samples under "hr-ad", about 250 in total.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int samples = 0;
        for (Bundle b : fields) {
            samples += b.getByteArray("hr-ad").length;
        }
        assertTrue(samples + " samples", samples >= 240 && samples <= 260);
        chest.setLeadOff(true);
        idle();
        // Lead-off is checked only on the last message, since stream messages may come before it.
        assertEquals(0xFC, (int) codes.get(codes.size() - 1));

        // The overload without a handler returns the parsed bytes: a frame led by 0xFE gives back
        // the ten bytes after it.
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 },
                DataParse.parse(new byte[] { (byte) 0xFE, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 }));
        assertArrayEquals(new byte[] { 0x0B }, DataParse.parse(new byte[] { (byte) 0xFC }));
    }
}
