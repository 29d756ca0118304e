/*
 * Provisions Wi-Fi credentials into nearby devices and then waits on UDP for those devices to
 * announce that they are activated. The constructor takes a device type and prepares one vendor's
 * provisioning SDK for it. startAbleLink installs a Handler for results and starts a Receive
 * runnable on its own thread. That runnable first starts the chosen vendor's transmission, then
 * listens on a fixed UDP port and turns matching activation packets into ACDeviceBind results or
 * ACException errors for the Handler. stopAbleLink closes the listening socket and stops whichever
 * vendor transmission the device type selects, so deviceType must stay the same between starting
 * and stopping.
 */
package com.bradalin.cloudservice;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.AI6060H.SendUdpThread;
import com.MARVELL.xmitterTask;
import com.MURATA.UdpCallBackIf;
import com.MURATA.smartConfig;
import com.bradalin.service.ACDeviceBind;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMessage;
import com.bradalin.service.ACMessageHead;
import com.bradalin.utils.LogUtil;
import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchTask;
import com.hiflying.smartlink.ISmartLinker;
import com.hiflying.smartlink.OnSmartLinkListener;
import com.hiflying.smartlink.SmartLinkedModule;
import com.hiflying.smartlink.v7.MulticastSmartLinker;
import com.integrity_project.smartconfiglib.SmartConfig;
import com.integrity_project.smartconfiglib.SmartConfigListener;
import com.mxchip.easylink.EasyLinkAPI;
import com.mxchip.easylink.FTCListener;
import com.realtek.simpleconfiglib.SCLibrary;
import com.winnermicro.smartconfig.ConfigType;
import com.winnermicro.smartconfig.ISmartConfig;
import com.winnermicro.smartconfig.SmartConfigFactory;
import com.wukoon.api.Sniffer;
import com.xlwtech.util.XlwDevice;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.zip.CRC32;

import mediatek.android.IoTManager.IoTManagerNative;

import yhq.jad.easysdk.EasySdk;

/**
 * 设备激活器，负责手机配网、设备激活等功能
 *
 */
public class ACDeviceActivator {
    public static final String TAG = "ACDeviceActivator";

    /**
     * Set once by the constructor and read by both Receive.run and stopAbleLink to pick the same
     * vendor branch; a type with no matching case only gets the UDP activation listener.
     */
    private int deviceType;

    /**
     * Cache of the last SSID read by getSSID, with surrounding quotes removed; it keeps its old
     * value when Wi-Fi is off or no connection info is available.
     */
    private String ssid;

    /**
     * Cache of the last BSSID read by getBssid; ESP8266 provisioning reads it through getBssid at
     * the start of each session.
     */
    private String bssid;

    /**
     * Obtained from AC.context at the end of the constructor and used for SSID, BSSID, scan
     * results, DHCP gateway, IP address and link speed lookups.
     */
    private WifiManager mWifiManager;

    EasySdk sdk;
    Sniffer sniffer;
    xmitterTask xmitter;
    protected ISmartLinker mSnifferSmartLinker;
    private IoTManagerNative IoTManager;
    EasyLinkAPI elapi;
    ISmartConfig iSmartConfig;
    SmartConfig tiSmartConfig;
    SendUdpThread sendUdpThread;
    XlwDevice xlwDevice;
    SCLibrary SCLib;
    /**
     * Set by the Realtek message handler when the library reports code 0, and by Receive.run when
     * its watch time reaches the session timeout; either one ends the Realtek send phases early.
     */
    boolean TimesupFlag_cfg;
    /**
     * Assigned inside the helper thread that ESP8266 provisioning starts, so stopAbleLink only
     * interrupts it once that thread has created the task.
     */
    IEsptouchTask mEsptouchTask;


    /**
     * Auth mode codes returned by getAuthMode and passed to the MTK library; WEP networks are
     * reported with the open code 0.
     */
    private byte AuthModeOpen = 0;
    private byte AuthModeShared = 1;
    private byte AuthModeAutoSwitch = 2;
    private byte AuthModeWPA = 3;
    private byte AuthModeWPAPSK = 4;
    private byte AuthModeWPANone = 5;
    private byte AuthModeWPA2 = 6;
    private byte AuthModeWPA2PSK = 7;
    private byte AuthModeWPA1WPA2 = 8;
    private byte AuthModeWPA1PSKWPA2PSK = 9;
    /**
     * Result of the latest getAuthMode scan; it keeps its earlier value, initially 0, when no scan
     * result has the requested SSID.
     */
    private byte mAuthMode;
    private String mAuthString;

    /**
     * Thread running the current Receive; stopAbleLink interrupts it for Realtek so the sleep
     * loops in run return.
     */
    Thread connection;

    /**
     * Replaced by each startAbleLink call. Receive reads this field when it posts, so starting a
     * new session sends any later results from an older session to the new handler.
     */
    Handler handler;

    /**
     * 默认构造方法，不使用任何芯片配网方案，仅监听设备的激活消息
     */
    public ACDeviceActivator() {
        // DEVICE_ANDROID matches no branch, so only the UDP activation listener runs.
        this(AC.DEVICE_ANDROID);
    }

    /**
     * 构造方法
     *
     * @param type 配网类型
     */
    public ACDeviceActivator(int type) {
        // Only the SDK that belongs to the given type is created, so every other SDK field stays
        // null for this instance.
        deviceType = type;
        switch (type) {
            case AC.DEVICE_MTK:
                IoTManager = new IoTManagerNative();
                // The MTK library is initialised here once; each session only starts and stops a
                // smart connection on it.
                IoTManager.InitSmartConnection();
                break;
            case AC.DEVICE_HF:
                mSnifferSmartLinker = MulticastSmartLinker.getInstance();
                break;
            case AC.DEVICE_MX:
                elapi = new EasyLinkAPI(AC.context);
                break;
            case AC.DEVICE_MARVELL:
                xmitter = new xmitterTask();
                break;
            case AC.DEVICE_QCA4004:
                sniffer = Sniffer.getInstance();
                break;
            case AC.DEVICE_WM:
                SmartConfigFactory smartConfigFactory = new SmartConfigFactory();
                iSmartConfig = smartConfigFactory.createSmartConfig(ConfigType.UDP, AC.context);
                break;
            case AC.DEVICE_RAK:
                sdk = new EasySdk();
                break;
            case AC.DEVICE_REALTEK:
                // The Realtek native library must be loaded before SCLibrary is created and
                // initialised with the Wi-Fi context.
                System.loadLibrary("simpleconfiglib");
                SCLib = new SCLibrary();
                SCLib.rtk_sc_init();
                SCLib.WifiInit(AC.context);

                // The Realtek library reports status through this Handler. Created with no Looper
                // argument, it binds to the thread running the constructor, so that thread needs a
                // Looper.
                SCLib.TreadMsgHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            // Codes -1 and 0 both stop sending; only 0 also sets the flag that
                            // ends the waiting loops in Receive.run.
                            case -1:
                                SCLib.rtk_sc_stop();
                                break;
                            case 0:
                                SCLib.rtk_sc_stop();
                                TimesupFlag_cfg = true;
                                break;
                            case 1:
                                LogUtil.d(TAG, "DiscoverACK");
                                break;
                            case 3:
                                LogUtil.d(TAG, "Del Profile ACK");
                                break;
                            case 4:
                                LogUtil.d(TAG, "Rename Device ACK");
                                break;
                            case -2:
                                LogUtil.d(TAG, "Discovery timeout.");
                                break;
                            default:
                                break;
                        }
                    }
                };
                break;
            case AC.DEVICE_MILL:
                xlwDevice = XlwDevice.getInstance();
                break;
        }

        // Every vendor branch and both getters depend on this, so AC.context must be set before
        // any constructor runs.
        mWifiManager = (WifiManager) AC.context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * 获取当前连接的WiFi名称
     *
     * @return WiFi名称
     */
    public String getSSID() {
        // Android reports the SSID in double quotes when it can be decoded as UTF-8; for example
        // "\"Home\"" becomes Home here, while an unquoted name is kept as it is.
        if (mWifiManager != null && mWifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                ssid = wifiInfo.getSSID();
                int iLen = ssid.length();
                if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                    ssid = ssid.substring(1, iLen - 1);
                }
            }
        }
        return ssid;
    }

    /**
     * 获取当前连接的WiFi的BSSID
     *
     * @return BSSID
     */
    public String getBssid() {
        // Returns the cached value unchanged when Wi-Fi is disabled, so callers can get the BSSID
        // of an earlier connection.
        if (mWifiManager != null && mWifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                bssid = wifiInfo.getBSSID();
            }
        }
        return bssid;
    }

    /**
     * Maps the capability string of the scanned access point named SSID to one of the auth mode
     * codes above, and also records a matching label in mAuthString. It reads only the last scan
     * results and starts no new scan.
     */
    private byte getAuthMode(String SSID) {
        List<ScanResult> ScanResultlist;
        ScanResult AccessPoint;
        ScanResultlist = mWifiManager.getScanResults();
        int len = ScanResultlist.size();

        for (int i = 0; i < len; i++) {
            AccessPoint = ScanResultlist.get(i);
            // The SSID is compared exactly, so the name must be passed without the quotes that
            // WifiInfo may add.
            if (AccessPoint.SSID.equals(SSID)) {
                boolean WpaPsk = AccessPoint.capabilities.contains("WPA-PSK");
                boolean Wpa2Psk = AccessPoint.capabilities.contains("WPA2-PSK");
                boolean Wpa = AccessPoint.capabilities.contains("WPA-EAP");
                boolean Wpa2 = AccessPoint.capabilities.contains("WPA2-EAP");
                // WEP is checked first, so an access point that advertises WEP is reported as open
                // even if it also lists WPA entries.
                if (AccessPoint.capabilities.contains("WEP")) {
                    mAuthString = "OPEN-WEP";
                    mAuthMode = AuthModeOpen;
                    break;
                } else if (WpaPsk && Wpa2Psk) {
                    mAuthString = "WPA-PSK WPA2-PSK";
                    mAuthMode = AuthModeWPA1PSKWPA2PSK;
                    break;
                } else if (Wpa2Psk) {
                    mAuthString = "WPA2-PSK";
                    mAuthMode = AuthModeWPA2PSK;
                    break;
                } else if (WpaPsk) {
                    mAuthString = "WPA-PSK";
                    mAuthMode = AuthModeWPAPSK;
                    break;
                } else if (Wpa && Wpa2) {
                    mAuthString = "WPA-EAP WPA2-EAP";
                    mAuthMode = AuthModeWPA1WPA2;
                    break;
                } else if (Wpa2) {
                    mAuthString = "WPA2-EAP";
                    mAuthMode = AuthModeWPA2;
                    break;
                } else if (Wpa) {
                    mAuthString = "WPA-EAP";
                    mAuthMode = AuthModeWPA;
                    break;
                } else {
                    mAuthString = "OPEN";
                    mAuthMode = AuthModeOpen;
                }
            }
        }
        // Returned as the byte code passed as the auth mode argument to the MTK
        // StartSmartConnection call.
        return mAuthMode;
    }

    /**
     * Written by Receive when an activation is reported in find-all mode; on a socket timeout it
     * decides between reporting a timeout error and simply stopping.
     */
    private boolean deviceFound = false;

    /**
     * True from the moment a session thread starts until stopAbleLink runs, whether the caller or
     * the session handler calls it.
     */
    private boolean isAbleLink = false;

    /**
     * 判断是否正在配网
     *
     * @return ture:配网中;
     * false:配网结束
     */
    public boolean isAbleLink() {
        return isAbleLink;
    }

    // 配网(指定能够激活的设备)
    public void startAbleLink(String SSID, String password, String physicalDeviceId,
                              int timeout, final PayloadCallback<ACDeviceBind> callback) {
        LogUtil.d(TAG, "Smart connection with : ssid = " + SSID);

        // Result handler for matching mode. Its default constructor binds it to the calling
        // thread's Looper, so callbacks run there. Any message first stops the session, so success
        // or error ends provisioning.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                stopAbleLink();

                switch (msg.what) {

                    case 0:
                        callback.error((ACException) msg.obj);
                        break;
                    case 1:
                        callback.success((ACDeviceBind) msg.obj);
                        break;
                    default:
                        break;
                }
            }
        };

        // The Receive runs in matching mode: only a device whose domain equals AC.majorDomainId
        // and whose physical id equals physicalDeviceId completes the session.
        receive = new Receive(physicalDeviceId, timeout, SSID, password);

        connection = new Thread(receive);
        connection.start();
        // Set after the thread starts, so isAbleLink may still read false for a moment while the
        // thread is already transmitting.
        isAbleLink = true;

    }

    // 配网(可以激所有的设备)
    public void startAbleLink(String SSID, String password,
                              int timeout, final PayloadCallback<List<ACDeviceBind>> callback) {
        LogUtil.d(TAG, "Smart connection with : ssid = " + SSID);
        // The list collects devices in arrival order and the set filters out repeats; both belong
        // to this session's handler only.
        final List<ACDeviceBind> deviceList = new ArrayList<>();
        final HashSet<ACDeviceBind> hashSet = new HashSet<>();
        // Unlike the matching variant, success does not stop provisioning, so the session keeps
        // running until a timeout, an error or stopAbleLink.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {
                    case 0:
                        stopAbleLink();
                        callback.error((ACException) msg.obj);
                        break;
                    case 1:
                        ACDeviceBind deviceBind = (ACDeviceBind) msg.obj;
                        // HashSet.add returns false for an element equal to one already stored, so
                        // a device that keeps broadcasting its activation is reported once.
                        if (hashSet.add(deviceBind)) {
                            LogUtil.d(TAG, "Receive device:" + deviceBind.toString());
                            deviceList.add(deviceBind);
                            // Each time, the callback gets the same growing list object. For
                            // example, after two distinct devices it holds both, and the first one
                            // is passed again.
                            callback.success(deviceList);
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        // Find-all mode: every activation packet from the configured major domain is reported
        // until the socket times out.
        receive = new Receive(timeout, SSID, password);
        connection = new Thread(receive);
        connection.start();
        isAbleLink = true;

    }


    /**
     * The socket is closed first so a receive blocked in Receive.run throws SocketException, which
     * ends that thread without any callback. Any Exception from the vendor stop calls is logged
     * here and does not reach the caller.
     */
    public void stopAbleLink() {
        LogUtil.d(TAG, "stopAbleLink");
        isAbleLink = false;
        try {
            // Only the socket of the latest session is closed, because receive is replaced by each
            // startAbleLink call.
            if (receive != null) {
                receive.closeSocket();
            }

            // The branch must match the one Receive.run took, which holds as long as deviceType is
            // unchanged.
            switch (deviceType) {
                case AC.DEVICE_MTK:
                    if (IoTManager != null) {
                        IoTManager.StopSmartConnection();
                    }
                    break;
                case AC.DEVICE_HF:
                    if (null != mSnifferSmartLinker) {
                        mSnifferSmartLinker.setOnSmartLinkListener(null);
                        mSnifferSmartLinker.stop();
                    }
                    break;
                case AC.DEVICE_MX:
                    elapi.stopEasyLink();
                    break;
                case AC.DEVICE_MARVELL:
                    xmitter.cancel(true);
                    break;
                case AC.DEVICE_QCA4004:
                    if (sniffer != null) {
                        sniffer.stopSniffer();
                    }
                    break;
                case AC.DEVICE_MURATA:
                    smartConfig.stopConfig();
                    break;
                case AC.DEVICE_WM:
                    if (iSmartConfig != null) {
                        iSmartConfig.stopConfig();
                    }
                    break;
                case AC.DEVICE_RAK:
                    if (sdk != null) {
                        sdk.Stop();
                    }
                    break;
                case AC.DEVICE_TI:
                    tiSmartConfig.stopTransmitting();
                    break;
                case AC.DEVICE_ESP8266:
                    if (mEsptouchTask != null) {
                        mEsptouchTask.interrupt();
                    }
                    break;
                case AC.DEVICE_REALTEK:
                    SCLib.rtk_sc_stop();
                    SCLib.rtk_sc_exit();
                    // Ends the configuration phase's waits, which then end the session's thread.
                    connection.interrupt();
                    break;
                case AC.DEVICE_AI6060H:
                    if (sendUdpThread != null) {
                        sendUdpThread.setExitProcess(true);
                        sendUdpThread.interrupt();
                        sendUdpThread = null;
                    }
                    break;
                case AC.DEVICE_MILL:
                    xlwDevice.SmartConfigStop();
                    break;
            }
        } catch (Exception ex) {
            // Stopping is best effort; a vendor field left null for this type only produces this
            // log line.
            LogUtil.d(TAG, "stopAbleLink exception:" + ex.toString());
        }
    }

    /**
     * Latest session runnable; stopAbleLink reaches its socket through this field.
     */
    Receive receive;

    /**
     * One provisioning session: it starts the vendor transmission on its own thread, then listens
     * for activation packets until a match, a timeout, a closed socket or an error.
     */
    class Receive implements Runnable {

        private String physicalId;
        /**
         * True only for the constructor that takes a physical id; it selects whether the first
         * matching device ends the session or every device in the domain is reported.
         */
        private boolean isMatching;
        private String SSID;
        private String Password;
        private int TimeOut;
        /**
         * Local UDP port on which activation packets from devices are expected.
         */
        private int SERVERPORT = 8689;
        /**
         * Created lazily in run and closed by closeSocket; it stays null when run ends before the
         * listening step, for example after a Realtek interrupt.
         */
        DatagramSocket datagramSocket = null;

        public Receive(int TimeOut, String SSID, String Password) {
            this.TimeOut = TimeOut;
            this.SSID = SSID;
            this.Password = Password;
            this.isMatching = false;
        }

        public Receive(String physicalId, int TimeOut, String SSID, String Password) {
            this.TimeOut = TimeOut;
            this.physicalId = physicalId;
            this.SSID = SSID;
            this.Password = Password;
            this.isMatching = true;
        }

        /**
         * Vendor calls run first and most of them return right away, so listening starts while
         * devices are still being configured. Realtek blocks here for its whole send period first.
         * Outcomes go to the outer handler: code 1 with an ACDeviceBind, or code 0 with an
         * ACException.
         */
        public void run() {
            // Each session starts with no device reported yet.
            deviceFound = false;
            try {
                // Only logging depends on this check; a negative type still reaches the switch and
                // the listener.
                if (deviceType >= 0) {
                    LogUtil.d(TAG, "startAbleLink...");
                }
                switch (deviceType) {
                    case AC.DEVICE_MTK:
                        if (IoTManager != null) {
                            // The broadcast address and the auth mode from the latest scan results
                            // are passed to the MTK library together with the credentials.
                            IoTManager.StartSmartConnection(SSID, Password, "FF:FF:FF:FF:FF:FF", getAuthMode(SSID));
                        }
                        break;
                    case AC.DEVICE_HF:
                        // The listener is set after start, and its callbacks only log; activation
                        // results still come from the UDP listener below.
                        mSnifferSmartLinker.start(AC.context, Password, SSID);
                        mSnifferSmartLinker.setOnSmartLinkListener(new OnSmartLinkListener() {
                            @Override
                            public void onLinked(final SmartLinkedModule module) {
                                LogUtil.d(TAG, "C: 发现设备-->mac:" + module.getMac() + "  ip:" + module.getIp());
                            }

                            @Override
                            public void onCompleted() {
                                LogUtil.d(TAG, "C: 配置完成");
                            }

                            @Override
                            public void onTimeOut() {
                                LogUtil.d(TAG, "C: 配置超时");
                            }
                        });
                        break;
                    case AC.DEVICE_MX:
                        // The FTC callbacks only log, so a MAC and IP reported here never reach
                        // the result callback.
                        elapi.startFTC(SSID, Password, new FTCListener() {
                            public void onFTCfinished(String MAC, String IP) {
                                LogUtil.d(TAG, MAC + " " + IP);
                            }

                            public void isSmallMTU(int connection) {
                            }
                        });
                        break;
                    case AC.DEVICE_MARVELL:
                        // CRC32 checksums of the password and SSID bytes are handed to the Marvell
                        // transmitter together with the raw values; the int cast keeps the low 32
                        // bits of each checksum.
                        CRC32 crc32 = new CRC32();
                        crc32.reset();
                        crc32.update(Password.getBytes());
                        xmitter.passCRC = (int) crc32.getValue() & 0xFFFFFFFF;
                        xmitter.passphrase = Password.getBytes();
                        xmitter.passLen = Password.length();
                        xmitter.ssid = SSID;
                        xmitter.ssidLen = SSID.length();

                        CRC32 crc32_ssid = new CRC32();
                        crc32_ssid.reset();
                        crc32_ssid.update(xmitter.ssid.getBytes());
                        xmitter.ssidCRC = (int) crc32_ssid.getValue() & 0xFFFFFFFF;
                        // Both arrays are six characters long; the preamble is the fixed marker
                        // below and mac is filled from the connected BSSID.
                        xmitter.mac = new char[6];
                        xmitter.preamble = new char[6];

                        xmitter.preamble[0] = 'E';
                        xmitter.preamble[1] = 'Z';
                        xmitter.preamble[2] = 'P';
                        xmitter.preamble[3] = 'R';
                        xmitter.preamble[4] = '2';
                        xmitter.preamble[5] = '2';

                        // Each colon-separated hex pair of the BSSID becomes one char, for example
                        // "a4:5e:60:01:02:03" gives 0xa4, 0x5e, 0x60, 0x01, 0x02, 0x03.
                        WifiInfo wifiInf = mWifiManager.getConnectionInfo();
                        String[] macs = wifiInf.getBSSID().split(":");
                        LogUtil.d("MRVL", wifiInf.getBSSID());
                        for (int i = 0; i < 6; i++) {
                            xmitter.mac[i] = (char) (Integer.parseInt(macs[i], 16));
                        }
                        // The state machine is reset before every execution so that a new send
                        // starts from the beginning.
                        xmitter.resetStateMachine();
                        xmitter.execute("");
                        break;
                    case AC.DEVICE_QCA4004:
                        if (sniffer != null) {
                            sniffer.startSniffer(SSID, Password);
                        }
                        break;
                    case AC.DEVICE_MURATA:
                        smartConfig.startConfig(AC.context, SSID, Password, new UdpCallBackIf() {
                            @Override
                            public void udp_appConfigAck(int receiveData) {
                                if (receiveData > 0) {
                                    LogUtil.d(TAG, "C: 配置完成");
                                } else {
                                    LogUtil.d(TAG, "C: 配置超时");
                                }
                            }
                        });
                        break;
                    case AC.DEVICE_WM:
                        if (iSmartConfig != null) {
                            // If the target SSID already has a saved network configuration, the
                            // phone is asked to enable it first; configured SSIDs are stored in
                            // quotes, hence the quoted comparison string.
                            if (mWifiManager.isWifiEnabled() && Password != null) {
                                String ssidf = String.format("\"%s\"", SSID);
                                int nId = -1;
                                // 查找目标热点的SSID是否在已配置的无线网络列表中
                                for (WifiConfiguration wifiConf : mWifiManager.getConfiguredNetworks()) {
                                    // 比较获取当前配置的网络与目标网络SSID
                                    if (wifiConf.SSID.equals(ssidf)) {
                                        nId = wifiConf.networkId;
                                        break;
                                    }
                                }
                                // 如果查找到当前SSID已经过配置，则启用此网络
                                if (nId >= 0) {
                                    mWifiManager.enableNetwork(nId, true);
                                }
                            }
                            // Only the password is passed to the WM library; the SSID role here is
                            // limited to enabling the saved network above.
                            iSmartConfig.startConfig(Password);
                        }
                        break;
                    case AC.DEVICE_RAK:
                        if (sdk != null) {
                            // Builds password, a separator and SSID in one buffer; for example
                            // password "pw" and SSID "Net" give the bytes p, w, 0, N, e, t with
                            // length 6.
                            byte[] psk_data = (Password + "0" + SSID).getBytes();
                            // Replaces the character '0' placeholder with a zero byte; this lands
                            // on the placeholder when the password's char count equals its byte
                            // count.
                            psk_data[Password.length()] = 0;
                            sdk.Start(psk_data, psk_data.length);
                        }
                        break;
                    case AC.DEVICE_TI: {
                        // DhcpInfo gateway as a dotted string
                        int gatewayIp = mWifiManager.getDhcpInfo().gateway;
                        // DhcpInfo.gateway holds the first octet in its low byte, so the dotted
                        // string starts from the low byte.
                        String gateway = (gatewayIp & 0xff) + "." + (gatewayIp >> 8 & 0xff) + "."
                                + (gatewayIp >> 16 & 0xff) + "." + (gatewayIp >> 24 & 0xff);
                        // Kept in the field, so stopAbleLink can stop the transmitting.
                        tiSmartConfig = new SmartConfig(new SmartConfigListener() {
                            @Override
                            public void onSmartConfigEvent(SmartConfigListener.SmtCfgEvent event, Exception e) {
                            }
                        }, new byte[3], Password, null, gateway, SSID, (byte) 0, "");
                        // Starts the TI transmission; stopAbleLink later stops it through the
                        // tiSmartConfig field.
                        tiSmartConfig.transmitSettings();
                        break;
                    }
                    case AC.DEVICE_REALTEK:
                        // Polls the library for the phone's Wi-Fi IP up to 200 times in a row with
                        // no pause between calls.
                        int connect_count = 200;
                        int wifiIP = SCLib.WifiGetIpInt();

                        //Wait connect to wifi
                        while (connect_count > 0 && (wifiIP == 0)) {
                            wifiIP = SCLib.WifiGetIpInt();
                            connect_count--;
                        }

                        //If wifiIP = 0, maybe wifi connect fail.
                        if (wifiIP == 0) {
                            // Reported through the generic catch below as an INTERNAL_ERROR
                            // callback with this text.
                            throw new Exception("Allocating IP, please wait a moment");
                        }

                        // The profile is rebuilt from scratch for each session from the SSID,
                        // password and phone IP before sending starts.
                        SCLib.rtk_sc_reset();
                        SCLib.rtk_sc_set_default_pin("");
                        SCLib.rtk_sc_set_pin(null);
                        SCLib.rtk_sc_set_ssid(SSID);
                        SCLib.rtk_sc_set_password(Password);
                        SCLib.rtk_sc_set_ip(wifiIP);
                        SCLib.rtk_sc_build_profile();

                        // These settings are static library fields, so they apply to every
                        // SCLibrary user in the process; exception_action may adjust them right
                        // after.
                        SCLibrary.ProfileSendTimeMillis = 120000;
                        SCLibrary.ProfileSendTimeIntervalMs = 50;
                        SCLibrary.PacketSendTimeIntervalMs = 0;
                        SCLibrary.EachPacketSendCounts = 1;

                        // Cleared before starting so that a flag left from an earlier session does
                        // not end this one at once.
                        TimesupFlag_cfg = false;
                        exception_action();

                        SCLib.rtk_sc_start();
                        int watchCount = 0;
                        // Phase one sends fast for at most 30 s, or less if the session timeout or
                        // the library's code 0 comes first; for TimeOut 20000 the flag is set
                        // after 20 s and phase two is skipped.
                        while (true) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                // An interrupt from stopAbleLink ends the session here, before the
                                // UDP listener is opened, so no callback follows.
                                return;
                            }
                            watchCount += 1000;
                            if (watchCount >= TimeOut) //adjust the timeout
                            {
                                TimesupFlag_cfg = true;
                            }
                            if (TimesupFlag_cfg || watchCount >= 30000) {
                                break;
                            }
                        }

                        // Keep sending with slower intervals until the timeout expires
                        if (!TimesupFlag_cfg) {
                            int count = 0;
                            SCLibrary.ProfileSendTimeIntervalMs = 200;
                            SCLibrary.PacketSendTimeIntervalMs = 10;
                            SCLibrary.EachPacketSendCounts = 1;
                            // Phase two sends more slowly for the rest of the timeout; for TimeOut
                            // 60000 the check is 30 - count < 0, so it ends after about 31 more
                            // seconds.
                            while (true) {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    return;
                                }
                                count++;
                                if (((TimeOut - 30000) / 1000) - count < 0) {
                                    break;
                                }
                            }

                            // Sending stops after phase two; when the flag ended phase one, the
                            // library handler or timeout path has already handled stopping.
                            SCLib.rtk_sc_stop();

                        }


                        // After Realtek sending ends, listening still starts with a full TimeOut
                        // on the socket.
                        break;
                    case AC.DEVICE_ESP8266:
                        // The ESP task runs on a further thread so this runnable can go on to open
                        // the UDP listener at once.
                        new Thread(new Runnable() {
                            public void run() {
                                mEsptouchTask = new EsptouchTask(SSID, getBssid(), Password, false, AC.context);
                                mEsptouchTask.executeForResults(0);
                            }
                        }).start();
                        break;
                    case AC.DEVICE_MILL:
                        // The listener callbacks only log; MILL results are taken from the UDP
                        // activation packets like all other types.
                        xlwDevice.SetXlwDeviceListener(new XlwDevice.XlwDeviceListener() {
                            @Override
                            public void onStatusChange(String devId, int status) {

                            }

                            @Override
                            public boolean onSmartFound(String devId, String localIp, String fwVer, String prdId, String extra) {

                                LogUtil.d("ACDeviceActivatorMILL", String.format("onSmartFound(),mac=%s, ip=%s, ver=%s, cap=%s, ext=%s", devId, localIp, fwVer, prdId, extra));
                                return true;
                            }

                            @Override
                            public boolean onSearchFound(String devId, String localIp, String fwVer, String prdId, String extra) {
                                LogUtil.d("ACDeviceActivatorMILL", String.format("onSearchFound(), mac=%s, ip=%s, version=%s, capability=%s, ext=%s", devId, localIp, fwVer, prdId, extra));

                                return true;
                            }

                            @Override
                            public void onReceive(String devId, byte[] data, int len) {
                                String rsp = new String(data, 0, len);
                                LogUtil.d("ACDeviceActivatorMILL", String.format("Main onReceive(): mac=%s, length=%d, rsp=%s", devId, len, rsp));
                            }

                            @Override
                            public void onSendError(String devId, int sn, int errorNo) {
                                if (errorNo == -1) {
                                    // 发送忙
                                    LogUtil.d("ACDeviceActivatorMILL", String.format("onSendError(): mac=%s, sn=%d, send busy", devId, sn));
                                } else if (errorNo == -10) {
                                    // 发送超时
                                    LogUtil.d("ACDeviceActivatorMILL", String.format("onSendError(): mac=%s, sn=%d, send time out", devId, sn));
                                } else if (errorNo == -2) {
                                    // 无效Mac地址
                                    LogUtil.d("ACDeviceActivatorMILL", String.format("onSendError(): mac=%s, sn=%d, device mac invalid", devId, sn));
                                } else if (errorNo == -11) {
                                    // 设备离线
                                    LogUtil.d("ACDeviceActivatorMILL", String.format("onSendError(): mac=%s, sn=%d, device offline", devId, sn));
                                } else if (errorNo == -3) {
                                    // 设备不在局域网
                                    LogUtil.d("ACDeviceActivatorMILL", String.format("onSendError(): mac=%s, sn=%d, device not in local network", devId, sn));
                                } else if (errorNo == -4) {
                                    LogUtil.d("ACDeviceActivatorMILL", String.format("onSendError(): mac=%s, sn=%d, device not in local network", devId, sn));
                                } else {
                                    // 其它错误
                                    LogUtil.d("ACDeviceActivatorMILL", String.format("onSendError(): mac=%s, sn=%d, err=%d", devId, sn, errorNo));
                                }

                            }

                        });
                        // The session timeout is passed through to the MILL library as its own
                        // config time limit.
                        xlwDevice.SmartConfigStart(SSID, Password, TimeOut);
                        break;
                    case AC.DEVICE_AI6060H:
                        // A running send thread is reused, and stopAbleLink clears the field so
                        // the next session starts a fresh one.
                        if (sendUdpThread == null) {
                            // The phone's IPv4 address is passed as the int that WifiInfo reports.
                            sendUdpThread = new SendUdpThread(SSID, Password, mWifiManager.getConnectionInfo().getIpAddress());
                            sendUdpThread.setExitProcess(false);
                            sendUdpThread.start();
                        }
                        break;
                }

                LogUtil.d(TAG, "C: Connecting...");
                // SO_REUSEADDR must be set before bind, which is why the socket is created unbound
                // first.
                if (datagramSocket == null) {
                    datagramSocket = new DatagramSocket(null);
                    datagramSocket.setReuseAddress(true);
                    datagramSocket.bind(new InetSocketAddress(SERVERPORT));
                }
                // A receive that waits longer than TimeOut ms throws SocketTimeoutException, which
                // ends the session through the catch below.
                datagramSocket.setSoTimeout(TimeOut);
                // One 80-byte buffer and packet are reused for every receive; a longer datagram is
                // cut to the buffer size.
                byte[] buf = new byte[80];
                DatagramPacket headPacket = new DatagramPacket(buf, buf.length);
                while (true) {
                    LogUtil.d(TAG, "C: Receiving...");
                    datagramSocket.receive(headPacket);
                    // 解析UDP请求报文
                    ACMessage message = ACMessage.getUDPZMessage(buf);

                    // Packets that are not valid activation messages are skipped and the loop
                    // waits again.
                    if (message == null) {
                        continue;
                    }
                    ACMessageHead msgHead = message.getMessageHead();
                    LogUtil.d(TAG, "C: Received:" + "\n" + msgHead.toString());
                    // 27: device activation message
                    if (msgHead.getPayloadLen() >= 16 &&
                            msgHead.getMsgCode() == 27) {
                        // The payload holds a 6-byte major domain, a 2-byte sub domain, then the
                        // physical device id.
                        byte[] payload = message.getMsgPayload();
                        // Version 1 ids are always 16 bytes; other versions use the rest of the
                        // payload, for example a payload length of 24 gives 16 and 40 gives 32.
                        int idLen = msgHead.getVersion() == 1 ? 16 : msgHead.getPayloadLen() - 8;
                        // Guards the slices below; a payload shorter than the id it declares is
                        // skipped.
                        if (payload == null || payload.length < 8 + idLen) {
                            continue;
                        }
                        // Big-endian 48-bit value from bytes 0 to 5; for example 00 00 00 00 01 02
                        // gives 258.
                        long majorDomainId = ((long) (payload[0] & 0xff) << 40) + ((long) (payload[1] & 0xff) << 32) + ((long) (payload[2] & 0xff) << 24) + ((payload[3] & 0xff) << 16)
                                + ((payload[4] & 0xff) << 8) + (payload[5] & 0xff);
                        // Big-endian 16-bit value from bytes 6 and 7; 00 05 gives 5.
                        long subDomainId = (((payload[6] & 0xff) << 8) + (payload[7] & 0xff));
                        LogUtil.d(TAG, "C: majorDomainId:" + majorDomainId + "   subDomainId:" + subDomainId);
                        // Decoded with the platform default charset.
                        String physicalDeviceId = new String(payload, 8, idLen);

                        LogUtil.d(TAG, "C: physicalDeviceId:" + physicalDeviceId);
                        // A message is obtained for every accepted packet but only sent when it
                        // matches the domain checks below.
                        Message msg = handler.obtainMessage();
                        msg.what = 1;
                        // In matching mode a packet from the right domain with another id is
                        // ignored; the else branch is only reached when not matching.
                        if (isMatching && majorDomainId == AC.majorDomainId) {// 只激活指定的设备
                            if (physicalDeviceId.equals(physicalId)) {
                                msg.obj = new ACDeviceBind(subDomainId, physicalDeviceId);
                                handler.sendMessage(msg);
                                // Leaving the loop ends run normally, so the handler's success
                                // path does the stopping.
                                break;
                            }
                        } else if (majorDomainId == AC.majorDomainId) {
                            deviceFound = true;
                            msg.obj = new ACDeviceBind(subDomainId, physicalDeviceId);
                            handler.sendMessage(msg);
                        }
                    }
                }


            } catch (SocketTimeoutException e) {
                // In find-all mode a timeout after at least one device counts as a normal end;
                // matching mode never sets deviceFound, so its timeout is always an error.
                if (!deviceFound) {
                    Message msg = handler.obtainMessage();
                    msg.what = 0;
                    msg.obj = new ACException(ACException.TIMEOUT, "time out");
                    handler.sendMessage(msg);
                } else {
                    // Runs on this session thread rather than through the handler, so the caller
                    // gets no further callback.
                    stopAbleLink();
                }

            } catch (SocketException e) {
                // Expected when stopAbleLink closes the socket during receive; it is only logged,
                // with no callback.
                LogUtil.d(TAG, e.toString());
            } catch (Exception e) {
                // Any other failure, including the Realtek IP wait, becomes an INTERNAL_ERROR
                // reported through the handler, which stops the session in matching mode and in
                // find-all mode.
                Message msg = handler.obtainMessage();
                msg.what = 0;
                msg.obj = new ACException(ACException.INTERNAL_ERROR, e.toString());
                handler.sendMessage(msg);
            }
        }

        /**
         * Safe to call before the socket exists; closing wakes a blocked receive with
         * SocketException.
         */
        public void closeSocket() {
            if (datagramSocket != null) {
                LogUtil.d(TAG, "C: Socket close.");
                datagramSocket.close();
            }
        }

    }

    /**
     * Adjusts the static Realtek send intervals for some phone makes and models, then for fast
     * links.
     */
    private void exception_action() {
        // Each branch matches the manufacturer name ignoring case, and then tests the model name.
        if (android.os.Build.MANUFACTURER.equalsIgnoreCase("Samsung")) {
            if (android.os.Build.MODEL.equalsIgnoreCase("G9008")) {
                SCLibrary.PacketSendTimeIntervalMs = 10;
            } else if (android.os.Build.MODEL.contains("SM-G9208")) {
                SCLibrary.PacketSendTimeIntervalMs = 10;
            } else if (android.os.Build.MODEL.contains("N900")) {
                SCLibrary.PacketSendTimeIntervalMs = 5;
            } else if (android.os.Build.MODEL.contains("SM-N910U")) {
                SCLibrary.PacketSendTimeIntervalMs = 5;
            }
        } else if (android.os.Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
            if (android.os.Build.MODEL.equalsIgnoreCase("MI 4W")) {
                SCLibrary.PacketSendTimeIntervalMs = 5;
            }
        } else if (android.os.Build.MANUFACTURER.equalsIgnoreCase("Sony")) {
            if (android.os.Build.MODEL.indexOf("Xperia") > 0) {
                SCLibrary.PacketSendTimeIntervalMs = 5;
            }
        }
        //Set send packets and receive packets
        WifiInfo wifiinfo = mWifiManager.getConnectionInfo();
        // Checked last, so on a link faster than 78 Mbps these values replace any model-specific
        // interval set above.
        if (wifiinfo.getLinkSpeed() > 78) {
            SCLibrary.ProfileSendTimeIntervalMs = 100;
            SCLibrary.PacketSendTimeIntervalMs = 15;
        }
    }
}
