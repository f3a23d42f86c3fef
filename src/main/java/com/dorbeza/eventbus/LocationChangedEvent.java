package com.dorbeza.eventbus;

import com.dorbeza.model.LocationCoordinate2D;

/**
 * 
 * 类 名 称：LocationChangedEvent 
 * <br>类 描 述：当位置信息有所改变时发出，体现当前的位置信息
 *
 */

public class LocationChangedEvent {
    // 位置信息
    public LocationCoordinate2D mLocation;


    /**
     * Stores the reference as given, with no copy and no null check.
     */
    public LocationChangedEvent(LocationCoordinate2D location) {
        mLocation = location;
    }
}
