/*
 * Basic user profile; birthday is kept as a string.
 */
package com.dorbeza.model.beans;

import java.io.Serializable;

public class XUser implements Serializable {
	private static long serialVersionUID = 42L;

	public String name;
	public String birthday;
	public String avatar;
	public String phone;
	public int sex;
	
}
