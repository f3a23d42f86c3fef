/*
 * Runs the phone-number login screen. The "im_buy" intent flag shows the new-user block and, after
 * a successful login, opens the card purchase screen. The login view reports its progress through
 * status codes, which this screen turns into loading dialogs, a result code, or the agreement
 * page. An SMS content observer is registered in onResume and removed in onStop, so the
 * confirmation-code field can be filled while the screen is active.
 */
package com.dorbeza.card;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dorbeza.base.BaseActivity;
import com.dorbeza.manager.CardManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.utils.AutoGetSmsContent;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.view.LoginInputView;
import com.dorbeza.xx.R;

public class PhoneConfirmActivity extends BaseActivity {
	private RelativeLayout newUserLayout;

	private LoginInputView mLoginView;
	private boolean imBuy = false;

	private AutoGetSmsContent mAutoGetSmsContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before the layout is set, because the new-user visibility below depends on it.
		imBuy = getIntent().getBooleanExtra("im_buy", false);
		setContentView(R.layout.widget_phone_confirm);
		setLeft("");
		setTitle(R.string.phone_confirm_title);

		CardManager.logUmengEvent("login_start");
		newUserLayout = (RelativeLayout) ViewUtils.find(this, R.id.layout_new);
		if (imBuy) {
			newUserLayout.setVisibility(View.VISIBLE);
		} else {
			newUserLayout.setVisibility(View.GONE);
		}
		mLoginView = (LoginInputView) ViewUtils.find(this, R.id.confirm_login_input_view);
		mLoginView.setLoginButtonText(R.string.confirm_login);
		mLoginView.setOnStatusChangedListener(new LoginInputView.LoginStatusListener() {

			@Override
			public void onStatusChanged(int status) {
				// Status 1 sets RESULT_FIRST_USER and always finishes. Status 3 opens the
				// agreement page only when online. Any status not listed just dismisses the
				// loading dialog.
				switch (status) {
				case 0:
					showLoadingDialog();
					break;

				case 1:
					dismissLoadingDialog();
					CardManager.logUmengEvent("login_finish");
					setResult(RESULT_FIRST_USER);
					if (imBuy) {
						JumpCenter.Jump2Activity(PhoneConfirmActivity.this, BuyCardActivity.class, -1, null);
					}
					finish();
					break;

				case 3:
					if (CardSessionManager.getSessionManager().isOnLine()) {
						JumpCenter.JumpWebActivity(PhoneConfirmActivity.this, "http://app.example/user-agreement");
					} else {
						ViewUtils.showToast(PhoneConfirmActivity.this.getString(R.string.no_network_warn), Toast.LENGTH_SHORT);
					}

					break;

				default:
					dismissLoadingDialog();
					break;
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Created once and kept. If the constructor throws, the field stays null and creation is
		// retried on the next resume.
		if (mAutoGetSmsContent == null) {
			try {
				mAutoGetSmsContent = new AutoGetSmsContent(new Handler(), this, (EditText) mLoginView.findViewById(R.id.et_confirm_code));
			} catch (Exception e) {
				e.printStackTrace();
				mAutoGetSmsContent = null;
			}
		}
		if (mAutoGetSmsContent != null) {
			// Unregistering first keeps repeated resumes from leaving the same observer registered
			// twice.
			this.getContentResolver().unregisterContentObserver(mAutoGetSmsContent);
			this.getContentResolver().registerContentObserver(Uri.parse("content://sms"), true, mAutoGetSmsContent);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mAutoGetSmsContent != null) {
			// Stops the observer from reacting to SMS changes after the screen is no longer
			// visible.
			this.getContentResolver().unregisterContentObserver(mAutoGetSmsContent);
		}
	}
}
