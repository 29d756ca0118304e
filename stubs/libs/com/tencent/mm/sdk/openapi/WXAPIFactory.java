// Stand-in for the WeChat SDK (not served by any registry): a plain WeChat with no app or server.
// WeChat counts as installed only while a test or the start has set this device's account with
// setAccount: the authorisation code WeChat hands out when that account approves a sign-in (the
// cloud stand-in's OAuth endpoints turn it into a token, open id and profile). A request is
// accepted (sendReq returns true) only while installed; nothing goes over a network. A sign-in
// request is approved at once: as WeChat does, the answer (error code 0 and the account's code)
// comes back by opening the app's <package>.wxapi.WXEntryActivity, whose handleIntent call hands
// it to its IWXAPIEventHandler.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendAuth;

public class WXAPIFactory {

    private static final String EXTRA_ERR_CODE = "wx_auth_err_code";
    private static final String EXTRA_CODE = "wx_auth_code";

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

    public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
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
                String code = getAccount();
                if (code != null && req instanceof SendAuth.Req) {
                    Intent answer = new Intent().setClassName(context, context.getPackageName() + ".wxapi.WXEntryActivity");
                    answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    answer.putExtra(EXTRA_ERR_CODE, 0);
                    answer.putExtra(EXTRA_CODE, code);
                    context.startActivity(answer);
                }
                return code != null;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (!intent.hasExtra(EXTRA_CODE)) {
                    return false;
                }
                SendAuth.Resp resp = new SendAuth.Resp();
                resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, -1);
                resp.code = intent.getStringExtra(EXTRA_CODE);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
