/*
 * One exercise entry. The JSON key frequency maps to times, and all three counts start at 0 when
 * absent.
 */
package com.dorbeza.model.beans;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class XActionItem implements Serializable {
	public int weight = 0;
	@JSONField(name="frequency")
	public int times = 0;
	public int group = 0;
	
}
