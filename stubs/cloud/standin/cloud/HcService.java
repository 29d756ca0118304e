/*
 * Cloud stand-in's "hc-service", the app's own cloud service: per signed user it keeps the user
 * record (hc_user: "replace" stores the sent fields, "modify" sets "specify-column" to
 * "specify-value") and the measurement records (hc_dataE, hc_dataB, hc_dataS: "create" adds one,
 * "replace" replaces the one with the same timestamp). A record kind's message with extra "newer"
 * or "older" asks for the records whose "timestamp" is after or before the one sent: they come
 * in "result" with respond 0, or respond -1 when there are none. Every other ack
 * carries respond 0.
 */
package standin.cloud;

import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HcService implements Service {
    private final Map<Long, ACObject> users = new HashMap<>();
    /** "hc_dataE:userId" -> records in arrival order. */
    private final Map<String, List<ACObject>> records = new HashMap<>();

    /** The user's hc_user record, or null. */
    public synchronized ACObject user(long userId) {
        return users.get(userId);
    }

    /** The user's records sent as name (hc_dataE, hc_dataB or hc_dataS), oldest first. */
    public synchronized List<ACObject> records(String name, long userId) {
        List<ACObject> list = records.get(name + ":" + userId);
        return list == null ? new ArrayList<ACObject>() : new ArrayList<>(list);
    }

    @Override
    public synchronized void handle(Call call, ACMsg resp) throws CloudException {
        long userId = call.userId();
        String name = call.getName();
        String extra = call.getString("extra");
        ACObject fields = new ACObject();
        for (String key : call.getKeys()) {
            if (!key.equals("extra")) {
                fields.put(key, call.get(key));
            }
        }
        if (name.equals("hc_user") && extra.equals("replace")) {
            users.put(userId, fields);
        } else if (name.equals("hc_user") && extra.equals("modify")) {
            ACObject user = users.get(userId);
            if (user == null) {
                throw new CloudException(AccountService.NO_SUCH_ACCOUNT, "no user record");
            }
            user.put(call.getString("specify-column"), call.get("specify-value"));
        } else if (name.startsWith("hc_data") && (extra.equals("create") || extra.equals("replace"))) {
            String key = name + ":" + userId;
            if (!records.containsKey(key)) {
                records.put(key, new ArrayList<ACObject>());
            }
            List<ACObject> list = records.get(key);
            if (extra.equals("replace")) {
                for (Iterator<ACObject> it = list.iterator(); it.hasNext(); ) {
                    if (it.next().getLong("timestamp") == fields.getLong("timestamp")) {
                        it.remove();
                    }
                }
            }
            list.add(fields);
        } else if (name.startsWith("hc_data") && (extra.equals("newer") || extra.equals("older"))) {
            // the app's times have whole seconds: compare at that resolution
            long bound = call.getLong("timestamp") / 1000;
            List<ACObject> result = new ArrayList<>();
            for (ACObject record : records(name, userId)) {
                long time = record.getLong("timestamp") / 1000;
                if (extra.equals("newer") ? time > bound : time < bound) {
                    result.add(record);
                }
            }
            if (result.isEmpty()) {
                resp.put("respond", -1L);
                return;
            }
            resp.put("result", result);
        } else {
            throw new CloudException(AccountService.NO_SUCH_METHOD, "no such method: " + name + " " + extra);
        }
        resp.put("respond", 0L);
    }
}
