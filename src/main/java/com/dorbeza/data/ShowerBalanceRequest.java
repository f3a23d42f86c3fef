/*
 * Request parameters for the shower balance call; addRequestParams adds nothing.
 */
package com.dorbeza.data;

import com.dorbeza.base.net.model.BaseRequestParam;

public class ShowerBalanceRequest extends BaseRequestParam {
    @Override
    protected void addRequestParams() {

    }

}
