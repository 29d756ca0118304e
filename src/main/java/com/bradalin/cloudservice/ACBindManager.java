/*
 * Implements ACBindMgr by turning each call into a named ACMsg request for the zc-bind service.
 * The request is sent as an ACServiceClient task on the AsyncTask thread pool, and the reply
 * becomes the result handed to the caller's callback. Most request methods first check their
 * arguments and the login state, and report failures through callback.error before any network
 * work. The device list methods cache each bound device in preferences under index-based keys,
 * which sendToLocalDevice later reads to find the physicalDeviceId and key. sendToDeviceWithOption
 * routes a control message to the cloud, the local network, or a registered test stub.
 */
package com.bradalin.cloudservice;

import android.os.AsyncTask;

import com.bradalin.common.ACConfiguration;
import com.bradalin.common.ACConstant;
import com.bradalin.service.ACBindMgr;
import com.bradalin.service.ACDeviceBind;
import com.bradalin.service.ACDeviceFind;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACDeviceSecurityMode;
import com.bradalin.service.ACDeviceStub;
import com.bradalin.service.ACDeviceUser;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;
import com.bradalin.service.ACUserDevice;
import com.bradalin.utils.ACUtils;
import com.bradalin.utils.PreferencesUtils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * zc-bind 서비스를 통해 장비 바인딩, 공유, 게이트웨이 및 장비 제어 기능을 제공한다.
 */
public class ACBindManager implements ACBindMgr {

    /**
     * Control stubs keyed by subDomain. The map is static, so every ACBindManager instance shares
     * it. addDeviceStub fills it, and the two sendToDeviceWithOption overloads read it only when
     * the configured mode is AC.TEST_MODE. A later stub for the same subDomain replaces the
     * earlier one.
     */
    private static HashMap<String, ACDeviceStub> deviceStubs;

    static {
        // Created once at class load, before any instance method can run, so addDeviceStub can put
        // into it without its own null check.
        deviceStubs = new HashMap<String, ACDeviceStub>();
    }

    /**
     * 현재 사용자가 바인딩한 장비 목록을 조회하고 로컬 캐시에 저장한다.
     * 콜백은 List<ACUserDevice>를 받는다.
     *
     * @param callback
     */
    @Override
    public void listDevices(final PayloadCallback<List<ACUserDevice>> callback) {
        // Login is checked before the request is built. On failure the callback's error runs
        // synchronously on the calling thread and no request is sent. Most request methods below
        // repeat this pattern, but sendToDevice does not and relies on its callers to check first.
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }

        ACMsg msg = ACMsg.getACMsg("");
        msg.setName("listDevices");
        // A false status asks zc-bind for the list without online state. listDevicesWithStatus
        // sends the same operation with true and reads a per-device status field.
        msg.put("status", false);
        // The request runs as an AsyncTask on THREAD_POOL_EXECUTOR, so several requests can be in
        // flight at once and the caller is not blocked. The listener's finish receives the service
        // reply, and its error receives a failure raised by ACServiceClient itself. Every request
        // in this class uses zc-bind and 1 as the first two arguments.
        new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), msg, new ACMsgListener() {
            @Override
            public void finish(ACMsg msg) {
                // A reply can arrive and still carry an error; its code and error string become
                // the ACException. Nothing is written to preferences on this path, so a previously
                // cached device list stays as it was.
                if (msg.isErr()) {
                    callback.error(new ACException(msg.getErrCode(), msg.getString("error")));
                } else {
                    List<ACObject> deviceObjects = msg.getList("devices");
                    List<ACUserDevice> devices = new ArrayList<ACUserDevice>();
                    int deviceNum = deviceObjects.size();
                    // The count is written before the entries, and every later cache reader loops
                    // up to this number. If an earlier list was longer, its entries beyond the new
                    // count stay stored but are no longer read.
                    PreferencesUtils.putInt(AC.context, "ablecloud_privatedevices_num", deviceNum);
                    for (int i = 0; i < deviceNum; i++) {
                        ACObject deviceObject = deviceObjects.get(i);
                        String aesKey = deviceObject.getString("aesKey");
                        long deviceId = deviceObject.getLong("deviceId");
                        long owner = deviceObject.getLong("owner");
                        String physicalDeviceId = deviceObject.getString("physicalDeviceId");
                        long subDomainId = deviceObject.getLong("subDomainId");
                        String name = deviceObject.getString("name");
                        long gatewayDeviceId = deviceObject.getLong("gatewayDeviceId");
                        long rootId = deviceObject.getLong("rootId");
                        // Cache keys embed the list index. For example, the third device (i = 2)
                        // stores its ID under ablecloud_privatedevice2_deviceId and its key under
                        // ablecloud_privatedevice2_aesKey. Indices follow the server's list order,
                        // so the same device can land in a different slot after a refresh.
                        PreferencesUtils.putString(AC.context, "ablecloud_privatedevice" + i + "_aesKey", aesKey);
                        PreferencesUtils.putLong(AC.context, "ablecloud_privatedevice" + i + "_deviceId", deviceId);
                        PreferencesUtils.putLong(AC.context, "ablecloud_privatedevice" + i + "_owner", owner);
                        PreferencesUtils.putString(AC.context, "ablecloud_privatedevice" + i + "_physicalDeviceId", physicalDeviceId);
                        PreferencesUtils.putLong(AC.context, "ablecloud_privatedevice" + i + "_subDomainId", subDomainId);
                        PreferencesUtils.putString(AC.context, "ablecloud_privatedevice" + i + "_deviceName", name);
                        PreferencesUtils.putLong(AC.context, "ablecloud_privatedevice" + i + "_gatewayDeviceId", gatewayDeviceId);
                        PreferencesUtils.putLong(AC.context, "ablecloud_privatedevice" + i + "_rootId", rootId);
                        // setStatus is not called here. listDevicesWithStatus is the variant that
                        // fills in an online status for each device.
                        devices.add(new ACUserDevice(deviceId, owner, name, subDomainId, aesKey, physicalDeviceId, gatewayDeviceId, rootId));
                    }
                    callback.success(devices);
                }
            }

            @Override
            public void error(ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 온라인 상태를 포함한 장비 목록을 조회한다. 서버 요청이 실패하면 캐시에서 읽는다.
     * 콜백은 List<ACUserDevice>를 받는다.
     *
     * @param callback
     */
    @Override
    public void listDevicesWithStatus(final PayloadCallback<List<ACUserDevice>> callback) {
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }

        ACMsg msg = ACMsg.getACMsg("");
        msg.setName("listDevices");
        // true asks zc-bind to include a per-device status value, which is read below as the
        // starting value of isOnline.
        msg.put("status", true);
        new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), msg, new ACMsgListener() {
            @Override
            public void finish(ACMsg msg) {
                if (msg.isErr()) {
                    // Error codes from 3000 to 10000 inclusive are passed to the caller, and any
                    // other code falls back to the cache. For example, code 3001 reaches
                    // callback.error, while code 2000 or 10001 yields the cached list through
                    // success.
                    if (msg.getErrCode() >= 3000 && msg.getErrCode() <= 10000) {
                        callback.error(new ACException(msg.getErrCode(), msg.getString("error")));
                    } else {
                        // The cache fallback always reports success, even when nothing is cached.
                        // The caller then gets an empty list instead of an error.
                        listDevicesFromCacheWithStatus(callback);
                    }
                } else {
                    List<ACObject> deviceObjects = msg.getList("devices");
                    List<ACUserDevice> devices = new ArrayList<ACUserDevice>();
                    int deviceNum = deviceObjects.size();
                    // The cache layout is the same as in listDevices. The status value itself is
                    // not stored, so a later cache read cannot recover the cloud online state.
                    PreferencesUtils.putInt(AC.context, "ablecloud_privatedevices_num", deviceNum);
                    for (int i = 0; i < deviceNum; i++) {
                        ACObject deviceObject = deviceObjects.get(i);
                        String aesKey = deviceObject.getString("aesKey");
                        long deviceId = deviceObject.getLong("deviceId");
                        long owner = deviceObject.getLong("owner");
                        String physicalDeviceId = deviceObject.getString("physicalDeviceId");
                        long subDomainId = deviceObject.getLong("subDomainId");
                        String name = deviceObject.getString("name");
                        long gatewayDeviceId = deviceObject.getLong("gatewayDeviceId");
                        // Read as a long and later narrowed to an int for setStatus. It is
                        // compared against ACUserDevice.OFFLINE when the device is also found
                        // locally.
                        long isOnline = deviceObject.getLong("status");
                        long rootId = deviceObject.getLong("rootId");
                        PreferencesUtils.putString(AC.context, "ablecloud_privatedevice" + i + "_aesKey", aesKey);
                        PreferencesUtils.putLong(AC.context, "ablecloud_privatedevice" + i + "_deviceId", deviceId);
                        PreferencesUtils.putLong(AC.context, "ablecloud_privatedevice" + i + "_owner", owner);
                        PreferencesUtils.putString(AC.context, "ablecloud_privatedevice" + i + "_physicalDeviceId", physicalDeviceId);
                        PreferencesUtils.putLong(AC.context, "ablecloud_privatedevice" + i + "_subDomainId", subDomainId);
                        PreferencesUtils.putString(AC.context, "ablecloud_privatedevice" + i + "_deviceName", name);
                        PreferencesUtils.putLong(AC.context, "ablecloud_privatedevice" + i + "_gatewayDeviceId", gatewayDeviceId);
                        PreferencesUtils.putLong(AC.context, "ablecloud_privatedevice" + i + "_rootId", rootId);
                        // Local discovery results in the shared ACConstant.deviceFinds list adjust
                        // the cloud status. If that list is null or empty, the server's value is
                        // used unchanged.
                        if (ACConstant.deviceFinds != null && ACConstant.deviceFinds.size() > 0) {
                            for (ACDeviceFind device : ACConstant.deviceFinds) {
                                // Matching is by physicalDeviceId, and the loop does not stop at a
                                // match, so every discovered entry is compared against this
                                // device.
                                if (device.getPhysicalDeviceId().equals(physicalDeviceId)) {
                                    // 로컬에서 발견된 장비: 클라우드 오프라인이면 2, 그 외에는 3
                                    isOnline = isOnline == ACUserDevice.OFFLINE ? ACUserDevice.LOCAL_ONLINE : ACUserDevice.BOTH_ONLINE;
                                }
                            }
                        }
                        ACUserDevice device = new ACUserDevice(deviceId, owner, name, subDomainId, aesKey, physicalDeviceId, gatewayDeviceId, rootId);
                        // The cast keeps the low 32 bits of the long status, because setStatus
                        // takes an int.
                        device.setStatus((int) isOnline);
                        devices.add(device);
                    }
                    callback.success(devices);
                }
            }

            @Override
            public void error(ACException e) {
                // A failure raised by ACServiceClient itself, unlike a server error reply, always
                // falls back to the cache whatever its code is.
                listDevicesFromCacheWithStatus(callback);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 서버를 사용할 수 없을 때 캐시에서 바인딩 장비 목록을 읽는다.
     * 콜백은 List<ACUserDevice>를 받는다.
     *
     * @param callback
     */
    public void listDevicesFromCacheWithStatus(final PayloadCallback<List<ACUserDevice>> callback) {
        List<ACUserDevice> devices = new ArrayList<ACUserDevice>();
        // The loop bound is read again from preferences on every pass and defaults to 0. With
        // nothing cached the loop is skipped, and success receives an empty list.
        for (int i = 0; i < PreferencesUtils.getInt(AC.context, "ablecloud_privatedevices_num", 0); i++) {
            // Missing long fields default to 0L. Each slot is rebuilt from the same keys that
            // listDevices and listDevicesWithStatus write.
            long deviceId = PreferencesUtils.getLong(AC.context, "ablecloud_privatedevice" + i + "_deviceId", 0L);
            long owner = PreferencesUtils.getLong(AC.context, "ablecloud_privatedevice" + i + "_owner", 0L);
            String name = PreferencesUtils.getString(AC.context, "ablecloud_privatedevice" + i + "_deviceName");
            long subDomainId = PreferencesUtils.getLong(AC.context, "ablecloud_privatedevice" + i + "_subDomainId", 0L);
            String aesKey = PreferencesUtils.getString(AC.context, "ablecloud_privatedevice" + i + "_aesKey");
            String physicalDeviceId = PreferencesUtils.getString(AC.context, "ablecloud_privatedevice" + i + "_physicalDeviceId");
            long gatewayDeviceId = PreferencesUtils.getLong(AC.context, "ablecloud_privatedevice" + i + "_gatewayDeviceId", 0L);
            long rootId = PreferencesUtils.getLong(AC.context, "ablecloud_privatedevice" + i + "_rootId", 0L);
            // Cached entries hold no cloud status, so only the local discovery list can set a
            // status here.
            ACUserDevice device = new ACUserDevice(deviceId, owner, name, subDomainId, aesKey, physicalDeviceId, gatewayDeviceId, rootId);
            if (ACConstant.deviceFinds != null && ACConstant.deviceFinds.size() > 0) {
                for (ACDeviceFind findDevice : ACConstant.deviceFinds) {
                    if (physicalDeviceId.equals(findDevice.getPhysicalDeviceId())) {
                        // A device that appears in the discovery list is marked LOCAL_ONLINE.
                        // BOTH_ONLINE is never produced on this path, because the cloud state is
                        // not known from the cache.
                        device.setStatus(ACUserDevice.LOCAL_ONLINE);
                    }
                }
            }
            devices.add(device);
        }
        // Runs synchronously on the calling thread. When reached from listDevicesWithStatus, that
        // is the thread running the listener callback.
        callback.success(devices);
    }

    /**
     * 지정된 장비가 현재 단말기와 같은 local network에서 발견되었는지 되돌려준다.
     *
     * @param physicalDeviceId
     * @return 발견되었으면 true
     */
    @Override
    public boolean isDeviceLocalOnline(String physicalDeviceId) {
        boolean isLocalOnline = false;
        // Only the discovery list is consulted, not the cloud or the preferences cache. An empty
        // ID, or a null or empty discovery list, gives false without scanning, and the break ends
        // the scan at the first match.
        if ((physicalDeviceId.length() > 0) && (ACConstant.deviceFinds != null) && (ACConstant.deviceFinds.size() > 0)) {
            for (ACDeviceFind device : ACConstant.deviceFinds) {
                if ((device.getPhysicalDeviceId()).equals(physicalDeviceId)) {
                    isLocalOnline = true;
                    break;
                }
            }
        }
        return isLocalOnline;
    }

    /**
     * 장비에 바인딩된 사용자 목록을 되돌려준다.
     * 콜백은 List<ACDeviceUser>를 받는다.
     *
     * @param deviceId
     * @param callback
     */
    @Override
    public void listUsers(String subDomain, long deviceId, final PayloadCallback<List<ACDeviceUser>> callback) {
        // A deviceId of 0 or less is rejected before the login check, so an invalid argument is
        // reported even when the user is logged out. The later methods use the same order.
        if (deviceId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg msg = ACMsg.getACMsg(subDomain);
        msg.setName("listUsers");
        msg.put("deviceId", deviceId);
        new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), msg, new ACMsgListener() {
            @Override
            public void finish(ACMsg msg) {
                if (msg.isErr()) {
                    callback.error(new ACException(msg.getErrCode(), msg.getString("error")));
                } else {
                    // Each entry in the reply's users list becomes one ACDeviceUser. userType is
                    // kept as the raw long from the reply.
                    List<ACObject> userObjects = msg.getList("users");
                    List<ACDeviceUser> users = new ArrayList<ACDeviceUser>();
                    for (ACObject obj : userObjects) {
                        long userId = obj.getLong("userId");
                        long deviceId = obj.getLong("deviceId");
                        long userType = obj.getLong("userType");
                        String phone = obj.getString("phone");
                        String email = obj.getString("email");
                        String nickName = obj.getString("nickName");
                        ACDeviceUser user = new ACDeviceUser(userId, deviceId, userType, phone, email, nickName);
                        users.add(user);
                    }
                    callback.success(users);
                }
            }

            @Override
            public void error(ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * 현재 사용자와 장비를 바인딩한다.
     * 콜백은 바인딩된 장비를 받는다.
     *
     * @param physicalDeviceId
     * @param name
     * @param callback
     */
    @Override
    public void bindDevice(String subDomain, String physicalDeviceId, final String name, final PayloadCallback<ACUserDevice> callback) {
        // An empty physicalDeviceId is rejected before the login check. name is not validated,
        // because it is optional.
        if (physicalDeviceId.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }

        ACMsg msg = ACMsg.getACMsg(subDomain);
        msg.setName("bindDevice");
        msg.put("physicalDeviceId", physicalDeviceId);
        // When name is null, the name field is left out of the request entirely.
        if (name != null) {
            msg.put("name", name);
        }
        new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), msg, new ACMsgListener() {
            @Override
            public void finish(ACMsg msg) {
                if (msg.isErr()) {
                    callback.error(new ACException(msg.getErrCode(), msg.getString("error")));
                } else {
                    // A successful reply without a device object still counts as success. It
                    // yields an ACUserDevice built with the no-argument constructor.
                    ACObject deviceObject = msg.get("device");
                    if (deviceObject == null) {
                        callback.success(new ACUserDevice());
                    } else {
                        long deviceId = deviceObject.getLong("deviceId");
                        long owner = deviceObject.getLong("owner");
                        String name = deviceObject.getString("name");
                        long subDomainId = deviceObject.getLong("subDomainId");
                        String aesKey = deviceObject.getString("aesKey");
                        String physicalDeviceId = deviceObject.getString("physicalDeviceId");
                        long gatewayDeviceId = deviceObject.getLong("gatewayDeviceId");
                        long rootId = deviceObject.getLong("rootId");
                        // The caller receives the bound device before local discovery is started,
                        // so its success handler cannot rely on that discovery having run.
                        callback.success(new ACUserDevice(deviceId, owner, name, subDomainId, aesKey, physicalDeviceId, gatewayDeviceId, rootId));
                        // Starts AC.findLocalDevice with 1500 as its first argument and ignores
                        // the outcome. Both callback bodies are empty, so discovery errors reach
                        // no one.
                        AC.findLocalDevice(1500, new PayloadCallback<List<ACDeviceFind>>() {
                            @Override
                            public void success(List<ACDeviceFind> deviceFinds) {
                            }

                            @Override
                            public void error(ACException e) {
                            }
                        });
                    }

                }
            }

            @Override
            public void error(ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 공유 코드로 장비를 바인딩한다.
     *
     * @param shareCode getShareCode로 얻은 공유 코드.
     * @param callback
     */
    @Override
    public void bindDeviceWithShareCode(final String shareCode, final PayloadCallback<ACUserDevice> callback) {
        // The argument test comes before the login test, as elsewhere, so an empty share code is
        // reported even when the user is logged out.
        if (shareCode.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }

        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }

        // The request carries only the share code. No subDomain or device ID is passed in, so the
        // code alone identifies what to bind.
        ACMsg msg = ACMsg.getACMsg("");
        msg.setName("bindDeviceWithShareCode");
        msg.put("shareCode", shareCode);
        new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), msg, new ACMsgListener() {
            @Override
            public void finish(ACMsg msg) {
                if (msg.isErr()) {
                    callback.error(new ACException(msg.getErrCode(), msg.getString("error")));
                } else {
                    // Reply handling matches bindDevice: an empty ACUserDevice when there is no
                    // device object, otherwise the parsed device followed by a discovery run whose
                    // outcome is ignored.
                    ACObject deviceObject = msg.get("device");
                    if (deviceObject == null) {
                        callback.success(new ACUserDevice());
                    } else {
                        long deviceId = deviceObject.getLong("deviceId");
                        long owner = deviceObject.getLong("owner");
                        String name = deviceObject.getString("name");
                        long subDomainId = deviceObject.getLong("subDomainId");
                        String aesKey = deviceObject.getString("aesKey");
                        String physicalDeviceId = deviceObject.getString("physicalDeviceId");
                        long gatewayDeviceId = deviceObject.getLong("gatewayDeviceId");
                        long rootId = deviceObject.getLong("rootId");
                        callback.success(new ACUserDevice(deviceId, owner, name, subDomainId, aesKey, physicalDeviceId, gatewayDeviceId, rootId));
                        AC.findLocalDevice(1500, new PayloadCallback<List<ACDeviceFind>>() {
                            @Override
                            public void success(List<ACDeviceFind> deviceFinds) {
                            }

                            @Override
                            public void error(ACException e) {
                            }
                        });
                    }
                }
            }

            @Override
            public void error(ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 현재 사용자와 장비의 바인딩을 해제한다.
     *
     * @param deviceId
     * @param callback
     */
    @Override
    public void unbindDevice(String subDomain, final long deviceId, final VoidCallback callback) {
        if (deviceId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }

        // Unbinding does not touch the preferences cache. This device's entry stays there until
        // listDevices or listDevicesWithStatus rewrites the cache.
        ACMsg msg = ACMsg.getACMsg(subDomain);
        msg.setName("unbindDevice");
        msg.put("deviceId", deviceId);
        new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), msg, new ACMsgListener() {
            @Override
            public void finish(ACMsg msg) {
                if (msg.isErr()) {
                    callback.error(new ACException(msg.getErrCode(), msg.getString("error")));
                } else {
                    // VoidCallback success carries no payload, and the reply body is not read.
                    callback.success();
                }
            }

            @Override
            public void error(ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 지정한 계정의 사용자와 장비를 바인딩한다.
     *
     * @param deviceId
     * @param account  account
     * @param callback
     */
    @Override
    public void bindDeviceWithUser(String subDomain, long deviceId, String account, final VoidCallback callback) {
        // Requires both a positive deviceId and a non-empty account. The account string is sent
        // exactly as given, with no format check.
        if (deviceId <= 0 || account.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg msg = ACMsg.getACMsg(subDomain);
        msg.setName("bindDeviceWithUser");
        msg.put("deviceId", deviceId);
        msg.put("account", account);
        new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), msg, new ACMsgListener() {
            @Override
            public void finish(ACMsg msg) {
                if (msg.isErr()) {
                    callback.error(new ACException(msg.getErrCode(), msg.getString("error")));
                } else {
                    callback.success();
                }
            }

            @Override
            public void error(ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 지정한 사용자와 장비의 바인딩을 해제한다.
     *
     * @param userId
     * @param deviceId
     * @param callback
     */
    @Override
    public void unbindDeviceWithUser(String subDomain, long userId, final long deviceId, final VoidCallback callback) {
        // userId names the user to remove and must be positive, like deviceId. Either value at
        // zero or below gives INVALID_PARAMETERS.
        if (deviceId <= 0 || userId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg msg = ACMsg.getACMsg(subDomain);
        msg.setName("unbindDeviceWithUser");
        msg.put("deviceId", deviceId);
        msg.put("userId", userId);
        new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), msg, new ACMsgListener() {
            @Override
            public void finish(ACMsg msg) {
                if (msg.isErr()) {
                    callback.error(new ACException(msg.getErrCode(), msg.getString("error")));
                } else {
                    callback.success();
                }
            }

            @Override
            public void error(ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 장비 공유 코드를 받는다.
     *
     * @param deviceId
     * @param callback
     */
    @Override
    public void getShareCode(String subDomain, long deviceId, final PayloadCallback<String> callback) {
        // Delegates with a timeout of 0, which the overload treats as "no timeout" and so leaves
        // out of the request.
        getShareCode(subDomain, deviceId, 0, callback);
    }

    /**
     * 유효 시간을 지정하여 장비 공유 코드를 받는다.
     *
     * @param deviceId
     * @param timeout  유효한 시간, 0 이하이면 전송하지 않는다
     * @param callback
     */
    @Override
    public void getShareCode(String subDomain, long deviceId, int timeout, final PayloadCallback<String> callback) {
        if (deviceId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg msg = ACMsg.getACMsg(subDomain);
        msg.setName("getShareCode");
        msg.put("deviceId", deviceId);
        // Only positive values are sent. For example, 600 adds a timeout field of 600, while 0 or
        // -1 omits the field entirely.
        if (timeout > 0) {
            msg.put("timeout", timeout);
        }
        new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), msg, new ACMsgListener() {
            @Override
            public void finish(ACMsg msg) {
                if (msg.isErr()) {
                    callback.error(new ACException(msg.getErrCode(), msg.getString("error")));
                } else {
                    // The share code is passed on as the raw string. bindDeviceWithShareCode
                    // accepts that same string as its input.
                    String shareCode = msg.getString("shareCode");
                    callback.success(shareCode);

                }
            }

            @Override
            public void error(ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 장비의 소유자를 지정한 사용자로 변경한다.
     *
     * @param deviceId
     * @param userId   새 소유자의 사용자 ID
     * @param callback
     */
    @Override
    public void changeOwner(String subDomain, long deviceId, long userId, final VoidCallback callback) {
        // Both IDs must be positive. The request sends deviceId and the new owner's userId, and
        // the reply carries nothing that is read.
        if (deviceId <= 0 || userId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg msg = ACMsg.getACMsg(subDomain);
        msg.setName("changeOwner");
        msg.put("deviceId", deviceId);
        msg.put("userId", userId);
        new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), msg, new ACMsgListener() {
            @Override
            public void finish(ACMsg msg) {
                if (msg.isErr()) {
                    callback.error(new ACException(msg.getErrCode(), msg.getString("error")));
                } else {
                    callback.success();
                }
            }

            @Override
            public void error(ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * deviceId에 해당하는 장비의 물리 장비를 교체한다.
     *
     * @param physicalDeviceId
     * @param deviceId
     * @param callback
     */
    @Override
    public void changeDevice(String subDomain, String physicalDeviceId, long deviceId, VoidCallback callback) {
        // Requires a non-empty physicalDeviceId and a positive deviceId. The request pairs the
        // existing deviceId with the new physical ID.
        if (physicalDeviceId.length() <= 0 || deviceId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        // The cached physicalDeviceId for this deviceId is not updated here. sendToLocalDevice
        // keeps resolving the old physical ID from preferences until the device list is fetched
        // again.
        ACMsg msg = ACMsg.getACMsg(subDomain);
        msg.setName("changeDevice");
        msg.put("physicalDeviceId", physicalDeviceId);
        msg.put("deviceId", deviceId);
        new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), msg, new ACMsgListener() {
            @Override
            public void finish(ACMsg msg) {
                if (msg.isErr()) {
                    callback.error(new ACException(msg.getErrCode(), msg.getString("error")));
                } else {
                    callback.success();
                }
            }

            @Override
            public void error(ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 장비 이름을 변경한다.
     *
     * @param deviceId
     * @param name
     * @param callback
     */
    @Override
    public void changeName(String subDomain, long deviceId, String name, final VoidCallback callback) {
        // An empty name is rejected, as is a deviceId of 0 or less.
        if (deviceId <= 0 || name.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;

        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }

        ACMsg msg = ACMsg.getACMsg(subDomain);
        // The service operation is modifyDevice, and only the name field is sent. The cached
        // _deviceName entry keeps its old value until the next list refresh.
        msg.setName("modifyDevice");
        msg.put("deviceId", deviceId);
        msg.put("name", name);
        new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), msg, new ACMsgListener() {
            @Override
            public void finish(ACMsg msg) {
                if (msg.isErr()) {
                    callback.error(new ACException(msg.getErrCode(), msg.getString("error")));
                } else {
                    callback.success();
                }
            }

            @Override
            public void error(ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 장비의 클라우드 온라인 상태를 되돌려준다.
     *
     * @param deviceId         deviceId와 physicalDeviceId 중 하나는 반드시 필요하다.
     * @param physicalDeviceId
     */
    @Override
    public void isDeviceOnline(String subDomain, long deviceId, String physicalDeviceId, final PayloadCallback<Boolean> callback) {
        // Rejected only when both identifiers are missing. deviceId 0 with an empty
        // physicalDeviceId fails, but deviceId 0 with a non-empty physical ID goes ahead, and so
        // does deviceId 5 with an empty one.
        if (deviceId <= 0 && physicalDeviceId.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }

        ACMsg msg = ACMsg.getACMsg(subDomain);
        msg.setName("isDeviceOnline");
        // Each identifier is added only when it is usable, so the request carries one or both of
        // them.
        if (deviceId > 0) {
            msg.put("deviceId", deviceId);
        }
        if (physicalDeviceId.length() > 0) {
            msg.put("physicalDeviceId", physicalDeviceId);
        }
        new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), msg, new ACMsgListener() {
            @Override
            public void finish(ACMsg msg) {
                if (msg.isErr()) {
                    callback.error(new ACException(msg.getErrCode(), msg.getString("error")));
                } else {
                    // online reflects the server's answer alone. Unlike listDevicesWithStatus, the
                    // local discovery list is not consulted.
                    boolean isOnline = msg.getBoolean("online");
                    callback.success(isOnline);
                }
            }

            @Override
            public void error(ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 장비가 이미 바인딩되어 있는지 되돌려준다.
     *
     * @param physicalDeviceId
     */
    @Override
    public void isDeviceBound(String subDomain, String physicalDeviceId, final PayloadCallback<Boolean> callback) {
        // Unlike most methods here, subDomain must also be non-empty, in addition to
        // physicalDeviceId.
        if (subDomain.length() <= 0 || physicalDeviceId.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }

        ACMsg msg = ACMsg.getACMsg(subDomain);
        msg.setName("isDeviceBound");
        msg.put("physicalDeviceId", physicalDeviceId);
        new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), msg, new ACMsgListener() {
            @Override
            public void finish(ACMsg msg) {
                if (msg.isErr()) {
                    callback.error(new ACException(msg.getErrCode(), msg.getString("error")));
                } else {
                    // The bound flag is read as a boolean and passed on unchanged.
                    boolean isBind = msg.getBoolean("bound");
                    callback.success(isBind);
                }
            }

            @Override
            public void error(ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 장비의 aesKey를 재발급하고 캐시된 값을 갱신한다.
     *
     * @param deviceId
     */
    @Override
    public void resetDeviceToken(String subDomain, long deviceId, final VoidCallback callback) {
        // Requires a non-empty subDomain and a positive deviceId. The operation sent to zc-bind is
        // updateAccessKey.
        if (subDomain.length() <= 0 || deviceId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }

        ACMsg msg = ACMsg.getACMsg(subDomain);
        msg.setName("updateAccessKey");
        msg.put("deviceId", deviceId);
        new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), msg, new ACMsgListener() {
            @Override
            public void finish(ACMsg msg) {
                if (msg.isErr()) {
                    callback.error(new ACException(msg.getErrCode(), msg.getString("error")));
                } else {
                    // The deviceId used to find cache slots is taken from the reply, not from the
                    // method's argument.
                    long deviceId = msg.getLong("deviceId");
                    String aesKey = msg.getString("aesKey");
                    // Every cached slot whose deviceId matches gets the new aesKey, and the loop
                    // bound is read again on each pass. If the device is not cached, or no count
                    // was ever written, nothing is stored and success is still reported.
                    for (int i = 0; i < PreferencesUtils.getInt(AC.context, "ablecloud_privatedevices_num", 0); i++) {
                        long storedDeviceId = PreferencesUtils.getLong(AC.context, "ablecloud_privatedevice" + i + "_deviceId", 0L);
                        if (deviceId == storedDeviceId) {
                            PreferencesUtils.putString(AC.context, "ablecloud_privatedevice" + i + "_aesKey", aesKey);
                        }
                    }
                    callback.success();
                }
            }

            @Override
            public void error(ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    @Override
    public void bindGateway(String subDomain, String physicalDeviceId, final String name, final PayloadCallback<ACUserDevice> callback) {
        // Same checks as bindDevice. Unlike bindDevice, name is put into the request even when it
        // is null, and the operation sent is bindGateway.
        if (physicalDeviceId.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }

        ACMsg msg = ACMsg.getACMsg(subDomain);
        msg.setName("bindGateway");
        msg.put("physicalDeviceId", physicalDeviceId);
        msg.put("name", name);
        new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), msg, new ACMsgListener() {
            @Override
            public void finish(ACMsg msg) {
                if (msg.isErr()) {
                    callback.error(new ACException(msg.getErrCode(), msg.getString("error")));
                } else {
                    ACObject deviceObject = msg.get("device");
                    // Same reply handling as bindDevice: an empty ACUserDevice when the reply has
                    // no device object, otherwise the parsed gateway followed by a discovery run
                    // whose result is discarded.
                    if (deviceObject == null) {
                        callback.success(new ACUserDevice());
                    } else {
                        long deviceId = deviceObject.getLong("deviceId");
                        long owner = deviceObject.getLong("owner");
                        String name = deviceObject.getString("name");
                        long subDomainId = deviceObject.getLong("subDomainId");
                        String aesKey = deviceObject.getString("aesKey");
                        String physicalDeviceId = deviceObject.getString("physicalDeviceId");
                        long gatewayDeviceId = deviceObject.getLong("gatewayDeviceId");
                        long rootId = deviceObject.getLong("rootId");
                        callback.success(new ACUserDevice(deviceId, owner, name, subDomainId, aesKey, physicalDeviceId, gatewayDeviceId, rootId));
                        AC.findLocalDevice(1500, new PayloadCallback<List<ACDeviceFind>>() {
                            @Override
                            public void success(List<ACDeviceFind> deviceFinds) {
                            }

                            @Override
                            public void error(ACException e) {
                            }
                        });
                    }

                }
            }

            @Override
            public void error(ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void unbindGateway(String subDomain, final long deviceId, final VoidCallback callback) {
        // Only deviceId is validated and sent. As with unbindDevice, the preferences cache is left
        // unchanged.
        if (deviceId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }

        ACMsg msg = ACMsg.getACMsg(subDomain);
        msg.setName("unbindGateway");
        msg.put("deviceId", deviceId);
        new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), msg, new ACMsgListener() {
            @Override
            public void finish(ACMsg msg) {
                if (msg.isErr()) {
                    callback.error(new ACException(msg.getErrCode(), msg.getString("error")));
                } else {
                    callback.success();
                }
            }

            @Override
            public void error(ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void addSubDevice(String subDomain, long gatewayDeviceId, String physicalDeviceId, final String name, final PayloadCallback<ACUserDevice> callback) {
        // Requires both the sub-device's physicalDeviceId and a positive gatewayDeviceId. name is
        // sent even when it is null.
        if ((physicalDeviceId.length() <= 0) || (gatewayDeviceId <= 0)) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }

        ACMsg msg = ACMsg.getACMsg(subDomain);
        msg.setName("addSubDevice");
        msg.put("gatewayDeviceId", gatewayDeviceId);
        msg.put("physicalDeviceId", physicalDeviceId);
        msg.put("name", name);
        new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), msg, new ACMsgListener() {
            @Override
            public void finish(ACMsg msg) {
                if (msg.isErr()) {
                    callback.error(new ACException(msg.getErrCode(), msg.getString("error")));
                } else {
                    ACObject deviceObject = msg.get("device");
                    if (deviceObject == null) {
                        callback.success(new ACUserDevice());
                    } else {
                        long deviceId = deviceObject.getLong("deviceId");
                        long owner = deviceObject.getLong("owner");
                        String name = deviceObject.getString("name");
                        long subDomainId = deviceObject.getLong("subDomainId");
                        String aesKey = deviceObject.getString("aesKey");
                        String physicalDeviceId = deviceObject.getString("physicalDeviceId");
                        // The returned gatewayDeviceId is read from the reply rather than copied
                        // from the method argument.
                        long gatewayDeviceId = deviceObject.getLong("gatewayDeviceId");
                        long rootId = deviceObject.getLong("rootId");
                        callback.success(new ACUserDevice(deviceId, owner, name, subDomainId, aesKey, physicalDeviceId, gatewayDeviceId, rootId));
                        AC.findLocalDevice(1500, new PayloadCallback<List<ACDeviceFind>>() {
                            @Override
                            public void success(List<ACDeviceFind> deviceFinds) {
                            }

                            @Override
                            public void error(ACException e) {
                            }
                        });
                    }

                }
            }

            @Override
            public void error(ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void deleteSubDevice(String subDomain, long deviceId, final VoidCallback callback) {
        // Only the sub-device's deviceId is validated and sent; no gatewayDeviceId is part of this
        // request.
        if (deviceId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }

        ACMsg msg = ACMsg.getACMsg(subDomain);
        msg.setName("deleteSubDevice");
        msg.put("deviceId", deviceId);
        new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), msg, new ACMsgListener() {
            @Override
            public void finish(ACMsg msg) {
                if (msg.isErr()) {
                    callback.error(new ACException(msg.getErrCode(), msg.getString("error")));
                } else {
                    callback.success();
                }
            }

            @Override
            public void error(ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void listGateways(String subDomain, final PayloadCallback<List<ACUserDevice>> callback) {
        // Only login is checked; subDomain is passed to getACMsg as given.
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg msg = ACMsg.getACMsg(subDomain);
        msg.setName("listGateways");
        new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), msg, new ACMsgListener() {
            @Override
            public void finish(ACMsg msg) {
                if (msg.isErr()) {
                    callback.error(new ACException(msg.getErrCode(), msg.getString("error")));
                } else {
                    // Gateway entries are parsed like listDevices entries but are neither written
                    // to preferences nor given a status. sendToLocalDevice can resolve a gateway
                    // by deviceId only if it also appears in the cached bound device list.
                    List<ACObject> deviceObjects = msg.getList("devices");
                    List<ACUserDevice> devices = new ArrayList<ACUserDevice>();
                    for (ACObject obj : deviceObjects) {
                        long deviceId = obj.getLong("deviceId");
                        long owner = obj.getLong("owner");
                        String name = obj.getString("name");
                        long subDomainId = obj.getLong("subDomainId");
                        String aesKey = obj.getString("aesKey");
                        String physicalDeviceId = obj.getString("physicalDeviceId");
                        long gatewayDeviceId = obj.getLong("gatewayDeviceId");
                        long rootId = obj.getLong("rootId");
                        devices.add(new ACUserDevice(deviceId, owner, name, subDomainId, aesKey, physicalDeviceId, gatewayDeviceId, rootId));
                    }
                    callback.success(devices);
                }
            }

            @Override
            public void error(ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void listSubDevices(String subDomain, long gatewayDeviceId, final PayloadCallback<List<ACUserDevice>> callback) {
        // gatewayDeviceId must be positive; it is the only field sent with listSubDevices.
        if (gatewayDeviceId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg msg = ACMsg.getACMsg(subDomain);
        msg.setName("listSubDevices");
        msg.put("gatewayDeviceId", gatewayDeviceId);
        new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), msg, new ACMsgListener() {
            @Override
            public void finish(ACMsg msg) {
                if (msg.isErr()) {
                    callback.error(new ACException(msg.getErrCode(), msg.getString("error")));
                } else {
                    // As in listGateways, the results are not cached and carry no status.
                    List<ACObject> deviceObjects = msg.getList("devices");
                    List<ACUserDevice> devices = new ArrayList<ACUserDevice>();
                    for (ACObject obj : deviceObjects) {
                        long deviceId = obj.getLong("deviceId");
                        long owner = obj.getLong("owner");
                        String name = obj.getString("name");
                        long subDomainId = obj.getLong("subDomainId");
                        String aesKey = obj.getString("aesKey");
                        String physicalDeviceId = obj.getString("physicalDeviceId");
                        long gatewayDeviceId = obj.getLong("gatewayDeviceId");
                        long rootId = obj.getLong("rootId");
                        devices.add(new ACUserDevice(deviceId, owner, name, subDomainId, aesKey, physicalDeviceId, gatewayDeviceId, rootId));
                    }
                    callback.success(devices);
                }
            }

            @Override
            public void error(ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    @Override
    public void listNewDevices(String subDomain, long gatewayDeviceId, final PayloadCallback<List<ACDeviceBind>> callback) {
        if (gatewayDeviceId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }

        ACMsg msg = ACMsg.getACMsg(subDomain);
        msg.setName("listNewDevices");
        msg.put("gatewayDeviceId", gatewayDeviceId);
        new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), msg, new ACMsgListener() {
            @Override
            public void finish(ACMsg msg) {
                if (msg.isErr()) {
                    callback.error(new ACException(msg.getErrCode(), msg.getString("error")));
                } else {
                    List<ACObject> deviceObjects = msg.getList("devices");
                    List<ACDeviceBind> devices = new ArrayList<ACDeviceBind>();
                    for (ACObject obj : deviceObjects) {
                        // subDomainId arrives here as a string, while other replies read it as a
                        // long, so it is parsed below. For example, "12" becomes 12L.
                        String subDomainId = obj.getString("subDomainId");
                        String physicalDeviceId = obj.getString("physicalDeviceId");
                        // A parse failure on any entry reports INTERNAL_ERROR with the exception
                        // message and returns. success is not called, and entries already parsed
                        // are dropped.
                        try {
                            devices.add(new ACDeviceBind(Long.parseLong(subDomainId), physicalDeviceId));
                        } catch (Exception e) {
                            callback.error(new ACException(ACException.INTERNAL_ERROR, e.getMessage()));
                            return;
                        }
                    }
                    callback.success(devices);
                }

            }

            @Override
            public void error(ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void openGatewayMatch(String subDomain, final long gatewayDeviceId, int time, final VoidCallback callback) {
        // Only gatewayDeviceId is checked. time is sent as given, including zero or negative
        // values.
        if (gatewayDeviceId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }

        ACMsg msg = ACMsg.getACMsg(subDomain);
        msg.setName("openGatewayMatch");
        msg.put("gatewayDeviceId", gatewayDeviceId);
        msg.put("time", time);
        new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), msg, new ACMsgListener() {
            @Override
            public void finish(ACMsg msg) {
                if (msg.isErr()) {
                    callback.error(new ACException(msg.getErrCode(), msg.getString("error")));
                } else {
                    callback.success();
                }
            }

            @Override
            public void error(ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void closeGatewayMatch(String subDomain, long gatewayDeviceId, final VoidCallback callback) {
        if (gatewayDeviceId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        // Takes only gatewayDeviceId. Unlike openGatewayMatch, no time value is sent.
        ACMsg msg = ACMsg.getACMsg(subDomain);
        msg.setName("closeGatewayMatch");
        msg.put("gatewayDeviceId", gatewayDeviceId);
        new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), msg, new ACMsgListener() {
            @Override
            public void finish(ACMsg msg) {
                if (msg.isErr()) {
                    callback.error(new ACException(msg.getErrCode(), msg.getString("error")));
                } else {
                    callback.success();
                }
            }

            @Override
            public void error(ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    @Override
    public void evictSubDevice(String subDomain, long gatewayDeviceId, String physicalDeviceId, final VoidCallback callback) {
        // Only gatewayDeviceId is validated. physicalDeviceId is put into the request as given,
        // whether empty or not.
        if (gatewayDeviceId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }

        ACMsg msg = ACMsg.getACMsg(subDomain);
        msg.setName("evictSubDevice");
        msg.put("gatewayDeviceId", gatewayDeviceId);
        msg.put("physicalDeviceId", physicalDeviceId);
        new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), msg, new ACMsgListener() {
            @Override
            public void finish(ACMsg msg) {
                if (msg.isErr()) {
                    callback.error(new ACException(msg.getErrCode(), msg.getString("error")));
                } else {
                    callback.success();
                }
            }

            @Override
            public void error(ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void setDeviceProfile(String subDomain, long deviceId, ACObject deviceProfile, final VoidCallback callback) {
        // Only deviceId and login are validated. deviceProfile is put into the request without a
        // null check.
        if (deviceId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg msg = ACMsg.getACMsg(subDomain);
        msg.setName("setDeviceProfile");
        msg.put("deviceId", deviceId);
        msg.put("deviceProfile", deviceProfile);
        new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), msg, new ACMsgListener() {
            @Override
            public void finish(ACMsg msg) {
                if (msg.isErr()) {
                    callback.error(new ACException(msg.getErrCode(), msg.getString("error")));
                } else {
                    callback.success();
                }
            }

            @Override
            public void error(ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void getDeviceProfile(String subDomain, long deviceId, final PayloadCallback<ACObject> callback) {
        if (deviceId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        } else if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg msg = ACMsg.getACMsg(subDomain);
        msg.setName("getDeviceProfile");
        msg.put("deviceId", deviceId);
        new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), msg, new ACMsgListener() {
            @Override
            public void finish(ACMsg msg) {
                if (msg.isErr()) {
                    callback.error(new ACException(msg.getErrCode(), msg.getString("error")));
                } else {
                    // The result is the reply's deviceProfile object, as returned by getACObject.
                    ACObject deviceProfile = msg.getACObject("deviceProfile");
                    callback.success(deviceProfile);
                }
            }

            @Override
            public void error(ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void addDeviceStub(String subDomain, ACDeviceStub stub) {
        // A null stub is ignored, so any existing stub for that subDomain stays in place. A
        // non-null stub replaces the previous one under the same key.
        if (stub != null) {
            deviceStubs.put(subDomain, stub);
        }
    }

    /**
     * 장비에 제어 메시지를 보낸다.
     * option 1: 로컬만, 2: 클라우드만, 4: 클라우드 먼저 보내고 실패하면 로컬,
     * 그 외: 로컬 먼저 보내고 실패하면 네트워크가 연결된 경우 클라우드.
     * 개발 모드에서 stub이 등록되어 있으면 stub이 응답한다.
     *
     * @param deviceId
     * @param msg
     * @param option
     * @param callback
     */
    @Override
    @Deprecated
    public void sendToDeviceWithOption(final String subDomain, final long deviceId, final ACDeviceMsg msg, final int option, final PayloadCallback<ACDeviceMsg> callback) {
        // msg must be non-null as well. Checking it first keeps both the stub path and the
        // transport paths from receiving a null message.
        if (deviceId <= 0 || msg == null) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }

        // On a failed login the error is reported and the else branch is skipped. This if/else
        // stands in for the early return used by the other methods.
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));

        } else {
            // In AC.TEST_MODE, a stub registered for this subDomain answers synchronously: it
            // fills a fresh ACDeviceMsg, which success returns without any network or local
            // traffic. Without a stub, the normal routing below runs even in test mode.
            if (ACConfiguration.getMode() == AC.TEST_MODE && deviceStubs != null) {
                ACDeviceStub stub = deviceStubs.get(subDomain);
                if (stub != null) {
                    ACDeviceMsg respMsg = new ACDeviceMsg();
                    stub.handleControlMsg(subDomain, msg, respMsg);
                    callback.success(respMsg);
                    return;
                }
            }

            // option selects the route. Any value other than ONLY_LOCAL, ONLY_CLOUD and
            // CLOUD_FIRST takes the final local-first branch.
            if (option == AC.ONLY_LOCAL) {
                // A null physicalDeviceId makes sendToLocalDevice resolve the physical ID from the
                // cached list by deviceId.
                sendToLocalDevice(deviceId, null, msg, AC.SEND_TO_LOCAL_DEVICE_DEFAULT_TIMEOUT, new PayloadCallback<ACDeviceMsg>() {
                    @Override
                    public void success(ACDeviceMsg deviceMsg) {
                        callback.success(deviceMsg);
                    }

                    @Override
                    public void error(ACException e) {
                        callback.error(e);
                    }
                });

            } else if (option == AC.ONLY_CLOUD) {
                // The physicalDeviceId is null, so sendToDevice leaves that field out and only
                // deviceId names the target in the cloud request.
                sendToDevice(subDomain, deviceId, null, msg, new PayloadCallback<ACDeviceMsg>() {
                    @Override
                    public void success(ACDeviceMsg deviceMsg) {
                        callback.success(deviceMsg);
                    }

                    @Override
                    public void error(ACException e) {
                        callback.error(e);
                    }
                });
            } else if (option == AC.CLOUD_FIRST) {
                sendToDevice(subDomain, deviceId, null, msg, new PayloadCallback<ACDeviceMsg>() {
                    @Override
                    public void success(ACDeviceMsg deviceMsg) {
                        callback.success(deviceMsg);
                    }

                    @Override
                    public void error(final ACException e) {
                        // A cloud failure triggers a local attempt. If the local attempt also
                        // fails, the caller receives the original cloud exception e, and the local
                        // exception ex is dropped.
                        sendToLocalDevice(deviceId, null, msg, AC.SEND_TO_LOCAL_DEVICE_DEFAULT_TIMEOUT, new PayloadCallback<ACDeviceMsg>() {
                            @Override
                            public void success(ACDeviceMsg deviceMsg) {
                                callback.success(deviceMsg);
                            }

                            @Override
                            public void error(ACException ex) {
                                callback.error(e);
                            }
                        });
                    }
                });
            } else {
                // Local first. On a local failure the cloud is tried only when ACUtils reports a
                // network connection, and the caller's callback is handed directly to
                // sendToDevice, so a cloud error replaces the local one. With no network
                // connection, the local error is reported.
                sendToLocalDevice(deviceId, null, msg, AC.SEND_TO_LOCAL_DEVICE_DEFAULT_TIMEOUT, new PayloadCallback<ACDeviceMsg>() {
                    @Override
                    public void success(ACDeviceMsg deviceMsg) {
                        callback.success(deviceMsg);
                    }

                    @Override
                    public void error(ACException e) {
                        if (ACUtils.isNetworkConnected()) {
                            sendToDevice(subDomain, deviceId, null, msg, callback);
                        } else {
                            callback.error(e);
                        }
                    }
                });
            }
        }
    }

    /**
     * Same routing as the deviceId overload, but the device is named by physicalDeviceId. deviceId
     * is passed as 0L, which makes sendToLocalDevice match cache entries by physical ID and keeps
     * deviceId out of the cloud request.
     */
    @Override
    public void sendToDeviceWithOption(final String subDomain, final String physicalDeviceId, final ACDeviceMsg msg, int option, final PayloadCallback<ACDeviceMsg> callback) {
        // An empty physicalDeviceId or a null msg is rejected before login is checked.
        if (physicalDeviceId.length() <= 0 || msg == null) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }

        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));

        } else {
            if (ACConfiguration.getMode() == AC.TEST_MODE && deviceStubs != null) {
                ACDeviceStub stub = deviceStubs.get(subDomain);
                if (stub != null) {
                    ACDeviceMsg respMsg = new ACDeviceMsg();
                    stub.handleControlMsg(subDomain, msg, respMsg);
                    callback.success(respMsg);
                    return;
                }
            }

            if (option == AC.ONLY_LOCAL) {
                // 0L as deviceId steers sendToLocalDevice to look up the cache by the given
                // physicalDeviceId.
                sendToLocalDevice(0L, physicalDeviceId, msg, AC.SEND_TO_LOCAL_DEVICE_DEFAULT_TIMEOUT, new PayloadCallback<ACDeviceMsg>() {
                    @Override
                    public void success(ACDeviceMsg deviceMsg) {
                        callback.success(deviceMsg);
                    }

                    @Override
                    public void error(ACException e) {
                        callback.error(e);
                    }
                });

            } else if (option == AC.ONLY_CLOUD) {
                sendToDevice(subDomain, 0L, physicalDeviceId, msg, new PayloadCallback<ACDeviceMsg>() {
                    @Override
                    public void success(ACDeviceMsg deviceMsg) {
                        callback.success(deviceMsg);
                    }

                    @Override
                    public void error(ACException e) {
                        callback.error(e);
                    }
                });
            } else if (option == AC.CLOUD_FIRST) {
                sendToDevice(subDomain, 0L, physicalDeviceId, msg, new PayloadCallback<ACDeviceMsg>() {
                    @Override
                    public void success(ACDeviceMsg deviceMsg) {
                        callback.success(deviceMsg);
                    }

                    @Override
                    public void error(final ACException e) {
                        sendToLocalDevice(0L, physicalDeviceId, msg, AC.SEND_TO_LOCAL_DEVICE_DEFAULT_TIMEOUT, new PayloadCallback<ACDeviceMsg>() {
                            @Override
                            public void success(ACDeviceMsg deviceMsg) {
                                callback.success(deviceMsg);
                            }

                            @Override
                            public void error(ACException ex) {
                                // As in the other overload, a failed local retry reports the cloud
                                // exception e rather than ex.
                                callback.error(e);
                            }
                        });
                    }
                });
            } else {
                sendToLocalDevice(0L, physicalDeviceId, msg, AC.SEND_TO_LOCAL_DEVICE_DEFAULT_TIMEOUT, new PayloadCallback<ACDeviceMsg>() {
                    @Override
                    public void success(ACDeviceMsg deviceMsg) {
                        callback.success(deviceMsg);
                    }

                    @Override
                    public void error(ACException e) {
                        if (ACUtils.isNetworkConnected()) {
                            sendToDevice(subDomain, 0L, physicalDeviceId, msg, callback);
                        } else {
                            callback.error(e);
                        }
                    }
                });
            }
        }
    }

    /**
     * 클라우드를 통해 장비에 메시지를 보낸다.
     *
     * @param deviceId
     * @param physicalDeviceId
     * @param msg
     * @param callback
     */
    public void sendToDevice(String subDomain, long deviceId, String physicalDeviceId, ACDeviceMsg msg, final PayloadCallback<ACDeviceMsg> callback) {
        // No login or argument check happens here; the sendToDeviceWithOption overloads perform
        // those checks first. subDomain goes both into getACMsg and into an explicit subDomain
        // field of the request.
        ACMsg para = ACMsg.getACMsg(subDomain);
        para.setName("sendToDevice");
        para.put("subDomain", subDomain);
        // Each identifier is added only when set, so a call with deviceId 0 and a null
        // physicalDeviceId sends neither.
        if (deviceId > 0) {
            para.put("deviceId", deviceId);
        }
        if ((physicalDeviceId != null) && (physicalDeviceId.length() > 0)) {
            para.put("physicalDeviceId", physicalDeviceId);
        }
        // The message code and the optional description travel as named fields, while the binary
        // content goes as the stream payload.
        para.put("messageCode", msg.getCode());
        if (msg.getDescription() != null) {
            para.put("description", msg.getDescription());
        }

        // Content bytes are wrapped in a ByteArrayInputStream with their exact length. Null
        // content sets a null stream with length 0 instead.
        byte[] contentBytes = msg.getContent();
        if (contentBytes != null) {
            para.setStreamPayload(new ByteArrayInputStream(contentBytes), contentBytes.length);
        } else {
            para.setStreamPayload(null, 0);
        }

        new ACServiceClient("zc-bind", 1, ACConfiguration.getRouterAddr(), para, new ACMsgListener() {
            @Override
            public void finish(ACMsg msg) {
                if (msg.isErr()) {
                    callback.error(new ACException(msg.getErrCode(), msg.getString("error")));
                } else {
                    try {
                        // The reply's code field is a string parsed to an int, so "102" becomes
                        // 102. The reply payload becomes the ACDeviceMsg content.
                        int code = Integer.parseInt(msg.getString("code"));
                        callback.success(new ACDeviceMsg(code, msg.getPayload()));
                    } catch (NumberFormatException e) {
                        // A missing or non-numeric code is reported as INTERNAL_ERROR with the
                        // exception text, and success is not called.
                        callback.error(new ACException(ACException.INTERNAL_ERROR, e.toString()));
                    }
                }
            }

            @Override
            public void error(ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends a message directly to a device on the local network. The message's security mode
     * decides how the physicalDeviceId and key are resolved. The device's IP is then taken from
     * the discovery list, and everything is passed to ACDeviceLocalManager.controlDevice. Wi-Fi
     * must be connected before any lookup is tried.
     */
    public void sendToLocalDevice(long deviceId, String physicalDeviceId, ACDeviceMsg deviceMsg, int timeout, final PayloadCallback<ACDeviceMsg> callback) {
        if (!ACUtils.isWifiConnected()) {
            callback.error(new ACException(ACException.NO_WIFI_CONNECTED, "no wifi connected"));
            return;
        }
        String aesKey = null;
        // 동적 암호화: 캐시된 바인딩 목록에서 aesKey를 찾는다
        if (deviceMsg.getSecurityMode() == ACDeviceSecurityMode.DYNAMIC_ENCRYPTED) {
            // -1 is the default, meaning the count was never cached, and it yields a hint to list
            // devices first. A stored 0 runs no loop instead and ends in the not-bound error
            // below.
            int deviceNum = PreferencesUtils.getInt(AC.context, "ablecloud_privatedevices_num", -1);
            if (deviceNum == -1) {
                callback.error(new ACException(ACException.INTERNAL_ERROR, "please call listDevice or listDevicesWithStatus first"));
                return;
            }
            for (int i = 0; i < deviceNum; i++) {
                // With a positive deviceId, the cache is searched by ID and the physicalDeviceId
                // argument is replaced by the cached value. Otherwise the physicalDeviceId
                // argument is the search key and must be non-null, because equals is called on it.
                if (deviceId > 0) {
                    if (deviceId == PreferencesUtils.getLong(AC.context, "ablecloud_privatedevice" + i + "_deviceId")) {
                        physicalDeviceId = PreferencesUtils.getString(AC.context, "ablecloud_privatedevice" + i + "_physicalDeviceId");
                        aesKey = PreferencesUtils.getString(AC.context, "ablecloud_privatedevice" + i + "_aesKey");
                        break;
                    }
                } else {
                    if (physicalDeviceId.equals(PreferencesUtils.getString(AC.context, "ablecloud_privatedevice" + i + "_physicalDeviceId"))) {
                        aesKey = PreferencesUtils.getString(AC.context, "ablecloud_privatedevice" + i + "_aesKey");
                        break;
                    }
                }
            }
            // Both values must be found. A device missing from the cache ends with ENTRY_EMPTY
            // instead of an attempt without a key.
            if (aesKey == null || physicalDeviceId == null) {
                callback.error(new ACException(ACException.ENTRY_EMPTY, "please make sure you have bound this device first"));
                return;
            }
        } else if (deviceMsg.getSecurityMode() == ACDeviceSecurityMode.STATIC_ENCRYPTED) {
            // In static mode the cache is read only when a deviceId is given, and only to get the
            // physicalDeviceId. The key itself is derived from that ID below.
            if (deviceId > 0) {
                int deviceNum = PreferencesUtils.getInt(AC.context, "ablecloud_privatedevices_num", -1);
                if (deviceNum == -1) {
                    callback.error(new ACException(ACException.INTERNAL_ERROR, "please call listDevice or listDevicesWithStatus first"));
                    return;
                }
                for (int i = 0; i < deviceNum; i++) {
                    if (deviceId == PreferencesUtils.getLong(AC.context, "ablecloud_privatedevice" + i + "_deviceId")) {
                        physicalDeviceId = PreferencesUtils.getString(AC.context, "ablecloud_privatedevice" + i + "_physicalDeviceId");
                        break;
                    }
                }
                if (physicalDeviceId == null) {
                    callback.error(new ACException(ACException.ENTRY_EMPTY, "please make sure you have bound this device first"));
                    return;
                }
            }
            // 정적 암호화 키는 physicalDeviceId를 16자로 맞춘 값이다 (짧으면 앞을 '0'으로 채움)
            if (physicalDeviceId.length() < 16) {
                // Example: an ID of length 6 takes 10 characters from the padding string, giving a
                // 16-character key. An ID of exactly 16 is used as is, and one of length 20 keeps
                // its first 16 characters.
                aesKey = "0000000000000000".substring(0, 16 - physicalDeviceId.length()) + physicalDeviceId;
            } else if (physicalDeviceId.length() == 16) {
                aesKey = physicalDeviceId;
            } else {
                aesKey = physicalDeviceId.substring(0, 16);
            }
        } else if (deviceMsg.getSecurityMode() == ACDeviceSecurityMode.NO_ENCRYPTED) {
            // Without encryption no key is resolved and aesKey stays null. The cache is read only
            // to turn a deviceId into a physicalDeviceId.
            if (deviceId > 0) {
                int deviceNum = PreferencesUtils.getInt(AC.context, "ablecloud_privatedevices_num", -1);
                if (deviceNum == -1) {
                    callback.error(new ACException(ACException.INTERNAL_ERROR, "please call listDevice or listDevicesWithStatus first"));
                    return;
                }
                for (int i = 0; i < deviceNum; i++) {
                    if (deviceId == PreferencesUtils.getLong(AC.context, "ablecloud_privatedevice" + i + "_deviceId")) {
                        physicalDeviceId = PreferencesUtils.getString(AC.context, "ablecloud_privatedevice" + i + "_physicalDeviceId");
                        break;
                    }
                }
                if (physicalDeviceId == null) {
                    callback.error(new ACException(ACException.ENTRY_EMPTY, "please make sure you have bound this device first"));
                    return;
                }
            }
        }

        // The IP comes only from ACConstant.deviceFinds, so local discovery must already have
        // found the device. A null or empty list fails immediately.
        String ip = null;
        if (ACConstant.deviceFinds == null || ACConstant.deviceFinds.size() == 0) {
            callback.error(new ACException(ACException.ENTRY_EMPTY, "device not found on local network"));
            return;
        } else {
            // The loop has no break, so if several discovered entries share this physical ID, the
            // IP of the last one is used.
            for (ACDeviceFind device : ACConstant.deviceFinds) {
                if (device.getPhysicalDeviceId().equals(physicalDeviceId)) {
                    ip = device.getIp();
                }
            }
        }

        // The message shows the deviceId argument, which is 0 when the caller named the device by
        // physicalDeviceId.
        if (ip == null) {
            callback.error(new ACException(ACException.ENTRY_EMPTY, "deviceId[" + deviceId + "] not found on local network"));
            return;
        }
        // aesKey is null for NO_ENCRYPTED messages, the cached key for DYNAMIC_ENCRYPTED, and the
        // padded or cut physicalDeviceId for STATIC_ENCRYPTED. timeout and callback are passed
        // through unchanged.
        ACDeviceLocalManager.controlDevice(physicalDeviceId, aesKey, ip, deviceMsg, timeout, callback);
    }
}
