/*
 * Tests the home-and-room group manager against the test cloud. It covers creating, renaming,
 * deleting and listing homes and rooms, sharing a home by code and managing its users, placing
 * devices in homes and rooms, and refusals. The helpers create a home or room, assert the echoed
 * name or home id, and return the new id for later calls. The device test also uses the bind
 * manager and the server's online flag.
 */
package com.bradalin.cloudservice;

import static org.junit.Assert.assertEquals;

import com.bradalin.service.ACException;
import com.bradalin.service.ACGroupMgr;
import com.bradalin.service.ACHome;
import com.bradalin.service.ACHomeUser;
import com.bradalin.service.ACRoom;
import com.bradalin.service.ACUserDevice;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import standin.cloud.BindService;

public class ACGroupManagerTest extends CloudTest {
    private ACGroupMgr groups;

    @Before
    public void setUp() {
        groups = AC.groupMgr();
    }

    /**
     * Creates a home, checks the name it comes back with, and returns its id.
     */
    private long createHome(String name) throws InterruptedException {
        Result<ACHome> home = new Result<>();
        groups.createHome(name, home);
        assertEquals(name, home.get().getName());
        return home.get().getHomeId();
    }

    /**
     * Creates a room in homeId, checks that it belongs there, and returns its id.
     */
    private long createRoom(long homeId, String name) throws InterruptedException {
        Result<ACRoom> room = new Result<>();
        groups.createRoom(homeId, name, room);
        assertEquals(homeId, room.get().getHomeId());
        return room.get().getRoomId();
    }

    private List<ACUserDevice> roomDevices(long homeId, long roomId) throws InterruptedException {
        Result<List<ACUserDevice>> devices = new Result<>();
        groups.listRoomDevices(homeId, roomId, devices);
        return devices.get();
    }

    @Test
    public void createsRenamesListsAndDeletesHomesAndRooms() throws Exception {
        signUp("ann@example.com");
        long homeId = createHome("Flat");
        createHome("Cottage");
        Result<Void> renamed = new Result<>();
        // The first home is renamed from Flat to Home before its rooms are created.
        groups.changeHomeName(homeId, "Home", renamed);
        renamed.get();
        long kitchen = createRoom(homeId, "Kitchen");
        long hall = createRoom(homeId, "Hall");
        Result<Void> roomRenamed = new Result<>();
        groups.changeRoomName(homeId, hall, "Study", roomRenamed);
        roomRenamed.get();
        Result<Void> roomDeleted = new Result<>();
        // Kitchen is deleted and Hall was renamed, so only Study remains.
        groups.deleteRoom(homeId, kitchen, roomDeleted);
        roomDeleted.get();
        Result<List<ACRoom>> rooms = new Result<>();
        groups.listRooms(homeId, rooms);
        assertEquals(1, rooms.get().size());
        assertEquals("Study", rooms.get().get(0).getName());

        Result<Void> deleted = new Result<>();
        // A third home is created and deleted at once, leaving two homes listed in creation order.
        groups.deleteHome(createHome("Shed"), deleted);
        deleted.get();
        Result<List<ACHome>> homes = new Result<>();
        groups.listHomes(homes);
        assertEquals(2, homes.get().size());
        assertEquals("Home", homes.get().get(0).getName());
        assertEquals("Cottage", homes.get().get(1).getName());
    }

    @Test
    public void sharesAHomeByCodeAndManagesItsUsers() throws Exception {
        long ann = signUp("ann@example.com");
        long bo = signUp("bo@example.com");
        signUp("cy@example.com");
        logIn("ann@example.com");
        long homeId = createHome("Flat");
        Result<String> code = new Result<>();
        // The code is requested as ann and read as bo, with 2 passed as given.
        groups.getHomeShareCode(homeId, 2, code);

        logIn("bo@example.com");
        Result<ACHome> joined = new Result<>();
        // Joining by code puts bo into ann's home. bo is not the owner, so deleting the home is
        // refused with NOT_HOME_OWNER.
        groups.joinHomeWithShareCode(code.get(), joined);
        assertEquals(homeId, joined.get().getHomeId());
        assertEquals(ann, joined.get().getOwner());
        Result<Void> refused = new Result<>();
        groups.deleteHome(homeId, refused);
        assertEquals(BindService.NOT_HOME_OWNER, refused.errorCode());
        assertEquals("not the home owner", refused.error.getMessage());

        logIn("ann@example.com");
        Result<Void> added = new Result<>();
        // As owner, ann adds cy by account and removes bo by user id, leaving ann with user type 1
        // followed by cy.
        groups.addUserToHome(homeId, "cy@example.com", added);
        added.get();
        Result<Void> removed = new Result<>();
        groups.removeUserFromHome(homeId, bo, removed);
        removed.get();
        Result<List<ACHomeUser>> users = new Result<>();
        groups.listHomeUsers(homeId, users);
        assertEquals(2, users.get().size());
        assertEquals(ann, users.get().get(0).getUserId());
        assertEquals(1, users.get().get(0).getUserType());
        assertEquals("cy@example.com", users.get().get(1).getEmail());
    }

    @Test
    public void putsDevicesInHomesAndRooms() throws Exception {
        signUp("ann@example.com");
        long homeId = createHome("Flat");
        long roomId = createRoom(homeId, "Study");
        Result<ACUserDevice> lamp = new Result<>();
        // This form adds by sub-domain and physical id and returns a device for dev-1. The next
        // form adds an already bound device by its id under a new name.
        groups.addDeviceToHome("healthcare", "dev-1", homeId, "Lamp", lamp);
        assertEquals("dev-1", lamp.get().getPhysicalDeviceId());
        Result<ACUserDevice> bound = new Result<>();
        AC.bindMgr().bindDevice("healthcare", "dev-2", "Fan", bound);
        long fanId = bound.get().getDeviceId();
        Result<ACUserDevice> fan = new Result<>();
        groups.addDeviceToHome(fanId, homeId, "Ceiling fan", fan);
        assertEquals("Ceiling fan", fan.get().getName());

        Result<Void> moved = new Result<>();
        groups.moveDeviceToRoom(fanId, homeId, roomId, moved);
        moved.get();
        assertEquals(fanId, roomDevices(homeId, roomId).get(0).getDeviceId());
        // dev-2 is the fan's physical id, so marking it online makes both status lists report
        // NETWORK_ONLINE for the fan.
        server.setDeviceOnline("dev-2", true);
        Result<List<ACUserDevice>> inRoom = new Result<>();
        groups.listRoomDevicesWithStatus(homeId, roomId, inRoom);
        assertEquals(ACUserDevice.NETWORK_ONLINE, inRoom.get().get(0).getStatus());
        Result<Void> takenOut = new Result<>();
        // Taking the fan out of the room empties the room but keeps the fan in the home, as the
        // later home list shows.
        groups.removeDeviceFromRoom(fanId, homeId, roomId, takenOut);
        takenOut.get();
        assertEquals(0, roomDevices(homeId, roomId).size());

        Result<Void> deleted = new Result<>();
        // Deleting the lamp from the home leaves the fan as the only device there.
        groups.deleteDeviceFromHome(lamp.get().getDeviceId(), homeId, deleted);
        deleted.get();
        Result<List<ACUserDevice>> inHome = new Result<>();
        groups.listHomeDevicesWithStatus(homeId, inHome);
        assertEquals(1, inHome.get().size());
        assertEquals(fanId, inHome.get().get(0).getDeviceId());
        assertEquals(ACUserDevice.NETWORK_ONLINE, inHome.get().get(0).getStatus());
    }

    @Test
    public void refusesWithoutLoginAndInvalidParameters() throws Exception {
        Result<ACHome> home = new Result<>();
        // There is no session yet, so createHome fails with NO_LOGIN.
        groups.createHome("Flat", home);
        assertEquals(ACException.NO_LOGIN, home.errorCode());
        signUp("ann@example.com");
        Result<ACRoom> room = new Result<>();
        // Home id 0 fails with INVALID_PARAMETERS.
        groups.createRoom(0, "Study", room);
        assertEquals(ACException.INVALID_PARAMETERS, room.errorCode());
    }
}
