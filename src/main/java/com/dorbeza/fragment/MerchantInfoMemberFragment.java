/*
 * Lists a merchant's members, paged 20 at a time, together with its personal coaches in one
 * adapter-backed list. onCreateView binds the views, then initData reads the date and merchant id
 * from the fragment arguments. It builds the adapter over two lists, mData and personalCoaches,
 * that this class keeps filling, and starts both requests when the id is positive. Member requests
 * send offset and limit, and nextOffset tracks the next page; it resets to 0 on pull-refresh or
 * when the server reports no more. Failures set flags in the adapter, whose reload listener comes
 * back through onReload.
 */
package com.dorbeza.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dorbeza.adapter.MerchantMemberAdapter;
import com.dorbeza.base.BaseFragment;
import com.dorbeza.eventbus.CardMerchantWebEvent;
import com.dorbeza.model.CardMerchant;
import com.dorbeza.model.MerchantFans;
import com.dorbeza.model.PersonalCoach;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.view.XListView;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class MerchantInfoMemberFragment extends BaseFragment implements XListView.IXListViewListener, MerchantMemberAdapter.OnReloadBtnListener {


    //会馆成员数据URL
    private static final String MERCHANT_MEMBERS_URL = "client/gym/%s/member";

    //私教数据URL
    private static final String MERCHANT_MEMBERS_COACH_URL = "client/gym/%s/coach";

    private CardMerchant mCardMerchant;
    private Date mSelectDateCoach;
    private View layoutContent;
    private List<MerchantFans> mData;
    private List<PersonalCoach> personalCoaches;
    /**
     * -1 until it is set from the arguments or a merchant event; requests start at setup only when
     * it is above zero.
     */
    private long mCardMerchantID = -1;
    private RelativeLayout userLayout;
    private MerchantMemberAdapter memberAdapter;
    private XListView userLogoListView;
    private RelativeLayout emptyLayout;

    /**
     * Offset of the next member page. 0 means start over, and the member handler clears mData when
     * a page requested at 0 comes back.
     */
    private int nextOffset = 0;
    /**
     * Page size sent as the limit parameter.
     */
    private static final int LIMIT = 20;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutContent = inflater.inflate(R.layout.fragment_merchant_info_member, container, false);
        // initUI must run first, because initData sets the adapter on the list found there.
        initUI();
        initData();
        return layoutContent;
    }

    private void initData() {
        // getArguments is used without a null check, so the fragment must be created with
        // arguments.
        Bundle bundle = getArguments();
        if (bundle.get("card_merchant_select_date") != null) {
            mSelectDateCoach = (Date) bundle.get("card_merchant_select_date");
        } else {
            mSelectDateCoach = new Date();
        }

        if (bundle.get("single_card_merchant_id") != null) {
            mCardMerchantID = (long) bundle.get("single_card_merchant_id");
        }
        mData = new ArrayList<>();
        personalCoaches = new ArrayList<>();
        // The adapter is built over the same two list objects that the request handlers later
        // fill.
        memberAdapter = new MerchantMemberAdapter(getActivity(), mData, personalCoaches);
        memberAdapter.setOnReloadBtnListener(this);
        userLogoListView.setAdapter(memberAdapter);

        // The two requests run independently, and each has its own failure flag in the adapter.
        if (mCardMerchantID > 0) {
            //fetch merchant members
            fetchMerchantMembers();

            //fetch personal coach
            fetchPersonalCoach();
        }

    }

    private void initUI() {
        userLayout = (RelativeLayout) ViewUtils.find(layoutContent, R.id.layout_gym_user);
        userLogoListView = (XListView) ViewUtils.find(layoutContent, R.id.id_stickynavlayout_innerscrollview);
        emptyLayout = (RelativeLayout) ViewUtils.find(layoutContent, R.id.fragment_merchant_info_empty_layout);

        userLogoListView.setXListViewListener(this);
        userLogoListView.setPullLoadEnable(false);
        userLogoListView.setPullRefreshEnable(true);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMerchantReceiveMainThread(CardMerchantWebEvent data) {
        // Only the id is updated here and nothing is fetched; a null merchant leaves the id
        // unchanged.
        mCardMerchant = data.getMerchant();
        if (mCardMerchant != null) {
            mCardMerchantID = mCardMerchant.getMerchantID();
        }
    }

    @Override
    public void onRefresh() {
        // Pull-refresh restarts from the first page.
        nextOffset = 0;
        fetchMerchantMembers();
    }

    @Override
    public void onLoadMore() {
        // Load-more uses the nextOffset taken from the last reply.
        fetchMerchantMembers();
    }

    //客户端获取会馆成员数据
    private void fetchMerchantMembers() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("offset", nextOffset);
        params.put("limit", LIMIT);

        // %s with a long id gives a path such as client/gym/42/member.
        UrlRequest r = new UrlRequest(String.format(MERCHANT_MEMBERS_URL, mCardMerchantID), params);
        r.setDelegate(new UrlRequest.RequestDelegate() {
            @Override
            public void requestFailed(UrlRequest request, int statusCode) {
                // Both list animations are stopped on failure and on success alike.
                stopListViewAnimation();
                fetchMemberFailed();
            }


            @Override
            public void requestFinished(UrlRequest request) {
                stopListViewAnimation();
                JSONObject json = request.getJsonData();
                int code = WebUtils.getJsonInt(json, "code", -1);
                if (code == 0) {

                    // A first-page reply replaces the list instead of appending to it.
                    if (nextOffset == 0) {
                        mData.clear();
                    }
                    JSONObject data = WebUtils.getJsonObject(json, "data");
                    // Example: has_more true with next_offset 20 makes the next load-more request
                    // offset 20. has_more false sets the offset back to 0 and turns load-more off.
                    final boolean hasMore = WebUtils.getJsonBoolean(data, "has_more", false);
                    if (data != null && data.length() > 0) {
                        JSONArray array = WebUtils.getJsonArray(data, "member");
                        if (array != null) {
                            List<MerchantFans> msgs = new ArrayList<>();
                            for (int i = 0, l = array.length(); i < l; i++) {
                                JSONObject opt = (JSONObject) array.opt(i);
                                MerchantFans merchantFans = MerchantFans.fromJson(opt);
                                msgs.add(merchantFans);
                            }
                            mData.addAll(msgs);
                            if(hasMore){
                                nextOffset = WebUtils.getJsonInt(data, "next_offset", 0);
                            }else {
                                nextOffset = 0;
                            }

                            // Adapter updates are posted through runInHandlerThread after mData
                            // has been filled.
                            ViewUtils.runInHandlerThread(new Runnable() {
                                @Override
                                public void run() {
                                    memberAdapter.fetchMemberFailed(false);
                                    userLogoListView.setPullLoadEnable(hasMore);
                                    memberAdapter.setUnitList(mData);
                                    // The merchant id is handed to the adapter only when there is
                                    // at least one member.
                                    if (mData.size() != 0) {
                                        memberAdapter.setCardMerchantID(mCardMerchantID);
                                    }
                                }
                            });
                        }
                    }
                } else {
                    // getString needs an attached fragment, hence the isAdded check before the
                    // toast.
                    if (isAdded()) {
                        ViewUtils.showToast(getString(R.string.fetch_circle_care_failed_tip), Toast.LENGTH_LONG);
                    }
                }
            }
        });
        r.start();
    }

    //客户端获取私教信息数据
    private void fetchPersonalCoach() {
        // The coach request carries no paging parameters and does not touch the list animations.
        UrlRequest r = new UrlRequest(String.format(MERCHANT_MEMBERS_COACH_URL, mCardMerchantID));
        r.setDelegate(new UrlRequest.RequestDelegate() {
            @Override
            public void requestFailed(UrlRequest request, int statusCode) {

                fetchCoachFailed();
            }

            @Override
            public void requestFinished(UrlRequest request) {
                JSONObject json = request.getJsonData();
                int code = WebUtils.getJsonInt(json, "code", -1);
                if (code == 0) {
                    // A success code clears the coach failure flag even when no coaches come back.
                    ViewUtils.runInHandlerThread(new Runnable() {
                        @Override
                        public void run() {
                            memberAdapter.fetchCoachfailed(false);
                        }
                    });
                    JSONObject data = WebUtils.getJsonObject(json, "data");
                    if (data != null && data.length() > 0) {
                        JSONArray coachs = WebUtils.getJsonArray(data, "coach");
                        // An empty or missing coach array keeps the previous coaches; only a
                        // non-empty array replaces them.
                        if (coachs != null && coachs.length() > 0) {
                            List<PersonalCoach> coachList = new ArrayList<>();
                            for (int i = 0, l = coachs.length(); i < l; i++) {
                                JSONObject opt = (JSONObject) coachs.opt(i);
                                PersonalCoach coach = PersonalCoach.fromJson(opt);
                                coachList.add(coach);
                            }
                            personalCoaches.clear();
                            personalCoaches.addAll(coachList);
                            ViewUtils.runInHandlerThread(new Runnable() {
                                @Override
                                public void run() {
                                    memberAdapter.setPersonalCoaches(personalCoaches);
                                }
                            });

                        }
                    }
                }
            }
        });

        r.start();
    }

    //请求会馆成员失败
    private void fetchMemberFailed() {
        // Hides the empty layout and marks the member section as failed in the adapter.
        ViewUtils.runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                emptyLayout.setVisibility(View.GONE);
                memberAdapter.fetchMemberFailed(true);
            }
        });
    }

    //请求会馆私教失败
    private void fetchCoachFailed() {
        ViewUtils.runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                emptyLayout.setVisibility(View.GONE);
                memberAdapter.fetchCoachfailed(true);
            }
        });
    }

    //停止下拉刷新的进度条动画
    private void stopListViewAnimation() {
        // Stops both animations because this one method serves both refresh and load-more replies.
        ViewUtils.runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                userLogoListView.stopLoadMore();
                userLogoListView.stopRefresh();
            }
        });
    }

    @Override
    public void onReload(int index) {
        // Index 0 reloads coaches and 1 reloads members; any other value does nothing.
        if (index == 0) {
            fetchPersonalCoach();
        } else if (index == 1) {
            fetchMerchantMembers();
        }
    }
}
