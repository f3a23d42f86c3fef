/*
 * Event pairing one CardCircle message with its posting state, meant to be a STATE_ constant,
 * though the constructor accepts any int.
 */
package com.dorbeza.model.event;

import com.dorbeza.model.CardCircle;

public class CircleMsgPostStateEvent {
	public static final int STATE_START = 0;
	public static final int STATE_SUCCESS = 1;
	public static final int STATE_FAILED = 2;

	public int state;
	public CardCircle cardMessage;

	public CircleMsgPostStateEvent(CardCircle cardMessage, int state) {
		this.cardMessage = cardMessage;
		this.state = state;
	}
}
