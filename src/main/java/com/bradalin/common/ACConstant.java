package com.bradalin.common;

import com.bradalin.service.ACDeviceFind;

import java.util.List;

/**
 * Static, so every caller shares one scan result. It is null until assigned.
 */
public class ACConstant {
    /** Devices found by the last successful local scan; cleared when a scan fails or without Wi-Fi. */
    public static List<ACDeviceFind> deviceFinds;
}
