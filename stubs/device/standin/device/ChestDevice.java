/*
 * Stand-in for the chest ECG device, for tests only. It drives Robolectric's Bluetooth shadows:
 * it shows up in the app's LE scans, takes the app's GATT connection with the one service and
 * characteristic BluetoothLeService looks for, and answers each command with the notifications
 * DataPackage and DataParse document. Like a real GATT server it completes one write at a time,
 * later (on the main looper), and refuses a write while one is pending. All of its own work runs
 * on the main looper: tests idle it (idleFor for the 250 Hz ECG stream).
 */
package standin.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Handler;
import android.os.Looper;

import com.lansatra.goje.healthcare.service.BluetoothLeService;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class ChestDevice {
    private static final int RATE = 250;
    private static final int SAMPLES_PER_FRAME = 10;
    private static final int BUSY = BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private final List<byte[]> commands = new ArrayList<byte[]>();
    private final List<byte[]> history = new ArrayList<byte[]>();

    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic characteristic;
    private boolean connected, notifying, measuring, leadOff;
    private int heartRate = 75, battery = 100, measureSeconds;
    private long steps, samplesSent;
    private double beatPhase;

    /** A powered device at this address; the test enables the phone's adapter itself. */
    public ChestDevice(String address, String name) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt newGatt) {
                accept(newGatt);
            }
        });
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** Hands this device to every LE scan callback the app has registered. */
    public void advertise() {
        byte[] name = device.getName().getBytes();
        byte[] record = new byte[name.length + 2];
        record[0] = (byte) (name.length + 1);
        record[1] = 0x09; // complete local name
        System.arraycopy(name, 0, record, 2, name.length);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothAdapter.LeScanCallback callback
                : new ArrayList<BluetoothAdapter.LeScanCallback>(shadowOf(adapter).getLeScanCallbacks())) {
            // Every scan gets a fixed RSSI of -60, where a real device's signal strength varies
            // with distance.
            callback.onLeScan(device, -60, record);
        }
    }

    /** Every command written so far, in arrival order. */
    public synchronized List<byte[]> getCommands() {
        return new ArrayList<byte[]>(commands);
    }

    public void setHeartRate(int bpm) {
        heartRate = bpm;
    }

    /** Seconds of ECG a measurement streams before the device stops by itself; 0: until stopped. */
    public void setMeasureLength(int seconds) {
        measureSeconds = seconds;
    }

    /** Reported on the clock sync, and at once while linked. */
    public void setBattery(final int percent) {
        battery = percent;
        handler.post(new Runnable() {
            @Override
            public void run() {
                send(new byte[] { (byte) 0xFD, (byte) percent });
            }
        });
    }

    public void setSteps(long steps) {
        this.steps = steps;
    }

    /** Electrodes off: reported at once during a measurement, and the samples stop until back on. */
    public void setLeadOff(final boolean off) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                leadOff = off;
                if (off && measuring) {
                    send(new byte[] { (byte) 0xFC });
                }
            }
        });
    }

    /** A stored heart-rate sample; the history is sent and emptied on the history request. */
    public void addHeartRate(long timeMillis, int hr) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeMillis);
        history.add(new byte[] { (byte) 0xFB, (byte) (c.get(Calendar.YEAR) - 2000),
                (byte) (c.get(Calendar.MONTH) + 1), (byte) c.get(Calendar.DAY_OF_MONTH),
                (byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE),
                (byte) c.get(Calendar.SECOND), (byte) hr });
    }

    /** Step and calorie totals of the day of the heart-rate sample added before. */
    public void addDayTotal(int daySteps, int calorie) {
        history.add(new byte[] { (byte) 0xFA, (byte) (daySteps >> 24), (byte) (daySteps >> 16),
                (byte) (daySteps >> 8), (byte) daySteps, (byte) (calorie >> 8), (byte) calorie });
    }

    /** The device drops the link (out of range, switched off). */
    public void disconnect() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (gatt != null) {
                    shadowOf(gatt).notifyDisconnection(device.getAddress());
                }
            }
        });
    }

    private void accept(BluetoothGatt newGatt) {
        final ShadowBluetoothGatt shadow = shadowOf(newGatt);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new DeviceSide(shadow));
        BluetoothGattService service = new BluetoothGattService(BluetoothLeService.SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(BluetoothLeService.CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(BluetoothLeService.CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        gatt = newGatt;
        handler.post(new Runnable() {
            @Override
            public void run() {
                connected = true;
                shadow.notifyConnection(device.getAddress());
            }
        });
    }

    private void send(byte[] frame) {
        if (!connected || !notifying) {
            return;
        }
        characteristic.setValue(frame);
        // The app's callback runs synchronously on the main looper here, whereas Android delivers
        // GATT callbacks on a binder thread unless connectGatt was given a handler.
        app.onCharacteristicChanged(gatt, characteristic, frame);
    }

    private void answer(byte[] command) {
        switch (command[0]) {
        case 0x01:
            measuring = true;
            samplesSent = 0;
            handler.removeCallbacks(stream);
            handler.postDelayed(stream, 1000 * SAMPLES_PER_FRAME / RATE);
            break;
        case 0x02:
            measuring = false;
            send(new byte[] { (byte) 0xFF, 1 });
            break;
        case 0x03:
        case 0x04:
        case 0x05:
        case 0x07:
            send(new byte[] { (byte) 0xFF, 1 });
            break;
        case 0x06:
            send(new byte[] { (byte) 0xFD, (byte) battery });
            break;
        case 0x08:
            send(new byte[] { (byte) 0xF8, (byte) (history.size() >> 8), (byte) history.size() });
            break;
        case 0x09:
            for (byte[] item : history) {
                send(item);
            }
            history.clear();
            send(new byte[] { (byte) 0xF9 });
            break;
        case 0x0A:
            send(new byte[] { (byte) 0xF0, (byte) heartRate, (byte) (steps >> 24), (byte) (steps >> 16),
                    (byte) (steps >> 8), (byte) steps });
            break;
        default:
            send(new byte[] { (byte) 0xFF, 0 });
        }
    }

    private final Runnable stream = new Runnable() {
        @Override
        public void run() {
            if (!measuring || !connected) {
                return;
            }
            if (measureSeconds > 0 && samplesSent >= (long) measureSeconds * RATE) {
                measuring = false;
                return;
            }
            if (!leadOff) {
                byte[] frame = new byte[SAMPLES_PER_FRAME + 1];
                frame[0] = (byte) 0xFE;
                for (int i = 1; i < frame.length; i++) {
                    frame[i] = nextSample();
                }
                samplesSent += SAMPLES_PER_FRAME;
                send(frame);
            }
            handler.postDelayed(this, 1000 * SAMPLES_PER_FRAME / RATE);
        }
    };

    /** One beat of P, Q, R, S and T waves at the set heart rate, unsigned 8-bit around 128. */
    private byte nextSample() {
        beatPhase = (beatPhase + heartRate / 60.0 / RATE) % 1.0;
        double period = 60.0 / heartRate;
        double v = 0;
        for (int k = 0; k < 2; k++) {
            double t = (beatPhase + k) * period;
            v += wave(t, 0.10, 0.025, 12) + wave(t, 0.21, 0.010, -12) + wave(t, 0.24, 0.012, 100)
                    + wave(t, 0.27, 0.010, -25) + wave(t, 0.24 + 0.28 * Math.sqrt(period), 0.04, 25);
        }
        return (byte) Math.max(0, Math.min(255, Math.round(128 + v)));
    }

    private static double wave(double t, double centre, double width, double amplitude) {
        double d = (t - centre) / width;
        return amplitude * Math.exp(-d * d / 2);
    }

    /** The device's side of the GATT link, between the shadow and the app's callback. */
    private class DeviceSide extends BluetoothGattCallback {
        private final ShadowBluetoothGatt shadow;

        DeviceSide(ShadowBluetoothGatt shadow) {
            this.shadow = shadow;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connected = false;
                notifying = false;
                measuring = false;
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor d, final int status) {
            final boolean enable = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            shadow.setWriteCharacteristicResult(BUSY);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notifying = enable;
                    shadow.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
                    app.onDescriptorWrite(g, d, status);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic c,
                final int status) {
            final byte[] command = c.getValue().clone();
            synchronized (ChestDevice.this) {
                commands.add(command);
            }
            shadow.setWriteCharacteristicResult(BUSY);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    shadow.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
                    app.onCharacteristicWrite(g, c, status);
                    answer(command);
                }
            });
        }
    }
}
