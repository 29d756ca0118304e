package com.lansatra.goje.healthcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;
import com.bradalin.service.ACException;
import com.bradalin.service.ACObject;
import com.bradalin.service.ACThirdPlatform;
import com.bradalin.service.ACUserInfo;
import com.lansatra.goje.healthcare.activity.AddDataActivity;
import com.lansatra.goje.healthcare.activity.LoginActivity;
import com.lansatra.goje.healthcare.activity.MainActivity;
import com.lansatra.goje.healthcare.data.UserInfo;
import com.lansatra.goje.healthcare.data.UserManager;
import com.lansatra.goje.healthcare.sql.DataBaseManager;
import com.lansatra.goje.healthcare.utils.ACHelper;
import com.lansatra.goje.healthcare.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.HcService;

/** Sign-in from the launcher: QQ or WeChat, the cloud account, then the first-run profile. */
public class LoginTest extends AppTest {

    /**
     * Tencent and WXAPIFactory keep their accounts in static state, so each test's account is
     * cleared before the next test signs in.
     */
    @After
    public void clearAccounts() {
        Tencent.clearAccount();
        WXAPIFactory.clearAccount();
    }

    /**
     * Started the way the launcher starts it. setup() runs create, start and resume. Start reuses
     * this method.
     */
    static LoginActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /** Waits until the activity starts another one and gives its intent. */
    private static Intent started(final Activity activity, Class<?> expected) throws Exception {
        // Peeking leaves the intent queued and getNextStartedActivity then takes it off, so a
        // second call waits for the next start.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Clicks the second gender button. The screen stays open so the caller can still act on it.
     */
    private static AddDataActivity fill(Intent intent, String age, String height, String weight) {
        AddDataActivity add = Robolectric.buildActivity(AddDataActivity.class, intent).setup().get();
        ((EditText) add.findViewById(R.id.edit_add_act_age)).setText(age);
        ((EditText) add.findViewById(R.id.edit_add_act_height)).setText(height);
        ((EditText) add.findViewById(R.id.edit_add_act_weight)).setText(weight);
        ((RadioGroup) add.findViewById(R.id.act_add_group)).getChildAt(1).performClick();
        return add;
    }

    @Test
    public void newQqAccountGivesItsProfileThenMainOpens() throws Exception {
        Tencent.setAccount("qq-open-1", "qq-token-1", "Li", "http://127.0.0.1/li.png");
        LoginActivity login = launch();
        login.findViewById(R.id.login_qq_bt).performClick();
        AddDataActivity add = fill(started(login, AddDataActivity.class), "30", "175", "70");
        View gender = add.findViewById(R.id.add_data_switch); // a plain tap flips 男 to 女
        // Down and up at the same time and spot make a tap, not a drag.
        long t = SystemClock.uptimeMillis();
        gender.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        gender.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
        // 70 kg at 1.75 m gives 70 / 3.0625 = 22.857, shown to two places as 22.86.
        assertEquals("22.86", ((TextView) add.findViewById(R.id.add_act_bmi)).getText().toString());
        add.findViewById(R.id.add_sure_btn).performClick();
        started(add, MainActivity.class);
        // AddDataActivity closes itself once MainActivity is started.
        assertTrue(add.isFinishing());

        // The signed-in id is kept in the "healthcare_sp" preferences. 0 is only the default for
        // when it is missing.
        final long userId = context().getSharedPreferences("healthcare_sp", Context.MODE_PRIVATE).getLong("userId", 0);
        UserInfo user = DataBaseManager.getInstance(context()).queryUser(userId);
        // The local row holds gender as a number and weight as a float. The cloud profile below
        // holds gender as text.
        assertEquals("qq-open-1 QQ Li http://127.0.0.1/li.png 0 30 175 70.0", user.getOpenId() + " " + user.getPlatform()
                + " " + user.getName() + " " + user.getIcon() + " " + user.getGender() + " " + user.getAge() + " "
                + user.getHeight() + " " + user.getWeight());
        Answer<ACObject> answer = new Answer<ACObject>();
        AC.accountMgr().getUserProfile(answer);
        ACObject profile = answer.await();
        final HcService hc = cloud.service(ACHelper.SERVICE_NAME);
        // The hc service record is written after MainActivity opens, so it is polled for rather
        // than read at once.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return hc.user(userId) != null;
            }
        });
        assertEquals("女 30 175 70.0", profile.getString("gender") + " " + profile.getInt("age") + " "
                + profile.getInt("height") + " " + profile.getFloat("weight"));
        ACObject record = hc.user(userId);
        assertEquals("qq-open-1 QQ Li 女 30 175", record.getString("openId") + " " + record.getString("platform") + " "
                + record.getString("nickName") + " " + record.getString("gender") + " " + record.getInt("age") + " "
                + record.getInt("height"));
    }

    /**
     * The account and its profile exist at the cloud before the app starts, so sign-in skips
     * AddDataActivity. The local row takes its name from QQ and its body values from the cloud
     * profile.
     */
    @Test
    public void returningAccountGoesStraightToMain() throws Exception {
        // A one-element array, because the anonymous callbacks can only reach final locals.
        final boolean[] done = new boolean[1];
        final ACObject profile = new ACObject().put("gender", "女").put("age", 41).put("height", 160).put("weight", 52.5f);
        AC.accountMgr().loginWithOpenId(ACThirdPlatform.QQ, "qq-open-2", "qq-token-2", new PayloadCallback<ACUserInfo>() {
            public void success(ACUserInfo info) {
                AC.accountMgr().setUserProfile(profile, new VoidCallback() {
                    public void success() {
                        done[0] = true;
                    }

                    public void error(ACException e) {
                        throw new AssertionError(e.getMessage());
                    }
                });
            }

            public void error(ACException e) {
                throw new AssertionError(e.getMessage());
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return done[0];
            }
        });

        // Same open id as the seeded account but a different nickname, and the local row takes
        // this nickname.
        Tencent.setAccount("qq-open-2", "qq-token-2", "Wang", "http://127.0.0.1/wang.png");
        LoginActivity login = launch();
        login.findViewById(R.id.login_qq_bt).performClick();
        started(login, MainActivity.class);
        UserInfo user = DataBaseManager.getInstance(context()).queryUser(UserManager.getInstance().getUser().getUserId());
        assertEquals("Wang 0 41 160 52.5", user.getName() + " " + user.getGender() + " " + user.getAge() + " "
                + user.getHeight() + " " + user.getWeight());
    }

    @Test
    public void weChatSignInReachesTheCloudLogin() throws Exception {
        // The cloud's WeChat side maps this code to the open id and nickname the assertion below
        // expects.
        cloud.weChat().addAccount("wx-code-1", "wx-open-1", "Zhao", "http://127.0.0.1/zhao.png");
        WXAPIFactory.setAccount("wx-code-1");
        // WECHAT_API is static and must point at the local router before the activity is launched.
        LoginActivity.WECHAT_API = cloud.getRouterAddress();
        LoginActivity login = launch();
        login.findViewById(R.id.login_wx_bt).performClick();
        // WeChat answers by opening the app's entry activity
        Intent answer = shadowOf(login).getNextStartedActivity();
        // Creating the entry activity with WeChat's intent is enough for the sign-in to carry on.
        Robolectric.buildActivity(WXEntryActivity.class, answer).create();
        // A WeChat account new to the cloud goes to the profile screen, like a new QQ account.
        started(login, AddDataActivity.class);
        UserInfo user = UserManager.getInstance().getUser();
        assertEquals("wx-open-1 WeChat Zhao http://127.0.0.1/zhao.png", user.getOpenId() + " " + user.getPlatform()
                + " " + user.getName() + " " + user.getIcon());
        assertEquals(user.getUserId(), context().getSharedPreferences("healthcare_sp", Context.MODE_PRIVATE)
                .getLong("userId", 0));
    }

    /**
     * The token changes between the tap and the profile call, so that call fails with a toast. The
     * next tap must still sign in and reach the profile screen.
     */
    @Test
    public void qqTapAfterAFailedProfileCallSignsInAgain() throws Exception {
        Tencent.setAccount("qq-open-3", "qq-token-3", "Liu", "http://127.0.0.1/liu.png");
        LoginActivity login = launch();
        login.findViewById(R.id.login_qq_bt).performClick();
        Tencent.setAccount("qq-open-3", "qq-token-4", "Liu", "http://127.0.0.1/liu.png"); // the first session goes stale
        // Runs the queued callbacks only now, after the token has changed.
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("onError"));
        login.findViewById(R.id.login_qq_bt).performClick();
        started(login, AddDataActivity.class);
    }

    @Test
    public void addDataRefusesAnEmptyFieldAndShowsNoBmiForAZeroHeight() throws Exception {
        // A plain intent opens the screen without coming from sign-in.
        AddDataActivity add = fill(new Intent(), "30", "175", "");
        add.findViewById(R.id.add_sure_btn).performClick();
        assertEquals(add.getString(R.string.add_edit_empty), ShadowToast.getTextOfLatestToast());
        // A refused save starts nothing.
        assertNull(shadowOf(add).getNextStartedActivity());
        ((EditText) add.findViewById(R.id.edit_add_act_height)).setText("0");
        ((EditText) add.findViewById(R.id.edit_add_act_weight)).setText("70");
        // A height of 0 leaves the BMI empty instead of showing a division by zero.
        assertEquals("", text(add, R.id.add_act_bmi));
    }
}
