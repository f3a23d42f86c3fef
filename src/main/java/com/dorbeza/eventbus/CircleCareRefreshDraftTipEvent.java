/*
 * Carries two flags for the draft-tip refresh: whether to skip the tip this time, and whether
 * every draft was posted. The constructor stores the second flag as postSuccess.
 */
package com.dorbeza.eventbus;

/**
 * 
 * 类 名 称：CircleCareRefreshDraftTipEvent 
 * <br>类 描 述：用于发帖成功后，刷新草稿箱的提示语
 *
 */

public class CircleCareRefreshDraftTipEvent {
    //是否本次不刷新草稿箱的提示语
    public boolean bNotRefreshDraftsTipThisTime;
    //刷新的时候，是否所有的草稿已发布
    public boolean postSuccess;

    public CircleCareRefreshDraftTipEvent(boolean bNotRefreshDraftsTipThisTime,boolean isAllPostSuccess) {
        this.bNotRefreshDraftsTipThisTime = bNotRefreshDraftsTipThisTime;
        this.postSuccess = isAllPostSuccess;
    }
}
