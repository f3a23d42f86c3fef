/*
 * Shows the shower purchase warning screen: a fixed layout under a title, with no behavior of its
 * own.
 */
package com.dorbeza.activity.shower;

import android.os.Bundle;

import com.dorbeza.base.BaseActivity;
import com.dorbeza.xx.R;

public class ShowerBuyWarnActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shower_buy_warn);

		setTitle(getString(R.string.shower_buy_title), true);
	}
}
