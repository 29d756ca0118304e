package com.bradalin.service;

/**
 * An open id bound to the account, with its platform.
 */
public class ACOpenIdInfo {
    private ACThirdPlatform platform;
    private String openId;

    /**
     * The platform is held by reference. For OTHER, its provider can change after construction
     * because the enum constant is shared.
     */
    public ACOpenIdInfo(ACThirdPlatform platform, String openId) {
        this.platform = platform;
        this.openId = openId;
    }

    public ACThirdPlatform getPlatform() {
        return platform;
    }

    public String getOpenId() {
        return openId;
    }
}
