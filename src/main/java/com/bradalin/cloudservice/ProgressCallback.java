package com.bradalin.cloudservice;

/**
 * Progress of a file transfer, in percent from 0 to 100.
 */
public interface ProgressCallback {
    /**
     * Percent, from 0 to 100, not a fraction of 1.
     */
    void progress(double progress);
}
