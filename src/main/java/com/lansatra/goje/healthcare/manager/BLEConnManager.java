/*
 * Adapts BluetoothLeService to ConnectionInterface so that DeviceBin can drive the link without
 * depending on the service. Each call forwards straight to the service, where writes and
 * notification switches join its operation queue.
 */
package com.lansatra.goje.healthcare.manager;

import com.lansatra.goje.healthcare.service.BluetoothLeService;

/**
 * DeviceBin's link through the bound BluetoothLeService.
 */
public class BLEConnManager implements ConnectionInterface {

    private final BluetoothLeService mService;

    public BLEConnManager(BluetoothLeService service) {
        mService = service;
    }

    @Override
    public boolean connect(String address) {
        return mService.connect(address);
    }

    @Override
    public void disconnect() {
        mService.disconnect();
    }

    @Override
    public void write(byte[] data) {
        mService.writeCharacteristic(data);
    }

    @Override
    public void notification(boolean enable) {
        mService.setNotification(enable);
    }
}
