package com.dorbeza.eventbus;

/**
 * 
 * 类 名 称：OrdersChangedEvent 
 * <br>类 描 述：当内存中的订单列表有所变化（增、删、改）时 ，必须发出该事件
 *
 */

public class OrdersChangedEvent {
}
