/*
 * Tests the timer manager's task lifecycle for device 7 against the server's timer service, and
 * its refusal cases. timers is built for the Asia/Shanghai zone, which each added task reports
 * back as its time zone. list reads device 7's tasks and blocks until the callback answers.
 */
package com.bradalin.cloudservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACException;
import com.bradalin.service.ACObject;
import com.bradalin.service.ACTimerMgr;
import com.bradalin.service.ACTimerTask;

import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

import standin.cloud.TimerService;

public class ACTimerManagerTest extends CloudTest {
    private final ACTimerMgr timers = AC.timerMgr(TimeZone.getTimeZone("Asia/Shanghai"));

    private List<ACTimerTask> list() throws InterruptedException {
        Result<List<ACTimerTask>> tasks = new Result<>();
        timers.listTasks(7, tasks);
        return tasks.get();
    }

    @Test
    public void addsModifiesClosesOpensListsAndDeletesTasks() throws Exception {
        signUp("ann@example.com", "pw");
        Result<ACTimerTask> added = new Result<>();
        // A daily cloud task; the third ACDeviceMsg argument becomes the task's description.
        timers.addTask(ACTimerTask.OP_TYPE.CLOUD, 7, "light on", "2026-12-12 08:00:00", "day",
                new ACDeviceMsg(68, new byte[] {1, 2}, "switch on"), added);
        ACTimerTask task = added.get();
        assertEquals("light on", task.getName());
        assertEquals("switch on", task.getDescription());
        assertEquals("Asia/Shanghai", task.getTimeZone());
        assertEquals("2026-12-12 08:00:00", task.getTimePoint());
        assertEquals("Ann", task.getNickName());
        assertEquals(1, task.getStatus());
        // The server keeps the device message per task id, and its code and raw bytes must arrive
        // unchanged.
        ACObject message = server.<TimerService>service("zc-timer-task").message(task.getTaskId());
        assertEquals(68, message.getInt("messageCode"));
        assertArrayEquals(new byte[] {1, 2}, (byte[]) message.get("content"));

        Result<Void> modified = new Result<>();
        // The new name holds "&" and the cycle "week[1,2]", both read back unchanged from the
        // list.
        timers.modifyTask(7, task.getTaskId(), "lamp&fan", "2026-12-12 23:00:00", "week[1,2]",
                new ACDeviceMsg(69, new byte[] {0}), modified);
        modified.get();
        Result<Void> closed = new Result<>();
        // Closed before listing, so the listed status is 0; openTask then sets it back to 1.
        timers.closeTask(7, task.getTaskId(), closed);
        closed.get();
        task = list().get(0);
        assertEquals("lamp&fan", task.getName());
        assertEquals("2026-12-12 23:00:00", task.getTimePoint());
        assertEquals("week[1,2]", task.getTimeCycle());
        assertEquals(0, task.getStatus());
        Result<Void> opened = new Result<>();
        timers.openTask(7, task.getTaskId(), opened);
        opened.get();
        assertEquals(1, list().get(0).getStatus());

        Result<Void> deleted = new Result<>();
        timers.deleteTask(7, task.getTaskId(), deleted);
        deleted.get();
        assertTrue(list().isEmpty());
    }

    @Test
    public void refusesBadTasksAndReportsTheCloudsError() throws Exception {
        ACDeviceMsg msg = new ACDeviceMsg(68, new byte[] {1});
        Result<ACTimerTask> task = new Result<>();
        timers.addTask(ACTimerTask.OP_TYPE.CLOUD, 7, "t", "2026-12-12 08:00:00", "day", msg, task);
        // Before any login, adding fails with NO_LOGIN.
        assertEquals(ACException.NO_LOGIN, task.errorCode());

        signUp("bo@example.com", "pw");
        // The cycles "min", "minute" and empty are each rejected as INVALID_PARAMETERS, while
        // "day" was accepted above.
        for (String cycle : new String[] {"min", "minute", ""}) {
            task = new Result<>();
            timers.addTask(ACTimerTask.OP_TYPE.CLOUD, 7, "t", "2026-12-12 08:00:00", cycle, msg, task);
            assertEquals(ACException.INVALID_PARAMETERS, task.errorCode());
        }
        Result<Void> opened = new Result<>();
        timers.openTask(7, 99, opened);
        // Task 99 does not exist, and the server's code and message come back unchanged.
        assertEquals(TimerService.NO_SUCH_TASK, opened.errorCode());
        assertEquals("no such task", opened.error.getMessage());
    }
}
