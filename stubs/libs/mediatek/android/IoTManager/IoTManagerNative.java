// Stand-in for the MediaTek smart connection library (not served by any registry): only the
// members ACDeviceActivator calls; it sends nothing.
package mediatek.android.IoTManager;

public class IoTManagerNative {
    public IoTManagerNative() {
    }

    public void InitSmartConnection() {
    }

    public void StartSmartConnection(String ssid, String password, String target, byte authMode) {
    }

    public void StopSmartConnection() {
    }
}
