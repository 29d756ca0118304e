/*
 * Calls the cloud "zc-warehouse" service to activate a device and to read its details. Each method
 * builds an ACMsg named after the operation and sends it with ACServiceClient on the shared
 * thread-pool executor. An error reply becomes an ACException carrying the reply's error code and
 * its "error" text.
 */
package com.bradalin.cloudservice;

import android.os.AsyncTask;

import com.bradalin.common.ACConfiguration;
import com.bradalin.service.ACDevice;
import com.bradalin.service.ACDeviceActive;
import com.bradalin.service.ACDeviceMgr;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;

public class ACDeviceManager implements ACDeviceMgr {

    /**
     * There is no login check here, unlike getDeviceInfo. physicalDeviceId and devVersion are
     * always sent, and the other fields only when they are not null.
     */
    @Override
    public void activateDevice(String subDomain, ACDeviceActive deviceActive, final VoidCallback callback) {
        ACMsg req = ACMsg.getACMsg(subDomain);
        req.setName("activateDevice");
        req.put("physicalDeviceId", deviceActive.getPhysicalDeviceId());
        req.put("devVersion", deviceActive.getDeviceVersion());
        if (deviceActive.getMac() != null) {
            req.put("mac", deviceActive.getMac());
        }
        if (deviceActive.getModuleVersion() != null) {
            req.put("modVersion", deviceActive.getModuleVersion());
        }
        if (deviceActive.getLatitude() != null) {
            req.put("latitude", deviceActive.getLatitude());
        }
        if (deviceActive.getLongitude() != null) {
            req.put("longitude", deviceActive.getLongitude());
        }
        // THREAD_POOL_EXECUTOR lets this request run alongside other AsyncTasks instead of waiting
        // in the default serial queue.
        new ACServiceClient("zc-warehouse", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {

                // An error reply and a transport failure both end in callback.error; only a clean
                // reply calls success.
                if (resp.isErr()) {
                    callback.error(new ACException(resp.getErrCode(), resp.getString("error")));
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
    public void getDeviceInfo(String subDomain, String physicalDeviceId, final PayloadCallback<ACDevice> callback) {
        // Without a login the callback fails at once with NO_LOGIN, and nothing is sent.
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg(subDomain);
            req.setName("getDeviceInfo");
            req.put("physicalDeviceId", physicalDeviceId);
            new ACServiceClient("zc-warehouse", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode(), resp.getString("error")));
                    } else {
                        // Every field is read as a string and passed to the ACDevice constructor
                        // in this order; none of them is checked here.
                        String ip = resp.getString("ipAddr");
                        String devVersion = resp.getString("devVersion");
                        String modVersion = resp.getString("modVersion");
                        String activeTime = resp.getString("activeTime");
                        String lastOnlineTime = resp.getString("lastOnlineTime");
                        String country = resp.getString("country");
                        String province = resp.getString("province");
                        String city = resp.getString("city");
                        callback.success(new ACDevice(ip, devVersion, modVersion, activeTime, lastOnlineTime, country, province, city));
                    }
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
