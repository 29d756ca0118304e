/*
 * Submits one ACFeedback record; success or failure comes back through the VoidCallback.
 */
package com.bradalin.service;

import com.bradalin.cloudservice.VoidCallback;

/**
 * User feedback.
 */
public interface ACFeedbackMgr {
    void submitFeedback(ACFeedback feedback, VoidCallback callback);
}
