// Stand-in for the HF smartlink library (not served by any registry): only the members
// ACDeviceActivator calls.
package com.hiflying.smartlink;

import android.content.Context;

public interface ISmartLinker {
    void start(Context context, String password, String ssid);

    void setOnSmartLinkListener(OnSmartLinkListener listener);

    void stop();
}
