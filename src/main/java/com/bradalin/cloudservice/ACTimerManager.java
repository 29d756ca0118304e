/*
 * Manages device timer tasks on the zc-timer-task cloud service, version 1, without blocking the
 * caller. Each public method first checks its arguments and the login state, reporting a failed
 * check through the callback before returning. It then builds an ACMsg named for the service
 * operation and submits an ACServiceClient on AsyncTask's thread pool. The listener turns an error
 * reply into an ACException built from the reply's code and text, and a good reply into success.
 * For add and list, success carries ACTimerTask objects built from the reply's task records. The
 * zone chosen at construction is sent as its ID with add and modify requests.
 */
package com.bradalin.cloudservice;

import android.os.AsyncTask;

import com.bradalin.common.ACConfiguration;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;
import com.bradalin.service.ACTimerMgr;
import com.bradalin.service.ACTimerTask;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class ACTimerManager implements ACTimerMgr {
    // time zone sent with task requests
    private TimeZone timeZone;

    /**
     * Captures the default zone once, so a later change to the system default does not change what
     * this manager sends.
     */
    public ACTimerManager() {
        this.timeZone = TimeZone.getDefault();
    }

    /**
     * The given zone is kept as is. Its getID() is read on every add and modify request, so it
     * must not be null.
     */
    public ACTimerManager(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    /**
     * Asks the service to create a task for deviceId carrying msg's code, optional description and
     * content. On success the callback receives an ACTimerTask built from the reply's task record.
     */
    @Override
    public void addTask(final ACTimerTask.OP_TYPE opType,
                        final long deviceId,
                        final String name,
                        String timePoint,
                        String timeCycle,
                        final ACDeviceMsg msg,
                        final PayloadCallback<ACTimerTask> callback) {
        // Device IDs must be positive and timePoint and timeCycle non-empty. A failed check calls
        // callback.error on the caller's thread, and nothing is sent.
        if (deviceId <= 0 || timePoint.length() <= 0 || timeCycle.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }

        // "min" is rejected with its own message before the general cycle check runs.
        if (timeCycle.equals("min")) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "timeCycle can not support min in new version"));
            return;
        }

        // Accepted cycles are once, hour, day, month, year, or any value starting with "week",
        // such as week[1,3]. The day list after "week" is passed to the service as given.
        if (!timeCycle.equals("once") && !timeCycle.equals("hour") && !timeCycle.equals("day") && !timeCycle.equals("month") && !timeCycle.equals("year") && !timeCycle.startsWith("week")) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "timeCycle must be one of \"once/hour/day/month/year/week[0，1，2，3，4，5，6]\""));
            return;
        }

        // The login check comes after the argument checks, so bad arguments report
        // INVALID_PARAMETERS even when nobody is logged in.
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }

        ACMsg req = ACMsg.getACMsg("");
        req.setName("addTask");
        // CLOUD maps to taskFlag 0, and every other op type maps to 1.
        if (opType == ACTimerTask.OP_TYPE.CLOUD) {
            req.put("taskFlag", 0);
        } else {
            req.put("taskFlag", 1);
        }
        req.put("deviceId", deviceId);
        req.put("timeZone",this.timeZone.getID());
        req.put("timePoint", timePoint);
        req.put("timeCycle", timeCycle);
        req.put("name", name);
        // The description is added only when msg has one, while the message code is always sent.
        if (msg.getDescription() != null) {
            req.put("description", msg.getDescription());
        }
        req.put("messageCode", msg.getCode());
        // The message content is sent as a stream payload of its exact length. With no content,
        // the stream is cleared with length 0.
        byte[] payload = msg.getContent();
        if (payload != null) {
            req.setStreamPayload(new ByteArrayInputStream(payload), payload.length);
        } else {
            req.setStreamPayload(null, 0);
        }

        // Submitted to AsyncTask's shared thread pool, so several requests can run at once and
        // this method returns before any reply arrives.
        new ACServiceClient("zc-timer-task", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                if (resp.isErr()) {
                    // A server-side error keeps the reply's numeric error code and its "error"
                    // text.
                    callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
                } else {
                    // Fields come from the reply's task record. The service's status arrives as a
                    // long and is narrowed to int for ACTimerTask.
                    ACObject object = resp.get("task");
                    long taskId = object.getLong("taskId");
                    String taskType = object.getString("taskType");
                    long userId = object.getLong("userId");
                    String nickName = object.getString("nickName");
                    String name = object.getString("name");
                    String description = object.getString("description");
                    String timeZone = object.getString("timeZone");
                    String timePoint = object.getString("timePoint");
                    String timeCycle = object.getString("timeCycle");
                    String createTime = object.getString("createTime");
                    String modifyTime = object.getString("modifyTime");
                    long status = object.getLong("status");
                    ACTimerTask acTimerTask = new ACTimerTask(taskId, taskType, userId, nickName, name, description, timeZone, timePoint, timeCycle, createTime, modifyTime, (int) status);
                    callback.success(acTimerTask);
                }
            }

            @Override
            public void error(ACException e) {
                // Errors raised by the client itself are passed to the caller unchanged.
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Updates an existing task under the same argument, cycle and login rules as addTask, plus a
     * positive taskId. No taskFlag is sent, and success carries no data.
     */
    @Override
    public void modifyTask(long deviceId,
                           long taskId,
                           String name,
                           String timePoint,
                           String timeCycle,
                           ACDeviceMsg msg,
                           final VoidCallback callback) {
        if (deviceId <= 0 || taskId <= 0 || timePoint.length() <= 0 || timeCycle.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }

        if (timeCycle.equals("min")) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "timeCycle can not support min in new version"));
            return;
        }

        // Same cycle rule as addTask: "min" is refused above, and week-prefixed values pass as
        // written.
        if (!timeCycle.equals("once") && !timeCycle.equals("hour") && !timeCycle.equals("day") && !timeCycle.equals("month") && !timeCycle.equals("year") && !timeCycle.startsWith("week")) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "timeCycle must be one of \"once/hour/day/month/year/week[0，1，2，3，4，5，6]\""));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }

        ACMsg req = ACMsg.getACMsg("");
        req.setName("modifyTask");
        req.put("deviceId", deviceId);
        req.put("taskId", taskId);
        // The zone ID is sent on every modify, so the request always carries this manager's zone
        // rather than the one the task was created with.
        req.put("timeZone",this.timeZone.getID());
        req.put("timePoint", timePoint);
        req.put("timeCycle", timeCycle);
        req.put("name", name);
        req.put("messageCode", msg.getCode());
        if (msg.getDescription() != null) {
            req.put("description", msg.getDescription());
        }
        // As in addTask, null content clears the stream payload with length 0 instead of leaving
        // it unset.
        byte[] payload = msg.getContent();
        if (payload != null) {
            req.setStreamPayload(new ByteArrayInputStream(payload), payload.length);
        } else {
            req.setStreamPayload(null, 0);
        }

        new ACServiceClient("zc-timer-task", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                if (resp.isErr()) {
                    callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
                } else {
                    callback.success();
                }
            }

            @Override
            public void error(ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends startTask for the given device and task. Only positive IDs and a logged-in account get
     * past the checks, and success carries no data.
     */
    @Override
    public void openTask(long deviceId, long taskId, final VoidCallback callback) {
        if (deviceId <= 0 || taskId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }

        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        // Only the two IDs are sent, with no zone, cycle or payload.
        ACMsg req = ACMsg.getACMsg("");
        req.setName("startTask");
        req.put("deviceId", deviceId);
        req.put("taskId", taskId);

        new ACServiceClient("zc-timer-task", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                if (resp.isErr()) {
                    callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
                } else {
                    callback.success();
                }
            }

            @Override
            public void error(ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends stopTask, the counterpart of openTask, with the same checks, request shape and
     * callback handling.
     */
    @Override
    public void closeTask(long deviceId, long taskId, final VoidCallback callback) {
        if (deviceId <= 0 || taskId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }

        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg("");
        req.setName("stopTask");
        req.put("deviceId", deviceId);
        req.put("taskId", taskId);

        new ACServiceClient("zc-timer-task", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                if (resp.isErr()) {
                    callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
                } else {
                    callback.success();
                }
            }

            @Override
            public void error(ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends deleteTask for the given device and task. Success carries no data, and a server error
     * keeps the reply's code and text in the exception.
     */
    @Override
    public void deleteTask(long deviceId, long taskId, final VoidCallback callback) {
        if (deviceId <= 0 || taskId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }

        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg("");
        req.setName("deleteTask");
        req.put("deviceId", deviceId);
        req.put("taskId", taskId);

        new ACServiceClient("zc-timer-task", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                if (resp.isErr()) {
                    callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
                } else {
                    callback.success();
                }
            }

            @Override
            public void error(ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches the device's tasks and converts each record in the reply's tasks list, keeping the
     * reply's order.
     */
    @Override
    public void listTasks(long deviceId, final PayloadCallback<List<ACTimerTask>> callback) {
        if (deviceId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }

        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg("");
        req.setName("listTasks");
        req.put("deviceId", deviceId);

        new ACServiceClient("zc-timer-task", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                if (resp.isErr()) {
                    callback.error(new ACException(resp.getErrCode().intValue(), resp.getString("error")));
                } else {
                    List<ACObject> objects = resp.get("tasks");
                    List<ACTimerTask> timerTasks = new ArrayList<ACTimerTask>();
                    // A reply without a tasks list still succeeds, with an empty list rather than
                    // null.
                    if (objects != null) {
                        for (ACObject object : objects) {
                            long taskId = object.getLong("taskId");
                            String taskType = object.getString("taskType");
                            long userId = object.getLong("userId");
                            String nickName = object.getString("nickName");
                            String name = object.getString("name");
                            String description = object.getString("description");
                            String timeZone = object.getString("timeZone");
                            String timePoint = object.getString("timePoint");
                            String timeCycle = object.getString("timeCycle");
                            String createTime = object.getString("createTime");
                            String modifyTime = object.getString("modifyTime");
                            // status is narrowed to int here, as in addTask, before the task is
                            // built.
                            long status = object.getLong("status");

                            ACTimerTask acTimerTask = new ACTimerTask(taskId, taskType, userId, nickName, name, description, timeZone, timePoint, timeCycle, createTime, modifyTime, (int) status);
                            timerTasks.add(acTimerTask);
                        }
                    }
                    callback.success(timerTasks);
                }
            }

            @Override
            public void error(ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
