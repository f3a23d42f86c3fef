/*
 * Marker event with no fields, so its type alone is the signal.
 */
package com.dorbeza.model.event;

public class OrdersChangedEvent {

}
