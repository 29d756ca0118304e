// Stand-in for the Murata smart config library (not served by any registry): the callback
// ACDeviceActivator implements.
package com.MURATA;

public interface UdpCallBackIf {
    void udp_appConfigAck(int receiveData);
}
