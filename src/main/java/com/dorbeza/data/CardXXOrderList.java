package com.dorbeza.data;

import com.dorbeza.model.CardOrder;

/**
 * 城市通卡订单列表的一页（"client/user/orders/all"）：list 是 CardOrder，外加 pagination。
 */
public class CardXXOrderList extends BaseDataList<CardOrder> {
}
