/*
 * Event reporting through one flag whether unread items exist.
 */
package com.dorbeza.model.event;

public class AdUnreadExistedEvent {

	public boolean hasUnread;

	public AdUnreadExistedEvent(boolean hasUnread) {
		this.hasUnread = hasUnread;
	}

}
