/*
 * Chooses how a device packet is protected: no encryption, static encryption or dynamic
 * encryption.
 */
package com.bradalin.service;

public enum ACDeviceSecurityMode {
    /**
     * 不加密
     */
    NO_ENCRYPTED,
    /**
     * 静态加密
     */
    STATIC_ENCRYPTED,
    /**
     * 动态加密
     */
    DYNAMIC_ENCRYPTED
}
