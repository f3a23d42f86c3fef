/*
 * Course record whose desc and is_disabled keys map to description and disabled. Date, startTime
 * and endTime stay as raw strings.
 */
package com.dorbeza.model.beans;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.List;

/**
 * The id is a string, matching the string classId in MyPurchaseOrder.
 */
public class XCourse implements Serializable {
	private static long serialVersionUID = 42L;
	
	public String id;
	public int type;
	public String name;
	@JSONField(name="desc")
	public String description;
	public int price;
	@JSONField(name="is_disabled")
	public boolean disabled;
	public int signedPrice;
	public List<String> labels;
	public String date;
	public String startTime;
	public String endTime;
	public int maxStudentsCount;
	
}
