/*
 * Carries the outcome of a year-card list fetch: the base event's success flag plus the list of
 * cards. The list is never null, since a null argument keeps the empty default; a non-null one is
 * stored as given, not copied.
 */
package com.dorbeza.model;

import com.dorbeza.model.event.WebBaseEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * 场馆年卡列表的结果事件（CardDataManager.fetchMerchantYearCard 发出）。
 */
public class MerchantCardYear extends WebBaseEvent {

    private List<CardYear> cardYearList = new ArrayList<CardYear>();

    public MerchantCardYear(boolean bResult) {
        super(bResult);
    }

    public MerchantCardYear(boolean bResult, List<CardYear> cardYearList) {
        super(bResult);
        if (cardYearList != null) {
            this.cardYearList = cardYearList;
        }
    }

    public List<CardYear> getCardYearList() {
        return cardYearList;
    }
}
