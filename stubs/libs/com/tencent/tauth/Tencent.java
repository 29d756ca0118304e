// Stand-in for the QQ SDK's entry point (the QQ SDK is not served by any registry): a plain sign-in
// and share with no QQ app or server. The QQ account of "this device" is the one a test or the
// start gives setAccount; login signs it in and answers, on the main thread, with its open id and
// access token (and expires_in); without an account it answers onError. Share succeeds for a
// signed-in account and an image file that exists, and sends nothing anywhere.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.connect.share.QQShare;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

public class Tencent {

    /** Seconds a sign-in lasts. */
    private static final String EXPIRES_IN = "7776000";

    private static Account account;

    private final QQToken token;

    private Tencent(String appId) {
        token = new QQToken(appId);
    }

    /**
     * Sets the QQ account that sign-in signs in.
     */
    public static synchronized void setAccount(String openId, String accessToken, String nickname, String avatarUrl) {
        account = new Account(openId, accessToken, nickname, avatarUrl);
    }

    public static synchronized void clearAccount() {
        account = null;
    }

    public static synchronized Account getAccount() {
        return account;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public boolean isSessionValid() {
        return token.isSessionValid();
    }

    public int login(Activity activity, String scope, final IUiListener listener) {
        final Account a = getAccount();
        post(new Runnable() {
            @Override
            public void run() {
                if (a == null) {
                    listener.onError(new UiError(-1, "not signed in", "no QQ account on this device"));
                    return;
                }
                token.setAccessToken(a.accessToken, EXPIRES_IN);
                token.setOpenId(a.openId);
                JSONObject response = new JSONObject();
                try {
                    response.put("ret", 0);
                    response.put("openid", a.openId);
                    response.put("access_token", a.accessToken);
                    response.put("expires_in", EXPIRES_IN);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                listener.onComplete(response);
            }
        });
        return 0;
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public QQToken getQQToken() {
        return token;
    }

    public void logout(Context context) {
        token.setAccessToken(null, "0");
        token.setOpenId(null);
    }

    public void shareToQQ(Activity activity, final Bundle params, final IUiListener listener) {
        final Account a = getAccount();
        post(new Runnable() {
            @Override
            public void run() {
                String image = params.getString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL);
                if (a == null) {
                    listener.onError(new UiError(-1, "not signed in", "no QQ account on this device"));
                } else if (image == null || !new File(image).isFile()) {
                    listener.onError(new UiError(-2, "no image", "no image file at " + image));
                } else {
                    listener.onComplete(new JSONObject());
                }
            }
        });
    }

    /**
     * Sign-in answers its listener directly, never through an activity result, so there is
     * nothing to hand on here.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static final class Account {
        public final String openId;
        public final String accessToken;
        public final String nickname;
        public final String avatarUrl;

        Account(String openId, String accessToken, String nickname, String avatarUrl) {
            this.openId = openId;
            this.accessToken = accessToken;
            this.nickname = nickname;
            this.avatarUrl = avatarUrl;
        }
    }
}
