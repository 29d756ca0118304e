/*
 * Submits user feedback to the "zc-feedback" service after a login check, and reports the reply or
 * a failure through a VoidCallback.
 */
package com.bradalin.cloudservice;

import android.os.AsyncTask;

import com.bradalin.common.ACConfiguration;
import com.bradalin.service.ACException;
import com.bradalin.service.ACFeedback;
import com.bradalin.service.ACFeedbackMgr;
import com.bradalin.service.ACMsg;

public class ACFeedbackManager implements ACFeedbackMgr{

	@Override
	public void submitFeedback(ACFeedback feedback, final VoidCallback callback) {
		if(!AC.accountMgr().isLogin()) {
			callback.error(new ACException(ACException.NO_LOGIN, "no login"));
		} else {
			// The request is routed by the feedback's sub-domain. type is sent only when it is
			// set, and extend is always sent.
			ACMsg req = ACMsg.getACMsg(feedback.getSubDomain());
			req.setName("submitFeedback");
			if (feedback.getType() != null){
				req.put("type",feedback.getType());
			}
			req.put("extend",feedback.getExtend());
			new ACServiceClient("zc-feedback", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
				@Override
				public void finish(ACMsg resp) {
					// An error reply becomes an ACException with the reply's code and message.
					if (resp.isErr()) {
						callback.error(new ACException(resp.getErrCode(), resp.getString("error")));
					} else {
						callback.success();
					}
				}
				
				@Override
				public void error(ACException e) {
					callback.error(e);
				}
			}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

}
