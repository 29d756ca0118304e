// Stand-in for the MXCHIP EasyLink library (not served by any registry): only the members
// ACDeviceActivator calls; it records its state and sends nothing.
package com.mxchip.easylink;

import android.content.Context;

public class EasyLinkAPI {
    private boolean running;
    private FTCListener listener;

    public EasyLinkAPI(Context context) {
    }

    public void startFTC(String ssid, String password, FTCListener listener) {
        this.listener = listener;
        running = true;
    }

    public void stopEasyLink() {
        running = false;
    }
}
