// Stand-in for the XLW (MILL) device library (not served by any registry): only the members
// ACDeviceActivator calls; it sends nothing and so never calls the listener.
package com.xlwtech.util;

public class XlwDevice {
    public interface XlwDeviceListener {
        void onStatusChange(String devId, int status);

        boolean onSmartFound(String devId, String localIp, String fwVer, String prdId,
                             String extra);

        boolean onSearchFound(String devId, String localIp, String fwVer, String prdId,
                              String extra);

        void onReceive(String devId, byte[] data, int len);

        void onSendError(String devId, int sn, int errorNo);
    }

    private static XlwDevice instance;

    public static synchronized XlwDevice getInstance() {
        if (instance == null) {
            instance = new XlwDevice();
        }
        return instance;
    }

    public void SetXlwDeviceListener(XlwDeviceListener listener) {
    }

    public void SmartConfigStart(String ssid, String password, int timeoutMs) {
    }

    public void SmartConfigStop() {
    }
}
