package com.bradalin.service;

import com.bradalin.cloudservice.AC;
import com.bradalin.utils.PreferencesUtils;

import java.io.File;

/**
 * <strong>手机APP端</strong> <br>
 * 文件上传参数封装类
 */
public class ACFileInfo {

    private boolean isPublic;//是否公用
    private byte[] data;//文件数据
    private File file;//文件数据
    private String bucket;//桶
    private String filename;//文件名
    private ACACL acl;//相关权限

    /**
     * Files are private unless the three-argument constructor is used.
     */
    public ACFileInfo(String bucket, String filename) {
        this(false, bucket, filename);
    }

    /**
     * 构造函数
     *
     * @param isPublic 是否公共文件
     */
    public ACFileInfo(boolean isPublic, String bucket, String filename) {
        this.isPublic = isPublic;
        this.bucket = bucket;
        this.filename = filename;
    }

    /**
     * 获取是否公共文件
     *
     * @return 是否公共文件
     */
    public boolean isPublic() {
        return isPublic;
    }

    /**
     * 设置是不是公共文件
     *
     * @param isPublic 是不是公共文件
     */
    public void setIsPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    /**
     * 获取桶
     *
     * @return
     */
    public String getBucket() {
        return bucket;
    }

    /**
     * 获取文件名
     *
     * @return 文件名
     */
    public String getFilename() {
        return filename;
    }

    /**
     * 设置文件数据
     *
     * @param data 文件数据
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * The path is wrapped as a File without checking that it exists.
     */
    public void setFile(String path) {
        file = new File(path);
    }

    public void setFile(File file) {
        this.file = file;
    }

    /**
     * 获取文件数据
     *
     * @return 文件数据
     */
    public byte[] getData() {
        return data;
    }

    /**
     * 获取文件数据
     *
     * @return 文件数据
     */
    public File getFile() {
        return file;
    }

    /**
     * 设置权限
     *
     * @param acl 权限
     */
    public void setACL(ACACL acl) {
        this.acl = acl;
    }

    /**
     * 读取权限
     *
     * @return 权限
     */
    public ACACL getACL() {
        // Created on first read, so this getter never returns null.
        if (acl == null) {
            acl = new ACACL();
        }
        // When a positive user id is stored in preferences, that user is given WRITE access on
        // each call. An id of 0 or a missing one is skipped.
        if (PreferencesUtils.getLong(AC.context, "ablecloud_private_userId", 0L) > 0L)
            acl.setUserAccess(ACACL.OpType.WRITE, PreferencesUtils.getLong(AC.context, "ablecloud_private_userId", 0L));
        return acl;
    }
}
