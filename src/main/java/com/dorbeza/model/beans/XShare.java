/*
 * Share payload with a link, title and description.
 */
package com.dorbeza.model.beans;

public class XShare {
	public String link;
	public String desc;
	public String title;
}
