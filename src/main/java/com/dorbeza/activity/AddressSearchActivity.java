/*
 * Lets the user search places by keyword as they type and hands the chosen place back to the
 * caller. Each text change starts an asynchronous AMap POI search limited to the current city.
 * onPoiSearched accepts only the response whose query is the one most recently issued, and refills
 * the shared sugList that backs the adapter. Tapping a row packs its title, snippet and
 * coordinates into a result intent with code 9 and closes the screen. That intent also carries the
 * key_address_update value received at launch.
 */
package com.dorbeza.activity;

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
import com.dorbeza.base.model.BasePageParam;
import com.dorbeza.manager.CardLocationManager;
import com.dorbeza.utils.IOUtils;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.List;

public class AddressSearchActivity extends BaseActivity implements com.amap.api.services.poisearch.PoiSearch.OnPoiSearchListener {

    private EditText keyWorldsView = null;
    private ArrayList<PoiItem> sugList = null;
    private ListView mAddressList = null;
    private AddressSearchAdapter poiAdapter = null;

    private PoiResult poiResult;

    /**
     * The query of the latest search. onPoiSearched compares each response against it, and it is
     * set to null when the box is cleared.
     */
    private PoiSearch.Query query;

    private PoiSearch poiSearch;

    private ImageView leftBtn;

    Param param;

    @Override
    @SuppressLint("ResourceAsColor")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_suggestions);
        initView();
    }

    private void initView() {
        keyWorldsView = (EditText) findViewById(R.id.poi_search_tv);
        mAddressList = (ListView) findViewById(R.id.area_name_list);
        leftBtn = (ImageView) findViewById(R.id.address_left_btn);
        leftBtn.setOnClickListener(this);
        sugList = new ArrayList<>();
        // The adapter displays this same sugList instance, so it is cleared and refilled in place
        // rather than replaced.
        poiAdapter = new AddressSearchAdapter(AddressSearchActivity.this, sugList);
        mAddressList.setAdapter(poiAdapter);

        mAddressList.setOnItemClickListener(new ItemClickListener());

        keyWorldsView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                LogUtils.d("#### onTextChanged" + cs);
                if (cs != null && cs.length() > 0) {
                    poiAdapter.setSearchStr(cs.toString());
                    doSearchQuery(cs.toString());
                } else {
                    // Dropping query means a search still in flight no longer matches when its
                    // response arrives, so an empty box stays empty.
                    query = null;
                    sugList.clear();
                    poiAdapter.setList(sugList);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }

        });

        // getExtras() must be non-null, so launching without extras fails here. keyAddress is read
        // now so that the item click can echo it back.
        keyAddress = getIntent().getExtras().getString("key_address_update");
        String name = getIntent().getExtras().getString("data_address_name_update");
        if (LangUtils.isNotEmpty(name)) {
            // setText fires the TextWatcher above, so a prefilled name starts a search at once.
            // The cursor is then moved to the end of the text.
            keyWorldsView.setText(name);
            int pos = keyWorldsView.getText().length();
            keyWorldsView.setSelection(pos);
        }
    }

    /**
     * 开始进行poi搜索
     */
    protected void doSearchQuery(String keyWord) {

        // 第一个参数表示搜索字符串，第二个参数表示POI搜索类型，第三个参数表示POI搜索区域（空字符串代表全国）
        query = new PoiSearch.Query(keyWord, "", LangUtils.isEmpty(CardLocationManager.getInstance().getCityName()) ?
                IOUtils.getPreferenceValue("selected_city_name_by_user") :
                CardLocationManager.getInstance().getCityName());
        // The city comes from the location manager, or from the stored user-selected city when the
        // location city is empty. Only page 0 with up to 50 items is requested, so results beyond
        // 50 never appear.
        query.setPageSize(50);// 设置每页最多返回多少条poiitem
        query.setPageNum(0);// 设置查第一页0

        // A new PoiSearch is created for each keystroke, and its response comes back to
        // onPoiSearched because this activity is the listener.
        poiSearch = new PoiSearch(this, query);
        poiSearch.setOnPoiSearchListener(this);
        poiSearch.searchPOIAsyn();
    }

    @Override
    public void onPoiItemDetailSearched(PoiItemDetail poiItemDetail, int i) {

    }

    @Override
    public void onPoiSearched(PoiResult result, int rCode) {
        // Only rCode 0 is handled; any other code leaves the current list as it is.
        if (rCode == 0) {
            if (result != null && result.getQuery() != null) {// 搜索poi的结果
                // Searches overlap while typing, so an older keyword's response can arrive after a
                // newer one. Matching against the current query keeps only the latest.
                if (result.getQuery().equals(query)) {// 是否是同一条
                    poiResult = result;
                    if (!sugList.isEmpty()) sugList.clear();
                    sugList.addAll(poiResult.getPois());
                    List<SuggestionCity> suggestionCities = poiResult.getSearchSuggestionCitys();
                    poiAdapter.setList(sugList);
                    if (suggestionCities != null && suggestionCities.size() > 0) {
                        showSuggestCity(suggestionCities);
                    }
                }
            }
        }
    }

    private void showSuggestCity(List<SuggestionCity> cities) {
    }

    @Override
    public void onClick(View v) {
        if (v == leftBtn) {
            finish();
        }
    }

    static class Param extends BasePageParam {
        int pageIndex;
        String keyword;
    }

    public static void startActivity(int pageIndex, String keyword) {
    }

    /**
     * 点击自动补全the list view item 跳转
     */
    private class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent();
            intent.putExtra("data_address_name_update", poiAdapter.getItem(position).getTitle());
            intent.putExtra("data_address_address_update", poiAdapter.getItem(position).getSnippet());
            // Coordinates are sent as strings, so the receiver has to parse them back into
            // numbers.
            intent.putExtra("data_address_latitude_update", String.valueOf(poiAdapter.getItem(position).getLatLonPoint().getLatitude()));
            intent.putExtra("data_address_longitude_update", String.valueOf(poiAdapter.getItem(position).getLatLonPoint().getLongitude()));
            // The list position is forwarded only when the caller passed "list_item" as
            // key_address_update.
            if ("list_item".equals(keyAddress)) intent.putExtra("key_address_update_list_position", getIntent().getExtras().getInt("key_address_update_list_position"));
            intent.putExtra("key_address_update", keyAddress);
            setResult(9, intent);
            finish();
        }
    }

    private String keyAddress;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
