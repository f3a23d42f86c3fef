/*
 * Checks the trimmed feedback text and uses a flag to block a second submission. It then posts the
 * content and contact with UrlRequest and handles both delegate callbacks on the handler thread.
 * On success it shows a toast and closes; on failure it shows the server's message or a network
 * warning and stays open so the user can retry.
 */
package com.dorbeza.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dorbeza.base.BaseActivity;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

/**
 * 意见反馈页面：填写反馈内容和（可选的）联系方式，提交到服务器（client/feedback），成功后关闭页面。
 */
public class FeedbackActivity extends BaseActivity {

    private static final String FEEDBACK_URL = "client/feedback";

    private EditText edtContent;
    private EditText edtContact;
    private Button btnSubmit;
    /**
     * Set just before the request starts and cleared in both callbacks, so a second tap while one
     * request is in flight sends no duplicate.
     */
    private boolean isSending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        setTitle(getString(R.string.activity_feedback_title), true);

        edtContent = ViewUtils.find(this, R.id.edt_feedback_content);
        edtContact = ViewUtils.find(this, R.id.edt_feedback_contact);
        btnSubmit = ViewUtils.find(this, R.id.btn_feedback_submit);
        btnSubmit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Clicks on any other view fall through to the base class.
        if (v == btnSubmit) {
            submit();
        } else {
            super.onClick(v);
        }
    }

    private void submit() {
        String content = edtContent.getText().toString().trim();
        // Whitespace-only input is empty after trim(), so nothing is sent and the user gets the
        // empty tip.
        if (LangUtils.isEmpty(content)) {
            ViewUtils.showToast(getString(R.string.activity_feedback_empty), Toast.LENGTH_SHORT);
            return;
        }
        // This comes after the empty check, so an empty submit still shows the tip while a request
        // is running.
        if (isSending) {
            return;
        }
        isSending = true;
        showLoadingDialog();
        UrlRequest r = new UrlRequest(FEEDBACK_URL);
        r.addPostParam("content", content);
        // The contact is optional; an empty field is sent as an empty string.
        r.addPostParam("contact", edtContact.getText().toString().trim());
        r.setDelegate(new UrlRequest.RequestDelegate() {
            @Override
            public void requestFinished(UrlRequest request) {
                // The dialog, toast and finish() are UI work, so the callback posts them through
                // runInHandlerThread rather than running them directly.
                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        isSending = false;
                        ViewUtils.showToast(getString(R.string.activity_feedback_succ), Toast.LENGTH_SHORT);
                        finish();
                    }
                });
            }

            @Override
            public void requestFailed(UrlRequest request, int statusCode, final String errorString) {
                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        isSending = false;
                        // A non-empty server error string is shown as it is; otherwise the generic
                        // no-network text appears.
                        ViewUtils.showToast(LangUtils.isNotEmpty(errorString) ? errorString
                                : getString(R.string.no_network_warn), Toast.LENGTH_SHORT);
                    }
                });
            }
        });
        r.start();
    }
}
