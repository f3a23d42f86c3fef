/*
 * Adds only the data list to BaseResult. fastjson binds each option into a SingleColumnItemData,
 * and data stays null when the key is absent.
 */
package com.dorbeza.model.response;

import com.dorbeza.base.net.model.BaseResult;
import com.dorbeza.base.view.filter.model.SingleColumnItemData;

import java.util.List;

/**
 * 场馆列表"卡类型"筛选项（XService.CardTypeFilter）的响应：data 是选项数组
 * [{name, itemType}]（itemType 是卡类型，6 为默认），由 fastjson 绑定。
 */
public class CardTypeFilterResponse extends BaseResult {

    private static final long serialVersionUID = 42L;

    public List<SingleColumnItemData> data;
}
