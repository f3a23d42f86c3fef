/*
 * Shows the coupon usage rules screen: a static layout under the coupon help title, with an
 * empty-text left button.
 */
package com.dorbeza.card;

import android.os.Bundle;

import com.dorbeza.base.BaseActivity;
import com.dorbeza.xx.R;

/**
 * 使用规则Activity
 * 
 */
public class CouponsRulesActivity extends BaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.coupon_help));
        setLeft("");
		setContentView(R.layout.activity_coupons_rules);
	}
}
