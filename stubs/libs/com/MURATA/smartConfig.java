// Stand-in for the Murata smart config library (not served by any registry): only the members
// ACDeviceActivator calls; it sends nothing.
package com.MURATA;

import android.content.Context;

public class smartConfig {
    public static void startConfig(Context context, String ssid, String password,
                                   UdpCallBackIf callback) {
    }

    public static void stopConfig() {
    }
}
