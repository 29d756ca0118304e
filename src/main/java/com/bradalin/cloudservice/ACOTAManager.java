/*
 * Implements the three ACOTAMgr calls as requests to the "zc-ota" service over the HTTPS router
 * address. Each method checks its arguments and the login state first. Those failures reach the
 * callback at once on the calling thread, and no request is sent. Otherwise it builds an ACMsg
 * named after the operation and sends it through ACServiceClient on the thread-pool executor. Each
 * listener turns an error reply into an ACException made from the reply's error code and "error"
 * string. A transport error reaches the callback unchanged.
 */
package com.bradalin.cloudservice;

import android.os.AsyncTask;

import com.bradalin.common.ACConfiguration;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACOTACheckInfo;
import com.bradalin.service.ACOTAFileInfo;
import com.bradalin.service.ACOTAMgr;
import com.bradalin.service.ACOTAUpgradeInfo;
import com.bradalin.service.ACObject;

import java.util.ArrayList;
import java.util.List;

public class ACOTAManager implements ACOTAMgr
{

    @Override
    public void checkUpdate(String subDomain, ACOTACheckInfo checkInfo, final PayloadCallback<ACOTAUpgradeInfo> callback) {

        // A null subDomain throws NullPointerException here instead of reaching the callback; an
        // empty one is reported as INVALID_PARAMETERS.
        if (subDomain.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }

        // Login is checked only after the arguments, so a bad subDomain is reported even when no
        // user is logged in.
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }

        ACMsg req = ACMsg.getACMsg(subDomain);
        req.setName("checkUpdate");
        // Optional fields are only sent when set: a deviceId of 0 and a null physicalDeviceId or
        // version are left out. otaType, channel and batch are always sent.
        if(checkInfo.getDeviceId()!=0) {
            req.put("deviceId", checkInfo.getDeviceId());
        }
        if(checkInfo.getPhysicalDeviceId()!=null) {
            req.put("physicalDeviceId", checkInfo.getPhysicalDeviceId());
        }
        if(checkInfo.getVersion()!=null) {
            req.put("version", checkInfo.getVersion());
        }
        req.put("otaType", checkInfo.getOtaType());
        req.put("channel", checkInfo.getChannel());
        req.put("batch", checkInfo.getBatch());

        // Third argument is the HTTPS router address from ACConfiguration; the 1 is passed through
        // as given.
        ACServiceClient serviceClient = new ACServiceClient("zc-ota", 1, ACConfiguration
                .getHttpsRouterAddr(), req, new ACMsgListener()
        {

            @Override
            public void finish(ACMsg resp) {
                if (resp.isErr()) {
                    callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
                }else {
                    // An update value of 0 yields an info object with false and a message, and
                    // none of the version fields are read. Any other value, such as 1, builds the
                    // full info object.
                    int update = resp.getInt("update");
                    if(update==0){
                        callback.success(new ACOTAUpgradeInfo(false,"you have not OTA update"));
                    }else {
                        String currentVersion = resp.getString("currentVersion");
                        String targetVersion = resp.getString("targetVersion");
                        int status = resp.getInt("status");
                        int otaMode = resp.getInt("otaMode");
                        String upgradeLog = resp.getString("upgradeLog");

                        // When the reply has no "files", the upgrade info gets an empty list
                        // instead of null.
                        List<ACObject> objects = resp.get("files");
                        List<ACOTAFileInfo> list = new ArrayList<>();
                        if(objects!=null){
                            for (ACObject object : objects) {
                                String name = object.getString("name");
                                String downloadUrl = object.getString("downloadUrl");
                                int type = object.getInt("type");
                                int checksum = object.getInt("checksum");
                                // Each file entry keeps its name, type, int checksum and download
                                // URL, in the order the reply lists them.
                                ACOTAFileInfo file = new ACOTAFileInfo(name,type,checksum,downloadUrl);
                                list.add(file);
                            }
                        }
                        callback.success(new ACOTAUpgradeInfo(currentVersion,targetVersion,otaMode,upgradeLog,status,list));
                    }
                }
            }

            @Override
            public void error(ACException e){
                callback.error(e);
            }
        });
        // The thread-pool executor lets several OTA requests run at the same time instead of
        // queueing on AsyncTask's serial default.
        serviceClient.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void confirmUpdate(String subDomain, long deviceId, String targetVersion,int otaType, final VoidCallback callback) {
        // deviceId must be positive. A null targetVersion or subDomain throws NullPointerException
        // instead of reaching the callback.
        if (targetVersion.length() <= 0 || subDomain.length()<=0 || deviceId<=0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }

        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }

        ACMsg req = ACMsg.getACMsg(subDomain);
        req.setName("confirmUpdate");
        req.put("deviceId",deviceId);
        req.put("targetVersion", targetVersion);
        // otaType is taken from the caller here, while otaMediaDone always sends 1.
        req.put("otaType",otaType);

        ACServiceClient serviceClient = new ACServiceClient("zc-ota", 1, ACConfiguration
                .getHttpsRouterAddr(),req,new ACMsgListener(){

            @Override
            public void finish(ACMsg resp) {
                if (resp.isErr()) {
                    callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
                } else {
                    // A successful reply carries no payload; only its error state is checked.
                    callback.success();
                }
            }

            @Override
            public void error(ACException e) {
                callback.error(e);
            }
        });
        serviceClient.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void otaMediaDone(String subDomain, String physicalDeviceId, String currentVersion, String targetVersion, final VoidCallback callback) {
        // currentVersion is not checked and is sent as given, even when null or empty.
        if (targetVersion.length() <= 0 || subDomain.length()<=0 || physicalDeviceId.length()<=0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }

        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }

        ACMsg req = ACMsg.getACMsg(subDomain);
        req.setName("otaMediaDone");
        req.put("physicalDeviceId",physicalDeviceId);
        req.put("currentVersion",currentVersion);
        // otaType is fixed at 1 for this call.
        req.put("otaType",1);
        req.put("targetVersion",targetVersion);

        ACServiceClient serviceClient = new ACServiceClient("zc-ota", 1, ACConfiguration
                .getHttpsRouterAddr(),req,new ACMsgListener(){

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
        });
        serviceClient.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
