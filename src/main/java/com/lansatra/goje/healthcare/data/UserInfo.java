package com.lansatra.goje.healthcare.data;

/**
 * The signed-in user: cloud account id, third-party identity and body profile. Gender is 1 for a
 * man and 0 for a woman; height in cm, weight in kg.
 */
public class UserInfo {

    private long userId;
    private String openId;
    private String platform;
    private String name;
    private String icon;
    private int gender;
    private int age;
    private int height;
    private float weight;

    /**
     * Gender, age, height and weight start at 0 until their setters run.
     */
    public UserInfo(long userId, String openId, String platform, String name, String icon) {
        this.userId = userId;
        this.openId = openId;
        this.platform = platform;
        this.name = name;
        this.icon = icon;
    }

    public long getUserId() {
        return userId;
    }

    public String getOpenId() {
        return openId;
    }

    public String getPlatform() {
        return platform;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    /**
     * weight / (height in m)², rounded to two decimals as AddDataActivity shows it.
     */
    public float getUserBmi() {
        float h = height / 100f;
        // For example, 175 cm and 70 kg give 70 / 1.75² = 22.857, then 2285.7 rounds to 2286 and
        // the result is 22.86. A height of 0 gives Infinity or NaN, which Math.round turns into
        // Integer.MAX_VALUE or 0.
        return Math.round(weight / (h * h) * 100) / 100f;
    }

    @Override
    public String toString() {
        return "UserInfo[userId=" + userId + ", openId=" + openId + ", platform=" + platform
                + ", name=" + name + ", icon=" + icon + ", gender=" + gender + ", age=" + age
                + ", height=" + height + ", weight=" + weight + "]";
    }
}
