/*
 * Response model for a paged list of the user's promotion cards. After base processing it derives
 * a simple hasMore flag from the pagination block.
 */
package com.dorbeza.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.dorbeza.base.net.model.BaseResult;
import com.dorbeza.model.beans.Pagination;

import java.util.Date;
import java.util.List;

public class UserPromotionCardsResponse extends BaseResult {

    public Data data;

    /**
     * Runs the base handling first, then copies pagination.hasMore() into data.hasMore. It is
     * skipped when data or pagination is null, which leaves hasMore unchanged.
     */
    @Override
    public void arrangeResponseData(String dataStr) {
        super.arrangeResponseData(dataStr);
        if (data != null && data.pagination != null) {
            data.hasMore = data.pagination.hasMore();
        }
    }

    public static class Data {
        public List<PromotionCard> items;
        public Pagination pagination;
        public boolean hasMore;
    }

    /**
     * One card entry. The JSONField names map snake_case server keys onto these fields, and
     * insert_time becomes beginTime.
     */
    public static class PromotionCard {
        public long id;

        @JSONField(name = "card_name")
        public String cardName;

        @JSONField(name = "gym_name")
        public String gymName;

        @JSONField(name = "member_phone_tail")
        public String phoneTail;

        @JSONField(name = "insert_time")
        public Date beginTime;

        public int amount;
        public int status;
    }

}
