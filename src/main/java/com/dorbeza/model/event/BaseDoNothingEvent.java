package com.dorbeza.model.event;

/**
 * 用作通知View一些操作没有意义，或者操作不允许，或者元素点击之后没有意义的回调操作
 * 
 *
 */
public class BaseDoNothingEvent {

}
