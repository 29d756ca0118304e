/*
 * Cloud stand-in: an error reply (X-Zc-Err) with its errorCode and error text.
 */
package standin.cloud;

public class CloudException extends Exception {
    public final int code;

    public CloudException(int code, String error) {
        super(error);
        this.code = code;
    }
}
