package com.dorbeza.activity.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dorbeza.base.BaseActivity;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.xx.R;

/**
 * Writes a reply to a circle post. The text goes back to the caller (circle.CircleActivity) as
 * the extra "user_comment" with RESULT_OK, and the caller posts it; leaving without sending
 * returns RESULT_CANCELED.
 */
public class UserCommentActivity extends BaseActivity {

    /**
     * Replies are cut at this length, as the circle screen warns.
     */
    private static final int MAX_COMMENT_LENGTH = 500;

    private EditText etComment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_comment);
        setTitle(getString(R.string.user_comment_title), true);
        setRight(getString(R.string.user_comment_send));

        etComment = ViewUtils.find(this, R.id.et_user_comment);
        etComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > MAX_COMMENT_LENGTH) {
                    s.delete(MAX_COMMENT_LENGTH, s.length());
                    ViewUtils.showToast(getString(R.string.comments_500_beyond_warning), Toast.LENGTH_SHORT);
                }
            }
        });
        etComment.requestFocus();
    }

    @Override
    protected boolean onRightClick(View v) {
        String comment = etComment.getText().toString().trim();
        // An empty reply is not sent; the screen stays open.
        if (LangUtils.isEmpty(comment)) {
            ViewUtils.showToast(getString(R.string.user_comment_empty_tip), Toast.LENGTH_SHORT);
            return true;
        }
        Intent data = new Intent();
        data.putExtra("user_comment", comment);
        setResult(Activity.RESULT_OK, data);
        finish();
        return true;
    }
}
