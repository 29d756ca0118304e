/*
 * Read-only record of one pushed change of a watched table: the table's class name, the operation
 * code and the row data as an ACObject.
 */
package com.bradalin.service;

/**
 * A change of a watched table, pushed by the cloud.
 */
public class ACPushReceive {
    private String className;
    /**
     * A long here, while ACPushTable keeps its opType as an int.
     */
    private long opType;
    private ACObject data;

    public ACPushReceive(String className, long opType, ACObject data) {
        this.className = className;
        this.opType = opType;
        this.data = data;
    }

    public String getClassName() {
        return className;
    }

    public long getOpType() {
        return opType;
    }

    public ACObject getData() {
        return data;
    }
}
