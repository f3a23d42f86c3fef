/*
 * Pairs one circle's card data with the grid adapter that shows its avatars, so both travel
 * together as a single item; the constructor sets both, and each setter replaces one reference
 * without touching the other.
 */
package com.dorbeza.utils;

import com.dorbeza.adapter.AvatarGridAdapter;
import com.dorbeza.model.CardCircle;

public class CircleDataSetItem {

	private CardCircle mCardCircleData;
	private AvatarGridAdapter mAvatarAdapter;

	public CircleDataSetItem(CardCircle cardCircle, AvatarGridAdapter avatarAdapter) {
		mCardCircleData = cardCircle;
		mAvatarAdapter = avatarAdapter;
	}

	public void setCardCircle(CardCircle cardCircle) {
		mCardCircleData = cardCircle;
	}

	public CardCircle getCardCircle() {
		return mCardCircleData;
	}

	public void setAvatarAdapter(AvatarGridAdapter avatarAdapter) {
		mAvatarAdapter = avatarAdapter;
	}

	public AvatarGridAdapter getAvatarAdapter() {
		return mAvatarAdapter;
	}
}
