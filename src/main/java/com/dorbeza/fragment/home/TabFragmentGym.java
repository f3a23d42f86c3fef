/*
 * Shows a city-scoped, filterable and paged list of gyms and lets the user follow a gym or open
 * its page. The list loads lazily in lazyLoad and then refreshes on pull, load-more, filter
 * choice, a city change (from the city page, an EventBus event or on resume) and a location event.
 * Each of these goes through startGymListRequest, which sends the shared mGymListParam and moves
 * its offset. Network replies come back through onResponseSuccess, onResponseError and onNetError,
 * which tell them apart by service URL. The EventBus subscription is made in onAttach and released
 * in onDetach, so events only arrive while the fragment is attached.
 */
package com.dorbeza.fragment.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.dorbeza.activity.ChooseCityActivity;
import com.dorbeza.activity.FeedbackActivity;
import com.dorbeza.activity.MainActivity;
import com.dorbeza.activity.MapOfMerchantsActivity;
import com.dorbeza.activity.PhoneConfirmActivity;
import com.dorbeza.activity.gym.GymSearchActivity;
import com.dorbeza.activity.gym.MerchantActivity;
import com.dorbeza.base.BaseLazyLoadFragment;
import com.dorbeza.base.inject.From;
import com.dorbeza.base.inject.XAnnotation;
import com.dorbeza.base.model.BasePageParam;
import com.dorbeza.base.net.XResponse;
import com.dorbeza.base.net.XService;
import com.dorbeza.base.net.model.BaseResult;
import com.dorbeza.base.utils.BusinessStateHelper;
import com.dorbeza.base.view.filter.FilterView;
import com.dorbeza.base.view.filter.model.SingleColumnItemData;
import com.dorbeza.manager.CardLocationManager;
import com.dorbeza.manager.CardManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.CardUser;
import com.dorbeza.model.LocationCoordinate2D;
import com.dorbeza.model.beans.XGym;
import com.dorbeza.model.event.CityChangedEvent;
import com.dorbeza.model.event.HomeFragmentCardTypeChangeEvent;
import com.dorbeza.model.event.LocationChangedEvent;
import com.dorbeza.model.event.WebFollowMerchantEvent;
import com.dorbeza.model.request.BusinessListRequestParam;
import com.dorbeza.model.request.CareGymRequestParam;
import com.dorbeza.model.request.GymListRequestParam;
import com.dorbeza.model.response.BusinessListResponse;
import com.dorbeza.model.response.CardTypeFilterResponse;
import com.dorbeza.model.response.GymListResponse;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.view.XListView;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@XAnnotation(layoutId = R.layout.fragment_tab_gym)
public class TabFragmentGym extends BaseLazyLoadFragment implements XListView.IXListViewListener, GymListAdapter.GymListAdapterCallback, GymFilterManager.IFilterChosenHandler {

    /**
     * The page's own city and location, filled from the location manager when the object is built,
     * so they keep those values until code here overwrites them.
     */
    public static class GymListPageParam extends BasePageParam {
        /**
         * The city shown in the header and copied into each list request; the isCityChanged checks
         * compare it with incoming cities.
         */
        public String city = CardLocationManager.getInstance().getCityName();
        /**
         * Read only by onLocationChanged, and never updated in this class, so a null here keeps
         * that handler reloading on every location event that carries a location.
         */
        public LocationCoordinate2D location = CardLocationManager.getInstance().getLocation();
    }

    // 下拉筛选区
    @From(R.id.filter_view)
    private FilterView filterView;
    /**
     * Rebuilt by setFilterView on each lazy load and on each city change from the city page; it
     * stays null until lazyLoad runs, hence the null checks in onResume and the event handler.
     */
    private GymFilterManager filterManager;

    // 头部区域视图控件
    @From(R.id.ll_city)
    private LinearLayout llCity;

    @From(R.id.tv_city)
    private TextView tvCity;

    @From(R.id.tv_search)
    private TextView tvSearch;

    // 地图跳转按钮
    @From(R.id.iv_go_map_guide)
    private ImageView ivGoMap;

    // 列表视图(数据批量获取)
    @From(R.id.lv_gyms)
    private XListView listView;
    /**
     * The adapter is built over this same list, so changes here show up after
     * notifyDataSetChanged.
     */
    private List<XGym> homeMerchantList;
    private GymListAdapter mAdapter;

    // 页面参数(显示参数和获取列表数据参数的统一模型)
    @XAnnotation
    private GymListPageParam mPageParam;
    /**
     * Shared between refresh, load-more and filter choice; filters are kept here until a reset
     * rebuilds it with defaults.
     */
    private GymListRequestParam mGymListParam;

    // 数据状态辅助类
    private BusinessStateHelper stateHelper;

    // 如果没有登陆，跳转登陆页面后返回记录类的一些变量值
    private XGym mGym;

    // 首页传入的卡类型及对应的筛选项
    private FragmentHomeCardMerchant.CardType cardType;
    /**
     * Preselected card-type filter item; when set, lazyLoad skips its first list request.
     */
    private SingleColumnItemData mSelectedItemData;

    /**
     * Request codes matched in onActivityResult to tell which started page returned.
     */
    private static int GO_TO_CITY_PAGE_CODE = 900;
    private static int GO_TO_MAP_PAGE_CODE = 901;
    private static int GO_TO_PHONE_CONFIRM_CODE = 902;
    /**
     * Page size; it is both the request limit and the step by which the offset moves forward or
     * back.
     */
    private static final int LIMIT = 10;

    /**
     * Registers for EventBus here so the subscriptions below are live from attach until onDetach
     * unregisters.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        EventBus.getDefault().register(this);
    }

    /**
     * Wires header clicks, the list adapter, item taps and the empty/error state views; no data is
     * requested here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // 链接视图和事件
        tvCity.setText(mPageParam.city);
        llCity.setOnClickListener(this);
        tvSearch.setOnClickListener(this);
        ivGoMap.setOnClickListener(this);

        // The same list instance is handed to the adapter, so it must be cleared and filled in
        // place and never replaced.
        homeMerchantList = new ArrayList<XGym>();
        mAdapter = new GymListAdapter(getActivity(), homeMerchantList);
        mAdapter.setGymListAdapterCallback(this);

        listView.setAdapter(mAdapter);
        listView.setXListViewListener(this);
        listView.setPullLoadEnable(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores taps once the fragment is no longer valid; a gym id that fails to parse
                // becomes 0.
                if (isValidFragment()) {
                    if (parent != null && parent.getAdapter() != null && parent.getAdapter().getItem(position) != null) {
                        XGym gym = (XGym) parent.getAdapter().getItem(position);
                        gotoGymPage(LangUtils.parseLong(gym.id, 0));
                    }
                }
            }
        });
        // 异常状态辅助配置
        stateHelper = BusinessStateHelper.build(getActivity(), listView);
        // Shows loading until the first list reply sets success, no-data or net-error.
        stateHelper.setState(BusinessStateHelper.BusinessState.LOADING);
        stateHelper.setNetErrorRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retrying after a net error reloads from offset 0 but keeps the chosen filters.
                startGymListRequest(true, false);
            }
        });
        stateHelper.setNoDataImage(R.drawable.ic_no_project);
        stateHelper.setNoDataMessage(getResources().getString(R.string.merchant_list_empty));
        stateHelper.setNoDataViewBackgroundColor(R.color.layout_background);
        // In the no-data state the button opens the feedback page instead of reloading.
        stateHelper.setNoDataRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoFeedbackPage();
            }
        });

    }

    /**
     * Closes any open filter dropdown and reloads when the shared city differs from the page's.
     */
    @Override
    public void onResume() {
        super.onResume();
        // 确保筛选框隐藏
        if (filterManager != null) {
            filterManager.hideFilterView();
        }
        // 在其他位置修改过城市的话，在本页刷新一下
        if (isCityChanged(mPageParam.city, CardLocationManager.getInstance().getCityName())) {
            // A city change here resets both offset and filters, because createGymListParam puts
            // back the defaults.
            mPageParam.city = CardLocationManager.getInstance().getCityName();
            tvCity.setText(mPageParam.city);
            startGymListRequest(true, true);
        }
    }

    /**
     * Runs the first load: the preselected item is resolved first so that the filter view and the
     * filter replies can use it.
     */
    @Override
    protected void lazyLoad() {
        // 处理页面跳转过来的值
        initSelectedItemData();
        setFilterView();
        // With a preselected item no list request is started here; the list then loads only
        // through another path, such as a refresh started by a filter choice.
        if (mSelectedItemData == null) {
            startGymListRequest(true, true);
        }
        // Card-type and sort-type filter options are fetched every time; only the
        // business-district options come from a cache.
        startFilterRequest();
    }

    /**
     * isResetOffset chooses between reloading from 0 and moving to the next page; isResetParam
     * throws away the chosen filters. For example, three load-more calls after a refresh send
     * offsets 10, 20 and 30.
     */
    private void startGymListRequest(boolean isResetOffset, boolean isResetParam) {
        if (isValidFragment()) {
            // 如果参数没创建或者要求重置，新建查询参数
            if (mGymListParam == null || isResetParam) {
                // A new parameter object gets the defaults: gym type 0, card type 6, area 0, empty
                // district.
                mGymListParam = createGymListParam();
            }
            // 使用当前定位和城市
            mGymListParam.location = CardLocationManager.getInstance().getLocation();
            // The location and city are copied in on each request, so a reused parameter object
            // never sends a stale city.
            mGymListParam.city = mPageParam.city;
            if (isResetOffset) {
                mGymListParam.offset = 0;
            } else {
                // The offset moves forward before the reply arrives; onNetError moves it back if
                // the request fails.
                mGymListParam.offset += LIMIT;
            }
            startRequest(XService.GymList, mGymListParam);
        }
    }

    /**
     * Sends two independent requests; their replies are handled in onResponseSuccess by URL.
     */
    public void startFilterRequest() {
        startRequest(XService.CardTypeFilter);
        startRequest(XService.SortTypeFilter);
    }

    /**
     * The gym id is parsed from the gym's string id, with 0 when parsing fails, and is read back
     * from the request in dealWithCareGymSuccess.
     */
    private void startCareGymRequest(XGym merchant) {
        startRequest(XService.CareGym, createCareGymParam(LangUtils.parseLong(merchant.id, 0)));
    }

    private void startBusinessDistrictRequest() {
        startRequest(XService.BusinessDistrict, createBusinessListParam());
    }

    /**
     * Calls the base class first, then handles the reply according to which service URL it belongs
     * to.
     */
    @Override
    public void onResponseSuccess(UrlRequest request, BaseResult data) {
        super.onResponseSuccess(request, data);
        if (isSameUrl(XService.GymList, request)) {
            stateHelper.setState(BusinessStateHelper.BusinessState.SUCCESS);
            GymListResponse gymListResult = (GymListResponse) data;
            refreshListView(gymListResult);
        } else if (isSameUrl(XService.CareGym, request)) {
            dealWithCareGymSuccess(request);
        } else if (isSameUrl(XService.BusinessDistrict, request)) {
            BusinessListResponse businessListResult = (BusinessListResponse) data;
            filterManager.updateFilter(businessListResult);
            // The raw "data" object is cached for the city so that setFilterView can skip the
            // network next time; if reading it fails, null is saved.
            JSONObject jsonData = null;
            try {
                jsonData = request.getJsonData().getJSONObject("data");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            filterManager.saveNewestFilterData(mPageParam.city, true, jsonData);
        } else if (isSameUrl(XService.CardTypeFilter, request)) {
            if (data != null) {
                CardTypeFilterResponse response = (CardTypeFilterResponse) data;
                // After the card-type options are loaded, the preselected item (which may be null)
                // is reapplied, because the option list was just replaced.
                filterManager.updateCardTypeFilter(response.data);
                filterManager.getCardTypeFilterItemView().setSelectedItemDate(mSelectedItemData);
            }
        } else if (isSameUrl(XService.SortTypeFilter, request)) {
            if (data == null) {
            }
        }
    }

    /**
     * A server-side error on the list only shows the net-error state; the offset is not moved back
     * here, unlike in onNetError.
     */
    @Override
    protected void onResponseError(UrlRequest request, int code, String message) {
        super.onResponseError(request, code, message);
        if (isSameUrl(XService.GymList, request)) {
            stateHelper.setState(BusinessStateHelper.BusinessState.NET_ERROR);
        } else if (isSameUrl(XService.CareGym, request)) {
            dealWithCareGymError();
        }
    }

    @Override
    public void onNetError(UrlRequest request, int statusCode) {
        super.onNetError(request, statusCode);
        if (isSameUrl(XService.GymList, request)) {
            // Undoes the forward step of a failed load-more, so that the next try asks for the
            // same page: with offset 20, a failure gives 10, and the next load-more sends 20
            // again.
            if (mGymListParam != null && mGymListParam.offset >= LIMIT) {
                mGymListParam.offset -= LIMIT;
            }
            stateHelper.setState(BusinessStateHelper.BusinessState.NET_ERROR);
        } else if (isSameUrl(XService.CareGym, request)) {
            dealWithCareGymError();
        }
    }

    /**
     * Builds a new filter manager and fills district options from the city's cache; the network is
     * asked only when there is no cache or the cache does not parse into a response with data.
     */
    private void setFilterView() {
        filterManager = new GymFilterManager(getActivity(), filterView);
        filterManager.setFilterChosenHandler(this);
        filterManager.setData();
        // 筛选选项直接读本地缓存，若无再去网络请求
        JSONObject object = filterManager.getLocalFilterData(mPageParam.city, true);
        if (object == null) {
            startBusinessDistrictRequest();
        } else {
            // 能够查到本地缓存，判断是否可以解析为BusinessListResponse
            BusinessListResponse result = XResponse.parseJson(BusinessListResponse.class, object.toJSONString(), 0);
            if (result != null && result.data != null) {
                filterManager.updateFilter(result);
            } else {
                startBusinessDistrictRequest();
            }
        }
    }

    /**
     * Reads the card type chosen on the home page from MainActivity; only the merchant and special
     * card types create a preselected item.
     */
    private void initSelectedItemData() {
        if (getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getActivity();
            cardType = activity.getHomeFragmentCardTypeChangeEvent();
            switch (cardType) {
                case CARD_OF_MERCHANT:
                case CARD_OF_SPECIAL:
                    mSelectedItemData = new SingleColumnItemData();
                    // Uses item type 6, the same value createGymListParam puts in supportCardType
                    // by default.
                    mSelectedItemData.itemType = 6;
                    mSelectedItemData.name = "橙子运动馆";
                    break;
            }
        }
    }

    /**
     * Handles only the three header views, and only while the fragment is valid.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (isValidFragment() && v != null) {
            if (v == llCity) {
                // 城市页面
                gotoCityPage(mPageParam.city);
            } else if (v == tvSearch) {
                // 搜索页面
                startActivity(GymSearchActivity.class);
                // Logs an analytics event under the key "search_click".
                CardManager.logUmengEvent("search_click");
            } else if (v == ivGoMap) {
                // 地图页面
                startActivity(MapOfMerchantsActivity.class, GO_TO_MAP_PAGE_CODE);
                CardManager.logUmengEvent("map_click");
            }
        }
    }

    private GymListRequestParam createGymListParam() {
        return createGymListParam(0, 0, 0, "");
    }

    /**
     * Builds a list request with the given filters and LIMIT as page size; supportCardType is
     * always set to 6 here, and a filter choice can change it later.
     */
    private GymListRequestParam createGymListParam(int gymsTypes, int offset, int areaId, String district) {
        GymListRequestParam param = new GymListRequestParam();
        param.gymsType = gymsTypes;
        // 默认取6，按卡类型筛选健身房
        param.supportCardType = 6;
        param.areaId = areaId;
        param.district = district;
        param.offset = offset;
        param.limit = LIMIT;
        return param;
    }

    private BusinessListRequestParam createBusinessListParam() {
        BusinessListRequestParam param = new BusinessListRequestParam();
        param.city = mPageParam.city;
        return param;
    }

    private CareGymRequestParam createCareGymParam(long gymId) {
        CareGymRequestParam param = new CareGymRequestParam();
        param.gymId = gymId;
        return param;
    }

    /**
     * Reloads from offset 0 with the current filters; the refresh indicator is stopped after 800
     * ms whether or not the reply has arrived.
     */
    @Override
    public void onRefresh() {
        startGymListRequest(true, false);
        ViewUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.stopRefresh();
            }
        }, 800);
    }

    /**
     * Requests the next page; the load-more indicator is likewise stopped after a fixed 800 ms.
     */
    @Override
    public void onLoadMore() {
        startGymListRequest(false, false);
        ViewUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.stopLoadMore();
            }
        }, 800);
    }

    /**
     * Handles the city page returning a city and the phone confirmation page returning after a
     * login attempt.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == GO_TO_CITY_PAGE_CODE) {
            // 城市切换
            String changeCity = data.getExtras().getString("select_city");
            // A city only counts as changed if it differs, or if the current city is empty.
            if (mPageParam != null && isCityChanged(mPageParam.city, changeCity)) {
                // 更新数据源和本地参数
                mPageParam.city = changeCity;
                // The shared city is updated before the event is posted, so onResume's comparison
                // stays equal. Since mPageParam.city is also already set, this fragment's own
                // onCityChanged does not reload a second time for a non-empty city.
                CardLocationManager.getInstance().setCityName(changeCity);

                // 通知城市变更
                EventBus.getDefault().post(new CityChangedEvent(changeCity));

                // 更新视图
                tvCity.setText(changeCity);
                // Rebuilds the filter view so that district options follow the new city.
                setFilterView();

                // 切换城市后刷新健身房列表,清空原来的列表
                startGymListRequest(true, true);
                // Shows loading while the new city's list is fetched; the list was cleared through
                // the reset parameters.
                stateHelper.setState(BusinessStateHelper.BusinessState.LOADING);
            }
        } else if (requestCode == GO_TO_PHONE_CONFIRM_CODE && mAdapter != null && isValidFragment()) {
            // After a successful login, the follow that was waiting in mGym goes ahead; otherwise
            // the adapter is redrawn so that the row shows its unchanged state.
            if (CardSessionManager.getSessionManager().isLogin()) {
                if (mGym == null) {
                    mAdapter.notifyDataSetChanged();
                } else {
                    careGym(mGym);
                }
            } else {
                mAdapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Adapter callback: the gym is remembered in mGym first, so that a login through the phone
     * confirmation page can pick up the follow afterwards.
     */
    @Override
    public void careGym(XGym merchant, boolean hasCared) {
        if (merchant != null) {
            mGym = merchant;
            // Any status other than Login sends the user to confirm a phone number before
            // following.
            if (CardSessionManager.getSessionManager().getSessionStatus() != CardSessionManager.SessionStatus.Login) {
                startActivity(PhoneConfirmActivity.class, GO_TO_PHONE_CONFIRM_CODE);
            } else {
                careGym(merchant);
            }
        }
    }

    /**
     * A gym not yet followed gets a follow request; one already followed opens its page instead.
     */
    private void careGym(XGym merchant) {
        if (merchant != null) {
            if (!merchant.isCared) {
                startCareGymRequest(merchant);
            } else {
                gotoGymPage(LangUtils.parseLong(merchant.id, 0));
            }
        }
    }

    private void gotoGymPage(long gymId) {
        Bundle bundle = new Bundle();
        // Opens the merchant page for the current time and the given gym id; a value of -1 is
        // passed to the jump helper.
        bundle.putSerializable("card_merchant_select_date", new Date());
        bundle.putSerializable("single_card_merchant_id", gymId);
        JumpCenter.Jump2Activity(getActivity(), MerchantActivity.class, -1, bundle);
    }

    /**
     * Passes the current city so that the choice page can mark it; its result comes back to
     * onActivityResult under GO_TO_CITY_PAGE_CODE.
     */
    private void gotoCityPage(String city) {
        ChooseCityActivity.ParamInAct paramInAct = new ChooseCityActivity.ParamInAct();
        paramInAct.currentSelectedCity = city;
        startActivity(ChooseCityActivity.class, paramInAct, GO_TO_CITY_PAGE_CODE);
    }

    private void gotoFeedbackPage() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), FeedbackActivity.class);
        getActivity().startActivity(intent);
    }

    /**
     * Follow changes made on a web page update the matching row only when the event reports
     * success.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGymCaredChange(WebFollowMerchantEvent event) {
        if (event.bResult) {
            refreshListView(event.gid, event.isFollowed);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCityChanged(CityChangedEvent event) {
        // A city chosen elsewhere (the first start's city prompt) is followed at once.
        if (mPageParam != null && isCityChanged(mPageParam.city, event.city)) {
            // Resets offset and filters the same way as onResume.
            mPageParam.city = event.city;
            tvCity.setText(event.city);
            startGymListRequest(true, true);
        }
    }

    /**
     * Reloads from offset 0 with the current filters when a location arrives and the page holds
     * none.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLocationChanged(LocationChangedEvent event) {
        if ((mPageParam == null || mPageParam.location == null) && event != null && event.mLocation != null) {
            startGymListRequest(true, false);
        }
    }

    /**
     * The home page switching to this card type preselects the same fixed item as
     * initSelectedItemData, if none exists yet, and applies it once the filter view is built.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHomeFragmentCardTypeChangeEvent(HomeFragmentCardTypeChangeEvent event) {
        if (event.isXXGymType) {
            if (mSelectedItemData == null) {
                mSelectedItemData = new SingleColumnItemData();
                mSelectedItemData.itemType = 6;
                mSelectedItemData.name = "橙子运动馆";
            }

            if (filterManager != null && filterManager.getCardTypeFilterItemView() != null) {
                filterManager.getCardTypeFilterItemView().setSelectedItemDate(mSelectedItemData);
            }
        }
    }

    /**
     * Shows a toast, raises the user's local counters and marks the gym as followed in the list.
     */
    private void dealWithCareGymSuccess(UrlRequest request) {
        ViewUtils.showSquareToast(getString(R.string.add_collection_succ), Toast.LENGTH_SHORT);
        // 本地+1
        CardUser cu = CardManager.getCardUser();
        if (cu != null) {
            // Each counter goes up by one, with 1 as the floor: a count of 4 becomes 5, and a
            // count of -3 becomes 1.
            cu.setFavorCount(cu.getFavorCount() + 1 >= 1 ? cu.getFavorCount() + 1 : 1);
            cu.setFollowingCount(cu.getFollowingCount() + 1 >= 1 ? cu.getFollowingCount() + 1 : 1);
            cu.saveJsonData();
            CardSessionManager.getSessionManager().getLocalUserInfo();
            CardSessionManager.getSessionManager().setUserCareGymCountChanged(true);
        }

        // The gym id is taken from the request's own parameter rather than from mGym, so the row
        // that gets updated is the one this reply belongs to.
        if (request.getNetworkParam() != null && request.getNetworkParam().requestParam != null) {
            CareGymRequestParam param = (CareGymRequestParam) request.getNetworkParam().requestParam;
            refreshListView(param.gymId, true);
        }
    }

    private void dealWithCareGymError() {
        ViewUtils.showSquareToast(getString(R.string.add_collection_failed), Toast.LENGTH_SHORT);
    }

    /**
     * Updates the first row with a matching id: its followed flag is set and its fan count moves
     * by one; the adapter is redrawn even if no row matched.
     */
    private void refreshListView(long gymId, boolean isCared) {
        for (int i = 0; i < homeMerchantList.size(); i++) {
            XGym gym = homeMerchantList.get(i);
            if (gym != null && gym.id == gymId) {
                gym.isCared = isCared;
                if (isCared) {
                    gym.fansCount++;
                } else {
                    gym.fansCount--;
                }
                break;
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Puts a list reply into the list: offset 0 means a refresh, so old rows are removed first.
     */
    private void refreshListView(GymListResponse result) {
        // 如果是刷新则首先清空以前的数据，在添加数据
        if (mGymListParam.offset == 0) {
            homeMerchantList.clear();
        }
        // 判断数据是否为空
        if (result.data == null) {
            // A reply without data shows no-data and leaves the pull-load setting as it was.
            stateHelper.setState(BusinessStateHelper.BusinessState.NO_DATA);
            return;
        }
        // 添加数据
        listView.setPullLoadEnable(result.data.hasMore);
        // The server's hasMore flag decides whether load-more stays enabled.
        homeMerchantList.addAll(result.data.gyms);
        mAdapter.notifyDataSetChanged();

        // The no-data state is set only when the list holds no gyms after this response.
        if (homeMerchantList.isEmpty()) {
            stateHelper.setState(BusinessStateHelper.BusinessState.NO_DATA);
        }
    }

    /**
     * Returns true for an empty old city, or when the cities differ: ("A","B") gives true and
     * ("A","A") gives false.
     */
    private boolean isCityChanged(String oldCity, String newCity) {
        return LangUtils.isEmpty(oldCity) || !oldCity.equals(newCity);
    }

    /**
     * Copies each changed filter into the request parameters and starts a list refresh only if
     * something changed or the parameters had to be created.
     */
    @Override
    public void onFilterChosen(GymFilterManager.ChosenFilterData data) {
        if (data != null) {
            boolean flag = false;
            // Creating the parameters here counts as a change, so the first filter choice always
            // triggers a refresh.
            if (mGymListParam == null) {
                mGymListParam = createGymListParam();
                flag = true;
            }
            if (mGymListParam.supportCardType != data.cardType) {
                mGymListParam.supportCardType = data.cardType;
                flag = true;
            }
            if (mGymListParam.areaId != data.areaId) {
                mGymListParam.areaId = data.areaId;
                flag = true;
            }
            if (mGymListParam.district != data.district) {
                mGymListParam.district = data.district;
                flag = true;
            }

            // The refresh goes through the list view; onRefresh keeps these parameters, because it
            // does not reset them.
            if (flag) {
                listView.startRefresh();
            }
        }
    }

    /**
     * Unregistering here matches the registration in onAttach, so no events reach a detached
     * fragment.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        EventBus.getDefault().unregister(this);
    }
}
