/*
 * Edits a short signature and returns it to the caller. The old value arrives as the "sign_old"
 * extra and is prefilled with the cursor at its end, and a reminder counts down from 20 as the
 * user types. The title bar's right action returns the trimmed text as "key_signature" with
 * RESULT_OK, or shows a toast and stays open when the text is blank.
 */
package com.dorbeza.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorbeza.base.BaseActivity;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.SysUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.xx.R;

public class SignatureActivity extends BaseActivity {

    /**
     * Budget shown in the reminder: the count is 20 minus the current length.
     */
    private static final int EDIT_MAX_LENGTH = 20;

    private EditText editText;
    private TextView tvReminder;

    private String oldSign;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);

        setTitle(getString(R.string.signature_title), true);
        setRight(getString(R.string.signature_right_text));

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            oldSign = bundle.getString("sign_old");
        }

        initUI();
    }

    private void initUI(){

        editText = (EditText) ViewUtils.find(this, R.id.signature_edit_tv);
        tvReminder = (TextView) ViewUtils.find(this, R.id.edit_remain_reminder);

        if (oldSign != null && oldSign.length() > 0) {
            editText.setText(oldSign);
            editText.setSelection(oldSign.length());
        }

        // The first count uses the untrimmed old value, while later updates use trimmed text. For
        // example, an old value "abc" shows 17.
        int oldLength = oldSign == null ? 0 : oldSign.length();
        tvReminder.setText(String.format(getString(R.string.signature_remain_reminder), EDIT_MAX_LENGTH - oldLength));

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The text is trimmed, so spaces at either end do not count. For example, "ab  "
                // leaves 18.
                String sign = editText.getText().toString().trim();
                tvReminder.setText(String.format(getString(R.string.signature_remain_reminder), EDIT_MAX_LENGTH - sign.length()));
            }
        });

        // The edit box is at least a third of SysUtils.HEIGHT tall.
        int height = SysUtils.HEIGHT / 3;
        editText.setMinHeight(height);
    }

    protected boolean onRightClick(View view) {

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        String sign = editText.getText().toString().trim();
        // Blank or whitespace-only text is rejected. The screen stays open and no result is set.
        if (LangUtils.isEmpty(sign)) {
            //提示，不能为空
            ViewUtils.showToast("签名不能为空~", Toast.LENGTH_SHORT);


        }else{
            bundle.putString("key_signature",sign);
            intent.putExtras(bundle);
            setResult(Activity.RESULT_OK, intent);

            finish();
        }

        // Returns true on both the rejected and the accepted path.
        return true;
    }

    @Override
    public void onClick(View v) {
        // mRightText and mRightBtn come from BaseActivity, and both lead to onRightClick.
        if (v == mRightText || v == mRightBtn) {
            onRightClick(v);

        }
    }
}
