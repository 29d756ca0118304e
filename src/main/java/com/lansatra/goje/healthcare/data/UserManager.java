package com.lansatra.goje.healthcare.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.lansatra.goje.healthcare.utils.LogUtils;
import com.tencent.tauth.Tencent;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Holds the signed-in user, its QQ session and its avatar for the whole app.
 */
public class UserManager {

    private static final String TAG = UserManager.class.getSimpleName();

    private static UserManager instance;

    private UserInfo user;
    private Tencent tencent;
    private Bitmap bitmap;

    private UserManager() {
    }

    /**
     * Synchronized so that two first calls on different threads still create only one instance.
     */
    public static synchronized UserManager getInstance() {
        if (instance == null) {
            instance = new UserManager();
        }
        return instance;
    }

    public UserInfo getUser() {
        return user;
    }

    /**
     * Replaces the user, but a cached avatar stays until clearBitmap() is called.
     */
    public void setUser(long userId, String openId, String platform, String nickName, String iconUrl) {
        user = new UserInfo(userId, openId, platform, nickName, iconUrl);
    }

    public Tencent getTencent() {
        return tencent;
    }

    public void setTencent(Tencent tencent) {
        this.tencent = tencent;
    }

    /**
     * The avatar from the user's icon URL, fetched once and kept until clearBitmap(). Blocks on
     * the network: call it off the main thread. Null without an icon or when the fetch fails.
     */
    public synchronized Bitmap getBitmap() {
        // A failed fetch leaves bitmap null, so the next call tries again. An undecodable image
        // also returns null.
        if (bitmap == null && user != null && !TextUtils.isEmpty(user.getIcon())) {
            try (InputStream in = new URL(user.getIcon()).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                // A malformed icon URL is an IOException too, so it ends up here.
                LogUtils.e(TAG, "getBitmap", e.toString());
            }
        }
        return bitmap;
    }

    public synchronized void clearBitmap() {
        bitmap = null;
    }
}
