/*
 * Cloud stand-in's zc-bind service: devices (ids issued here, one 16-character aesKey per physical
 * device, owner and users, name, profile), gateways with the sub-devices that joined them while
 * matching was open, device share codes, and homes with their rooms, users, devices and share
 * codes. Online devices are the ones a test marks online; a device answers sendToDevice by echoing
 * the request's code and content. Share code lifetimes ("timeout") are in hours, one hour when not
 * sent. Error codes are the stand-in's own.
 */
package standin.cloud;

import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BindService implements Service {
    public static final int NO_SUCH_DEVICE = 3801;
    public static final int NOT_OWNER = 3802;
    public static final int DEVICE_BOUND = 3803;
    public static final int INVALID_SHARE_CODE = 3804;
    public static final int DEVICE_OFFLINE = 3805;
    public static final int NOT_JOINED = 3806;
    public static final int NO_SUCH_HOME = 3811;
    public static final int NOT_HOME_OWNER = 3812;
    public static final int NO_SUCH_ROOM = 3813;

    static class Device {
        long deviceId;
        String physicalDeviceId;
        long subDomainId;
        String name = "";
        /** 0 while nobody has it bound */
        long owner;
        final Set<Long> users = new LinkedHashSet<>();
        ACObject profile = new ACObject();
        boolean gateway;
        long gatewayDeviceId;
        long rootId;
        /** gateways: matching is open until then (ms); sub-devices that joined, not added yet */
        long matchUntil;
        final Set<String> joined = new LinkedHashSet<>();
    }

    static class Home {
        long homeId;
        long owner;
        String name;
        final Set<Long> users = new LinkedHashSet<>();
        /** roomId -> name */
        final Map<Long, String> rooms = new LinkedHashMap<>();
        /** deviceId -> roomId, 0 when in no room */
        final Map<Long, Long> devices = new LinkedHashMap<>();
    }

    private final AccountService accounts;
    private final Map<Long, Device> devices = new LinkedHashMap<>();
    private final Map<Long, Home> homes = new LinkedHashMap<>();
    private final Map<String, String> aesKeys = new HashMap<>();
    private final Map<String, Long> subDomainIds = new HashMap<>();
    private final Set<String> online = new HashSet<>();
    /** share code -> {deviceId or homeId, expiry ms} */
    private final Map<String, long[]> deviceCodes = new HashMap<>();
    private final Map<String, long[]> homeCodes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long lastId;

    BindService(AccountService accounts) {
        this.accounts = accounts;
    }

    /** The physical device's key, made on first use and kept until updateAccessKey. */
    synchronized String aesKey(String physicalDeviceId) {
        String key = aesKeys.get(physicalDeviceId);
        if (key == null) {
            key = new BigInteger(128, random).toString(36);
            key = (key + "0000000000000000").substring(0, 16);
            aesKeys.put(physicalDeviceId, key);
        }
        return key;
    }

    synchronized void setOnline(String physicalDeviceId, boolean isOnline) {
        if (isOnline) {
            online.add(physicalDeviceId);
        } else {
            online.remove(physicalDeviceId);
        }
    }

    /** A sub-device asks the gateway to take it in; only while the gateway's matching is open. */
    synchronized boolean joinGateway(String gatewayPhysicalDeviceId, String physicalDeviceId) {
        Device gateway = find(gatewayPhysicalDeviceId);
        if (gateway == null || !gateway.gateway || gateway.matchUntil <= System.currentTimeMillis()) {
            return false;
        }
        return gateway.joined.add(physicalDeviceId);
    }

    @Override
    public synchronized void handle(Call call, ACMsg resp) throws CloudException {
        long userId = call.userId();
        Device device;
        Home home;
        switch (call.getName()) {
            case "bindDevice":
            case "bindGateway":
                device = bind(call, userId, call.getString("physicalDeviceId"));
                device.gateway = call.getName().equals("bindGateway");
                resp.put("device", object(device, false));
                break;
            case "addSubDevice":
                Device gateway = bound(userId, call.getLong("gatewayDeviceId"));
                if (!gateway.joined.remove(call.getString("physicalDeviceId"))) {
                    throw new CloudException(NOT_JOINED, "device has not joined the gateway");
                }
                device = bind(call, userId, call.getString("physicalDeviceId"));
                device.subDomainId = gateway.subDomainId;
                device.gatewayDeviceId = gateway.deviceId;
                device.rootId = gateway.rootId > 0 ? gateway.rootId : gateway.deviceId;
                resp.put("device", object(device, false));
                break;
            case "unbindDevice":
            case "unbindGateway":
            case "deleteSubDevice":
                unbind(bound(userId, call.getLong("deviceId")), userId);
                break;
            case "listDevices":
            case "listGateways":
            case "listSubDevices":
                for (Device each : devices.values()) {
                    boolean listed = call.getName().equals("listDevices") || (call.getName().equals("listGateways")
                            ? each.gateway : each.gatewayDeviceId == call.getLong("gatewayDeviceId"));
                    if (listed && each.users.contains(userId)) {
                        resp.add("devices", object(each, call.getBoolean("status")));
                    }
                }
                break;
            case "listUsers":
                device = bound(userId, call.getLong("deviceId"));
                for (long user : device.users) {
                    resp.add("users", user(user, device.owner).put("deviceId", device.deviceId));
                }
                break;
            case "bindDeviceWithUser":
                owned(userId, call.getLong("deviceId")).users.add(accounts.existing(call.getString("account")).userId);
                break;
            case "unbindDeviceWithUser":
                device = owned(userId, call.getLong("deviceId"));
                if (call.getLong("userId") == userId) {
                    unbind(device, userId);
                } else {
                    device.users.remove(call.getLong("userId"));
                }
                break;
            case "getShareCode":
                resp.put("shareCode", code(deviceCodes, owned(userId, call.getLong("deviceId")).deviceId, call));
                break;
            case "bindDeviceWithShareCode":
                device = devices.get(use(deviceCodes, call.getString("shareCode")));
                if (device == null || device.owner == 0) {
                    throw new CloudException(INVALID_SHARE_CODE, "invalid share code");
                }
                device.users.add(userId);
                resp.put("device", object(device, false));
                break;
            case "changeOwner":
                device = owned(userId, call.getLong("deviceId"));
                if (!device.users.contains(call.getLong("userId"))) {
                    throw new CloudException(NO_SUCH_DEVICE, "the new owner has not bound the device");
                }
                device.owner = call.getLong("userId");
                break;
            case "changeDevice":
                device = owned(userId, call.getLong("deviceId"));
                Device other = find(call.getString("physicalDeviceId"));
                if (other != null && other != device) {
                    if (other.owner != 0) {
                        throw new CloudException(DEVICE_BOUND, "device bound by another user");
                    }
                    devices.remove(other.deviceId);
                }
                device.physicalDeviceId = call.getString("physicalDeviceId");
                break;
            case "modifyDevice":
                bound(userId, call.getLong("deviceId")).name = call.getString("name");
                break;
            case "isDeviceOnline":
                String physicalDeviceId = call.getString("physicalDeviceId");
                if (call.getLong("deviceId") > 0) {
                    physicalDeviceId = bound(userId, call.getLong("deviceId")).physicalDeviceId;
                }
                resp.put("online", online.contains(physicalDeviceId));
                break;
            case "isDeviceBound":
                device = find(call.getString("physicalDeviceId"));
                resp.put("bound", device != null && device.owner != 0);
                break;
            case "updateAccessKey":
                device = bound(userId, call.getLong("deviceId"));
                aesKeys.remove(device.physicalDeviceId);
                resp.put("deviceId", device.deviceId);
                resp.put("aesKey", aesKey(device.physicalDeviceId));
                break;
            case "openGatewayMatch":
            case "closeGatewayMatch":
                device = gateway(userId, call.getLong("gatewayDeviceId"));
                device.matchUntil = System.currentTimeMillis() + call.getLong("time") * 1000;
                break;
            case "listNewDevices":
                device = gateway(userId, call.getLong("gatewayDeviceId"));
                for (String joined : device.joined) {
                    resp.add("devices", new ACObject().put("subDomainId", String.valueOf(device.subDomainId))
                            .put("physicalDeviceId", joined));
                }
                break;
            case "evictSubDevice":
                device = gateway(userId, call.getLong("gatewayDeviceId"));
                device.joined.remove(call.getString("physicalDeviceId"));
                Device sub = find(call.getString("physicalDeviceId"));
                if (sub != null && sub.gatewayDeviceId == device.deviceId && sub.owner != 0) {
                    unbind(sub, sub.owner);
                }
                break;
            case "setDeviceProfile":
                bound(userId, call.getLong("deviceId")).profile = call.getACObject("deviceProfile");
                break;
            case "getDeviceProfile":
                resp.put("deviceProfile", bound(userId, call.getLong("deviceId")).profile);
                break;
            case "sendToDevice":
                device = call.getLong("deviceId") > 0 ? devices.get(call.getLong("deviceId"))
                        : find(call.getString("physicalDeviceId"));
                if (device == null || !device.users.contains(userId)) {
                    throw new CloudException(NO_SUCH_DEVICE, "no such device");
                }
                if (!online.contains(device.physicalDeviceId)) {
                    throw new CloudException(DEVICE_OFFLINE, "device offline");
                }
                resp.put("code", call.getInt("messageCode"));
                resp.setPayload(call.request.body, "application/octet-stream");
                break;
            case "createHome":
                home = new Home();
                home.homeId = ++lastId;
                home.owner = userId;
                home.name = call.getString("name");
                home.users.add(userId);
                homes.put(home.homeId, home);
                resp.put("home", object(home));
                break;
            case "deleteHome":
                homes.remove(ownHome(userId, call.getLong("homeId")).homeId);
                break;
            case "changeHomeName":
                home(userId, call.getLong("homeId")).name = call.getString("name");
                break;
            case "listHomes":
                for (Home each : homes.values()) {
                    if (each.users.contains(userId)) {
                        resp.add("homes", object(each));
                    }
                }
                break;
            case "getHomeShareCode":
                resp.put("shareCode", code(homeCodes, home(userId, call.getLong("homeId")).homeId, call));
                break;
            case "joinHomeWithShareCode":
                home = homes.get(use(homeCodes, call.getString("shareCode")));
                if (home == null) {
                    throw new CloudException(INVALID_SHARE_CODE, "invalid share code");
                }
                home.users.add(userId);
                resp.put("home", object(home));
                break;
            case "addUserToHome":
                ownHome(userId, call.getLong("homeId")).users.add(accounts.existing(call.getString("account")).userId);
                break;
            case "removeUserFromHome":
                ownHome(userId, call.getLong("homeId")).users.remove(call.getLong("userId"));
                break;
            case "listHomeUsers":
                home = home(userId, call.getLong("homeId"));
                for (long user : home.users) {
                    resp.add("users", user(user, home.owner).put("homeId", home.homeId));
                }
                break;
            case "createRoom":
                home = home(userId, call.getLong("homeId"));
                home.rooms.put(++lastId, call.getString("name"));
                resp.put("room", object(home, lastId));
                break;
            case "deleteRoom":
                home = home(userId, call.getLong("homeId"));
                home.rooms.remove(room(home, call.getLong("roomId")));
                for (Map.Entry<Long, Long> entry : home.devices.entrySet()) {
                    if (entry.getValue() == call.getLong("roomId")) {
                        entry.setValue(0L);
                    }
                }
                break;
            case "changeRoomName":
                home = home(userId, call.getLong("homeId"));
                home.rooms.put(room(home, call.getLong("roomId")), call.getString("name"));
                break;
            case "listRooms":
                home = home(userId, call.getLong("homeId"));
                for (long roomId : home.rooms.keySet()) {
                    resp.add("rooms", object(home, roomId));
                }
                break;
            case "addDeviceToHome":
                home = home(userId, call.getLong("homeId"));
                device = call.contains("deviceId") ? bound(userId, call.getLong("deviceId"))
                        : bind(call, userId, call.getString("physicalDeviceId"));
                if (call.getString("name").length() > 0) {
                    device.name = call.getString("name");
                }
                home.devices.put(device.deviceId, 0L);
                resp.put("device", object(device, false));
                break;
            case "deleteDeviceFromHome":
                home(userId, call.getLong("homeId")).devices.remove(inHome(userId, call).deviceId);
                break;
            case "moveDeviceToRoom":
            case "removeDeviceFromRoom":
                home = home(userId, call.getLong("homeId"));
                device = inHome(userId, call);
                long roomId = room(home, call.getLong("roomId"));
                if (call.getName().equals("moveDeviceToRoom")) {
                    home.devices.put(device.deviceId, roomId);
                } else if (home.devices.get(device.deviceId) == roomId) {
                    home.devices.put(device.deviceId, 0L);
                }
                break;
            case "listHomeDevices":
            case "listRoomDevices":
                home = home(userId, call.getLong("homeId"));
                if (call.getName().equals("listRoomDevices")) {
                    room(home, call.getLong("roomId"));
                }
                for (Map.Entry<Long, Long> entry : home.devices.entrySet()) {
                    if (call.getName().equals("listHomeDevices") || entry.getValue() == call.getLong("roomId")) {
                        resp.add("devices", object(devices.get(entry.getKey()), call.getBoolean("status")));
                    }
                }
                break;
            default:
                throw new CloudException(AccountService.NO_SUCH_METHOD, "no such method: " + call.getName());
        }
    }

    /** Binds the physical device to the user (the first one becomes its owner), under the call's name. */
    private Device bind(Call call, long userId, String physicalDeviceId) throws CloudException {
        Device device = find(physicalDeviceId);
        if (device == null) {
            device = new Device();
            device.deviceId = ++lastId;
            device.physicalDeviceId = physicalDeviceId;
            devices.put(device.deviceId, device);
        }
        if (device.owner != 0 && !device.users.contains(userId)) {
            throw new CloudException(DEVICE_BOUND, "device bound by another user");
        }
        if (device.owner == 0) {
            device.owner = userId;
            String subDomain = call.request.header("X-Zc-Sub-Domain");
            if (!subDomainIds.containsKey(subDomain)) {
                subDomainIds.put(subDomain, subDomainIds.size() + 1L);
            }
            device.subDomainId = subDomainIds.get(subDomain);
        }
        device.users.add(userId);
        if (call.getString("name").length() > 0) {
            device.name = call.getString("name");
        }
        return device;
    }

    /** The owner's unbinding frees the device (and its sub-devices) for everyone; a user's drops only them. */
    private void unbind(Device device, long userId) {
        device.users.remove(userId);
        if (device.owner == userId) {
            device.owner = 0;
            device.users.clear();
            for (Home home : homes.values()) {
                home.devices.remove(device.deviceId);
            }
            for (Device sub : new ArrayList<>(devices.values())) {
                if (sub.gatewayDeviceId == device.deviceId && sub.owner != 0) {
                    unbind(sub, sub.owner);
                }
            }
            device.gatewayDeviceId = 0;
            device.rootId = 0;
        }
    }

    private Device find(String physicalDeviceId) {
        for (Device device : devices.values()) {
            if (device.physicalDeviceId.equals(physicalDeviceId)) {
                return device;
            }
        }
        return null;
    }

    private Device bound(long userId, long deviceId) throws CloudException {
        Device device = devices.get(deviceId);
        if (device == null || !device.users.contains(userId)) {
            throw new CloudException(NO_SUCH_DEVICE, "no such device");
        }
        return device;
    }

    private Device owned(long userId, long deviceId) throws CloudException {
        Device device = bound(userId, deviceId);
        if (device.owner != userId) {
            throw new CloudException(NOT_OWNER, "not the device owner");
        }
        return device;
    }

    private Device gateway(long userId, long deviceId) throws CloudException {
        Device device = bound(userId, deviceId);
        if (!device.gateway) {
            throw new CloudException(NO_SUCH_DEVICE, "not a gateway");
        }
        return device;
    }

    private Home home(long userId, long homeId) throws CloudException {
        Home home = homes.get(homeId);
        if (home == null || !home.users.contains(userId)) {
            throw new CloudException(NO_SUCH_HOME, "no such home");
        }
        return home;
    }

    private Home ownHome(long userId, long homeId) throws CloudException {
        Home home = home(userId, homeId);
        if (home.owner != userId) {
            throw new CloudException(NOT_HOME_OWNER, "not the home owner");
        }
        return home;
    }

    private static long room(Home home, long roomId) throws CloudException {
        if (!home.rooms.containsKey(roomId)) {
            throw new CloudException(NO_SUCH_ROOM, "no such room");
        }
        return roomId;
    }

    /** The call's device, which must be in the call's home. */
    private Device inHome(long userId, Call call) throws CloudException {
        Device device = devices.get(call.getLong("deviceId"));
        if (device == null || !home(userId, call.getLong("homeId")).devices.containsKey(device.deviceId)) {
            throw new CloudException(NO_SUCH_DEVICE, "no such device in the home");
        }
        return device;
    }

    private String code(Map<String, long[]> codes, long id, Call call) {
        String code = new BigInteger(40, random).toString(36);
        long hours = call.getLong("timeout") > 0 ? call.getLong("timeout") : 1;
        codes.put(code, new long[] {id, System.currentTimeMillis() + hours * 3600 * 1000});
        return code;
    }

    /** The id a share code stands for, or 0 when it is unknown or expired. */
    private static long use(Map<String, long[]> codes, String code) {
        long[] entry = codes.get(code);
        return entry != null && entry[1] > System.currentTimeMillis() ? entry[0] : 0;
    }

    private ACObject object(Device device, boolean status) {
        ACObject object = new ACObject().put("deviceId", device.deviceId).put("owner", device.owner)
                .put("name", device.name).put("subDomainId", device.subDomainId)
                .put("aesKey", aesKey(device.physicalDeviceId)).put("physicalDeviceId", device.physicalDeviceId)
                .put("gatewayDeviceId", device.gatewayDeviceId).put("rootId", device.rootId);
        if (status) {
            object.put("status", online.contains(device.physicalDeviceId) ? 1 : 0);
        }
        return object;
    }

    private static ACObject object(Home home) {
        return new ACObject().put("homeId", home.homeId).put("owner", home.owner).put("name", home.name);
    }

    private static ACObject object(Home home, long roomId) {
        return object(home).put("roomId", roomId).put("name", home.rooms.get(roomId));
    }

    /** A device's or home's user; the owner's userType is 1, the others' 0. */
    private ACObject user(long userId, long owner) {
        AccountService.Account account = accounts.account(userId);
        return new ACObject().put("userId", userId).put("userType", userId == owner ? 1 : 0)
                .put("phone", account.phone).put("email", account.email).put("nickName", account.nickName);
    }
}
