/*
 * City selection screen built from a CityChooseViewItem filled with price items from
 * CardCityPriceManager. The special-card list is used when the intent flag for special merchants
 * is set, the normal list otherwise. The confirm button returns the selected city under
 * "default_city_name" with RESULT_OK.
 */
package com.dorbeza.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dorbeza.base.BaseActivity;
import com.dorbeza.manager.CardCityPriceManager;
import com.dorbeza.view.CityChooseViewItem;
import com.dorbeza.xx.R;

public class ComboActivity extends BaseActivity {
	private CityChooseViewItem item;
	private boolean isFromSpecialMerchant = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// A missing extra reads as false, so the normal city price list is used.
			isFromSpecialMerchant = bundle.getBoolean("jump_to_classlist_from_special_card");
		}

		item = new CityChooseViewItem(this);
		if (isFromSpecialMerchant) {
			item.setData(CardCityPriceManager.getInstance().getCityPriceSpecialItems());
		} else {
			item.setData(CardCityPriceManager.getInstance().getCityPriceItems());
		}


		// The default city is null when the intent has no extras.
		String defaultCity = bundle != null ? bundle.getString("default_city_name") : null;
		item.setDefaultCity(defaultCity);
		// The view is filled with data and its default city before it becomes the content view.
		setContentView(item);
		setTitle(getString(R.string.city_chose_title), true);
		setRight(R.string.yes);
	}

	protected boolean onRightClick(View view) {
		String chooseCity = item.getSelectCity();
		Intent intent = new Intent();
		intent.putExtra("default_city_name", chooseCity);
		setResult(Activity.RESULT_OK, intent);
		finish();
		return true;
	}
	@Override
	public void onClick(View v) {
		// Only the right-hand confirm text or button is handled here; it finishes the activity
		// with the chosen city.
		if((v == mRightText) || (v == mRightBtn)){
			onRightClick(v);
		}
	}
}
