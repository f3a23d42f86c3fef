/*
 * Business area inside a district. The JSON key business maps to name and gyms to gymCount.
 */
package com.dorbeza.model.beans;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class XBusinessArea implements Serializable {
	private static long serialVersionUID = 42L;
	
	public long id;
	@JSONField(name="business")
	public String name;
	@JSONField(name="gyms")
	public int gymCount;
	public String district;
	public String city;
}
