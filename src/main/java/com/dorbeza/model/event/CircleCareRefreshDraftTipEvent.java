/*
 * Event with two flags: whether to skip the drafts tip refresh this time, and whether the post
 * succeeded.
 */
package com.dorbeza.model.event;

public class CircleCareRefreshDraftTipEvent {

	/** 设置刷新草稿提示 */
	public boolean bNotRefreshDraftsTipThisTime; // 不需要刷新，之前不提示，本次也不提示

	public boolean postSuccess;

	public CircleCareRefreshDraftTipEvent(boolean bNotRefreshDraftsTipThisTime, boolean postSuccess) {
		this.bNotRefreshDraftsTipThisTime = bNotRefreshDraftsTipThisTime;
		this.postSuccess = postSuccess;
	}
}
