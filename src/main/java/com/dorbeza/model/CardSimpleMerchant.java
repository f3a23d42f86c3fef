/*
 * Serializable holder of a gym's name, location and phone as plain strings; every field starts
 * null and is filled only through the setters.
 */
package com.dorbeza.model;

import java.io.Serializable;

/**
 * 简要商家信息（名称、地址、电话），作为订单、跑步记录和私教课详情里的 "gym" 对象由 fastjson 绑定。
 */
public class CardSimpleMerchant implements Serializable {

    /**
     * Fixed so serialized instances still read back after compatible field additions.
     */
    private static final long serialVersionUID = 3203525364745153117L;

    private String name;
    private String location;
    private String phone;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
