// Stand-in for the HF smartlink library (not served by any registry): only the members
// ACDeviceActivator calls; it records its state, sends nothing and so never links a device.
package com.hiflying.smartlink.v7;

import android.content.Context;

import com.hiflying.smartlink.ISmartLinker;
import com.hiflying.smartlink.OnSmartLinkListener;

public class MulticastSmartLinker implements ISmartLinker {
    private static MulticastSmartLinker instance;

    private boolean running;
    private OnSmartLinkListener listener;

    public static synchronized MulticastSmartLinker getInstance() {
        if (instance == null) {
            instance = new MulticastSmartLinker();
        }
        return instance;
    }

    @Override
    public void start(Context context, String password, String ssid) {
        running = true;
    }

    @Override
    public void setOnSmartLinkListener(OnSmartLinkListener listener) {
        this.listener = listener;
    }

    @Override
    public void stop() {
        running = false;
    }
}
