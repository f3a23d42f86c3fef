/*
 * Tells subscribers whether unread items exist, through the public hasUnread flag.
 */
package com.dorbeza.eventbus;

public class AdUnreadExistedEvent {
	//是否有未读
    public boolean hasUnread;

    public AdUnreadExistedEvent(boolean hasUnread) {
        this.hasUnread = hasUnread;
    }
}
