/*
 * Shows the coupon rules layout under the coupon-help title; CouponsActivity opens it from its
 * rules footer.
 */
package com.dorbeza.activity;

import android.os.Bundle;

import com.dorbeza.base.BaseActivity;
import com.dorbeza.xx.R;

public class CouponsRulesActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.coupon_help));
		setLeft("");
		setContentView(R.layout.activity_coupons_rules);
	}
}
