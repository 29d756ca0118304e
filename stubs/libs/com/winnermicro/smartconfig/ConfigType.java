// Stand-in for the WinnerMicro smart config library (not served by any registry): the one config
// type ACDeviceActivator uses.
package com.winnermicro.smartconfig;

public enum ConfigType {
    UDP
}
