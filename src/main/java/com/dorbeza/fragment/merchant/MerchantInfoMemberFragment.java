/*
 * Shows a gym's members, paged by offset, together with its personal coaches, both loaded over
 * HTTP with UrlRequest. initData reads the merchant id and day from the fragment arguments, builds
 * the lists the adapter draws from and, for a positive id, starts both requests. Members are
 * fetched 20 at a time: a refresh resets the offset to 0, and a load-more uses the offset the
 * server returned. Request callbacks parse the JSON and hand view changes to
 * ViewUtils.runInHandlerThread, and the adapter's reload buttons call back through onReload.
 * EventBus supplies the merchant, with registration in onCreateView and removal in onDetach.
 */
package com.dorbeza.fragment.merchant;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorbeza.adapter.MerchantMemberAdapter;
import com.dorbeza.base.BaseFragment;
import com.dorbeza.model.CardMerchant;
import com.dorbeza.model.MerchantFans;
import com.dorbeza.model.PersonalCoach;
import com.dorbeza.model.event.CardMerchantWebEvent;
import com.dorbeza.model.event.FragmentAttachEvent;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.view.XListView;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Listens to the list's pull gestures and to the adapter's per-section reload buttons.
 */
public class MerchantInfoMemberFragment extends BaseFragment implements XListView.IXListViewListener, MerchantMemberAdapter.OnReloadBtnListener {
	private View layoutContent;
	
	private RelativeLayout userLayout; // 用户
	private XListView userLogoListView; // 用户头像

	private MerchantMemberAdapter memberAdapter; // 用户adapter
	
	
	private CardMerchant mCardMerchant;
	
	/**
	 * mData and personalCoaches are the list objects passed to the adapter's constructor;
	 * responses clear and refill them instead of replacing them.
	 */
	private List<MerchantFans> mData;
	private Date mSelectDateCoach;
	private List<PersonalCoach> personalCoaches;
	/**
	 * Stays -1 unless the arguments or a merchant event set it; both URL patterns put it into the
	 * path.
	 */
	private long mCardMerchantID = -1;
	private RelativeLayout emptyLayout;
	
	private static final int LIMIT  = 20;
	private static final String MERCHANT_MEMBERS_COACH_URL = "client/gym/%s/coach-with-erp";
	/**
	 * %s takes the merchant id, e.g. id 42 gives client/gym/42/member.
	 */
	private static final String MERCHANT_MEMBERS_URL  = "client/gym/%s/member";
	
	/**
	 * Offset of the next member page. 0 means the first page, which also makes the next result
	 * clear mData; it becomes the server's next_offset only while has_more is true.
	 */
	private int nextOffset = 0;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		layoutContent = inflater.inflate(R.layout.fragment_merchant_info_member, container, false);
		// initUI runs before initData because initData sets the adapter on the list view that
		// initUI finds.
		initUI();
		initData();
		if (!EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().register(this);
		EventBus.getDefault().post(new FragmentAttachEvent(true));
		return layoutContent;
	}
	
    private void initData(){
    	// The fragment must be created with arguments; they supply the day and, as a Long, the
    	// merchant id.
    	Bundle bundle = getArguments();
		if (bundle.get("card_merchant_select_date") != null) {
			mSelectDateCoach = (Date) bundle.get("card_merchant_select_date");
		} else {
			mSelectDateCoach = new Date();
		}
		
		if (bundle.get("single_card_merchant_id") != null)
				mCardMerchantID = (Long)bundle.get("single_card_merchant_id");
		
		mData = new ArrayList<MerchantFans>();
		personalCoaches = new ArrayList<PersonalCoach>();
		memberAdapter = new MerchantMemberAdapter(getActivity(), mData, personalCoaches);
    	memberAdapter.setOnReloadBtnListener(this);
    	userLogoListView.setAdapter(memberAdapter);
		
		// Without a positive id nothing is requested; a later merchant event updates the id but
		// starts no fetch itself, so the next pull-to-refresh does.
		if (mCardMerchantID > 0) {
			fetchMerchantMembers();
			fetchPersonalCoach();
		}
    }

	private void initUI() {
		userLayout = (RelativeLayout) ViewUtils.find(layoutContent, R.id.layout_gym_user);
		userLogoListView = (XListView)ViewUtils.find(layoutContent, R.id.id_stickynavlayout_innerscrollview);
		
		emptyLayout = (RelativeLayout)ViewUtils.find(layoutContent, R.id.fragment_merchant_info_empty_layout);
		
		userLogoListView.setXListViewListener(this);
        userLogoListView.setPullLoadEnable(false);
        userLogoListView.setPullRefreshEnable(true);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
    public void onMerchantReceiveMainThread(CardMerchantWebEvent event){
        // A null merchant keeps the previous id.
        mCardMerchant = event.getMerchant();
        if (mCardMerchant != null)
            mCardMerchantID = mCardMerchant.getMerchantID();
    }
	
	@Override
	public void onRefresh() {
		// Resetting the offset makes the result handler clear mData before adding the first page.
		nextOffset = 0;
		fetchMerchantMembers();
	}

	@Override
	public void onLoadMore() {
		fetchMerchantMembers();
	}
	
	private void fetchMerchantMembers(){
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("offset", nextOffset);
		params.put("limit", LIMIT);
		UrlRequest request = new UrlRequest(String.format(MERCHANT_MEMBERS_URL, mCardMerchantID), params);
        request.setDelegate(new UrlRequest.RequestDelegate() {
			
			@Override
			public void requestFinished(UrlRequest request) {
				// The pull animation stops on every finished response, including ones whose body
				// is empty.
				stopListViewAnimation();
				
				// Read before nextOffset is updated below, so it reflects the page that was
				// requested; e.g. a refresh sent with offset 0 drops the old rows.
				if(nextOffset == 0){
					mData.clear();
				}
				
				JSONObject data = request.getJsonData();
				
				// has_more defaults to false when missing, which turns pull-to-load off.
				final boolean hasMore = WebUtils.getJsonBoolean(data, "has_more", false);
				// A body that is empty or has no member array leaves the adapter untouched, apart
				// from the clear above.
				if(data != null && data.size() > 0){
					JSONArray array = WebUtils.getJsonArray(data, "member");
					if(array != null){
						List<MerchantFans> msgs =  new ArrayList<MerchantFans>();
						for (int index = 0, len = array.size(); index < len; index++) {
							JSONObject opt = (JSONObject)array.get(index);
							MerchantFans merchantFans = MerchantFans.fromJson(opt);
							msgs.add(merchantFans);
						}
						mData.addAll(msgs);
						// E.g. has_more true with next_offset 20 makes the next load-more ask for
						// offset 20; has_more false sets the offset back to 0.
						if(hasMore){
							nextOffset = WebUtils.getJsonInt(data, "next_offset", 0);
						}else{
							nextOffset = 0;
						}
						
						// Parsing happens in the request callback, and only the list-view and
						// adapter changes go through runInHandlerThread.
						ViewUtils.runInHandlerThread(new Runnable() {
							@Override
							public void run() {
								memberAdapter.fetchMemberFailed(false);
								userLogoListView.setPullLoadEnable(hasMore);
								memberAdapter.setUnitList(mData);
								// The merchant id reaches the adapter only once at least one
								// member is loaded.
								if(mData.size() != 0)
									memberAdapter.setCardMerchantID(mCardMerchantID);
							}
						});
					}
				}
			}
			
			@Override
			public void requestFailed(UrlRequest request, int statusCode, String errorString) {
				stopListViewAnimation();
				// A failure hides the empty layout and lets the adapter show its member reload
				// state.
				fetchMemberFailed();
			}
		});
        request.start();
	}
	
	private void fetchPersonalCoach(){
		// Coaches come in a single request with no paging parameters.
		UrlRequest request = new UrlRequest(String.format(MERCHANT_MEMBERS_COACH_URL, mCardMerchantID));
		request.setDelegate(new UrlRequest.RequestDelegate() {
			
			@Override
			public void requestFailed(UrlRequest request, int statusCode, String errorString) {
				fetchCoachFailed();
			}
			
			@Override
			public void requestFinished(UrlRequest request) {
				// The coach failed state is cleared as soon as any response arrives, before the
				// body is checked.
				ViewUtils.runInHandlerThread(new Runnable() {
					
					@Override
					public void run() {
						memberAdapter.fetchCoachfailed(false);
					}
				});
				
				JSONObject data = request.getJsonData();
				if(data != null && data.size() > 0){
					JSONArray coachs = WebUtils.getJsonArray(data, "coach");
					// A missing or empty coach array leaves the previous coaches in place.
					if(coachs != null && coachs.size() > 0){
						final List<PersonalCoach> coachList = new ArrayList<PersonalCoach>();
						for(int index = 0 ,len = coachs.size(); index < len; index++){
							JSONObject opt = (JSONObject)coachs.get(index);
							PersonalCoach coach = PersonalCoach.fromJson(opt);
							coachList.add(coach);
						}
						// The shared list is cleared and refilled in the callback, and the adapter
						// is then given that same list object.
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
		});
		request.start();
	}
	
	private void fetchMemberFailed(){
		ViewUtils.runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				emptyLayout.setVisibility(View.GONE);
				memberAdapter.fetchMemberFailed(true);
			}
		});
	}
	
	private void fetchCoachFailed(){
		ViewUtils.runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				emptyLayout.setVisibility(View.GONE);
				memberAdapter.fetchCoachfailed(true);
			}
		});
	}
	
	private void stopListViewAnimation() {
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
		// Index 0 reloads the coaches and index 1 the members at the current offset; other values
		// do nothing.
		if(index == 0){
			fetchPersonalCoach();
		}else if(index == 1){
			fetchMerchantMembers();
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		EventBus.getDefault().unregister(this);
	}
}
