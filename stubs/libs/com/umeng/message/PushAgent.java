// Stand-in for the Umeng push SDK (not served by any registry): only the members the SDK calls;
// it sends nothing and registers with no push service.
package com.umeng.message;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class PushAgent {
    private static PushAgent instance;

    private boolean debugMode;
    private boolean enabled;
    private UHandler messageHandler;
    private UmengNotificationClickHandler notificationClickHandler;
    // alias -> alias type
    private final Map<String, String> aliases = new HashMap<String, String>();

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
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

    public synchronized boolean addAlias(String alias, String aliasType) {
        aliases.put(alias, aliasType);
        return true;
    }

    public synchronized boolean removeAlias(String alias, String aliasType) {
        aliases.remove(alias);
        return true;
    }

    public void setMessageHandler(UHandler handler) {
        messageHandler = handler;
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        notificationClickHandler = handler;
    }
}
