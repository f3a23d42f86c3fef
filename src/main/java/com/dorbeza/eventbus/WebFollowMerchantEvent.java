/*
 * Carries the follow result for one gym id. The two-argument constructor leaves isFollowed false,
 * and the flag only has meaning when bResult is true.
 */
package com.dorbeza.eventbus;

public class WebFollowMerchantEvent extends WebBaseEvent {

	//Merchant ID
	public long gid;
	//是否关注当前 Merchant，只有bResult = true的时候，这个才有意义
	public boolean isFollowed;
	
	public WebFollowMerchantEvent(long gidMerchant,boolean bResult) {
		super(bResult);
		this.gid = gidMerchant;
	}
	
	public WebFollowMerchantEvent(long gidMerchant,boolean isFollowed,boolean bResult) {
		super(bResult);
		this.gid = gidMerchant;
		this.isFollowed = isFollowed;
	}

}
