package com.bradalin.cloudservice;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.device.LanDevice;

@RunWith(RobolectricTestRunner.class)
public class ACLocalNetworkTest {
    private static final String PLUG = "LAN-PLUG-0001";
    private LanDevice device;

    /** A callback whose outcome the test waits for. */
    private static class Result<T> implements PayloadCallback<T> {
        private volatile int calls;
        private T value;
        private ACException error;

        @Override
        public void success(T response) {
            value = response;
            calls++;
        }

        @Override
        public void error(ACException e) {
            error = e;
            calls++;
        }

        T get() throws InterruptedException {
            for (int i = 0; i < 1000 && calls == 0; i++) {
                shadowOf(getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertTrue("no callback", calls > 0);
            if (error != null) {
                throw new AssertionError("error " + error.getErrorCode() + ": " + error.getMessage());
            }
            return value;
        }

        int errorCode() throws InterruptedException {
            for (int i = 0; i < 1000 && calls == 0; i++) {
                shadowOf(getMainLooper()).idle();
                Thread.sleep(10);
            }
            return error.getErrorCode();
        }
    }

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AC.init(app, "goje", 1, AC.TEST_MODE);
        device = new LanDevice(1, 7, PLUG, null, new ACDeviceStub(null) {
            @Override
            public void handleControlMsg(String pkey, ACDeviceMsg request, ACDeviceMsg response) {
                response.setCode(request.getCode() + 1);
                response.setContent(request.getContent());
            }
        });
        device.start();
        ACDeviceLocalSend.SERVERIP = "127.0.0.1";
        ACDeviceLocalSend.SERVERPORT = device.getDiscoveryPort();
        setNetwork(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDown() throws Exception {
        device.stop();
        ACDeviceLocalSend.SERVERIP = "255.255.255.255";
        ACDeviceLocalSend.SERVERPORT = 7689;
    }

    private static void setNetwork(int type) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void findsTheDeviceOnTheLocalNetworkOnlyOverWifi() throws Exception {
        Result<List<ACDeviceFind>> found = new Result<>();
        AC.findLocalDevice(1500, found);
        List<ACDeviceFind> devices = found.get();
        assertEquals(1, devices.size());
        assertEquals("127.0.0.1", devices.get(0).getIp());
        assertEquals(PLUG, devices.get(0).getPhysicalDeviceId());
        assertEquals(7, devices.get(0).getSubDomainId());
        assertEquals(devices, ACConstant.deviceFinds);

        setNetwork(ConnectivityManager.TYPE_MOBILE);
        Result<List<ACDeviceFind>> none = new Result<>();
        AC.findLocalDevice(1500, none);
        assertEquals(ACException.NO_NETWORK_AVAILABLE, none.errorCode());
        assertTrue(ACConstant.deviceFinds.isEmpty());
    }

    @Test
    public void activationReportsTheAnnouncedDevice() throws Exception {
        ACDeviceActivator activator = AC.deviceActivator(AC.DEVICE_ESP8266);
        Result<ACDeviceBind> bound = new Result<>();
        activator.startAbleLink("home", "secret", PLUG, 5000, bound);
        // a discovery meanwhile (as on a network change) must leave port 8689 to the activator
        Thread.sleep(100);
        Result<List<ACDeviceFind>> found = new Result<>();
        AC.findLocalDevice(1000, found);
        found.get();
        device.announce();
        assertEquals(new ACDeviceBind(7, PLUG), bound.get());
        assertFalse(activator.isAbleLink());
    }

    @Test
    public void activationOfAnyDeviceReportsEachOnceThenStops() throws Exception {
        ACDeviceActivator activator = AC.deviceActivator(AC.DEVICE_MX);
        Result<List<ACDeviceBind>> bound = new Result<>();
        activator.startAbleLink("home", "secret", 500, bound);
        device.announce();
        assertEquals(new ACDeviceBind(7, PLUG), bound.get().get(0));
        for (int i = 0; i < 200 && activator.isAbleLink(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse(activator.isAbleLink());
        assertEquals(1, bound.calls);
    }

    @Test
    public void activationTimesOutWhenNoDeviceAnnounces() throws Exception {
        Result<ACDeviceBind> bound = new Result<>();
        AC.deviceActivator(AC.DEVICE_HF).startAbleLink("home", "secret", PLUG, 300, bound);
        assertEquals(ACException.TIMEOUT, bound.errorCode());
    }

    @Test
    public void networkChangeRunsTheHandlersAfterTheFirstBroadcast() throws Exception {
        setNetwork(ConnectivityManager.TYPE_MOBILE);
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
        assertEquals(0, changes[0]);
        AC.context.sendBroadcast(change);
        shadowOf(getMainLooper()).idle();
        assertEquals(1, changes[0]);
    }
}
