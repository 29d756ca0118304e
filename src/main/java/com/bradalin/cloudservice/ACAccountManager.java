/*
 * Implements the client side of account management for a cloud service: verification codes,
 * registration, password and open-id login, account binding, contact and password changes, profile
 * storage and logout. Each remote call builds an ACMsg that names the service method and sends it
 * to the "zc-account" service at the HTTPS router address. The outcome goes to the caller's
 * callback, asynchronously except for updateAccessToken, which returns only after the reply. Login
 * state lives in shared preferences under the "ablecloud_private_*" keys: the login-type calls
 * write the user id, tokens and expiry times, isLogin reads them, and logout deletes them. Methods
 * that need a signed-in user check isLogin first, so a login-type call must succeed before bind,
 * change, list or profile calls will send anything.
 */
package com.bradalin.cloudservice;

import android.os.AsyncTask;

import com.bradalin.common.ACConfiguration;
import com.bradalin.service.ACAccountMgr;
import com.bradalin.service.ACContext;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;
import com.bradalin.service.ACOpenIdInfo;
import com.bradalin.service.ACThirdPlatform;
import com.bradalin.service.ACUserInfo;
import com.bradalin.utils.LogUtil;
import com.bradalin.utils.PreferencesUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Holds no session state of its own apart from TAG; every session value goes through
 * PreferencesUtils with AC.context, so separate instances of this class see the same login state.
 */
public class ACAccountManager implements ACAccountMgr {
    /**
     * Log tag, used only by the debug line in resetPassword.
     */
    private static final String TAG = ACAccountManager.class.getSimpleName();

    /**
     * Asks the server to send a verification code to account, passing the template number through
     * unchanged. An empty account is rejected through callback.error on the calling thread before
     * any request is built, and a null account throws NullPointerException from length().
     */
    @Override
    public void sendVerifyCode(String account, int template, final VoidCallback callback) {
        if (account.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else {
            final ACMsg req = new ACMsg();
            // Calls made before login build an ACContext from AC.majorDomain directly, while the
            // calls for a signed-in user start from ACMsg.getACMsg("").
            ACContext context = new ACContext(AC.majorDomain, false);
            req.setContext(context);
            req.setName("sendVerifyCode");
            req.put("account", account);
            req.put("template", template);
            // executeOnExecutor with THREAD_POOL_EXECUTOR lets this request run alongside other
            // AsyncTasks instead of waiting on the default serial executor. In the listener, an
            // error reply becomes an ACException built from its code and its "error" string, and a
            // failure reported through error() is passed on unchanged. Every asynchronous method
            // below follows this same pattern.
            new ACServiceClient("zc-account", 1, ACConfiguration.getHttpsRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode(), resp.getString("error")));
                    } else {
                        callback.success();
                    }
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Asks the server whether verifyCode matches the code sent to account and hands back the
     * reply's "valid" flag. A wrong code still reaches success, with false; only error replies and
     * transport failures reach callback.error.
     */
    @Override
    public void checkVerifyCode(String account, String verifyCode, final PayloadCallback<Boolean> callback) {
        // An empty account or code is refused here. A null account or code throws before any
        // request is made.
        if (account.length() <= 0 || verifyCode.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else {
            ACMsg req = new ACMsg();
            ACContext context = new ACContext(AC.majorDomain, false);
            req.setContext(context);
            req.setName("checkVerifyCode");
            req.put("account", account);
            req.put("verifyCode", verifyCode);
            new ACServiceClient("zc-account", 1, ACConfiguration.getHttpsRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode(), resp.getString("error")));
                    } else {
                        boolean valid = resp.getBoolean("valid");
                        callback.success(valid);
                    }
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Creates an account identified by email, phone or both, then stores the returned session
     * exactly as login does, so the user is signed in once success runs. At least one of email and
     * phone must be non-empty, and password and verifyCode must be non-null and non-empty.
     * Example: email null and phone "" make the first group true, so the call fails with
     * INVALID_PARAMETERS and no request is sent.
     */
    @Override
    public void register(String email, String phone, String password, String name, String verifyCode, final PayloadCallback<ACUserInfo> callback) {
        if (((email == null || email.length() <= 0) && (phone == null || phone.length() <= 0))
                || password.length() <= 0 || verifyCode.length()<=0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else {
            ACMsg req = new ACMsg();
            ACContext context = new ACContext(AC.majorDomain, false);
            context.setMethodVersion(1);
            req.setContext(context);
            req.setName("register");
            // Null contacts are left out of the request, but an empty non-null one is still sent.
            // Example: email "" with phone "123" passes the check above, and both keys go into the
            // request.
            if(email!=null){
                req.put("email", email);
            }
            if(phone!=null){
                req.put("phone", phone);
            }
            // The nickname is optional and is sent only when non-empty.
            if(name != null && name.length()>0){
                req.put("nickName", name);
            }
            req.put("verifyCode", verifyCode);
            req.put("password",password);
            new ACServiceClient("zc-account", 1, ACConfiguration.getHttpsRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode(), resp.getString("error")));
                    } else {
                        // The session is saved to preferences before the callback runs, so code
                        // inside success already sees the new user id and tokens.
                        long uid = resp.getLong("userId");
                        String token = resp.getString("token");
                        String tokenExpire = resp.getString("tokenExpire");
                        String refreshToken = resp.getString("refreshToken");
                        String refreshTokenExpire = resp.getString("refreshTokenExpire");
                        String name = resp.getString("nickName");
                        PreferencesUtils.putLong(AC.context, "ablecloud_private_userId", uid);
                        PreferencesUtils.putString(AC.context, "ablecloud_private_token", token);
                        PreferencesUtils.putString(AC.context, "ablecloud_private_refresh_token", refreshToken);
                        // Both expiry strings are parsed as UTC "yyyy-MM-dd HH:mm:ss" into epoch
                        // milliseconds. A ParseException is swallowed: any expiry key not yet
                        // written keeps its previous value, and success is still reported. If the
                        // refresh expiry was never stored, it reads as 0, which isLogin accepts.
                        try {
                            PreferencesUtils.putLong(AC.context, "ablecloud_private_token_expire", getDateFormat().parse(tokenExpire).getTime());
                            PreferencesUtils.putLong(AC.context, "ablecloud_private_fefresh_token_expire", getDateFormat().parse(refreshTokenExpire).getTime());
                        } catch (ParseException e) {
                        }
                        // Only the user id and nickname reach the caller; the tokens are kept only
                        // in preferences.
                        callback.success(new ACUserInfo(uid,name));
                    }
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Reports whether account is already registered, using the reply's "exist" flag. An empty
     * account is refused locally, and a null one throws.
     */
    @Override
    public void checkExist(String account, final PayloadCallback<Boolean> callback) {
        if (account.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else {
            ACMsg req = new ACMsg();
            ACContext context = new ACContext(AC.majorDomain, false);
            req.setContext(context);
            req.setName("checkExist");
            req.put("account", account);
            new ACServiceClient("zc-account", 1, ACConfiguration.getHttpsRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode(), resp.getString("error")));
                    } else {
                        boolean isExist = resp.getBoolean("exist");
                        callback.success(isExist);
                    }
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Signs in with account and password and saves the returned session the same way register
     * does. A previous user's id and tokens are overwritten without a call to logout, and the
     * stored device count key is left untouched.
     */
    @Override
    public void login(final String account, final String password, final PayloadCallback<ACUserInfo> callback) {
        if (account.length() <= 0 || password.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else {
            ACMsg req = new ACMsg();
            ACContext context = new ACContext(AC.majorDomain, false);
            context.setMethodVersion(1);
            req.setContext(context);
            req.setName("login");
            req.put("account", account);
            req.put("password", password);
            new ACServiceClient("zc-account", 1, ACConfiguration.getHttpsRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode(), resp.getString("error")));
                    } else {
                        long uid = resp.getLong("userId");
                        String token = resp.getString("token");
                        String tokenExpire = resp.getString("tokenExpire");
                        String refreshToken = resp.getString("refreshToken");
                        String refreshTokenExpire = resp.getString("refreshTokenExpire");
                        String name = resp.getString("nickName");
                        // Same storage sequence as in register. The key strings must stay
                        // identical in all five copies, because isLogin and logout read and remove
                        // them by these exact names.
                        PreferencesUtils.putLong(AC.context, "ablecloud_private_userId", uid);
                        PreferencesUtils.putString(AC.context, "ablecloud_private_token", token);
                        PreferencesUtils.putString(AC.context, "ablecloud_private_refresh_token", refreshToken);
                        try {
                            PreferencesUtils.putLong(AC.context, "ablecloud_private_token_expire", getDateFormat().parse(tokenExpire).getTime());
                            PreferencesUtils.putLong(AC.context, "ablecloud_private_fefresh_token_expire", getDateFormat().parse(refreshTokenExpire).getTime());
                        } catch (ParseException e) {
                        }
                        callback.success(new ACUserInfo(uid,name));
                    }
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Renews the access token synchronously: postData hands back the reply directly, so the
     * calling thread waits for the whole round trip. Unlike the callback methods, failures are
     * thrown as ACException, and the message comes from getErrMsg rather than the reply's "error"
     * field.
     */
    @Override
    public void updateAccessToken() throws ACException {
        ACMsg req = new ACMsg();
        // This is the only context in this class built with true as its second argument.
        ACContext context = new ACContext(AC.majorDomain, true);
        context.setMethodVersion(1);
        req.setContext(context);
        req.setName("updateAccessToken");
        ACServiceSyncClient syncClient = new ACServiceSyncClient("zc-account", 1, ACConfiguration.getHttpsRouterAddr(), req);
        ACMsg resp = syncClient.postData();
        if (resp.isErr()) {
            throw new ACException(resp.getErrCode(), resp.getErrMsg());
        } else {
            // Only the access token and the two expiry times are replaced; the stored refresh
            // token and user id stay as they were.
            String token = resp.getString("token");
            String tokenExpire = resp.getString("tokenExpire");
            String refreshTokenExpire = resp.getString("refreshTokenExpire");
            PreferencesUtils.putString(AC.context, "ablecloud_private_token", token);
            try {
                PreferencesUtils.putLong(AC.context, "ablecloud_private_token_expire", getDateFormat().parse(tokenExpire).getTime());
                PreferencesUtils.putLong(AC.context, "ablecloud_private_fefresh_token_expire", getDateFormat().parse(refreshTokenExpire).getTime());
            } catch (ParseException e) {
            }
        }
    }

    /**
     * Signs in with an identity from a third-party platform. thirdPlatform.provider names the
     * platform and is sent together with openId and the platform's accessToken. On success the
     * session is stored as in a password login. thirdPlatform must be non-null, and openId and
     * accessToken must be non-empty.
     */
    @Override
    public void loginWithOpenId(ACThirdPlatform thirdPlatform, String openId, String accessToken, final PayloadCallback<ACUserInfo> callback) {
        if (openId.length() <= 0 || accessToken.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else {
            ACMsg req = new ACMsg();
            ACContext context = new ACContext(AC.majorDomain, false);
            context.setMethodVersion(1);
            req.setContext(context);
            req.setName("loginWithOpenId");
            req.put("provider", thirdPlatform.provider);
            req.put("openId", openId);
            req.put("accessToken", accessToken);
            new ACServiceClient("zc-account", 1, ACConfiguration.getHttpsRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode(), resp.getString("error")));
                    } else {
                        long uid = resp.getLong("userId");
                        String token = resp.getString("token");
                        String tokenExpire = resp.getString("tokenExpire");
                        String refreshToken = resp.getString("refreshToken");
                        String refreshTokenExpire = resp.getString("refreshTokenExpire");
                        String name = resp.getString("nickName");
                        PreferencesUtils.putLong(AC.context, "ablecloud_private_userId", uid);
                        PreferencesUtils.putString(AC.context, "ablecloud_private_token", token);
                        PreferencesUtils.putString(AC.context, "ablecloud_private_refresh_token", refreshToken);
                        try {
                            PreferencesUtils.putLong(AC.context, "ablecloud_private_token_expire", getDateFormat().parse(tokenExpire).getTime());
                            PreferencesUtils.putLong(AC.context, "ablecloud_private_fefresh_token_expire", getDateFormat().parse(refreshTokenExpire).getTime());
                        } catch (ParseException e) {
                        }
                        callback.success(new ACUserInfo(uid,name));
                    }
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Links a third-party identity to the signed-in account. Parameters are checked before the
     * login state, so an empty openId reports INVALID_PARAMETERS even when nobody is signed in.
     */
    @Override
    public void bindWithOpenId(ACThirdPlatform thirdPlatform, String openId, String accessToken, final VoidCallback callback) {
        if (openId.length() <= 0 || accessToken.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            // Requests for a signed-in user start from ACMsg.getACMsg("") instead of a hand-built
            // ACContext.
            ACMsg req = ACMsg.getACMsg("");
            req.setName("bindWithOpenId");
            req.put("provider", thirdPlatform.provider);
            req.put("openId", openId);
            req.put("accessToken", accessToken);
            new ACServiceClient("zc-account", 1, ACConfiguration.getHttpsRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode(), resp.getString("error")));
                    } else {
                        callback.success();
                    }
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Attaches an email or phone with a password to the signed-in account. The contact rule is the
     * same as in register: email or phone must be non-empty, and password and verifyCode must be
     * non-empty. Nothing in preferences changes on success.
     */
    @Override
    public void bindWithAccount(String email, String phone, String password, String nickName, String verifyCode, final VoidCallback callback) {
        if (((email==null || email.length()<=0) && (phone==null || phone.length() <= 0))
                || password.length() <= 0 || verifyCode.length()<=0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg("");
            req.setName("bindWithAccount");
            if(email!=null){
                req.put("email",email);
            }
            if(phone!=null){
                req.put("phone",phone);
            }
            req.put("password",password);
            // Unlike register, put is called with nickName whatever its value, including null or
            // empty.
            req.put("nickName",nickName);
            req.put("verifyCode",verifyCode);
            new ACServiceClient("zc-account", 1, ACConfiguration.getHttpsRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode(), resp.getString("error")));
                    } else {
                        callback.success();
                    }
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Fetches the third-party identities bound to the signed-in account. Each entry of the reply's
     * "openIds" list, with its openId and provider, becomes an ACOpenIdInfo, and the list keeps
     * the reply's order.
     */
    @Override
    public void listAllOpenIds(final PayloadCallback<List<ACOpenIdInfo>> callback) {
        if (!isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg("");
            req.setName("listAllOpenIds");
            new ACServiceClient("zc-account", 1, ACConfiguration.getHttpsRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode(), resp.getString("error")));
                    } else {
                        List<ACObject> objectList = resp.getList("openIds");
                        List<ACOpenIdInfo> openIdInfos = new ArrayList<>();
                        // An empty "openIds" list in the reply gives an empty list to success.
                        for (ACObject object : objectList) {
                            String openId = object.getString("openId");
                            String provider = object.getString("provider");
                            // Providers are matched by exact, case-sensitive string equality
                            // against QQ, SINA, WEIXIN and JINGDONG, in that order. A null
                            // provider throws NullPointerException from equals.
                            if (provider.equals(ACThirdPlatform.QQ.provider)) {
                                openIdInfos.add(new ACOpenIdInfo(ACThirdPlatform.QQ, openId));
                            } else if (provider.equals(ACThirdPlatform.SINA.provider)) {
                                openIdInfos.add(new ACOpenIdInfo(ACThirdPlatform.SINA, openId));
                            } else if (provider.equals(ACThirdPlatform.WEIXIN.provider)) {
                                openIdInfos.add(new ACOpenIdInfo(ACThirdPlatform.WEIXIN, openId));
                            } else if (provider.equals(ACThirdPlatform.JINGDONG.provider)) {
                                openIdInfos.add(new ACOpenIdInfo(ACThirdPlatform.JINGDONG, openId));
                            } else {
                                // Any other provider string is set on ACThirdPlatform.OTHER
                                // through setProvider before the entry is built with OTHER.
                                ACThirdPlatform.OTHER.setProvider(provider);
                                openIdInfos.add(new ACOpenIdInfo(ACThirdPlatform.OTHER, openId));
                            }
                        }
                        callback.success(openIdInfos);
                    }
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Replaces the phone of the signed-in account, sending password and verifyCode in the same
     * request. All three must be non-empty, and that check runs before the login check.
     */
    @Override
    public void changePhone(final String phone,final String password,final String verifyCode,final VoidCallback callback) {
        if (phone.length() <= 0 || password.length() <= 0 || verifyCode.length()<=0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg("");
            req.setName("changePhone");
            req.put("phone",phone);
            req.put("password",password);
            req.put("verifyCode",verifyCode);
            new ACServiceClient("zc-account", 1, ACConfiguration.getHttpsRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode(), resp.getString("error")));
                    } else {
                        callback.success();
                    }
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Email counterpart of changePhone, with the checks in the same order: empty inputs give
     * INVALID_PARAMETERS, then a missing login gives NO_LOGIN.
     */
    @Override
    public void changeEmail(final String email, final String password, final String verifyCode, final VoidCallback callback){
        if (email.length() <= 0 || password.length() <= 0 || verifyCode.length()<=0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg("");
            req.setName("changeEmail");
            req.put("email",email);
            req.put("password",password);
            req.put("verifyCode",verifyCode);
            new ACServiceClient("zc-account", 1, ACConfiguration.getHttpsRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode(), resp.getString("error")));
                    } else {
                        callback.success();
                    }
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Sends a new nickname for the signed-in account. Nothing is stored locally on success, so an
     * ACUserInfo returned earlier keeps the old name.
     */
    @Override
    public void changeNickName(String nickName, final VoidCallback callback) {
        if (nickName.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg("");
            req.setName("changeNickName");
            req.put("nickName", nickName);
            new ACServiceClient("zc-account", 1, ACConfiguration.getHttpsRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode(), resp.getString("error")));
                    } else {
                        callback.success();
                    }
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }


    /**
     * Changes the password from oldPswd to newPswd, then replaces the stored user id, tokens and
     * expiry times with those in the reply. The nickname is not read, and success carries no
     * payload.
     */
    @Override
    public void changePassword(String oldPswd, String newPswd, final VoidCallback callback) {
        if (oldPswd.length() <= 0 || newPswd.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else if (!isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = new ACMsg();
            // The context takes the stored user id, which would default to 0 if none were saved.
            // isLogin has just required a positive id, so 0 does not occur on this path.
            ACContext context = new ACContext(AC.majorDomain, "",
                    PreferencesUtils.getLong(AC.context, "ablecloud_private_userId", 0));
            context.setMethodVersion(1);
            req.setContext(context);
            req.setName("changePassword");
            req.put("old", oldPswd);
            req.put("new", newPswd);
            new ACServiceClient("zc-account", 1, ACConfiguration.getHttpsRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode(), resp.getString("error")));
                    } else {
                        long uid = resp.getLong("userId");
                        String token = resp.getString("token");
                        String tokenExpire = resp.getString("tokenExpire");
                        String refreshToken = resp.getString("refreshToken");
                        String refreshTokenExpire = resp.getString("refreshTokenExpire");
                        PreferencesUtils.putLong(AC.context, "ablecloud_private_userId", uid);
                        PreferencesUtils.putString(AC.context, "ablecloud_private_token", token);
                        PreferencesUtils.putString(AC.context, "ablecloud_private_refresh_token", refreshToken);
                        try {
                            PreferencesUtils.putLong(AC.context, "ablecloud_private_token_expire", getDateFormat().parse(tokenExpire).getTime());
                            PreferencesUtils.putLong(AC.context, "ablecloud_private_fefresh_token_expire", getDateFormat().parse(refreshTokenExpire).getTime());
                        } catch (ParseException e) {
                        }
                        callback.success();
                    }
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }
    }

    /**
     * Sets a new password for account using verifyCode without requiring a prior login, then signs
     * the user in with the returned session. Only account and pwd are checked locally; verifyCode
     * is sent as given.
     */
    @Override
    public void resetPassword(String account, String pwd,String verifyCode,final PayloadCallback<ACUserInfo> callback) {
        if (account.length() <= 0 || pwd.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else {
            ACMsg req = new ACMsg();
            // With nobody signed in, the stored user id defaults to 0 and the context carries 0.
            // After an earlier login it carries that user's id, whatever account is passed.
            ACContext context = new ACContext(AC.majorDomain, "",
                    PreferencesUtils.getLong(AC.context, "ablecloud_private_userId", 0));
            context.setMethodVersion(1);
            req.setContext(context);
            req.setName("resetPassword");
            req.put("account", account);
            req.put("password", pwd);
            req.put("verifyCode", verifyCode);
            new ACServiceClient("zc-account", 1, ACConfiguration.getHttpsRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode(), resp.getString("error")));
                    } else {
                        long uid = resp.getLong("userId");
                        String token = resp.getString("token");
                        String tokenExpire = resp.getString("tokenExpire");
                        String refreshToken = resp.getString("refreshToken");
                        String refreshTokenExpire = resp.getString("refreshTokenExpire");
                        String name = resp.getString("nickName");
                        // Debug log of the new user id only; the tokens are not logged.
                        LogUtil.d(TAG,"uid:"+uid);
                        PreferencesUtils.putLong(AC.context, "ablecloud_private_userId", uid);
                        PreferencesUtils.putString(AC.context, "ablecloud_private_token", token);
                        PreferencesUtils.putString(AC.context, "ablecloud_private_refresh_token", refreshToken);
                        try {
                            PreferencesUtils.putLong(AC.context, "ablecloud_private_token_expire", getDateFormat().parse(tokenExpire).getTime());
                            PreferencesUtils.putLong(AC.context, "ablecloud_private_fefresh_token_expire", getDateFormat().parse(refreshTokenExpire).getTime());
                        } catch (ParseException e) {
                        }
                        callback.success(new ACUserInfo(uid,name));
                    }
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Sends userProfile for the signed-in user as a single "userProfile" field. Success carries
     * nothing, and no local copy is kept.
     */
    @Override
    public void setUserProfile(ACObject userProfile, final VoidCallback callback){
        if (!isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg("");
            req.setName("setUserProfile");
            req.put("userProfile",userProfile);
            new ACServiceClient("zc-account", 1, ACConfiguration.getHttpsRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode(), resp.getString("error")));
                    } else {
                        callback.success();
                    }
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Reads the "userProfile" object from the reply for the signed-in user and passes it to
     * success unchanged.
     */
    @Override
    public void getUserProfile(final PayloadCallback<ACObject> callback){
        if (!isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else {
            ACMsg req = ACMsg.getACMsg("");
            req.setName("getUserProfile");
            new ACServiceClient("zc-account", 1, ACConfiguration.getHttpsRouterAddr(), req, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    if (resp.isErr()) {
                        callback.error(new ACException(resp.getErrCode(), resp.getString("error")));
                    } else {
                        ACObject userProfile = resp.getACObject("userProfile");
                        callback.success(userProfile);
                    }
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Decides login from preferences alone, with no network call. A positive user id must be
     * stored, and the refresh-token expiry must be absent (read as 0) or more than 5 seconds ahead
     * of now. Example: an expiry of now + 3000 ms gives false, now + 6000 ms gives true, and a
     * missing user id reads as -1 and always gives false. The access-token expiry is not
     * consulted.
     */
    @Override
    public boolean isLogin() {
        long refreshTokenExpire = PreferencesUtils.getLong(AC.context, "ablecloud_private_fefresh_token_expire", 0);
        long userId = PreferencesUtils.getLong(AC.context, "ablecloud_private_userId", -1);
        return (userId > 0) && (refreshTokenExpire == 0 || refreshTokenExpire > (System.currentTimeMillis() + 5000));//是否在缓存中有登陆信息
    }

    /**
     * Ends the session locally: removes the user id, both tokens, both expiry times and the stored
     * device count, so isLogin returns false afterwards, then disconnects the push manager. No
     * request is sent to the account service.
     */
    @Override
    public void logout() {
        PreferencesUtils.removeKey(AC.context, "ablecloud_private_userId");
        PreferencesUtils.removeKey(AC.context, "ablecloud_private_token");
        PreferencesUtils.removeKey(AC.context, "ablecloud_private_token_expire");
        PreferencesUtils.removeKey(AC.context, "ablecloud_private_refresh_token");
        PreferencesUtils.removeKey(AC.context, "ablecloud_private_fefresh_token_expire");
        PreferencesUtils.removeKey(AC.context, "ablecloud_privatedevices_num");
        AC.pushMgr().disconnect();
    }

    /**
     * Returns a new formatter for "yyyy-MM-dd HH:mm:ss" on every call, so separate calls never
     * share one SimpleDateFormat, a class that is not safe for concurrent use.
     */
    private SimpleDateFormat getDateFormat() {
        SimpleDateFormat formater = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        // The UTC zone makes parse read server times as UTC, so the stored millisecond values do
        // not depend on the device's time zone.
        formater.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formater;
    }
}
