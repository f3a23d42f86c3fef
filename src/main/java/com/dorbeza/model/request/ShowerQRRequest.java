/*
 * Sends the constant 4 to addParam under the key action; no other parameter is added.
 */
package com.dorbeza.model.request;

import com.dorbeza.base.net.model.BaseRequestParam;

/**
 * 获取洗澡的二维码
 */
public class ShowerQRRequest extends BaseRequestParam {
    public int action;

    @Override
    protected void addRequestParams() {
        addParam("action", 4);
    }
}
