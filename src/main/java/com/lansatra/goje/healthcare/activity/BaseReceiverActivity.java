/*
 * Base screen that sets up the database and user managers like BaseActivity and keeps one GATT
 * broadcast receiver registered from onCreate to onDestroy. Subclasses supply the listener through
 * getReceiverListener, which is called inside onCreate.
 */
package com.lansatra.goje.healthcare.activity;

import android.app.Activity;
import android.os.Bundle;

import com.lansatra.goje.healthcare.data.UserManager;
import com.lansatra.goje.healthcare.receiver.GattBroadcastReceiver;
import com.lansatra.goje.healthcare.sql.DataBaseManager;

public abstract class BaseReceiverActivity extends Activity {

    protected DataBaseManager mDb;
    protected UserManager mUser;
    private GattBroadcastReceiver mGattBroadcastReceiver = new GattBroadcastReceiver();

    protected void initDataBase() {
        mDb = DataBaseManager.getInstance(getApplicationContext());
        mUser = UserManager.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initDataBase();
        // Runs before a subclass's onCreate body continues past its super call, so
        // getReceiverListener cannot rely on fields the subclass sets there.
        registerReceiver();
    }

    private void registerReceiver() {
        mGattBroadcastReceiver.setListener(getReceiverListener());
        registerReceiver(mGattBroadcastReceiver, GattBroadcastReceiver.getGattIntentFilter());
    }

    private void unregisterReceiver() {
        unregisterReceiver(mGattBroadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration made in onCreate.
        unregisterReceiver();
        super.onDestroy();
    }

    protected abstract GattBroadcastReceiver.ReceiverListener getReceiverListener();
}
