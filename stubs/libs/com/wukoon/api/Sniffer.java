// Stand-in for the QCA4004 (wukoon) sniffer config library (not served by any registry): only the
// members ACDeviceActivator calls; it sends nothing.
package com.wukoon.api;

public class Sniffer {
    private static Sniffer instance;

    public static synchronized Sniffer getInstance() {
        if (instance == null) {
            instance = new Sniffer();
        }
        return instance;
    }

    public void startSniffer(String ssid, String password) {
    }

    public void stopSniffer() {
    }
}
