package com.dorbeza.model.event;

public class TreadmillDataRefreshStateEvent {

	private long treadmillRecordId;

	public TreadmillDataRefreshStateEvent(long treadmillRecordId) {
		this.treadmillRecordId = treadmillRecordId;
	}

	/**
	 * Despite the name, this returns the record id, not a record object.
	 */
	public long getTreadmillRecord() {
		return treadmillRecordId;
	}
}
