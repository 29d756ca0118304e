package com.bradalin.cloudservice;

import android.os.AsyncTask;

import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.bradalin.utils.LogUtil;
import com.bradalin.utils.PreferencesUtils;

/**
 * Runs one ACServiceSyncClient exchange on a background thread and hands the reply (error replies
 * too) to the listener's finish, or a transport failure to its error. A signed request whose
 * stored access token has expired first refreshes the token, so it is sent with the fresh one.
 */
public class ACServiceClient extends AsyncTask<Void, Void, ACMsg> {
    private static final String TAG = "ACServiceClient";

    private final ACServiceSyncClient client;
    private final ACMsg req;
    private final ACMsgListener listener;
    private ACException exception;

    public ACServiceClient(String serviceName, int version, String routerAddr, ACMsg req, ACMsgListener listener) {
        this.client = new ACServiceSyncClient(serviceName, version, routerAddr, req);
        this.req = req;
        this.listener = listener;
    }

    @Override
    protected ACMsg doInBackground(Void... params) {
        try {
            // A missing expiry reads as 0, and 0 never triggers a refresh. A refresh happens only
            // once the stored time has been reached.
            long tokenExpire = PreferencesUtils.getLong(AC.context, "ablecloud_private_token_expire", 0);
            // Only a request signed for a user needs a fresh token. getUserId does not sign, so
            // asking here leaves signing for later.
            if (req.getContext() != null && req.getContext().getUserId() != null
                    && tokenExpire > 0 && tokenExpire <= System.currentTimeMillis()) {
                LogUtil.d(TAG, "access token expired, refreshing");
                // A refresh failure throws ACException, which skips the send and reaches the
                // listener's error.
                AC.accountMgr().updateAccessToken();
            }
            return client.postData();
        } catch (ACException e) {
            // Kept for onPostExecute, which runs on the main thread. A null reply means this
            // exception was caught.
            exception = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ACMsg resp) {
        if (resp != null) {
            listener.finish(resp);
        } else {
            listener.error(exception);
        }
    }
}
