/*
 * Event that carries the outcome of an attempt to bind a merchant, along with a code, a merchant
 * id and a message.
 */
package com.dorbeza.model;

import com.dorbeza.model.event.WebBaseEvent;

public class WebTryBindMerchant extends WebBaseEvent {
    public int code;
    public long merchantID;
    public String msg;

    /**
     * Defaults to false and is set by whoever raises the event.
     */
    public boolean isInBindingMerchantActivity = false;

    /**
     * Same as passing false as the result.
     */
    public WebTryBindMerchant() {
        this(false);
    }

    public WebTryBindMerchant(boolean bResult) {
        super(bResult);
    }
}
