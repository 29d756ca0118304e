package com.bradalin.service;

import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;

import java.util.List;

/**
 * <strong>手机APP端</strong> <br>
 * 群主管理的接口
 */
public interface ACGroupMgr {

    /**
     * 创建家庭
     *
     * @param name     家庭名称
     * @param callback 回调 ACHome 家庭
     */
    void createHome(String name, PayloadCallback<ACHome> callback);

    /**
     * 删除家庭
     *
     * @param groupId  家庭ID
     * @param callback 回调结果
     */
    void deleteHome(long groupId, VoidCallback callback);

    /**
     * 获取家庭列表
     *
     * @param callback 回调 List ACHome 家庭列表
     */
    void listHomes(PayloadCallback<List<ACHome>> callback);

    /**
     * 获取分享码
     *
     * @param groupId  群组ID
     * @param callback 回调 String 分享码
     */
    void getHomeShareCode(long groupId, PayloadCallback<String> callback);

    /**
     * 获取分享码
     *
     * @param groupId       群组ID
     * @param validityHours 有效时间 即一次有效能使用的时长，单位小时
     * @param callback      回调 String 分享码
     */
    void getHomeShareCode(long groupId, int validityHours, PayloadCallback<String> callback);

    /**
     * 通过分享码加入家庭
     *
     * @param shareCode 分享码
     * @param callback  回调 ACHome 家庭
     */
    void joinHomeWithShareCode(String shareCode, PayloadCallback<ACHome> callback);

    /**
     * 改变家庭名称
     *
     * @param groupId  群组ID
     * @param name     群组名称
     * @param callback 回调结果
     */
    void changeHomeName(long groupId, String name, VoidCallback callback);

    /**
     * 增加家庭用户
     *
     * @param groupId  群组ID
     * @param account  用户账号
     * @param callback 回调结果
     */
    void addUserToHome(long groupId, String account, VoidCallback callback);

    /**
     * 获取家庭用户
     *
     * @param groupId  群组ID
     * @param callback 回调 List ACHomeUser  用户列表
     */
    void listHomeUsers(long groupId, PayloadCallback<List<ACHomeUser>> callback);

    /**
     * 移除家庭用户
     *
     * @param groupId  群组ID
     * @param userId   用户ID
     * @param callback 回调结果
     */
    void removeUserFromHome(long groupId, long userId, VoidCallback callback);

    /**
     * 创建房间
     *
     * @param groupId  家庭ID
     * @param name     房间名称
     * @param callback 回调 room 房间
     */
    void createRoom(long groupId, String name, PayloadCallback<ACRoom> callback);

    /**
     * 删除房间
     *
     * @param groupId  家庭ID
     * @param roomId   房间ID
     * @param callback 回调结果
     */
    void deleteRoom(long groupId, long roomId, VoidCallback callback);

    /**
     * 变更房间名称
     *
     * @param groupId  家庭ID
     * @param roomId   房间ID
     * @param name     房间名称
     * @param callback 回调结果
     */
    void changeRoomName(long groupId, long roomId, String name, VoidCallback callback);

    /**
     * 获取房间列表
     *
     * @param groupId  家庭ID
     * @param callback 回调 List ACRoom  房间列表
     */
    void listRooms(long groupId, PayloadCallback<List<ACRoom>> callback);

    /**
     * 家庭中添加设备
     *
     * @param deviceId 设备ID
     * @param groupId  家庭ID
     * @param name     设备名称
     * @param callback 回调 ACUserDevice  用户绑定设备
     */
    void addDeviceToHome(long deviceId, long groupId, String name, PayloadCallback<ACUserDevice> callback);

    /**
     * 家庭中添加设备
     *
     * @param subDomain        子域
     * @param physicalDeviceId 物理设备ID
     * @param groupId          家庭ID
     * @param name             设备名称
     * @param callback         回调 ACUserDevice  用户绑定设备
     */
    void addDeviceToHome(String subDomain, String physicalDeviceId, long groupId, String name, PayloadCallback<ACUserDevice> callback);

    /**
     * 删除设备，适用于底层设备回收信息
     *
     * @param deviceId 用户设备ID
     * @param groupId  家庭ID
     * @param callback 回调结果
     */
    void deleteDeviceFromHome(long deviceId, long groupId, VoidCallback callback);

    /**
     * 获取设备列表，适用于当前用户已绑定的设备
     *
     * @param groupId  家庭ID
     * @param callback 回调 List ACUserDevice  用户绑定设备列表
     */
    void listHomeDevices(long groupId, PayloadCallback<List<ACUserDevice>> callback);

    /**
     * 获取设备列表，适用于当前用户已绑定的设备
     *
     * @param groupId  家庭ID
     * @param callback 回调 List ACUserDevice  用户绑定设备列表
     */
    void listHomeDevicesWithStatus(long groupId, PayloadCallback<List<ACUserDevice>> callback);

    /**
     * 将设备移到房间
     *
     * @param deviceId 设备ID
     * @param groupId  家庭ID
     * @param roomId   房间ID
     * @param callback 回调结果
     */
    void moveDeviceToRoom(long deviceId, long groupId, long roomId, VoidCallback callback);

    /**
     * 将设备移出房间
     *
     * @param deviceId 设备ID
     * @param groupId  家庭ID
     * @param roomId   房间ID
     * @param callback 回调结果
     */
    void removeDeviceFromRoom(long deviceId, long groupId, long roomId, VoidCallback callback);

    /**
     * 获取房间设备
     *
     * @param groupId  家庭ID
     * @param roomId   房间ID
     * @param callback 回调
     */
    void listRoomDevices(long groupId, long roomId, final PayloadCallback<List<ACUserDevice>> callback);

    /**
     * 获取房间设备
     *
     * @param groupId  家庭ID
     * @param roomId   房间ID
     * @param callback 回调
     */
    void listRoomDevicesWithStatus(long groupId, long roomId, final PayloadCallback<List<ACUserDevice>> callback);
}
