/*
 * Passes network connectivity changes on to every registered NetEventHandler. Each change first
 * triggers a local device search, and handlers are notified only once that search ends.
 * addEventHandler adds the handler to a list shared by the whole class. It also registers a new
 * receiver instance on AC.context. Every receiver instance ignores the first connectivity
 * broadcast it gets, and on each later one it notifies all handlers in the shared list.
 */
package com.bradalin.cloudservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.bradalin.service.ACDeviceFind;
import com.bradalin.service.ACException;
import com.bradalin.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class ACNetworkChangeReceiver extends BroadcastReceiver {
    private static final String TAG = "ACNetworkChangeReceiver";
    /**
     * Static, so all receiver instances read the same handler list; nothing in this class ever
     * removes a handler from it.
     */
    private static ArrayList<NetEventHandler> mListeners = new ArrayList<NetEventHandler>();
    /**
     * Per instance, so each newly registered receiver skips its own first broadcast, independently
     * of the others.
     */
    private boolean firstBroadcastSeen = false;
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            LogUtil.d(TAG, "onReceive action:"+action);
            // the first broadcast received after registration is skipped
            if(firstBroadcastSeen){
                // Handlers are notified from the search callback, not directly, so onNetChange
                // runs only after this search with argument 3000 completes.
                AC.findLocalDevice(3000, new PayloadCallback<List<ACDeviceFind>>() {
                    @Override
                    public void success(List<ACDeviceFind> listACDeviceFinds) {
                        for (NetEventHandler eventHandler : mListeners) {
                            eventHandler.onNetChange();
                        }
                    }

                    // Failure is handled exactly like success, so handlers are told of the change
                    // even when the search fails; the found list is never used.
                    @Override
                    public void error(ACException e) {
                        for (NetEventHandler eventHandler : mListeners) {
                            eventHandler.onNetChange();
                        }
                    }
                });
            }
            // Set after the check so that the first broadcast only arms the flag and later ones
            // trigger notification.
            firstBroadcastSeen = true;
        }
    }

    /**
     * AC.context must already be set, since registerReceiver is called on it.
     */
    public static void addEventHandler(NetEventHandler handler) {
        mListeners.add(handler);
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        AC.context.registerReceiver(new ACNetworkChangeReceiver(), mFilter);
    }
}
