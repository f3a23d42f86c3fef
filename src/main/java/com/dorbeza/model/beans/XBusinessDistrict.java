/*
 * District entry whose area_code maps to code and whose business_blocks list is deserialized into
 * XBusinessArea items.
 */
package com.dorbeza.model.beans;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.List;

public class XBusinessDistrict implements Serializable {
	private static long serialVersionUID = 42L;
	
	public long id;
	@JSONField(name="area_code")
	public String code;
	public String name;
	public int rank;
	@JSONField(name="business_blocks")
	public List<XBusinessArea> businessAreas;
	public String city;
	public String alias;
}
