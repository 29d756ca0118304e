/*
 * Thin static wrappers that pass each call straight to the cloud SDK's account, feedback and file
 * managers, or to its service messaging. They keep no state of their own, and results come back
 * only through the callbacks the caller passes. The sub-domain and service constants fill in
 * feedback and route every service message, so changing them changes where the app's requests land
 * on the cloud side.
 */
package com.lansatra.goje.healthcare.utils;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.ProgressCallback;
import com.bradalin.cloudservice.VoidCallback;
import com.bradalin.service.ACFeedback;
import com.bradalin.service.ACFileInfo;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;
import com.bradalin.service.ACThirdPlatform;
import com.bradalin.service.ACUserInfo;

import java.io.File;

/**
 * The app's calls into the cloud SDK, and the app's cloud constants (shared with the Application
 * class that calls AC.init).
 */
public class ACHelper {

    /**
     * Neither MAJOR_DOMAIN nor MAJOR_DOMAIN_ID is read by this class's own methods.
     */
    public static final String MAJOR_DOMAIN = "goje";
    public static final long MAJOR_DOMAIN_ID = 1;
    /**
     * Used both as the default feedback category and as the address of every sendToService call.
     */
    public static final String SUB_DOMAIN = "healthcare";
    /** The app's own cloud service, which takes the hc_* messages. */
    public static final String SERVICE_NAME = "hc-service";
    public static final int SERVICE_VERSION = 1;

    /**
     * Signs in with a third-party platform's identity and token; the callback receives the cloud
     * account's user info or the failure.
     */
    public static void loginWithOpenId(ACThirdPlatform platform, String openId, String accessToken,
                                       PayloadCallback<ACUserInfo> callback) {
        AC.accountMgr().loginWithOpenId(platform, openId, accessToken, callback);
    }

    public static void getUserProfile(PayloadCallback<ACObject> callback) {
        AC.accountMgr().getUserProfile(callback);
    }

    public static void setUserProfile(ACObject profile, VoidCallback callback) {
        AC.accountMgr().setUserProfile(profile, callback);
    }

    public static void logout() {
        AC.accountMgr().logout();
    }

    /**
     * Feedback without a category is filed under the app's sub-domain.
     */
    public static void submitFeedback(ACFeedback feedback, VoidCallback callback) {
        // Only a null sub-domain is replaced, so a value the caller set, even an empty one, is
        // kept.
        if (feedback.getSubDomain() == null) {
            feedback.setSubDomain(SUB_DOMAIN);
        }
        AC.feedbackMgr().submitFeedback(feedback, callback);
    }

    public static void uploadFile(ACFileInfo file, ProgressCallback progressCallback, VoidCallback callback) {
        AC.fileMgr().uploadFile(file, progressCallback, callback);
    }

    public static void getDownloadUrl(ACFileInfo file, long expireSeconds, PayloadCallback<String> callback) {
        AC.fileMgr().getDownloadUrl(file, expireSeconds, callback);
    }

    /** Downloads url into file (no CRC check). */
    public static void downloadFile(File file, String url, VoidCallback callback) {
        AC.fileMgr().downloadFile(file, url, 0, null, callback);
    }

    /**
     * Each request goes to the same sub-domain, service name and version; the callback receives
     * the service's reply message.
     */
    public static void sendToService(ACMsg req, PayloadCallback<ACMsg> callback) {
        AC.sendToService(SUB_DOMAIN, SERVICE_NAME, SERVICE_VERSION, req, callback);
    }
}
