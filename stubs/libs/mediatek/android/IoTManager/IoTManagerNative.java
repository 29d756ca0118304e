// Stand-in for the MediaTek smart connection library (not served by any registry): only the
// members ACDeviceActivator calls; it records its state and sends nothing.
package mediatek.android.IoTManager;

public class IoTManagerNative {
    private boolean initialized;
    private boolean running;

    public IoTManagerNative() {
    }

    public void InitSmartConnection() {
        initialized = true;
    }

    public void StartSmartConnection(String ssid, String password, String target, byte authMode) {
        running = true;
    }

    public void StopSmartConnection() {
        running = false;
    }
}
