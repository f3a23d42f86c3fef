/*
 * Event carrying one treadmill record id, fixed at construction and read only through its getter.
 */
package com.dorbeza.model.event;

public class TreadmillDataRefreshStateEvent {

	private long treadmillRecordId;

	public TreadmillDataRefreshStateEvent(long treadmillRecordId) {
		this.treadmillRecordId = treadmillRecordId;
	}

	public long getTreadmillRecordId() {
		return treadmillRecordId;
	}
}
