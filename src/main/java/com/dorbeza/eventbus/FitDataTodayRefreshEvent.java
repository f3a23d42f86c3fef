package com.dorbeza.eventbus;

/**
 * 
 * 类 名 称：FitDataTodayRefreshEvent 
 * <br>类 描 述：通知FitDataToday页面刷新其显示的数据
 *
 */
public class FitDataTodayRefreshEvent {

	/**
	 * Carries no data; receiving the event is the whole signal.
	 */
	public FitDataTodayRefreshEvent() {
	}

}
