/*
 * Runs the phone log-in form. onClick routes each tap by view id to requestCode, login or an
 * agreement notice. Both requests first check the phone number. requestCode disables its button
 * and starts a countdown that re-posts itself every second. The session manager's results are
 * passed through ViewUtils.runInHandlerThread before any view is touched. mSecondsLeft and the
 * mCountDown Runnable are shared by the countdown, by requestCode, which starts them, and by the
 * failed send, the successful log-in and detaching, each of which cancels the countdown with
 * removeCallbacks.
 */
package com.dorbeza.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.xx.R;

/**
 * The phone log-in form: a phone number, a "get code" button that asks the server to send an
 * SMS code (then counts down 60 seconds), the code, and the log-in button. The
 * {@link LoginStatusListener} hears 0 when the log-in request starts, 1 when it succeeded, 2 when
 * it failed and 3 when the user agreement link is tapped.
 */
public class LoginInputView extends LinearLayout implements View.OnClickListener {

    /** Told the progress of the log-in. */
    public interface LoginStatusListener {
        /**
         * notifyStatus only ever passes one of the STATUS_ constants below, so listeners can
         * switch on them.
         */
        void onStatusChanged(int status);
    }

    public static final int STATUS_LOGGING_IN = 0;
    public static final int STATUS_LOGGED_IN = 1;
    public static final int STATUS_FAILED = 2;
    public static final int STATUS_AGREEMENT = 3;

    /**
     * The starting value of mSecondsLeft: the label shows 60 at once, then 59 down to 1, and the
     * button comes back after about 60 one-second ticks.
     */
    private static final int COUNT_DOWN_SECONDS = 60;

    private EditText mPhoneEdit;
    private EditText mCodeEdit;
    private Button mGetCodeButton;
    private Button mLoginButton;
    private LoginStatusListener mListener;
    /**
     * Set to COUNT_DOWN_SECONDS by requestCode and lowered only by mCountDown.
     */
    private int mSecondsLeft;

    /**
     * Runs through View.postDelayed, so each tick is on the UI thread. Starting from 60, the first
     * tick shows 59 and re-posts itself; the sixtieth tick reaches 0, restores the plain label and
     * enables the button, and posts nothing more.
     */
    private final Runnable mCountDown = new Runnable() {
        @Override
        public void run() {
            mSecondsLeft--;
            if (mSecondsLeft <= 0) {
                mGetCodeButton.setEnabled(true);
                mGetCodeButton.setText(R.string.x_login_get_code);
            } else {
                mGetCodeButton.setText(getContext().getString(R.string.x_login_get_code_again, mSecondsLeft));
                postDelayed(this, 1000);
            }
        }
    };

    public LoginInputView(Context context) {
        super(context);
        init(context);
    }

    public LoginInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * inflate with attachToRoot true makes the layout's views children of this LinearLayout, so
     * the findViewById calls below work only after it. All three clickable views share this object
     * as their listener.
     */
    private void init(Context context) {
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.x_login_input_view, this, true);
        mPhoneEdit = (EditText) findViewById(R.id.x_login_phone);
        mCodeEdit = (EditText) findViewById(R.id.et_confirm_code);
        mGetCodeButton = (Button) findViewById(R.id.x_login_get_code);
        mLoginButton = (Button) findViewById(R.id.x_login_button);
        TextView agreement = (TextView) findViewById(R.id.x_login_agreement);
        mGetCodeButton.setOnClickListener(this);
        mLoginButton.setOnClickListener(this);
        agreement.setOnClickListener(this);
    }

    public void setLoginButtonText(int resId) {
        mLoginButton.setText(resId);
    }

    public void setOnStatusChangedListener(LoginStatusListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        // A tap on any other id is ignored.
        int id = v.getId();
        if (id == R.id.x_login_get_code) {
            requestCode();
        } else if (id == R.id.x_login_button) {
            login();
        } else if (id == R.id.x_login_agreement) {
            notifyStatus(STATUS_AGREEMENT);
        }
    }

    /**
     * Trimmed so that spaces around the number do not fail the 11-digit check.
     */
    private String getPhone() {
        return mPhoneEdit.getText().toString().trim();
    }

    /**
     * Passes only exactly 11 characters that are all digits, so "1380013800" (10 digits) or
     * "138-0013-800" shows the toast and returns false. Callers then simply return.
     */
    private boolean checkPhone(String phone) {
        if (phone.length() != 11 || !phone.matches("\\d+")) {
            ViewUtils.showToast(getContext().getString(R.string.x_login_phone_invalid), Toast.LENGTH_SHORT);
            return false;
        }
        return true;
    }

    private void requestCode() {
        String phone = getPhone();
        if (!checkPhone(phone)) {
            return;
        }
        // The button is disabled and the countdown started before the request, so a second tap
        // cannot send again while the first is pending. The label shows 60 at once because the
        // first tick comes one second later.
        mGetCodeButton.setEnabled(false);
        mSecondsLeft = COUNT_DOWN_SECONDS;
        mGetCodeButton.setText(getContext().getString(R.string.x_login_get_code_again, mSecondsLeft));
        postDelayed(mCountDown, 1000);
        CardSessionManager.sendVerifyMessage(phone, new CardDataManager.DataResultListener() {
            @Override
            public void onFinish(final boolean ret, Object... params) {
                // The result is handed to the handler thread before the button and toast are
                // touched.
                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret) {
                            ViewUtils.showToast(getContext().getString(R.string.x_login_code_sent), Toast.LENGTH_SHORT);
                        } else {
                            // A failed send lets the user ask again at once.
                            removeCallbacks(mCountDown);
                            mGetCodeButton.setEnabled(true);
                            mGetCodeButton.setText(R.string.x_login_get_code);
                            ViewUtils.showToast(getContext().getString(R.string.x_login_code_failed), Toast.LENGTH_SHORT);
                        }
                    }
                });
            }
        });
    }

    /**
     * The phone is checked before the code, so a bad number shows only the phone toast. The log-in
     * button stays disabled until the result arrives and is re-enabled for success and failure
     * alike.
     */
    private void login() {
        String phone = getPhone();
        if (!checkPhone(phone)) {
            return;
        }
        String code = mCodeEdit.getText().toString().trim();
        if (code.length() == 0) {
            ViewUtils.showToast(getContext().getString(R.string.x_login_code_empty), Toast.LENGTH_SHORT);
            return;
        }
        mLoginButton.setEnabled(false);
        // Listeners hear LOGGING_IN before the request is sent, and later LOGGED_IN or FAILED from
        // the callback.
        notifyStatus(STATUS_LOGGING_IN);
        CardSessionManager.login(phone, code, new CardDataManager.DataResultListener() {
            @Override
            public void onFinish(final boolean ret, final Object... params) {
                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        mLoginButton.setEnabled(true);
                        if (ret) {
                            // Stops a countdown still running from requestCode, so it no longer
                            // changes the button after log-in.
                            removeCallbacks(mCountDown);
                            notifyStatus(STATUS_LOGGED_IN);
                        } else {
                            // The server's text is used only when the first param is a non-empty
                            // String. With no params, a null first param or "", the generic
                            // failure text is shown.
                            String msg = params != null && params.length > 0 && params[0] instanceof String
                                    && ((String) params[0]).length() > 0
                                    ? (String) params[0] : getContext().getString(R.string.x_login_failed);
                            ViewUtils.showToast(msg, Toast.LENGTH_SHORT);
                            notifyStatus(STATUS_FAILED);
                        }
                    }
                });
            }
        });
    }

    /**
     * With no listener set, the status is silently dropped.
     */
    private void notifyStatus(int status) {
        if (mListener != null) {
            mListener.onStatusChanged(status);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes any pending countdown tick, so mCountDown does not keep re-posting itself once
        // the view has left the window.
        removeCallbacks(mCountDown);
        super.onDetachedFromWindow();
    }
}
