/*
 * Base screen that listens for GATT broadcasts through GattBroadcastReceiver, using whichever
 * listener the subclass put in receiver. It registers on each resume and unregisters once on
 * destroy, if it registered at all.
 */
package com.lansatra.goje.healthcare.activity;

import android.app.Activity;

import com.lansatra.goje.healthcare.receiver.GattBroadcastReceiver;

public class BaseActivity2 extends Activity {
    protected GattBroadcastReceiver.ReceiverListener receiver;
    private GattBroadcastReceiver mGattBroadcastReceiver = new GattBroadcastReceiver();
    private boolean registered;

    private void registerReceiver() {
        // The listener is read at every resume, so a subclass must set receiver before its first
        // onResume.
        mGattBroadcastReceiver.setListener(receiver);
        registerReceiver(mGattBroadcastReceiver, GattBroadcastReceiver.getGattIntentFilter());
        registered = true;
    }

    /** A screen that finished in onCreate is destroyed without a resume, so it registered nothing. */
    private void unregisterReceiver() {
        if (registered) {
            unregisterReceiver(mGattBroadcastReceiver);
        }
    }

    @Override
    protected void onResume() {
        registerReceiver();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver();
        super.onDestroy();
    }
}
