// Stand-in for the HF smartlink library (not served by any registry): a linked device as
// ACDeviceActivator reads it.
package com.hiflying.smartlink;

public interface SmartLinkedModule {
    String getMac();

    String getIp();
}
