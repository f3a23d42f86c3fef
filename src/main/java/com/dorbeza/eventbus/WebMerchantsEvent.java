/*
 * Event result for a merchant list query, passing the result flag to WebBaseEvent and carrying the
 * query's city, district, paging values, location and the returned CardMerchant list.
 */
package com.dorbeza.eventbus;

import com.dorbeza.model.CardMerchant;
import com.dorbeza.model.LocationCoordinate2D;

import java.util.ArrayList;
import java.util.Date;

public class WebMerchantsEvent extends WebBaseEvent{
	public WebMerchantsEvent(boolean bRes){
		super(bRes);
	}
	public Date date;
	public long bdId;
	public String city;
	public String district;
	public int gymsType;
	public int pageIndex;
	public int pages;
	public int perpage;
	public ArrayList<CardMerchant> merchants;
	public boolean isInBackgroud = false;
	public LocationCoordinate2D location;
}
