package com.bradalin.service;

import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;

/**
 * The push channel: watch tables and receive their changes.
 */
public interface ACPushMgr {
    void connect(VoidCallback connectCallback);

    void watch(ACPushTable table, VoidCallback callback);

    void unwatch(ACPushTable table, VoidCallback callback);

    /**
     * Registers the callback that receives the changes of the tables passed to watch.
     */
    void onReceive(PayloadCallback<ACPushReceive> callback);

    void disconnect();
}
