/*
 * Binds a coach's name and avatar through fastjson's setter mapping. The annotation on
 * setAvatarUrl maps the img_url key, while name binds under its own property name.
 */
package com.dorbeza.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * 私教课详情里的教练（姓名、头像），由 fastjson 绑定。
 */
public class PersonalCoachSimple implements Serializable {

    private static final long serialVersionUID = 1306404934419377474L;

    private String name;
    private String avatarUrl;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    @JSONField(name = "img_url")
    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }
}
