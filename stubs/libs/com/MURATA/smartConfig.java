// Stand-in for the Murata smart config library (not served by any registry): only the members
// ACDeviceActivator calls; it records its state and sends nothing.
package com.MURATA;

import android.content.Context;

public class smartConfig {
    private static boolean running;

    public static synchronized void startConfig(Context context, String ssid, String password,
                                                UdpCallBackIf callback) {
        running = true;
    }

    public static synchronized void stopConfig() {
        running = false;
    }
}
