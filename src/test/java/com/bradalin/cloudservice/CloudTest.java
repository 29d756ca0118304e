package com.bradalin.cloudservice;

import com.bradalin.service.ACUserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.cloud.CloudServer;

/** Runs the SDK in TEST_MODE against a cloud stand-in started for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class CloudTest {
    CloudServer server;

    @Before
    public void startCloud() throws Exception {
        server = new CloudServer();
        server.start();
        AC.init(RuntimeEnvironment.getApplication(), "goje", 1, AC.TEST_MODE);
        AC.setRouterAddress(server.getRouterAddress());
    }

    @After
    public void stopCloud() throws Exception {
        server.stop();
    }

    String code(String account) throws InterruptedException {
        Result<Void> sent = new Result<>();
        AC.accountMgr().sendVerifyCode(account, 1, sent);
        sent.get();
        return server.verifyCode(account);
    }

    /** Registers the email with password "pw" and stays logged in as it; returns its user id. */
    long signUp(String email) throws InterruptedException {
        // Logs out so that no earlier session carries over to the new account.
        AC.accountMgr().logout();
        return signUp(email, "pw").getUserId();
    }

    void logIn(String email) throws InterruptedException {
        AC.accountMgr().logout();
        Result<ACUserInfo> user = new Result<>();
        AC.accountMgr().login(email, "pw", user);
        user.get();
    }

    /** Registers the account (nick name "Ann"), which logs it in. */
    ACUserInfo signUp(String email, String password) throws InterruptedException {
        Result<ACUserInfo> user = new Result<>();
        // Registration needs a fresh verify code for the same email.
        AC.accountMgr().register(email, null, password, "Ann", code(email), user);
        return user.get();
    }
}
