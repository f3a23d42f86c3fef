/*
 * Carries a follow change. The result flag goes to WebBaseEvent, while the user id and new state
 * are set through setters after construction and stay 0 and false until then.
 */
package com.dorbeza.model.event;

/**
 * 关注/取消关注某个用户后的事件：用户 ID 和新的关注状态。
 */
public class FollowUserEvent extends WebBaseEvent {

    private int userID;
    private boolean followed;

    public FollowUserEvent(boolean bResult) {
        super(bResult);
    }

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public boolean isFollowed() {
        return followed;
    }

    public void setFollowState(boolean followed) {
        this.followed = followed;
    }
}
