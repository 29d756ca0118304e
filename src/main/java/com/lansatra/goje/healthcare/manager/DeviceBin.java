package com.lansatra.goje.healthcare.manager;

import android.bluetooth.BluetoothDevice;

import java.util.HashMap;
import java.util.Map;

/**
 * The device pool: devices seen by a scan, the one chosen for the link and the link's state,
 * which the screens set from the GATT broadcasts. Writes and notification switches go out only
 * while linked; the service queues them, so any thread may call them.
 */
public class DeviceBin {

    public enum ConnectionState {
        connected, disconnected
    }

    /**
     * Keyed by address, so a device seen again replaces its earlier entry.
     */
    private final Map<String, BluetoothDevice> devices = new HashMap<String, BluetoothDevice>();
    private volatile BluetoothDevice device;
    private volatile ConnectionState state = ConnectionState.disconnected;
    private volatile ConnectionInterface connection;

    public synchronized void addDevice(BluetoothDevice device) {
        devices.put(device.getAddress(), device);
    }

    public synchronized void connect(String address) {
        // An address no scan added clears device and starts no link.
        device = devices.get(address);
        if (connection != null && device != null) {
            connection.connect(address);
        }
    }

    /**
     * Goes out whether or not linked, so an attempt still in progress is stopped too.
     */
    public void disconnect() {
        if (connection != null) {
            connection.disconnect();
        }
    }

    public void write(byte[] data) {
        // Dropped without notice while not linked; nothing is kept for later.
        if (isLink()) {
            connection.write(data);
        }
    }

    public void notification(boolean enable) {
        if (isLink()) {
            connection.notification(enable);
        }
    }

    public boolean isLink() {
        return connection != null && state == ConnectionState.connected;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getDeviceAddress() {
        BluetoothDevice d = device;
        return d == null ? null : d.getAddress();
    }

    /**
     * The pool does not follow the link itself; screens must set this from the broadcasts.
     */
    public void setConnectionState(ConnectionState state) {
        this.state = state;
    }

    public void setConnectionInterface(ConnectionInterface connection) {
        this.connection = connection;
    }
}
