/*
 * Event carrying one CardUser object, as given at construction, to its handlers.
 */
package com.dorbeza.model.event;

import com.dorbeza.model.CardUser;

public class UserInfoUpdatedEvent {

	public CardUser cardUserInfo;

	public UserInfoUpdatedEvent(CardUser cardUserInfo) {
		this.cardUserInfo = cardUserInfo;
	}
}
