/*
 * Shows the about screen and fills its version label with this app's version name from the package
 * manager, prefixed with a v.
 */
package com.dorbeza.card;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.dorbeza.base.BaseActivity;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.xx.R;

public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		setLeft("");
		setTitle(R.string.setting_about);
		
		TextView tv = (TextView)findViewById(R.id.about_version_tv);
		PackageManager packageManager = this.getPackageManager();
		PackageInfo packInfo;
		// If the package lookup throws, versionName stays null and the formatting call below
		// receives null.
		String versionName = null;
		try {
			packInfo = packageManager.getPackageInfo(getPackageName(), 0);
			 versionName = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String versionText = LangUtils.format("v%s", versionName);
		tv.setText(versionText);
	}
	@Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
