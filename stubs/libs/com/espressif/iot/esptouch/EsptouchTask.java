// Stand-in for the Espressif ESP-TOUCH library (not served by any registry): only the members
// ACDeviceActivator calls; it sends nothing and returns at once.
package com.espressif.iot.esptouch;

import android.content.Context;

public class EsptouchTask implements IEsptouchTask {
    public EsptouchTask(String ssid, String bssid, String password, boolean hidden,
                        Context context) {
    }

    @Override
    public void executeForResults(int expectCount) {
    }

    @Override
    public void interrupt() {
    }
}
