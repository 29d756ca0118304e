/*
 * Submits one feedback with a text field and two picture names. The first attempt has no session
 * and must fail with NO_LOGIN, and the second comes after signUp. The test then reads back what
 * the server's feedback service recorded.
 */
package com.bradalin.cloudservice;

import static org.junit.Assert.assertEquals;

import com.bradalin.service.ACException;
import com.bradalin.service.ACFeedback;
import com.bradalin.service.ACObject;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import standin.cloud.FeedbackService;

public class ACFeedbackManagerTest extends CloudTest {
    @Test
    public void submitsFeedbackWithPictures() throws Exception {
        ACFeedback feedback = new ACFeedback();
        feedback.setSubDomain("healthcare");
        feedback.setType("bug");
        feedback.addFeedback("text", "the chart stops");
        feedback.addFeedbackPicture("pictures", "a.png");
        feedback.addFeedbackPicture("pictures", "b.png");
        Result<Void> submitted = new Result<>();
        AC.feedbackMgr().submitFeedback(feedback, submitted);
        assertEquals(ACException.NO_LOGIN, submitted.errorCode());

        long userId = signUp("ann@example.com", "pw").getUserId();
        submitted = new Result<>();
        // The same feedback object is submitted again, now with a session.
        AC.feedbackMgr().submitFeedback(feedback, submitted);
        submitted.get();
        List<ACObject> received = server.<FeedbackService>service("zc-feedback").feedbacks();
        assertEquals(1, received.size());
        // The record holds the session's user id, the sub-domain and the type at top level. The
        // added fields sit under extend, with both pictures under one key as a list in the order
        // they were added.
        assertEquals(userId, received.get(0).getLong("userId"));
        assertEquals("healthcare", received.get(0).getString("subDomain"));
        assertEquals("bug", received.get(0).getString("type"));
        ACObject extend = received.get(0).getACObject("extend");
        assertEquals("the chart stops", extend.getString("text"));
        assertEquals(Arrays.asList("a.png", "b.png"), extend.getList("pictures"));
    }
}
