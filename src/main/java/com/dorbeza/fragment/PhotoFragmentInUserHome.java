/*
 * Shows one user's photos in a pull-to-refresh list inside the user home page, loading them page
 * by page from the user_images endpoint. Becoming visible and updateUserID both go through
 * fetchTimeJudge, which fetches at once on first display and afterwards only when the saved
 * last-fetch time is missing or more than 60 seconds old. fetchUserPic sends offset and limit, and
 * its callback replaces the three parallel lists on offset zero or appends to them otherwise. It
 * then hands the result to the adapter and switches the loading, empty and failure layouts on the
 * handler thread. Refresh restarts at offset zero; load-more uses the offset from the last
 * response.
 */
package com.dorbeza.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dorbeza.activity.PhotoViewPagerActivity;
import com.dorbeza.adapter.UserHomePhotoAdapter;
import com.dorbeza.base.BaseFragment;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.UserHomePhotoImg;
import com.dorbeza.utils.IOUtils;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.view.XListView;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotoFragmentInUserHome extends BaseFragment implements View.OnClickListener, XListView.IXListViewListener {
	/**
	 * The user id fills the placeholder, so user 42 gives "xxquan/user_images/42".
	 */
	private static final String UER_IMAGES_URL = "xxquan/user_images/%s";
	/**
	 * A single preference key, whatever the user, holding the epoch milliseconds of the last fetch
	 * that returned non-empty data, stored as a string.
	 */
	private static final String LAST_FETCH_FIT_DATA_TIME = "last_fetch_photo_time";
	/**
	 * Page size sent as the limit parameter with every request.
	 */
	private static final int LIMIT = 18;
	
	private LinearLayout layoutLoadFailed;
	private RelativeLayout layoutEmpty;
	private View layoutContent;
	
	
	private Button btnLoadAgain;
	private XListView mPhotoGridView;
	private RelativeLayout loadingTip;
	
	private int mUserID;
	/**
	 * Allows one request at a time: it is set just before the request starts and cleared in both
	 * the success and the failure callback.
	 */
	private volatile boolean isFetching = false;
	UserHomePhotoAdapter adapter;
	
	/**
	 * userPhotoImgLists, thumbLists and originalImgLists are filled together in response order, so
	 * position i refers to the same image in all three.
	 */
	private List<UserHomePhotoImg> userPhotoImgLists;
	private List<String> thumbLists;
	private ArrayList<String> originalImgLists;
	
	/**
	 * Offset sent by the next request; refresh sets it to 0 and load-more copies next_offset into
	 * it.
	 */
	private int nextOffset = 0;
	/**
	 * Offset reported by the last successful response, or 0 when the field is absent.
	 */
	private int next_offset = 0;
	/**
	 * Stays true until fetchTimeJudge has run its first fetch while the fragment is attached.
	 */
	private boolean isFirstVisible = true;
	
	@Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        layoutContent = inflater.inflate(R.layout.photo_fragment_in_user_home,container,false);
        initViews();
        
        return layoutContent;
    }
	
	private void initViews() {
		 mPhotoGridView = (XListView) ViewUtils.find(layoutContent, R.id.id_stickynavlayout_innerscrollview);
		 
		 layoutLoadFailed = (LinearLayout) ViewUtils.find(layoutContent, R.id.usr_homelayout_load_failed);
		 btnLoadAgain = (Button)ViewUtils.find(layoutLoadFailed, R.id.btn_load_again);
		 
		 loadingTip = (RelativeLayout) ViewUtils.find(layoutContent, R.id.usr_home_layout_loading);
		 layoutEmpty = (RelativeLayout) ViewUtils.find(layoutContent, R.id.usr_home_layout_empty);
		 
		 initData();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		
		if (isVisibleToUser) {
			fetchTimeJudge();
		}
	}
	
	private void initData() {
		// The null checks keep data already loaded when the view is inflated again for the same
		// fragment instance.
		if(thumbLists == null){
			thumbLists = new ArrayList<String>();
		}
		
		if(userPhotoImgLists == null){
			userPhotoImgLists = new ArrayList<UserHomePhotoImg>();
		}
		
		if(originalImgLists == null){
			originalImgLists = new ArrayList<String>();
		}
		
		loadingTip.setVisibility(View.VISIBLE);
		adapter = new UserHomePhotoAdapter(getActivity());
		mPhotoGridView.setXListViewListener(this);
		// Load-more stays off until a response reports has_more.
		mPhotoGridView.setPullLoadEnable(false);
		mPhotoGridView.setPullRefreshEnable(true);
		mPhotoGridView.setAdapter(adapter);
		
		btnLoadAgain.setOnClickListener(this);
		
		adapter.setOnImgClickListener(new UserHomePhotoAdapter.OnImgClickListner() {
			@Override
			public void onImgClick(int index) {
				// The index comes from the adapter and is checked against userPhotoImgLists; the
				// viewer opens at the same position in originalImgLists, which is filled in the
				// same order.
				if(index >= 0){
					if(LangUtils.isNotEmpty(userPhotoImgLists) && userPhotoImgLists.size() > index){
						//查看大图
						UserHomePhotoImg photoImg = userPhotoImgLists.get(index);
						if(photoImg != null){
							PhotoViewPagerActivity.PhotoViewPagerIntent intent = new PhotoViewPagerActivity.PhotoViewPagerIntent(getActivity());
							intent.setCurrentIndex(index);
							intent.setTotalPhotoes(originalImgLists);
						    getActivity().startActivity(intent);
						}
					}
				}
			}
		});
	}
	
	//更新用户id
	public void updateUserID(int userID){
		// The offset resets only when the id actually differs, so calling again with the same id
		// keeps paging where it was.
		boolean userChanged = userID != mUserID;
		mUserID = userID;
		if(userChanged){
			nextOffset = 0;
		}
		
		CardSessionManager.getSessionManager().getCardUser();
		
		// After the first display, a different user is fetched straight away without the 60-second
		// check; otherwise fetchTimeJudge decides.
		if(userChanged && !isFirstVisible){
			fetchUserPic();
		}else{
			fetchTimeJudge();
		}
	}
	
	//判断上次请求时间间隔是否符合规范
	private void fetchTimeJudge(){
		//在一个tab页面内左右滑动时Fragment的界面不会重建，所以当第一次显示后，切换回这个tab页面时也需要刷新。
		//同时也要考虑在别的页面设置数据影响到了此页面数据的情况，所以需要判断一分钟内是否重新请求过了数据
		if(isFirstVisible && isAdded()){
			fetchUserPic();
			isFirstVisible = false;
		}else{
			String lastTime = IOUtils.getPreferenceValue(LAST_FETCH_FIT_DATA_TIME);
			// For example, a saved time 30 seconds old skips the request, while one 61 seconds old
			// fetches again.
			if(LangUtils.isEmpty(lastTime) || LangUtils.secondsBetweenDate(new Date(Long.parseLong(lastTime)), new Date()) > 60){
				fetchUserPic();
			}
		}
	}
	
	//请求数据
	private void fetchUserPic(){
		// A request is already running, so only the pull indicators are stopped, letting the
		// gesture finish without starting a second request.
		if (isFetching){
			mPhotoGridView.stopLoadMore();
			mPhotoGridView.stopRefresh();
			return;
		}
		
		// The offset is captured now so that the callback chooses between clearing and appending
		// by the offset actually requested.
		final int requestOffset = nextOffset;
		HashMap<String,Object> params = new HashMap<String, Object>();
		params.put("offset", requestOffset);
        params.put("limit", LIMIT);
        
        UrlRequest urlRequest = new UrlRequest(String.format(UER_IMAGES_URL,mUserID),params);
        isFetching = true;
		urlRequest.setDelegate(new UrlRequest.RequestDelegate() {
			@Override
	        public void requestFinished(final UrlRequest request) {
				
				ViewUtils.runInHandlerThread(new Runnable() {
		             public void run() {
		            	 mPhotoGridView.stopLoadMore();
		     			 mPhotoGridView.stopRefresh();
		             }
		         });
				 
				 // Cleared before the response is parsed, so a new request can start at once.
				 isFetching = false;
				 
				 JSONObject json = request.getJsonData();
				 int code = WebUtils.getJsonInt(json, "code", -1);
				 // A missing code reads as -1 and goes to the toast branch, as does any other
				 // non-zero code.
				 if(code == 0){
					 final JSONObject data = WebUtils.getJsonObject(json, "data");
					
					 if(data != null && data.length() > 0){
						 if(isAdded()){//判断Fragment是否与Activity分离，如果分离则跳过设置
							 ViewUtils.runInHandlerThread(new Runnable() {
						             public void run() {
						            	 mPhotoGridView.setVisibility(View.VISIBLE);
						     			 loadingTip.setVisibility(View.GONE);
						         		 layoutLoadFailed.setVisibility(View.GONE);
						             }
						         });
						 
							// The timestamp is saved only for a non-empty response received while
							// attached, so failed fetches don't delay the next attempt.
							IOUtils.savePreferenceValue(LAST_FETCH_FIT_DATA_TIME, String.valueOf(new Date().getTime()));
						 }
						 
						 final boolean has_more = WebUtils.getJsonBoolean(data, "has_more", false);
						 next_offset = WebUtils.getJsonInt(data, "next_offset", 0);
						 JSONArray imgsArray = WebUtils.getJsonArray(data, "images");
						 
						 if(imgsArray != null){
							 // Offset zero means a refresh or a new user, so earlier images are
							 // dropped instead of being added to.
							 if(requestOffset == 0){
							 	userPhotoImgLists.clear();
							 	thumbLists.clear();
							 	originalImgLists.clear();
							 }
							 List<UserHomePhotoImg> msgs = new ArrayList<UserHomePhotoImg>();
		                    for (int i = 0; i < imgsArray.length(); i++) {
		                    	JSONObject imgJson = WebUtils.getJsonObject(imgsArray, i);
		                    	UserHomePhotoImg img = UserHomePhotoImg.fromJson(imgJson);
		                        msgs.add(img);
		                        
		                        thumbLists.add(img.getThumb());
		                        originalImgLists.add(img.getOriginal());
		                    }
		                    
		                    userPhotoImgLists.addAll(msgs);
						 }
						 
						ViewUtils.runInHandlerThread(new Runnable() {
				             public void run() {
				            	 // When has_more is false or missing, pulling up no longer loads
				            	 // more.
				            	 mPhotoGridView.setPullLoadEnable(has_more);
				                 adapter.setListData(userPhotoImgLists);
				                 // The empty layout shows only when the merged list has no images
				                 // at all.
				                 layoutEmpty.setVisibility((LangUtils.isEmpty(userPhotoImgLists)) ? View.VISIBLE : View.GONE);
				             }
				         });
					 }
				 }else{
					 if(isAdded()){
						 ViewUtils.showToast(getString(R.string.fetch_user_home_photo_find_failed_tip), Toast.LENGTH_LONG);
					 }
				 }
			}

			@Override
			public void requestFailed(UrlRequest request, int errCode) {
				// On failure the list is hidden and the retry layout shown, whatever data was
				// loaded before.
				isFetching = false;
				if(isAdded()){
					 ViewUtils.runInHandlerThread(new Runnable() {
			             public void run() {
			            	 mPhotoGridView.stopLoadMore();
			    			 mPhotoGridView.stopRefresh();
			    			 mPhotoGridView.setVisibility(View.GONE);
			    			 loadingTip.setVisibility(View.GONE);
			    			 layoutEmpty.setVisibility(View.GONE);
			        		 layoutLoadFailed.setVisibility(View.VISIBLE);
			             }
			         });
				}
				
				if(isAdded()){
					 ViewUtils.showToast(getString(R.string.fetch_user_home_photo_find_failed_tip), Toast.LENGTH_LONG);
				}
			}
		});
		
		urlRequest.start();
	}

	@Override
	public void onClick(View v) {
		 if(v == btnLoadAgain){
			 // The retry reuses the current nextOffset, so it repeats the request that failed.
			 fetchUserPic();
		 }
	}

	@Override
	public void onRefresh() {
		nextOffset = 0;
		fetchUserPic();
	}

	@Override
	public void onLoadMore() {
		// Uses the offset the server returned, so paging follows the server's cursor rather than
		// counting the items received.
		nextOffset = next_offset;
		fetchUserPic();
	}
}
