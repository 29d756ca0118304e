// Stand-in for the QQ SDK (not served by any registry): the profile call. For a session of the
// account set on Tencent it answers, on the main thread, with its nickname and avatar URL
// ("figureurl" and "figureurl_qq_2"); for any other session with onError.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(final IUiListener listener) {
        final Tencent.Account a = Tencent.getAccount();
        final boolean valid = a != null && token.isSessionValid() && a.openId.equals(token.getOpenId())
                && a.accessToken.equals(token.getAccessToken());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!valid) {
                    listener.onError(new UiError(-1, "invalid session", "the session is not one of this device's QQ account"));
                    return;
                }
                // Only ret, nickname and two avatar keys are given; the real QQ profile response
                // also carries fields such as gender.
                JSONObject response = new JSONObject();
                try {
                    response.put("ret", 0);
                    response.put("nickname", a.nickname);
                    response.put("figureurl", a.avatarUrl);
                    response.put("figureurl_qq_2", a.avatarUrl);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                listener.onComplete(response);
            }
        });
    }
}
