/*
 * Cloud stand-in's zc-timer-task service: each device's timer tasks as the signed user added them
 * (name, description, time zone, time point, cycle, the device message's code and content), with
 * their status (1 open, 0 closed; a new task is open) and creation and change times. It keeps the
 * tasks; it does not run them.
 */
package standin.cloud;

import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TimerService implements Service {
    public static final int NO_SUCH_TASK = 3801;

    private final AccountService accounts;
    /** deviceId -> its tasks, as the replies carry them */
    private final Map<Long, List<ACObject>> tasks = new LinkedHashMap<>();
    /** taskId -> the device message the task sends: messageCode and content */
    private final Map<Long, ACObject> messages = new LinkedHashMap<>();
    private long lastTaskId;

    TimerService(AccountService accounts) {
        this.accounts = accounts;
    }

    /** The device message a task sends, as {messageCode, content (byte[])}; null if none. */
    public synchronized ACObject message(long taskId) {
        return messages.get(taskId);
    }

    @Override
    public synchronized void handle(Call call, ACMsg resp) throws CloudException {
        AccountService.Account user = accounts.signedUser(call.request, false);
        long deviceId = call.getLong("deviceId");
        ACObject task;
        switch (call.getName()) {
            case "addTask":
                task = new ACObject();
                task.put("taskId", ++lastTaskId);
                task.put("taskType", call.getInt("taskFlag") == 0 ? "cloud" : "device");
                task.put("userId", user.userId);
                task.put("nickName", user.nickName);
                task.put("createTime", now());
                task.put("status", 1L);
                set(task, call);
                if (!tasks.containsKey(deviceId)) {
                    tasks.put(deviceId, new ArrayList<ACObject>());
                }
                tasks.get(deviceId).add(task);
                resp.put("task", task);
                break;
            case "modifyTask":
                set(task(deviceId, call.getLong("taskId")), call);
                break;
            case "startTask":
            case "stopTask":
                task = task(deviceId, call.getLong("taskId"));
                task.put("status", call.getName().equals("startTask") ? 1L : 0L);
                task.put("modifyTime", now());
                break;
            case "deleteTask":
                tasks.get(deviceId).remove(task(deviceId, call.getLong("taskId")));
                messages.remove(call.getLong("taskId"));
                break;
            case "listTasks":
                if (tasks.containsKey(deviceId)) {
                    for (ACObject each : tasks.get(deviceId)) {
                        resp.add("tasks", each);
                    }
                }
                break;
            default:
                throw new CloudException(AccountService.NO_SUCH_METHOD, "no such method: " + call.getName());
        }
    }

    /** The fields addTask and modifyTask both set, and the device message. */
    private void set(ACObject task, Call call) {
        for (String key : new String[] {"name", "timeZone", "timePoint", "timeCycle"}) {
            task.put(key, call.getString(key));
        }
        if (call.contains("description")) {
            task.put("description", call.getString("description"));
        }
        task.put("modifyTime", now());
        messages.put(task.getLong("taskId"), new ACObject().put("messageCode", call.getInt("messageCode"))
                .put("content", call.request.body));
    }

    private ACObject task(long deviceId, long taskId) throws CloudException {
        if (tasks.containsKey(deviceId)) {
            for (ACObject task : tasks.get(deviceId)) {
                if (task.getLong("taskId") == taskId) {
                    return task;
                }
            }
        }
        throw new CloudException(NO_SUCH_TASK, "no such task");
    }

    private static String now() {
        return AccountService.format(System.currentTimeMillis());
    }
}
