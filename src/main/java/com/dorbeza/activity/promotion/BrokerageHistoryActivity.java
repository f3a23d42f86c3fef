/*
 * Shows a screen with the withdrawal-history layout and title, and requests no data of its own.
 */
package com.dorbeza.activity.promotion;

import android.os.Bundle;

import com.dorbeza.base.BaseActivity;
import com.dorbeza.xx.R;

public class BrokerageHistoryActivity extends BaseActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_brokerage_hostory);
		setTitle("提现记录", true);
	}
}
