/*
 * Request-and-result event for a keyword merchant search. Callers fill the input fields, and
 * merchants carries the HomeMerchant results, which stay null until assigned.
 */
package com.dorbeza.model.event;

import com.dorbeza.model.HomeMerchant;
import com.dorbeza.model.LocationCoordinate2D;

import java.util.ArrayList;

public class WebBindSearchMerchantsEvent extends WebBaseEvent {
	// input
	public LocationCoordinate2D location;
	public String searchKeyWord;
	public int offset;
	public int limit;
	public long bdId;
	public int gymsType;

	// output
	public ArrayList<HomeMerchant> merchants;

	public WebBindSearchMerchantsEvent(boolean bRes) {
		super(bRes);
	}

	/**
	 * Starts with bResult false, so success has to be set explicitly afterwards.
	 */
	public WebBindSearchMerchantsEvent() {
		this(false);
	}
}
