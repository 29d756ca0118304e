package com.bradalin.cloudservice;

import static org.junit.Assert.assertEquals;

import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACService;

import org.junit.Test;

import standin.cloud.Call;
import standin.cloud.CloudException;
import standin.cloud.Service;

/** AC.sendToService and sendToServiceWithoutSign to a custom service the stand-in hosts. */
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
                resp.put("respond", call.getName().equals("whoami") ? call.userId() + call.getString("text")
                        : call.getString("text"));
            }
        });
        final String[] stubbed = new String[1];
        AC.addServiceStub("hc-service", new ACService() {
            @Override
            public void handleMsg(ACMsg req, ACMsg rsp) {
                stubbed[0] = req.getName();
            }
        });
        long userId = signUp("ann@example.com", "pw").getUserId();

        Result<ACMsg> signed = new Result<>();
        AC.sendToService("healthcare", "hc-service", 1, request("whoami"), signed);
        assertEquals(userId + "hi", signed.get().getString("respond"));
        assertEquals("whoami", stubbed[0]);

        AC.accountMgr().logout();
        Result<ACMsg> unsigned = new Result<>();
        AC.sendToServiceWithoutSign("healthcare", "hc-service", 1, request("echo"), unsigned);
        assertEquals("hi", unsigned.get().getString("respond"));
        Result<ACMsg> refused = new Result<>();
        AC.sendToServiceWithoutSign("healthcare", "hc-service", 1, request("whoami"), refused);
        assertEquals(3515, refused.errorCode());
        assertEquals("invalid access token", refused.error.getMessage());
    }
}
