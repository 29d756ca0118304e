package com.bradalin.cloudservice;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;

import com.bradalin.common.ACConfiguration;
import com.bradalin.common.ACConstant;
import com.bradalin.service.ACAccountMgr;
import com.bradalin.service.ACBindMgr;
import com.bradalin.service.ACContext;
import com.bradalin.service.ACDeviceFind;
import com.bradalin.service.ACDeviceMgr;
import com.bradalin.service.ACException;
import com.bradalin.service.ACFeedbackMgr;
import com.bradalin.service.ACFileMgr;
import com.bradalin.service.ACGroupMgr;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACNotificationMgr;
import com.bradalin.service.ACOTAMgr;
import com.bradalin.service.ACPushMgr;
import com.bradalin.service.ACRankingMgr;
import com.bradalin.service.ACService;
import com.bradalin.service.ACTimerMgr;
import com.bradalin.service.ACWeatherMgr;
import com.bradalin.utils.ACUtils;
import com.bradalin.utils.PreferencesUtils;

import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * Static entry point of the SDK: init must run first, since context, majorDomain and majorDomainId
 * are read by sendToService and by local discovery.
 */
public class AC {
    public static Context context;

    /**
     * Created lazily by addServiceStub and stays null until a stub is registered, so the TEST_MODE
     * checks test it for null first.
     */
    private static HashMap<String, ACService> serviceStubs;

    public static String majorDomain;
    public static long majorDomainId;

    /**
     * Server mode for development testing
     */
    public static final int TEST_MODE = 0;

    /**
     * Server mode for production
     */
    public static final int PRODUCTION_MODE = 1;

    /**
     * api mode only cloud
     */
    public static final int ONLY_CLOUD = 2;

    /**
     * Api mode values share a number space with the server modes: ONLY_LOCAL equals
     * PRODUCTION_MODE (1) and ONLY_CLOUD is 2, so the two kinds must not be mixed in one field.
     */
    public static final int ONLY_LOCAL = 1;

    public static final int LOCAL_FIRST = 3;

    public static final int CLOUD_FIRST = 4;

    /** default timeout of device activator */
    public static int DEVICE_ACTIVATOR_DEFAULT_TIMEOUT = 1000*60;

    /** default timeout of find device method for activator */
    public static int FIND_DEVICE_DEFAULT_TIMEOUT = 1000*3;

    /** default timeout of send to local device method for activator */
    public static int SEND_TO_LOCAL_DEVICE_DEFAULT_TIMEOUT = 1000;

    /**
     * Discovery window used by init, in milliseconds (2000 ms).
     */
    public static int INIT_APP_DEFAULT_TIMEOUT = 1000*2;

    /** to android as device */
    public static final int DEVICE_ANDROID = -1;

    /** to wifi hf970 device as device */
    public static final int DEVICE_HF = 1;

    /** to wifi mx device as device */
    public static final int DEVICE_MX = 2;

    /** to wifi marvell device as device */
    public static final int DEVICE_MARVELL = 3;

    /** to wifi qca4004 device as device */
    public static final int DEVICE_QCA4004 = 4;
    /** to murata device as device */
    public static final int DEVICE_MURATA = 5;
    /** to wifi wm device as device */
    public static final int DEVICE_WM = 6;
    /** to rak device as device */
    public static final int DEVICE_RAK = 7;
    /** to ti device as device */
    public static final int DEVICE_TI = 8;
    /** to esp8266 device as device */
    public static final int DEVICE_ESP8266 = 9;
    /** to realtek device as device */
    public static final int DEVICE_REALTEK = 10;
    /** to wifi ai6060hF device as device */
    public static final int DEVICE_AI6060H = 11;
    /** to wifi mx mill device as device */
    public static final int DEVICE_MILL = 12;
    /** to mtk device as device */
    public static final int DEVICE_MTK = 0;


    private static ACFileMgr fileMgr;
    private static ACAccountMgr accountMgr;
    private static ACDeviceMgr deviceMgr;
    private static ACBindMgr bindMgr;
    private static ACGroupMgr groupMgr;
    private static ACFeedbackMgr feedbackMgr;
    private static ACNotificationMgr notificationMgr;
    private static ACPushMgr pushMgr;
    private static ACOTAMgr otaMgr;
    private static ACWeatherMgr weatherMgr;
    private static ACRankingMgr rankingMgr;

    /** server in Chinese mainland */
    public static final int REGIONAL_CHINA = 0;
    /** server in Southeast Asia  */
    public static final int REGIONAL_SOUTHEAST_ASIA = 1;
    /** server in East China Sea  */
    public static final int REGIONAL_EAST_CHINA = 2;
    /** server in North America  */
    public static final int REGIONAL_NORTH_AMERICA = 3;
    /** server in Central Europe  */
    public static final int REGIONAL_CENTRAL_EUROPE = 4;

    /**
     * Defaults to PRODUCTION_MODE and REGIONAL_CHINA.
     */
    public static void init(Application app, String MajorDomain, long MajorDomainId) {
        init(app, MajorDomain, MajorDomainId, AC.PRODUCTION_MODE);
    }

    public static void init(Application app, String MajorDomain, long MajorDomainId, int mode) {
        init(app, MajorDomain, MajorDomainId, mode, AC.REGIONAL_CHINA);
    }

    /**
     * init app info to start private service
     *
     * @param app
     * @param MajorDomain domain for all subDomain
     * @param MajorDomainId unique id
     * @param mode {@link #PRODUCTION_MODE} or {@link #TEST_MODE}
     * @param regional {@link #REGIONAL_CHINA} or {@link #REGIONAL_SOUTHEAST_ASIA} or {@link #REGIONAL_EAST_CHINA} or {@link #REGIONAL_NORTH_AMERICA} or {@link #REGIONAL_CENTRAL_EUROPE}
     */
    public static void init(Application app, String MajorDomain, long MajorDomainId, int mode, int regional) {
        // Keeps the application context rather than the Application itself, so the static field
        // lives as long as the process.
        context = app.getApplicationContext();
        majorDomain = MajorDomain;
        majorDomainId = MajorDomainId;
        // Mode and region are set before discovery starts, so later requests see the chosen
        // server.
        ACConfiguration.setMode(mode);
        ACConfiguration.setRegional(regional);
        // Starts a local scan at startup with a callback that ignores both result and error; only
        // its side effects on cached device state matter here.
        findLocalDevice(INIT_APP_DEFAULT_TIMEOUT, new PayloadCallback<List<ACDeviceFind>>() {
            @Override
            public void success(List<ACDeviceFind> deviceFinds) {

            }

            @Override
            public void error(ACException e) {

            }
        });
    }

    /**
     * 仅用于本机智能开发模式，请勿在产品开发时使用。
     */
    public static void setRouterAddress(String ROUTER_ADDR) {
        ACConfiguration.setRouterAddr(ROUTER_ADDR);
    }

    /**
     * Only changes the region; mode and major domain keep their values from init.
     */
    public static void setRegional(int regional) {
        ACConfiguration.setRegional(regional);
    }

    /**
     * generic method to send data to service
     *
     * @param subDomain app sub domain
     * @param name service name
     * @param version service version
     * @param req  {@link ACMsg}
     * @param callback {@link PayloadCallback}
     */
    public static void sendToService(String subDomain, String name, int version, ACMsg req, final PayloadCallback<ACMsg> callback) {
        // A null name throws NullPointerException here instead of reaching the callback.
        if (name.length() <= 0 || version <= 0 || req == null) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        // A stored user id of -1 (absent) or 0 counts as not signed in, and the request ends
        // before any network call.
        if (PreferencesUtils.getLong(context, "ablecloud_private_userId", -1) <= 0) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        //如果是开发状态，调用本地Service代码
        if (ACConfiguration.getMode() == TEST_MODE && serviceStubs != null) {
            ACService stub = serviceStubs.get(name);
            if (stub != null) {
                ACMsg resp = new ACMsg();
                stub.handleMsg(req, resp);
                callback.success(resp);
                return;
            }
        }

        // The signed variant passes only the subDomain string; sendToServiceWithoutSign builds a
        // full ACContext instead.
        req.setContext(subDomain);
        // The reply arrives on the shared AsyncTask pool; an error flag in the reply is turned
        // into callback.error with the server's code and "error" text.
        new ACServiceClient(name, version, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                if (resp.isErr()) {
                    callback.error(new ACException(resp.getErrCode(), resp.getString("error")));
                } else {
                    callback.success(resp);
                }
            }

            @Override
            public void error(ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * generic method to send data to service without access token
     * The difference with {@link #sendToService(String, String, int, ACMsg, PayloadCallback)} is this method does not sign the request
     *
     * @param subDomain app sub domain
     * @param name service name
     * @param version service version
     * @param req  {@link ACMsg}
     * @param callback {@link PayloadCallback}
     */
    public static void sendToServiceWithoutSign(String subDomain, String name, int version, ACMsg req, final PayloadCallback<ACMsg> callback) {
        if (name.length() <= 0 || version <= 0 || req == null) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        //如果是开发状态，调用本地Service代码
        if (ACConfiguration.getMode() == TEST_MODE && serviceStubs != null) {
            ACService stub = serviceStubs.get(name);
            if (stub != null) {
                ACMsg resp = new ACMsg();
                stub.handleMsg(req, resp);
                callback.success(resp);
                return;
            }
        }

        // Local name shadows the static Context field; it holds the request context with user id 0
        // and access mode "1".
        ACContext context = new ACContext(majorDomain, subDomain, 0);
        context.setAccessMode("1");
        req.setContext(context);
        new ACServiceClient(name, version, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                if (resp.isErr()) {
                    callback.error(new ACException(resp.getErrCode(), resp.getString("error")));
                } else {
                    callback.success(resp);
                }
            }

            @Override
            public void error(ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * find local devices
     */
    public static void findLocalDevice(int timeout, final PayloadCallback<List<ACDeviceFind>> callback) {
        // Without Wi-Fi the cached ACConstant.deviceFinds list is cleared so stale devices are not
        // reported, and the callback gets NO_NETWORK_AVAILABLE.
        if (ACUtils.isWifiConnected()) {
            ACDeviceLocalManager.findDevice(timeout, callback);
        }else {
            if (ACConstant.deviceFinds != null) {
                ACConstant.deviceFinds.clear();
            }
            callback.error(new ACException(ACException.NO_NETWORK_AVAILABLE, "no wifi connect"));
        }
    }

    /**
     * get {@link ACAccountMgr}
     * use it to sign in or sign up
     */
    public static ACAccountMgr accountMgr() {
        // Lazy singletons are not synchronized; concurrent first calls from different threads can
        // create two instances.
        if (accountMgr == null) {
            accountMgr = new ACAccountManager();
        }
        return accountMgr;
    }

    /**
     * get {@link ACFeedbackMgr}
     * use it to manager your app feedback
     */
    public static ACFeedbackMgr feedbackMgr() {
        if (feedbackMgr == null) {
            feedbackMgr = new ACFeedbackManager();
        }
        return feedbackMgr;
    }

    /**
     * @return deviceActivator
     */
    public static ACDeviceActivator deviceActivator() {
        // Each call returns a new activator, unlike the cached managers.
        return new ACDeviceActivator();
    }

    /**
     * @param deviceType {@link #DEVICE_HF} {@link #DEVICE_MX} {@link #DEVICE_ANDROID}
     * @return deviceActivator for wifi hf970 device, wifi mx device, as android device
     */
    public static ACDeviceActivator deviceActivator(int deviceType) {
        return new ACDeviceActivator(deviceType);
    }

    public static ACBindMgr bindMgr() {
        if (bindMgr == null) {
            bindMgr = new ACBindManager();
        }
        return bindMgr;
    }

    public static ACDeviceMgr deviceMgr() {
        if (deviceMgr == null) {
            deviceMgr = new ACDeviceManager();
        }
        return deviceMgr;
    }

    public static ACGroupMgr groupMgr() {
        if (groupMgr == null) {
            groupMgr = new ACGroupManager();
        }
        return groupMgr;
    }

    public static ACNotificationMgr notificationMgr() {
        if (notificationMgr == null) {
            notificationMgr = new ACNotificationManager();
        }
        return notificationMgr;
    }

    public static ACPushMgr pushMgr() {
        if (pushMgr == null) {
            pushMgr = new ACPushManager();
        }
        return pushMgr;
    }

    /**
     * Not cached: every call yields a fresh timer manager, so a time zone passed to one instance
     * does not affect others.
     */
    public static ACTimerMgr timerMgr() {
        return new ACTimerManager();
    }

    public static ACTimerMgr timerMgr(TimeZone timeZone) {
        return new ACTimerManager(timeZone);
    }

    public static ACOTAMgr otaMgr() {
        if (otaMgr == null) {
            otaMgr = new ACOTAManager();
        }
        return otaMgr;
    }

    /**
     * get {@link ACFileMgr}
     * use it to upload files to cloud
     */
    public static ACFileMgr fileMgr() {
        if (fileMgr == null) {
            fileMgr = new ACFileManager();
        }
        return fileMgr;
    }

    /**
     * get {@link ACWeatherMgr}
     */
    public static ACWeatherMgr weatherMgr() {
        if (weatherMgr == null) {
            weatherMgr = new ACWeatherManager();
        }
        return weatherMgr;
    }

    /**
     * get {@link ACRankingMgr}
     */
    public static ACRankingMgr rankingMgr() {
        if (rankingMgr == null) {
            rankingMgr = new ACRankingManager();
        }
        return rankingMgr;
    }

    /**
     * A null stub is ignored; a repeated name replaces the earlier stub.
     */
    public static void addServiceStub(String name, ACService stub) {
        if (stub != null) {
            if (serviceStubs == null)
                serviceStubs = new HashMap<String, ACService>();
            serviceStubs.put(name, stub);
        }
    }
}
