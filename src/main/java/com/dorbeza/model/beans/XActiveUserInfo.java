/*
 * Active user's profile, with avatar mapped to headerUrl and a nested persona holding demographic
 * traits, a location and tags.
 */
package com.dorbeza.model.beans;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.List;

public class XActiveUserInfo implements Serializable {
	public String name;
	public String phone;
	public String email;
	public String regioncode;
	@JSONField(name="avatar")
	public String headerUrl;
	public Persona persona;
	
	/**
	 * Nested under persona. Its location is itself a nested UserLocation object.
	 */
	public static class Persona {
		public String gender;
		public String generation;
		public String character;
		public UserLocation location;
		public List<String> tags;
	}
	
	public static class UserLocation {
		public String country;
		public String province;
		public String city;
	}
}
