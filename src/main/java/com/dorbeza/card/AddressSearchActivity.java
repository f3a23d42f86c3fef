/*
 * Lets the user type a place keyword, runs an asynchronous AMap POI search limited to one city,
 * and hands the picked place back to the caller. Each text change calls doSearchQuery, which
 * replaces the shared query field, and onPoiSearched keeps only replies whose query equals that
 * latest query, so answers to earlier keystrokes are dropped. Accepted results refill sugList,
 * which the adapter displays. Tapping a row packs its title, snippet and coordinates into a result
 * Intent with code 9 and finishes the activity.
 */
package com.dorbeza.card;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.SuggestionCity;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.dorbeza.adapter.AddressSearchAdapter;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.manager.CardLocationManager;
import com.dorbeza.utils.IOUtils;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.List;

public class AddressSearchActivity extends BaseActivity implements
		PoiSearch.OnPoiSearchListener, View.OnClickListener {

	private EditText keyWorldsView = null;
	private ArrayList<PoiItem> sugList = null;
	private ListView mAddressList = null;
	private AddressSearchAdapter poiAdapter = null;
	private ImageView leftBtn;
	/**
	 * Value of the "key_address_update" extra; it is sent back unchanged and compared with
	 * "list_item" to decide whether a list position is also returned.
	 */
	private String keyAddress;
	private PoiResult poiResult; // poi返回的结果
	private PoiSearch.Query query;// Poi查询条件类
	private PoiSearch poiSearch;// POI搜索

	@SuppressLint("ResourceAsColor")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address_suggestions);
		setStatusBarBgColor(R.color.papaya_primary_color);
		initView();

	}

	private void initView() {
		keyWorldsView = (EditText) findViewById(R.id.poi_search_tv);
		mAddressList = (ListView) findViewById(R.id.area_name_list);
		leftBtn = (ImageView) findViewById(R.id.address_left_btn);
		leftBtn.setOnClickListener(this);
		sugList = new ArrayList<PoiItem>();
		poiAdapter = new AddressSearchAdapter(this, sugList);
		mAddressList.setAdapter(poiAdapter);
		mAddressList.setOnItemClickListener(new ItemClickListener());

		keyWorldsView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				LogUtils.d("#### onTextChanged" + s);
				// A non-empty text starts a new search; an empty text sets query to null, so a
				// reply still in flight no longer equals it and cannot refill the list that was
				// just cleared.
				if (s != null && s.length() > 0) {
					poiAdapter.setSearchStr(s.toString());
					doSearchQuery(s.toString());
				} else {
					query = null;
					sugList.clear();
					poiAdapter.setList(sugList);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		keyAddress = this.getIntent().getExtras()
				.getString("key_address_update");
		String name = this.getIntent().getExtras()
				.getString("data_address_name_update");
		if (LangUtils.isNotEmpty(name)) {
			// The watcher is already attached, so this setText fires onTextChanged and starts a
			// search for the prefilled name straight away.
			keyWorldsView.setText(name);
			// 将光标移动到文字末尾
			int pos = keyWorldsView.getText().length();
			keyWorldsView.setSelection(pos);
		}
	}

	protected void doSearchQuery(String keyWord) {
		// The search city is the located city name when there is one; otherwise it falls back to
		// the "selected_city_name_by_user" preference.
		query = new PoiSearch.Query(keyWord, "",
				LangUtils.isEmpty(CardLocationManager.getInstance()
						.getCityName()) ? IOUtils
						.getPreferenceValue("selected_city_name_by_user")
						: CardLocationManager.getInstance().getCityName());// 第一个参数表示搜索字符串，第二个参数表示poi搜索类型，第三个参数表示poi搜索区域（空字符串代表全国）
		query.setPageSize(50);// 设置每页最多返回多少条poiitem
		query.setPageNum(0);// 设置查第一页

		poiSearch = new PoiSearch(this, query);
		poiSearch.setOnPoiSearchListener(this);
		poiSearch.searchPOIAsyn();
	}

	@Override
	public void onPoiItemDetailSearched(PoiItemDetail detail, int rCode) {
	}

	@Override
	public void onPoiSearched(PoiResult result, int rCode) {
		// Only result code 0 is handled; any other code leaves the current list as it is.
		if (rCode == 0) {
			if (result != null && result.getQuery() != null) {// 搜索poi的结果
				// Comparing with the latest query makes a slow reply for an older keyword, such as
				// "ca" arriving after "cafe", get ignored.
				if (result.getQuery().equals(query)) {// 是否是同一条
					poiResult = result;
					if(!sugList.isEmpty()){
						sugList.clear();
					}
					sugList.addAll(poiResult.getPois());
					List<SuggestionCity> suggestionCities = poiResult
							.getSearchSuggestionCitys();// 当搜索不到poiitem数据时，会返回含有搜索关键字的城市信息

					// 更新地址搜索结果列表
					poiAdapter.setList(sugList);
					if (suggestionCities != null
							&& suggestionCities.size() > 0) {// 判断有没有在其他城市找到该关键字的poi信息
						showSuggestCity(suggestionCities);
					}

				}
			}
		}
	}

	private void showSuggestCity(List<SuggestionCity> suggestionCities) {
	}



	/**
	 * Builds the result from the tapped adapter item, with latitude and longitude passed as
	 * strings rather than numbers.
	 */
	private class ItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			Intent intent = new Intent();

			intent.putExtra("data_address_name_update",
					poiAdapter.getItem(position).getTitle());
			intent.putExtra("data_address_address_update",
					poiAdapter.getItem(position).getSnippet());
			intent.putExtra("data_address_latitude_update", String
					.valueOf(poiAdapter.getItem(position).getLatLonPoint()
							.getLatitude()));
			intent.putExtra("data_address_longitude_update", String
					.valueOf(poiAdapter.getItem(position).getLatLonPoint()
							.getLongitude()));

			// The list position is read from the launching Intent and passed back only when the
			// caller opened this screen with the "list_item" key.
			if ("list_item".equals(keyAddress)) {
				// 仅仅列表点击的时候需要
				intent.putExtra(
						"key_address_update_list_position",
						getIntent()
								.getExtras()
								.getInt("key_address_update_list_position"));

			}
			intent.putExtra("key_address_update", keyAddress);
			// The caller gets result code 9 together with these extras.
			setResult(9, intent);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == leftBtn) {
			finish();
		}
	}

	@Override
	protected boolean setTitleBarInvalid() {
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
