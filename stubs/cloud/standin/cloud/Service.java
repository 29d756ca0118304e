/*
 * Cloud stand-in: one cloud service (e.g. "zc-account"), registered on CloudServer by its name.
 */
package standin.cloud;

import com.bradalin.service.ACMsg;

public interface Service {
    /** Puts the ack's attributes into resp, or throws CloudException for an error reply. */
    void handle(Call call, ACMsg resp) throws CloudException;
}
