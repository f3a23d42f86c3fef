/*
 * Holds one leaderboard row. fromJson fills it from a JSON object, and its natural order uses
 * rank_num alone, so sorting a list of rows puts rank 1 before rank 2. calories has a getter but
 * no setter, so only fromJson sets it, while the other fields can also be changed through setters.
 */
package com.dorbeza.model;

import com.alibaba.fastjson.JSONObject;
import com.dorbeza.utils.WebUtils;

/**
 * 排行榜的一行：用户 ID、昵称、头像（small）、名次、打卡次数、消耗、是否已关注。按名次从小到大排序。
 */
public class RankData implements Comparable<RankData> {

    private int id;
    private String nickname;
    private String small;
    private int rank_num;
    private int checkin;
    private int calories;
    private boolean followed;

    /**
     * Reads one row of "client/fitness/rank/my"; null gives null. Keys: id, nickname, small,
     * rank_num, checkin, calories, is_followed.
     */
    public static RankData fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        RankData rank = new RankData();
        rank.id = WebUtils.getJsonInt(json, "id", 0);
        rank.nickname = WebUtils.getJsonString(json, "nickname", "");
        rank.small = WebUtils.getJsonString(json, "small", "");
        rank.rank_num = WebUtils.getJsonInt(json, "rank_num", 0);
        rank.checkin = WebUtils.getJsonInt(json, "checkin", 0);
        rank.calories = WebUtils.getJsonInt(json, "calories", 0);
        rank.followed = WebUtils.getJsonBoolean(json, "is_followed", false);
        return rank;
    }

    @Override
    public int compareTo(RankData another) {
        // Orders by rank_num ascending using explicit comparisons. For example, ranks 3 and 7 give
        // -1, 7 and 3 give 1, and 5 and 5 give 0. Two rows with the same rank compare as 0 even
        // when their other fields differ, so a TreeSet of rows keeps only one row per rank.
        return rank_num < another.rank_num ? -1 : (rank_num == another.rank_num ? 0 : 1);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /**
     * Small avatar URL.
     */
    public String getSmall() {
        return small;
    }

    public void setSmall(String small) {
        this.small = small;
    }

    public int getRank_num() {
        return rank_num;
    }

    public void setRank_num(int rank_num) {
        this.rank_num = rank_num;
    }

    public int getCheckin() {
        return checkin;
    }

    public void setCheckin(int checkin) {
        this.checkin = checkin;
    }

    public int getCalories() {
        return calories;
    }

    public boolean isFollowed() {
        return followed;
    }

    public void setFollowed(boolean followed) {
        this.followed = followed;
    }
}
