/*
 * Subclasses implement handleMsg, receiving the request and response messages together.
 */
package com.bradalin.service;

import com.bradalin.cloudservice.AC;

public abstract class ACService {
    protected AC ac;

    protected String subDomain;

    abstract public void handleMsg(ACMsg req, ACMsg rsp);
}
