/*
 * Builds the online help screen: a title, a phone line with its tail coloured, and five tappable
 * rows. Tapping the Q&A, coupon or circle row opens CustomQuestionsDetailsActivity with an integer
 * position extra (0, 1 or 3) that picks its content there. The rules row opens a web page only
 * when the session reports online, and shows a toast otherwise. The call row asks for confirmation
 * in a CustomDialog before handing the official number to the dialer. initQuestionViews must run
 * after setContentView, because it looks its views up in the inflated layout.
 */
package com.dorbeza.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorbeza.base.BaseActivity;
import com.dorbeza.dialog.CustomDialog;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.xx.R;

public class CustomQuestionsActivity extends BaseActivity {

    private LinearLayout mQALayout;
    private LinearLayout mCouponLayout;
    private LinearLayout mRulesLayout;
    private LinearLayout mCallLayout;
    private LinearLayout mCircleLayout;
    private TextView mPhoneNumTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_questions);
        initQuestionViews();
    }

    private void initQuestionViews() {
        setTitle(getString(R.string.online_help_tip), true);
        mQALayout = (LinearLayout) ViewUtils.find(this, R.id.q_a_layout);
        mCouponLayout = (LinearLayout) ViewUtils.find(this, R.id.coupon_layout);
        mRulesLayout = (LinearLayout) ViewUtils.find(this, R.id.rules_layout);
        mCallLayout = (LinearLayout) ViewUtils.find(this, R.id.call_layout);
        mPhoneNumTextView = (TextView) ViewUtils.find(this, R.id.online_help_phone);
        mCircleLayout = (LinearLayout) ViewUtils.find(this, R.id.circle_layout);

        // The colour span runs from index 7 to the end of this resource string, so the string must
        // have at least 7 characters or setSpan throws; for example, a 20-character string gets
        // its last 13 characters coloured.
        final String phone = getString(R.string.customer_question_call_service);
        ForegroundColorSpan span = new ForegroundColorSpan(getResources().getColor(R.color.papaya_primary_color));
        SpannableString spanStr = new SpannableString(phone);
        // highlight the text after the fixed-length label prefix
        spanStr.setSpan(span, 7, phone.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mPhoneNumTextView.setText(spanStr);

        // All five rows report to this activity's onClick, which tells them apart by comparing the
        // view reference with each field.
        mQALayout.setOnClickListener(this);
        mCouponLayout.setOnClickListener(this);
        mRulesLayout.setOnClickListener(this);
        mCallLayout.setOnClickListener(this);
        mCircleLayout.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {

        // One Intent is built on every tap but is started only in the three branches that open the
        // details screen, each under the same extra key with a different position.
        Intent intent = new Intent(this, CustomQuestionsDetailsActivity.class);

        if (v == mQALayout) {
            intent.putExtra("activity_questions_chose_pos", 0);
            startActivity(intent);
        } else if (v == mCouponLayout) {
            intent.putExtra("activity_questions_chose_pos", 1);
            startActivity(intent);
        } else if (v == mRulesLayout) {
            // With no network the web page is not opened, and a toast is shown in its place.
            if (CardSessionManager.getSessionManager().isOnLine()) {
                JumpCenter.JumpWebActivity(this, "https://m.fitness-app.example/user-agreement");
            } else {
                ViewUtils.showToast(getString(R.string.no_network_warn), 0);
            }
        } else if (v == mCallLayout) {
            showCallDialog();
        } else if (v == mCircleLayout) {
            intent.putExtra("activity_questions_chose_pos", 3);
            startActivity(intent);
        }

    }

    // pop dialog to get users confirm to make a call
    private void showCallDialog() {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle("");
        builder.setMessage(getString(R.string.dlg_call_confirm));
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.city_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // ACTION_DIAL only opens the dialer with the number from the tel: URI filled in;
                // the user still has to press call there.
                Intent intent = new Intent(Intent.ACTION_DIAL,
                        Uri.parse("tel:" + getResources().getString(R.string.official_phone_number)));

                // NEW_TASK starts the dialer in a task of its own rather than on top of this
                // activity's task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

            }
        });
        builder.setNegativeButton(getString(R.string.city_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling only closes the dialog; no dial Intent is sent on this path.
                dialog.cancel();
            }
        });
        builder.show();
    }

}
