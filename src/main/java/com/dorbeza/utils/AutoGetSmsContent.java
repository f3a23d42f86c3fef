package com.dorbeza.utils;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Watches the SMS inbox while the login screen is shown (the screen registers it on
 * content://sms) and, when a new message with a verification code arrives, fills the code into
 * the code field. Without permission to read SMS it does nothing.
 */
public class AutoGetSmsContent extends ContentObserver {

    private static final Uri SMS_INBOX = Uri.parse("content://sms/inbox");

    /** The first run of 4 to 6 digits standing alone, e.g. "验证码1234，5分钟内有效". */
    private static final Pattern CODE_PATTERN = Pattern.compile("(?<!\\d)(\\d{4,6})(?!\\d)");

    private final Activity mActivity;
    private final EditText mCodeText;

    public AutoGetSmsContent(Handler handler, Activity activity, EditText codeText) {
        super(handler);
        mActivity = activity;
        mCodeText = codeText;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        if (mActivity == null || mCodeText == null || mActivity.isFinishing()) {
            return;
        }
        String body = readNewestSms();
        final String code = extractCode(body);
        if (LangUtils.isEmpty(code)) {
            return;
        }
        ViewUtils.runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                mCodeText.setText(code);
                mCodeText.setSelection(code.length());
            }
        });
    }

    /** The body of the newest inbox message, or null when none can be read. */
    private String readNewestSms() {
        Cursor cursor = null;
        try {
            cursor = mActivity.getContentResolver().query(SMS_INBOX, new String[]{"body"}, null, null, "date desc");
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            // No permission to read SMS, or no SMS provider on this device.
            LogUtils.w("read sms failed: %s", e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /** The verification code in the message text, or null. */
    static String extractCode(String body) {
        if (LangUtils.isEmpty(body)) {
            return null;
        }
        Matcher m = CODE_PATTERN.matcher(body);
        return m.find() ? m.group(1) : null;
    }
}
