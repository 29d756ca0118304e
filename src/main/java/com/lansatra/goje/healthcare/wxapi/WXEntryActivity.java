package com.lansatra.goje.healthcare.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lansatra.goje.healthcare.activity.LoginActivity;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * Opened by WeChat with its answer to a request; a sign-in answer goes on to LoginActivity as the
 * "wechat-access-token" broadcast with the error code and the authorisation code.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IWXAPI wx = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        // The activity has no screen of its own and finishes once the intent has been handed on.
        wx.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only sign-in answers are passed on. Answers of any other kind are dropped.
        if (resp instanceof SendAuth.Resp) {
            Intent intent = new Intent(LoginActivity.ACTION_WECHAT_ACCESS_TOKEN);
            intent.putExtra(LoginActivity.EXTRA_ERR_CODE, resp.errCode);
            intent.putExtra(LoginActivity.EXTRA_CODE, ((SendAuth.Resp) resp).code);
            sendBroadcast(intent);
        }
    }
}
