// Stand-in for the Espressif ESP-TOUCH library (not served by any registry): only the members
// ACDeviceActivator calls.
package com.espressif.iot.esptouch;

public interface IEsptouchTask {
    void executeForResults(int expectCount);

    void interrupt();
}
