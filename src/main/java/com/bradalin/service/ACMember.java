/*
 * Read-only record of a group membership: group id, user id, display name, status and a member
 * type. The status constants repeat the values of ACGroup, 0 to 2. All values are fixed by the
 * constructor and exposed through getters.
 */
package com.bradalin.service;

/**
 * <strong>手机APP端</strong> <br>
 * 分组成员
 */
public class ACMember {
    /**
     * These are the values the status field is meant to take.
     */
    public static final long INVALID = 0L;//无效
    public static final long ACTIVE = 1L;//可用
    public static final long FROZEN = 2L;//失效
    private long groupId;
    private long userId;
    private String name;
    private long status;
    /**
     * A plain long; no constants for its values are defined in this class.
     */
    private long type;

    public ACMember(long groupId, long userId, String name, long status, long type) {
        this.groupId = groupId;
        this.userId = userId;
        this.name = name;
        this.status = status;
        this.type = type;
    }

    /**
     * 获取群组id
     *
     * @return 群组id
     */
    public long getGroupId() {
        return groupId;
    }

    /**
     * 获取成员id
     *
     * @return 成员id
     */
    public long getUserId() {
        return userId;
    }

    /**
     * 获取成员名称
     *
     * @return 成员名称
     */
    public String getName() {
        return name;
    }

    /**
     * 获取成员状态
     *
     * @return 成员状态
     */
    public long getStatus() {
        return status;
    }

    /**
     * 获取成员权限(管理员/普通成员)
     *
     * @return 成员权限
     */
    public long getType() {
        return type;
    }

    @Override
    public String toString() {
        // The output is labelled ZMember, not ACMember.
        return "ZMember{" +
                "groupId=" + groupId +
                ", userId=" + userId +
                ", name='" + name + '\'' +
                ", status=" + status +
                ", type=" + type +
                '}';
    }
}
