// Stand-in for the HF smartlink library (not served by any registry): only the members
// ACDeviceActivator calls; it sends nothing and so never links a device.
package com.hiflying.smartlink.v7;

import android.content.Context;

import com.hiflying.smartlink.ISmartLinker;
import com.hiflying.smartlink.OnSmartLinkListener;

public class MulticastSmartLinker implements ISmartLinker {
    private static MulticastSmartLinker instance;

    public static synchronized MulticastSmartLinker getInstance() {
        if (instance == null) {
            instance = new MulticastSmartLinker();
        }
        return instance;
    }

    @Override
    public void start(Context context, String password, String ssid) {
    }

    @Override
    public void setOnSmartLinkListener(OnSmartLinkListener listener) {
    }

    @Override
    public void stop() {
    }
}
