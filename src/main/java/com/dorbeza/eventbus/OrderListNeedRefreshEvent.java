/*
 * Carries one flag: when it is true, subscribers only refresh their adapter; when it is false,
 * they fetch the latest orders.
 */
package com.dorbeza.eventbus;

/**
 * 类 名 称：OrderListNeedRefreshEvent
 * <br>类 描 述：发出此Event,以通知订阅者拉取最新的订单或者值刷新adapter
 */

public class OrderListNeedRefreshEvent {
    /*
      * 是否只刷新Adapter，而不拉取数据，如果设置为true，不拉取数据，只刷新adpater
      */
    public boolean bJustNotifyAdapter;

    public OrderListNeedRefreshEvent(boolean bJustNotifyAdapter) {
        this.bJustNotifyAdapter = bJustNotifyAdapter;
    }
}
