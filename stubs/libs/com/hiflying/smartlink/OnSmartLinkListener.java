// Stand-in for the HF smartlink library (not served by any registry): the listener
// ACDeviceActivator implements.
package com.hiflying.smartlink;

public interface OnSmartLinkListener {
    void onLinked(SmartLinkedModule module);

    void onCompleted();

    void onTimeOut();
}
