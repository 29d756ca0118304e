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

    public static final String PUSH_PATH = "/zc-push";

    /**
     * Regions, indexed by AC.REGIONAL_*, as named in the production hosts ("router-china.invalid",
     * "gateway-china.invalid"); placeholders that no run uses.
     */
    private static final String[] PRODUCTION_REGIONS = {
            "china", "southeast-asia", "east-china", "north-america", "central-europe"};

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
        return mode == AC.TEST_MODE ? routerAddr : "http://router-" + PRODUCTION_REGIONS[regional] + ".invalid";
    }

    public static String getHttpsRouterAddr() {
        return mode == AC.TEST_MODE ? routerAddr : "https://router-" + PRODUCTION_REGIONS[regional] + ".invalid";
    }

    public static String getAppGatewayAddr() {
        return mode == AC.TEST_MODE ? "ws" + routerAddr.substring(routerAddr.indexOf(':')) + PUSH_PATH
                : "ws://gateway-" + PRODUCTION_REGIONS[regional] + ".invalid" + PUSH_PATH;
    }
}
