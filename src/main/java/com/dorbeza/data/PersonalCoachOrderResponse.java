/*
 * Holds an order's course name and arrangement text for fastjson binding. The course name is read
 * from the "individual_course_name" key, while arrangement has no annotation and so binds under
 * its own property name.
 */
package com.dorbeza.data;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * 私教课详情里的订单（套餐名和排课说明），由 fastjson 绑定。
 */
public class PersonalCoachOrderResponse implements Serializable {

    private static final long serialVersionUID = 42L;

    private String courseName;
    private String arrangement;

    public String getCourseName() {
        return courseName;
    }

    @JSONField(name = "individual_course_name")
    public void setCourseName(String courseName) {
        this.courseName = courseName;
    }

    public String getArrangement() {
        return arrangement;
    }

    public void setArrangement(String arrangement) {
        this.arrangement = arrangement;
    }
}
