package com.bradalin.cloudservice;

import com.bradalin.service.ACUserInfo;

import java.io.IOException;

import org.robolectric.RuntimeEnvironment;

import standin.cloud.CloudServer;

/** The cloud stand-in started for a test, the SDK pointed at it, and accounts signed up on it. */
class TestCloud {
    final CloudServer server = new CloudServer();

    TestCloud() throws IOException {
        server.start();
        AC.init(RuntimeEnvironment.getApplication(), "goje", 1, AC.TEST_MODE);
        AC.setRouterAddress(server.getRouterAddress());
    }

    /** Registers the email with password "pw" and stays logged in as it; returns its user id. */
    long signUp(String email) throws InterruptedException {
        AC.accountMgr().logout();
        Result<Void> sent = new Result<>();
        AC.accountMgr().sendVerifyCode(email, 1, sent);
        sent.get();
        Result<ACUserInfo> user = new Result<>();
        AC.accountMgr().register(email, null, "pw", email.substring(0, email.indexOf('@')), server.verifyCode(email), user);
        return user.get().getUserId();
    }

    void logIn(String email) throws InterruptedException {
        AC.accountMgr().logout();
        Result<ACUserInfo> user = new Result<>();
        AC.accountMgr().login(email, "pw", user);
        user.get();
    }
}
