// Stand-in for the TI smart config library (not served by any registry): only the members
// ACDeviceActivator calls; it records its state and sends nothing.
package com.integrity_project.smartconfiglib;

public class SmartConfig {
    private boolean transmitting;

    /**
     * The caller passes null for option, so its type is not fixed by the SDK.
     */
    public SmartConfig(SmartConfigListener listener, byte[] data, String password, Object option,
                       String gatewayIp, String ssid, byte flag, String name) {
    }

    public void transmitSettings() {
        transmitting = true;
    }

    public void stopTransmitting() {
        transmitting = false;
    }
}
