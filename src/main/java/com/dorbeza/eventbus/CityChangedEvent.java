package com.dorbeza.eventbus;

/**
 * 
 * 类 名 称：CityChangedEvent 
 * <br>类 描 述：城市变化的Event
 *
 */
public class CityChangedEvent {
	//城市名
    public String city;

    /**
     * The city is stored as given, with no null or empty check.
     */
    public CityChangedEvent(String city) {
        this.city = city;
    }
}
