/*
 * Page-indexed request-and-result event. The input gives the location, pageIndex and filters. The
 * output holds the CardMerchant list, the page sizes and count, a Date, the district and city, and
 * a background flag.
 */
package com.dorbeza.model.event;

import com.dorbeza.model.CardMerchant;
import com.dorbeza.model.LocationCoordinate2D;

import java.util.ArrayList;
import java.util.Date;

public class WebMerchantsEvent extends WebBaseEvent {
	// input
	public LocationCoordinate2D location;
	public int pageIndex;
	public long bdId;
	public int gymsType;

	// output
	public ArrayList<CardMerchant> merchants;
	public int perpage;
	public int pages;
	public Date date;
	public String district;
	public String city;
	public boolean isInBackgroud = false;

	public WebMerchantsEvent(boolean bRes) {
		super(bRes);
	}
}
