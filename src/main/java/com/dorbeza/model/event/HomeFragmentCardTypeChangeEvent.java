/*
 * Event with one flag, which stays false when built with no arguments.
 */
package com.dorbeza.model.event;

public class HomeFragmentCardTypeChangeEvent {
	public boolean isXXGymType;

	public HomeFragmentCardTypeChangeEvent() {
	}

	/**
	 * A null Boolean passed here throws NullPointerException when it is unboxed into the field.
	 */
	public HomeFragmentCardTypeChangeEvent(Boolean isXXGymType) {
		this.isXXGymType = isXXGymType;
	}
}
