// Stand-in for the TI smart config library (not served by any registry): only the members
// ACDeviceActivator calls; it sends nothing.
package com.integrity_project.smartconfiglib;

public class SmartConfig {
    /**
     * The caller passes null for option, so its type is not fixed by the SDK.
     */
    public SmartConfig(SmartConfigListener listener, byte[] data, String password, Object option,
                       String gatewayIp, String ssid, byte flag, String name) {
    }

    public void transmitSettings() {
    }

    public void stopTransmitting() {
    }
}
