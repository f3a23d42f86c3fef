package com.dorbeza.eventbus;

import com.dorbeza.model.FitDataToday;

/**
 * 
 * 类 名 称：FitDataTodayDataEvent 
 * <br>类 描 述：FitData Today页面的数据Event
 *
 */
public class FitDataTodayDataEvent extends WebBaseEvent {

	/**
	 * Stays null until assigned, even when bResult is true.
	 */
	public FitDataToday today;
	public FitDataTodayDataEvent(boolean bResult) {
		super(bResult);
	}

}
