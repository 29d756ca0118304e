// Stand-in for the QQ SDK (not served by any registry): the keys and flags of a share's Bundle.
package com.tencent.connect.share;

public class QQShare {

    public static final String SHARE_TO_QQ_IMAGE_LOCAL_URL = "image_local_url";
    public static final String SHARE_TO_QQ_APP_NAME = "app_name";
    public static final String SHARE_TO_QQ_KEY_TYPE = "key_type";
    public static final String SHARE_TO_QQ_EXT_INT = "ext_int";

    public static final int SHARE_TO_QQ_FLAG_QZONE_AUTO_OPEN = 1;
    public static final int SHARE_TO_QQ_FLAG_QZONE_ITEM_HIDE = 2;
}
