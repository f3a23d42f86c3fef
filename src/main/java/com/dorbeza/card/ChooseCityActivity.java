/*
 * Lets the user pick a city from the supported-city list and returns it to the caller under the
 * "select_city" extra. The starting city comes from the intent, falling back to the default_city
 * string, and is passed to the adapter as the selected one. The list is fetched asynchronously
 * after initUI has created the adapter. The left title button, the back key and a list tap each
 * set RESULT_OK with the current city before finishing.
 */
package com.dorbeza.card;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dorbeza.adapter.SupportCityAdapter;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.utils.IOUtils;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.xx.R;

import java.util.List;

public class ChooseCityActivity extends BaseActivity {

	private ListView lvSupportCity;

	private SupportCityAdapter mAdapter;

	/**
	 * Current city; after onCreate it is never empty, because an empty extra falls back to
	 * default_city.
	 */
	private String mCurrentSelectedCity = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_city);
        setLeft("");
        setTitle(R.string.select_city);
		
		if (getIntent() != null) {
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				mCurrentSelectedCity = bundle.getString("select_city");
				LogUtils.d(">>>>> choosecityActivity mCurrentSelectedCity=%s", mCurrentSelectedCity);
			}
		}

		if (LangUtils.isEmpty(mCurrentSelectedCity)) {
			mCurrentSelectedCity = getString(R.string.default_city);
		}
		
		initUI();
		
		// Must follow initUI, since the fetch callback fills mAdapter.
		fetchSupportCityList();

	}

	@Override
	protected boolean onLeftClick(View view) {
		Intent i = new Intent();
		i.putExtra("select_city", mCurrentSelectedCity);
		setResult(RESULT_OK, i);
		finish();
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key returns the current city with RESULT_OK instead of cancelling, so the
		// caller gets a city on this path too.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent i = new Intent();
			i.putExtra("select_city", mCurrentSelectedCity);
			setResult(RESULT_OK, i);
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Saves the current city under "selected_city_name_by_user" on every pause, including the one
	 * after finish, so the stored value matches the one returned.
	 */
	@Override
	public void onPause() {
		super.onPause();
		//记录手动选择的城市
		IOUtils.savePreferenceValue("selected_city_name_by_user", mCurrentSelectedCity);
	}

	private void initUI() {
		lvSupportCity = (ListView) findViewById(R.id.lv_support_city);
		mAdapter = new SupportCityAdapter(this, mCurrentSelectedCity);
		lvSupportCity.setAdapter(mAdapter);
		lvSupportCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Updates the adapter's highlight, then returns the tapped city immediately.
				mCurrentSelectedCity = mAdapter.getItem(position);
				mAdapter.setSelectedCity(mCurrentSelectedCity);
				Intent i = new Intent();
				i.putExtra("select_city", mCurrentSelectedCity);
				setResult(RESULT_OK, i);
				finish();
			}
		});
	}
	
	private void fetchSupportCityList(){
        showLoadingDialog();
        CardDataManager.fetchSupportCityList(new CardDataManager.DataResultListener() {
            
            @Override
            public void onFinish(boolean ret, Object... params) {
                // The list is replaced only on success with at least one param, while the loading
                // dialog is dismissed in every case; both run through ViewUtils.post.
                if(ret && params != null && params.length >= 1){
                    final List<String> supportCityList = (List<String>) params[0];
                    ViewUtils.post(new Runnable() {
						
						@Override
						public void run() {
							mAdapter.setList(supportCityList);
						}
					});
                }
                
                ViewUtils.post(new Runnable() {
					
					@Override
					public void run() {
						dismissLoadingDialog();
					}
				});
                
            }
        });
    }

}
