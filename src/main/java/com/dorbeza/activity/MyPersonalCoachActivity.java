/*
 * Placeholder screen that only runs the base activity setup, with no layout.
 */
package com.dorbeza.activity;

import android.os.Bundle;

import com.dorbeza.base.BaseActivity;

public class MyPersonalCoachActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
