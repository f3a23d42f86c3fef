/*
 * Shows the help menu and routes each row tap. The question, coupon and account rows start
 * CustomQuestionsDetailsActivity with activity_questions_chose_pos set to 0, 1 or 2. The rules row
 * opens the user agreement in a web activity when the session is online and shows a no-network
 * toast otherwise. The call row asks for confirmation before opening the dialer. All five rows
 * share onClick, which tells them apart by view identity.
 */
package com.dorbeza.card;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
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

public class CustomQuestionsActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout mQALayout;
    private LinearLayout mCounponLayout;
    private LinearLayout mAccountLayout;
    private LinearLayout mRulesLayout;
    private LinearLayout mCallLayout;
    
    private TextView mPhoneNumTextView;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        initQuestionViews();
    }
    /**
     * The layout must be set before the lookups, since the finds need the inflated views; after
     * that, part of the service text is coloured and the five rows are wired to onClick.
     */
    private void initQuestionViews() {
    	setContentView(R.layout.activity_custom_questions);
    	setLeft("");
    	setTitle(getString(R.string.online_help_tip));
    	
        mQALayout = (LinearLayout) ViewUtils.find(this, R.id.q_a_layout);
        mCounponLayout = (LinearLayout) ViewUtils.find(this, R.id.counpon_layout);
        mAccountLayout = (LinearLayout) ViewUtils.find(this, R.id.account_layout);
        mRulesLayout = (LinearLayout) ViewUtils.find(this, R.id.rules_layout);
        mCallLayout = (LinearLayout) ViewUtils.find(this, R.id.call_layout);
        mPhoneNumTextView = (TextView) ViewUtils.find(this, R.id.online_help_phone);
        String phone = getString(R.string.customer_question_call_service);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.papaya_primary_color));
        SpannableString spanStr = new SpannableString(phone);
        // Colours from index 5 to the end of the string; the resource text must be at least five
        // characters long or setSpan throws.
        spanStr.setSpan(colorSpan, 5, phone.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mPhoneNumTextView.setText(spanStr);
        
        mQALayout.setOnClickListener(this);
        mCounponLayout.setOnClickListener(this);
        mAccountLayout.setOnClickListener(this);
        mRulesLayout.setOnClickListener(this);
        mCallLayout.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        // One intent is built up front, and only the three question rows start it.
        Intent intent = new Intent(CustomQuestionsActivity.this,CustomQuestionsDetailsActivity.class);
        if(v == mQALayout)
        {
            intent.putExtra("activity_questions_chose_pos",0);
            startActivity(intent);
        }
        else if(v == mCounponLayout)
        {
            intent.putExtra("activity_questions_chose_pos",1);
            startActivity(intent);
        }
        else if(v == mAccountLayout)
        {
            intent.putExtra("activity_questions_chose_pos",2);
            startActivity(intent);
        }
        else if(v == mRulesLayout)
        {
    		// The agreement page is opened only while the session reports online.
    		if (CardSessionManager.getSessionManager().isOnLine()) {
    			String url = "http://card.example/user-agreement";
    			JumpCenter.JumpWebActivity(this, url);
    		} else {
    			ViewUtils.showToast(getString(R.string.no_network_warn), 0);
    		}
        }
        else if(v == mCallLayout)
        {
        	showCallDialog();
        }
        
    }
    private void showCallDialog(){
		CustomDialog.Builder builder = new CustomDialog.Builder(CustomQuestionsActivity.this);
		builder.setTitle("");
		builder.setMessage(getString(R.string.dlg_call_confirm));
		builder.setCancelable(true);
		builder.setPositiveButton(getString(R.string.city_yes),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// ACTION_DIAL opens the dialer with the official number filled in and
						// leaves placing the call to the user.
						Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:" + 
																CustomQuestionsActivity.this.getResources()
																.getString(R.string.official_phone_number)));
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				});
		builder.setNegativeButton(getString(R.string.city_no),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Closes the dialog without dialing.
						dialog.cancel();
					}
				});
		builder.show();
	}
}
