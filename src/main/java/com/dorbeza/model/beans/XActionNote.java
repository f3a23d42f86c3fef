/*
 * Mirrors one lesson record for fastjson. Public fields bind by their own names or by their
 * JSONField names, and the class has no logic. distance, speed, calories and strength are kept as
 * text, while remainMinutes is an int.
 */
package com.dorbeza.model.beans;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

/**
 * 私教课记录（教练填写）：训练方式、动作、有氧数据（时长、距离、速度、消耗、强度）、
 * 训练部位、说明和照片，由 fastjson 绑定。
 */
public class XActionNote implements Serializable {

    private static final long serialVersionUID = 42L;

    /**
     * Training method, 1-based.
     */
    public int method;
    /**
     * Each entry is bound by fastjson into an XAction. The list is null when the key is absent.
     */
    public List<XAction> actions;
    /**
     * Body part group name to the parts trained.
     */
    @JSONField(name = "body_parts")
    public HashMap<String, List<String>> bodyParts;
    @JSONField(name = "aerobic_training")
    public String aerobicTraining;
    @JSONField(name = "remain_minutes")
    public int remainMinutes;
    /**
     * Kilometres.
     */
    public String distance;
    /**
     * km/h.
     */
    public String speed;
    /**
     * kcal.
     */
    public String calories;
    /**
     * Percent.
     */
    public String strength;
    public String desc;
    @JSONField(name = "image_urls")
    public List<String> imageUrls;
}
