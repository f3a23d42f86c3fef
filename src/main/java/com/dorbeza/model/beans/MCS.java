/*
 * Date-bounded record with an id and a status, mapped field by field from snake_case JSON keys.
 */
package com.dorbeza.model.beans;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class MCS implements Serializable {
    private static final long serialVersionUID = 4117251956057845067L;
    @JSONField(name="id")
    public long id;
    @JSONField(name="status")
    public int status;
    @JSONField(name="start_date")
    public String startDate;
    @JSONField(name="end_date")
    public String endDate;
}
