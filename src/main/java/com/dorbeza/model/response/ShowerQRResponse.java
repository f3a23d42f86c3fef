/*
 * Carries a shower QR code response, with the code string and its expires_in value bound by field
 * name inside the data object.
 */
package com.dorbeza.model.response;

import com.dorbeza.base.net.model.BaseResponseData;
import com.dorbeza.base.net.model.BaseResult;

public class ShowerQRResponse extends BaseResult {
    public ShowerQRResPonseData data;

    public static class ShowerQRResPonseData extends BaseResponseData{
        public int expires_in;
        public String qrcode;
    }

}
