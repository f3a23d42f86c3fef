/*
 * Result event about following one merchant id, where the two-argument constructor leaves
 * isFollowed false.
 */
package com.dorbeza.model.event;

public class WebFollowMerchantEvent extends WebBaseEvent {
	
	public long gid;
	public boolean isFollowed;

	public WebFollowMerchantEvent(long gid, boolean bRes) {
		super(bRes);
		this.gid = gid;
	}

	public WebFollowMerchantEvent(long gid, boolean isFollowed, boolean bRes) {
		super(bRes);
		this.gid = gid;
		this.isFollowed = isFollowed;
	}
	
}
