/*
 * Reports completion without a result through success, or failure through error.
 */
package com.bradalin.cloudservice;

import com.bradalin.service.ACException;

/**
 * 不带返回值的回调接口
 */
public interface VoidCallback {
    void success();

    void error(ACException e);
}
