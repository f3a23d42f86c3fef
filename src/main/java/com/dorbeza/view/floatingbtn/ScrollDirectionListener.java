package com.dorbeza.view.floatingbtn;

/**
 * 屏幕滑动监听器
 * 判断手指是否从上向下或者从下向上滑动屏幕
 */
public interface ScrollDirectionListener {
    /**
     * 手指从上向下划屏幕
     */
    void onScrollUp();

    /**
     * 手指从下向上划屏幕
     */
    void onScrollDown();
}
