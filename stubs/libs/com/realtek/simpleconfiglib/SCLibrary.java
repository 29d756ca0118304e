// Stand-in for the Realtek simple config library (not served by any registry): only the members
// ACDeviceActivator calls. It loads no native library and sends nothing;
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
    }

    public void rtk_sc_set_default_pin(String pin) {
    }

    public void rtk_sc_set_pin(String pin) {
    }

    public void rtk_sc_set_ssid(String ssid) {
    }

    public void rtk_sc_set_password(String password) {
    }

    public void rtk_sc_set_ip(int ip) {
    }

    public void rtk_sc_build_profile() {
    }

    public void rtk_sc_start() {
    }

    public void rtk_sc_stop() {
    }

    public void rtk_sc_exit() {
    }
}
