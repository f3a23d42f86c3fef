/*
 * Carries only the success flag, passed to WebBaseEvent, and adds no fields.
 */
package com.dorbeza.model;

import com.dorbeza.model.event.WebBaseEvent;

/**
 * 把一张场馆卡置顶的结果事件（CardDataManager.raiseUpMerchant 发出）。
 */
public class WebRaiseUpMerchant extends WebBaseEvent {

    public WebRaiseUpMerchant(boolean bResult) {
        super(bResult);
    }
}
