/*
 * Declares the account calls; all but three report asynchronously through a VoidCallback or
 * PayloadCallback, while updateAccessToken, isLogin and logout take no callback.
 */
package com.bradalin.service;

import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;

import java.util.List;

/**
 * Account jobs: sign-up, login (by account or open id), profile, session.
 */
public interface ACAccountMgr {
    void sendVerifyCode(String account, int template, VoidCallback callback);

    void checkVerifyCode(String account, String verifyCode, PayloadCallback<Boolean> callback);

    void register(String email, String phone, String password, String name, String verifyCode, PayloadCallback<ACUserInfo> callback);

    void checkExist(String account, PayloadCallback<Boolean> callback);

    void login(String account, String password, PayloadCallback<ACUserInfo> callback);

    /**
     * Synchronous and throwing, unlike the rest: ACServiceClient calls it on its background thread
     * when the stored token expiry has passed, before sending a signed request, and an ACException
     * here becomes that request's error with nothing sent.
     */
    void updateAccessToken() throws ACException;

    void loginWithOpenId(ACThirdPlatform thirdPlatform, String openId, String accessToken, PayloadCallback<ACUserInfo> callback);

    void bindWithOpenId(ACThirdPlatform thirdPlatform, String openId, String accessToken, VoidCallback callback);

    void bindWithAccount(String email, String phone, String password, String nickName, String verifyCode, VoidCallback callback);

    void listAllOpenIds(PayloadCallback<List<ACOpenIdInfo>> callback);

    void changePhone(String phone, String password, String verifyCode, VoidCallback callback);

    void changeEmail(String email, String password, String verifyCode, VoidCallback callback);

    void changeNickName(String nickName, VoidCallback callback);

    void changePassword(String oldPswd, String newPswd, VoidCallback callback);

    /**
     * Yields an ACUserInfo, like login and register, rather than only a success signal.
     */
    void resetPassword(String account, String pwd, String verifyCode, PayloadCallback<ACUserInfo> callback);

    void setUserProfile(ACObject userProfile, VoidCallback callback);

    void getUserProfile(PayloadCallback<ACObject> callback);

    boolean isLogin();

    void logout();
}
