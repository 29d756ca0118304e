package com.bradalin.service;

/**
 * <strong>设备端</strong> <br>
 * 需要实现此接口,平台调用此接口实现数据包的处理
 */
public abstract class ACDeviceStub {

    /**
     * The service is held in a private field with no getter.
     */
    public ACDeviceStub(ACService service) {
        this.service = service;
    }

    private ACService service;

    /**
     * 接收数据包回调接口
     *
     * @param pkey    平台分配
     * @param request  请求包信息
     * @param response 响应包信息
     */
    public abstract void handleControlMsg(String pkey, ACDeviceMsg request, ACDeviceMsg response);
}
