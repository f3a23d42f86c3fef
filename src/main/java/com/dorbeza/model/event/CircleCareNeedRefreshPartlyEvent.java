/*
 * Event carrying one CardCircle for a partial refresh, where isDeleteNow picks removal over
 * updating that circle.
 */
package com.dorbeza.model.event;

import com.dorbeza.model.CardCircle;

/**
 * 圈子发部分通知，暂时只能删除或者个别圈子评论数加1
 * 
 *
 */
public class CircleCareNeedRefreshPartlyEvent {
	public CardCircle cardCircle;
	public boolean isDeleteNow; // 删除，不需数据库操作，立刻删除

	public CircleCareNeedRefreshPartlyEvent(CardCircle cardCircle, boolean isDeleteNow) {
		this.cardCircle = cardCircle;
		this.isDeleteNow = isDeleteNow;
	}

}
