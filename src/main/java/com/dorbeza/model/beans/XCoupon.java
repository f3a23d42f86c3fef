/*
 * Coupon record. The JSON key restrict_desc maps to description, and endTime is kept as raw text.
 */
package com.dorbeza.model.beans;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class XCoupon implements Serializable {
	private final static long serialVersionUID = -7971360917931251834L;

	public long id;
	public String name;
	public int type;
	@JSONField(name="restrict_desc")
	public String description;
	public String endTime;
	public int price;
	public int minConsume;
	public int status;
	
}
