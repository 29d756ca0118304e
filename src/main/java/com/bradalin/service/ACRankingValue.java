/*
 * Holds one entry of a ranking: a user's score, place and update timestamp, plus that user's
 * profile object. The five-argument constructor fixes every value but the profile. The no-argument
 * constructor leaves the numbers at zero and the profile null.
 */
package com.bradalin.service;

public class ACRankingValue {
    private long timestamp;//更新时间
    private long userId;//全局用户ID
    private double score;//得分
    private long place;//名次
    private ACObject profile;//用户资料属性

    public ACRankingValue() {

    }

    public ACRankingValue(long userId, double score, long place, long timestamp, ACObject profile) {
        this.timestamp = timestamp;
        this.userId = userId;
        this.score = score;
        this.place = place;
        this.profile = profile;
    }

    /**
     * The only setter, so a profile can be attached after the entry is built.
     */
    public void setProfile(ACObject profile) {
        this.profile = profile;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getUserId() {
        return userId;
    }

    public double getScore() {
        return score;
    }

    public long getPlace() {
        return place;
    }

    public ACObject getProfile() {
        return profile;
    }

    @Override
    public String toString() {
        return "ACRankingValue{" +
                "timestamp=" + timestamp +
                ", userId=" + userId +
                ", score=" + score +
                ", place=" + place +
                ", profile=" + profile +
                '}';
    }
}
