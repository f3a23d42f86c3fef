package com.dorbeza.eventbus;

import com.dorbeza.model.CardUser;

/**
 * 
 * 类 名 称：UserInfoUpdatedEvent 
 * <br>类 描 述：当内存中的用户信息更新时发出，携带当前的用户信息
 *
 */

public class UserInfoUpdatedEvent {
    public CardUser cardUserInfo;

    /**
     * Holds a reference, not a copy, so later edits to the user show through.
     */
    public UserInfoUpdatedEvent(CardUser cardUserInfo) {
        this.cardUserInfo = cardUserInfo;
    }
}
