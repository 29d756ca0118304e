/*
 * Exercises the account manager against the test cloud that CloudTest provides. It covers sign-up
 * with verification codes, login and logout, password change and reset, third-party open ids,
 * profile and contact changes, and token expiry. Each call reports to a Result callback, and the
 * test reads it through get() or errorCode() before the next step. Later steps rely on the login
 * state that earlier steps leave behind, so the order of calls inside a test matters.
 */
package com.bradalin.cloudservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.bradalin.service.ACAccountMgr;
import com.bradalin.service.ACException;
import com.bradalin.service.ACObject;
import com.bradalin.service.ACOpenIdInfo;
import com.bradalin.service.ACThirdPlatform;
import com.bradalin.service.ACUserInfo;
import com.bradalin.utils.PreferencesUtils;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import standin.cloud.AccountService;

public class ACAccountManagerTest extends CloudTest {
    /**
     * Fetched afresh from the shared AC entry point before each test.
     */
    private ACAccountMgr accounts;

    @Before
    public void setUp() {
        accounts = AC.accountMgr();
    }

    /**
     * Logs in and returns the user that the callback delivered, for steps that only need its id or
     * name.
     */
    private ACUserInfo login(String account, String password) throws InterruptedException {
        Result<ACUserInfo> user = new Result<>();
        accounts.login(account, password, user);
        return user.get();
    }

    @Test
    public void signsUpChecksAndLogsInByAccount() throws Exception {
        Result<Boolean> exist = new Result<>();
        // A fresh address must not exist before it is registered.
        accounts.checkExist("ann@example.com", exist);
        assertFalse(exist.get());

        // The code for this address is used both for the checks and for register.
        String code = code("ann@example.com");
        Result<Boolean> wrong = new Result<>();
        // Builds a code that cannot match: 000001 if the real code is 000000, otherwise 000000.
        accounts.checkVerifyCode("ann@example.com", code.equals("000000") ? "000001" : "000000", wrong);
        assertFalse(wrong.get());
        Result<Boolean> right = new Result<>();
        accounts.checkVerifyCode("ann@example.com", code, right);
        assertTrue(right.get());

        Result<ACUserInfo> registered = new Result<>();
        // The second argument is null, and register leaves the new user logged in, as the isLogin
        // check after it shows.
        accounts.register("ann@example.com", null, "pw1", "Ann", code, registered);
        ACUserInfo user = registered.get();
        assertEquals("Ann", user.getName());
        assertTrue(accounts.isLogin());
        exist = new Result<>();
        accounts.checkExist("ann@example.com", exist);
        assertTrue(exist.get());

        // After logout, a wrong password must be refused with the server's WRONG_PASSWORD code and
        // must leave the client logged out.
        accounts.logout();
        assertFalse(accounts.isLogin());
        Result<ACUserInfo> refused = new Result<>();
        accounts.login("ann@example.com", "nope", refused);
        assertEquals(AccountService.WRONG_PASSWORD, refused.errorCode());
        assertFalse(accounts.isLogin());
        // The original password still logs in, and it gives the same user id as at registration.
        assertEquals(user.getUserId(), login("ann@example.com", "pw1").getUserId());
        assertTrue(accounts.isLogin());
    }

    @Test
    public void emptyAccountIsRefusedBeforeAnyRequest() {
        // the callbacks fire at once, on this thread, with no server answer to wait for
        Result<Void> sent = new Result<>();
        // Each of these three calls with an empty account must fail with INVALID_PARAMETERS. The
        // test reads error directly instead of calling get().
        accounts.sendVerifyCode("", 1, sent);
        assertEquals(ACException.INVALID_PARAMETERS, sent.error.getErrorCode());
        Result<ACUserInfo> user = new Result<>();
        accounts.login("", "pw", user);
        assertEquals(ACException.INVALID_PARAMETERS, user.error.getErrorCode());
        Result<Boolean> exist = new Result<>();
        accounts.checkExist("", exist);
        assertEquals(ACException.INVALID_PARAMETERS, exist.error.getErrorCode());
    }

    @Test
    public void changesAndResetsPassword() throws Exception {
        // changePassword runs right after signUp and relies on the session that signUp leaves.
        long userId = signUp("bo@example.com", "pw1").getUserId();
        Result<Void> changed = new Result<>();
        accounts.changePassword("pw1", "pw2", changed);
        // The result is read before logout so that the change finishes before the session ends.
        changed.get();
        accounts.logout();
        assertEquals(userId, login("bo@example.com", "pw2").getUserId());
        accounts.logout();

        Result<ACUserInfo> reset = new Result<>();
        // resetPassword runs while logged out, using a fresh code, and it logs the user in, as the
        // isLogin check after it shows.
        accounts.resetPassword("bo@example.com", "pw3", code("bo@example.com"), reset);
        assertEquals(userId, reset.get().getUserId());
        assertTrue(accounts.isLogin());
        accounts.logout();
        assertEquals(userId, login("bo@example.com", "pw3").getUserId());
    }

    @Test
    public void logsInWithOpenIdAndBindsOpenIdsAndAccount() throws Exception {
        Result<ACUserInfo> first = new Result<>();
        // The first open-id login creates a user and logs it in. Its id is kept to compare with
        // later logins.
        accounts.loginWithOpenId(ACThirdPlatform.WEIXIN, "wx-1", "wx-token", first);
        long userId = first.get().getUserId();
        assertTrue(accounts.isLogin());

        Result<Void> bound = new Result<>();
        accounts.bindWithOpenId(ACThirdPlatform.QQ, "qq-1", "qq-token", bound);
        bound.get();
        Result<List<ACOpenIdInfo>> openIds = new Result<>();
        accounts.listAllOpenIds(openIds);
        List<ACOpenIdInfo> list = openIds.get();
        // Both open ids come back in the order they were bound: WEIXIN first, then QQ.
        assertEquals(2, list.size());
        assertEquals(ACThirdPlatform.WEIXIN, list.get(0).getPlatform());
        assertEquals("wx-1", list.get(0).getOpenId());
        assertEquals(ACThirdPlatform.QQ, list.get(1).getPlatform());
        assertEquals("qq-1", list.get(1).getOpenId());

        Result<Void> account = new Result<>();
        // Binding an email account to the open-id user lets the same user log in by password
        // later, under the name given here.
        accounts.bindWithAccount("cy@example.com", null, "pw", "Cy", code("cy@example.com"), account);
        account.get();
        accounts.logout();
        Result<ACUserInfo> again = new Result<>();
        // Logging in through the QQ id that was bound later reaches the same user id.
        accounts.loginWithOpenId(ACThirdPlatform.QQ, "qq-1", "qq-token", again);
        assertEquals(userId, again.get().getUserId());
        ACUserInfo user = login("cy@example.com", "pw");
        assertEquals(userId, user.getUserId());
        assertEquals("Cy", user.getName());
    }

    @Test
    public void keepsProfileNickNamePhoneAndEmail() throws Exception {
        long userId = signUp("di@example.com", "pw").getUserId();
        Result<Void> set = new Result<>();
        // The second update sends only age, yet the read-back still has gender. So setUserProfile
        // merges fields into the profile instead of replacing it.
        accounts.setUserProfile(new ACObject().put("gender", "female").put("age", 30), set);
        set.get();
        set = new Result<>();
        accounts.setUserProfile(new ACObject().put("age", 31), set);
        set.get();
        Result<ACObject> profile = new Result<>();
        accounts.getUserProfile(profile);
        assertEquals("female", profile.get().getString("gender"));
        assertEquals(31, profile.get().getInt("age"));

        Result<Void> nick = new Result<>();
        accounts.changeNickName("Dee", nick);
        nick.get();
        Result<Void> phone = new Result<>();
        // Changing the phone takes the current password and a code for the new number.
        accounts.changePhone("13800000000", "pw", code("13800000000"), phone);
        phone.get();
        Result<Void> wrong = new Result<>();
        // With a wrong password the email change is refused with WRONG_PASSWORD, and the retry
        // with the right password then succeeds.
        accounts.changeEmail("dee@example.com", "nope", code("dee@example.com"), wrong);
        assertEquals(AccountService.WRONG_PASSWORD, wrong.errorCode());
        Result<Void> email = new Result<>();
        accounts.changeEmail("dee@example.com", "pw", code("dee@example.com"), email);
        email.get();

        accounts.logout();
        // Login now works by the new phone and by the new email, and the name shows the changed
        // nick name.
        ACUserInfo byPhone = login("13800000000", "pw");
        assertEquals(userId, byPhone.getUserId());
        assertEquals("Dee", byPhone.getName());
        assertEquals(userId, login("dee@example.com", "pw").getUserId());
    }

    @Test
    public void refreshesAnExpiredAccessTokenAndEndsAnExpiredSession() throws Exception {
        // The first lifetime is 0 during signUp, so the access token it stores is already expired.
        // That stored copy is kept for comparison.
        server.setTokenLifetimes(0, 3600);
        signUp("ed@example.com", "pw");
        String expired = PreferencesUtils.getString(AC.context, "ablecloud_private_token");
        server.setTokenLifetimes(3600, 3600);
        Result<Void> nick = new Result<>();
        // changeNickName must still succeed. The stored token must differ afterwards, which shows
        // a refresh happened during the call.
        accounts.changeNickName("Eddie", nick);
        nick.get();
        assertNotEquals(expired, PreferencesUtils.getString(AC.context, "ablecloud_private_token"));
        accounts.logout();
        assertEquals("Eddie", login("ed@example.com", "pw").getName());

        // With the second lifetime at 0, login leaves no usable session: isLogin is false and
        // getUserProfile fails with NO_LOGIN.
        server.setTokenLifetimes(3600, 0);
        login("ed@example.com", "pw");
        assertFalse(accounts.isLogin());
        Result<ACObject> profile = new Result<>();
        accounts.getUserProfile(profile);
        assertEquals(ACException.NO_LOGIN, profile.errorCode());
    }
}
