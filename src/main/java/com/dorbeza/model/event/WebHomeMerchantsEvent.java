/*
 * Paged request-and-result event. The input fields give the location, offset, limit and filters.
 * The output holds the HomeMerchant list plus nextOffset and hasMore for the next page, a district
 * name and a binding flag.
 */
package com.dorbeza.model.event;

import com.dorbeza.model.HomeMerchant;
import com.dorbeza.model.LocationCoordinate2D;

import java.util.ArrayList;

public class WebHomeMerchantsEvent extends WebBaseEvent {
	// input
	public LocationCoordinate2D location;
	public int offset;
	public int limit;
	public long bdId;
	public int gymsType;

	// output
	public ArrayList<HomeMerchant> merchants;
	public int nextOffset = 0;
	public boolean hasMore = false;
	public String district;
	public boolean isInBinding = false;

	public WebHomeMerchantsEvent(boolean bRes) {
		super(bRes);
	}

	public WebHomeMerchantsEvent() {
		this(false);
	}
}
