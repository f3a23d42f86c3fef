/*
 * Shows a paged list of merchants near the user, lets the user tick one, and sends a bind request
 * for the ticked merchant, with a search mode that lists matches in a second list. Requests go out
 * through CardDataManager, and the answers come back as EventBus events handled on the main
 * thread. Those handlers fill mBindingMerchants or mSearchMerchants and then copy them into the
 * two adapters. Paging state (mCurrentOffset, mNextOffset, mHasMore, isFetching) is shared by
 * updateList, onWebHomeMerchantsEvent and onLoadMore. One selection, mMerchantSelected, is shared
 * by both adapters, and session, network, location and city events restart the list from offset
 * zero.
 */
package com.dorbeza.activity.gym;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps2d.AMapUtils;
import com.dorbeza.activity.FeedbackActivity;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardLocationManager;
import com.dorbeza.manager.CardManager;
import com.dorbeza.model.HomeMerchant;
import com.dorbeza.model.LocationCoordinate2D;
import com.dorbeza.model.WebBindMerchant;
import com.dorbeza.model.event.CityChangedEvent;
import com.dorbeza.model.event.LocationChangedEvent;
import com.dorbeza.model.event.NetWorkChangedEvent;
import com.dorbeza.model.event.SessionChangedEvent;
import com.dorbeza.model.event.WebBindSearchMerchantsEvent;
import com.dorbeza.model.event.WebHomeMerchantsEvent;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.ViewWrapper;
import com.dorbeza.view.XListView;
import com.dorbeza.xx.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Also serves as the XListView listener, so pull-down calls onRefresh and pull-up calls
 * onLoadMore.
 */
public class BindingMerchantActivity extends BaseActivity implements XListView.IXListViewListener {
    private RelativeLayout titleLayout, layoutLoading;
    private LinearLayout layoutBindingMerchant, layoutSearchResult;
    private ImageView ivSearchCancel, ivBack, ivLoading;
    private ImageView ivLoadedTip;
    private LinearLayout layoutLoadedTip;
    private Button btnLoadedTip;
    private TextView tvLoadedTip;
    private TextView btnConfirmSearch, tvSearchPic;
    private EditText etSearch;
    private RelativeLayout layoutTitleSearch;
    
    /**
     * The search key handler compares the typed text against this value. It is only ever assigned
     * "" (on back), so until then it is null, and any non-empty text starts a search.
     */
    private String searchUsrInfoStr;
    private AnimationDrawable mLoadingAnimation;
    private XListView lvBindingMerchants;
    private BindingMerchantAdapter mAdapter;
    private ListView lvSearchResult;
    private BindingMerchantAdapter mSearchAdapter;
    
    private boolean isInSearchMode = false;
    /**
     * The one merchant ticked for binding, shared by the main and search lists. Matching is by
     * merchant ID, so a pick made in search also shows as ticked in the main list.
     */
    private HomeMerchant mMerchantSelected = null;
    
    private List<HomeMerchant> mBindingMerchants = new ArrayList<HomeMerchant>();
    private List<HomeMerchant> mSearchMerchants = new ArrayList<HomeMerchant>();
    
    /**
     * Page size sent with each list fetch. Search uses its own fixed limit in searchMerchant.
     */
    private static final int LIMIT = 10;    
    private volatile LocationCoordinate2D mLocation;
    private volatile boolean mHasMore = false;
    /**
     * Offset sent with the next list request. It is 0 for a fresh load and set from mNextOffset by
     * onLoadMore.
     */
    private volatile int mCurrentOffset = 0;
    /**
     * Offset reported by the last successful answer. onLoadMore only pages when it is above zero.
     */
    private volatile int mNextOffset = 0;
    /**
     * Set when a list request is sent and cleared when its answer arrives, whether it succeeded or
     * failed. This stops onLoadMore from sending a second page request while one is pending.
     */
    private volatile boolean isFetching = false;
    private volatile int mGymType = 0;
    /**
     * -1 is the default passed with every fetch. afterChangeCity resets it to -1.
     */
    private volatile long mBdId = -1L;
    /**
     * Compared in afterChangeCity to ignore repeated city events, and passed with every list
     * fetch.
     */
    private volatile String mCity = "";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_binding_merchant);
        initData();
        // Must run before updateList below, because updateList touches layoutLoading,
        // mLoadingAnimation and mAdapter, which are set up here.
        initUI();
        // Subscribed before the first fetch, as its answer is posted from the request's thread.
        EventBus.getDefault().register(this);
        updateList(true, true);
    }
    
    private void initData() {
        // Seeds location and city from the last values CardLocationManager holds. Later changes
        // arrive through the location and city events.
        mLocation = CardLocationManager.getInstance().getLocation();
        mGymType = 0;
        mBdId = -1L;
        mCity = CardLocationManager.getInstance().getCityName();
    }

    private void initUI() {
        titleLayout = (RelativeLayout) ViewUtils.find(this, R.id.title_layout);
        ivBack = (ImageView) ViewUtils.find(this, R.id.left_btn);
        // Every click listener in this screen is the activity itself. onClick tells the sources
        // apart by view identity.
        ivBack.setOnClickListener(this);
        
        layoutTitleSearch = (RelativeLayout) ViewUtils.find(this, R.id.layout_binding_merchants_title_search);
        ivSearchCancel = (ImageView) ViewUtils.find(this, R.id.iv_search_title_back);
        ivSearchCancel.setOnClickListener(this);
        etSearch = (EditText) ViewUtils.find(this, R.id.et_search_binding_merchant);
        btnConfirmSearch = (TextView) ViewUtils.find(this, R.id.tv_confirm_search_binding_merchant);
        btnConfirmSearch.setOnClickListener(this);
        tvSearchPic = (TextView) ViewUtils.find(this, R.id.tv_binding_merchant_search);
        tvSearchPic.setOnClickListener(this);
        
        layoutBindingMerchant = (LinearLayout) ViewUtils.find(this, R.id.layout_binding_merchant);
        layoutBindingMerchant.setOnClickListener(this);
        
        initListView();
        layoutSearchResult = (LinearLayout) ViewUtils.find(this, R.id.layout_binding_merchant_search_result);
        layoutSearchResult.setOnClickListener(this);
        lvSearchResult = (ListView) ViewUtils.find(this, R.id.lv_binding_merchant_search_result);
        mSearchAdapter = new BindingMerchantAdapter(this);
        lvSearchResult.setAdapter(mSearchAdapter);
        // Search results sit in a plain ListView, so the tapped position indexes mSearchMerchants
        // directly. After opening the merchant page, the screen leaves search mode and clears the
        // results.
        lvSearchResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                performItemClicked(position, mSearchMerchants);
                backOriginUI();
            }
        });
        mSearchAdapter.setOnSelectItemClickListener(new OnSelectItemClickListener() {
            @Override
            public void onSelectBtnItemClick(View v, int merchantPosition) {
                performSelectItemClicked(merchantPosition, mSearchMerchants);
            }
        });
        
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {  
            @Override  
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {  
                boolean handled = false;  
                // Only the keyboard's search action is handled. It triggers the confirm button
                // only for non-empty text that differs from searchUsrInfoStr, but the action is
                // consumed either way.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {  
                    String tmpStr = etSearch.getText().toString();
                    if (LangUtils.isNotEmpty(tmpStr) && !tmpStr.equals(searchUsrInfoStr)) {
                        btnConfirmSearch.performClick();
                    }
                    
                    handled = true;  
                }  
                return handled;  
            }  
        });
    }
    
    private void initListView() {
        layoutLoading = (RelativeLayout) findViewById(R.id.layout_loading);
        // Setting even a null click listener marks the overlay clickable, so taps on it do not
        // fall through to the list beneath.
        layoutLoading.setOnClickListener(null);
        ivLoading = (ImageView) findViewById(R.id.iv_loading);
        mLoadingAnimation = (AnimationDrawable) ivLoading.getBackground();
        // Started at once because onCreate begins the first load with the overlay showing.
        mLoadingAnimation.start();
        
        layoutLoadedTip = (LinearLayout) findViewById(R.id.layout_load_tip);
        layoutLoadedTip.setOnClickListener(null);
        btnLoadedTip = (Button) findViewById(R.id.btn_load_again);
        tvLoadedTip = (TextView) findViewById(R.id.tv_load_tip);
        ivLoadedTip = (ImageView)findViewById(R.id.iv_fail_tip);
        btnLoadedTip.setOnClickListener(this);
        
        lvBindingMerchants = (XListView) findViewById(R.id.lv_binding_merchants);
        // Enabled until the first answer. updateListView then switches it to match mHasMore.
        lvBindingMerchants.setPullLoadEnable(true);
        
        mAdapter = new BindingMerchantAdapter(this);
        lvBindingMerchants.setAdapter(mAdapter);
        lvBindingMerchants.setXListViewListener(this);
        lvBindingMerchants.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The XListView positions are taken as one higher than the list index, so 1 is
                // subtracted. A tap at position 0 becomes -1, which performItemClicked rejects.
                performItemClicked(position - 1, mBindingMerchants);
            }
        });
        mAdapter.setOnSelectItemClickListener(new OnSelectItemClickListener() {
            @Override
            public void onSelectBtnItemClick(View v, int merchantPosition) {
                performSelectItemClicked(merchantPosition, mBindingMerchants);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // onStop halts the animation. It restarts here only while the loading overlay is still
        // showing.
        if (layoutLoading.getVisibility() == View.VISIBLE && mLoadingAnimation != null) {
            mLoadingAnimation.start();
        }
    }
    
    @Override
    public void onStop() {
        super.onStop();
        if (mLoadingAnimation != null) {
            mLoadingAnimation.stop();
        }
    }
    
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSessionChangedEventMainThread(SessionChangedEvent event) {
        LogUtils.d("v3030 BindingMerchantActivity onSessionChangedEventMainThread event.sessionStatus=%s", event.sessionStatus);
        // Any session change reloads from offset zero with the overlay showing.
        updateList(true, true);
    }
    
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetWorkChangedEventMainThread(NetWorkChangedEvent event) {
        // Reloads only while the network-failure tip is showing. That state is recognised by the
        // retry button's text, so the empty-list tip, whose button reads differently, is left as
        // is.
        if (btnLoadedTip != null && btnLoadedTip.getVisibility() == View.VISIBLE
                && btnLoadedTip.getText().equals(this.getResources().getString(R.string.merchant_net_fail_btn))) {
            updateList(true, true);
        }
    }
    
    private void updateList(boolean isNew, boolean bShowLoading) {
        // Uses the current location, gym type and BD ID. The city is read from mCity inside the
        // full overload.
        updateList(isNew, mLocation, mGymType, mBdId, bShowLoading);
    }
    
    private void updateList(boolean isNew, LocationCoordinate2D location, int gymsType, long bdId, boolean bShowLoading) {
        // A new load resets paging to zero. A non-new call keeps the offset onLoadMore just set
        // and appends.
        if (isNew) {
            mCurrentOffset = 0;
            mNextOffset = 0;
            mHasMore = false;
            if (bShowLoading && layoutLoading.getVisibility() != View.VISIBLE) {
                layoutLoading.setVisibility(View.VISIBLE);
                mLoadingAnimation.start();
            }
            layoutLoadedTip.setVisibility(View.GONE);
            
            // When the overlay is not shown (pull-down refresh), the backing list is cleared but
            // the adapter keeps its own copy. The old rows therefore stay on screen until the
            // answer arrives.
            if (!LangUtils.isEmpty(mBindingMerchants)) {
                mBindingMerchants.clear();
                if (bShowLoading) {
                    mAdapter.setList(mBindingMerchants);
                }
            }
        } 
        isFetching = true;
        // Location, gym type and BD ID come from the parameters, but the city always comes from
        // mCity.
        CardDataManager.fetchHomeMerchantList(location, gymsType, "", bdId, mCurrentOffset, LIMIT, true, mCity);
    }
    
    /**
     * This runs on the main thread, like every other change to the list. The list is
     * filled here, but every view change goes through updateListView, which hops to the handler
     * thread first.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWebHomeMerchantsEvent(WebHomeMerchantsEvent event) {
        // Only answers flagged isInBinding belong to this screen. Any other list answer is ignored
        // and leaves isFetching untouched.
        if (event.isInBinding) {
            isFetching = false;
            if (event.bResult) {
                mNextOffset = event.nextOffset;
                mHasMore = event.hasMore;
                
                if (mBindingMerchants == null) {
                    mBindingMerchants = new ArrayList<HomeMerchant>();
                }
                
                // An offset of 0 (or 1) means a first page, which replaces the list. Later pages
                // append. For example, if the first answer reports nextOffset 10, onLoadMore sends
                // offset 10 and the ten new rows join the first ten.
                if (mCurrentOffset <= 1) {
                    mBindingMerchants.clear();
                }
                mBindingMerchants.addAll(event.merchants);
            } 
            // Also runs on failure. The rows already loaded stay, and the failure tip is shown
            // over them.
            updateListView(event.bResult);
        }
    }
    
    @Override
    public void onClick(View v) {
        if (v.equals(ivBack)) {
            // searchUsrInfoStr is cleared before leaving.
            searchUsrInfoStr = "";
            finish();
        } else if (v.equals(ivSearchCancel) || v.equals(layoutSearchResult)) {
            backOriginUI();
        } else if (v.equals(tvSearchPic)) {
            openSoftKeyBoard();
            toggleTitleLayout(true);
        } else if (v.equals(btnLoadedTip)) {
            // The tip button has two roles, chosen by its current text. On an empty list it opens
            // feedback; after a network failure it reloads.
            if (btnLoadedTip.getText().equals(this.getResources().getString(R.string.merchant_list_empty_btn))) {
                Intent intent = new Intent();
                intent.setClass(this, FeedbackActivity.class);
                startActivity(intent);
            } else if (btnLoadedTip.getText().equals(getResources().getString(R.string.merchant_net_fail_btn))) {
                updateList(true, true);
            }
        } else if (v.equals(btnConfirmSearch)) {
            String searchKey = etSearch.getText().toString();
            searchMerchant(searchKey);
        } else if (v.equals(layoutBindingMerchant)) {
            tryBind();
        }
    }
    
    private void tryBind() {
        // A bind request needs a ticked merchant with a non-negative ID. Otherwise the tap does
        // nothing. The loading dialog opened here is closed by onWebTryBindMerchantMainThread.
        if (mMerchantSelected != null && mMerchantSelected.getMerchantID() >= 0) {
            showLoadingDialog();
            CardDataManager.bindMerchant(mMerchantSelected.getMerchantID(), null, 0);
        }
    }
    
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWebTryBindMerchantMainThread(WebBindMerchant event) {
        // Both outcomes jump to GymCardManagerActivity with the merchant ID, a success flag and a
        // message. Only on success does this screen finish, so after a failure the user can come
        // back and pick again.
        dismissLoadingDialog();
        Bundle bundle = new Bundle();
        bundle.putLong("try_binding_merchant_id", event.merchantID);
        if (event.bResult) {
            bundle.putBoolean("try_binding_merchant_success", true);
            bundle.putString("try_binding_merchant_msg", getString(R.string.activity_binding_merchant_success));
            JumpCenter.Jump2Activity(this, GymCardManagerActivity.class, -1, bundle);
            finish();
        } else {
            bundle.putBoolean("try_binding_merchant_success", false);
            bundle.putString("try_binding_merchant_msg", event.msg);
            JumpCenter.Jump2Activity(this, GymCardManagerActivity.class, -1, bundle);
        }
    }
    
    /**
     * Shows search results or the search icon. It then cross-fades between the normal title bar
     * and the search bar: both are made visible, their alpha is animated, and a delayed task hides
     * whichever bar faded out.
     */
    private void toggleTitleLayout(boolean bShowSearchTitle) {
        layoutSearchResult.setVisibility(bShowSearchTitle ? View.VISIBLE : View.GONE);
        tvSearchPic.setVisibility(!bShowSearchTitle ? View.VISIBLE : View.GONE);
        
        titleLayout.setVisibility(View.VISIBLE);
        layoutTitleSearch.setVisibility(View.VISIBLE);
        ViewWrapper titleSearchWrapper = new ViewWrapper(this.layoutTitleSearch);
        ViewWrapper titleWrapper = new ViewWrapper(this.titleLayout);
        
        if (bShowSearchTitle) {
            // Animating from 0 to 0 makes the outgoing bar transparent at once rather than fading
            // it.
            ObjectAnimator.ofFloat(titleSearchWrapper, "alpha", 0, 1).setDuration(100).start();
            ObjectAnimator.ofFloat(titleWrapper, "alpha", 0, 0).setDuration(200).start();
            ViewUtils.postDelayed(new Runnable() {
                public void run() {
                    titleLayout.setVisibility(View.GONE);
                }
            }, 100L);
        } else {
            ObjectAnimator.ofFloat(titleSearchWrapper, "alpha", 0, 0).setDuration(100).start();
            ObjectAnimator.ofFloat(titleWrapper, "alpha", 0, 1).setDuration(200).start();
            ViewUtils.postDelayed(new Runnable() {
                public void run() {
                    layoutTitleSearch.setVisibility(View.GONE);
                }
            }, 100L);
        }
    }
    
    private void backOriginUI() {
        // Leaves search mode by hiding the results, closing the keyboard and emptying the result
        // list. mMerchantSelected is kept, so a merchant ticked in search stays ticked.
        isInSearchMode = false;
        layoutSearchResult.setVisibility(View.GONE);
        closeSoftKeyBoard();
        if (mSearchMerchants != null) {
            mSearchMerchants.clear();
        }
        mSearchAdapter.setList(mSearchMerchants);
        toggleTitleLayout(false);
    }

    private void closeSoftKeyBoard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
        // isActive() with no view checks whether any view is active in the input method. The
        // search text is cleared and unfocused only in that case.
        boolean isOpen = imm.isActive(); 
        if (isOpen) {  
            etSearch.setText("");
            etSearch.clearFocus();
            imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);  
        } 
    }

    private void openSoftKeyBoard() {
        // Enters search mode by making the field focusable, focusing it and asking for the
        // keyboard.
        isInSearchMode = true;
        etSearch.setFocusable(true);
        etSearch.setFocusableInTouchMode(true);
        etSearch.requestFocus();
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
        imm.showSoftInput(etSearch, 2);
    }

    /**
     * 对单个item的点击响应。
     * @param itemPosition
     * @param contactItems
     */
    private void performItemClicked(int itemPosition, List<HomeMerchant> contactItems){
        // The bounds check drops out-of-range positions, such as -1 from the XListView header
        // offset. The merchant page receives the current date and the merchant's ID.
        if(!LangUtils.isEmpty(contactItems) && itemPosition <= contactItems.size() -1 && itemPosition >= 0){
            HomeMerchant cardMerchant = contactItems.get(itemPosition);
            if(cardMerchant != null){
                Bundle bundle = new Bundle();
                bundle.putSerializable("card_merchant_select_date", new Date());
                bundle.putSerializable("single_card_merchant_id", cardMerchant.getMerchantID()); 
                JumpCenter.Jump2Activity(BindingMerchantActivity.this, MerchantActivity.class, -1, bundle);
            }
        }
    }
    
    private void performSelectItemClicked(int itemPosition, List<HomeMerchant> contactItems) {
        // Tapping the ticked merchant again clears the selection and hides the bind bar. Tapping
        // any other merchant selects it and shows the bar.
        if (!LangUtils.isEmpty(contactItems) && itemPosition < contactItems.size() && itemPosition >= 0) {
            HomeMerchant cardMerchant = contactItems.get(itemPosition);
            if (cardMerchant != null) {
                if (mMerchantSelected != null && cardMerchant.getMerchantID() == mMerchantSelected.getMerchantID()) {
                    mMerchantSelected = null;
                    layoutBindingMerchant.setVisibility(View.GONE);
                } else {
                    mMerchantSelected = cardMerchant;
                    layoutBindingMerchant.setVisibility(View.VISIBLE);
                }
                // Both adapters are refreshed because each draws its tick from the shared
                // mMerchantSelected.
                mAdapter.notifyDataSetChanged();
                mSearchAdapter.notifyDataSetChanged();
            }
        }
    }
    
    private void updateListView(final boolean bSuccess) {
        // Applies the result of a list load. On success, the adapter gets a fresh copy of the rows
        // and pull-up follows mHasMore. On failure, pull-up stays enabled and the network-failure
        // tip is shown. In every case, the overlay and both XListView indicators are stopped.
        ViewUtils.runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                if (bSuccess) {
                    layoutLoadedTip.setVisibility(View.GONE);
                    mAdapter.setList(mBindingMerchants);
                    // The empty-list tip appears only when a location is known. With a null
                    // location an empty answer shows just an empty list.
                    if (LangUtils.isEmpty(mBindingMerchants) && mLocation != null) {
                        layoutLoadedTip.setVisibility(View.VISIBLE);
                        tvLoadedTip.setText(R.string.merchant_list_empty);
                        btnLoadedTip.setText(R.string.merchant_list_empty_btn);
                        ivLoadedTip.setImageResource(R.drawable.ic_no_project);
                    }
                    if (!mHasMore) {
                        lvBindingMerchants.setPullLoadEnable(false);
                    } else {
                        lvBindingMerchants.setPullLoadEnable(true);
                    }
                } else {
                    lvBindingMerchants.setPullLoadEnable(true);
                    tvLoadedTip.setText(getResources().getString(R.string.merchant_net_fail_tip));
                    btnLoadedTip.setText(R.string.merchant_net_fail_btn);
                    ivLoadedTip.setImageResource(R.drawable.ic_network_failed);
                    layoutLoadedTip.setVisibility(View.VISIBLE);
                }
                layoutLoading.setVisibility(View.GONE);
                mLoadingAnimation.stop();
                lvBindingMerchants.stopRefresh();
                lvBindingMerchants.stopLoadMore();
            }
        });
    }
    
    private interface OnSelectItemClickListener{
        /**
         * Receives the row position stored on a tick image, so the activity can look the merchant
         * up in its own list.
         */
        public void onSelectBtnItemClick(View v, int merchantPosition);
    }
    
    /**
     * An inner class, so getView can read the activity's mMerchantSelected to draw each tick.
     */
    private class BindingMerchantAdapter extends BaseAdapter {
        private Context mContext;
        private List<HomeMerchant> mLists;
        /**
         * One decimal place with at least one integer digit. For example, 2500 m divided by 1000
         * formats as "2.5".
         */
        private  DecimalFormat mFormat = new DecimalFormat("#0.0");
        private String strDistanceTip = ViewUtils.getString(R.string.dist_tip);
        private View.OnClickListener mOnSelectedBtnClickListener;
        private OnSelectItemClickListener mOnSelectItemClickListener;
        
        public BindingMerchantAdapter(Context context) {
            mContext = context;
            mOnSelectedBtnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read back from the tag that getView stored on this tick
                    // image.
                    int merchantPosition = (Integer)v.getTag(R.attr.merchant_postion);
                    if (mOnSelectItemClickListener != null) {
                        mOnSelectItemClickListener.onSelectBtnItemClick(v, merchantPosition);
                    }
                }
            };
        }

        public int getCount() {
            return mLists == null ? 0 : mLists.size();
        }

        public HomeMerchant getItem(int position) {
            // Treats positions as one-based, unlike getView, which indexes mLists directly.
            // getItem(1) returns the first row, and getItem(0) returns null.
            return position > 0 && position <= getCount() && mLists != null ? mLists.get(position - 1) : null;
        }

        public long getItemId(int position) {
            return position;
        }
        
        public void setList(List<HomeMerchant> newLists) {
            // Copies the entries into the adapter's own list instead of keeping the caller's list.
            // A later clear of the caller's list therefore changes nothing on screen until the
            // next setList. An empty input leaves the adapter empty, or null when mLists was never
            // created; getCount treats null as 0.
            if (!LangUtils.isEmpty(mLists)) {
                mLists.clear();
            }

            if (!LangUtils.isEmpty(newLists)) {
                if (mLists == null) {
                    mLists = new ArrayList<HomeMerchant>();
                }
                mLists.addAll(newLists);
            }
            notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Rows are reused through a ViewHolder kept in the view tag. Every field below is
            // therefore set on each bind, so no value is left over from a previous merchant.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_binding_merchants, null);
                holder.tvMerchantName = (TextView) convertView.findViewById(R.id.tv_binding_merchant_name);
                holder.tvCareNum = (TextView) convertView.findViewById(R.id.tv_binding_merchant_care_num);
                holder.ivSelected = (ImageView) convertView.findViewById(R.id.iv_binding_merchant_selected);
                holder.vLineDistance = convertView.findViewById(R.id.view_vertical_line);
                holder.tvDistance = (TextView) convertView.findViewById(R.id.tv_binding_merchant_distance);
                holder.tvLocation = (TextView) convertView.findViewById(R.id.tv_binding_merchant_location);
                holder.ivNotSupportByXX = (TextView) convertView.findViewById(R.id.iv_not_support_by_xx);
                
                holder.llLocation = (LinearLayout)convertView.findViewById(R.id.ll_location);
                holder.ivAllDay = (ImageView)convertView.findViewById(R.id.iv_all_day);
                holder.llTime = (LinearLayout)convertView.findViewById(R.id.ll_time);
                holder.tvTime = (TextView)convertView.findViewById(R.id.tv_time);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            // Guards against a position past the current list. In that case the reused row is
            // returned unchanged.
            if (LangUtils.isNotEmpty(mLists) && mLists.size() > position) {
                HomeMerchant merchant = mLists.get(position);
                holder.tvMerchantName.setText(merchant.getName());
                
                String strDistance = formatDistance(merchant.getDistance());
                holder.tvDistance.setText(strDistance);
                // The divider before the distance is hidden when no distance is known.
                if (LangUtils.isEmpty(strDistance)) {
                    holder.vLineDistance.setVisibility(View.GONE);
                } else {
                    holder.vLineDistance.setVisibility(View.VISIBLE);
                }
                holder.tvLocation.setText(merchant.getLocation());
                holder.tvCareNum.setText(merchant.getFansCountDesc());
                if (mMerchantSelected != null && merchant.getMerchantID() == mMerchantSelected.getMerchantID()) {
                    holder.ivSelected.setImageResource(R.drawable.pay_select_checkbox_pressed);
                } else {
                    holder.ivSelected.setImageResource(R.drawable.pay_select_checkbox_normal);
                }
                // The tag and listener are set on every bind because a reused row may now hold a
                // different position.
                holder.ivSelected.setTag(R.attr.merchant_postion, position);
                holder.ivSelected.setOnClickListener(mOnSelectedBtnClickListener);
                if (merchant.isXXSupported()) {
                    holder.ivNotSupportByXX.setVisibility(View.GONE);
                } else {
                    holder.ivNotSupportByXX.setVisibility(View.VISIBLE);
                }
                
                
                //健身房营业时间：
                holder.llLocation.setVisibility(View.VISIBLE);
                if (merchant.isAllDay){
                    holder.ivAllDay.setVisibility(View.VISIBLE);
                    holder.llTime.setVisibility(View.GONE);
                } else{
                    holder.ivAllDay.setVisibility(View.GONE);
                    holder.llTime.setVisibility(View.VISIBLE);
                    
                    // Builds "start-end" only when an end time exists. For example, "09:00" and
                    // "22:00" give "09:00-22:00", while a missing end leaves just the start. If
                    // the result is empty, the whole hours row is hidden.
                    String time = merchant.startTime;
                    if(!LangUtils.isEmpty(merchant.endTime)){
                        time = time + "-" + merchant.endTime;
                    }
                    holder.tvTime.setText(time);
                    if(LangUtils.isEmpty(time)){
                        holder.llLocation.setVisibility(View.GONE);
                    }
                }
            }
            
            return convertView;
        }
        
        public void setOnSelectItemClickListener(OnSelectItemClickListener listener) {
            mOnSelectItemClickListener = listener;
        }
        
        private String formatDistance(double distance) {
            // Treats the distance as metres, prefixed with strDistanceTip. Anything at or below
            // 1e-06 counts as unknown and gives "". Below 1000 gives "<1km", and below 10000 gives
            // one decimal, e.g. 2500 → "2.5km". Larger values are cut to whole kilometres, e.g.
            // 12800 → "12km".
            if (distance <= 1e-06) {
                return "";
            } else if (distance > 1e-06 && distance < 1000) {
                return strDistanceTip + "<1km";
            } else if (distance >= 1000.0 && distance < 10000.0) {
                return strDistanceTip + mFormat.format(distance / 1000) + "km";
            } else {
                return strDistanceTip + String.format("%dkm", (int)(distance /1000));
            }
        }
        
        /**
         * Caches the row's sub-views so getView looks them up only when a row is first inflated.
         */
        private class ViewHolder {
            private TextView tvMerchantName;
            private TextView tvCareNum;
            private TextView tvLocation;
            private ImageView ivSelected;
            private View vLineDistance;
            private TextView tvDistance;
            private TextView ivNotSupportByXX;
            
            //营业时间
            LinearLayout llLocation;
            ImageView ivAllDay;
            LinearLayout llTime;
            TextView tvTime;
        }
    }

    @Override
    public void onRefresh() {
        // Pull-down restarts from offset zero without the full-screen overlay, because the list's
        // own refresh indicator is stopped by updateListView.
        updateList(true, false);
    }

    @Override
    public void onLoadMore() {
        // Pages only when no request is pending, the last answer reported more rows, and its next
        // offset is positive. The offset is copied before updateList(false, …) so the request asks
        // for the next page instead of restarting.
        if (!isFetching && mHasMore && mNextOffset > 0) {
            mCurrentOffset = mNextOffset;
            CardManager.logUmengEvent("list_load");
            updateList(false, false);
        }
    }
    
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLocationChangedEventMainThread(LocationChangedEvent event) {
        LogUtils.d(">>>> BindingMerchantActivity onLocationChangedEventMainThread location=%s", event.mLocation);
        // Reloads only when the location really changed, as decided by afterChangeLocation.
        afterChangeLocation(event.mLocation);
    }
    
    /**
     * 地理位置变化后，更新列表。
     * @param newLocation
     */
    private void afterChangeLocation(LocationCoordinate2D newLocation) {
        LogUtils.d(">>>> afterChangeLocation new=%s, last=%s", newLocation, mLocation);
        // An equal location counts as unchanged; the straight-line distance is only logged. One
        // null and one non-null counts as changed, and two nulls count as unchanged. Only a change
        // stores the new location and reloads with the overlay.
        boolean isLocationChanged = true;
        
        if (newLocation != null && mLocation != null && newLocation.equals(mLocation)) {
            float betweenDistance = AMapUtils.calculateLineDistance(LocationCoordinate2D.toMapData(mLocation),
                    LocationCoordinate2D.toMapData(newLocation));
            isLocationChanged = false;
            LogUtils.d(">>>> afterChangeLocation betweenDistance=%s", betweenDistance);
        } else if (newLocation != null || mLocation != null) {
            isLocationChanged = true;
        } else {
            isLocationChanged = false;
        }
        
        if(isLocationChanged) {
            mLocation = newLocation == null ? null : newLocation;
            updateList(true, true);
        }
    }
    
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCityChangedEventMainThread(CityChangedEvent event) {
        LogUtils.d(">>>> BindingMerchantActivity onCityChangedEventMainThread city=%s", event.city);
        afterChangeCity(event.city);
    }
    
    private void afterChangeCity(String city) {
        // Empty or repeated city names are ignored. A new city resets the BD ID to -1 before
        // reloading from zero.
        if (!LangUtils.isEmpty(city) && !mCity.equals(city)) {
            mCity = city;
            mBdId = -1L;
            updateList(true, true);
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so events stop reaching this activity once it
        // is destroyed.
        EventBus.getDefault().unregister(this);
    }
    
    private void searchMerchant(String searchKey) {
        // Old results are cleared first, so the result list empties at once. An empty key only
        // clears. A real search asks for offset 0 and up to 100 rows in one request, with no
        // paging and without mCity.
        if (mSearchMerchants != null) {
            mSearchMerchants.clear();
        }
        mSearchAdapter.setList(mSearchMerchants);
        if (!LangUtils.isEmpty(searchKey)) {
            showLoadingDialog();
            CardDataManager.searchHomeMerchantList(mLocation, mGymType, mBdId, 0, 100, searchKey);
        }
    }
    
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWebBindSearchMerchantsEventMainThread(final WebBindSearchMerchantsEvent event) {
        // The dialog opened in searchMerchant closes whatever the outcome. On failure the result
        // list simply stays empty, while an empty success shows a toast.
        dismissLoadingDialog();
        if (event.bResult) {
            if (mSearchMerchants == null) {
                mSearchMerchants = new ArrayList<HomeMerchant>();
            }
           mSearchMerchants.addAll(event.merchants);
           if (LangUtils.isEmpty(mSearchMerchants)) {
               ViewUtils.showToast(getString(R.string.activity_binding_merchant_search_empty), Toast.LENGTH_LONG);
           }
           mSearchAdapter.setList(mSearchMerchants);
        }
    }
}
