/*
 * One body-measurement record, holding weight, fat rate and muscle as floats and the date as text.
 */
package com.dorbeza.model.beans;

import java.io.Serializable;

public class XUserPhysicalRecord implements Serializable {
	private static long serialVersionUID = 42L;
	
	public long id;
	public float weight;
	public float fatRate;
	public float muscle;
	public String identity;
	public String date;
	
	
}
