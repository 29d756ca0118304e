/*
 * Checks that AC.sendToService refuses bad arguments and a missing login through the callback,
 * with the router aimed at a dead port. The callback fails on any success and stores the last
 * error in received, so each assertion reads the error of the call just before it.
 */
package com.bradalin.cloudservice;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.bradalin.utils.PreferencesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ACTest {
    private final ACException[] received = new ACException[1];
    private final PayloadCallback<ACMsg> callback = new PayloadCallback<ACMsg>() {
        @Override
        public void success(ACMsg response) {
            throw new AssertionError("no reply expected");
        }

        @Override
        public void error(ACException e) {
            received[0] = e;
        }
    };

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        AC.init(app, "healthcare", 1, AC.TEST_MODE);
        // nothing listens here: a request that went out would fail with a network error
        AC.setRouterAddress("http://127.0.0.1:9");
    }

    @Test
    public void sendToServiceRefusesInvalidParametersBeforeAnyRequest() {
        // Version 0, an empty service name and a null message are each INVALID_PARAMETERS; the
        // empty first argument is the same in every call, so each call differs from a valid one in
        // a single argument.
        AC.sendToService("", "hc-service", 0, new ACMsg(), callback);
        assertEquals(ACException.INVALID_PARAMETERS, received[0].getErrorCode());
        AC.sendToService("", "", 1, new ACMsg(), callback);
        assertEquals(ACException.INVALID_PARAMETERS, received[0].getErrorCode());
        AC.sendToService("", "hc-service", 1, null, callback);
        assertEquals(ACException.INVALID_PARAMETERS, received[0].getErrorCode());
    }

    @Test
    public void sendToServiceRefusesWithoutLogin() {
        // Valid arguments with no saved user give NO_LOGIN.
        AC.sendToService("", "hc-service", 1, new ACMsg(), callback);
        assertEquals(ACException.NO_LOGIN, received[0].getErrorCode());

        // A stored user id of 0 still counts as not logged in.
        PreferencesUtils.putLong(AC.context, "ablecloud_private_userId", 0);
        AC.sendToService("", "hc-service", 1, new ACMsg(), callback);
        assertEquals(ACException.NO_LOGIN, received[0].getErrorCode());
    }
}
