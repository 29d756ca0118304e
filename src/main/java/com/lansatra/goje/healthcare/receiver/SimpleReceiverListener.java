/*
 * Leaves the three link-state callbacks empty and passes only the notified bytes to dataParse, so
 * a subclass implements just that method.
 */
package com.lansatra.goje.healthcare.receiver;

import android.content.Intent;

import com.lansatra.goje.healthcare.service.BluetoothLeService;

/**
 * A listener for screens that only read the device's data.
 */
public abstract class SimpleReceiverListener implements GattBroadcastReceiver.ReceiverListener {

    @Override
    public void gattConnected(Intent intent) {
    }

    @Override
    public void gattDisconnected(Intent intent) {
    }

    @Override
    public void gattServicesDiscovered(Intent intent) {
    }

    @Override
    public void dataAvailable(Intent intent) {
        // broadcastUpdate adds the extra only when it has data, so dataParse must accept null.
        dataParse(intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA));
    }

    protected abstract void dataParse(byte[] data);
}
