/*
 * Keeps one WebSocket session to the app gateway for push subscriptions. connect() builds a client
 * whose socket callbacks post messages to a main-thread Handler; that Handler sends a signed
 * login, sorts replies by their name field and posts reconnects after drops. Watch, rewatch and
 * unwatch requests are marshalled ACObjects whose header carries a per-instance seqId, and replies
 * are matched back to stored callbacks by that seqId. Watched tables stay in pushTables so they
 * can be sent again after a reconnect or when the server asks for a rewatch, and data frames go to
 * the one callback set with onReceive().
 */
package com.bradalin.cloudservice;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bradalin.common.ACConfiguration;
import com.bradalin.common.ACHelper;
import com.bradalin.common.ACSignature;
import com.bradalin.service.ACException;
import com.bradalin.service.ACObject;
import com.bradalin.service.ACPushMgr;
import com.bradalin.service.ACPushReceive;
import com.bradalin.service.ACPushTable;
import com.bradalin.utils.ACUtils;
import com.bradalin.utils.LogUtil;
import com.bradalin.utils.PreferencesUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;

public class ACPushManager implements ACPushMgr {

    public static final String TAG = ACPushManager.class.getSimpleName();

    /**
     * Next sequence number for a request header; each request takes the current value and then
     * advances it, and disconnect() sets it back to 0.
     */
    public int seqId = 0;
    WebSocketClient client;
    /**
     * Set true in onOpen and false on close, error or disconnect(). It means the socket is open,
     * not that login has finished. watch() refuses while it is false, and connect() skips opening
     * a socket while it is true.
     */
    private boolean isConnect = false;
    private boolean disconnect = false;
    /**
     * Set by a reconnect message so that the connect() it calls skips the network check; connect()
     * clears it again.
     */
    private boolean rewatching = false;
    /**
     * Milliseconds that onClose and onError sleep before posting a reconnect. After each sleep it
     * doubles while below 64000, so the waits go 2000, 4000, 8000, 16000, 32000, 64000 and then
     * stay at 64000; onOpen and disconnect() reset it to 2000.
     */
    private int reconnectDelay = 2000;
    /**
     * Held from connect() until the login reply arrives, then cleared on success or error. A
     * reconnect message reuses it while it is still pending.
     */
    VoidCallback connectCallback;
    /**
     * Bound to the main looper, so every reply, retry and user callback runs on the main thread.
     */
    Handler handler;
    /**
     * Keyed by the seqId of the request. Entries are not removed when their reply arrives; they
     * stay until disconnect() clears the map.
     */
    Map<Integer, VoidCallback> watchCallbacks;
    Map<Integer, VoidCallback> unwatchCallbacks;
    /**
     * Tables the user has watched, in watch order. watch() appends without a duplicate check, and
     * unwatch() removes every equal entry.
     */
    public List<ACPushTable> pushTables;
    /**
     * Receives data frames. Only one is kept.
     */
    PayloadCallback<ACPushReceive> callback;

    /**
     * Builds the handler and the empty callback maps and table list; no socket exists until
     * connect() calls init().
     */
    public ACPushManager() {
        // Message codes: 0 means the socket opened or the token was refreshed, so login is sent; 1
        // is an inbound frame, -1 means the token refresh failed, and 2 is a reconnect request
        // after a close or error.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        //connected,then loginWithSign to bradalin;
                        LogUtil.d(TAG, "onConnect");
                        loginWithSign();
                        break;
                    case 1: {
                        //receive
                        byte[] message = (byte[]) msg.obj;
                        ACObject resp = new ACObject();
                        try {
                            ACObjectMarshaller.unmarshal(resp, message);
                        } catch (IOException e) {
                        }
                        // Every reply carries the request name and an error code and message, plus
                        // the seqId of the request it answers.
                        String name = resp.getString("name");
                        long errCode = resp.getLong("errCode");
                        String errMsg = resp.getString("errMsg");
                        long seqId = resp.getLong("seqId");
                        switch (name) {
                            case "loginWithSign":
                                // Code 0 is success and 3515 starts a token refresh. Any other
                                // code fails the pending connect and tears the session down.
                                if (errCode == 0) {
                                    LogUtil.d(TAG, seqId + ":loginWithSign success");
                                    connectCallback.success();
                                    connectCallback = null;
                                } else if (errCode == 3515) {//invalid access token
                                    LogUtil.d(TAG, seqId + ":loginWithSign failed[" + errCode + "-->" + errMsg + "]");
                                    // The pending connectCallback is kept during the refresh, so
                                    // the repeated login can still report to it. The thread posts
                                    // message 0 on success or message -1 with the exception on
                                    // failure.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                LogUtil.d(TAG, "updateAccessToken");
                                                AC.accountMgr().updateAccessToken();//must be in child thread
                                                handler.sendEmptyMessage(0);//login again with the new token
                                            } catch (ACException e) {
                                                handler.obtainMessage(-1, e).sendToTarget();
                                            }
                                        }
                                    }).start();
                                } else {
                                    LogUtil.d(TAG, seqId + ":loginWithSign failed[" + errCode + "-->" + errMsg + "]");
                                    connectCallback.error(new ACException((int) errCode, errMsg));
                                    connectCallback = null;
                                    // The disconnect flag set here is seen by the onClose this
                                    // triggers, so a refused login is not retried.
                                    disconnect();
                                }
                                break;
                            case "watch":
                                if (errCode == 0) {
                                    LogUtil.d(TAG, seqId + ":watch success");
                                    // The long seqId is compared with each int key by widening.
                                    // For example, a watch sent with seqId 3 gets a reply with
                                    // seqId 3, which calls the entry stored under 3.
                                    for (int key : watchCallbacks.keySet()) {
                                        if (seqId == key) {
                                            watchCallbacks.get(key).success();
                                        }
                                    }
                                } else {
                                    LogUtil.d(TAG, seqId + ":watch failed[" + errCode + "-->" + errMsg + "]");
                                    for (int key : watchCallbacks.keySet()) {
                                        if (seqId == key) {
                                            watchCallbacks.get(key).error(new ACException((int) errCode, errMsg));
                                        }
                                    }
                                }
                                break;
                            case "unwatch":
                                if (errCode == 0) {
                                    LogUtil.d(TAG, seqId + ":unwatch success");
                                    for (int key : unwatchCallbacks.keySet()) {
                                        if (seqId == key) {
                                            unwatchCallbacks.get(key).success();
                                        }
                                    }
                                } else {
                                    LogUtil.d(TAG, seqId + ":unwatch failed[" + errCode + "-->" + errMsg + "]");
                                    for (int key : unwatchCallbacks.keySet()) {
                                        if (seqId == key) {
                                            unwatchCallbacks.get(key).error(new ACException((int) errCode, errMsg));
                                        }
                                    }
                                }
                                break;
                            // Sent by the server, not answered to a request. Each stored table is
                            // sent again as a new watch with a fresh seqId, and its result is only
                            // logged.
                            case "rewatch":
                                LogUtil.d(TAG, seqId + ":rewatch");
                                for (ACPushTable pushTable : pushTables) {
                                    rewatch(pushTable, new VoidCallback() {
                                        @Override
                                        public void success() {
                                            LogUtil.d(TAG, "rewatch success");
                                        }

                                        @Override
                                        public void error(ACException e) {
                                            LogUtil.d(TAG, "rewatch failed:" + e.getErrorCode() + "-->" + e.getMessage());
                                        }
                                    });
                                }
                                break;
                            case "data":
                                // The payload carries the class name, the operation type and the
                                // changed data, which are wrapped into an ACPushReceive. The frame
                                // is dropped when no receive callback is set.
                                ACObject payload = resp.getACObject("payload");
                                LogUtil.d(TAG, "receive:\n" + resp.toString());
                                String className = payload.getString("className");
                                long opType = payload.getLong("opType");
                                ACObject data = payload.getACObject("data");
                                if (callback != null) {
                                    callback.success(new ACPushReceive(className, opType, data));
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case -1:
                        // The object holds the ACException that the refresh thread caught.
                        connectCallback.error((ACException) msg.obj);
                        connectCallback = null;
                        disconnect();//accesstoken failed,disconnect
                        break;
                    // When a connect is still waiting for login, its callback is reused so that
                    // caller hears the outcome of the retry. Otherwise a new callback sends every
                    // stored table again once login succeeds.
                    case 2:
                        LogUtil.d(TAG, "rewatching");
                        rewatching = true;
                        if (connectCallback != null) {
                            connect(connectCallback);
                        } else {
                            connect(new VoidCallback() {
                                @Override
                                public void success() {
                                    for (ACPushTable pushTable : pushTables) {
                                        rewatch(pushTable, new VoidCallback() {
                                            @Override
                                            public void success() {
                                                LogUtil.d(TAG, "rewatch success");
                                            }

                                            @Override
                                            public void error(ACException e) {
                                                LogUtil.d(TAG, "rewatch failed:" + e.getErrorCode() + "-->" + e.getMessage());
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void error(ACException e) {
                                    LogUtil.d(TAG, "connect failed:" + e.getErrorCode() + "-->" + e.getMessage());
                                }
                            });
                        }
                        break;
                }
            }
        };
        watchCallbacks = new HashMap<>();
        unwatchCallbacks = new HashMap<>();
        pushTables = new ArrayList<>();
    }

    /**
     * Creates a fresh client for the gateway URI but does not open it. Each call replaces the
     * field, which is why the close and error callbacks compare client with this. On a bad URI the
     * field keeps its old value.
     */
    public void init() {
        try {

            LogUtil.d(TAG, ACConfiguration.getAppGatewayAddr());
            // These callbacks run on the socket library's own thread, so they only change flags
            // and post messages, leaving all reply handling to the main-thread handler.
            client = new WebSocketClient(new URI(ACConfiguration.getAppGatewayAddr()), new Draft_17()) {
                @Override
                public void onOpen(ServerHandshake serverHandshake) {
                    LogUtil.d(TAG, "onOpen");
                    reconnectDelay = 2000;
                    // Login is posted to the main thread, and the socket is marked open right
                    // after the post.
                    handler.sendEmptyMessage(0);
                    isConnect = true;
                }

                @Override
                public void onMessage(String message) {
                    Message msg = handler.obtainMessage();
                    msg.what = 1;
                    // Text frames are turned into bytes with the platform default charset, so both
                    // frame types go through the same unmarshal path.
                    msg.obj = message.getBytes();
                    handler.sendMessage(msg);
                }

                @Override
                public void onMessage(ByteBuffer bytes) {
                    Message msg = handler.obtainMessage();
                    msg.what = 1;
                    // Passes the buffer's backing array as the frame bytes.
                    msg.obj = bytes.array();
                    handler.sendMessage(msg);
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    LogUtil.d(TAG, "onClose");
                    isConnect = false;
                    try {
                        // Blocks the socket thread for the current delay before deciding whether
                        // to reconnect, so the first drop waits 2000 ms.
                        Thread.sleep(reconnectDelay);
                    } catch (InterruptedException e) {
                    }
                    // After a deliberate disconnect(), no reconnect is posted, nor for a client
                    // that a later connect() has replaced.
                    if (!disconnect && client == this) {
                        if (reconnectDelay < 64000) {
                            reconnectDelay *= 2;
                        }
                        handler.sendEmptyMessage(2);
                    }
                }

                @Override
                public void onError(Exception e) {
                    LogUtil.d(TAG, "onError");
                    // Handled the same way as onClose, with the same delay, doubling and guard.
                    isConnect = false;
                    try {
                        Thread.sleep(reconnectDelay);
                    } catch (InterruptedException e1) {
                    }
                    if (!disconnect && client == this) {
                        if (reconnectDelay < 64000) {
                            reconnectDelay *= 2;
                        }
                        handler.sendEmptyMessage(2);
                    }
                }
            };
        } catch (URISyntaxException e) {
        }
    }

    /**
     * connect
     */
    @Override
    public void connect(VoidCallback connectCallback) {
        // There are three outcomes: an error when not logged in, an error when there is no
        // network, or an attempt to open. A reconnect skips the network check through rewatching.
        if (!AC.accountMgr().isLogin()) {
            connectCallback.error(new ACException(ACException.NO_LOGIN, "no login"));
        } else if (rewatching || ACUtils.isNetworkConnected()) {
            rewatching = false;
            // When the socket is already up, success fires right away and the callback is not
            // stored, so a later login reply or reconnect does not call it again. A new connection
            // ends an earlier disconnect(), so its drops are reconnected again.
            if (!isConnect) {
                LogUtil.d(TAG, "connecting");
                disconnect = false;
                // init() must come first because client.connect() needs the new client. The
                // connect call returns at once, and the result arrives later through onOpen,
                // message 0, loginWithSign and its reply.
                init();
                client.connect();
                this.connectCallback = connectCallback;
            } else {
                connectCallback.success();
            }
        } else {
            connectCallback.error(new ACException(ACException.NO_NETWORK_AVAILABLE, "no network available"));
        }
    }

    /**
     * login with sign
     */
    public void loginWithSign() {
        // Sends the login request. Its reply is handled in the handler's loginWithSign case, which
        // completes or fails connectCallback.
        LogUtil.d(TAG, seqId + ":loginWithSign");
        ACObject object = new ACObject();
        ACObject header = new ACObject();
        header.put("name", "loginWithSign");
        header.put("type", "json");
        header.put("ver", "1.0.0");
        // Takes the current value and then advances it; with seqId 0 the header gets 0 and the
        // counter becomes 1.
        int id = seqId++;
        header.put("seqId", id);

        // The signature fields come from a new signature. The user id is read from preferences and
        // falls back to 0 when none is stored.
        ACObject verifySign = new ACObject();
        ACHelper helper = new ACHelper();
        ACSignature signature = helper.genSignature();
        verifySign.put("domain", AC.majorDomain);
        verifySign.put("userId", PreferencesUtils.getLong(AC.context, "ablecloud_private_userId", 0L));
        verifySign.put("timestamp", signature.getTimestamp());
        verifySign.put("timeout", signature.getTimeout());
        verifySign.put("nonce", signature.getNonce());
        verifySign.put("sign", signature.getSignature());

        object.put("header", header);
        object.put("verifySign", verifySign);
        try {
            client.send(ACObjectMarshaller.marshal(object));
        } catch (Exception e) {
        }
    }

    /**
     * add subscribe
     */
    @Override
    public void watch(ACPushTable table, VoidCallback callback) {
        // Only an open socket is checked here; a watch sent before the login reply still goes out.
        if (!isConnect) {
            callback.error(new ACException(ACException.CONNECTED_FIRST, "you should use connect first"));
        } else {
            LogUtil.d(TAG, seqId + ":watch" + "---className[" + table.getClassName() + "], "
                    + "primaryKey[" + table.getPrimaryKey().toString() + "]"
                    + ", columes" + Arrays.toString(table.getColumes()));
            // The table is stored before any reply comes back, so it is sent again after a
            // reconnect even if the server rejected it.
            pushTables.add(table);
            // The callback key is the seqId the header carries, read before the increment.
            watchCallbacks.put(seqId, callback);
            ACObject object = new ACObject();
            ACObject header = new ACObject();
            header.put("name", "watch");
            header.put("type", "json");
            header.put("ver", "1.0.0");
            header.put("seqId", seqId++);

            object.put("header", header);
            ACObject payload = new ACObject();
            payload.put("className", table.getClassName());
            // Each column is appended under the same key, so the payload carries all of the
            // table's columns.
            for (String colume : table.getColumes()) {
                payload.add("columes", colume);
            }
            payload.put("primaryKey", table.getPrimaryKey());
            payload.put("opType", table.getOpType());
            object.put("payload", payload);

            //签名
            ACObject verifySign = new ACObject();
            ACHelper helper = new ACHelper();
            ACSignature signature = helper.genSignature();
            verifySign.put("domain", AC.majorDomain);
            verifySign.put("userId", PreferencesUtils.getLong(AC.context, "ablecloud_private_userId", 0L));
            verifySign.put("timestamp", signature.getTimestamp());
            verifySign.put("timeout", signature.getTimeout());
            verifySign.put("nonce", signature.getNonce());
            verifySign.put("sign", signature.getSignature());
            object.put("verifySign", verifySign);

            try {
                client.send(ACObjectMarshaller.marshal(object));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Sends the same watch frame as watch(), but does not check the socket and does not add to
     * pushTables. Both callers loop over pushTables, so adding to it here would grow the list
     * during the loop.
     */
    public void rewatch(ACPushTable table, VoidCallback callback) {
        LogUtil.d(TAG, seqId + ":rewatch");
        // Stored in watchCallbacks, so the server's watch reply reaches this callback through the
        // same seqId match.
        watchCallbacks.put(seqId, callback);
        ACObject object = new ACObject();
        ACObject header = new ACObject();
        header.put("name", "watch");
        header.put("type", "json");
        header.put("ver", "1.0.0");
        header.put("seqId", seqId++);

        object.put("header", header);
        ACObject payload = new ACObject();
        payload.put("className", table.getClassName());
        for (String colume : table.getColumes()) {
            payload.add("columes", colume);
        }
        payload.put("primaryKey", table.getPrimaryKey());
        payload.put("opType", table.getOpType());
        object.put("payload", payload);

        //签名
        ACObject verifySign = new ACObject();
        ACHelper helper = new ACHelper();
        ACSignature signature = helper.genSignature();
        verifySign.put("domain", AC.majorDomain);
        verifySign.put("userId", PreferencesUtils.getLong(AC.context, "ablecloud_private_userId", 0L));
        verifySign.put("timestamp", signature.getTimestamp());
        verifySign.put("timeout", signature.getTimeout());
        verifySign.put("nonce", signature.getNonce());
        verifySign.put("sign", signature.getSignature());
        object.put("verifySign", verifySign);

        try {
            client.send(ACObjectMarshaller.marshal(object));
        } catch (Exception e) {
        }
    }

    /**
     * remove sub
     */
    @Override
    public void unwatch(ACPushTable table, VoidCallback callback) {
        // remove(Object) drops the first equal entry, which is the one at i because earlier
        // entries did not match. The i-- then checks the element that shifted into that slot: for
        // [A, A, B], removing A twice leaves [B].
        for (int i = 0; i < pushTables.size(); i++) {
            ACPushTable pushTable = pushTables.get(i);
            if (pushTable.equals(table)) {
                LogUtil.d(TAG, "remove className[" + table.getClassName() + "], payload[" + table.getPrimaryKey().toString() + "]");
                pushTables.remove(pushTable);
                i--;
            }
        }

        // When offline or when the socket is closed, local removal is all that happens and success
        // is reported without a request to the server.
        if (!ACUtils.isNetworkConnected() || !isConnect) {
            callback.success();
        } else {
            LogUtil.d(TAG, seqId + ":unwatch");
            // Reported when the reply with this seqId arrives, through the handler's unwatch case.
            unwatchCallbacks.put(seqId, callback);
            ACObject object = new ACObject();
            ACObject header = new ACObject();
            header.put("name", "unwatch");
            header.put("type", "json");
            header.put("ver", "1.0.0");
            header.put("seqId", seqId++);

            object.put("header", header);
            ACObject payload = new ACObject();
            payload.put("className", table.getClassName());
            // An unwatch payload carries only the class name and primary key, without columns or
            // an operation type.
            payload.put("primaryKey", table.getPrimaryKey());
            object.put("payload", payload);

            //签名
            ACObject verifySign = new ACObject();
            ACHelper helper = new ACHelper();
            ACSignature signature = helper.genSignature();
            verifySign.put("domain", AC.majorDomain);
            verifySign.put("userId", PreferencesUtils.getLong(AC.context, "ablecloud_private_userId", 0L));
            verifySign.put("timestamp", signature.getTimestamp());
            verifySign.put("timeout", signature.getTimeout());
            verifySign.put("nonce", signature.getNonce());
            verifySign.put("sign", signature.getSignature());
            object.put("verifySign", verifySign);

            try {
                client.send(ACObjectMarshaller.marshal(object));
            } catch (Exception e) {
            }
        }
    }

    /**
     * watch data change callback
     */
    @Override
    public void onReceive(PayloadCallback<ACPushReceive> callback) {
        // Replaces any earlier receive callback; disconnect() sets it back to null.
        this.callback = callback;
    }

    /**
     * disconnect
     */
    @Override
    public void disconnect() {
        //清除所有subscribe
        seqId = 0;
        // Dropping the tables means a later reconnect will not send old subscriptions again.
        pushTables.clear();
        watchCallbacks.clear();
        unwatchCallbacks.clear();
        callback = null;
        // The flag is set before close(), so the onClose it triggers sees it and does not
        // reconnect. The next connect() that opens a socket resets it to false; a late onClose
        // of this client then finds itself replaced and does not reconnect either.
        disconnect = true;
        // The close below ends in onClose later; until then a connect() must not take the old
        // socket for up.
        isConnect = false;
        rewatching = false;
        reconnectDelay = 2000;
        // The client is null when init() never ran or after an earlier disconnect(), so close() is
        // skipped then.
        if (client != null) {
            client.close();
            client = null;
        }
    }

}
