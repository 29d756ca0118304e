/*
 * Drives the device-binding manager against the test cloud. It covers binding and unbinding,
 * sharing and handing over ownership, swapping the physical device and its key, gateway
 * sub-devices, and sending messages. The helpers wrap the bind, list and bound-check callbacks
 * that the tests repeat. The server object both answers requests and lets a test set device state
 * such as online status, gateway joins and keys. This lets assertions compare what the client gets
 * with what the server holds.
 */
package com.bradalin.cloudservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.bradalin.service.ACBindMgr;
import com.bradalin.service.ACDeviceBind;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACDeviceStub;
import com.bradalin.service.ACDeviceUser;
import com.bradalin.service.ACException;
import com.bradalin.service.ACObject;
import com.bradalin.service.ACUserDevice;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import standin.cloud.BindService;

public class ACBindManagerTest extends CloudTest {
    /**
     * The sub-domain passed to every call, except where a test deliberately uses a stub
     * sub-domain.
     */
    private static final String SUB = "healthcare";
    private ACBindMgr bind;

    @Before
    public void setUp() {
        bind = AC.bindMgr();
    }

    /**
     * Binds the device under SUB and returns the device the callback delivered. The name may be
     * null.
     */
    private ACUserDevice bindDevice(String physicalDeviceId, String name) throws InterruptedException {
        Result<ACUserDevice> device = new Result<>();
        bind.bindDevice(SUB, physicalDeviceId, name, device);
        return device.get();
    }

    /**
     * status selects listDevicesWithStatus; tests that check getStatus use that form.
     */
    private List<ACUserDevice> listDevices(boolean status) throws InterruptedException {
        Result<List<ACUserDevice>> devices = new Result<>();
        if (status) {
            bind.listDevicesWithStatus(devices);
        } else {
            bind.listDevices(devices);
        }
        return devices.get();
    }

    private boolean isBound(String physicalDeviceId) throws InterruptedException {
        Result<Boolean> bound = new Result<>();
        bind.isDeviceBound(SUB, physicalDeviceId, bound);
        return bound.get();
    }

    @Test
    public void bindsListsRenamesKeepsProfileAndUnbinds() throws Exception {
        signUp("ann@example.com");
        ACUserDevice device = bindDevice("dev-1", "Lamp");
        assertEquals("Lamp", device.getName());
        // The key is a 16-character string equal to the one the server holds for dev-1.
        assertEquals(16, device.getAesKey().length());
        assertEquals(server.aesKey("dev-1"), device.getAesKey());
        assertTrue(isBound("dev-1"));

        Result<Void> renamed = new Result<>();
        // Rename and profile calls address the cloud device id, not the physical id used to bind.
        bind.changeName(SUB, device.getDeviceId(), "Desk lamp", renamed);
        renamed.get();
        Result<Void> profiled = new Result<>();
        bind.setDeviceProfile(SUB, device.getDeviceId(), new ACObject().put("room", "study"), profiled);
        profiled.get();
        Result<ACObject> profile = new Result<>();
        bind.getDeviceProfile(SUB, device.getDeviceId(), profile);
        assertEquals("study", profile.get().getString("room"));

        // The device is marked online on the server first, so the status list must report
        // NETWORK_ONLINE for it.
        server.setDeviceOnline("dev-1", true);
        List<ACUserDevice> devices = listDevices(true);
        assertEquals(1, devices.size());
        assertEquals(device.getDeviceId(), devices.get(0).getDeviceId());
        assertEquals("Desk lamp", devices.get(0).getName());
        assertEquals(ACUserDevice.NETWORK_ONLINE, devices.get(0).getStatus());
        Result<Boolean> online = new Result<>();
        // An empty string is passed as the third argument of isDeviceOnline.
        bind.isDeviceOnline(SUB, device.getDeviceId(), "", online);
        assertTrue(online.get());

        Result<Void> unbound = new Result<>();
        bind.unbindDevice(SUB, device.getDeviceId(), unbound);
        unbound.get();
        // After unbinding, the plain list is empty and the physical id reads as unbound.
        assertEquals(0, listDevices(false).size());
        assertFalse(isBound("dev-1"));
    }

    @Test
    public void sharesADeviceByCodeAndWithUsersAndHandsItOver() throws Exception {
        // Three users are signed up first, and logIn then switches between them.
        long ann = signUp("ann@example.com");
        long bo = signUp("bo@example.com");
        long cy = signUp("cy@example.com");
        logIn("ann@example.com");
        long deviceId = bindDevice("dev-2", "Fan").getDeviceId();
        Result<String> code = new Result<>();
        // The share code is requested while ann owns the device, but it is read only later,
        // through code.get(), after bo logs in.
        bind.getShareCode(SUB, deviceId, 2, code);
        Result<Void> added = new Result<>();
        bind.bindDeviceWithUser(SUB, deviceId, "cy@example.com", added);
        added.get();

        logIn("bo@example.com");
        Result<ACUserDevice> shared = new Result<>();
        bind.bindDeviceWithShareCode(code.get(), shared);
        assertEquals(deviceId, shared.get().getDeviceId());
        assertEquals(ann, shared.get().getOwner());
        Result<List<ACDeviceUser>> users = new Result<>();
        bind.listUsers(SUB, deviceId, users);
        // The owner comes first with user type 1, then cy, then bo, in the order they joined.
        assertEquals(3, users.get().size());
        assertEquals(ann, users.get().get(0).getUserId());
        assertEquals(1, users.get().get(0).getUserType());
        assertEquals("cy@example.com", users.get().get(1).getEmail());
        assertEquals(bo, users.get().get(2).getUserId());
        Result<Void> refused = new Result<>();
        // bo is only a shared user, so changing the owner is refused with NOT_OWNER and its
        // message.
        bind.changeOwner(SUB, deviceId, bo, refused);
        assertEquals(BindService.NOT_OWNER, refused.errorCode());
        assertEquals("not the device owner", refused.error.getMessage());

        logIn("ann@example.com");
        Result<Void> dropped = new Result<>();
        // Back as ann, the owner removes cy by user id before handing ownership to bo.
        bind.unbindDeviceWithUser(SUB, cy, deviceId, dropped);
        dropped.get();
        Result<Void> handedOver = new Result<>();
        bind.changeOwner(SUB, deviceId, bo, handedOver);
        handedOver.get();
        users = new Result<>();
        bind.listUsers(SUB, deviceId, users);
        // Only ann and bo remain, and the device list now reports bo as the owner.
        assertEquals(2, users.get().size());
        assertEquals(bo, listDevices(false).get(0).getOwner());
    }

    @Test
    public void changesThePhysicalDeviceAndResetsItsKeyInTheCache() throws Exception {
        signUp("ann@example.com");
        long deviceId = bindDevice("dev-3", null).getDeviceId();
        Result<Void> changed = new Result<>();
        // changeDevice keeps the same cloud device id but moves it onto dev-4, so the device must
        // now carry dev-4's server key.
        bind.changeDevice(SUB, "dev-4", deviceId, changed);
        changed.get();
        ACUserDevice device = listDevices(false).get(0);
        assertEquals("dev-4", device.getPhysicalDeviceId());
        assertEquals(server.aesKey("dev-4"), device.getAesKey());

        Result<Void> reset = new Result<>();
        bind.resetDeviceToken(SUB, deviceId, reset);
        reset.get();
        // After resetDeviceToken, the server key for dev-4 differs from the key the device held
        // before the reset.
        assertNotEquals(device.getAesKey(), server.aesKey("dev-4"));
        // with the cloud gone, the list comes from the cache, which holds the new key
        server.stop();
        device = listDevices(true).get(0);
        assertEquals(deviceId, device.getDeviceId());
        // server.aesKey is still readable after stop, and it gives the reset key the cache must
        // match.
        assertEquals(server.aesKey("dev-4"), device.getAesKey());
    }

    @Test
    public void matchesAddsListsAndEvictsSubDevicesOfAGateway() throws Exception {
        signUp("ann@example.com");
        Result<ACUserDevice> bound = new Result<>();
        // The gateway's device id addresses every later gateway call.
        bind.bindGateway(SUB, "gw-1", "Hub", bound);
        ACUserDevice gateway = bound.get();
        long gatewayId = gateway.getDeviceId();
        // joinGateway returns false while matching is closed and true while it is open. The false
        // checks on either side of the open window show this.
        assertFalse(server.joinGateway("gw-1", "sub-1"));
        Result<Void> opened = new Result<>();
        bind.openGatewayMatch(SUB, gatewayId, 60, opened);
        opened.get();
        assertTrue(server.joinGateway("gw-1", "sub-1"));
        assertTrue(server.joinGateway("gw-1", "sub-2"));
        Result<List<ACDeviceBind>> found = new Result<>();
        bind.listNewDevices(SUB, gatewayId, found);
        // Both joined sub-devices are listed as new, each carrying the gateway's sub-domain id, in
        // the order they joined.
        assertEquals(Arrays.asList(new ACDeviceBind(gateway.getSubDomainId(), "sub-1"),
                new ACDeviceBind(gateway.getSubDomainId(), "sub-2")), found.get());

        Result<ACUserDevice> added = new Result<>();
        // sub-1 is added under a name and tied to the gateway, while sub-2 is evicted instead of
        // added.
        bind.addSubDevice(SUB, gatewayId, "sub-1", "Sensor", added);
        assertEquals(gatewayId, added.get().getGatewayDeviceId());
        Result<Void> evicted = new Result<>();
        bind.evictSubDevice(SUB, gatewayId, "sub-2", evicted);
        evicted.get();
        Result<Void> closed = new Result<>();
        bind.closeGatewayMatch(SUB, gatewayId, closed);
        closed.get();
        assertFalse(server.joinGateway("gw-1", "sub-3"));
        found = new Result<>();
        bind.listNewDevices(SUB, gatewayId, found);
        // The list is empty because sub-1 was added, sub-2 was evicted, and sub-3 was refused
        // after closing.
        assertEquals(0, found.get().size());

        Result<List<ACUserDevice>> gateways = new Result<>();
        bind.listGateways(SUB, gateways);
        assertEquals(1, gateways.get().size());
        Result<List<ACUserDevice>> subDevices = new Result<>();
        bind.listSubDevices(SUB, gatewayId, subDevices);
        assertEquals("Sensor", subDevices.get().get(0).getName());
        Result<Void> deleted = new Result<>();
        // The sub-device is deleted before the gateway is unbound, after which the user has no
        // devices at all.
        bind.deleteSubDevice(SUB, added.get().getDeviceId(), deleted);
        deleted.get();
        Result<Void> unbound = new Result<>();
        bind.unbindGateway(SUB, gatewayId, unbound);
        unbound.get();
        assertEquals(0, listDevices(false).size());
    }

    @Test
    public void sendsToADeviceThroughTheCloudOrItsStub() throws Exception {
        signUp("ann@example.com");
        bindDevice("dev-5", "Plug");
        server.setDeviceOnline("dev-5", true);
        Result<ACDeviceMsg> reply = new Result<>();
        // The message goes to dev-5 through the cloud only, and the reply echoes code 68 and the
        // three content bytes.
        bind.sendToDeviceWithOption(SUB, "dev-5", new ACDeviceMsg(68, new byte[] {1, 2, 3}), AC.ONLY_CLOUD, reply);
        assertEquals(68, reply.get().getCode());
        assertArrayEquals(new byte[] {1, 2, 3}, reply.get().getContent());

        // in TEST_MODE a stub for the sub-domain answers; no device is bound there
        bind.addDeviceStub("stubbed", new ACDeviceStub(null) {
            @Override
            public void handleControlMsg(String subDomain, ACDeviceMsg request, ACDeviceMsg response) {
                // The stub answers with the request code plus one, so code 1 comes back as 2.
                response.setCode(request.getCode() + 1);
            }
        });
        Result<ACDeviceMsg> stubbed = new Result<>();
        bind.sendToDeviceWithOption("stubbed", "dev-6", new ACDeviceMsg(1, new byte[0]), AC.ONLY_CLOUD, stubbed);
        assertEquals(2, stubbed.get().getCode());
    }

    @Test
    public void refusesWithoutLoginAndInvalidParameters() throws Exception {
        Result<List<ACUserDevice>> devices = new Result<>();
        // Listing before any signUp fails with NO_LOGIN.
        bind.listDevices(devices);
        assertEquals(ACException.NO_LOGIN, devices.errorCode());
        signUp("ann@example.com");
        Result<ACUserDevice> device = new Result<>();
        // Once logged in, an empty physical device id fails with INVALID_PARAMETERS.
        bind.bindDevice(SUB, "", "Lamp", device);
        assertEquals(ACException.INVALID_PARAMETERS, device.errorCode());
    }
}
