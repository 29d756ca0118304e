package com.lansatra.goje.healthcare.activity;

import android.app.Activity;

import com.lansatra.goje.healthcare.receiver.GattBroadcastReceiver;

public class BaseActivity2 extends Activity {
    protected GattBroadcastReceiver.ReceiverListener receiver;
    private GattBroadcastReceiver mGattBroadcastReceiver = new GattBroadcastReceiver();

    private void registerReceiver() {
        mGattBroadcastReceiver.setListener(receiver);
        registerReceiver(mGattBroadcastReceiver, GattBroadcastReceiver.getGattIntentFilter());
    }

    private void unregisterReceiver() {
        unregisterReceiver(mGattBroadcastReceiver);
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
