/*
 * Declares asynchronous management of timer tasks on devices: adding, modifying, listing, opening,
 * closing and deleting them. No method returns a value, so results or completion arrive only
 * through the callback argument. modifyTask identifies a task by sub-domain and task ID, while the
 * other task operations use device and task ID.
 */
package com.bradalin.service;

import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;

import java.util.List;

public interface ACTimerMgr {
    void addTask(ACTimerTask.OP_TYPE opType, long deviceId, String startTime, String endTime, String cronStr,
                 ACDeviceMsg dm, PayloadCallback<ACTimerTask> payloadCallback);

    void modifyTask(long subDomainId, long timerTaskId, String startTime, String endTime, String cronStr,
                    ACDeviceMsg dm, VoidCallback callback);

    void listTasks(long deviceId, PayloadCallback<List<ACTimerTask>> callback);

    void openTask(long deviceId, long taskId, VoidCallback callback);

    void closeTask(long deviceId, long taskId, VoidCallback callback);

    void deleteTask(long deviceId, long taskId, VoidCallback callback);

}
