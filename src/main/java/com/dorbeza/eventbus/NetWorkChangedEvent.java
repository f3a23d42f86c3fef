/*
 * Carries the CardSessionManager.SessionMode after a network change, stored exactly as given.
 */
package com.dorbeza.eventbus;

import com.dorbeza.manager.CardSessionManager;

public class NetWorkChangedEvent {
    public CardSessionManager.SessionMode sessionMode;

    public NetWorkChangedEvent(CardSessionManager.SessionMode sessionMode) {
        this.sessionMode = sessionMode;
    }
}
