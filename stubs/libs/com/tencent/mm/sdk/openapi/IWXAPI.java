// Stand-in for the WeChat SDK (not served by any registry): the app's handle on WeChat.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    boolean sendReq(BaseReq req);

    /** Hands the answer WeChat opened the app's entry activity with to the handler. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
