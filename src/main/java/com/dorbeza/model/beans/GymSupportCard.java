/*
 * Card type that a gym supports, with JSON keys desc and char mapped to name and tag.
 */
package com.dorbeza.model.beans;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class GymSupportCard implements Serializable {
	private static final long serialVersionUID = 42L;
	
	public int type;
	@JSONField(name="desc")
	public String name;
	@JSONField(name="char")
	public String tag;
	public String color;
}
