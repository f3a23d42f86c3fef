/*
 * City picker that lists the cities the service supports, marks the current choice and shows the
 * city found by device location. The starting city comes from the PageParam's currentSelectedCity,
 * then the "select_city" extra, then the default_city resource. Tapping a row or pressing back
 * returns the chosen city under "select_city" with RESULT_OK. onPause also saves it to
 * preferences. The list is fetched through CardDataManager, and location updates stop in
 * onDestroy.
 */
package com.dorbeza.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorbeza.adapter.SupportCityAdapter;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.base.inject.From;
import com.dorbeza.base.inject.InjectUtils;
import com.dorbeza.base.model.BasePageParam;
import com.dorbeza.base.model.bean.XLocation;
import com.dorbeza.base.utils.XLocationHelper;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.utils.IOUtils;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.xx.R;

import java.util.List;

public class ChooseCityActivity extends BaseActivity {
	public static class ParamInAct extends BasePageParam {
		public String currentSelectedCity;
	}

	@From(R.id.lv_support_city)
	private ListView lvSupportCity;
	@From(R.id.tv_location_city)
	private TextView tvLocationCity;
	@From(R.id.tv_no_location)
	private TextView tvNoLocation;

	private SupportCityAdapter mAdapter;
	/**
	 * Holds the current choice; it is returned to the caller and saved in onPause.
	 */
	private String mCurrentSelectedCity = null;
	private ParamInAct paramInAct;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_city);
		setTitle(getString(R.string.select_city), true);

		InjectUtils.autoInject(this);

		if (getIntent() != null) {
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				mCurrentSelectedCity = bundle.getString("select_city");
				if (bundle.getSerializable("PageParam") != null) {
					paramInAct = (ParamInAct) bundle
							.getSerializable("PageParam");
					// A non-empty city in the page param overrides the plain "select_city" extra.
					if (!LangUtils.isEmpty(paramInAct.currentSelectedCity)) {
						mCurrentSelectedCity = paramInAct.currentSelectedCity;
					}
				}
			}
		}

		if (LangUtils.isEmpty(mCurrentSelectedCity)) {
			mCurrentSelectedCity = getString(R.string.default_city);
		}
		mAdapter = new SupportCityAdapter(this, mCurrentSelectedCity);
		lvSupportCity.setAdapter(mAdapter);
		lvSupportCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// The tapped city becomes the result right away, and the screen closes without a
				// confirmation step.
				mCurrentSelectedCity = mAdapter.getItem(position);
				mAdapter.setSelectedCity(mCurrentSelectedCity);
				Intent intent = new Intent();
				intent.putExtra("select_city", mCurrentSelectedCity);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		refreshLocation();

		fetchSupportCityList();
	}

	private void refreshLocation() {
		// The listener ignores fixes that arrive after the activity has started finishing, so no
		// views are updated while it closes.
		XLocationHelper.getInstance().setLocationListener(
				new XLocationHelper.XLocationListener() {
					@Override
					public void onLocationReceived(XLocation location) {
						if (!isFinishing()) {
							refreshLocationCity(location);
						}
					}
				});
		XLocationHelper.getInstance().startLocation();
	}

	private void refreshLocationCity(XLocation location) {
		// A null location or an empty city name is shown as a failure, both in the label and in a
		// long toast.
		if (location == null || LangUtils.isEmpty(location.cityName)) {
			tvLocationCity.setText("定位失败");
			ViewUtils.showToast("城市定位失败", Toast.LENGTH_LONG);
		} else {
			tvLocationCity.setText(location.cityName);
		}
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		// Back also returns RESULT_OK with the current city, even when it did not change, so
		// callers always get a value.
		intent.putExtra("select_city", mCurrentSelectedCity);
		setResult(RESULT_OK, intent);
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Runs on every pause, so the last choice is kept even if the activity is not finished
		// through a row tap.
		IOUtils.savePreferenceValue("selected_city_name_by_user",
				mCurrentSelectedCity);
	}

	private void fetchSupportCityList() {
		showLoadingDialog();
		CardDataManager
				.fetchSupportCityList(new CardDataManager.DataResultListener() {
					@Override
					public void onFinish(boolean ret, Object... params) {
						// The adapter list changes only when the call succeeds and returns at
						// least one parameter; otherwise it keeps its initial contents.
						if (ret && params != null && params.length >= 1) {
							final List<String> supportCityList = (List<String>) params[0];
							ViewUtils.post(new Runnable() {
								@Override
								public void run() {
									mAdapter.setList(supportCityList);
								}
							});
						}
						// The loading dialog is dismissed whether the fetch succeeded or failed.
						ViewUtils.post(new Runnable() {
							@Override
							public void run() {
								dismissLoadingDialog();
							}
						});
					}
				});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		XLocationHelper.getInstance().stopLocation();
	}
}
