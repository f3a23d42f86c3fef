package com.dorbeza.model.event;

/**
 * 圈子可能在数据库的信息可能已经改变（CardCircle有字段变化），通知对应的界面可以重新获取本地数据库的数据做适当的修改
 * 
 *
 */
public class CircleInfoChangedEvent {

}
