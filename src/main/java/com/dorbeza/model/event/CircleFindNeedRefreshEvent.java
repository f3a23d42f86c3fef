/*
 * Event with one flag telling receivers whether to force an update.
 */
package com.dorbeza.model.event;

public class CircleFindNeedRefreshEvent {

	public boolean bForceUpdate;

	public CircleFindNeedRefreshEvent(boolean bForceUpdate) {
		this.bForceUpdate = bForceUpdate;
	}

}
