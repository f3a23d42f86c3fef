/*
 * Asks for a partial refresh for one CardCircle draft. isDeleteNow chooses removal from the screen
 * at once (true) or removal from the draft queue (false).
 */
package com.dorbeza.eventbus;

import com.dorbeza.model.CardCircle;

/**
 *
 * 类 名 称：CircleCareNeedRefreshPartlyEvent
 * <br>类 描 述：用于CircleCareFrag中局部刷新（如草稿的插入和删除），不要求全部刷新
 *
 */

public class CircleCareNeedRefreshPartlyEvent {

    public CardCircle cardCircle;
    // 是否立即从界面中移除此条草稿;若为true,立即删除；若为false,则从草稿队列中删除
    public boolean isDeleteNow=false;

    public CircleCareNeedRefreshPartlyEvent(CardCircle cardMsg,boolean isDelete) {
        this.cardCircle = cardMsg;
        this.isDeleteNow = isDelete;
    }
}
