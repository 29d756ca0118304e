/*
 * Checks the device manager in the healthcare sub-domain. Activation works with no login, and the
 * info it recorded can be read back once a user is signed up. Two errors are also checked: no
 * session, and a device that was never activated.
 */
package com.bradalin.cloudservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradalin.service.ACDevice;
import com.bradalin.service.ACDeviceActive;
import com.bradalin.service.ACDeviceMgr;
import com.bradalin.service.ACException;

import org.junit.Before;
import org.junit.Test;

import standin.cloud.BindService;

public class ACDeviceManagerTest extends CloudTest {
    private ACDeviceMgr devices;

    @Before
    public void setUp() {
        devices = AC.deviceMgr();
    }

    @Test
    public void activatesADeviceThenReadsItsInfo() throws Exception {
        // activation needs no login
        Result<Void> activated = new Result<>();
        // The last two constructor arguments are null.
        devices.activateDevice("healthcare", new ACDeviceActive("dev-1", "1.2.0", "AA:BB:CC:DD:EE:FF", "0.9", null, null), activated);
        activated.get();

        signUp("ann@example.com");
        Result<ACDevice> info = new Result<>();
        devices.getDeviceInfo("healthcare", "dev-1", info);
        // The info reflects the activation: the loopback address of the request, the device and
        // module versions as sent, and an active time in yyyy-MM-dd HH:mm:ss form.
        assertEquals("127.0.0.1", info.get().getIp());
        assertEquals("1.2.0", info.get().getDevVersion());
        assertEquals("0.9", info.get().getModVersion());
        assertTrue(info.get().getActiveTime().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void refusesWithoutLoginAndReportsAnUnknownDevice() throws Exception {
        Result<ACDevice> info = new Result<>();
        // dev-1 is not activated in this test, so the NO_LOGIN error is reached before any device
        // lookup.
        devices.getDeviceInfo("healthcare", "dev-1", info);
        assertEquals(ACException.NO_LOGIN, info.errorCode());
        signUp("ann@example.com");
        info = new Result<>();
        // dev-9 was never activated, so the lookup fails with NO_SUCH_DEVICE.
        devices.getDeviceInfo("healthcare", "dev-9", info);
        assertEquals(BindService.NO_SUCH_DEVICE, info.errorCode());
        assertEquals("device not activated", info.error.getMessage());
    }
}
