package com.dorbeza.model.beans;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.List;

/**
 * 场馆（XService 接口里的 gym 对象，如场馆列表、推广、收藏、课程详情），由 fastjson 绑定。
 */
public class XGym implements Serializable {

    private static final long serialVersionUID = 42L;

    public long id;
    public String name;
    /**
     * Short name, used as the filter label.
     */
    public String alias;
    public String address;
    public String phone;
    /**
     * Latitude and longitude as sent (text).
     */
    public String lat;
    public String lon;
    @JSONField(name = "logo_url")
    public String logoUrl;
    /**
     * Rating, 0 to 5.
     */
    public float score;
    /**
     * Distance from the user in metres; negative when unknown.
     */
    public double distance = -1;
    @JSONField(name = "fans_count")
    public int fansCount;
    @JSONField(name = "is_cared")
    public boolean isCared;
    @JSONField(name = "support_cards")
    public List<GymSupportCard> supportCards;
}
