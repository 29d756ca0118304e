// Stand-in for the WeChat SDK (not served by any registry): a plain WeChat with no app or server.
// WeChat counts as installed only while a test or the start has set this device's account with
// setAccount: the authorisation code WeChat hands out when that account approves a sign-in (the
// cloud stand-in's OAuth endpoints turn it into a token, open id and profile). A request is
// accepted (sendReq returns true) only while installed; nothing is sent anywhere.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class WXAPIFactory {

    private static String accountCode;

    public static synchronized void setAccount(String authCode) {
        accountCode = authCode;
    }

    public static synchronized void clearAccount() {
        accountCode = null;
    }

    public static synchronized String getAccount() {
        return accountCode;
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                return true;
            }

            @Override
            public boolean isWXAppInstalled() {
                return getAccount() != null;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                return isWXAppInstalled();
            }
        };
    }
}
