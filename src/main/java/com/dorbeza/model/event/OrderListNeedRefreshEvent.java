/*
 * Event with one flag, which the constructor always sets despite its false initializer.
 */
package com.dorbeza.model.event;

public class OrderListNeedRefreshEvent {

	public boolean bJustNotifyAdapter = false; // 只是notify，不用去数据库获取一次数据

	public OrderListNeedRefreshEvent(boolean bJustNotifyAdapter) {
		this.bJustNotifyAdapter = bJustNotifyAdapter;
	}

}
