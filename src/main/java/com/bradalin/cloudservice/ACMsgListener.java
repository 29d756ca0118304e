/*
 * Receives a service reply through finish or a failure through error.
 */
package com.bradalin.cloudservice;

import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;

public interface ACMsgListener {
  abstract void finish(ACMsg msg);
  abstract void error(ACException zce);
}
