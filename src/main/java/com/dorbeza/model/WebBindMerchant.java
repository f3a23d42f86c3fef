/*
 * The result flag goes to WebBaseEvent. merchantID and msg are public fields set after
 * construction.
 */
package com.dorbeza.model;

import com.dorbeza.model.event.WebBaseEvent;

/**
 * 绑定场馆会员卡的结果事件（CardDataManager.bindMerchant 发出）：成功与否、场馆 ID 和服务器消息。
 */
public class WebBindMerchant extends WebBaseEvent {

    public long merchantID;
    public String msg;

    public WebBindMerchant(boolean bResult) {
        super(bResult);
    }
}
