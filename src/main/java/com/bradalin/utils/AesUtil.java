/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding, using the key bytes
 * as both the key and the initialization vector. A null key makes either method return its input
 * unchanged.
 */
package com.bradalin.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtil {

    public static byte[] encrypt(byte[] content, byte[] key) throws Exception {
        if (key != null) {
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // An AES IV must be 16 bytes, so only 16-byte keys get past init; a 24- or 32-byte key
            // makes it throw.
            IvParameterSpec iv = new IvParameterSpec(key);
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
            return cipher.doFinal(content);
        }
        return content;
    }

    public static byte[] decrypt(byte[] content, byte[] key) throws Exception {
        if (key != null) {
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec iv = new IvParameterSpec(key);
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
            return cipher.doFinal(content);
        }
        return content;
    }
}
