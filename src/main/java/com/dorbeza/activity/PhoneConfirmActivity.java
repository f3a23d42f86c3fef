/*
 * Android screen where the user confirms a phone number through a login input view. It shows a
 * loading dialog while login runs and closes when login finishes. When opened with the "im_buy"
 * extra, it reveals the new-user section and, after a successful login, forwards its own extras to
 * the card purchase screen. While visible, it watches the SMS content provider so an incoming
 * message can fill the confirmation code field.
 */
package com.dorbeza.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dorbeza.activity.pay.BuyCardActivity;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.manager.CardManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.utils.AutoGetSmsContent;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.view.LoginInputView;
import com.dorbeza.xx.R;

public class PhoneConfirmActivity extends BaseActivity {

    private LoginInputView mLoginView;
    private RelativeLayout newUserLayout;
    /**
     * Read from the intent; it decides both whether the new-user layout is shown and whether a
     * successful login continues to the purchase screen.
     */
    private boolean imBuy = false;
    /**
     * Stays -1 when the caller passed no tab, and in that case a back press sets no result.
     */
    private int mainTabPos = -1;

    /**
     * Created lazily in the first onResume; it stays null if construction throws, which turns off
     * SMS auto-fill.
     */
    private AutoGetSmsContent mAutoGetSmsContent;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_phone_confirm);

        Intent i = getIntent();
        imBuy = i.getBooleanExtra("im_buy", false);
        mainTabPos = i.getIntExtra("last_tab_item", -1);

        setTitle(getString(R.string.phone_confirm_title), true);
        CardManager.logUmengEvent("login_start");

        newUserLayout = ViewUtils.find(this, R.id.layout_new);
        if (imBuy) {
            newUserLayout.setVisibility(View.VISIBLE);
        } else {
            newUserLayout.setVisibility(View.GONE);
        }

        mLoginView = ViewUtils.find(this, R.id.confirm_login_input_view);

        mLoginView.setLoginButtonText(R.string.confirm_login);
        mLoginView.setOnStatusChangedListener(new LoginInputView.LoginStatusListener() {
            @Override
            public void onStatusChanged(int status) {
                // 0: login in progress, 1: login finished, 3: user agreement requested
                switch(status) {
                case 0:
                    showLoadingDialog();
                    break;
                case 1:
                    dismissLoadingDialog();
                    CardManager.logUmengEvent("login_finish");
                    // RESULT_FIRST_USER reports a successful login to the caller, and the purchase
                    // screen receives the same extras this screen was started with.
                    setResult(RESULT_FIRST_USER);
                    if (imBuy) {
                        JumpCenter.Jump2Activity(PhoneConfirmActivity.this, BuyCardActivity.class, -1, getIntent().getExtras());
                    }
                    finish();
                    break;
                case 3:
                    // The agreement page opens only when the session manager reports being online;
                    // otherwise a short toast is shown instead.
                    if (CardSessionManager.getSessionManager().isOnLine()) {
                        JumpCenter.JumpWebActivity(PhoneConfirmActivity.this, "http://www.runclub.example/user-agreement/license");
                    } else {
                        ViewUtils.showToast(getString(R.string.no_network_warn), Toast.LENGTH_SHORT);
                    }
                    break;
                // Any other status value only ends the loading state and keeps the screen open.
                default:
                    dismissLoadingDialog();
                    break;
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (mainTabPos != -1) {
            Intent intent = new Intent();
            intent.putExtra("last_tab_item", mainTabPos);
            // Result code 289 carries the tab position back so the caller can restore it.
            setResult(289, intent);
        }
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mAutoGetSmsContent == null) {
            try {
                mAutoGetSmsContent = new AutoGetSmsContent(new Handler(), PhoneConfirmActivity.this, (EditText) mLoginView.findViewById(R.id.et_confirm_code));
            } catch (Exception e) {
                e.printStackTrace();
                mAutoGetSmsContent = null;
            }
        }

        if(mAutoGetSmsContent != null) {
            // onPause does not unregister the observer, so unregistering first keeps it from being
            // registered twice when onResume runs again.
            getContentResolver().unregisterContentObserver(mAutoGetSmsContent);
            getContentResolver().registerContentObserver(Uri.parse("content://sms"),true, mAutoGetSmsContent);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(mAutoGetSmsContent != null) {
            // The observer stays in its field, so the next onResume registers the same instance
            // again instead of creating a new one.
            getContentResolver().unregisterContentObserver(mAutoGetSmsContent);
        }
    }
}
