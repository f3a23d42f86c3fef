/*
 * Event that passes on one CardSessionManager.SessionMode value, given at construction, to whoever
 * handles it.
 */
package com.dorbeza.model.event;

import com.dorbeza.manager.CardSessionManager;

/**
 * 网络变化时候通知界面变化
 *
 */
public class NetWorkChangedEvent {
	public CardSessionManager.SessionMode sessionMode;

	public NetWorkChangedEvent(CardSessionManager.SessionMode sessionMode) {
		this.sessionMode = sessionMode;
	}

}
