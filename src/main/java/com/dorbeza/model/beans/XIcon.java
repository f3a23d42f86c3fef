/*
 * Icon reference holding either a resource id or a URL, plus a type.
 */
package com.dorbeza.model.beans;

import java.io.Serializable;

public class XIcon implements Serializable {
	private static long serialVersionUID = 42L;
	
	public int resId;
	public String url;
	public int type;
	
}
