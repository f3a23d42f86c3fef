/*
 * Wallet screen that shows a message list, a balance field and an add button. The button starts
 * the invite-a-friend flow: users who are not logged in go to the phone login screen, and
 * logged-in users go to ShareActivity.
 */
package com.dorbeza.card;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dorbeza.base.BaseActivity;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.xx.R;

/**
 * 钱包界面
 */
public class BalanceActivity extends BaseActivity implements View.OnClickListener {

    // 消息列表
    private ListView msgListView;

    // 余额
    private TextView balanceDetail;


    // 余额操作按钮
    private Button balanceAddBtn;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Builds the layout and sets up the button; the balance field and message list are only
        // looked up here.
        initBalanceViews();

    }

    // 初始化钱包界面
    @SuppressLint("ResourceAsColor")
    private void initBalanceViews() {
        setLeft("");
        setTitle(getString(R.string.balance_title));
        setContentView(R.layout.activity_balance);
        msgListView = (ListView) ViewUtils.find(this, R.id.account_msg_list);
        // 账户金额
        balanceDetail = (TextView) ViewUtils.find(this, R.id.account_details_num);

        // 添加余额按钮
        balanceAddBtn = (Button) ViewUtils.find(this, R.id.account_add_btn);
        balanceAddBtn.setOnClickListener(this);

    }

    // 立即邀请好友
    private void doInviteMyFriend() {
        // 若没有登陆，则先进入登录界面
        if (!CardSessionManager.getSessionManager().isLogin()) {

            // 登录界面
            Intent i = new Intent(this, PhoneConfirmActivity.class);
            startActivity(i);
        } else {
            JumpCenter.Jump2Activity(this, ShareActivity.class, -1, null);
        }
    }

    @Override
    public void onClick(View v) {
        // 添加余额
        if (v == balanceAddBtn) {
            // The add-balance button leads to inviting a friend rather than to a top-up page.
            doInviteMyFriend();
        }
    }
}
