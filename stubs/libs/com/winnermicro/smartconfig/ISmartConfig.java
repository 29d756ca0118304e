// Stand-in for the WinnerMicro smart config library (not served by any registry): only the
// members ACDeviceActivator calls.
package com.winnermicro.smartconfig;

public interface ISmartConfig {
    void startConfig(String password);

    void stopConfig();
}
