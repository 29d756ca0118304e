package com.bradalin.service;

import com.bradalin.cloudservice.AC;
import com.bradalin.utils.PreferencesUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * A cloud message: its name (the last segment of the request URL, or the reply's X-Zc-Msg-Name),
 * its context, its attributes and an optional raw or stream payload. A reply named
 * {@link #ERR_NAME} is an error whose code is the "errorCode" attribute and whose text is "error".
 */
public class ACMsg extends ACObject {
    public static final String ACK_NAME = "X-Zc-Ack";
    public static final String ERR_NAME = "X-Zc-Err";

    private String name;
    private ACContext context;
    private String payloadFormat;
    private byte[] payload;
    private InputStream streamPayload;
    /**
     * The length of payload, or the size given with the stream. It is 0 when setPayload gets null.
     */
    private int payloadSize;

    /**
     * A message signed for the stored user; a null or empty subDomain sends no Sub-Domain header.
     */
    public static ACMsg getACMsg(String subDomain) {
        ACMsg msg = new ACMsg();
        // The stored user id is read now. If none is stored, it reads as 0 and the message goes
        // unsigned.
        msg.setContext(subDomain);
        return msg;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ACContext getContext() {
        return context;
    }

    public void setContext(ACContext context) {
        this.context = context;
    }

    public void setContext(String subDomain) {
        this.context = new ACContext(AC.majorDomain, subDomain,
                PreferencesUtils.getLong(AC.context, "ablecloud_private_userId", 0));
    }

    public boolean isErr() {
        // Called on the constant, so a null name is not an error.
        return ERR_NAME.equals(name);
    }

    public Integer getErrCode() {
        return getInt("errorCode");
    }

    public String getErrMsg() {
        return getString("error");
    }

    public String getPayloadFormat() {
        return payloadFormat;
    }

    public int getPayloadSize() {
        return payloadSize;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload, String format) {
        this.payload = payload;
        this.payloadFormat = format;
        // Leaves streamPayload as it was. Whichever setter ran last decides payloadSize.
        this.payloadSize = payload == null ? 0 : payload.length;
    }

    public InputStream getStreamPayload() {
        return streamPayload;
    }

    public void setStreamPayload(InputStream streamPayload, int size) {
        this.streamPayload = streamPayload;
        this.payloadSize = size;
        // Replaces any format set before and leaves payload as it was. The size is not checked
        // against the stream.
        this.payloadFormat = "application/octet-stream";
    }

    public void closeStreamPayload() throws IOException {
        if (streamPayload != null) {
            streamPayload.close();
            // Set to null so that a second call does nothing.
            streamPayload = null;
        }
    }
}
