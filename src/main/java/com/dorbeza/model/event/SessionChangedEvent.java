/*
 * Event carrying one CardSessionManager.SessionStatus value given at construction to its handlers.
 */
package com.dorbeza.model.event;

import com.dorbeza.manager.CardSessionManager;

public class SessionChangedEvent {
	public CardSessionManager.SessionStatus sessionStatus;

	public SessionChangedEvent(CardSessionManager.SessionStatus sessionStatus) {
		this.sessionStatus = sessionStatus;
	}
}
