package com.dorbeza.eventbus;

/**
 * 
 * 类 名 称：FansFollowStateChangeEvent 
 * <br>类 描 述：用于Fans关注取关
 *
 */
public class FansFollowStateChangeEvent extends WebBaseEvent {

	/**
	 * Carries only the result; nFailedType stays 0 unless it is set.
	 */
	public FansFollowStateChangeEvent(boolean bResult) {
		super(bResult);
	}

}
