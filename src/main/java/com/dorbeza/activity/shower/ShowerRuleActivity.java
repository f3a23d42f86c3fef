/*
 * Shows the fixed shower rules screen: it loads the rules layout and sets its title with a back
 * button.
 */
package com.dorbeza.activity.shower;

import android.os.Bundle;

import com.dorbeza.base.BaseActivity;
import com.dorbeza.xx.R;

public class ShowerRuleActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shower_rule);
        setTitle(getString(R.string.shower_rule_title), true);
    }
}
