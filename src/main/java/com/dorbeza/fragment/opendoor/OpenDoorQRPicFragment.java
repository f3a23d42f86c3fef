/*
 * Shows a server-issued QR code for a gym door and watches the server for the in/out status change
 * that scanning it causes. The arguments pick a starting mode, which sets params.action (sent with
 * the code request) and params.state (the local status compared with the server's).
 * CircleFetchQRRunnable fetches and draws the code and reposts itself before the code expires. The
 * first code drawn after expiresInTime is zeroed starts CircleSearchRunnable, which polls the user
 * status every three seconds until it sees a change. A change either stores timing values under
 * merchant-prefixed preference keys and returns to MainActivity, or opens
 * MerchantTimeCountActivity, whose result resets the mode and restarts both loops.
 */
package com.dorbeza.fragment.opendoor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.WriterException;
import com.dorbeza.activity.MainActivity;
import com.dorbeza.activity.gym.MerchantTimeCountActivity;
import com.dorbeza.base.BaseFragment;
import com.dorbeza.base.inject.From;
import com.dorbeza.base.inject.XAnnotation;
import com.dorbeza.base.model.BasePageParam;
import com.dorbeza.model.event.NotifyTodayFitDataEvent;
import com.dorbeza.model.event.StateOfMerchantEvent;
import com.dorbeza.utils.IOUtils;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.web.UrlRequest.RequestDelegate;
import com.dorbeza.xx.R;
import com.dorbeza.zxing.decoding.BitmapUtils;

import java.util.Date;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OpenDoorQRPicFragment extends BaseFragment {

	/**
	 * These format templates take the merchant ID through String.format; the upload path is used
	 * as is.
	 */
	private static final String FETCH_MERCHANT_QR_PICTURE_URL = "client/gym/%s/device-qrcode";
	private static final String FETCH_USER_STATE_IN_MERCHANT = "client/gym/%s/user-status";
	private static final String UPLOAD_FITNESS_RECORD = "client/fitness/create-record";
	private int action;
	private Button btnOpened;
	
	private ImageView merchantQRPic;
	
	private @From(R.id.in_merchant) TextView inMerchant;
	
	private @From(R.id.off_merchant) TextView offMerchant;
	
	private View layoutContent;
	
	private @XAnnotation QRPicParams params;
	
	CircleFetchQRRunnable fetchPicRunnable;

	
	private String qrCode = null;
	private boolean isReopenState = false;
	
	private @From(R.id.btn_layout) LinearLayout switchLayout;
	
	/**
	 * Lifetime in seconds of the drawn code, as last reported by the server. Zero means no code
	 * has been drawn since the last reset, and that is what lets the next drawn code start a new
	 * status poll.
	 */
	private int expiresInTime = 0;
	
	private int curIndex = 0;
	
	/**
	 * action is the value sent with the QR request, state is the local status compared with the
	 * server's, and enumState picks what happens once the server reports a change.
	 */
	private static class QRPicParams extends BasePageParam {
		public long merchantID = -1;
		public int action = 1;
		public int state;
		private State enumState;
	}
	
	enum State {
		Pause, Finish, Start
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		layoutContent = inflater.inflate(R.layout.fragment_open_door_qr_pic,
				container, false);

		initUI();
		initData();

		// The guard avoids a second registration when the view is created again, since
		// unregistering happens only in onDetach.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		
		return layoutContent;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Applies the mode chosen in initData; this also replaces the fetch loop that initData
		// started.
		switchUI(params.action);
		
		offMerchant.setOnClickListener(this);
		inMerchant.setOnClickListener(this);
	}

	/**
	 * Zeroes expiresInTime and clears the shared isStateChanged flag, so after the following
	 * switchUI the next drawn code starts a poll that can react to a new change.
	 */
	private void resetRunnable() {
		expiresInTime = 0;
		if (runnable != null) {
			runnable.resetState();
			runnable.stopRunning(false);
		}
		if (fetchPicRunnable != null) {
			fetchPicRunnable.stopRunnning(false);
		}
	}
	
	private void initData() {
		params = new QRPicParams();
		
		Bundle b = getArguments();
		if (b != null) {
			params.merchantID = b
					.getLong("merchant_open_door_merchant_id",
							-1);
			// Argument index 0, 1 or 2 maps to Start, Finish or Pause. Any other value leaves
			// action 1, state 0 and enumState null, so the status comparison in the poll never
			// matches.
			int state = b.getInt("bundle_jump_to_open_door_action");
			action = state + 1;
			switch (state) {
			case 0:
				params.enumState = State.Start;
				params.action = 1;
				params.state = 3;
				break;
			case 1:
				params.enumState = State.Finish;
				params.action = 2;
				params.state = 1;
				break;
			case 2:
				params.enumState = State.Pause;
				params.action = 3;
				params.state = 1;
				break;
			}
			
			// Reopen mode replaces the mapped index with the Start settings and shows btnOpened,
			// so the user opens the door by hand; the poll's Start branch then skips the automatic
			// openDoor.
			if (b.getBoolean("reopen_door_in_merchant_time_count")) {
				isReopenState = true;
				params.state = 3;
				params.action = 1;
				params.enumState = State.Start;
				btnOpened.setVisibility(View.VISIBLE);
			}
			// Runs only when arguments exist; without them merchantID stays -1 and both fetch
			// methods do nothing.
			fetchMerchantOpenDoorQRPic();
		}
	}

	private void initUI() {
		btnOpened = (Button) ViewUtils.find(layoutContent,
				R.id.dlg_door_has_opened_merchant_btn);
		btnOpened.setOnClickListener(this);

		merchantQRPic = (ImageView) ViewUtils.find(layoutContent,
				R.id.open_door_merchant_qr);
	}

	/**
	 * Index 1 gives action 1; index 2 or 3 gives action 3 when paused and 2 otherwise, so between
	 * 2 and 3 the index changes nothing. Any other index changes neither the colours nor the
	 * action. Zeroing expiresInTime and stopping both loops before the fetch makes the next drawn
	 * code start a fresh poll.
	 */
	private void switchUI(int index) {
		curIndex = index;
		if (curIndex == 1) {
			inMerchant.setTextColor(getResources().getColor(R.color.papaya_primary_color));
			inMerchant.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_border_tv));
			offMerchant.setTextColor(getResources().getColor(R.color.white));
			offMerchant.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_text_gray));
			params.action = 1;
		} else if (curIndex == 3 || curIndex == 2) {
			inMerchant.setTextColor(getResources().getColor(R.color.white));
			inMerchant.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_text_gray));
			offMerchant.setTextColor(getResources().getColor(R.color.papaya_primary_color));
			offMerchant.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_border_tv));
			if (params.enumState == State.Pause) {
				params.action = 3;
			} else {
				params.action = 2;
			}
		}
		
		expiresInTime = 0;
		stopRunnable();
		fetchMerchantOpenDoorQRPic();
	}
	
	@Override
	public void onClick(View v) {
		if (v == offMerchant) {
			// Finish passes 2 and other states pass 3; switchUI treats both alike apart from its
			// Pause check.
			switchUI(params.enumState == State.Finish ? 2 : 3);
		} else if (v == inMerchant) {
			switchUI(1);
		} else if (v == btnOpened) {
			openDoor();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		stopRunnable();
	}
	
	/**
	 * Set by onStop so that onStart restarts the loops only after a real stop, not on the first
	 * start.
	 */
	private boolean isStoppedByOnStop = false;

	@Override
	public void onStart() {
		super.onStart();
		// Restarts the loops that onStop stopped, with a fresh code.
		if (isStoppedByOnStop) {
			isStoppedByOnStop = false;
			switchUI(params.action);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Both loops stay stopped until onStart, switchUI or a result restarts them.
		stopRunnable();
		isStoppedByOnStop = true;
	}
	
	/**
	 * Stopping only flips the flags; a runnable that is already posted still runs once, returns
	 * without a request and so does not repost.
	 */
	private void stopRunnable() {
		if (runnable != null) {
			runnable.stopRunning(true);
		}
		if (fetchPicRunnable != null) {
			fetchPicRunnable.stopRunnning(true);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (getActivity() == null || getActivity().isFinishing()) return;
		isReopenState = false;
		if (btnOpened != null) {
			btnOpened.setVisibility(View.GONE);
		}
		// Each result code of the time count page sets the matching state, reopen being Start in
		// reopen mode. Any other code keeps the current state and only refreshes.
		if (resultCode == MerchantTimeCountActivity.RESULT_PAUSE) {
			params.action = 3;
			action = 3;
			params.enumState = State.Pause;
			// resetRunnable clears isStateChanged here so the poll can react to the next change.
			resetRunnable();
		} else if (resultCode == MerchantTimeCountActivity.RESULT_FINISH) {
			params.action = 2;
			action = 2;
			params.enumState = State.Finish;
			resetRunnable();
		} else if (resultCode == MerchantTimeCountActivity.RESULT_REOPEN) {
			isReopenState = true;
			params.state = 3;
			params.action = 1;
			action = 1;
			params.enumState = State.Start;
			if (btnOpened != null) {
				btnOpened.setVisibility(View.VISIBLE);
			}
		}
		
		// switchUI already starts a fetch; the second call stops that runnable and replaces it,
		// leaving one fetch loop.
		switchUI(params.action);
		fetchMerchantOpenDoorQRPic();
	}
	
	/**
	 * The visit length is the stored accumulated time plus the time since the stored start, ending
	 * now. Example: a stored total of 600000 ms and a start 300000 ms ago give 900000 ms, so start
	 * is now minus fifteen minutes. Success posts NotifyTodayFitDataEvent; failure is ignored.
	 */
	private void uploadFitRecord() {
		long startTimeInMerchant = LangUtils.parseLong(IOUtils.getPreferenceValue(params.merchantID + "merchant_time_start_time"), 0);
		long realInMerchantTime = LangUtils.parseLong(IOUtils.getPreferenceValue(params.merchantID + "merchant_time_count_total_time"), 0);

		realInMerchantTime = realInMerchantTime + (System.currentTimeMillis() - startTimeInMerchant);
		Date start = new Date();
		Date end = new Date();
		start.setTime(end.getTime() - realInMerchantTime);
		UrlRequest r = new UrlRequest(UPLOAD_FITNESS_RECORD);
		r.addPostParam("gym", params.merchantID);
		r.addPostParam("start", LangUtils.formatTypeNormalTime(start));
		r.addPostParam("end", LangUtils.formatTypeNormalTime(end));
		r.setDelegate(new RequestDelegate() {
			
			@Override
			public void requestFinished(UrlRequest request) {
				NotifyTodayFitDataEvent event = new NotifyTodayFitDataEvent(true);
				EventBus.getDefault().post(event);
			}
			
			@Override
			public void requestFailed(UrlRequest request, int statusCode, String errorString) {
				
			}
		});
		r.start();
	}

	/**
	 * Receives every StateOfMerchantEvent, including the one the status poll posts, and copies its
	 * state into the value the poll compares with the server.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
    public void onStateOfMerchantMainThread(StateOfMerchantEvent event) {
		params.state = event.getStateOfMerchant();
    }
	
	/**
	 * Replaces any fetch loop with a new one, stopping the old one first so two loops do not
	 * repost side by side.
	 */
	private void fetchMerchantOpenDoorQRPic() {
		if (params.merchantID != -1) {
			if (fetchPicRunnable != null) {
				fetchPicRunnable.stopRunnning(true);
			}
			fetchPicRunnable = new CircleFetchQRRunnable();
			ViewUtils.post(fetchPicRunnable);
		}
	}
	
	/**
	 * Starts a status poll one second later, but only for the first code drawn after expiresInTime
	 * was zeroed; later code refreshes pass false and leave the existing poll alone.
	 */
	private void fetchOpenMerchantDoorState(boolean firstTimeInit) {
		if (params.merchantID != -1 && firstTimeInit) {
			runnable = new CircleSearchRunnable();
			ViewUtils.postDelayed(runnable, 1000);
		}
	}
	
	
	CircleSearchRunnable runnable;
	
	volatile int count = 0;
	
	/**
	 * Shared by every CircleSearchRunnable; once true, no poll issues requests until resetState
	 * clears it, so a detected change is handled once.
	 */
	boolean isStateChanged = false;
	
	class CircleSearchRunnable implements Runnable {
		boolean isRunning = true;
		
		public void stopRunning(boolean isStop) {
			isRunning = !isStop;
		}
		
		
		public void resetState() {
			isStateChanged = false;
		}
		
		@Override
		public void run() {
			// A stopped or already-handled poll returns without a request, which ends the
			// three-second chain.
			if (isRunning && !isStateChanged) {
				UrlRequest r = new UrlRequest(String.format(FETCH_USER_STATE_IN_MERCHANT, params.merchantID));
				r.setDelegate(new RequestDelegate() {
					
					@Override
					public void requestFinished(UrlRequest request) {
						if (getActivity() == null) {
							return;
						}
						JSONObject data = request.getJsonData();
						if (data != null) {
							int status = WebUtils.getJsonInt(data, "status", -1);
							// react only when the server state differs from the local one
							if ((status ==  1 && (params.state == 2 || params.state == 3))
									|| ((status == 2 || status == 3) && params.state == 1)) {
								// Local state 1 against server 2 or 3, or local 2 or 3 against
								// server 1, counts as a change; equal values, or status -1 when
								// the field is missing, keep polling.
								isStateChanged = true;
								// With no stored start the default is now, so the elapsed part
								// added below is zero.
								long startTimeInMerchant = LangUtils.parseLong(IOUtils.getPreferenceValue(params.merchantID + "merchant_time_start_time"), System.currentTimeMillis());
								// Pause records the pause moment and folds the elapsed time into
								// the stored total before returning to MainActivity, so a later
								// count can resume from that total.
								if (params.enumState == State.Pause) {
									IOUtils.savePreferenceValue(params.merchantID + "preference_key_pause_system_time", String.valueOf(System.currentTimeMillis()));
									long realInMerchantTime = LangUtils.parseLong(IOUtils.getPreferenceValue(params.merchantID + "merchant_time_count_total_time"), 0);
									realInMerchantTime = realInMerchantTime + (System.currentTimeMillis() - startTimeInMerchant);
									IOUtils.savePreferenceValue(params.merchantID + "merchant_time_count_total_time", String.valueOf(realInMerchantTime));
									Bundle bundle = new Bundle();
									bundle.putBoolean("out_merchant_success", true);
									JumpCenter.Jump2Activity(getActivity(), MainActivity.class, -1, bundle);
									getActivity().finish();
								} else if (params.enumState == State.Finish) {
									uploadFitRecord();
									IOUtils.removePreferenceValue(params.merchantID + "merchant_time_count_total_time");
									IOUtils.removePreferenceValue(params.merchantID + "merchant_time_start_time");
									IOUtils.removePreferenceValue(params.merchantID + "preference_key_pause_system_time");
									Bundle bundle = new Bundle();
									bundle.putBoolean("end_merchant_success", true);
									JumpCenter.Jump2Activity(getActivity(), MainActivity.class, -1, bundle);
									getActivity().finish();
								} else if (params.enumState == State.Start) {
									long time = System.currentTimeMillis();
									String pauseTimeStr = IOUtils.getPreferenceValue(params.merchantID + "preference_key_pause_system_time");
									long pauseTime = LangUtils.isEmpty(pauseTimeStr) ? time : LangUtils.parseLong(pauseTimeStr, time);
									// A pause of 120 minutes or more closes the earlier visit.
									// Storing now as the start makes uploadFitRecord add about
									// zero, so the record length is just the stored total, and
									// then all timing keys are cleared. With no stored pause time
									// the pause counts as zero minutes.
									if (LangUtils.minutesBetweenDate(new Date(pauseTime), new Date()) >= 120) {
										IOUtils.savePreferenceValue(params.merchantID + "merchant_time_start_time", String.valueOf(time));
										uploadFitRecord();
										IOUtils.removePreferenceValue(params.merchantID + "merchant_time_count_total_time");
										IOUtils.removePreferenceValue(params.merchantID + "merchant_time_start_time");
										IOUtils.removePreferenceValue(params.merchantID + "preference_key_pause_system_time");
										ViewUtils.showToast(getString(R.string.activity_merchant_open_door_pause_overtime), Toast.LENGTH_LONG);
									}
									// In reopen mode the user opens the door with btnOpened
									// instead.
									if (!isReopenState) {
										openDoor();
									}
								}
								// The new status is broadcast and also stored locally, so the next
								// comparison uses it.
								StateOfMerchantEvent stateOfMerchantEvent = new StateOfMerchantEvent(true);
								stateOfMerchantEvent.setStateOfMerchant(status);
								EventBus.getDefault().post(stateOfMerchantEvent);
								params.state = status;
							}
						}
						// Polling continues every three seconds after success or failure; after a
						// handled change the next run ends the chain.
						ViewUtils.postDelayed(CircleSearchRunnable.this, 3 * 1000);
					}
					
					@Override
					public void requestFailed(UrlRequest request, int statusCode, String errorString) {
						ViewUtils.postDelayed(CircleSearchRunnable.this, 3 * 1000);
					}
				});
				r.start();
			}
		}
	}
	
	class CircleFetchQRRunnable implements Runnable {
		
		boolean isRunning = true;
		
		public void stopRunnning(boolean isStop) {
			isRunning = !isStop;
		}
		
		@Override
		public void run() {
			if (isRunning) {
				// This local map shadows the outer params field, hence the qualified
				// OpenDoorQRPicFragment.this.params below.
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("action", OpenDoorQRPicFragment.this.params.action);
				UrlRequest r = new UrlRequest(String.format(FETCH_MERCHANT_QR_PICTURE_URL, OpenDoorQRPicFragment.this.params.merchantID), params);
				r.setDelegate(new RequestDelegate() {
					
					@Override
					public void requestFinished(UrlRequest request) {
						final JSONObject data = request.getJsonData();
						qrCode = WebUtils.getJsonString(data, "qrcode");
						ViewUtils.runInHandlerThread(new Runnable() {
							
							@Override
							public void run() {
								try {
									Bitmap bitmap = BitmapUtils.createQRCode(qrCode, ViewUtils.rp(250));
									// A null bitmap keeps the old picture and schedules neither a
									// refresh nor a poll.
									if (bitmap != null) {
										Drawable drawable = new BitmapDrawable(bitmap);
										merchantQRPic.setImageDrawable(drawable);
										// The poll check reads expiresInTime before it is
										// overwritten on the next line, so only the first code
										// after a reset starts a poll.
										fetchOpenMerchantDoorState(expiresInTime == 0);
										// Example: expires_in of 60 reschedules this runnable
										// after 57 seconds; a missing field gives 0, and the code
										// is then not refreshed.
										expiresInTime = WebUtils.getJsonInt(data, "expires_in", 0);
										// refresh the code shortly before it expires
										if (expiresInTime != 0)
											ViewUtils.postDelayed(CircleFetchQRRunnable.this, (expiresInTime - 3) * 1000);
									}
								} catch (WriterException e) {
									e.printStackTrace();
								}
							}
						});
					}
					
					@Override
					public void requestFailed(UrlRequest request, int statusCode,
							String errorString) {
						// A server message is shown and ends the loop; an empty message retries
						// after one second.
						if (LangUtils.isNotEmpty(errorString)) {
							ViewUtils.showSquareToast(errorString, Toast.LENGTH_LONG);
						} else {
							ViewUtils.postDelayed(CircleFetchQRRunnable.this, 1000);
						}
					}
				});
				r.start();
			}
		}
	}
	
	/**
	 * Stores now as the visit start and opens the time count page with request code 289; its
	 * result comes back through onActivityResult.
	 */
	private void openDoor() {
		IOUtils.savePreferenceValue(params.merchantID + "merchant_time_start_time", String.valueOf(System.currentTimeMillis()));
		Bundle bundle = new Bundle();
		bundle.putLong("merchant_open_door_merchant_id", params.merchantID);
		bundle.putInt("state_in_or_out_merchant", params.state);
		JumpCenter.Jump2Activity(getActivity(), MerchantTimeCountActivity.class, 289, bundle);
	}
	
	
	@Override
	public void onDetach() {
		super.onDetach();
		
		// Pairs with the guarded registration in onCreateView.
		EventBus.getDefault().unregister(this);
	}
}
