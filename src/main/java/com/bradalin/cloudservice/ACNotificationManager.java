/*
 * Implements ACNotificationMgr on top of a single Umeng PushAgent taken from AC.context. The
 * constructor only picks debug mode from the configured mode, and init enables the agent and
 * starts it. Alias calls re-enable the agent if it was disabled. They then run an AsyncTask that
 * calls the agent off the main thread and reports back to the caller's VoidCallback in
 * onPostExecute. The alias is the user id as a decimal string, with the alias type "ablecloud".
 * Message and click handlers are passed straight to the agent.
 */
package com.bradalin.cloudservice;

import android.os.AsyncTask;

import com.bradalin.common.ACConfiguration;
import com.bradalin.service.ACException;
import com.bradalin.service.ACNotificationMgr;
import com.bradalin.utils.LogUtil;
import com.umeng.message.PushAgent;
import com.umeng.message.UHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.UmengRegistrar;

public class ACNotificationManager implements ACNotificationMgr{

    /**
     * Shared by this manager and its inner alias tasks, which read it through the enclosing
     * instance.
     */
    private PushAgent mPushAgent;

    public ACNotificationManager(){
        mPushAgent = PushAgent.getInstance(AC.context);
        // TEST_MODE turns on push debug mode; any other mode turns it off.
        if(ACConfiguration.getMode()== AC.TEST_MODE){
            mPushAgent.setDebugMode(true);
        }else{
            mPushAgent.setDebugMode(false);
        }
    }

    @Override
    public void init() {
        mPushAgent.enable();
        mPushAgent.onAppStart();
        LogUtil.d("PushAgent", "register:" + mPushAgent.isRegistered());
    }

    @Override
    public void addAlias(Long userId, VoidCallback callback) {
        // Re-enables the agent here because disableNotification may have turned it off, and the
        // alias call below goes through the same agent.
        if(!mPushAgent.isEnabled()){
            mPushAgent.enable();
        }
        // userId.toString throws NullPointerException on a null id before any task starts; a user
        // id of 42 becomes the alias "42".
        new AddAliasTask(userId.toString(),"ablecloud",callback).execute();
    }

    @Override
    public void removeAlias(Long userId, VoidCallback callback) {
        if(!mPushAgent.isEnabled()){
            mPushAgent.enable();
        }
        new RemoveAliasTask(userId.toString(),"ablecloud",callback).execute();
    }

    @Override
    public void setMessageHandler(UHandler handler) {
        mPushAgent.setMessageHandler(handler);
    }

    @Override
    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        mPushAgent.setNotificationClickHandler(handler);
    }

    @Override
    public String getDeviceToken() {
        // The token comes from UmengRegistrar for AC.context, not from mPushAgent.
        return UmengRegistrar.getRegistrationId(AC.context);
    }

    @Override
    public void disableNotification() {
        // Only disables when enabled, so calling this twice does nothing the second time.
        if(mPushAgent.isEnabled()){
            mPushAgent.disable();
        }
    }

    /**
     * Inner class so doInBackground can use the outer mPushAgent. The callback must not be null,
     * because onPostExecute calls it unchecked.
     */
    class AddAliasTask extends AsyncTask<Void, Void, Boolean> {
        VoidCallback callback;
        String alias;
        String aliasType;

        public AddAliasTask(String aliasString, String aliasTypeString, VoidCallback callback) {
            alias = aliasString;
            aliasType = aliasTypeString;
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result;
            try {
                // Any exception from the agent is logged and turned into false, so the caller sees
                // it as an ordinary failure instead of a crash.
                result = mPushAgent.addAlias(alias, aliasType);
            }catch(Exception e){
                e.printStackTrace();
                result=false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread after doInBackground. A false result, whether returned or
            // caused by an exception, goes to callback.error.
            if (result) {
                callback.success();
                LogUtil.d("PushAgent", "register:" + mPushAgent.isRegistered());
            } else {
                // Failure carries INTERNAL_ERROR and a fixed message; the cause from
                // doInBackground is not passed on.
                callback.error(new ACException(ACException.INTERNAL_ERROR,"添加别名失败"));
            }
        }
    }

    class RemoveAliasTask extends AsyncTask<Void, Void, Boolean> {
        VoidCallback callback;
        String alias;
        String aliasType;

        public RemoveAliasTask(String aliasString, String aliasTypeString, VoidCallback callback) {
            alias = aliasString;
            aliasType = aliasTypeString;
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result;
            try {
                // Same handling as AddAliasTask: exceptions become false.
                result = mPushAgent.removeAlias(alias,aliasType);
            }catch(Exception e){
                e.printStackTrace();
                result=false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                callback.success();
            } else {
                // A failed removal is reported with INTERNET_ERROR, not the INTERNAL_ERROR that
                // AddAliasTask uses.
                callback.error(new ACException(ACException.INTERNET_ERROR,"删除别名失败"));
            }
        }
    }

}
