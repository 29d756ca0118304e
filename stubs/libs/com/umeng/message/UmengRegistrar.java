// Stand-in for the Umeng push SDK (not served by any registry): only the members the SDK calls;
// no push service exists here, so no registration id is ever issued.
package com.umeng.message;

import android.content.Context;

public class UmengRegistrar {
    /**
     * Returns "" as the phone is never registered.
     */
    public static String getRegistrationId(Context context) {
        return "";
    }
}
