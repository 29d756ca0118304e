package com.bradalin.service;

/**
 * Third-party sign-in platforms; provider is the name the cloud knows the platform by. OTHER is
 * shared, so its provider is the one last set.
 */
public enum ACThirdPlatform {
    QQ("qq"), SINA("sina"), WEIXIN("weixin"), JINGDONG("jingdong"), OTHER("other");

    /**
     * This field is public and mutable. setProvider on OTHER changes it for every holder of the
     * constant, across the whole process.
     */
    public String provider;

    ACThirdPlatform(String provider) {
        this.provider = provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }
}
