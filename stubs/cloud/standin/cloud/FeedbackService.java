/*
 * Cloud stand-in's zc-feedback service: keeps each feedback a signed user submits (its user,
 * sub-domain, type and extend fields) for the product's staff, here a test, to read.
 */
package standin.cloud;

import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;

import java.util.ArrayList;
import java.util.List;

public class FeedbackService implements Service {
    private final List<ACObject> feedbacks = new ArrayList<>();

    /** The feedbacks received so far: userId, subDomain, type, extend. */
    public synchronized List<ACObject> feedbacks() {
        return new ArrayList<>(feedbacks);
    }

    @Override
    public synchronized void handle(Call call, ACMsg resp) throws CloudException {
        if (!call.getName().equals("submitFeedback")) {
            throw new CloudException(AccountService.NO_SUCH_METHOD, "no such method: " + call.getName());
        }
        feedbacks.add(new ACObject().put("userId", call.userId())
                .put("subDomain", String.valueOf(call.request.header("X-Zc-Sub-Domain")))
                .put("type", call.getString("type")).put("extend", call.getACObject("extend")));
    }
}
