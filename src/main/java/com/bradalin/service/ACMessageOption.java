package com.bradalin.service;

import java.util.List;

/**
 * An option of a local message. No message carries options yet, so an option list encodes to no
 * bytes.
 */
public class ACMessageOption {
    /**
     * Returns an empty array for any list, including null, so options add no bytes.
     */
    public static byte[] getZMessageOptionBytes(List<ACMessageOption> options) {
        return new byte[0];
    }

    @Override
    public String toString() {
        return "ACMessageOption{}";
    }
}
