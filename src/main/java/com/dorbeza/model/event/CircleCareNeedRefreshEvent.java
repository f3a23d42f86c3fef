/*
 * Event with one flag telling receivers whether to force an update.
 */
package com.dorbeza.model.event;

public class CircleCareNeedRefreshEvent {

	public boolean bForceUpdate;

	public CircleCareNeedRefreshEvent(boolean bForceUpdate) {
		this.bForceUpdate = bForceUpdate;
	}

}
