package com.bradalin.common;

import com.bradalin.cloudservice.AC;
import com.bradalin.utils.PreferencesUtils;

/**
 * Signs for the signed-in user with the access token the cloud issued at login.
 */
public class ACHelper {
    /**
     * Reads the token on each call, so a token stored since the last call is the one used.
     */
    public ACSignature genSignature() {
        return new ACSignature(PreferencesUtils.getString(AC.context, "ablecloud_private_token"));
    }
}
