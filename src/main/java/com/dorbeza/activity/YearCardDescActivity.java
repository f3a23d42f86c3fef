/*
 * Shows two texts passed in the intent extras: the year card's usage description and its exchange
 * steps, each in its own TextView. The texts are set once in onCreate. A missing extra, or no
 * extras at all, leaves that view empty rather than failing.
 */
package com.dorbeza.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.dorbeza.base.BaseActivity;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.xx.R;

/**
 * 年卡说明页面：显示年卡的使用说明（extra "jump_to_year_card_desc_activity_desc"）和
 * 兑换流程（extra "jump_to_year_card_desc_activity_exchange"）。
 */
public class YearCardDescActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_year_card_desc);
        setTitle(getString(R.string.activity_year_card_desc_title), true);

        String desc = null;
        String exchange = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            desc = extras.getString("jump_to_year_card_desc_activity_desc");
            exchange = extras.getString("jump_to_year_card_desc_activity_exchange");
        }
        TextView tvDesc = ViewUtils.find(this, R.id.tv_year_card_desc);
        TextView tvExchange = ViewUtils.find(this, R.id.tv_year_card_exchange);
        // Null values are replaced by "" before display.
        tvDesc.setText(desc != null ? desc : "");
        tvExchange.setText(exchange != null ? exchange : "");
    }
}
