// Stand-in for the AI6060H config sender (not served by any registry): only the members
// ACDeviceActivator calls. A Thread, so start() and interrupt() behave; it sends nothing and
// ends at once.
package com.AI6060H;

public class SendUdpThread extends Thread {
    public SendUdpThread(String ssid, String password, int ipAddress) {
    }

    public void setExitProcess(boolean exitProcess) {
    }
}
