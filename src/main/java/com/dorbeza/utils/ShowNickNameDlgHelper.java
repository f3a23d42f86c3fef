/*
 * Asks the user for a nickname in a small dialog, saves it on the server and locally, then opens a
 * message-posting screen. showNicknameDialog builds the dialog, and a non-empty entry goes to
 * uploadUserName. uploadUserName posts the name through UrlRequest while a loading dialog is
 * shown. On success the local user record and session are refreshed, and one of two posting
 * activities opens depending on msgType. On failure an error toast appears and nothing local
 * changes.
 */
package com.dorbeza.utils;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorbeza.activity.circle.MessagePostActivity;
import com.dorbeza.activity.circle.MessagePostEmptyActivity;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.manager.CardManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.CardOrder;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

public class ShowNickNameDlgHelper {
	/**
	 * The host activity, used to show dialogs, toasts and the loading indicator and to start the
	 * posting activities.
	 */
	private BaseActivity mBaseActivity;
	public ShowNickNameDlgHelper(BaseActivity baseActivity) {
	    this.mBaseActivity = baseActivity;
	}
	
	public void showNicknameDialog(final CardOrder cardOrder, final int msgType) {
		// Unpacks the merchant, order and class type from the order. getMerchantID() is unboxed
		// with longValue(), so if it returns null this call throws a NullPointerException.
		showNicknameDialog(cardOrder.getMerchantID().longValue(), cardOrder.getMerchantName(), cardOrder.getOrderID(), cardOrder.getClassType(), msgType);
	}
	
	public void showNicknameDialog(final long merchantID, final String merchantName, final long orderID, final int courseType, final int msgType) {
		final AlertDialog dlg;
		dlg = new AlertDialog.Builder(mBaseActivity, R.style.RoundCornerDialog).create();

		RelativeLayout contentLayout = (RelativeLayout) LayoutInflater.from(mBaseActivity).inflate(R.layout.dialog_intput_nickname, null);;
		dlg.setView(contentLayout);
		dlg.show();
		dlg.setCanceledOnTouchOutside(true);
		Window window = dlg.getWindow();
		// Content is set on the window after show(), replacing the view given to setView. The
		// views looked up below come from this second inflation.
		window.setContentView(R.layout.dialog_intput_nickname);
		final EditText etNickName = (EditText) dlg.findViewById(R.id.et_input);
		Button btnCancel = (Button) dlg.findViewById(R.id.dialog_button_negative);
		Button btnConfirm = (Button) dlg.findViewById(R.id.dialog_button_positive);
		TextView tvTitle = (TextView) dlg.findViewById(R.id.tv_title);
		tvTitle.setText(R.string.nickname_input_title_invite);
        // The window is sized after show() to the screen width less rp(40), with a height of
        // rp(250).
        dlg.getWindow().setLayout(SysUtils.WIDTH - ViewUtils.rp(40), ViewUtils.rp(250));
        window.setGravity(Gravity.CENTER);
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.cancel();
			}
		});

		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String nickName = etNickName.getEditableText().toString();
				// An empty entry only shows a toast and leaves the dialog open. A non-empty one
				// starts the upload and closes the dialog at once, before the request finishes.
				if (LangUtils.isNotEmpty(nickName)) {
					uploadUserName(nickName, merchantID, merchantName, orderID, courseType, msgType);
					dlg.cancel();
				} else {
					ViewUtils.showToast(mBaseActivity.getString(R.string.usr_info_change_name_empty_tip), 1);
				}
			}
		});
	}
	
	/**
	 * Sends at most 15 characters. For example, a 20-character name is cut to its first 15, and a
	 * toast tells the user. An empty name is sent as "".
	 */
	private void uploadUserName(String strName, final long merchantID, final String merchantName, final long orderID, final int courseType, final int msgType) {
		if (LangUtils.isEmpty(strName)) {
			strName = "";
		}
		if (strName.length() > 15) {
			strName = strName.substring(0, 15);
			ViewUtils.showToast(mBaseActivity.getString(R.string.usr_info_change_name_tip), 1);
		}
		// A final copy of the possibly truncated name, so the success handler stores exactly what
		// was sent.
		final String nicknameTemp = strName;
		final UrlRequest r = new UrlRequest("client/update_user_info");
		r.addPostParam("nickname", strName);
		LogUtils.d("#### uploadUserInfo url=%s", r.getUrl());
		mBaseActivity.showLoadingDialog();
		r.setDelegate(new UrlRequest.RequestDelegate() {

			@Override
			public void requestFinished(UrlRequest request) {
			    // Local user data changes only after the server accepts the name. The user record
			    // is saved, then the session reloads and pushes the user info.
			    ViewUtils.runInHandlerThread(new Runnable() {
					@Override
					public void run() {
						CardManager.getCardUser().setNickname(nicknameTemp);
						CardManager.getCardUser().saveJsonData();
						CardSessionManager.getSessionManager().getLocalUserInfo();
						CardSessionManager.getSessionManager().updateUserInfo();
						// msgType 2 opens MessagePostEmptyActivity with request code 1124 and a
						// flag to go to picture selection. Any other type passes merchant, order
						// and course details to MessagePostActivity with request code -1.
						if (msgType == 2) {
							Bundle bundle = new Bundle();
				            bundle.putInt( "msy_type",  2);
				            bundle.putBoolean( "msg_go_to_select_pics",  true);
							JumpCenter.Jump2Activity(mBaseActivity,
									MessagePostEmptyActivity.class, 1124, bundle);
						}
						else {
							Bundle bundle = new Bundle();
							bundle.putInt("msy_type", msgType);
							bundle.putLong("msg_gym_id", merchantID);
							bundle.putString("msg_gym_name", merchantName);
							// orderID is narrowed to int for this extra.
							bundle.putInt("msg_order_id", (int) orderID);
							bundle.putInt("msg_course_type", courseType);
							JumpCenter.Jump2Activity(mBaseActivity, MessagePostActivity.class, -1, bundle);
						}
					}
				});

			    // Dismissal is posted separately on both the success and failure paths, so the
			    // loading dialog closes either way.
			    ViewUtils.post(new Runnable() {
                    @Override
                    public void run() {
                        mBaseActivity.dismissLoadingDialog();
                    }
                });
			}

			@Override
			public void requestFailed(UrlRequest request, int statusCode, String errorString) {
				// A non-empty server message is shown as is; otherwise a generic upload-failed
				// text is used.
				if (LangUtils.isNotEmpty(errorString)) {
					ViewUtils.showSquareToast(errorString, 1);
				}
				else {
					ViewUtils.showToast(mBaseActivity.getString(R.string.upload_nickname_failed), 1);
				}
				ViewUtils.post(new Runnable() {
                    @Override
                    public void run() {
                        mBaseActivity.dismissLoadingDialog();
                    }
                });
			}
		});
		r.startImmediate();
	}
}
