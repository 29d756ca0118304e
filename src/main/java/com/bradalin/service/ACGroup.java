/*
 * Read-only record of a user group: its id, name, owner id and status. The status is meant to hold
 * one of INVALID, ACTIVE or FROZEN.
 */
package com.bradalin.service;

/**
 * <strong>手机APP端</strong> <br>
 * 用户分组
 */
public class ACGroup {

    public static final long INVALID = 0L;//无效
    public static final long ACTIVE = 1L;//可用
    public static final long FROZEN = 2L;//失效
    private long id;
    private String name;
    private long owner;
    private long status;

    /**
     * The status parameter is a boxed Long that is unboxed on assignment, so passing null throws
     * NullPointerException.
     */
    public ACGroup(long id, String name, long owner, Long status) {
        this.id = id;
        this.name = name;
        this.owner = owner;
        this.status = status;
    }

    /**
     * 获取群组id
     *
     * @return 群组id
     */
    public long getId() {
        return id;
    }

    /**
     * 获取群组名称
     *
     * @return 群组名称
     */
    public String getName() {
        return name;
    }

    /**
     * 获取群组主
     *
     * @return 群组主
     */
    public long getOwner() {
        return owner;
    }

    /**
     * 获取群组状态
     *
     * @return 群组状态
     */
    public long getStatus() {
        return status;
    }

    @Override
    public String toString() {
        // The output is labelled ZGroup, not ACGroup.
        return "ZGroup{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", owner=" + owner +
                ", status=" + status +
                '}';
    }
}
