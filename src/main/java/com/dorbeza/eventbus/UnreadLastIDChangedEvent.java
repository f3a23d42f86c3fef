package com.dorbeza.eventbus;

/**
 * 
 * 类 名 称：UnreadLastIDChangedEvent 
 * <br>类 描 述：未读消息的最后一条ID有所变化时发出
 *
 */
public class UnreadLastIDChangedEvent extends WebBaseEvent {

	/**
	 * Carries only the result; nFailedType stays 0 unless it is set.
	 */
	public UnreadLastIDChangedEvent(boolean bResult) {
		super(bResult);
	}

}
