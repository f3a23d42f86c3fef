/*
 * Shows the card's how-to-use screen, switching to another title and three other images when
 * launched with the jump_to_classlist_from_special_card flag set.
 */
package com.dorbeza.activity;

import android.os.Bundle;
import android.widget.ImageView;

import com.dorbeza.base.BaseActivity;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.xx.R;

/**
 * 如何使用 吆喝卡界面
 */
public class HowToUseXXCardActivity extends BaseActivity {

    private boolean isFromSpecialMerchant = false;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        Bundle b = getIntent().getExtras();
        // A launch without extras leaves the flag false and the default screen in place.
        if (b != null) {
            isFromSpecialMerchant = b.getBoolean("jump_to_classlist_from_special_card",false);
        }

		setContentView(R.layout.activity_how_to_use_xx_card);

        String title = getString(R.string.activity_how_to_use_xx_title);

        // The flag only changes which title string is used; the layout is the same in both cases.
        if(isFromSpecialMerchant){
            title = getString(R.string.o2_space_how_to_use_title);
        }

		setTitle(title,true);


        if(isFromSpecialMerchant) {

            // Looked up after setContentView because the views belong to that layout; each of the
            // three gets its replacement picture.
            ImageView myOrderImg = (ImageView) ViewUtils.find(this,R.id.my_order_img_o2_space);
            ImageView orderImg = (ImageView) ViewUtils.find(this,R.id.order_img_o2_space);
            ImageView leftDayImg = (ImageView) ViewUtils.find(this,R.id.left_day_img_o2_space);

            orderImg.setImageResource(R.drawable.yykj_using_pic1);
            myOrderImg.setImageResource(R.drawable.yykj_using_pic2);
            leftDayImg.setImageResource(R.drawable.yykj_using_pic3);


        }
	}
}
