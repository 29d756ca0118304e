/*
 * Clients bind through LocalBinder, call initialize once to get the adapter, then call connect.
 * The GATT callback drives the rest in order: connected, then service discovery, which sets
 * mCharacteristic and broadcasts SERVICES_DISCOVERED; only after that can queued operations run.
 * mQueue and mBusy are shared by caller threads and GATT callback threads and are guarded by
 * mQueue's lock, while perform runs outside it. Unbinding, or a disconnect of the current link,
 * closes the GATT and empties the queue.
 */
package com.lansatra.goje.healthcare.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.LinkedList;
import java.util.UUID;

/**
 * Holds the GATT link to the chest device and reports it by broadcasts to this package only.
 * The device has one service with one characteristic: the app writes its commands to it and the
 * device notifies its messages on it (frames: see DataPackage and DataParse).
 * GATT runs one operation at a time, so notification switches and writes wait in a queue and
 * each is issued when the one before it has completed.
 */
public class BluetoothLeService extends Service {
    private final static String TAG = BluetoothLeService.class.getSimpleName();

    public final static String ACTION_GATT_CONNECTED = "com.lansatra.goje.healthcare.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.lansatra.goje.healthcare.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.lansatra.goje.healthcare.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.lansatra.goje.healthcare.ACTION_DATA_AVAILABLE";
    public final static String EXTRA_DATA = "com.lansatra.goje.healthcare.EXTRA_DATA";

    public final static UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public final static UUID CHARACTERISTIC_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public final static UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Null until initialize succeeds; connect returns false without it.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Set by a successful service discovery and cleared by close; while it is null, every
     * operation taken from the queue is dropped.
     */
    private BluetoothGattCharacteristic mCharacteristic;

    /** Pending operations: a byte[] is a write, a Boolean a notification switch. */
    private final LinkedList<Object> mQueue = new LinkedList<Object>();
    /**
     * True while one operation has been issued and its write callback has not yet arrived. Only
     * one operation may be in flight, so nextOperation waits on this flag.
     */
    private boolean mBusy;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // onUnbind runs once the last client has unbound, so the link ends together with the
        // binding.
        close();
        return super.onUnbind(intent);
    }

    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager != null) {
            mBluetoothAdapter = manager.getAdapter();
        }
        return mBluetoothAdapter != null;
    }

    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        // Closing any earlier GATT first, together with its pending queue, keeps a single
        // connection at a time.
        close();
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // autoConnect false asks for a direct connection. The outcome arrives later in
        // onConnectionStateChange, so true here only means the attempt started.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        return mBluetoothGatt != null;
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            // Only requests the disconnect; the GATT is closed when the callback reports
            // STATE_DISCONNECTED.
            mBluetoothGatt.disconnect();
        }
    }

    public void close() {
        // Clearing also resets mBusy, so a new link does not wait on an operation of the old one.
        clearQueue();
        mCharacteristic = null;
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    public void setNotification(boolean enable) {
        enqueue(Boolean.valueOf(enable));
    }

    public void writeCharacteristic(byte[] value) {
        enqueue(value);
    }

    /**
     * Callable from any thread: the add happens under the lock, and nextOperation then starts it
     * only if nothing is in flight.
     */
    private void enqueue(Object operation) {
        synchronized (mQueue) {
            mQueue.add(operation);
        }
        nextOperation();
    }

    /**
     * The head is taken and mBusy set under the lock, so two threads cannot issue two operations
     * at once. When perform cannot start an operation no callback will follow, so operationDone is
     * called here to move on. That repeats down the queue until an operation starts or the queue
     * is empty.
     */
    private void nextOperation() {
        Object operation;
        synchronized (mQueue) {
            if (mBusy || mQueue.isEmpty()) {
                return;
            }
            operation = mQueue.removeFirst();
            mBusy = true;
        }
        if (!perform(operation)) {
            Log.w(TAG, "GATT operation not started, dropped");
            operationDone();
        }
    }

    /**
     * Called from both write callbacks and after a failed start; mBusy must be cleared before
     * nextOperation, or the next operation would wait forever.
     */
    private void operationDone() {
        synchronized (mQueue) {
            mBusy = false;
        }
        nextOperation();
    }

    private void clearQueue() {
        synchronized (mQueue) {
            mQueue.clear();
            mBusy = false;
        }
    }

    private boolean perform(Object operation) {
        BluetoothGatt gatt = mBluetoothGatt;
        BluetoothGattCharacteristic characteristic = mCharacteristic;
        // Before discovery or after close there is nothing to write to, so the operation counts as
        // not started.
        if (gatt == null || characteristic == null) {
            return false;
        }
        if (operation instanceof byte[]) {
            // For example, writeCharacteristic(new byte[]{1, 2}) puts those two bytes into the
            // characteristic's value and asks GATT to send them; false means the write did not
            // start.
            characteristic.setValue((byte[]) operation);
            return gatt.writeCharacteristic(characteristic);
        }
        // Anything that is not a byte[] is the Boolean queued by setNotification.
        boolean enable = (Boolean) operation;
        // This only switches local delivery. The device itself starts or stops notifying once the
        // client configuration descriptor below is written, and that write's callback completes
        // the operation.
        gatt.setCharacteristicNotification(characteristic, enable);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) {
            return false;
        }
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }

    private void broadcastUpdate(String action, byte[] data) {
        Intent intent = new Intent(action);
        // Limits delivery to receivers in this app's package.
        intent.setPackage(getPackageName());
        if (data != null) {
            intent.putExtra(EXTRA_DATA, data);
        }
        sendBroadcast(intent);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "connected to GATT server");
                broadcastUpdate(ACTION_GATT_CONNECTED, null);
                // Discovery must finish before any queued operation can run, since it is what sets
                // mCharacteristic.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "disconnected from GATT server");
                // A late callback from a GATT that connect has already replaced must not close the
                // new one.
                if (gatt == mBluetoothGatt) {
                    close();
                }
                broadcastUpdate(ACTION_GATT_DISCONNECTED, null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            // On failure only a warning is logged; no broadcast is sent and mCharacteristic stays
            // null, so queued operations are dropped.
            if (status == BluetoothGatt.GATT_SUCCESS && service != null) {
                mCharacteristic = service.getCharacteristic(CHARACTERISTIC_UUID);
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, null);
            } else {
                Log.w(TAG, "onServicesDiscovered: " + status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                int status) {
            // Any completion, whatever its status, frees the queue for the next operation.
            operationDone();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            operationDone();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Each notification becomes one ACTION_DATA_AVAILABLE broadcast that carries the
            // characteristic's value as EXTRA_DATA.
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic.getValue());
        }
    };
}
