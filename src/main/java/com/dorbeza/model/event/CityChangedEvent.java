/*
 * Event carrying one city name string given to the constructor.
 */
package com.dorbeza.model.event;

public class CityChangedEvent {

	public String city;
	
	public CityChangedEvent(String city){
		this.city = city;
	}
}
