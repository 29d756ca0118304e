/*
 * Delivers an asynchronous call's typed result to success, or its ACException to error.
 */
package com.bradalin.cloudservice;

import com.bradalin.service.ACException;

/**
 * 带返回值的回调接口
 * @param <T> 返回值类型的泛型
 */
public interface PayloadCallback<T> {
    void success(T response);

    void error(ACException e);
}
