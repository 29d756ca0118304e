/*
 * Manages homes, rooms, the devices bound to them and the users sharing a home, by turning each
 * call into a named request sent to the cloud. Each method takes the same path: it rejects
 * non-positive ids or empty strings, then a logged-out account, through the callback; builds an
 * ACMsg whose name selects the server operation; sends it with an ACServiceClient on AsyncTask's
 * thread pool; and lets an anonymous ACMsgListener turn the reply into either an ACException or
 * model objects. The class holds no fields. Calls share no state apart from the login check and
 * the static ACConstant.deviceFinds list, which the two status listings read to merge locally
 * found devices into the server's status.
 */
package com.bradalin.cloudservice;

import android.os.AsyncTask;

import com.bradalin.common.ACConfiguration;
import com.bradalin.common.ACConstant;
import com.bradalin.service.ACDeviceFind;
import com.bradalin.service.ACException;
import com.bradalin.service.ACGroupMgr;
import com.bradalin.service.ACHome;
import com.bradalin.service.ACHomeUser;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;
import com.bradalin.service.ACRoom;
import com.bradalin.service.ACUserDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Stateless: each method builds its own request and listener, so one instance can serve many calls
 * at once. Every method is void, and results reach the caller only through the callback it passes
 * in.
 */
public class ACGroupManager implements ACGroupMgr {

    /**
     * Creates a home called name and reports the server's copy of it. An empty name fails with
     * INVALID_PARAMETERS before login is checked, so that error wins when both apply.
     */
    @Override
    public void createHome(String name, final PayloadCallback<ACHome> callback) {
        if (name.length() <= 0) {
            // Argument and login errors are delivered on the caller's thread before the method
            // returns; only the later outcomes come through the listener.
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            // The message name set next picks the server operation, and the keys put afterwards
            // must match what that operation reads.
            ACMsg req = ACMsg.getACMsg("");
            req.setName("createHome");
            req.put("name", name);
            ACMsgListener listener = new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    // A reply can arrive and still carry an error. Its code and "error" text are
                    // wrapped in an ACException, so the caller gets the same type as for a failed
                    // transport.
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
                    } else {
                        // The reply's "home" object is unpacked field by field. The local name
                        // shadows the parameter, so the ACHome holds the name the server returned,
                        // not the one that was sent.
                        ACObject object = resp.getACObject("home");
                        long homeId = object.getLong("homeId");
                        long owner = object.getLong("owner");
                        String name = object.getString("name");
                        callback.success(new ACHome(homeId, owner, name));
                    }
                }

                // Runs when the request itself fails rather than being rejected by the server; the
                // exception is passed through unchanged.
                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            };
            // Service "zc-bind", the number 1 and the configured router address are the same in
            // every method here; only req and listener differ.
            ACServiceClient client = new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), req, listener);
            // THREAD_POOL_EXECUTOR lets several requests run in parallel instead of queueing on
            // AsyncTask's default serial executor. The callback fires later from the listener, not
            // from this method.
            client.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Deletes a home by id. Only positive ids pass, so 0 or -1 fail with INVALID_PARAMETERS
     * without contacting the server.
     */
    @Override
    public void deleteHome(long homeId, final VoidCallback callback) {
        if (homeId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg("");
            req.setName("deleteHome");
            req.put("homeId", homeId);
            ACMsgListener listener = new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
                    } else {
                        // No payload is read on success; any reply without an error counts as
                        // done.
                        callback.success();
                    }
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            };
            ACServiceClient client = new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), req, listener);
            client.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Creates a room inside homeId. A non-positive homeId and an empty name raise the same
     * INVALID_PARAMETERS error, so the caller cannot tell which one failed.
     */
    @Override
    public void createRoom(long homeId, String name, final PayloadCallback<ACRoom> callback) {
        if (homeId <= 0 || name.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg("");
            req.setName("createRoom");
            req.put("homeId", homeId);
            req.put("name", name);
            ACMsgListener listener = new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
                    } else {
                        // The reply object is "room" rather than "home" and also carries roomId.
                        // homeId is read back from the reply instead of reusing the argument,
                        // which it shadows.
                        ACObject object = resp.getACObject("room");
                        long homeId = object.getLong("homeId");
                        long roomId = object.getLong("roomId");
                        long owner = object.getLong("owner");
                        String name = object.getString("name");
                        // The order of ACRoom's constructor arguments is homeId, roomId, owner,
                        // name; keep it when changing the fields read above.
                        callback.success(new ACRoom(homeId, roomId, owner, name));
                    }
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            };
            ACServiceClient client = new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), req, listener);
            client.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Deletes one room. Both ids must be positive and both are sent; a rejection by the server
     * arrives as an ACException built from the reply's code.
     */
    @Override
    public void deleteRoom(long homeId, long roomId, final VoidCallback callback) {
        if (homeId <= 0 || roomId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg("");
            req.setName("deleteRoom");
            req.put("homeId", homeId);
            req.put("roomId", roomId);
            ACMsgListener listener = new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
                    } else {
                        callback.success();
                    }
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            };
            ACServiceClient client = new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), req, listener);
            client.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Binds a device to a home by its physical id within subDomain. subDomain and physicalDeviceId
     * must be non-empty and homeId positive, but name is sent as given with no length check.
     */
    @Override
    public void addDeviceToHome(String subDomain, String physicalDeviceId, long homeId, String name, final PayloadCallback<ACUserDevice> callback) {
        if (subDomain.length() <= 0 || physicalDeviceId.length() <= 0 || homeId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            // This is the only request in the class built from a value the caller supplies; every
            // other method passes an empty string to getACMsg.
            ACMsg req = ACMsg.getACMsg(subDomain);
            req.setName("addDeviceToHome");
            req.put("physicalDeviceId", physicalDeviceId);
            req.put("homeId", homeId);
            req.put("name", name);
            ACMsgListener listener = new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
                    } else {
                        // The "device" object becomes an ACUserDevice. The fields are read in one
                        // order but passed to the constructor as deviceId, owner, name,
                        // subDomainId, aesKey, physicalDeviceId, gatewayDeviceId, rootId, so any
                        // reordering must follow the constructor.
                        ACObject object = resp.getACObject("device");
                        String aesKey = object.getString("aesKey");
                        long deviceId = object.getLong("deviceId");
                        long owner = object.getLong("owner");
                        // physicalDeviceId and name are read from the reply and shadow the
                        // arguments of the same names.
                        String physicalDeviceId = object.getString("physicalDeviceId");
                        long subDomainId = object.getLong("subDomainId");
                        String name = object.getString("name");
                        long gatewayDeviceId = object.getLong("gatewayDeviceId");
                        long rootId = object.getLong("rootId");
                        callback.success(new ACUserDevice(deviceId, owner, name, subDomainId, aesKey, physicalDeviceId, gatewayDeviceId, rootId));
                    }
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            };
            ACServiceClient client = new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), req, listener);
            client.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Sends the same "addDeviceToHome" operation as the overload above, but identifies the device
     * by its numeric deviceId instead of subDomain plus physical id. The reply is unpacked the
     * same way.
     */
    @Override
    public void addDeviceToHome(long deviceId, long homeId, String name, final PayloadCallback<ACUserDevice> callback) {
        if (deviceId <= 0 || homeId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            // The request carries "deviceId" where the other overload sends "physicalDeviceId";
            // the message name is identical.
            ACMsg req = ACMsg.getACMsg("");
            req.setName("addDeviceToHome");
            req.put("deviceId", deviceId);
            req.put("homeId", homeId);
            req.put("name", name);
            ACMsgListener listener = new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
                    } else {
                        ACObject object = resp.getACObject("device");
                        String aesKey = object.getString("aesKey");
                        long deviceId = object.getLong("deviceId");
                        long owner = object.getLong("owner");
                        String physicalDeviceId = object.getString("physicalDeviceId");
                        long subDomainId = object.getLong("subDomainId");
                        String name = object.getString("name");
                        long gatewayDeviceId = object.getLong("gatewayDeviceId");
                        long rootId = object.getLong("rootId");
                        callback.success(new ACUserDevice(deviceId, owner, name, subDomainId, aesKey, physicalDeviceId, gatewayDeviceId, rootId));
                    }
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            };
            ACServiceClient client = new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), req, listener);
            client.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Unbinds a device from a home. The arguments come as deviceId then homeId, and both must be
     * positive.
     */
    @Override
    public void deleteDeviceFromHome(long deviceId, long homeId, final VoidCallback callback) {
        if (deviceId <= 0 || homeId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg("");
            req.setName("deleteDeviceFromHome");
            req.put("deviceId", deviceId);
            req.put("homeId", homeId);
            ACMsgListener listener = new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
                    } else {
                        // Success carries no data, so a caller that needs the updated list has to
                        // call listHomeDevices again.
                        callback.success();
                    }
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            };
            ACServiceClient client = new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), req, listener);
            client.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Places a device of the home into roomId. All three ids must be positive, so roomId 0, for
     * example, is rejected locally rather than sent.
     */
    @Override
    public void moveDeviceToRoom(long deviceId, long homeId, long roomId, final VoidCallback callback) {
        if (deviceId <= 0 || homeId <= 0 || roomId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg("");
            req.setName("moveDeviceToRoom");
            req.put("deviceId", deviceId);
            req.put("homeId", homeId);
            req.put("roomId", roomId);
            ACMsgListener listener = new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
                    } else {
                        callback.success();
                    }
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            };
            ACServiceClient client = new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), req, listener);
            client.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Takes the same three-id check and payload as moveDeviceToRoom; only the message name
     * differs, and the server decides what it does.
     */
    @Override
    public void removeDeviceFromRoom(long deviceId, long homeId, long roomId, final VoidCallback callback) {
        if (deviceId <= 0 || homeId <= 0 || roomId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg("");
            req.setName("removeDeviceFromRoom");
            req.put("deviceId", deviceId);
            req.put("homeId", homeId);
            req.put("roomId", roomId);
            ACMsgListener listener = new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
                    } else {
                        callback.success();
                    }
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            };
            ACServiceClient client = new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), req, listener);
            client.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Requests a share code for homeId that another account can pass to joinHomeWithShareCode. No
     * "timeout" key is sent, unlike the overload below.
     */
    @Override
    public void getHomeShareCode(long homeId, final PayloadCallback<String> callback) {
        if (homeId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg("");
            req.setName("getHomeShareCode");
            req.put("homeId", homeId);
            ACMsgListener listener = new ACMsgListener() {
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
                    } else {
                        // The code is a top-level string of the reply, not nested in an object the
                        // way homes and rooms are.
                        callback.success(resp.getString("shareCode"));
                    }
                }

                public void error(ACException e) {
                    callback.error(e);
                }
            };
            ACServiceClient client = new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), req, listener);
            client.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Sends the same request as the single-argument form plus an int "timeout", passed through as
     * given; zero or negative values are not rejected here.
     */
    @Override
    public void getHomeShareCode(long homeId, int timeout, final PayloadCallback<String> callback) {
        if (homeId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg("");
            req.setName("getHomeShareCode");
            req.put("homeId", homeId);
            req.put("timeout", timeout);
            ACMsgListener listener = new ACMsgListener() {
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
                    } else {
                        callback.success(resp.getString("shareCode"));
                    }
                }

                public void error(ACException e) {
                    callback.error(e);
                }
            };
            ACServiceClient client = new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), req, listener);
            client.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Joins the logged-in account to the home behind shareCode and returns that home. Only an
     * empty code is rejected locally; anything else is judged by the server and reported through
     * the reply's error.
     */
    @Override
    public void joinHomeWithShareCode(String shareCode, final PayloadCallback<ACHome> callback) {
        if (shareCode.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg("");
            req.setName("joinHomeWithShareCode");
            req.put("shareCode", shareCode);
            ACMsgListener listener = new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
                    } else {
                        // Parsed exactly as in createHome, so both calls hand the caller an ACHome
                        // built from the reply's homeId, owner and name.
                        ACObject object = resp.getACObject("home");
                        long homeId = object.getLong("homeId");
                        long owner = object.getLong("owner");
                        String name = object.getString("name");
                        callback.success(new ACHome(homeId, owner, name));
                    }
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            };
            ACServiceClient client = new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), req, listener);
            client.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Adds another user, named by an account string, to homeId. The callback reports only success
     * or failure, with no user data.
     */
    @Override
    public void addUserToHome(long homeId, String account, final VoidCallback callback) {
        if (homeId <= 0 || account.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg("");
            req.setName("addUserToHome");
            req.put("homeId", homeId);
            req.put("account", account);
            ACMsgListener listener = new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
                    } else {
                        callback.success();
                    }
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            };
            ACServiceClient client = new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), req, listener);
            client.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Removes a member by numeric userId, such as one returned by listHomeUsers, rather than by
     * the account string that addUserToHome takes.
     */
    @Override
    public void removeUserFromHome(long homeId, long userId, final VoidCallback callback) {
        if (homeId <= 0 || userId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg("");
            req.setName("removeUserFromHome");
            req.put("homeId", homeId);
            req.put("userId", userId);
            ACMsgListener listener = new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
                    } else {
                        callback.success();
                    }
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            };
            ACServiceClient client = new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), req, listener);
            client.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Lists homes. There are no arguments to check, so a logged-out account is the only failure
     * reported locally.
     */
    @Override
    public void listHomes(final PayloadCallback<List<ACHome>> callback) {
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg("");
            req.setName("listHomes");
            ACMsgListener listener = new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
                    } else {
                        // Each entry of "homes" becomes one ACHome in the order of the reply. An
                        // empty list gives an empty result, which is still delivered through
                        // success.
                        List<ACObject> objects = resp.getList("homes");
                        List<ACHome> homes = new ArrayList<>();
                        for (ACObject object : objects) {
                            long homeId = object.getLong("homeId");
                            long owner = object.getLong("owner");
                            String name = object.getString("name");
                            homes.add(new ACHome(homeId, owner, name));
                        }
                        // The list is newly built for each reply, so the caller may keep or change
                        // it without affecting later calls.
                        callback.success(homes);
                    }
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            };
            ACServiceClient client = new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), req, listener);
            client.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Lists the rooms of homeId. Each "rooms" entry is converted the same way createRoom converts
     * its single "room".
     */
    @Override
    public void listRooms(long homeId, final PayloadCallback<List<ACRoom>> callback) {
        if (homeId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg("");
            req.setName("listRooms");
            req.put("homeId", homeId);
            ACMsgListener listener = new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
                    } else {
                        // Each entry yields an ACRoom whose homeId comes from the entry itself,
                        // not from the argument it shadows.
                        List<ACObject> objects = resp.getList("rooms");
                        List<ACRoom> rooms = new ArrayList<>();
                        for (ACObject object : objects) {
                            long homeId = object.getLong("homeId");
                            long roomId = object.getLong("roomId");
                            long owner = object.getLong("owner");
                            String name = object.getString("name");
                            rooms.add(new ACRoom(homeId, roomId, owner, name));
                        }
                        callback.success(rooms);
                    }
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            };
            ACServiceClient client = new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), req, listener);
            client.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Lists the devices of a home without status. The ACUserDevice objects built here are given no
     * status, unlike those of listHomeDevicesWithStatus.
     */
    @Override
    public void listHomeDevices(long homeId, final PayloadCallback<List<ACUserDevice>> callback) {
        if (homeId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg("");
            req.setName("listHomeDevices");
            req.put("homeId", homeId);
            ACMsgListener listener = new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
                    } else {
                        // The conversion matches addDeviceToHome, so devices from both calls carry
                        // the same eight fields.
                        List<ACObject> objects = resp.getList("devices");
                        List<ACUserDevice> devices = new ArrayList<ACUserDevice>();
                        for (ACObject object : objects) {
                            String aesKey = object.getString("aesKey");
                            long deviceId = object.getLong("deviceId");
                            long owner = object.getLong("owner");
                            String physicalDeviceId = object.getString("physicalDeviceId");
                            long subDomainId = object.getLong("subDomainId");
                            String name = object.getString("name");
                            long gatewayDeviceId = object.getLong("gatewayDeviceId");
                            long rootId = object.getLong("rootId");
                            devices.add(new ACUserDevice(deviceId, owner, name, subDomainId, aesKey, physicalDeviceId, gatewayDeviceId, rootId));
                        }
                        callback.success(devices);
                    }
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            };
            ACServiceClient client = new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), req, listener);
            client.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Sends the same "listHomeDevices" message with "status" set to true, then merges the server's
     * status with devices found locally before returning the list.
     */
    @Override
    public void listHomeDevicesWithStatus(long homeId, final PayloadCallback<List<ACUserDevice>> callback) {
        if (homeId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg("");
            req.setName("listHomeDevices");
            req.put("homeId", homeId);
            // This flag is the only difference in the request from listHomeDevices; the extra
            // per-device "status" field is read only by this variant.
            req.put("status", true);
            ACMsgListener listener = new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
                    } else {
                        List<ACObject> objects = resp.getList("devices");
                        List<ACUserDevice> devices = new ArrayList<ACUserDevice>();
                        for (ACObject object : objects) {
                            String aesKey = object.getString("aesKey");
                            long deviceId = object.getLong("deviceId");
                            long owner = object.getLong("owner");
                            String physicalDeviceId = object.getString("physicalDeviceId");
                            long subDomainId = object.getLong("subDomainId");
                            String name = object.getString("name");
                            long gatewayDeviceId = object.getLong("gatewayDeviceId");
                            long rootId = object.getLong("rootId");
                            // The server's status for this device is the starting value that the
                            // local-discovery check below may raise.
                            long status = object.getLong("status");
                            // ACConstant.deviceFinds is shared static state filled outside this
                            // class. When it is null or empty, every device keeps the status the
                            // server sent.
                            if (ACConstant.deviceFinds != null && ACConstant.deviceFinds.size() > 0) {
                                for (ACDeviceFind deviceFind : ACConstant.deviceFinds) {
                                    // Matching is by exact physicalDeviceId string. Example: the
                                    // server says OFFLINE and the device is in deviceFinds, so
                                    // status becomes LOCAL_ONLINE; for any other server value a
                                    // match gives BOTH_ONLINE; a device not in the list keeps the
                                    // server's value.
                                    if (deviceFind.getPhysicalDeviceId().equals(physicalDeviceId)) {
                                        if (status == ACUserDevice.OFFLINE) status = ACUserDevice.LOCAL_ONLINE;
                                        else status = ACUserDevice.BOTH_ONLINE;
                                    }
                                }
                            }
                            // The device is built exactly as in the plain listing; status is
                            // applied afterwards because the constructor takes none.
                            ACUserDevice userDevice = new ACUserDevice(deviceId, owner, name, subDomainId, aesKey, physicalDeviceId, gatewayDeviceId, rootId);
                            // The reply's status is a long but setStatus takes an int, hence the
                            // cast.
                            userDevice.setStatus((int) status);
                            devices.add(userDevice);
                        }
                        callback.success(devices);
                    }
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            };
            ACServiceClient client = new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), req, listener);
            client.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Lists the devices of one room. Both ids must be positive, and entries are parsed like
     * listHomeDevices, without status.
     */
    @Override
    public void listRoomDevices(long homeId, long roomId, final PayloadCallback<List<ACUserDevice>> callback) {
        if (homeId <= 0 || roomId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg("");
            req.setName("listRoomDevices");
            req.put("homeId", homeId);
            req.put("roomId", roomId);
            ACMsgListener listener = new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
                    } else {
                        List<ACObject> objects = resp.getList("devices");
                        List<ACUserDevice> devices = new ArrayList<ACUserDevice>();
                        for (ACObject object : objects) {
                            String aesKey = object.getString("aesKey");
                            long deviceId = object.getLong("deviceId");
                            long owner = object.getLong("owner");
                            String physicalDeviceId = object.getString("physicalDeviceId");
                            long subDomainId = object.getLong("subDomainId");
                            String name = object.getString("name");
                            long gatewayDeviceId = object.getLong("gatewayDeviceId");
                            long rootId = object.getLong("rootId");
                            devices.add(new ACUserDevice(deviceId, owner, name, subDomainId, aesKey, physicalDeviceId, gatewayDeviceId, rootId));
                        }
                        // An empty room gives an empty list through success, not an error.
                        callback.success(devices);
                    }
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            };
            ACServiceClient client = new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), req, listener);
            client.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Room-level counterpart of listHomeDevicesWithStatus: it sends the same "status" flag and
     * applies the same local-discovery merge to the room's devices.
     */
    @Override
    public void listRoomDevicesWithStatus(long homeId, long roomId, final PayloadCallback<List<ACUserDevice>> callback) {
        if (homeId <= 0 || roomId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg("");
            req.setName("listRoomDevices");
            req.put("status", true);
            req.put("homeId", homeId);
            req.put("roomId", roomId);
            ACMsgListener listener = new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
                    } else {
                        List<ACObject> objects = resp.getList("devices");
                        List<ACUserDevice> devices = new ArrayList<ACUserDevice>();
                        for (ACObject object : objects) {
                            String aesKey = object.getString("aesKey");
                            long deviceId = object.getLong("deviceId");
                            long owner = object.getLong("owner");
                            String physicalDeviceId = object.getString("physicalDeviceId");
                            long subDomainId = object.getLong("subDomainId");
                            String name = object.getString("name");
                            long gatewayDeviceId = object.getLong("gatewayDeviceId");
                            long rootId = object.getLong("rootId");
                            // Starts from the server's value; the deviceFinds loop below may
                            // change it using the same OFFLINE to LOCAL_ONLINE, otherwise
                            // BOTH_ONLINE rule as the home listing.
                            long status = object.getLong("status");
                            if (ACConstant.deviceFinds != null && ACConstant.deviceFinds.size() > 0) {
                                for (ACDeviceFind deviceFind : ACConstant.deviceFinds) {
                                    if (deviceFind.getPhysicalDeviceId().equals(physicalDeviceId)) {
                                        if (status == ACUserDevice.OFFLINE) status = ACUserDevice.LOCAL_ONLINE;
                                        else status = ACUserDevice.BOTH_ONLINE;
                                    }
                                }
                            }
                            ACUserDevice userDevice = new ACUserDevice(deviceId, owner, name, subDomainId, aesKey, physicalDeviceId, gatewayDeviceId, rootId);
                            // Narrowed to int for setStatus, as in listHomeDevicesWithStatus.
                            userDevice.setStatus((int) status);
                            devices.add(userDevice);
                        }
                        callback.success(devices);
                    }
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            };
            ACServiceClient client = new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), req, listener);
            client.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Lists the members of homeId. Each "users" entry yields an ACHomeUser with its ids, userType,
     * phone, email and nickName.
     */
    @Override
    public void listHomeUsers(long homeId, final PayloadCallback<List<ACHomeUser>> callback) {
        if (homeId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg("");
            req.setName("listHomeUsers");
            req.put("homeId", homeId);
            ACMsgListener listener = new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
                    } else {
                        List<ACObject> objects = resp.getList("users");
                        List<ACHomeUser> homeUsers = new ArrayList<ACHomeUser>();
                        for (ACObject object : objects) {
                            long userId = object.getLong("userId");
                            long homeId = object.getLong("homeId");
                            // userType is kept as the raw long from the reply; its values are not
                            // interpreted here.
                            long userType = object.getLong("userType");
                            String phone = object.getString("phone");
                            String email = object.getString("email");
                            String nickName = object.getString("nickName");
                            // The constructor order is userId, homeId, userType, phone, email,
                            // nickName; homeId comes from the entry, not from the argument it
                            // shadows.
                            homeUsers.add(new ACHomeUser(userId, homeId, userType, phone, email, nickName));
                        }
                        callback.success(homeUsers);
                    }
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            };
            ACServiceClient client = new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), req, listener);
            client.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Renames a home. An empty new name is rejected locally, and success carries no data, so a
     * caller that wants the stored name has to list homes again.
     */
    @Override
    public void changeHomeName(long homeId, String name, final VoidCallback callback) {
        if (homeId <= 0 || name.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg("");
            req.setName("changeHomeName");
            req.put("homeId", homeId);
            req.put("name", name);
            ACMsgListener listener = new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
                    } else {
                        callback.success();
                    }
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            };
            ACServiceClient client = new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), req, listener);
            client.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Renames a room within its home. All three inputs are checked before login, and a failure of
     * any one gives the same INVALID_PARAMETERS error.
     */
    @Override
    public void changeRoomName(long homeId, long roomId, String name, final VoidCallback callback) {
        if (homeId <= 0 || roomId <= 0 || name.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg("");
            req.setName("changeRoomName");
            req.put("homeId", homeId);
            req.put("roomId", roomId);
            req.put("name", name);
            ACMsgListener listener = new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
                    } else {
                        // As with the other update calls, success is signalled with no payload;
                        // the new name is not read back from the reply.
                        callback.success();
                    }
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            };
            ACServiceClient client = new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), req, listener);
            client.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
