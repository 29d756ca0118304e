// Stand-in for the Realtek simple config library (not served by any registry): only the members
// ACDeviceActivator calls. It loads no native library, records its state and sends nothing;
// WifiGetIpInt() reports the phone's real Wi-Fi address.
package com.realtek.simpleconfiglib;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

public class SCLibrary {
    public static int ProfileSendTimeMillis;
    public static int ProfileSendTimeIntervalMs;
    public static int PacketSendTimeIntervalMs;
    public static int EachPacketSendCounts;

    public Handler TreadMsgHandler;

    private WifiManager wifiManager;
    private boolean started;
    private String ssid;
    private String password;
    private int ip;

    public SCLibrary() {
    }

    public void rtk_sc_init() {
    }

    public void WifiInit(Context context) {
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * The phone's Wi-Fi IPv4 address as WifiInfo gives it, 0 when there is none.
     */
    public int WifiGetIpInt() {
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        return info == null ? 0 : info.getIpAddress();
    }

    public void rtk_sc_reset() {
        ssid = null;
        password = null;
        ip = 0;
    }

    public void rtk_sc_set_default_pin(String pin) {
    }

    public void rtk_sc_set_pin(String pin) {
    }

    public void rtk_sc_set_ssid(String ssid) {
        this.ssid = ssid;
    }

    public void rtk_sc_set_password(String password) {
        this.password = password;
    }

    public void rtk_sc_set_ip(int ip) {
        this.ip = ip;
    }

    public void rtk_sc_build_profile() {
    }

    public void rtk_sc_start() {
        started = true;
    }

    public void rtk_sc_stop() {
        started = false;
    }

    public void rtk_sc_exit() {
        started = false;
    }
}
