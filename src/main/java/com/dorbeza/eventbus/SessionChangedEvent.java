/*
 * Carries the current CardSessionManager.SessionStatus when the session state changes, such as
 * unfinished setup or a network loss, stored exactly as given.
 */
package com.dorbeza.eventbus;

import com.dorbeza.manager.CardSessionManager;

/**
 * 
 * 类 名 称：SessionChangedEvent 
 * <br>类 描 述：当会话状态发生改变时（如初始化未完成，网络断开等等状态），发SessionChangeEvent,该事件包含当前的会话状态
 *
 */

public class SessionChangedEvent {
    public CardSessionManager.SessionStatus sessionStatus;

    public SessionChangedEvent(CardSessionManager.SessionStatus sessionStatus) {
        this.sessionStatus = sessionStatus;
    }
}
