/*
 * Holds promotion counts (pending, approved and withdrawed) plus a today string inside the
 * response's data object.
 */
package com.dorbeza.model.response;

import com.dorbeza.base.net.model.BaseResult;

public class UserPromotionInfoResponse extends BaseResult {
    public Data data;

    public static class Data {
        public int pending;
        public int approved;
        public int withdrawed;
        public String today;
    }
}
