package com.dorbeza.eventbus;

/**
 * 
 * 类 名 称：CircleCareNeedRefreshEvent 
 * <br>类 描 述：发出此Event，以通知关注刷新数据、提示有几条未读
 *
 */

public class CircleCareNeedRefreshEvent {
    //是否强制刷新，如果设置为true，强制刷新列表（不使用缓存）
    public boolean bForceUpdate;

    /**
     * No default is given, so callers must choose forced or cached refresh.
     */
    public CircleCareNeedRefreshEvent(boolean bForceUpdate) {
        this.bForceUpdate = bForceUpdate;
    }
}
