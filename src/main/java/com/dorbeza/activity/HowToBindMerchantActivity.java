/*
 * Shows a static screen explaining how to bind a merchant: it only sets the layout and the titled
 * header.
 */
package com.dorbeza.activity;

import android.os.Bundle;

import com.dorbeza.base.BaseActivity;
import com.dorbeza.xx.R;

public class HowToBindMerchantActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_how_to_bind_merchant);

		setTitle(getString(R.string.activity_how_to_bind_merchant_title), true);
	}

}
