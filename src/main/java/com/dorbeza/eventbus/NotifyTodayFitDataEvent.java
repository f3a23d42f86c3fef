/*
 * Today's fit-data notification event carrying only the inherited bResult flag.
 */
package com.dorbeza.eventbus;

public class NotifyTodayFitDataEvent extends WebBaseEvent {

	public NotifyTodayFitDataEvent(boolean bResult) {
		super(bResult);
	}

}
