/*
 * Polls a server record for a treadmill run every 5 seconds until it reports status 2, or until
 * three hours have passed since the run's start stamp, then clears the saved running preferences
 * and updates the screen. setRecordId begins a cycle: it saves the id and start stamp, cancels
 * earlier polling and calls getRunStatus. That request's callbacks either reschedule
 * mPollRunnable, finish the run, or call timeoutReset. pollGeneration is shared by
 * stopGetRunStatus and the callbacks so that responses from a cancelled cycle are dropped.
 */
package com.dorbeza.manager;

import android.app.Activity;
import android.content.DialogInterface;

import com.dorbeza.activity.treadmill.TreadmillRunningActivity;
import com.dorbeza.activity.treadmill.TreadmillStartActivity;
import com.dorbeza.dialog.CustomDialogHelper;
import com.dorbeza.model.treadmill.TreadmillRecord;
import com.dorbeza.utils.IOUtils;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.util.Date;

public class TreadmillPollManager {

	private long recordId = 0; //Record id
	private boolean isFirstLaunch = true ; //Running activity is opened for the first time after running start

	/**
	 * 3 * 3600 * 1000 = 10,800,000 ms; it is computed as an int, which it fits, then widened to
	 * long.
	 */
	private static final long MAX_POLL_DURATION = 3 * 3600 * 1000; //Polling maximum duration，3h

	/**
	 * Zero means no run is being polled; isRunning relies on this, and both the completion path
	 * and timeoutReset set it back to 0.
	 */
	private long startTime; //The timestamp when polling to start

	private int pollGeneration; //Incremented when polling is stopped, so older request callbacks are ignored

	public static TreadmillPollManager manager;

	private TreadmillPollManager() {
	}

	/**
	 * Synchronized so that two first calls racing each other still create only one instance.
	 */
	public static synchronized TreadmillPollManager getManager() {
		if(manager == null) {
			manager = new TreadmillPollManager();
		}
		return manager;
	}

	public boolean isRunning() {
		return startTime > 0;
	}

	public boolean isFirstLaunch() {
		// Returns true only on the first call after a run's record id is set, then false for every
		// later call.
		boolean ret = isFirstLaunch;
		if (isFirstLaunch) {
			isFirstLaunch = false;
		}

		return ret;
	}

	public void setRecordId(long recordId) {
		setRecordId(recordId,false);
	}

	/**
	 * An id of zero or below is ignored, leaving any current polling untouched. With isForceStart
	 * the saved stamp is reused, so a resumed run keeps its original window: a stamp from two
	 * hours ago leaves about one more hour of polling.
	 */
	public void setRecordId(long recordId,boolean isForceStart) {
		if (recordId > 0) {
			this.recordId = recordId;
			isFirstLaunch = true;
			// Removes any pending poll and ignores any request in flight first, so a second call
			// does not leave two 5-second loops running.
			stopGetRunStatus();
			IOUtils.savePreferenceValue("treadmill_finish_running", String.valueOf(recordId));
			if (isForceStart) {
				//Force start polling
				String time = IOUtils.getPreferenceValue("treadmill_finish_running_stamp");
				// A missing or unparsable stamp yields 0, which the next check replaces with the
				// current time.
				long timeStamp = LangUtils.parseLong(time, 0L);
				if (timeStamp <= 0) {
					timeStamp = System.currentTimeMillis();
				}

				startTime = timeStamp;
				LogUtils.d("setRecordId %s time = %s", recordId, LangUtils.formatDate(new Date(startTime), "yyyy-MM-dd HH:mm:ss"));
			} else {
				startTime = System.currentTimeMillis();
				// Saved so that a later forced start can restore this same start time.
				IOUtils.savePreferenceValue("treadmill_finish_running_stamp", String.valueOf(startTime));
			}

			getRunStatus();
		}
	}

	public long getRecordId() {
		return this.recordId;
	}

	private Runnable mPollRunnable = new Runnable() {
		@Override
		public void run() {
			getRunStatus();
		}

	};

	private  void stopGetRunStatus() {
		ViewUtils.removeRunnable(mPollRunnable);
		// Each request captures the value at send time, so after this increment any older callback
		// sees a mismatch and returns.
		pollGeneration++;
	}

	private void getRunStatus() {
		UrlRequest request = new UrlRequest("/client/treadmill/record/" + recordId);
		request.setModelClass(TreadmillRecord.class);
		final int generation = pollGeneration;
		request.setDelegate(new UrlRequest.RequestDelegate() {

			@Override
			public void requestFailed(UrlRequest request, int statusCode, String errorString) {
				if (generation != pollGeneration) {
					return;
				}
				// For example, 2h59m after start the poll is rescheduled, while at 3h01m
				// timeoutReset ends it.
				if (System.currentTimeMillis() - startTime < MAX_POLL_DURATION) {
					ViewUtils.postDelayed(mPollRunnable, 5000);//Continue to poll after 5 seconds
				} else {
					//Reach maximum polling time
					timeoutReset();
				}
			}

			@Override
			public void requestFinished(UrlRequest request) {
				if (generation != pollGeneration) {
					return;
				}
				TreadmillRecord record = (TreadmillRecord)request.getModelObject();
				// A null model or any status other than 2 falls through to the else branch and
				// keeps polling.
				if (record != null && record.getStatus() == 2) {
					// Cleared before any UI work, so isRunning already reports false when the
					// activities react.
					startTime = 0;
					//Completed
					IOUtils.removePreferenceValue("treadmill_finish_running");
					IOUtils.removePreferenceValue("treadmill_finish_running_stamp");
					//Showing the end dialog box
					ViewUtils.runInHandlerThread(new Runnable() {
						@Override
						public void run() {

							final Activity activity = CardActivityManager.getActiveActivity();
							if (activity == null) {
								// With no activity in front, the finished record id is kept under
								// this key; otherwise 0 is stored, as the user is notified
								// immediately.
								IOUtils.savePreferenceValue("treadmill_finish_status", String.valueOf(recordId));
							} else {
								IOUtils.savePreferenceValue("treadmill_finish_status", String.valueOf(0));

								if (activity instanceof TreadmillRunningActivity) {
									//Jump straight to the result page
									JumpCenter.jumpTreadmillDetail(activity, recordId);
									// The running screen is closed after the jump, so back
									// navigation does not return to it.
									activity.finish();
								} else {
									if (activity instanceof TreadmillStartActivity) {
										((TreadmillStartActivity) activity).updateRunStatus();
									}

									// Posted as a further handler task, so the dialog is queued
									// after updateRunStatus has run.
									ViewUtils.runInHandlerThread(new Runnable() {
										@Override
										public void run() {
                                            CustomDialogHelper.showTreadmillFinishDialog(activity,
                                                    R.mipmap.treadmill_running_watching_data_pic,
                                                    R.string.treadmill_running_end_toast,
                                                    R.string.treadmill_running_view,
                                                    new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface,
                                                        int i) {
                                                    //Jump to the result page
                                                    JumpCenter.jumpTreadmillDetail(activity, recordId);
                                                }
                                            });
										}
									});

								}
							}
						}
					});
				} else {
					//Continue to poll after 5 seconds
					if (System.currentTimeMillis() - startTime < MAX_POLL_DURATION) {
						ViewUtils.postDelayed(mPollRunnable, 5000);
					} else {
						//Reach maximum polling time
						timeoutReset();
					}
				}
			}
		});

		request.start();
	}

	private void timeoutReset() {
		// Also bumps the generation, so nothing from this cycle can reschedule after the reset.
		stopGetRunStatus();
		startTime = 0;
		//Clear the saved running state
		IOUtils.removePreferenceValue("treadmill_finish_running");
		IOUtils.removePreferenceValue("treadmill_finish_running_stamp");

		// The activity is read on the calling thread, before the task is posted, and may be null.
		final Activity activity = CardActivityManager.getActiveActivity();
		ViewUtils.runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				if (activity != null && activity instanceof  TreadmillStartActivity) {
					((TreadmillStartActivity) activity).updateRunStatus();
				}

			}
		});
	}
}
