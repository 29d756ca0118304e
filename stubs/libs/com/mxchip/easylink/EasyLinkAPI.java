// Stand-in for the MXCHIP EasyLink library (not served by any registry): only the members
// ACDeviceActivator calls; it sends nothing.
package com.mxchip.easylink;

import android.content.Context;

public class EasyLinkAPI {
    public EasyLinkAPI(Context context) {
    }

    public void startFTC(String ssid, String password, FTCListener listener) {
    }

    public void stopEasyLink() {
    }
}
