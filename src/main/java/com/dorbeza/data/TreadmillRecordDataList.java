/*
 * Treadmill record page whose setList override binds the JSON key items to the inherited list,
 * while BaseDataList handles the paging.
 */
package com.dorbeza.data;

import com.alibaba.fastjson.annotation.JSONField;
import com.dorbeza.model.treadmill.TreadmillRecord;

import java.util.List;

public class TreadmillRecordDataList extends BaseDataList<TreadmillRecord> {
    @Override
    @JSONField(name = "items")
    public void setList(List<TreadmillRecord> list) {
        super.setList(list);
    }
}
