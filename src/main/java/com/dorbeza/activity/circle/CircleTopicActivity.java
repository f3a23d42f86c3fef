/*
 * Shows a paged list of circle posts for one topic and lets the user act on each post. onCreate
 * reads the topic and builds the views and adapter, registers with EventBus, then asks
 * CardDataManager for the first page. Results come back as CircleTopic events on the main thread
 * and are merged into one shared list. Item taps reported by the adapter open other screens,
 * update follow state, or open a bottom dialog that shares, deletes or reports the post.
 */
package com.dorbeza.activity.circle;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorbeza.activity.ClassInfoActivity;
import com.dorbeza.activity.UserHomePageActivity;
import com.dorbeza.adapter.CircleCareMsgListAdapter;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.CardCircle;
import com.dorbeza.model.CircleTopic;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ShareHelper;
import com.dorbeza.utils.SysUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.view.XListView;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CircleTopicActivity extends BaseActivity implements XListView.IXListViewListener,
		CircleCareMsgListAdapter.CircleMsgListListener {
	/**
	 * Page size passed with every fetch, whether first load, refresh, load-more or retry.
	 */
	private static final int LIMIT = 20;
	
	private XListView lvTopic;
	private RelativeLayout loadingLayout;
	private LinearLayout loadFailedLayout;
	private Button loadFailedBtn;
	/**
	 * Replaced by the intent extra when extras exist; it is used both as the title text and as the
	 * fetch key.
	 */
	private String topic = "";
	/**
	 * Offset of the next page to request; a value of 0 makes the next successful result replace
	 * the list instead of appending to it.
	 */
	private int nextOffset = 0;
	/**
	 * The same list instance is handed to the adapter, so every change mutates it and then calls
	 * setList again to refresh the rows.
	 */
	private List<CardCircle> mDatas;
	private CircleCareMsgListAdapter mAdapter;
	/**
	 * Set to true by item events of type 1 and 7.
	 */
	private boolean bDataChanged = false;
	private ShareHelper mShareHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_circle_topic_list);
		Bundle b = this.getIntent().getExtras();
		if(b != null){
			topic = b.getString("fetch_circle_topic_extra");
		}
		initUI();
		initShare();
		initData();
		showLoadingDialog();
		// Registration comes before the first fetch so that a result posted quickly is not lost
		// before this subscriber exists.
		EventBus.getDefault().register(this);
		CardDataManager.fetchTopicList(topic, LIMIT, nextOffset);
	}
	
	private void initUI() {
		this.setTitle("#" + topic + "#", true);
		lvTopic = (XListView) ViewUtils.find(this, R.id.lv_circle_topic);
		loadFailedLayout = (LinearLayout) ViewUtils.find(this, R.id.layout_load_failed);
		loadFailedBtn = (Button)ViewUtils.find(loadFailedLayout, R.id.btn_load_again);
		loadingLayout = (RelativeLayout) ViewUtils.find(this, R.id.layout_loading);
		lvTopic.setXListViewListener(this);
		// Load-more stays off until a result reports that more pages exist.
		lvTopic.setPullLoadEnable(false);
		lvTopic.setPullRefreshEnable(true);
		// The click is handled in onClick below, which retries the fetch.
		loadFailedBtn.setOnClickListener(this);
	}

	private void initData() {
		mDatas = new ArrayList<CardCircle>();
		mAdapter = new CircleCareMsgListAdapter(this);
		lvTopic.setAdapter(mAdapter);
		mAdapter.setCircleMsgListener(this);
		mAdapter.setList(mDatas);
	}
	
	private void updateUI(CircleTopic circleTopic) {
		if (circleTopic.bResult) {
			// An offset of 0 means a first load or a refresh, so old rows are dropped before the
			// new page is added.
			if(nextOffset == 0){
				mDatas.clear();
			}
			// The offset comes from the server result and is read by the next load-more or retry.
			nextOffset = circleTopic.getNextOffset();
			boolean hasMore = circleTopic.hasMore();
			lvTopic.setPullLoadEnable(hasMore);
			mDatas.addAll(circleTopic.getTopicList());
			mAdapter.setList(mDatas);
			lvTopic.setVisibility(View.VISIBLE);
			loadFailedLayout.setVisibility(View.GONE);
			
		} else {
			// Only failure type 1 swaps the list for the failure layout; other failures leave the
			// rows already shown.
			if (circleTopic.nFailedType == 1) {
				lvTopic.setVisibility(View.GONE);
				loadFailedLayout.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onFetchResultTopicMainThread(CircleTopic circleTopic) {
		// Both indicators are stopped because the event does not say whether a refresh or a
		// load-more started the fetch.
		this.dismissLoadingDialog();
		lvTopic.stopLoadMore();
		lvTopic.stopRefresh();
		updateUI(circleTopic);
	}
	
	/**
	 * For example, after two pages the offset might be 40; resetting it to 0 makes updateUI clear
	 * the list when the result arrives.
	 */
	public void onRefresh() {
		nextOffset = 0;
		CardDataManager.fetchTopicList(topic, LIMIT, nextOffset);
	}

	public void onLoadMore() {
		// Reuses the offset saved from the last successful result, so repeated calls before a
		// result arrives request the same page.
		CardDataManager.fetchTopicList(topic, LIMIT, nextOffset);
	}

	@Override
	public void onClickItemInMsgList(int position, int type) {
		// Guards against positions from a list that has since shrunk, for example after a refresh
		// or a delete.
		if(!LangUtils.isEmpty(mDatas) && position < mDatas.size()) {
			final CardCircle uc = mDatas.get(position);
			if(uc != null) {
				// Types 0 and 2 open the post detail with request code 1112, and type 2 also marks
				// the entry as coming from reply; types not listed here are ignored.
				switch(type) {
					case 0:
						if(uc != null){
							Bundle bundle = new Bundle();
							bundle.putLong("unread_msg_id", uc.getCircleID());
							bundle.putInt("circle_reply_count", uc.getReplyNum());
							bundle.putInt("circle_like_count", uc.getLikeNum());
							JumpCenter.Jump2Activity(this, CircleActivity.class, 1112, bundle);
						}
						break;
					case 1:
						bDataChanged = true;
						break;
					case 2:
						Bundle bundle = new Bundle();
						bundle.putLong("unread_msg_id", uc.getCircleID());
						bundle.putBoolean("from_reply", true);
						bundle.putInt("circle_reply_count", uc.getReplyNum());
						bundle.putInt("circle_like_count", uc.getLikeNum());
						JumpCenter.Jump2Activity(this, CircleActivity.class, 1112, bundle);
						break;
					case 3:
						showMoreDialog(uc);
						break;
					case 5:
						ViewUtils.showToast(this.getString(R.string.circle_like_msg_missed), 1);
						break;
					case 6:
						bundle = new Bundle();
						bundle.putInt("current_user_id", uc.getUserID());
						JumpCenter.Jump2Activity(this, UserHomePageActivity.class, 1171, bundle);
						break;
					case 7:
						bDataChanged = true;
						if(LangUtils.isNotEmpty(mDatas)) {
							// Following one post's author marks every loaded post by that same
							// user as followed; for example, three rows from user 7 all flip at
							// once.
							for(CardCircle cc : mDatas) {
								if(cc.getUserID() == uc.getUserID()) {
									cc.setFollow(true);
								}
							}	
							mAdapter.setList(mDatas);
						}
						break;
				}
				
			}
		}
	}
	
	private void initShare() {
		mShareHelper = new ShareHelper(this);
		
		String strQQDesc = ViewUtils.getString(R.string.share_qq_desc_default);
		String strQQTitle = ViewUtils.getString(R.string.share_qq_title_default);
		String strWeiboDesc = ViewUtils.getString(R.string.share_weibo_desc_default);
		String strWeiboTitle = ViewUtils.getString(R.string.share_weibo_title_default);
		String strWeiXinDesc =	ViewUtils.getString(R.string.share_weixin_desc_default);
		String strWeiXinTitle = ViewUtils.getString(R.string.share_weixin_title_default);
		String strPYQDesc =	ViewUtils.getString(R.string.share_pyq_desc_default);
		String strPYQTitle = ViewUtils.getString(R.string.share_pyq_title_default);
		
		mShareHelper.setWxFriendShareDec(strWeiXinTitle, strWeiXinDesc);
		mShareHelper.setWxAllShareDec(strPYQTitle, strPYQDesc);
		mShareHelper.setQQShareDec(strQQTitle, strQQDesc);
		mShareHelper.setWeiboShareDec(strWeiboTitle + "\n" + strWeiboDesc);
	}
	
	private void showMoreDialog(final CardCircle uc) {
		// The dialog is shown before its window is configured, because the custom content view is
		// set on the window only after show.
		final AlertDialog dlg = new AlertDialog.Builder(this, R.style.BkgAlphaBlackDialog).create();
		dlg.show();
		dlg.setCanceledOnTouchOutside(true);
		
		int nWidth = SysUtils.WIDTH;
    	// The width is applied only when SysUtils.WIDTH is positive; otherwise the dialog keeps
    	// its default width.
    	if(nWidth > 0){
    		dlg.getWindow().setLayout(nWidth, LayoutParams.WRAP_CONTENT);
    	}
    	
    	Window window = dlg.getWindow();
        window.setContentView(R.layout.ui_circle_delete_layout);
        window.setGravity(Gravity.BOTTOM);
        
        TextView btnShareOrOrder = (TextView)window.findViewById(R.id.ui_circle_share);
        TextView delete = (TextView)window.findViewById(R.id.ui_circle_delete);
        TextView cancel = (TextView)window.findViewById(R.id.ui_circle_cancel);
        // For posts by someone else, delete becomes report and share becomes an invite, and the
        // invite button stays visible only for message type 0.
        if(!uc.isAuthor()){
        	delete.setText(getResources().getString(R.string.circle_report));
        	btnShareOrOrder.setText(getResources().getString(R.string.circle_invite_go_gym));
        	if(uc.getMsgType() != 0){
        		btnShareOrOrder.setVisibility(View.GONE);
        	}
        }

		btnShareOrOrder.setOnClickListener(new View.OnClickListener() {
			
			@Override
			 public void onClick(View v) {
				// The author branch overwrites the default texts set in initShare, so later shares
				// keep using this post's texts.
				if(uc.isAuthor()){
					mShareHelper.setWxFriendShareDec(uc.getStrWeiXinTitle(), uc.getStrWeiXinDesc());
					mShareHelper.setWxAllShareDec(uc.getStrPYQTitle(), uc.getStrPYQDesc());
					mShareHelper.setQQShareDec(uc.getStrQQTitle(), uc.getStrQQDesc());
					mShareHelper.setWeiboShareDec(uc.getStrWeiboTitle() + "\n" + uc.getStrWeiboDesc());

					mShareHelper.inviteMerchantOrClass(uc.getStrQQUrl(), uc.getStrWeiboUrl(), uc.getStrWeiXinUrl(), uc.getStrPYQUrl()); 
				}else{
					// Non-authors open the class page only for type 0 posts that carry a class id;
					// otherwise the button just closes the dialog.
					if(uc.getMsgType() == 0 && LangUtils.isNotEmpty(uc.getClassID())){
						Bundle bundle = new Bundle();
						bundle.putString("single_card_class_id", uc.getClassID());
						Intent i = new Intent();
						i.setClass(CircleTopicActivity.this, ClassInfoActivity.class);
						i.putExtras(bundle);
						startActivity(i);
					}
				}
				dlg.dismiss();
			 }
		});
        
        delete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			 public void onClick(View v) {
				// The same button deletes the post for its author and reports it for anyone else.
				if(uc.isAuthor()){
					delMSG(uc);
				}else{
					uploadReport();
				}
				dlg.dismiss();
			 }
		});
       
        cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			 public void onClick(View v) {
				dlg.dismiss();
			 }
		});
	}
	
	private void delMSG(final CardCircle uc){
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("msg_id", uc.getCircleID());	
		UrlRequest r =new UrlRequest("/xxquan/del_message", params);
		r.setDelegate(new UrlRequest.RequestDelegate() {
			
			@Override
			public void requestFinished(UrlRequest request) {
				String title = "";
				// Types other than 0, 1 and 2 leave the title empty in the success toast.
				if(uc.getMsgType() == 1){
					title = getString(R.string.msg_title_punch);
				}else if(uc.getMsgType() == 0){
					title = getString(R.string.msg_title_invite);
				}else if(uc.getMsgType() == 2){
					title = getString(R.string.msg_title_new);
				}
				ViewUtils.showToast(getResources().getString(R.string.circle_del_msg_succ,title), 0);
				// The post is removed from the shared list by object, then the adapter is
				// refreshed and the session manager is told that circle data changed.
				ViewUtils.runInHandlerThread(new Runnable() {
					
					@Override
					public void run() {
						CardSessionManager.getSessionManager().notifyCircleInfoChanged();
						mDatas.remove(uc);
						mAdapter.setList(mDatas);
					}
				});
			}
			
			@Override
			public void requestFailed(UrlRequest request, int statusCode,
					String errorString) {
				String title = "";
				// Here type 2 uses the new-post title and every type other than 1 and 2 uses the
				// invite title.
				if(uc.getMsgType() == 1){
					title = getString(R.string.msg_title_punch);
				}else if(uc.getMsgType() == 2){
					title = getString(R.string.msg_title_new);
				}else{
					title = getString(R.string.msg_title_invite);
				}
				ViewUtils.showToast(getResources().getString(R.string.circle_del_msg_failed, title), 0);
			}
		});
		r.start();
	}
	
	private void uploadReport(){
		// When online, the success toast appears 300 ms later; when offline, the failure toast
		// shows at once.
		boolean online = CardSessionManager.getSessionManager().isOnLine();
		if(online){
			ViewUtils.postDelayed(new Runnable(){

				@Override
				public void run() {
					ViewUtils.showToast(getResources().getString(R.string.circle_report_succ),0);
				}
				
			}, 300);
		}else{
			ViewUtils.showToast(this.getResources().getString(R.string.circle_report_failed), 0);
		}
	}

	@Override
	public void onClick(View v) {
		if(v == loadFailedBtn) {
			// Retry uses the current offset, so a failed first load or refresh retries from 0, and
			// a failed load-more retries that same page.
			CardDataManager.fetchTopicList(topic, LIMIT, nextOffset);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering stops EventBus from delivering results to this activity once it is
		// destroyed.
		EventBus.getDefault().unregister(this);
	}
}
