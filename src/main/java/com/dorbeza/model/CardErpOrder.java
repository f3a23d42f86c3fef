/*
 * Booking at a gym that runs its own membership system. fastjson fills it through the annotated
 * setters, while the getters keep the Java names. The nested "gym" object becomes a
 * CardSimpleMerchant, and getMerchantName reads the name from it. Fields whose key is missing keep
 * Java defaults: 0, false or null.
 */
package com.dorbeza.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.Date;

/**
 * 会员卡场馆（自有会员系统）的课程预约：由 fastjson 按 @JSONField 的键绑定。
 */
public class CardErpOrder implements Serializable {

    /**
     * Fixed so that a serialized booking can still be read back after compatible changes to the
     * class.
     */
    private static final long serialVersionUID = -3029813460349371620L;

    private long orderId;
    private long merchantId;
    private CardSimpleMerchant merchant;
    private int classId;
    private String className;
    private int category;
    private Date startDate;
    private Date endDate;
    private boolean expired;

    public long getOrderId() {
        return orderId;
    }

    @JSONField(name = "id")
    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public long getMerchantId() {
        return merchantId;
    }

    @JSONField(name = "gym_id")
    public void setMerchantId(long merchantId) {
        this.merchantId = merchantId;
    }

    public CardSimpleMerchant getMerchant() {
        return merchant;
    }

    @JSONField(name = "gym")
    public void setMerchant(CardSimpleMerchant merchant) {
        this.merchant = merchant;
    }

    /**
     * Returns null when the server sent no "gym" object. This class keeps no separate name field
     * to fall back on.
     */
    public String getMerchantName() {
        return merchant == null ? null : merchant.getName();
    }

    public int getClassId() {
        return classId;
    }

    @JSONField(name = "course_id")
    public void setClassId(int classId) {
        this.classId = classId;
    }

    public String getClassName() {
        return className;
    }

    @JSONField(name = "course_name")
    public void setClassName(String className) {
        this.className = className;
    }

    /**
     * Course type, as in CardClass.
     */
    public int getCategory() {
        return category;
    }

    @JSONField(name = "course_type")
    public void setCategory(int category) {
        this.category = category;
    }

    public Date getStartDate() {
        return startDate;
    }

    /**
     * The annotation gives no date format, so how "start_time" and "end_time" become a Date is
     * left to fastjson's defaults.
     */
    @JSONField(name = "start_time")
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    @JSONField(name = "end_time")
    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public boolean isExpired() {
        return expired;
    }

    @JSONField(name = "is_expired")
    public void setExpired(boolean expired) {
        this.expired = expired;
    }
}
