/*
 * Serializable holder of one course name, with a fixed serialVersionUID so stored or passed
 * instances keep deserializing after edits.
 */
package com.dorbeza.model;

import java.io.Serializable;

/**
 * 简要课程信息（课程名），随订单一起传给扫码签到页。
 */
public class CardSimpleClass implements Serializable {

    private static final long serialVersionUID = -5400465385787961178L;

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
