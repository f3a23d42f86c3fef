/*
 * Coach profile. gymId is a string here, unlike the numeric ids elsewhere.
 */
package com.dorbeza.model.beans;

import java.io.Serializable;
import java.util.List;

/**
 * Plain fields filled by name from JSON.
 */
public class XCoach implements Serializable {
	private static long serialVersionUID = 42L;
	
	public long id;
	public String imgUrl;
	public String name;
	public int age;
	public int sex;
	public String phone;
	public List<String> tags;
	public String intro;
	public String desc;
	public String credential;
	public String gymId;
	
}
