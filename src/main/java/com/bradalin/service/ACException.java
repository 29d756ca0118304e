/*
 * Checked exception that carries an integer error code together with the usual message or cause.
 * The public static fields list the known codes, from 1984 to 1999 with 1994 and 1996 left out.
 * They are not final, so they can be reassigned at run time. Each constructor stores the given
 * code unchanged, and getErrorCode returns it.
 */
package com.bradalin.service;

/**
 * <strong>手机APP端</strong> <br>
 * 错误封装类
 */
public class ACException extends Exception {

    //crc校验错误
    public static int CHECK_CRC_FAILURE = 1984;
    //已经连接过wifi
    public static int CONNECTED_FIRST = 1985;
    //没有wifi连接
    public static int NO_WIFI_CONNECTED = 1986;
    //没有网络
    public static int NO_NETWORK_AVAILABLE = 1987;
    //找不到局域网设备
    public static int LOCAL_DEVICE_OFFLINE = 1988;
    //错误的载荷
    public static int INVALID_PAYLOAD = 1989;
    //查询为空
    public static int ENTRY_EMPTY = 1990;
    //错误的参数
    public static int INVALID_PARAMETERS = 1991;
    //未登录
    public static int NO_LOGIN = 1992;
    //请求超时
    public static int TIMEOUT = 1993;
    //序列化错误
    public static int MARSHAL_ERROR = 1995;
    //错误的载荷格式
    public static int WRONG_PAYLOAD_FORMAT = 1997;
    //网络异常
    public static int INTERNET_ERROR = 1998;
    //未定义的服务器内部错误
    public static int INTERNAL_ERROR = 1999;
    /**
     * Assigned only by the constructors, so it never changes after construction.
     */
    private int errorCode;

    public ACException(int code) {
        super();
        this.errorCode = code;
    }

    public ACException(int code, String detailMessage) {
        super(detailMessage);
        this.errorCode = code;
    }

    public ACException(int code, Throwable throwable) {
        super(throwable);
        this.errorCode = code;
    }

    /**
     * 获取返回码
     *
     * @return 返回码
     */
    public int getErrorCode() {
        return errorCode;
    }
}
