package com.bradalin.service;

import com.bradalin.cloudservice.AC;
import com.bradalin.common.ACHelper;
import com.bradalin.common.ACSignature;
import com.bradalin.utils.PreferencesUtils;

/**
 * The request context sent as X-Zc-* headers. A context with a user id is signed with the stored
 * access token; one made for a refresh (updateAccessToken) is signed with the refresh token;
 * a pre-login context carries the domain only.
 */
public class ACContext {
    private String majorDomain;
    private Long majorDomainId;
    private String subDomain;
    private String accessMode;
    private String traceId;
    private String traceStartTime;
    private long signUserId;
    private boolean refresh;
    private ACSignature signature;
    private Integer methodVersion;
    private String phoneId;

    /**
     * @param refresh true only for the refresh of the access token, which is signed for the
     *                stored user with the stored refresh token; false for calls made before login
     */
    public ACContext(String majorDomain, boolean refresh) {
        this.majorDomain = majorDomain;
        // Read when the context is built, so a later change to AC.majorDomainId does not reach it.
        this.majorDomainId = AC.majorDomainId;
        this.refresh = refresh;
        // A refresh context signs as the stored user. When no user id is stored, it reads as 0 and
        // the context stays unsigned.
        if (refresh) {
            signUserId = PreferencesUtils.getLong(AC.context, "ablecloud_private_userId", 0);
        }
    }

    /**
     * @param userId 0 leaves the request unsigned
     */
    public ACContext(String majorDomain, String subDomain, long userId) {
        this.majorDomain = majorDomain;
        this.majorDomainId = AC.majorDomainId;
        // Null and "" both leave subDomain null.
        if (subDomain != null && subDomain.length() > 0) {
            this.subDomain = subDomain;
        }
        // A value of 0 or less leaves the request unsigned, because signature() and getUserId both
        // test for a value above 0.
        this.signUserId = userId;
    }

    /**
     * Signs on first use, when the request is sent, so that a token refreshed just before
     * sending is the one that signs it.
     */
    private ACSignature signature() {
        // Made once and then cached, so timestamp, timeout, nonce and signature always come from
        // the same signature even when read one at a time.
        if (signature == null && signUserId > 0) {
            // The refresh request signs with the refresh token. Every other request signs with the
            // access token.
            signature = refresh
                    ? new ACSignature(PreferencesUtils.getString(AC.context, "ablecloud_private_refresh_token"))
                    : new ACHelper().genSignature();
        }
        return signature;
    }

    public String getMajorDomain() {
        return majorDomain;
    }

    public Long getMajorDomainId() {
        return majorDomainId;
    }

    public String getSubDomain() {
        return subDomain;
    }

    public String getAccessMode() {
        return accessMode;
    }

    public void setAccessMode(String accessMode) {
        this.accessMode = accessMode;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getTraceStartTime() {
        return traceStartTime;
    }

    /**
     * The first of these getters to be called signs the context, which fixes its timestamp at that
     * moment.
     */
    public String getTimestamp() {
        return signature() == null ? null : signature().getTimestamp();
    }

    public String getTimeout() {
        return signature() == null ? null : signature().getTimeout();
    }

    public String getNonce() {
        return signature() == null ? null : signature().getNonce();
    }

    /** Does not sign, so ACServiceClient can ask before refreshing the token that signs. */
    public String getUserId() {
        return signUserId > 0 ? String.valueOf(signUserId) : null;
    }

    public String getSignature() {
        return signature() == null ? null : signature().getSignature();
    }

    public Integer getMethodVersion() {
        return methodVersion;
    }

    /**
     * Stays null until set.
     */
    public void setMethodVersion(int methodVersion) {
        this.methodVersion = methodVersion;
    }

    public String getPhoneId() {
        return phoneId;
    }
}
