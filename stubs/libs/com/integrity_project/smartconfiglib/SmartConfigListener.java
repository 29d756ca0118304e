// Stand-in for the TI smart config library (not served by any registry): the listener
// ACDeviceActivator implements; the SDK names the event type but no event.
package com.integrity_project.smartconfiglib;

public interface SmartConfigListener {
    enum SmtCfgEvent {
    }

    void onSmartConfigEvent(SmtCfgEvent event, Exception e);
}
