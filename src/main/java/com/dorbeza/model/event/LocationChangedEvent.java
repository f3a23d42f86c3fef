/*
 * Event carrying one LocationCoordinate2D, stored as passed to the constructor.
 */
package com.dorbeza.model.event;

import com.dorbeza.model.LocationCoordinate2D;

public class LocationChangedEvent {

	public LocationCoordinate2D mLocation;

	public LocationChangedEvent(LocationCoordinate2D location) {
		this.mLocation = location;
	}
}
