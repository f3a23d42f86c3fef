/*
 * Result event that adds a FitDataToday, left null until assigned after construction.
 */
package com.dorbeza.model.event;

import com.dorbeza.model.FitDataToday;

public class FitDataTodayDataEvent extends WebBaseEvent {

	public FitDataToday today;

	public FitDataTodayDataEvent(boolean bResult) {
		super(bResult);
	}

}
