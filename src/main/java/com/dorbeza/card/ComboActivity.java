/*
 * Lets the user choose a city from CardCityPriceManager's city price items, shown in a
 * CityChooseViewItem built in code. The "default_city_name" extra preselects a city. The right
 * title button returns the chosen city under that same key with RESULT_OK.
 */
package com.dorbeza.card;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dorbeza.base.BaseActivity;
import com.dorbeza.manager.CardCityPriceManager;
import com.dorbeza.view.CityChooseViewItem;
import com.dorbeza.xx.R;

public class ComboActivity extends BaseActivity{
	private CityChooseViewItem item;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		setLeft("");
        setRight(R.string.yes);
        setTitle(R.string.city_chose_title);
        
        item = new CityChooseViewItem(this);
        item.setData(CardCityPriceManager.getInstance().getCityPriceItems());
        // getExtras() is used without a null check, so the activity must be started with extras.
        String defaultCity =  getIntent().getExtras().getString("default_city_name");
        item.setDefaultCity(defaultCity);
        
        setContentView(item);
	}
	
	@Override
	protected boolean onRightClick(View view) {
	    String chooseCity = item.getSelectCity();
	    
	    Intent intent = new Intent();
	    intent.putExtra("default_city_name", chooseCity);
	    setResult(RESULT_OK, intent);
	    
		finish();
	    return true;
	}
	
}
