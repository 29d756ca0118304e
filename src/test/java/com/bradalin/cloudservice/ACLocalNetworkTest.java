/*
 * Tests local-network discovery, local and cloud control of a bound plug, device activation and
 * network-change handling, all against a LanDevice listening on the loopback address. setUp starts
 * the device and points ACDeviceLocalSend's static discovery address and port at it. It also
 * reports a connected Wi-Fi network. tearDown puts those statics back, because they outlive each
 * test. Tests that wait for work finishing in the background idle the main looper in their polling
 * loops, so results posted there get delivered.
 */
package com.bradalin.cloudservice;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bradalin.common.ACConstant;
import com.bradalin.service.ACDeviceBind;
import com.bradalin.service.ACDeviceFind;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACDeviceStub;
import com.bradalin.service.ACException;
import com.bradalin.service.ACUserDevice;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.device.LanDevice;

public class ACLocalNetworkTest extends CloudTest {
    private static final String SUB = "plug";
    private static final String PLUG = "LAN-PLUG-0001";
    private LanDevice device;

    @Before
    public void setUp() throws Exception {
        // a plug in the app's major domain (1) and the first sub-domain the cloud numbers (1)
        device = new LanDevice(1, 1, PLUG, server.aesKey(PLUG), new ACDeviceStub(null) {
            @Override
            public void handleControlMsg(String pkey, ACDeviceMsg request, ACDeviceMsg response) {
                // Replies with the request code plus one and the same content, so 68 comes back as
                // 69; a reply's code therefore shows whether the LAN device or the cloud answered.
                response.setCode(request.getCode() + 1);
                response.setContent(request.getContent());
            }
        });
        device.start();
        // Discovery goes to the device's own port on loopback instead of a broadcast, which is why
        // the found IP is 127.0.0.1.
        ACDeviceLocalSend.SERVERIP = "127.0.0.1";
        ACDeviceLocalSend.SERVERPORT = device.getDiscoveryPort();
        setNetwork(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDown() throws Exception {
        device.stop();
        // Restores the broadcast address and port 7689; without this, later tests in the same JVM
        // would still aim discovery at a stopped device.
        ACDeviceLocalSend.SERVERIP = "255.255.255.255";
        ACDeviceLocalSend.SERVERPORT = 7689;
    }

    private static void setNetwork(int type) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces the active network seen through ConnectivityManager; switching to TYPE_MOBILE
        // makes findLocalDevice fail with NO_NETWORK_AVAILABLE, as the first test shows.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void findsTheDeviceOnTheLocalNetworkOnlyOverWifi() throws Exception {
        Result<List<ACDeviceFind>> found = new Result<>();
        // Discovery waits 1500 ms for answers before calling back with what it found.
        AC.findLocalDevice(1500, found);
        List<ACDeviceFind> devices = found.get();
        assertEquals(1, devices.size());
        assertEquals("127.0.0.1", devices.get(0).getIp());
        assertEquals(PLUG, devices.get(0).getPhysicalDeviceId());
        assertEquals(1, devices.get(0).getSubDomainId());
        // The found list is also kept in ACConstant.deviceFinds, and a discovery refused for lack
        // of Wi-Fi leaves it empty.
        assertEquals(devices, ACConstant.deviceFinds);

        setNetwork(ConnectivityManager.TYPE_MOBILE);
        Result<List<ACDeviceFind>> none = new Result<>();
        AC.findLocalDevice(1500, none);
        assertEquals(ACException.NO_NETWORK_AVAILABLE, none.errorCode());
        assertTrue(ACConstant.deviceFinds.isEmpty());
    }

    /** Binds the plug, waits for the discovery that follows and lists the devices (caching keys). */
    private List<ACUserDevice> bindFindAndList() throws Exception {
        signUp("ann@example.com");
        Result<ACUserDevice> plug = new Result<>();
        AC.bindMgr().bindDevice(SUB, PLUG, "Plug", plug);
        plug.get();
        // Polls up to 300 times at 10 ms, about 3 seconds, idling the main looper each round,
        // until the discovery that follows binding marks the plug as locally online; the loop
        // stops as soon as it is.
        for (int i = 0; i < 300 && !AC.bindMgr().isDeviceLocalOnline(PLUG); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        Result<List<ACUserDevice>> devices = new Result<>();
        AC.bindMgr().listDevicesWithStatus(devices);
        return devices.get();
    }

    private ACDeviceMsg send(int option) throws InterruptedException {
        Result<ACDeviceMsg> reply = new Result<>();
        AC.bindMgr().sendToDeviceWithOption(SUB, PLUG, new ACDeviceMsg(68, new byte[] {1, 2, 3}), option, reply);
        return reply.get();
    }

    @Test
    public void controlsTheFoundDeviceLocallyWithTheCloudsKey() throws Exception {
        // found locally, offline in the cloud
        assertEquals(ACUserDevice.LOCAL_ONLINE, bindFindAndList().get(0).getStatus());
        assertTrue(AC.bindMgr().isDeviceLocalOnline(PLUG));
        // ONLY_LOCAL sends over the LAN with the key the cloud issued for the plug (server.aesKey
        // in setUp), so code 68 comes back as 69 with the payload unchanged.
        ACDeviceMsg reply = send(AC.ONLY_LOCAL);
        assertEquals(69, reply.getCode());
        assertArrayEquals(new byte[] {1, 2, 3}, reply.getContent());

        // with the cloud gone, the cached list still shows the device as found locally
        server.stop();
        // With the server stopped, this list can only come from what bindFindAndList cached.
        Result<List<ACUserDevice>> cached = new Result<>();
        AC.bindMgr().listDevicesWithStatus(cached);
        assertEquals(ACUserDevice.LOCAL_ONLINE, cached.get().get(0).getStatus());
    }

    @Test
    public void eachOptionFallsBackToTheOtherPath() throws Exception {
        bindFindAndList();
        // the cloud has the device offline: local answers (the device adds 1, the cloud echoes)
        assertEquals(69, send(AC.CLOUD_FIRST).getCode());
        // Now the cloud has the plug online and the LAN device is gone, so LOCAL_FIRST must fall
        // back to the cloud, whose reply keeps code 68.
        server.setDeviceOnline(PLUG, true);
        device.stop();
        assertEquals(68, send(AC.LOCAL_FIRST).getCode());
    }

    @Test
    public void activationReportsTheAnnouncedDevice() throws Exception {
        ACDeviceActivator activator = AC.deviceActivator(AC.DEVICE_ESP8266);
        Result<ACDeviceBind> bound = new Result<>();
        // Waits up to 5000 ms for an announcement from this one physical id.
        activator.startAbleLink("home", "secret", PLUG, 5000, bound);
        // a discovery meanwhile (as on a network change) must leave port 8689 to the activator
        Thread.sleep(100);
        Result<List<ACDeviceFind>> found = new Result<>();
        AC.findLocalDevice(1000, found);
        found.get();
        // The announcement completes the session with sub-domain 1 and the plug's id, after which
        // the activator reports it is no longer linking.
        device.announce();
        assertEquals(new ACDeviceBind(1, PLUG), bound.get());
        assertFalse(activator.isAbleLink());

        long userId = signUp("ann@example.com");
        // over mobile data, so no discovery follows the bind to outlive the test
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        Result<ACUserDevice> plug = new Result<>();
        AC.bindMgr().bindDevice(SUB, bound.get().getPhysicalDeviceId(), "Plug", plug);
        // The bind uses the id reported by activation, and the bound device is owned by the user
        // just signed up.
        assertEquals(userId, plug.get().getOwner());
    }

    @Test
    public void activationOfAnyDeviceReportsEachOnceThenStops() throws Exception {
        ACDeviceActivator activator = AC.deviceActivator(AC.DEVICE_MX);
        Result<List<ACDeviceBind>> bound = new Result<>();
        // No physical id is given, so this session collects every announcing device for 500 ms and
        // reports a list.
        activator.startAbleLink("home", "secret", 500, bound);
        device.announce();
        assertEquals(new ACDeviceBind(1, PLUG), bound.get().get(0));
        // Waits up to about 2 seconds for the session to end on its own timeout; the list still
        // holding one entry shows the single announcement was reported once.
        for (int i = 0; i < 200 && activator.isAbleLink(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse(activator.isAbleLink());
        assertEquals(1, bound.get().size());

        // a second session on the same activator, with no device announcing, times out
        Result<List<ACDeviceBind>> none = new Result<>();
        activator.startAbleLink("home", "secret", 300, none);
        assertEquals(ACException.TIMEOUT, none.errorCode());
    }

    @Test
    public void activationTimesOutWhenNoDeviceAnnounces() throws Exception {
        Result<ACDeviceBind> bound = new Result<>();
        // A 300 ms session with no announcement ends with TIMEOUT.
        AC.deviceActivator(AC.DEVICE_HF).startAbleLink("home", "secret", PLUG, 300, bound);
        assertEquals(ACException.TIMEOUT, bound.errorCode());
    }

    @Test
    public void networkChangeRunsTheHandlersAfterTheFirstBroadcast() throws Exception {
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        // A one-element array lets the anonymous handler increment a count that the test body can
        // read.
        final int[] changes = new int[1];
        ACNetworkChangeReceiver.addEventHandler(new NetEventHandler() {
            @Override
            public void onNetChange() {
                changes[0]++;
            }
        });
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        AC.context.sendBroadcast(change);
        shadowOf(getMainLooper()).idle();
        // The first broadcast after registering runs no handler; only the second one does, so the
        // count goes from 0 to 1.
        assertEquals(0, changes[0]);
        AC.context.sendBroadcast(change);
        shadowOf(getMainLooper()).idle();
        assertEquals(1, changes[0]);
    }
}
