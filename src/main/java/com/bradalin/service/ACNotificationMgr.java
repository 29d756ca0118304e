/*
 * Contract for this phone's push notifications through the Umeng message library: start-up,
 * binding a user id as alias, the message and click handlers, the device token and switching them
 * off.
 */
package com.bradalin.service;

import com.bradalin.cloudservice.VoidCallback;
import com.umeng.message.UHandler;
import com.umeng.message.UmengNotificationClickHandler;

/**
 * Push notifications to this phone.
 */
public interface ACNotificationMgr {
    void init();

    void addAlias(Long userId, VoidCallback callback);

    void removeAlias(Long userId, VoidCallback callback);

    void setMessageHandler(UHandler handler);

    void setNotificationClickHandler(UmengNotificationClickHandler handler);

    String getDeviceToken();

    void disableNotification();
}
