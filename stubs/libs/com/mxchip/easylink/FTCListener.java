// Stand-in for the MXCHIP EasyLink library (not served by any registry): the listener
// ACDeviceActivator implements.
package com.mxchip.easylink;

public interface FTCListener {
    void onFTCfinished(String mac, String ip);

    void isSmallMTU(int connection);
}
