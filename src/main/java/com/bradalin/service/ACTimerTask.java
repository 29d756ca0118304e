/*
 * Read-only record of a device timer task; the constructor takes all twelve values in one call and
 * nothing changes them afterwards, while OP_TYPE names where a task runs but is not a field of the
 * task itself.
 */
package com.bradalin.service;

/**
 * A timer task of a device.
 */
public class ACTimerTask {
    /** Where the task runs: in the cloud, or on the device. */
    public enum OP_TYPE {
        CLOUD, DEVICE
    }

    private long taskId;
    private String taskType;
    private long userId;
    private String nickName;
    private String name;
    private String description;
    private String timeZone;
    /**
     * The fire time and the repeat cycle are text, read together with timeZone; this class never
     * parses them.
     */
    private String timePoint;
    private String timeCycle;
    /**
     * Creation and change times are text as well.
     */
    private String createTime;
    private String modifyTime;
    /**
     * A raw int code; no values are defined for it in this class.
     */
    private int status;

    /**
     * Arguments are positional and many Strings stand in a row, so swapping two of them, say
     * timePoint and timeCycle, still compiles.
     */
    public ACTimerTask(long taskId, String taskType, long userId, String nickName, String name, String description, String timeZone, String timePoint, String timeCycle, String createTime, String modifyTime, int status) {
        this.taskId = taskId;
        this.taskType = taskType;
        this.userId = userId;
        this.nickName = nickName;
        this.name = name;
        this.description = description;
        this.timeZone = timeZone;
        this.timePoint = timePoint;
        this.timeCycle = timeCycle;
        this.createTime = createTime;
        this.modifyTime = modifyTime;
        this.status = status;
    }

    public long getTaskId() {
        return taskId;
    }

    public String getTaskType() {
        return taskType;
    }

    public long getUserId() {
        return userId;
    }

    public String getNickName() {
        return nickName;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public String getTimePoint() {
        return timePoint;
    }

    public String getTimeCycle() {
        return timeCycle;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getModifyTime() {
        return modifyTime;
    }

    public int getStatus() {
        return status;
    }
}
