package com.dorbeza.activity;

import android.os.Bundle;
import android.widget.Toast;

import com.dorbeza.base.BaseActivity;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.xx.R;

/**
 * Shares to Weibo what utils.ShareHelper hands over (extras "weibo_share_msg_key",
 * "weibo_share_url_key" and optionally "weibo_share_bmp_key", a local picture) and reports the
 * outcome. The Weibo SDK of this build cannot share, so every share ends cancelled: the user is
 * told and the screen closes.
 */
public class ShareResponseActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            LogUtils.d("weibo share msg=%s; url=%s; bmp=%s", bundle.getString("weibo_share_msg_key"),
                    bundle.getString("weibo_share_url_key"), bundle.getString("weibo_share_bmp_key"));
        }

        ViewUtils.showToast(getString(R.string.send_canceled), Toast.LENGTH_SHORT);
        finish();
    }
}
