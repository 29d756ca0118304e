package yhq.jad.easysdk;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the easy-config key block EasySdk sends: plain AES/ECB without padding under KEY, a
 * fixed key of this project.
 */
public class AESLib {
    public static final String KEY = "easysdk-psk-key!";

    /**
     * Encrypts the first len bytes of src into dst; len must be a multiple of 16.
     */
    public static void J_encrypt(int len, byte[] src, byte[] dst) {
        try {
            // ECB without padding encrypts each 16-byte block on its own. A len that is not a
            // multiple of 16 throws, and the exception is rethrown below as
            // IllegalArgumentException.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            byte[] key = KEY.getBytes(StandardCharsets.US_ASCII);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            // dst must have room for len bytes from index 0.
            cipher.doFinal(src, 0, len, dst, 0);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
