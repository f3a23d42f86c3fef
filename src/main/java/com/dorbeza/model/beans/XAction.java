/*
 * Named group of exercise entries, where the JSON key data maps to items.
 */
package com.dorbeza.model.beans;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.List;

public class XAction implements Serializable {
	@JSONField(name="data")
	public List<XActionItem> items;
	public String name;
	
}
