package com.bradalin.common;

import com.bradalin.cloudservice.AC;

/**
 * Server mode, region and addresses (base URLs without a trailing slash). In TEST_MODE every
 * address derives from the router address that AC.setRouterAddress sets (local development): the
 * https router is the same address and the push gateway is its WebSocket form with the path
 * /zc-push. In PRODUCTION_MODE each region has its named addresses.
 */
public class ACConfiguration {
    /** Seconds. */
    public static int CONNECT_TIMEOUT = 10;
    /** Seconds. */
    public static int READ_TIMEOUT = 15;

    /**
     * Appended to the gateway host in both modes.
     */
    public static final String PUSH_PATH = "/zc-push";

    /** Production hosts per region, indexed by AC.REGIONAL_*; placeholders that no run uses. */
    private static final String[] PRODUCTION_ROUTERS = {
            "http://router-china.invalid", "http://router-southeast-asia.invalid",
            "http://router-east-china.invalid", "http://router-north-america.invalid",
            "http://router-central-europe.invalid"};
    /**
     * Indexed by regional like PRODUCTION_ROUTERS, so all three arrays must keep the same region
     * order.
     */
    private static final String[] PRODUCTION_HTTPS_ROUTERS = {
            "https://router-china.invalid", "https://router-southeast-asia.invalid",
            "https://router-east-china.invalid", "https://router-north-america.invalid",
            "https://router-central-europe.invalid"};
    private static final String[] PRODUCTION_PUSH_GATEWAYS = {
            "ws://gateway-china.invalid" + PUSH_PATH, "ws://gateway-southeast-asia.invalid" + PUSH_PATH,
            "ws://gateway-east-china.invalid" + PUSH_PATH, "ws://gateway-north-america.invalid" + PUSH_PATH,
            "ws://gateway-central-europe.invalid" + PUSH_PATH};

    /**
     * Production and China unless setMode and setRegional are called.
     */
    private static int mode = AC.PRODUCTION_MODE;
    private static int regional = AC.REGIONAL_CHINA;
    private static String routerAddr;

    public static void setMode(int mode) {
        ACConfiguration.mode = mode;
    }

    public static int getMode() {
        return mode;
    }

    public static void setRegional(int regional) {
        ACConfiguration.regional = regional;
    }

    public static void setRouterAddr(String routerAddr) {
        ACConfiguration.routerAddr = routerAddr;
    }

    public static String getRouterAddr() {
        // In TEST_MODE this is null until setRouterAddr is called.
        return mode == AC.TEST_MODE ? routerAddr : PRODUCTION_ROUTERS[regional];
    }

    /**
     * TEST_MODE returns the router address unchanged, whatever its scheme.
     */
    public static String getHttpsRouterAddr() {
        return mode == AC.TEST_MODE ? routerAddr : PRODUCTION_HTTPS_ROUTERS[regional];
    }

    public static String getAppGatewayAddr() {
        return mode == AC.TEST_MODE ? "ws" + routerAddr.substring(routerAddr.indexOf(':')) + PUSH_PATH
                : PRODUCTION_PUSH_GATEWAYS[regional];
    }
}
