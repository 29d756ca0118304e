package com.lansatra.goje.healthcare.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.service.ACException;
import com.bradalin.service.ACObject;
import com.bradalin.service.ACThirdPlatform;
import com.bradalin.service.ACUserInfo;
import com.lansatra.goje.healthcare.R;
import com.lansatra.goje.healthcare.data.UserManager;
import com.lansatra.goje.healthcare.sql.DataBaseManager;
import com.lansatra.goje.healthcare.utils.ACHelper;
import com.lansatra.goje.healthcare.utils.LogUtils;
import com.lansatra.goje.healthcare.utils.UtilsHelper;
import com.tencent.connect.UserInfo;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in through QQ or WeChat. Both paths end in a cloud login with openId and accessToken; the
 * user is then saved and sent to profile entry or the main screen.
 */
public class LoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initDataBase();
        init();
        registerReceiver();
    }

    private static final String TAG = LoginActivity.class.getSimpleName();

    private DataBaseManager mDb;
    private UserManager mUser;

    private void initDataBase() {
        mDb = DataBaseManager.getInstance(getApplicationContext());
        mUser = UserManager.getInstance();
    }

    private IWXAPI wx;
    private Tencent mTencent;
    private boolean isDemo = true;

    /**
     * Set by whichever third-party flow ran, and read by mHandler when what_ac arrives.
     */
    String accessToken, openId;

    private void init() {
        if (mTencent == null) {
            mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
        }

        wx = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        wx.registerApp("YOUR_WECHAT_APP_ID");
    }

    private void toAddDataActvity() {
        Intent intent = new Intent(this, AddDataActivity.class);
        startActivity(intent);
        finish();
    }

    private void toMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    public void onClickWeiXin(View v) {
        loginWeixin();
    }

    public void onClickQQ(View v) {
        loginQQ();
    }

    /**
     * QQ step one: the login result carries token and openid; the user's QQ profile is fetched
     * next.
     */
    private IUiListener loginListener = new BaseUiListener() {
        @Override
        protected void doComplete(JSONObject values) {
            initOpenidAndToken(values);
            updateUserInfo();
        }
    };

    private void loginQQ() {
        if (!mTencent.isSessionValid()) {
            mTencent.login(this, "all", loginListener);
            // Set before the login result comes back, so mHandler later uses the QQ platform.
            platform = "QQ";
            ac3Platform = ACThirdPlatform.QQ;
            mUser.setTencent(mTencent);
        } else {
            // a session left by an earlier sign-in whose later steps failed: sign in afresh
            mTencent.logout(this);
            loginQQ();
        }
    }

    private long userId;
    private String iconUrl;
    private String nickName;
    private String platform;
    private final int what_ac = 1001;

    private void saveUserInfo() {
        mUser.setUser(userId, openId, platform, nickName, iconUrl);
        mDb.addUser(mUser.getUser());
        LogUtils.d(TAG, "saveUserInfo", mUser.getUser().toString());

        SharedPreferences sp = getSharedPreferences("healthcare_sp",
                Context.MODE_PRIVATE);
        // Stored under "userId" in healthcare_sp, the same preferences file the measurement tip
        // screen reads.
        sp.edit().putLong("userId", userId).commit();
    }

    private void checkUserProfile() {
        ACHelper.getUserProfile(new PayloadCallback<ACObject>() {

            @Override
            public void success(ACObject object) {
                String gender = object.getString("gender");
                int age = object.getInt("age");
                int height = object.getInt("height");
                float weight = object.getFloat("weight");
                Log.i(TAG, "[" + gender + ", " + age + ", "
                        + height + ", " + weight +"]");
                // A missing gender or a zero age, height or weight sends the user to
                // AddDataActivity. Only a complete profile is stored locally and leads to
                // MainActivity.
                if (TextUtils.isEmpty(gender) || (age == 0)
                        || (height == 0) || (weight == 0f)) {
                    toAddDataActvity();
                } else {
                    int g = UtilsHelper.getIntGender(LoginActivity.this, gender);
                    // Writes to mUser's current user, so saveUserInfo must run first;
                    // callback.success calls them in that order.
                    saveUserProperty(g, age, height, weight);
                    toMainActivity();
                }
            }

            @Override
            public void error(ACException e) {
            }
        });
    }

    private void saveUserProperty(int gender, int age, int height, float weight) {
        ContentValues values = new ContentValues();
        values.put("gender", gender);
        values.put("age", age);
        values.put("height", height);
        values.put("weight", weight);
        mDb.updateUserProperty(mUser.getUser().getUserId(), values);
    }

    private void initOpenidAndToken(JSONObject jsonObject) {
        try {
            String token = jsonObject.getString("access_token");
            String expires = jsonObject.getString("expires_in");
            String openId = jsonObject.getString("openid");
            this.openId = openId;
            this.accessToken = token;
            // The fields are set whenever all three keys are present, but the Tencent instance
            // gets the token only when none is empty. A missing key throws before any field is
            // set.
            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
                    && !TextUtils.isEmpty(openId)) {
                mTencent.setAccessToken(token, expires);
                mTencent.setOpenId(openId);
            }
        } catch (Exception e) {
        }
    }

    private void updateUserInfo() {
        UserInfo mInfo = new UserInfo(this, mTencent.getQQToken());
        mInfo.getUserInfo(listener);
    }

    /**
     * Runs after the cloud login: stores the user, then checks the profile.
     */
    PayloadCallback<ACUserInfo> callback = new PayloadCallback<ACUserInfo>() {

        @Override
        public void success(ACUserInfo acInfo) {
            userId = acInfo.getUserId();
            saveUserInfo();
            checkUserProfile();
        }

        @Override
        public void error(ACException e) {
        }
    };

    IUiListener listener = new BaseUiListener() {
        @Override
        protected void doComplete(JSONObject values) {
            try {
                // Both keys are optional; a missing one leaves the earlier value in place.
                if (values.has("nickname")) {
                    nickName = values.getString("nickname");
                }
                if (values.has("figureurl")) {
                    iconUrl = values.getString("figureurl_qq_2");
                }
                // The cloud login is started through mHandler on the main thread.
                mHandler.sendEmptyMessage(what_ac);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    private class BaseUiListener implements IUiListener {

        @Override
        public void onCancel() {
            UtilsHelper.toastMessage(LoginActivity.this, "onCancel: ", null);
        }

        @Override
        public void onComplete(Object response) {
            // A null or empty JSON response ends here without calling doComplete.
            if (null == response) {
                return;
            }
            if (response != null) {
                JSONObject jsonResponse = (JSONObject) response;
                if (jsonResponse != null && jsonResponse.length() == 0) {
                    return;
                }
                doComplete((JSONObject) response);
            }
        }

        protected void doComplete(JSONObject values) {
        }

        @Override
        public void onError(UiError e) {
            UtilsHelper.toastMessage(LoginActivity.this,
                    "onError: " + e.errorDetail, null);
        }
    }

    private ACThirdPlatform ac3Platform;
    public static final String EXTRA_ERR_CODE = "err-code";
    public static final String EXTRA_CODE = "code";
    public static final String ACTION_WECHAT_ACCESS_TOKEN = "wechat-access-token";
    /** Where the WeChat API requests go. */
    public static String WECHAT_API = "https://api.weixin.qq.com";

    /**
     * WeChat flow: sendReq opens WeChat, and the result comes back as an
     * ACTION_WECHAT_ACCESS_TOKEN broadcast carrying a code. AccessTokenTask turns that code into a
     * token, UserInfoTask fetches the user, then mHandler logs in.
     */
    private void loginWeixin() {
        ac3Platform = ACThirdPlatform.WEIXIN;
        platform = "WeChat";

        if (!wx.isWXAppInstalled()) {
            UtilsHelper.toastMessage(this, "\u6ca1\u6709\u5b89\u88c5\u5fae\u4fe1");
        } else {
            final SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "hc_wechat_login";
            wx.sendReq(req);
        }
    }

    private void getWeChatAccessToken(String code) {
        // Exchanges the code from the broadcast for access_token and openid.
        String url = WECHAT_API + "/sns/oauth2/access_token"
                + "?appid=" + "YOUR_WECHAT_APP_ID" + "&secret="
                + "YOUR_WECHAT_APP_SECRET" + "&code=" + code
                + "&grant_type=authorization_code";
        new AccessTokenTask().execute(url);
    }

    private void getWeChatUser(String accessToken, String openId) {
        String url = WECHAT_API + "/sns/userinfo" + "?access_token="
                + accessToken + "&openid=" + openId;
        new UserInfoTask().execute(url);
    }

    private class AccessTokenTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String urlStr = params[0];
            return UtilsHelper.getUrlStr(urlStr);
        }

        @Override
        protected void onPostExecute(String result) {
            LogUtils.d(TAG, "AccessTokenTask", "respond length = "
                    + (result == null ? 0 : result.length()));
            ArrayList<String> keys = new ArrayList<String>();
            keys.add("access_token");
            keys.add("openid");
            Map<String, String> map = UtilsHelper.parseJson(result, keys);
            accessToken = map.get("access_token");
            // The openid here only feeds the userinfo request; the openId field is set from the
            // userinfo response.
            getWeChatUser(accessToken, map.get("openid"));
            super.onPostExecute(result);
        }
    }

    private class UserInfoTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String urlStr = params[0];
            return UtilsHelper.getUrlStr(urlStr);
        }

        @Override
        protected void onPostExecute(String result) {
            LogUtils.d(TAG, "UserInfoTask", "respond = " + result);
            ArrayList<String> keys = new ArrayList<String>();
            keys.add("openid");
            keys.add("nickname");
            keys.add("headimgurl");
            Map<String, String> map = UtilsHelper.parseJson(result, keys);
            openId = map.get("openid");
            nickName = map.get("nickname");
            iconUrl = map.get("headimgurl");
            mHandler.sendEmptyMessage(what_ac);
            super.onPostExecute(result);
        }
    }

    WeChatBroadReceiver receiver;

    public class WeChatBroadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_WECHAT_ACCESS_TOKEN)) {
                int errCode = intent.getExtras().getInt(EXTRA_ERR_CODE);
                // 0 means the authorization succeeded
                if (errCode == 0) {
                    String code = intent.getStringExtra(EXTRA_CODE);
                    getWeChatAccessToken(code);
                }
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "-->onActivityResult " + requestCode + " resultCode="
                + resultCode);
        // Only results with request code 11101 go to the Tencent SDK, which passes the QQ login
        // result to loginListener.
        if (requestCode == 11101) {
            Tencent.onActivityResultData(requestCode, resultCode, data,
                    loginListener);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    private IntentFilter getIntenFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_WECHAT_ACCESS_TOKEN);
        return filter;
    }

    private void registerReceiver() {
        receiver = new WeChatBroadReceiver();
        // Registered in onCreate and removed only in onDestroy, so broadcasts that come while the
        // activity is in the background are still handled.
        registerReceiver(receiver, getIntenFilter());
    }

    private void unregisterReceiver() {
        unregisterReceiver(receiver);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver();
        super.onDestroy();
    }

    /**
     * Both sign-in flows meet here. ac3Platform tells the cloud login which third-party account
     * the openId and accessToken belong to.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case what_ac:
                System.out.println(ac3Platform);
                ACHelper.loginWithOpenId(ac3Platform, openId, accessToken,
                        callback);
                break;
            }
        }
    };
    
}
