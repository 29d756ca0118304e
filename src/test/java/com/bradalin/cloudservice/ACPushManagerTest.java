/*
 * Tests the push manager's connect, watch, receive and unwatch against the server's push gateway,
 * and that it reconnects and watches again after the gateway drops its connections. connect needs
 * a login and watch needs a connection; connectAndWatch does both in that order and blocks on
 * each. publish returns how many watchers received the row, so 1 means the table is watched and 0
 * that it is not.
 */
package com.bradalin.cloudservice;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.bradalin.service.ACException;
import com.bradalin.service.ACObject;
import com.bradalin.service.ACPushMgr;
import com.bradalin.service.ACPushReceive;
import com.bradalin.service.ACPushTable;

import org.junit.Test;

public class ACPushManagerTest extends CloudTest {
    @Test
    public void watchesATableOverTheGatewayAndReceivesItsChanges() throws Exception {
        ACPushMgr push = AC.pushMgr();
        // Watches the heartRate column of hc_data rows whose userId is 1; the final 1 is the op
        // type that publish sends and getOpType reads back.
        ACPushTable table = new ACPushTable("hc_data", new String[] {"heartRate"},
                new ACObject().put("userId", 1L), 1);
        Result<Void> connected = new Result<>();
        push.connect(connected);
        // The error checks come first: connect without a login gives NO_LOGIN, and watch without a
        // connection gives CONNECTED_FIRST.
        assertEquals(ACException.NO_LOGIN, connected.errorCode());
        signUp("ann@example.com", "pw");
        Result<Void> watched = new Result<>();
        push.watch(table, watched);
        assertEquals(ACException.CONNECTED_FIRST, watched.errorCode());

        connectAndWatch(push, table);
        Result<ACPushReceive> received = new Result<>();
        push.onReceive(received);
        ACObject row = new ACObject().put("userId", 1L).put("heartRate", 72L).put("note", "rest");
        assertEquals(1, server.push().publish("hc_data", 1, row));
        ACPushReceive change = received.get();
        assertEquals("hc_data", change.getClassName());
        assertEquals(1, change.getOpType());
        assertEquals(72, change.getData().getInt("heartRate"));
        // Only the watched column is delivered; "note" was not watched and reads as empty.
        assertEquals("", change.getData().getString("note"));

        Result<Void> unwatched = new Result<>();
        push.unwatch(table, unwatched);
        unwatched.get();
        assertEquals(0, server.push().publish("hc_data", 1, row));
        push.disconnect();
    }

    private static void connectAndWatch(ACPushMgr push, ACPushTable table) throws InterruptedException {
        Result<Void> connected = new Result<>();
        push.connect(connected);
        connected.get();
        Result<Void> watched = new Result<>();
        push.watch(table, watched);
        watched.get();
    }

    /** Drops the gateway's connections and waits for the phone to reconnect and watch the table again. */
    private void dropAndAwaitWatch() throws Exception {
        server.push().dropAll();
        ACObject row = new ACObject().put("userId", 1L).put("heartRate", 80L);
        int sent = 0;
        // Up to 800 tries at 10 ms while idling the main looper; publish returns 0 until the phone
        // has reconnected and watched again, so the loop ends on the first delivered row.
        for (int i = 0; i < 800 && sent == 0; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
            sent = server.push().publish("hc_data", 1, row);
        }
        assertEquals(1, sent);
    }

    @Test
    public void reconnectsAndWatchesAgainAfterTheSocketDrops() throws Exception {
        ACPushMgr push = AC.pushMgr();
        ACPushTable table = new ACPushTable("hc_data", new String[] {"heartRate"},
                new ACObject().put("userId", 1L), 1);
        signUp("ann@example.com", "pw");
        connectAndWatch(push, table);
        // a second connect while connected, then a drop
        Result<Void> again = new Result<>();
        // A second connect while already connected still succeeds.
        push.connect(again);
        again.get();
        dropAndAwaitWatch();

        // a disconnect, a new connect, then a drop
        push.disconnect();
        connectAndWatch(push, table);
        dropAndAwaitWatch();
        push.disconnect();
    }
}
