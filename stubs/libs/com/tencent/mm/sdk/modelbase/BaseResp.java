// Stand-in for the WeChat SDK (not served by any registry): what every answer from WeChat carries.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {

    public int errCode;
}
