package com.dorbeza.eventbus;

/**
 * 
 * 类 名 称：ShowFitDataEvent 
 * <br>类 描 述：当第一次进入fit data界面的时候，拉取该界面的数据
 *
 */
public class ShowFitDataEvent extends WebBaseEvent {

	/**
	 * Carries only the result; nFailedType stays 0 unless it is set.
	 */
	public ShowFitDataEvent(boolean bResult) {
		super(bResult);
	}

}
