/*
 * Cloud stand-in: one service call. Its name is the message name and its attributes are what the
 * SDK sent; the raw request (headers, octet-stream body) stays at hand.
 */
package standin.cloud;

import com.bradalin.service.ACMsg;

public class Call extends ACMsg {
    public final CloudServer.Request request;
    private final CloudServer server;

    Call(CloudServer server, CloudServer.Request request) {
        this.server = server;
        this.request = request;
    }

    /** The user whose valid access token signed this call; else error 3515. */
    public long userId() throws CloudException {
        return server.accounts.signedUser(request, false).userId;
    }
}
