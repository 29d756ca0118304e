package com.bradalin.common;

import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The signature a request or a push frame carries: timestamp (epoch seconds), timeout (seconds the
 * signature stays valid), a random nonce, and signature = lowercase hex of
 * HmacSHA256(key = token, data = timestamp + timeout + nonce), the token being the one the cloud
 * issued to the user.
 */
public class ACSignature {
    /**
     * Sent as the timeout: how many seconds the signature claims to stay valid.
     */
    private static final long TIMEOUT_SECONDS = 300;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String timestamp;
    private final String timeout;
    private final String nonce;
    private final String signature;

    public ACSignature(String token) {
        // Seconds, not milliseconds. For example, 12345678 ms gives "12345".
        timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        timeout = String.valueOf(TIMEOUT_SECONDS);
        // Hex without zero padding, so from 1 to 16 characters. A negative long prints in two's
        // complement, for example -1 gives "ffffffffffffffff".
        nonce = Long.toHexString(RANDOM.nextLong());
        // The signed data is the plain concatenation, for example "12345" + "300" + "a1b2" =
        // "12345300a1b2".
        signature = sign(token == null ? "" : token, timestamp + timeout + nonce);
    }

    public static String sign(String token, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(token.getBytes("UTF-8"), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes("UTF-8"))) {
                // Masked so a negative byte prints as two digits, for example -1 gives "ff".
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            // Any failure from Mac or the encoding surfaces as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getTimeout() {
        return timeout;
    }

    public String getNonce() {
        return nonce;
    }

    public String getSignature() {
        return signature;
    }
}
