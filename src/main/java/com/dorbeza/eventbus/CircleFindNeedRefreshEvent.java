package com.dorbeza.eventbus;

/**
 * 
 * 类 名 称：CircleFindNeedRefreshEvent 
 * <br>类 描 述：发出此Event，以通知发现刷新更多版块的数据、更多列表的未读标示等
 *
 */

public class CircleFindNeedRefreshEvent {
    //是否强制刷新，如果设置为true，强制刷新列表（不使用缓存）
    public boolean bForceUpdate;

    /**
     * No default is given, so callers must choose forced or cached refresh.
     */
    public CircleFindNeedRefreshEvent(boolean bForceUpdate) {
        this.bForceUpdate = bForceUpdate;
    }
}
