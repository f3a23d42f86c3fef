/*
 * Shows one merchant's moments as a paged, pull-to-refresh list and handles taps on its items.
 * onCreateView inflates the layout, wires the views, reads the merchant id from the arguments and
 * starts the first fetch. Refresh, load-more, the retry button and upload events all go through
 * fetchMerchantComments. That method shares the isFetching guard and the nextOffset cursor, and
 * uses the cursor to decide whether a response replaces or extends mDatas. Item taps open detail
 * or profile screens, or a bottom dialog for share, invite, delete or report. The fragment
 * registers with EventBus when its view is created and unregisters in onDetach.
 */
package com.dorbeza.fragment.merchant;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorbeza.activity.ClassInfoActivity;
import com.dorbeza.activity.UserHomePageActivity;
import com.dorbeza.activity.circle.CircleActivity;
import com.dorbeza.adapter.CircleCareMsgListAdapter;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.base.BaseFragment;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.CardCircle;
import com.dorbeza.model.event.FollowUserEvent;
import com.dorbeza.model.event.MerchantMomentsUploadEvents;
import com.dorbeza.model.event.WebMerchantUnreadEvent;
import com.dorbeza.utils.IOUtils;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ShareHelper;
import com.dorbeza.utils.SysUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.view.XListView;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MerchantInfoMomentsFragment extends BaseFragment implements
		View.OnClickListener, XListView.IXListViewListener, CircleCareMsgListAdapter.CircleMsgListListener {

	private View layoutContent;
	private XListView listView;
	private RelativeLayout emptyLayout;
	private Button loadFailedBtn;
	private LinearLayout loadFailedLayout;

	private CircleCareMsgListAdapter mAdapter;

	private List<CardCircle> mDatas;

	/**
	 * Stays -1 unless the arguments carry an id, and the first fetch only starts when it is
	 * positive.
	 */
	private long mCardMerchantID = -1;
	/**
	 * Page size, sent as the limit parameter on every fetch.
	 */
	private static final int LIMIT = 20;
	/**
	 * Offset of the next page to request. A value of 0 makes the next successful response replace
	 * the list instead of appending to it.
	 */
	private int nextOffset = 0;
	/**
	 * The %s is filled with mCardMerchantID, so merchant 42 gives "client/gym/42/message".
	 */
	private static final String MERCHANT_COMMENTS_URL = "client/gym/%s/message";
	/**
	 * When true, each fetch also saves the merchant's last read message id.
	 */
	private boolean isFromMerchantMomentsActivity;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		layoutContent = inflater.inflate(R.layout.fragment_merchant_info_moments, container, false);
		initUI();
		initData();
		// Guards against registering twice, which EventBus rejects with an exception, if the view
		// is created again before onDetach.
		if(!EventBus.getDefault().isRegistered(this)){
			EventBus.getDefault().register(this);
		}
		return layoutContent;
	}

	private void initData() {
		Bundle bundle = getArguments();
		if(bundle != null){
			// get returns null when the key is absent, so the cast only runs when an id was
			// supplied. It must be stored as a long.
			if(bundle.get("single_card_merchant_id") != null){
				mCardMerchantID = (Long)bundle.get("single_card_merchant_id");
			}
			// getBoolean gives false when the key is missing.
			isFromMerchantMomentsActivity = bundle.getBoolean("from_merchant_moments");
			if(mCardMerchantID > 0){
				fetchMerchantComments();
			}
			
			mDatas = new ArrayList<CardCircle>();
			mAdapter = new CircleCareMsgListAdapter(getActivity());
			listView.setAdapter(mAdapter);
			mAdapter.setList(mDatas);
			mAdapter.setCircleMsgListener(this);
		}
		
	}

	private void initUI() {
		listView =  (XListView) ViewUtils.find(layoutContent, R.id.id_stickynavlayout_innerscrollview);
		emptyLayout = (RelativeLayout) ViewUtils.find(layoutContent, R.id.fragment_merchant_info_empty_layout);
		loadFailedLayout = (LinearLayout) ViewUtils.find(layoutContent, R.id.fragment_merchant_info_layout_load_failed);
		loadFailedBtn = (Button) ViewUtils.find(loadFailedLayout, R.id.btn_load_again);
		// Pull-to-load stays off until a response reports has_more.
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);
		listView.setXListViewListener(this);
		loadFailedBtn.setOnClickListener(this);
	}
	
	/**
	 * Any upload event refetches from the first page.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMerchantMomentsAddMainThread(MerchantMomentsUploadEvents events){
		  // The offset is reset only when idle. Resetting it during a request would make that
		  // response count as page 0 and clear the list. When a fetch is running, the call below
		  // only shows the busy toast.
		  if(!isFetching){
			  nextOffset = 0;
		  }
		  fetchMerchantComments();
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUserFollowMainThread(FollowUserEvent events){
		// Every message by the followed user is updated, since one user may have several posts in
		// the list.
		if(events.bResult){
			if(LangUtils.isNotEmpty(mDatas)){
				for(CardCircle cc : mDatas){
					if(cc.getUserID() == events.getUserID()){
						cc.setFollow(events.isFollowed());
					}
				}
			}
			mAdapter.setList(mDatas);
		}
	}
	
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}

	/**
	 * Set at the start of every fetch and cleared in both callbacks, so only one request runs at a
	 * time.
	 */
	private boolean isFetching = false;
	public void onClick(View v) {
		if(v == loadFailedBtn){
			fetchMerchantComments();
		}
	}

	public void onRefresh() {
		// Same rule as for upload events: while a request is running, the offset is left alone and
		// the fetch call only shows the busy toast.
		if(!isFetching){
			nextOffset = 0;
		}
		fetchMerchantComments();
	}

	/**
	 * The next page starts at nextOffset, which a successful response set to the server's
	 * next_offset.
	 */
	public void onLoadMore() {
		// While a request is running, this only shows the busy toast.
		fetchMerchantComments();
	}
	

	@Override
	public void onClickItemInMsgList(int position, int type) {
		// Stale positions from the adapter are dropped here instead of throwing.
		if(LangUtils.isEmpty(mDatas)){
			return;
		}
		if(position >= mDatas.size()){
			return;
		}
		CardCircle uc = mDatas.get(position);
		if(uc == null){
			return;
		}
		
		// The type code picks the action: 0 and 2 open the message detail (2 also passes
		// from_reply), 3 opens the more dialog, 5 shows a toast, 6 opens the author's home page,
		// and 7 marks the author followed. Any other code does nothing.
		switch(type){
		case 0:{
			LogUtils.d("#### onItemClick pos=%s, uc=%s", position, uc);
			Bundle bundle = new Bundle();
			bundle.putLong("unread_msg_id", uc.getCircleID());
			bundle.putInt("circle_reply_count", uc.getReplyNum());
			bundle.putInt("circle_like_count", uc.getLikeNum());
			JumpCenter.Jump2Activity(getActivity(), CircleActivity.class, 1112, bundle);
			break;
		}
		case 2:{
			Bundle bundle = new Bundle();
			bundle.putLong("unread_msg_id", uc.getCircleID());
			bundle.putBoolean("from_reply", true);
			bundle.putInt("circle_reply_count", uc.getReplyNum());
	    	bundle.putInt("circle_like_count", uc.getLikeNum());
			JumpCenter.Jump2Activity(getActivity(), CircleActivity.class, 1112, bundle);
			break;
		}
		case 3:{
			//更多
			showMoreDialog(uc);
			break;
		}
		case 5:{
			ViewUtils.showToast(getString(R.string.circle_like_msg_missed), Toast.LENGTH_LONG);
			break;
		}
		case 6:{
			Bundle bundle = new Bundle();
			bundle.putInt("current_user_id", uc.getUserID());
			JumpCenter.Jump2Activity(getActivity(), UserHomePageActivity.class, 1171, bundle);
			break;
		}
		case 7:{
			// Marks every message by this user as followed locally, without waiting for a
			// FollowUserEvent.
			if(LangUtils.isNotEmpty(mDatas)){
				for(CardCircle cc : mDatas){
					if(cc.getUserID() == uc.getUserID()){
						cc.setFollow(true);
					}
				}
				mAdapter.setList(mDatas);
			}
			break;
		}
		}
		
	}
	
    private void fetchMerchantComments() {
    	// A second trigger while a request is running gets a toast and no new request.
    	if (isFetching) {
    		ViewUtils.showToast(getString(R.string.circle_care_fetching), Toast.LENGTH_LONG);
    		return;
    	}
    	isFetching = true;
    	HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("offset", nextOffset);
        params.put("limit", LIMIT);
        UrlRequest urlRequest = new UrlRequest(String.format(MERCHANT_COMMENTS_URL, mCardMerchantID), params);
        urlRequest.setDelegate(new UrlRequest.RequestDelegate() {
            public void requestFinished(UrlRequest request) {
            	// Cleared before parsing, so a null or empty response still frees the guard for
            	// the next trigger.
            	isFetching = false;
            	stopListViewAnimation();
                JSONObject data = request.getJsonData();
                // For a null or empty body, the list and nextOffset stay unchanged and only the
                // loading indicators have been stopped.
                if (data != null && data.size() > 0) {
                	boolean bHasMore;
                	// Only has_more equal to 1 counts as more. A missing key or any other value
                	// disables load-more.
                	if(WebUtils.getJsonInt(data, "has_more", 0) == 1){
                		bHasMore = true;
                	}
                	else{
                		bHasMore = false;
                	}
                	// isAdded is checked before the list view is touched, because the callback can
                	// arrive after the fragment has left its activity.
                	if(isAdded()){
                		final boolean hasMoreValue = bHasMore;
                		ViewUtils.runInHandlerThread(new Runnable() {
							public void run() {
								listView.setPullLoadEnable(hasMoreValue);
							}
                		});
                	}
                	JSONArray msgsArray = WebUtils.getJsonArray(data, "msgs");
                	if(msgsArray != null){
                		List<CardCircle> msgs = new ArrayList<CardCircle>();
                		// The stored read position is keyed per merchant, for example
                		// "merchant_topic_last_read_msg_id42", and defaults to 0 when absent or
                		// unparsable.
                		long largestCardCircleReadID = LangUtils.parseLong(IOUtils.getPreferenceValue("merchant_topic_last_read_msg_id"+String.valueOf(mCardMerchantID)), 0);
                		int size = msgsArray.size();
                        for(int i=0; i<size; i++) {
                        	JSONObject messageJson = WebUtils.getJsonObject(msgsArray, i);
                        	CardCircle cc = CardCircle.fromJson(messageJson);
                        	// One unread event is posted each time a message id beats the running
                        	// maximum. With a stored value of 10 and ids 12, 11, 15, events go out
                        	// for 12 and 15, and the maximum ends at 15.
                        	if(cc.getCircleID() > largestCardCircleReadID){
                        		largestCardCircleReadID = cc.getCircleID();
                        		WebMerchantUnreadEvent event = new WebMerchantUnreadEvent();
            		  			event.merchantID = mCardMerchantID;
            		  			event.lastReadMsgID = cc.getCircleID();
            		  			event.unReadTopicsCount = 0;
            		  			event.bResult = true;
            		  			EventBus.getDefault().post(event);
                        	}	
                        	msgs.add(cc);
                        }
                        
                        if (isFromMerchantMomentsActivity) {
                        	CardDataManager.saveMerchantTopicsLastReadMsgID(mCardMerchantID, largestCardCircleReadID);
						}
                        
                        // nextOffset still holds the offset this request was sent with, because it
                        // only changes below. So 0 means a first page and the old items are
                        // dropped.
                        if(nextOffset == 0){
                        	mDatas.clear();
                        }
                        mDatas.addAll(msgs);
                        // With more pages, the cursor moves to the server's next_offset, for
                        // example 0 then 20. Without more, it returns to 0 so the next fetch
                        // starts over.
                        if(bHasMore){
                        	nextOffset = WebUtils.getJsonInt(data, "next_offset", 0);
                        }
                        else{
                        	nextOffset = 0;
                        }
                        if(isAdded()){
                        	updateList();
                        }
                	}
                }
            }
            
            // Any failure, on any page, hides the list and shows the retry layout. nextOffset is
            // kept, so retry asks for the same page again.
            public void requestFailed(UrlRequest request, int statusCode, String errorString) {
            	isFetching = false;
            	stopListViewAnimation();
            	netFailed();
            }
        });
        urlRequest.start();
	}
	
	/**
	 * Deletes one message on the server. On success it removes that object from mDatas and
	 * notifies the session manager, on the handler thread.
	 */
	private void delMSG(final CardCircle uc) {

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("msg_id", uc.getCircleID());

		UrlRequest urlRequest = new UrlRequest("/xxquan/del_message", params);
		urlRequest.setDelegate(new UrlRequest.RequestDelegate() {
			public void requestFinished(UrlRequest request) {
				if(!isAdded()){
					return;
				}
				String title = "";
				// Message types 1, 0 and 2 pick the title used in the toast. Any other type leaves
				// it empty.
				if(uc.getMsgType() == 1){
					title = getActivity().getString(R.string.msg_title_punch);
				}
				else if(uc.getMsgType() == 0){
					title = getActivity().getString(R.string.msg_title_invite);
				}
				else if(uc.getMsgType() == 2){
					title = getActivity().getString(R.string.msg_title_new);
				}
				if(isAdded()){
					ViewUtils.showToast(getActivity().getResources().getString(R.string.circle_del_msg_succ, title), Toast.LENGTH_SHORT);
					ViewUtils.runInHandlerThread(new Runnable(){
	        			public void run() {
	        				CardSessionManager.getSessionManager().notifyCircleInfoChanged();
	        				mDatas.remove(uc);
	                		mAdapter.setList(mDatas);
	        			}
	        		});
				}
			}

			@Override
			public void requestFailed(UrlRequest request, int statusCode, String errorString) {
				String title = "";
				// On failure, every type other than 1 uses the invite title.
				if(uc.getMsgType() == 1){
					title = ViewUtils.getString(R.string.msg_title_punch);
				}
				else {
					title = ViewUtils.getString(R.string.msg_title_invite);
				}
				
				if(isAdded()){
					ViewUtils
					.showToast(getActivity().getResources().getString(R.string.circle_del_msg_failed, title),
							Toast.LENGTH_SHORT);
				}
			}
		});
		urlRequest.start();
	}
	
	/**
	 * Sends no request. When online it shows the success toast after 300 ms, otherwise it shows
	 * the failure toast at once.
	 */
	private void uploadReport() {
		if (CardSessionManager.getSessionManager().isOnLine()) {
			ViewUtils.postDelayed(new Runnable() {
				public void run() {
					ViewUtils.showToast(getActivity().getResources().getString(R.string.circle_report_succ), Toast.LENGTH_SHORT);
				}
			}, 300);
		} else {
			ViewUtils.showToast(getActivity().getResources().getString(R.string.circle_report_failed), Toast.LENGTH_SHORT);
		}
	}
	
	/**
	 * Hides both the list and the empty view so that only the retry layout is visible.
	 */
	private void netFailed(){
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				emptyLayout.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
				loadFailedLayout.setVisibility(View.VISIBLE);
			}
		});
	}
	
	private void stopListViewAnimation(){
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				// The host activity must be a BaseActivity, or this cast throws.
				if(getActivity() != null){
					((BaseActivity)getActivity()).dismissLoadingDialog();
				}
				listView.stopLoadMore();
				listView.stopRefresh();
			}
		});
	}
	
	private ShareHelper mShareHelper;
	/**
	 * Creates a new ShareHelper filled with the default texts for WeChat friends, WeChat moments,
	 * QQ and Weibo. The share click then overwrites those texts with the message's own.
	 */
	private void initShare(){
		mShareHelper = new ShareHelper(getActivity());
		
		String strQQDesc = ViewUtils.getString(R.string.share_qq_desc_default);
		String strQQTitle = ViewUtils.getString(R.string.share_qq_title_default);
    	
		String strWeiboDesc = ViewUtils.getString(R.string.share_weibo_desc_default);
		String strWeiboTitle = ViewUtils.getString(R.string.share_weibo_title_default);
		
		String strWeiXinDesc = ViewUtils.getString(R.string.share_weixin_desc_default);
		String strWeiXinTitle = ViewUtils.getString(R.string.share_weixin_title_default);
		
		String strPYQDesc = ViewUtils.getString(R.string.share_pyq_desc_default);
		String strPYQTitle = ViewUtils.getString(R.string.share_pyq_title_default);
		
		mShareHelper.setWxFriendShareDec(strWeiXinTitle, strWeiXinDesc);
		mShareHelper.setWxAllShareDec(strPYQTitle, strPYQDesc);
		mShareHelper.setQQShareDec(strQQTitle, strQQDesc);
		mShareHelper.setWeiboShareDec(strWeiboTitle+"\n"+strWeiboDesc);
	}
	
	private void showMoreDialog(final CardCircle uc){
		// The dialog is shown first, and then its window's content is replaced with the custom
		// bottom layout.
		final AlertDialog dlg = new AlertDialog.Builder(getActivity(), R.style.BkgAlphaBlackDialog).create();
		dlg.show();        	
		dlg.setCanceledOnTouchOutside(true);
				
	    int screenWidth = SysUtils.WIDTH;
	    // Full screen width is applied only when SysUtils.WIDTH is known to be positive. Otherwise
	    // the dialog keeps its default width.
	    if(screenWidth > 0){
			dlg.getWindow().setLayout(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		
		final Window window = dlg.getWindow();
		window.setContentView(R.layout.ui_circle_delete_layout);
		window.setGravity(Gravity.BOTTOM);
		final TextView btnShareOrOrder = (TextView) window.findViewById(R.id.ui_circle_share);
		final TextView delete = (TextView) window.findViewById(R.id.ui_circle_delete);
		final TextView cancel = (TextView) window.findViewById(R.id.ui_circle_cancel);
		
		// For non-authors, the delete button becomes report and the share button becomes the gym
		// invite. The invite is hidden unless the message is type 0, an invitation. Authors keep
		// the layout's own labels.
		if(!uc.isAuthor()){
			//不是作者
			delete.setText(getActivity().getResources().getString(R.string.circle_report));
			btnShareOrOrder.setText(getActivity().getResources().getString(R.string.circle_invite_go_gym));
			
			if(uc.getMsgType() != 0){
				//非邀请
				btnShareOrOrder.setVisibility(View.GONE);
			}
		}
		btnShareOrOrder.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Authors share using the message's own texts and per-channel URLs. Non-authors
            	// only navigate when the message is an invitation with a non-empty class id.
            	// Otherwise the tap just closes the dialog.
            	if(uc.isAuthor()){
            		initShare();
            		mShareHelper.setWxFriendShareDec(uc.getStrWeiXinTitle(), uc.getStrWeiXinDesc());
            		mShareHelper.setWxAllShareDec(uc.getStrPYQTitle(), uc.getStrPYQDesc());
            		mShareHelper.setQQShareDec(uc.getStrQQTitle(), uc.getStrQQDesc());
            		mShareHelper.setWeiboShareDec(uc.getStrWeiboTitle()+"\n"+uc.getStrWeiboDesc());
            		mShareHelper.inviteMerchantOrClass(uc.getStrQQUrl(), uc.getStrWeiboUrl(), uc.getStrWeiXinUrl(), uc.getStrPYQUrl());
            	}else {
					if(uc.getMsgType() == 0
							&& LangUtils.isNotEmpty(uc.getClassID())){
						//邀请到班课
						Bundle bundle = new Bundle();
						bundle.putString("single_card_class_id", uc.getClassID());
						Intent i = new Intent();
						i.setClass(getActivity(), ClassInfoActivity.class);
						i.putExtras(bundle);
						getActivity().startActivity(i);
					}
				}
            	dlg.dismiss();
            }
        });
		delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// The same button deletes for the author and reports for anyone else.
            	if(uc.isAuthor()){
            		delMSG(uc);
            	}else{
            		uploadReport();
            	}
            	dlg.dismiss();
            }
        });
		cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	dlg.dismiss();
            }
        });
	}
	
	/**
	 * Shows the empty view when mDatas is empty and the list otherwise. The adapter receives the
	 * data 180 ms later, after the visibility change.
	 */
	private void updateList(){
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				if(LangUtils.isEmpty(mDatas)){
					emptyLayout.setVisibility(View.VISIBLE);
					loadFailedLayout.setVisibility(View.GONE);
					listView.setVisibility(View.GONE);
				}
				else{
					emptyLayout.setVisibility(View.GONE);
					loadFailedLayout.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				}
				
				ViewUtils.postDelayed(new Runnable(){
        			public void run() {
        				mAdapter.setList(mDatas);
        			}
        		}, 180);
			}
		});
	}

	/**
	 * Pairs with the registration in onCreateView, so events stop arriving once the fragment
	 * leaves its activity.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		EventBus.getDefault().unregister(this);
	}
}
