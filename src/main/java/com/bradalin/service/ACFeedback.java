package com.bradalin.service;

/**
 * <strong>手机APP端</strong> <br>
 * 用户建议
 */
public class ACFeedback {

    /**
     * Getter and setter docs call this the feedback category, though the return tag says
     * subdomain.
     */
    private String subDomain;
    private String type;
    /**
     * Starts non-null, so addFeedback and addFeedbackPicture can be called right away.
     */
    private ACObject extend = new ACObject();

    /**
     * 获取反馈分类
     *
     * @return 二级域名
     */
    public String getSubDomain() {
        return subDomain;
    }

    /**
     * 设置反馈分类
     *
     * @param subDomain 二级域名
     */
    public void setSubDomain(String subDomain) {
        this.subDomain = subDomain;
    }

    /**
     * 获取反馈类型
     *
     * @return 类型
     */
    public String getType() {
        return type;
    }

    /**
     * 设置反馈类型
     *
     * @param type 类型
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * 获取反馈信息
     *
     * @return extend
     */
    public ACObject getExtend() {
        return extend;
    }

    /**
     * 添加反馈信息
     *
     * @param key
     * @param value 支持类型：Integer、Long、Double、Float、String、Boolean、List、ACObject和String[]
     */
    public void addFeedback(String key, Object value) {
        // put sets the value for a key.
        extend.put(key, value);
    }

    /**
     * 添加反馈的图片列表
     *
     * @param key
     * @param value 支持类型：String、String[]
     */
    public void addFeedbackPicture(String key, String value) {
        // add is used instead of put, so pictures gather under one key.
        extend.add(key, value);
    }
}
