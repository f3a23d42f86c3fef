package com.dorbeza.eventbus;

/**
 * 
 * 类 名 称：CircleTitlePerformClickEvent 
 * <br>类 描 述：圈子发现页头部栏目栏在滑动到顶部，改变按钮背景颜色的时候需要performClick
 *
 */

public class CircleTitlePerformClickEvent {
}
