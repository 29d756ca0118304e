// Stand-in for the Umeng push SDK (not served by any registry): only the members the SDK calls;
// it sends nothing and registers with no push service.
package com.umeng.message;

import android.content.Context;

public class PushAgent {
    private static PushAgent instance;

    private boolean enabled;

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    public void setDebugMode(boolean debugMode) {
    }

    public synchronized void enable() {
        enabled = true;
    }

    public synchronized void disable() {
        enabled = false;
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public void onAppStart() {
    }

    /**
     * There is no push service here, so the phone never registers.
     */
    public boolean isRegistered() {
        return false;
    }

    public boolean addAlias(String alias, String aliasType) {
        return true;
    }

    public boolean removeAlias(String alias, String aliasType) {
        return true;
    }

    public void setMessageHandler(UHandler handler) {
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
    }
}
