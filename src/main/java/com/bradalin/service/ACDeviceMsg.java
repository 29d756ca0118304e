/*
 * Holds one device packet: a numeric code, raw payload bytes, an optional description and a
 * security mode that starts as DYNAMIC_ENCRYPTED. The payload can be set directly as bytes, or
 * produced from an ACObject through ACObjectMarshaller or from an ACKLVObject through
 * ACKLVDeviceMsgMarshaller. The KLV path also keeps the source object, so getKLVObject can hand it
 * back without parsing. The other getters decode content each time they are called.
 */
package com.bradalin.service;

import com.bradalin.cloudservice.ACObjectMarshaller;

import java.io.IOException;

/**
 * <strong>设备端</strong> <br>
 * 数据包封装类
 */
public class ACDeviceMsg {
    ACDeviceSecurityMode securityMode = ACDeviceSecurityMode.DYNAMIC_ENCRYPTED; //default
    private int code;
    private byte[] content;
    private ACKLVObject object;
    private String description;

    public ACDeviceMsg() {

    }

    public ACDeviceMsg(int code, byte[] content) {
        this();
        this.code = code;
        this.content = content;
    }

    public ACDeviceMsg(int code, byte[] content, String description) {
        this(code, content);
        this.description = description;
    }

    public ACDeviceMsg(int code, ACObject content) {
        this();
        this.code = code;
        // An IOException here is swallowed without logging, and content is left null.
        try {
            this.content = ACObjectMarshaller.marshal(content);
        } catch (IOException e) {
        }
    }

    public ACDeviceMsg(int code, ACObject content, String description) {
        this(code, content);
        this.description = description;
    }

    public ACDeviceMsg(int code, ACKLVObject content) {
        this();
        this.code = code;
        // The KLV object is cached next to its bytes; a null or key-less object marshals to null
        // content.
        object = content;
        this.content = ACKLVDeviceMsgMarshaller.marshal(content);
    }

    public ACDeviceMsg(int code, ACKLVObject content, String description) {
        this(code, content);
        this.description = description;
    }

    public void setSecurityMode(ACDeviceSecurityMode mode) {
        securityMode = mode;
    }

    public ACDeviceSecurityMode getSecurityMode() {
        return securityMode;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public void setObject(ACObject content) {
        try {
            this.content = ACObjectMarshaller.marshal(content);
        } catch (IOException e) {
            System.out.println("object[" + content.toString() + "] marshal to content error[" + e.toString() + "]");
        }
    }

    public ACObject getObject() {
        // A fresh empty ACObject is filled in place, so a failed unmarshal still returns a
        // non-null object.
        ACObject ret = new ACObject();
        try {
            ACObjectMarshaller.unmarshal(ret, content);
        } catch (IOException e) {
            System.out.println("content[" + new String(content) + "] unmarshal to ACObject error[" + e.toString() + "]");
        }
        return ret;
    }

    public ACKLVObject getKLVObject() {
        // The cached object takes precedence over content, even after setContent or setObject has
        // replaced the bytes.
        if (object != null)
            return object;
        // Only reached when no object is cached; null or empty content gives null.
        return ACKLVDeviceMsgMarshaller.unmarshal(content);
    }

    public void setKLVObject(ACKLVObject content) {
        object = content;
        this.content = ACKLVDeviceMsgMarshaller.marshal(content);
    }

    /**
     * 获取错误描述信息
     *
     * @return 描述
     */
    public String getDescription() {
        return description;
    }

    /**
     * 设置错误描述信息
     *
     * @param description 描述
     */
    public void setDescription(String description) {
        this.description = description;
    }
}
