/*
 * Tests the signed and unsigned service calls against a custom service on the test server, a
 * service stub registered with AC, and a route that writes a chunked HTTP reply by hand. Each test
 * installs its own handler, then reads the "respond" field of the reply. request builds a message
 * with the given name and the text "hi".
 */
package com.bradalin.cloudservice;

import static org.junit.Assert.assertEquals;

import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACService;

import java.io.IOException;

import org.junit.Test;

import standin.cloud.AccountService;
import standin.cloud.Call;
import standin.cloud.CloudException;
import standin.cloud.CloudServer;
import standin.cloud.Service;

/** AC.sendToService and sendToServiceWithoutSign to a custom service the stand-in hosts, or to a stub. */
public class ACSendToServiceTest extends CloudTest {
    private ACMsg request(String name) {
        ACMsg req = new ACMsg();
        req.setName(name);
        req.put("text", "hi");
        return req;
    }

    @Test
    public void reachesACustomServiceSignedAndUnsigned() throws Exception {
        // "whoami" needs the signed user, "echo" needs no one
        server.addService("hc-service", new Service() {
            @Override
            public void handle(Call call, ACMsg resp) throws CloudException {
                // "whoami" answers the caller's user id followed by the text, so user 12 gets
                // "12hi"; any other name just echoes the text.
                resp.put("respond", call.getName().equals("whoami") ? call.userId() + call.getString("text")
                        : call.getString("text"));
            }
        });
        long userId = signUp("ann@example.com", "pw").getUserId();

        Result<ACMsg> signed = new Result<>();
        AC.sendToService("healthcare", "hc-service", 1, request("whoami"), signed);
        assertEquals(userId + "hi", signed.get().getString("respond"));

        AC.accountMgr().logout();
        Result<ACMsg> unsigned = new Result<>();
        // After logout the unsigned call still reaches "echo".
        AC.sendToServiceWithoutSign("healthcare", "hc-service", 1, request("echo"), unsigned);
        assertEquals("hi", unsigned.get().getString("respond"));
        Result<ACMsg> refused = new Result<>();
        // "whoami" without a signature has no user and fails with the account service's
        // invalid-token code and message.
        AC.sendToServiceWithoutSign("healthcare", "hc-service", 1, request("whoami"), refused);
        assertEquals(AccountService.INVALID_TOKEN, refused.errorCode());
        assertEquals("invalid access token", refused.error.getMessage());
    }

    @Test
    public void aStubInTestModeAnswersInsteadOfTheCloud() throws Exception {
        // the cloud stand-in hosts no "hc-stub", so only the stub can answer
        AC.addServiceStub("hc-stub", new ACService() {
            @Override
            public void handleMsg(ACMsg req, ACMsg rsp) {
                rsp.put("respond", req.getName() + req.getString("text"));
            }
        });
        signUp("ann@example.com", "pw");
        Result<ACMsg> signed = new Result<>();
        AC.sendToService("healthcare", "hc-stub", 1, request("whoami"), signed);
        assertEquals("whoamihi", signed.get().getString("respond"));
        Result<ACMsg> unsigned = new Result<>();
        AC.sendToServiceWithoutSign("healthcare", "hc-stub", 1, request("echo"), unsigned);
        assertEquals("echohi", unsigned.get().getString("respond"));
    }

    @Test
    public void readsAChunkedReply() throws Exception {
        server.addRoute("POST", "/hc-chunked/", new CloudServer.Route() {
            @Override
            public CloudServer.Reply handle(CloudServer.Request request) throws IOException {
                // Writes the raw reply: the ACK message name, a chunked body of one chunk of 0x10
                // = 16 bytes holding {"respond":"hi"}, then the zero-length last chunk.
                request.socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nX-Zc-Msg-Name: " + ACMsg.ACK_NAME
                        + "\r\nContent-Type: application/x-zc-object\r\nTransfer-Encoding: chunked\r\n"
                        + "Connection: close\r\n\r\n10\r\n{\"respond\":\"hi\"}\r\n0\r\n\r\n").getBytes("UTF-8"));
                request.socket.close();
                // Returns null because the reply was already written and the socket closed.
                return null;
            }
        });
        Result<ACMsg> reply = new Result<>();
        AC.sendToServiceWithoutSign("healthcare", "hc-chunked", 1, request("echo"), reply);
        assertEquals("hi", reply.get().getString("respond"));
    }
}
