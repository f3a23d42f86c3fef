/*
 * Result event carrying only the inherited success flag and failure type.
 */
package com.dorbeza.model.event;

/**
 * 清除服务器数据操作完成后，通知刷新
 * 
 *
 */
public class NotifyTodayFitDataEvent extends WebBaseEvent {

	public NotifyTodayFitDataEvent(boolean bResult) {
		super(bResult);
	}

}
