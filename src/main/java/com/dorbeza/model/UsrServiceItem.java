package com.dorbeza.model;

/**
 * 会员卡页功能格子中的一项：图标、名称、未读数（-1 表示不显示）以及它在格子中的位置。
 */
public class UsrServiceItem {

    private int iconResourceID;
    private String name;
    private int unreadNum;
    private int positionTag;

    public UsrServiceItem(int iconResourceID, String name, int unreadNum) {
        this.iconResourceID = iconResourceID;
        this.name = name;
        this.unreadNum = unreadNum;
    }

    /**
     * Drawable id of the icon; also identifies which page the item opens.
     */
    public int getIconResourceID() {
        return iconResourceID;
    }

    public String getName() {
        return name;
    }

    /**
     * Unread count shown on the item; negative means no badge.
     */
    public int getUnreadNum() {
        return unreadNum;
    }

    public void setUnreadNum(int unreadNum) {
        this.unreadNum = unreadNum;
    }

    public void setPositionTag(int positionTag) {
        this.positionTag = positionTag;
    }
}
