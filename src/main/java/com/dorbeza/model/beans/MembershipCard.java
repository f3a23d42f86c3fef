/*
 * Membership card offer whose JSON org_price and sell_price map to commonPrice and promotionPrice.
 */
package com.dorbeza.model.beans;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class MembershipCard implements Serializable {
	private static long serialVersionUID = 42L;
	
	public long id;
	public String name;
	public String title;
	public String cardType;
	@JSONField(name="org_price")
	public int commonPrice;
	@JSONField(name="sell_price")
	public int promotionPrice;
	@JSONField(name="short_desc")
	public String shortDesc;
	@JSONField(name="desc")
	public String description;
	/**
	 * Nested icon object, deserialized as an XIcon.
	 */
	public XIcon icon;
}
