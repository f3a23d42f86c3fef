package com.dorbeza.eventbus;

/**
 * 
 * 类 名 称：CircleTitleRefreshUnreadEvent 
 * <br>类 描 述：当未读信息变化时，刷新圈子头部的未读信息
 *
 */

public class CircleTitleRefreshUnreadEvent {
}
