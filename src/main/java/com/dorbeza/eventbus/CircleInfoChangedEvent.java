package com.dorbeza.eventbus;

/**
 * 
 * 类 名 称：CircleInfoChangedEvent 
 * <br>类 描 述：当圈子信息更新，如圈名、圈子类型等有所变化，发送改Event，通知订阅者刷新界面
 *
 */

public class CircleInfoChangedEvent {
}
