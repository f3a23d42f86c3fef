package com.dorbeza.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.Date;

/**
 * 课程订单：订单号、商家、课程、上课时间、状态，以及邀请/打卡消息。由 fastjson 按 @JSONField 的键绑定
 * （"client/user/orders/all" 的列表项），也可在本地拼出后放进 Bundle。
 */
public class CardOrder implements Serializable {

    private static final long serialVersionUID = 6168390575935627451L;

    /**
     * Order state; the server sends it as an int that maps by position: 0 unused, 1 finished,
     * 2 cancelled.
     */
    public enum OrderStatus {
        OrderStatusUnused, OrderStatusFinished, OrderStatusCancelled
    }

    private long orderID;
    private Long merchantID = Long.valueOf(-1);
    private String merchantName;
    private String classID;
    private String className;
    private int classType;
    private Date startTime;
    private Date endTime;
    private OrderStatus orderStatus = OrderStatus.OrderStatusUnused;
    private boolean expired;
    private String notice;
    private String orderCode;
    private String showOrderCode;
    private int coType;
    private boolean alreadyInvite;
    private boolean alreadyPunch;
    private long inviteMsgID;
    private long punchMsgID;
    private CardSimpleClass cardClass;
    private CardSimpleMerchant cardMerchant;

    public CardOrder() {
    }

    /**
     * An order known only by id; -1 stands for "no order".
     */
    public CardOrder(Long orderID) {
        this.orderID = orderID == null ? -1 : orderID.longValue();
    }

    public long getOrderID() {
        return orderID;
    }

    @JSONField(name = "id")
    public void setOrderID(long orderID) {
        this.orderID = orderID;
    }

    public Long getMerchantID() {
        return merchantID;
    }

    @JSONField(name = "gym_id")
    public void setMerchantID(Long merchantID) {
        this.merchantID = merchantID;
    }

    /**
     * The name of the merchant set by setCardMerchant, else the one from the server.
     */
    public String getMerchantName() {
        if (cardMerchant != null && cardMerchant.getName() != null) {
            return cardMerchant.getName();
        }
        return merchantName;
    }

    @JSONField(name = "gym_name")
    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public String getClassID() {
        return classID;
    }

    @JSONField(name = "course_id")
    public void setClassID(String classID) {
        this.classID = classID;
    }

    /**
     * The name of the class set by setCardClass, else the one from the server.
     */
    public String getClassName() {
        if (cardClass != null && cardClass.getName() != null) {
            return cardClass.getName();
        }
        return className;
    }

    @JSONField(name = "course_name")
    public void setClassName(String className) {
        this.className = className;
    }

    public int getClassType() {
        return classType;
    }

    @JSONField(name = "course_type")
    public void setClassType(int classType) {
        this.classType = classType;
    }

    public Date getStartTime() {
        return startTime;
    }

    @JSONField(name = "start_time")
    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    @JSONField(name = "end_time")
    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public OrderStatus getOrderStatus() {
        return orderStatus;
    }

    @JSONField(name = "status")
    public void setOrderStatus(OrderStatus orderStatus) {
        this.orderStatus = orderStatus == null ? OrderStatus.OrderStatusUnused : orderStatus;
    }

    public boolean isExpired() {
        return expired;
    }

    @JSONField(name = "is_expired")
    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public String getNotice() {
        return notice;
    }

    @JSONField(name = "notice")
    public void setNotice(String notice) {
        this.notice = notice;
    }

    public String getOrderCode() {
        return orderCode;
    }

    @JSONField(name = "order_code")
    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    /**
     * The order code as displayed (e.g. grouped); falls back to the plain code.
     */
    public String getShowOrderCode() {
        return showOrderCode != null ? showOrderCode : orderCode;
    }

    @JSONField(name = "show_order_code")
    public void setShowOrderCode(String showOrderCode) {
        this.showOrderCode = showOrderCode;
    }

    /**
     * Course registration state: 1 means the user can still register (sign in) for the course.
     */
    public int getCoType() {
        return coType;
    }

    @JSONField(name = "co_type")
    public void setCoType(int coType) {
        this.coType = coType;
    }

    public boolean isAlreadyInvite() {
        return alreadyInvite;
    }

    @JSONField(name = "is_invited")
    public void setAlreadyInvite(boolean alreadyInvite) {
        this.alreadyInvite = alreadyInvite;
    }

    public boolean isAlreadyPunch() {
        return alreadyPunch;
    }

    @JSONField(name = "is_punched")
    public void setAlreadyPunch(boolean alreadyPunch) {
        this.alreadyPunch = alreadyPunch;
    }

    /**
     * Id of the circle message that invited friends to this class.
     */
    public long getInviteMsgID() {
        return inviteMsgID;
    }

    @JSONField(name = "invite_msg_id")
    public void setInviteMsgID(long inviteMsgID) {
        this.inviteMsgID = inviteMsgID;
    }

    /**
     * Id of the circle message that checked in ("punched") at this class.
     */
    public long getPunchMsgID() {
        return punchMsgID;
    }

    @JSONField(name = "punch_msg_id")
    public void setPunchMsgID(long punchMsgID) {
        this.punchMsgID = punchMsgID;
    }

    public void setCardClass(CardSimpleClass cardClass) {
        this.cardClass = cardClass;
    }

    public void setCardMerchant(CardSimpleMerchant cardMerchant) {
        this.cardMerchant = cardMerchant;
    }
}
