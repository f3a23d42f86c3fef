/*
 * Carries the result flag plus a public array of gym ids, which stays null until someone assigns
 * it.
 */
package com.dorbeza.model;

import com.dorbeza.model.event.WebBaseEvent;

/**
 * 解绑场馆会员卡的结果事件（CardDataManager.unBindMerchants 发出），带被解绑的场馆 ID。
 */
public class WebUnBindMerchant extends WebBaseEvent {

    public long[] merchantIDs;

    public WebUnBindMerchant(boolean bResult) {
        super(bResult);
    }
}
