/*
 * Checks that adding or removing a push alias turns notifications back on after they were
 * disabled, reading the push agent's enabled flag after each step. It runs without the cloud test
 * base, so it calls AC.init itself in test mode.
 */
package com.bradalin.cloudservice;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bradalin.service.ACNotificationMgr;
import com.umeng.message.PushAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ACNotificationManagerTest {
    @Test
    public void aliasChangesTurnDisabledNotificationsBackOn() throws Exception {
        AC.init(RuntimeEnvironment.getApplication(), "goje", 1, AC.TEST_MODE);
        ACNotificationMgr notifications = AC.notificationMgr();
        PushAgent agent = PushAgent.getInstance(AC.context);
        notifications.init();
        assertTrue(agent.isEnabled());
        notifications.disableNotification();
        assertFalse(agent.isEnabled());

        Result<Void> added = new Result<>();
        notifications.addAlias(5L, added);
        added.get();
        assertTrue(agent.isEnabled());
        // Disabled again so that removeAlias is shown to re-enable on its own, not just to keep
        // what addAlias set.
        notifications.disableNotification();
        Result<Void> removed = new Result<>();
        notifications.removeAlias(5L, removed);
        removed.get();
        assertTrue(agent.isEnabled());
    }
}
