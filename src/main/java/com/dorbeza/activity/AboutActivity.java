/*
 * Shows the about screen, titled from the about-setting string, and fills the version label with
 * the app version name prefixed by "v", e.g. "v1.2" for a version name of "1.2".
 */
package com.dorbeza.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.dorbeza.base.BaseActivity;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.SysUtils;
import com.dorbeza.xx.R;

public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		setTitle(getString(R.string.setting_about), true);

		TextView tv = (TextView) findViewById(R.id.about_version_tv);
		final String versionText = LangUtils.format("v%s", SysUtils.APP_VERSION_NAME);
		tv.setText(versionText);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
