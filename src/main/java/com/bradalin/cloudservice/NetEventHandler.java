/*
 * Declares one no-argument, no-result hook, onNetChange, for implementers to handle.
 */
package com.bradalin.cloudservice;

public interface NetEventHandler {
    void onNetChange();
}
