/*
 * Routes the four GATT actions of BluetoothLeService to a ReceiverListener. A screen registers
 * this receiver with getGattIntentFilter and sets a listener. It then gets one callback per
 * broadcast, on the main thread unless it registered with a handler.
 */
package com.lansatra.goje.healthcare.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.lansatra.goje.healthcare.service.BluetoothLeService;

/**
 * Hands the GATT broadcasts of BluetoothLeService to a listener, by action.
 */
public class GattBroadcastReceiver extends BroadcastReceiver {

    public interface ReceiverListener {
        void gattConnected(Intent intent);

        void gattDisconnected(Intent intent);

        void gattServicesDiscovered(Intent intent);

        void dataAvailable(Intent intent);
    }

    /**
     * Null until setListener is called; broadcasts that arrive before then are dropped.
     */
    private ReceiverListener listener;

    public void setListener(ReceiverListener listener) {
        this.listener = listener;
    }

    /**
     * The filter holds exactly the four actions that onReceive dispatches, so a new action must be
     * added both here and to the chain in onReceive.
     */
    public static IntentFilter getGattIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        filter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        filter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        filter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // An action outside the four matches no branch below and is ignored.
        if (listener == null || action == null) {
            return;
        }
        if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
            listener.gattConnected(intent);
        } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
            listener.gattDisconnected(intent);
        } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
            listener.gattServicesDiscovered(intent);
        } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
            listener.dataAvailable(intent);
        }
    }
}
