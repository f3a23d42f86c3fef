/*
 * Shows one merchant's comments on three swipeable pages: all comments, good ones (rating 3 or
 * more) and bad ones (rating below 3). Each page is an XListView filled by `fetchComments` from
 * "comment/list", with favor 0, 1 or -1, one page at a time. The user's own comment,
 * `mCommentByMe`, comes from `CardCommentPostManager`'s local copy or from "comment/my_comment".
 * The `updateComments*` methods pin it at the head of each matching list on the UI thread.
 * Publishing and editing go through `CommentPublishActivity`. The result is re-posted through
 * `CardCommentPostManager`, and its `onPostState` callback either refreshes the lists or shows
 * retry tips.
 */
package com.dorbeza.card;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v4.view.ViewPager.PageTransformer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorbeza.adapter.CommentListAdapter;
import com.dorbeza.adapter.CommentListAdapter.OnImageItemClickListener;
import com.dorbeza.adapter.CommentListAdapter.OnPraiseClickListner;
import com.dorbeza.adapter.ViewPagerAdapter;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.card.PhotoViewPagerActivity.PhotoViewPagerIntent;
import com.dorbeza.card.model.CardComment;
import com.dorbeza.dialog.CustomDialog;
import com.dorbeza.manager.CardCommentPostManager;
import com.dorbeza.manager.CardCommentPostManager.OnPostStateChangedListener;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.SysUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.view.MutiLayoutButton;
import com.dorbeza.view.XListView;
import com.dorbeza.view.XListView.IXListViewListener;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.web.UrlRequest.RequestDelegate;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentListActivity extends BaseActivity implements OnClickListener,IXListViewListener,
		OnPostStateChangedListener {
	/**
	 * Number of pages, which is also the number of tab titles. It sets the width of the sliding
	 * indicator and the ViewPager's offscreen limit, so all three lists stay alive.
	 */
	private static final int TAB_NUMBER = 3;
	private MutiLayoutButton tabButton;
	private View animationView;
	private ViewPager mViewPager;
	private ViewPagerAdapter mViewPagerAdapter;
	private XListView mListViewAll;
	private CommentListAdapter mAdapterAll;
	/**
	 * Backs the All page. When the user's own comment is known, `updateCommentsAll` keeps it at
	 * index 0, so this list can hold one more entry than the server returned.
	 */
	private volatile List<CardComment> mDatasAll = new ArrayList<CardComment>();
	private XListView mListViewGood;
	private CommentListAdapter mAdapterGood;

	private TextView mTextViewAll;
	private TextView mTextViewGood;
	private volatile List<CardComment> mDatasGood = new ArrayList<CardComment>();
	private TextView mTextViewBad;
	private XListView mListViewBad;
	private CommentListAdapter mAdapterBad;
	private volatile List<CardComment> mDatasBad = new ArrayList<CardComment>();

	/**
	 * -1 means no merchant was passed in. `onCreate` then finishes, and every fetch method does
	 * nothing.
	 */
	private int mCardMerchantID = -1;
	private String mCardMerchantName = "";
	/**
	 * Set false whenever `mCommentByMe` is handed to `CardCommentPostManager` for posting.
	 * `onPostState` then overwrites it with the reported outcome.
	 */
	private boolean bSyncSuccess = true;
	/**
	 * Records whether the user was logged in when this screen opened. `onActivityResult` only
	 * counts a first-time comment into the tab totals when this is true.
	 */
	private boolean bLoginWhenEnter = true;
	/**
	 * Course type ids returned by "client/user_course_types". Publishing is allowed only when this
	 * holds at least one id; otherwise the "not attended" dialog is shown.
	 */
	private ArrayList<Integer> mAttendClasses = new ArrayList<>();
	private static final int REQUEST_CODE_COMMENT_PUBLISH = 7777;
	/**
	 * The current user's comment on this merchant, or null. It can be a local, not yet posted
	 * copy; such copies are recognised elsewhere by a negative comment ID.
	 */
	private CardComment mCommentByMe;

	/**
	 * The favor filter of the page on screen: 0 for All, 1 for Good, -1 for Bad. `onPageSelected`
	 * sets it, and `onRefresh` and `onLoadMore` read it to choose which list to fetch.
	 */
	private int mFavorType = 0;
	private static final int FAVOR_TYPE_GOOD = 1;
	private static final int FAVOR_TYPE_ALL = 0;
	private static final int FAVOR_TYPE_BAD = -1;
	/**
	 * Per-page request sizes and the last page index loaded. The index itself is sent as "offset",
	 * so the second load of All sends offset 1 with limit 10.
	 */
	private int mPageSizeAll = 10;
	private int mPageIndexAll = 0;
	private int mPageSizeGood = 10;
	private int mPageIndexGood = 0;
	private int mPageSizeBad = 10;
	private int mPageIndexBad = 0;
	/**
	 * Totals from the launching intent, -1 when absent. The bad count is derived as all minus
	 * good; for example, 25 and 18 give 7.
	 */
	private int mTotalCountAll = -1;
	private int mTotalCountGood = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// `initView` must run before the intent is read, because `updateTabTitle` draws into
		// `tabButton`, which `initView` looks up.
		setContentView(R.layout.activity_merchant_comments);
		setTitle(getString(R.string.comment_act_title));
		setLeft("");
		setRightImg(R.drawable.btn_go_to_publish_comment);

		initView();

		if (getIntent() != null) {
			mCardMerchantID = getIntent().getIntExtra(
					"publish_comment_merchant_id", -1);
			mCardMerchantName = getIntent().getStringExtra(
					"publish_comment_merchant_name");
			mTotalCountAll = getIntent()
					.getIntExtra(
							"publish_comment_merchant_total_comment_num",
							-1);
			mTotalCountGood = getIntent()
					.getIntExtra(
							"publish_comment_merchant_total_favor_num",
							-1);
			updateTabTitle();
		}

		// Without a merchant id nothing can be fetched, so the screen closes at once.
		if (mCardMerchantID == -1) {
			finish();
		} else {
			if (CardSessionManager.getSessionManager().isLogin()) {
				bLoginWhenEnter = true;
				// Loads the attended classes silently (false) so that a later tap on the publish
				// button can skip the request.
				fetchAttendedClasses(false);
				
				// A locally stored comment takes priority over the server. It is re-posted
				// straight away and pinned into all three lists; only when none exists is the
				// server asked for the user's comment.
				mCommentByMe = CardCommentPostManager.getLocalComment(mCardMerchantID);
				if(mCommentByMe == null){
					fetchMyComment();
				}else{
					CardCommentPostManager.getInstance().postComment(mCommentByMe);
					bSyncSuccess = false;
					
					updateCommentsAll();
					updateCommentsBad();
					updateCommentsGood();
				}
			} else {
				bLoginWhenEnter = false;
			}
			// Starts the All page's refresh; this page is shown first and `mFavorType` starts at
			// All.
			mListViewAll.startRefresh();
			updateListViewFooter();

			// Registers for post outcomes of queued comments. `onDestroy` removes the
			// registration.
			CardCommentPostManager.getInstance().registerOnPostStateChangedListener(this);
		}
	}

	@Override
	public void onBackPressed(){
		Intent i = new Intent();
		i.putExtra("publish_comment_merchant_total_comment_num", mTotalCountAll);
		i.putExtra("publish_comment_merchant_total_favor_num", mTotalCountGood);
		setResult(RESULT_OK, i);
		finish();
		
	}
	
	@Override
	protected boolean onLeftClick(View view){
		onBackPressed();
		return true;
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		
		CardCommentPostManager.getInstance().unregisterOnPostStateChangedListener(this);
	}
	
	@Override
	protected boolean onRightClick(View view) {
		if (!CardSessionManager.getSessionManager().isLogin()) {
			Intent i = new Intent(this, PhoneConfirmActivity.class);
			startActivity(i);
		} else {
			if (this.mAttendClasses == null || this.mAttendClasses.size() < 1) {
				fetchAttendedClasses(true);
			} else {
				jumpToPublishActivity();
			}
		}

		return true;
	}

	/**
	 * Opens the editor for result `REQUEST_CODE_COMMENT_PUBLISH`. When the user already has a
	 * comment, it is passed as "comment_data" so the editor works on that comment instead of
	 * starting a new one.
	 */
	private void jumpToPublishActivity() {
		Bundle bundle = new Bundle();
		if(mCommentByMe != null){
			bundle.putSerializable("comment_data", mCommentByMe);
		}
		bundle.putInt("publish_comment_merchant_id",
				mCardMerchantID);
		bundle.putString(
				"publish_comment_merchant_name",
				mCardMerchantName);

		if (this.mAttendClasses != null) {
			bundle.putIntegerArrayList(
					"publish_comment_courses",
					this.mAttendClasses);
		}
		JumpCenter.Jump2Activity(this, CommentPublishActivity.class,
				REQUEST_CODE_COMMENT_PUBLISH, bundle);
	}
	
	/**
	 * Asks the server for this user's comment on the merchant while a loading dialog is shown.
	 * Both callbacks dismiss the dialog on the UI thread.
	 */
	private void fetchMyComment(){
		if (mCardMerchantID != -1) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("gid", this.mCardMerchantID);

			UrlRequest r = new UrlRequest(
					"comment/my_comment", params);
			LogUtils.d("#### fetchMyComment url=%s", r.getUrl());
			
			showLoadingDialog();
			r.setDelegate(new RequestDelegate() {

				@Override
				public void requestFinished(UrlRequest request) {

					ViewUtils.post(new Runnable() {

						@Override
						public void run() {
							dismissLoadingDialog();
						}
					});
					
					JSONObject json = request.getJsonData();
					LogUtils.d("#### fetchMyComment json=%s", json);
					int code = WebUtils.getJsonInt(json, "code", -1);

					if (code == 0) {
						JSONObject data = WebUtils.getJsonObject(json, "data");
						if(data != null){
							// The server copy is used unless a local copy exists, which then
							// replaces it. All three lists are redrawn so the comment is pinned
							// where its rating belongs.
							mCommentByMe = CardComment.fromJson(data);
							
							CardComment commentByMe = CardCommentPostManager.getLocalComment(mCardMerchantID);
							if(commentByMe != null){
								mCommentByMe = commentByMe;
							}
							updateCommentsAll();
							updateCommentsGood();
							updateCommentsBad();
						}
					}
				}

				@Override
				public void requestFailed(UrlRequest request, int statusCode) {
					ViewUtils.post(new Runnable() {

						@Override
						public void run() {
							dismissLoadingDialog();
						}
					});
				}
			});
			r.start();
		}

	}

	/**
	 * Fetches the course types the user attended at this merchant. When `jumpToPublish` is false
	 * the call runs silently; when true it shows a loading dialog and failure toasts, then opens
	 * the editor or the "not attended" dialog.
	 */
	private void fetchAttendedClasses(final boolean jumpToPublish) {
		if (mCardMerchantID != -1) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("gid", this.mCardMerchantID);

			if (jumpToPublish) {
				showLoadingDialog();
			}
			
			UrlRequest r = new UrlRequest(
					"client/user_course_types", params);
			r.setDelegate(new RequestDelegate() {

				@Override
				public void requestFinished(UrlRequest request) {
					if (jumpToPublish) {
						ViewUtils.post(new Runnable() {

							@Override
							public void run() {
								dismissLoadingDialog();
							}
						});
					}
					JSONObject json = request.getJsonData();
					int code = WebUtils.getJsonInt(json, "code", -1);

					if (code == 0) {
						JSONArray classesArray = WebUtils.getJsonArray(json,
								"data");
						// The old list is replaced only when the response holds at least one
						// entry, so an empty answer keeps whatever was loaded before.
						if (classesArray != null && classesArray.length() > 0) {
							if (mAttendClasses == null) {
								mAttendClasses = new ArrayList<Integer>();
							}
							mAttendClasses.clear();
							int classType = 0;
							for (int i = 0; i < classesArray.length(); i++) {
								classType = WebUtils.getJsonInt(classesArray, i);
								mAttendClasses.add(classType);
							}
						}
						// The choice between editor and dialog runs on the UI thread, after
						// `mAttendClasses` has been filled.
						ViewUtils.post(new Runnable() {

							@Override
							public void run() {
								if (jumpToPublish) {
									if (mAttendClasses != null
											&& mAttendClasses.size() > 0) {
										jumpToPublishActivity();
									} else {
										showHasNotAttendedDialog();
									}
								}
							}
						});
					} else {
						if (jumpToPublish) {
							ViewUtils.showToast(
									getString(R.string.comment_fetch_attend_classes_failed),
									Toast.LENGTH_LONG);
						}
					}
				}

				@Override
				public void requestFailed(UrlRequest request, int statusCode) {
					if (jumpToPublish) {
						ViewUtils.post(new Runnable() {

							@Override
							public void run() {
								dismissLoadingDialog();
							}
						});
						ViewUtils.showToast(
								getString(R.string.comment_fetch_attend_classes_failed),
								Toast.LENGTH_LONG);
					}
				}
			});
			r.startImmediate();
		}
	}

	/**
	 * Sizes the tab indicator to one third of the screen width; for example, a width of 1080 gives
	 * 360. It then builds the pages.
	 */
	private void initView() {
		tabButton = (MutiLayoutButton) findViewById(R.id.button_choose_page);
		updateTabTitle();
		tabButton.setOnClickListener(this);

		animationView = findViewById(R.id.View_animation);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) animationView
				.getLayoutParams();
		lp.width = SysUtils.WIDTH / TAB_NUMBER;
		animationView.setLayoutParams(lp);

		initViewPager();
	}

	/**
	 * Builds the three tab labels from the totals. Each label's text from index 2 to the end gets
	 * an absolute size of `rp(10)`, while the first two characters keep the default size.
	 */
	private void updateTabTitle() {
		String totalCount = LangUtils.parseString(mTotalCountAll);
		String goodCount = LangUtils.parseString(mTotalCountGood);
		String badCount = LangUtils.parseString(mTotalCountAll - mTotalCountGood);
		Spannable[] tabSpannables = new Spannable[TAB_NUMBER];
		Spannable spanString1 = new SpannableString(getString(
				R.string.comment_title_total, totalCount));
		// The span starts at index 2 and runs to the string's end, so the string must have at
		// least two characters; otherwise `setSpan` would throw.
		spanString1.setSpan(new AbsoluteSizeSpan(ViewUtils.rp(10)), 2,
				spanString1.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		Spannable spanString2 = new SpannableString(getString(
				R.string.comment_title_good, goodCount));
		spanString2.setSpan(new AbsoluteSizeSpan(ViewUtils.rp(10)), 2,
				spanString2.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		Spannable spanString3 = new SpannableString(getString(
				R.string.comment_title_bad, badCount));
		spanString3.setSpan(new AbsoluteSizeSpan(ViewUtils.rp(10)), 2,
				spanString3.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		tabSpannables[0] = spanString1;
		tabSpannables[1] = spanString2;
		tabSpannables[2] = spanString3;
		tabButton.setSpanString(tabSpannables);
	}

	/**
	 * Inflates the same page layout three times. Each copy supplies a list, an empty-state image
	 * and a fail tip that acts as a retry button through `onClick`.
	 */
	private void initViewPager() {
		LinearLayout layoutAll = (LinearLayout) View.inflate(this,
				R.layout.comment_list_page, null);
		mListViewAll = (XListView) layoutAll.findViewById(R.id.lv_comments);
		mTextViewAll = (TextView) layoutAll.findViewById(R.id.tv_fail_tip);
		ImageView iv_empty = (ImageView) layoutAll.findViewById(R.id.iv_empty);
		mListViewAll.setEmptyView(iv_empty);
		mTextViewAll.setOnClickListener(this);

		LinearLayout layoutGood = (LinearLayout) View.inflate(this,
				R.layout.comment_list_page, null);
		mListViewGood = (XListView) layoutGood.findViewById(R.id.lv_comments);
		mTextViewGood = (TextView) layoutGood.findViewById(R.id.tv_fail_tip);
		ImageView iv_empty2 = (ImageView) layoutGood.findViewById(R.id.iv_empty);
		mListViewGood.setEmptyView(iv_empty2);
		mTextViewGood.setOnClickListener(this);

		LinearLayout layoutBad = (LinearLayout) View.inflate(this,
				R.layout.comment_list_page, null);
		mListViewBad = (XListView) layoutBad.findViewById(R.id.lv_comments);
		ImageView iv_empty3 = (ImageView) layoutBad.findViewById(R.id.iv_empty);
		mListViewBad.setEmptyView(iv_empty3);
		mTextViewBad = (TextView) layoutBad.findViewById(R.id.tv_fail_tip);
		mTextViewBad.setOnClickListener(this);

		List<View> views = new ArrayList<View>();
		views.add(layoutAll);
		views.add(layoutGood);
		views.add(layoutBad);
		mViewPagerAdapter = new ViewPagerAdapter(views);
		mViewPager = (ViewPager) findViewById(R.id.view_pager);
		mViewPager.setAdapter(mViewPagerAdapter);
		mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());
		// A limit of 3 keeps all pages and their loaded lists in memory while swiping.
		mViewPager.setOffscreenPageLimit(TAB_NUMBER);

		mAdapterAll = new CommentListAdapter(this);
		mListViewAll.setAdapter(mAdapterAll);
		mAdapterAll
				.setOnImageItemClickListener(new OnImageItemClickListener() {

					@Override
					public void onImageItemClick(View view, int commentPostion,
							int imageItemPostion) {
						// Opens the photo viewer on the tapped image, using all image paths of the
						// tapped comment.
						if (!LangUtils.isEmpty(mDatasAll)) {
							PhotoViewPagerIntent intent = new PhotoViewPagerIntent(
									CommentListActivity.this);
							intent.setCurrentIndex(imageItemPostion);
							intent.setTotalPhotoes(mDatasAll
									.get(commentPostion).parseImgsPathes());
							startActivity(intent);
						}
					}
				});

		mAdapterAll
				.setOnPraiseClickListner(new OnPraiseClickListner() {
					@Override
					public void onPraiseClick(View view, int commentPostion) {
						
						// Liking needs a login. A comment with a negative ID has not reached the
						// server yet, so it cannot be liked and only a tip is shown.
						if (!CardSessionManager.getSessionManager().isLogin()) {
							Intent i = new Intent(CommentListActivity.this, PhoneConfirmActivity.class);
							startActivity(i);
						} else {
							if(!LangUtils.isEmpty(mDatasAll)){
								final CardComment uc = mDatasAll.get(commentPostion);
								if(uc != null){
									if(uc.getCommentID() < 0){
										ViewUtils.showToast(getString(R.string.comment_like_fail_tip_0), Toast.LENGTH_LONG);
									}else{
										// Requests the opposite of the current like state. Only
										// after the server answers code 0 is the local copy
										// changed on the UI thread.
										performLikeOrNot(!uc.isLike(), uc.getCommentID(), new RequestDelegate() {
											
											@Override
											public void requestFinished(UrlRequest request) {
												JSONObject json = request.getJsonData();
												LogUtils.d("#### performLikeOrNot json=%s", json);
												int code = WebUtils.getJsonInt(json, "code", -1);
												if(code == 0){
													ViewUtils.post(new Runnable() {
														
														@Override
														public void run() {
															// The count is adjusted before the flag is flipped,
															// so it is based on the old state. A liked comment
															// with 5 likes becomes 4 and unliked; an unliked one
															// with 5 becomes 6 and liked.
															uc.setLikeNum(uc.isLike() ? uc.getLikeNum() - 1 : uc.getLikeNum() + 1);
															uc.setLike(!uc.isLike());
															
															updateCommentsAll();
														}
													});
												}else{
													ViewUtils.showToast(getString(R.string.comment_like_fail_tip_1), Toast.LENGTH_LONG);
												}
											}
											
											@Override
											public void requestFailed(UrlRequest request, int statusCode) {
												ViewUtils.showToast(getString(R.string.comment_like_fail_tip_1), Toast.LENGTH_LONG);
											}
										});
									}
								}
							}
						}
					}
				});
		
		
		// The Good page's adapter; its listeners behave like the All page's, but read `mDatasGood`
		// and redraw only this list.
		mAdapterGood = new CommentListAdapter(this);
		mAdapterGood.setOnImageItemClickListener(new OnImageItemClickListener() {

			@Override
			public void onImageItemClick(View view, int commentPostion,
					int imageItemPostion) {
				if (!LangUtils.isEmpty(mDatasGood)) {
					PhotoViewPagerIntent intent = new PhotoViewPagerIntent(
							CommentListActivity.this);
					intent.setCurrentIndex(imageItemPostion);
					intent.setTotalPhotoes(mDatasGood.get(commentPostion)
							.parseImgsPathes());
					startActivity(intent);
				}
			}

		});
		mAdapterGood
				.setOnPraiseClickListner(new OnPraiseClickListner() {
					@Override
					public void onPraiseClick(View view, int commentPostion) {
						if (!CardSessionManager.getSessionManager().isLogin()) {
							Intent i = new Intent(CommentListActivity.this, PhoneConfirmActivity.class);
							startActivity(i);
						} else {
							if(!LangUtils.isEmpty(mDatasGood)){
								final CardComment uc = mDatasGood.get(commentPostion);
								if(uc != null){
									if(uc.getCommentID() < 0){
										ViewUtils.showToast(getString(R.string.comment_like_fail_tip_0), Toast.LENGTH_LONG);
									}else{
										performLikeOrNot(!uc.isLike(), uc.getCommentID(), new RequestDelegate() {
											
											@Override
											public void requestFinished(UrlRequest request) {
												JSONObject json = request.getJsonData();
												LogUtils.d("#### performLikeOrNot json=%s", json);
												int code = WebUtils.getJsonInt(json, "code", -1);
												if(code == 0){
													ViewUtils.post(new Runnable() {
														
														@Override
														public void run() {
															uc.setLikeNum(uc.isLike() ? uc.getLikeNum() - 1 : uc.getLikeNum() + 1);
															uc.setLike(!uc.isLike());
															updateCommentsGood();
														}
													});
												}else{
													ViewUtils.showToast(getString(R.string.comment_like_fail_tip_1), Toast.LENGTH_LONG);
												}
											}
											
											@Override
											public void requestFailed(UrlRequest request, int statusCode) {
												ViewUtils.showToast(getString(R.string.comment_like_fail_tip_1), Toast.LENGTH_LONG);
											}
										});
									}
								}
							}
						}
					}
				});
		mListViewGood.setAdapter(mAdapterGood);

		// The Bad page's adapter; its listeners behave like the All page's, but read `mDatasBad`
		// and redraw only this list.
		mAdapterBad = new CommentListAdapter(this);
		mAdapterBad.setOnImageItemClickListener(new OnImageItemClickListener() {

			@Override
			public void onImageItemClick(View view, int commentPostion,
					int imageItemPostion) {
				if (!LangUtils.isEmpty(mDatasBad)) {
					PhotoViewPagerIntent intent = new PhotoViewPagerIntent(
							CommentListActivity.this);
					intent.setCurrentIndex(imageItemPostion);
					intent.setTotalPhotoes(mDatasBad.get(commentPostion)
							.parseImgsPathes());
					startActivity(intent);
				}
			}

		});
		mAdapterBad.setOnPraiseClickListner(new OnPraiseClickListner() {
			@Override
			public void onPraiseClick(View view, int commentPostion) {
				if (!CardSessionManager.getSessionManager().isLogin()) {
					Intent i = new Intent(CommentListActivity.this, PhoneConfirmActivity.class);
					startActivity(i);
				} else {
					if(!LangUtils.isEmpty(mDatasBad)){
						final CardComment uc = mDatasBad.get(commentPostion);
						if(uc != null){
							if(uc.getCommentID() < 0){
								ViewUtils.showToast(getString(R.string.comment_like_fail_tip_0), Toast.LENGTH_LONG);
							}else{
								performLikeOrNot(!uc.isLike(), uc.getCommentID(), new RequestDelegate() {
									
									@Override
									public void requestFinished(UrlRequest request) {
										JSONObject json = request.getJsonData();
										LogUtils.d("#### performLikeOrNot json=%s", json);
										int code = WebUtils.getJsonInt(json, "code", -1);
										if(code == 0){
											ViewUtils.post(new Runnable() {
												
												@Override
												public void run() {
													uc.setLikeNum(uc.isLike() ? uc.getLikeNum() - 1 : uc.getLikeNum() + 1);
													uc.setLike(!uc.isLike());
													updateCommentsBad();
												}
											});
										}else{
											ViewUtils.showToast(getString(R.string.comment_like_fail_tip_1), Toast.LENGTH_LONG);
										}
									}
									
									@Override
									public void requestFailed(UrlRequest request, int statusCode) {
										ViewUtils.showToast(getString(R.string.comment_like_fail_tip_1), Toast.LENGTH_LONG);
									}
								});
							}
						}
					}
				}
			}
		});
		mListViewBad.setAdapter(mAdapterBad);

		// All three lists report pull-to-refresh and load-more to this activity. `onRefresh` and
		// `onLoadMore` use `mFavorType` to tell which page is meant.
		mListViewAll.setXListViewListener(this);
		mListViewGood.setXListViewListener(this);
		mListViewBad.setXListViewListener(this);

		// Load-more starts enabled, and `updateListViewFooter` later narrows it to lists that have
		// more entries to load.
		mListViewAll.setPullLoadEnable(true);
		mListViewAll.setPullRefreshEnable(true);
		mListViewGood.setPullLoadEnable(true);
		mListViewGood.setPullRefreshEnable(true);
		mListViewBad.setPullLoadEnable(true);
		mListViewBad.setPullRefreshEnable(true);
		
		mListViewAll.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The list position is one ahead of the data index, so only the first data row is
				// handled. That row is where the own comment is pinned, and it opens the editor
				// only when `isAuthor` is true.
				if (position == 1) {
					if (!LangUtils.isEmpty(mDatasAll)) {
						CardComment uc = mDatasAll.get(position - 1);

						if (uc != null) {
							if (uc.isAuthor()) {
								Bundle bundle = new Bundle();
								bundle.putSerializable("comment_data", uc);
								bundle.putInt("publish_comment_merchant_id", mCardMerchantID);
								bundle.putString("publish_comment_merchant_name", mCardMerchantName);
								JumpCenter.Jump2Activity(CommentListActivity.this, CommentPublishActivity.class, REQUEST_CODE_COMMENT_PUBLISH, bundle);
							}
						}
					}
				}
			}
			
		});
		mListViewGood.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position == 1) {
					if (!LangUtils.isEmpty(mDatasGood)) {
						CardComment uc = mDatasGood.get(position - 1);

						if (uc != null) {
							if (uc.isAuthor()) {
								Bundle bundle = new Bundle();
								bundle.putSerializable("comment_data", uc);
								bundle.putInt("publish_comment_merchant_id", mCardMerchantID);
								bundle.putString("publish_comment_merchant_name", mCardMerchantName);
								JumpCenter.Jump2Activity(CommentListActivity.this, CommentPublishActivity.class, REQUEST_CODE_COMMENT_PUBLISH, bundle);
							}
						}
					}
				}
			}
			
		});
		mListViewBad.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position == 1) {
					if (!LangUtils.isEmpty(mDatasBad)) {
						CardComment uc = mDatasBad.get(position - 1);
						
						if (uc != null) {
							if (uc.isAuthor()) {
								Bundle bundle = new Bundle();
								bundle.putSerializable("comment_data", uc);
								bundle.putInt("publish_comment_merchant_id", mCardMerchantID);
								bundle.putString("publish_comment_merchant_name", mCardMerchantName);
								JumpCenter.Jump2Activity(CommentListActivity.this, CommentPublishActivity.class, REQUEST_CODE_COMMENT_PUBLISH, bundle);
							}
						}
					}
				}
			}
			
		});

		// `View.setAlpha` exists only from API 11. On older devices the pages slide without
		// fading.
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			mViewPager.setPageTransformer(false, new PageTransformer() {

				@SuppressLint("NewApi")
				@Override
				public void transformPage(View view, float position) {
					// Fades pages by their distance from the centre. For example, position 0 gives
					// alpha 1, position ±0.5 gives 0.5, and position ±1 gives 0.
					float normalizedposition = Math.abs(Math.abs(position) - 1);
					view.setAlpha(normalizedposition);
				}
			});
		}
		
	}

	/**
	 * Load-more stays on only while a list is non-empty and shorter than its total. For example,
	 * 10 of 25 keeps it on. With a total of -1 it is off; the bad total is derived as all minus
	 * good.
	 */
	private void updateListViewFooter() {
		if (!LangUtils.isEmpty(mDatasAll) && mDatasAll.size() < mTotalCountAll) {
			mListViewAll.setPullLoadEnable(true);
		} else {
			mListViewAll.setPullLoadEnable(false);
		}
		if (!LangUtils.isEmpty(mDatasGood) && mDatasGood.size() < mTotalCountGood) {
			mListViewGood.setPullLoadEnable(true);
		} else {
			mListViewGood.setPullLoadEnable(false);
		}
		if (!LangUtils.isEmpty(mDatasBad) && mDatasBad.size() < (mTotalCountAll - mTotalCountGood)) {
			mListViewBad.setPullLoadEnable(true);
		} else {
			mListViewBad.setPullLoadEnable(false);
		}
	}

	/**
	 * Sends "like" as 1 to like and -1 to unlike comment `cid`. The caller's delegate handles the
	 * answer.
	 */
	private void performLikeOrNot(boolean bLike, final int cid, RequestDelegate rd){
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("cid", cid);
		params.put("like", bLike ? 1 : -1);

		UrlRequest r = new UrlRequest(
				"comment/like", params);
		LogUtils.d("#### performLikeOrNot url=%s", r.getUrl());
		r.setDelegate(rd);
		r.start();
	}
	
	/**
	 * Requests one page of comments for `favorType` and `pageIndex`; the limit is that page's
	 * size. A page index of 0 or less replaces the list, and any later page is appended.
	 */
	private void fetchComments(final int favorType, final int pageIndex) {
		if (mCardMerchantID != -1) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("gid", this.mCardMerchantID);
			params.put("favor", favorType);
			params.put("offset", pageIndex);
			if (favorType == FAVOR_TYPE_ALL) {
				params.put("limit", mPageSizeAll);
			} else if (favorType == FAVOR_TYPE_GOOD) {
				params.put("limit", mPageSizeGood);
			} else if (favorType == FAVOR_TYPE_BAD) {
				params.put("limit", mPageSizeBad);
			}

			UrlRequest r = new UrlRequest(
					"comment/list", params);
			LogUtils.d("#### fetchComments url=%s", r.getUrl());
			r.setDelegate(new RequestDelegate() {

				@Override
				public void requestFinished(UrlRequest request) {
					JSONObject json = request.getJsonData();
					LogUtils.d("#### fetchComments favorType =%s, json=%s",
							favorType, json);
					int code = WebUtils.getJsonInt(json, "code", -1);

					if (code == 0) {
						JSONArray commentsArray = WebUtils.getJsonArray(json,
								"data");
						if (commentsArray != null) {
							List<CardComment> comments = new ArrayList<CardComment>();
							JSONObject j = null;
							for (int i = 0; i < commentsArray.length(); i++) {
								j = WebUtils.getJsonObject(commentsArray, i);
								comments.add(CardComment.fromJson(j));
							}

							// The stored page index is updated only on success, so a failed
							// load-more retries the same next page.
							if (favorType == FAVOR_TYPE_ALL) {
								mPageIndexAll = pageIndex;
								if (mPageIndexAll <= 0) {
									mDatasAll.clear();
								}
								mDatasAll.addAll(comments);

								updateCommentsAll();
							} else if (favorType == FAVOR_TYPE_GOOD) {
								mPageIndexGood = pageIndex;
								if (mPageIndexGood <= 0) {
									mDatasGood.clear();
								}
								mDatasGood.addAll(comments);

								updateCommentsGood();
							} else if (favorType == FAVOR_TYPE_BAD) {
								mPageIndexBad = pageIndex;
								if (mPageIndexBad <= 0) {
									mDatasBad.clear();
								}

								mDatasBad.addAll(comments);

								updateCommentsBad();
							}
						} else {
							String strTip = "";
							if (favorType == FAVOR_TYPE_ALL) {
								strTip = CommentListActivity.this
										.getString(R.string.comment_tip_total);
							} else if (favorType == FAVOR_TYPE_GOOD) {
								strTip = CommentListActivity.this
										.getString(R.string.comment_tip_good);
							} else if (favorType == FAVOR_TYPE_BAD) {
								strTip = CommentListActivity.this
										.getString(R.string.comment_tip_bad);
							}
							ViewUtils.showToast(
									getString(R.string.comment_fetch_failed,
											strTip), Toast.LENGTH_LONG);
						}
					} else {
						String strTip = "";
						if (favorType == FAVOR_TYPE_ALL) {
							strTip = CommentListActivity.this
									.getString(R.string.comment_tip_total);
						} else if (favorType == FAVOR_TYPE_GOOD) {
							strTip = CommentListActivity.this
									.getString(R.string.comment_tip_good);
						} else if (favorType == FAVOR_TYPE_BAD) {
							strTip = CommentListActivity.this
									.getString(R.string.comment_tip_bad);
						}
						ViewUtils.showToast(
								getString(R.string.comment_fetch_failed,
										strTip), Toast.LENGTH_LONG);
					}

					// The refresh and load-more indicators are stopped on the UI thread in every
					// outcome, so a list never stays stuck in its loading state.
					ViewUtils.post(new Runnable() {

						@Override
						public void run() {
							if (favorType == FAVOR_TYPE_ALL) {
								mListViewAll.stopRefresh();
								mListViewAll.stopLoadMore();
							} else if (favorType == FAVOR_TYPE_GOOD) {
								mListViewGood.stopRefresh();
								mListViewGood.stopLoadMore();
							} else if (favorType == FAVOR_TYPE_BAD) {
								mListViewBad.stopRefresh();
								mListViewBad.stopLoadMore();
							}
						}
					});
				}

				@Override
				public void requestFailed(UrlRequest request, int statusCode) {
					ViewUtils.post(new Runnable() {

						@Override
						public void run() {
							if (favorType == FAVOR_TYPE_ALL) {
								mListViewAll.stopRefresh();
								mListViewAll.stopLoadMore();
							} else if (favorType == FAVOR_TYPE_GOOD) {
								mListViewGood.stopRefresh();
								mListViewGood.stopLoadMore();
							} else if (favorType == FAVOR_TYPE_BAD) {
								mListViewBad.stopRefresh();
								mListViewBad.stopLoadMore();
							}
						}
					});
				}
			});
			r.start();
		}
	}

	/**
	 * Keeps the invariant that index 0 of `mDatasAll` is the own comment when one is known. Any
	 * old author entry at the head is removed first so the comment is never listed twice. With no
	 * own comment, a leftover author entry, for example after a delete, is stripped.
	 */
	private void updateCommentsAll(){
		ViewUtils.post(new Runnable() {
			
			@Override
			public void run() {
				if(mCommentByMe != null){
					if(mDatasAll == null){
						mDatasAll = new ArrayList<CardComment>();
					}
					
					if(mDatasAll.size() <= 0){
						mDatasAll.add(mCommentByMe);
					}else{
						if(mDatasAll.get(0).isAuthor()){
							mDatasAll.remove(0);
						}
						mDatasAll.add(0,mCommentByMe);
					}
				}else if(mDatasAll != null && mDatasAll.size() > 0 && mDatasAll.get(0).isAuthor()){
					mDatasAll.remove(0);
				}
				
				// The adapter is given the list after the head is fixed, and the footer is
				// recomputed because the size may have changed.
				mAdapterAll.setList(mDatasAll);
				
				updateListViewFooter();
			}
		});
	}
	
	/**
	 * Same pinning as `updateCommentsAll`, but the own comment is put back only when its rating is
	 * 3 or more. After an edit from 4 to 2, it is removed here and added by `updateCommentsBad`
	 * instead.
	 */
	private void updateCommentsGood(){
		ViewUtils.post(new Runnable() {
			
			@Override
			public void run() {
				if(mCommentByMe != null){
					if(mDatasGood == null){
						mDatasGood = new ArrayList<CardComment>();
					}
					
					if(mDatasGood.size() <= 0){
						if(mCommentByMe.getRating() >= 3){
							mDatasGood.add(mCommentByMe);
						}
					}else{
						if(mDatasGood.get(0).isAuthor()){
							mDatasGood.remove(0);
						}
						if(mCommentByMe.getRating() >= 3){
							mDatasGood.add(0,mCommentByMe);
						}
					}
				}else if(mDatasGood != null && mDatasGood.size() > 0 && mDatasGood.get(0).isAuthor()){
					mDatasGood.remove(0);
				}
					
				mAdapterGood.setList(mDatasGood);
				
				updateListViewFooter();
			}
		});

	}
	
	/**
	 * Mirror of `updateCommentsGood` for ratings below 3. The two together place the own comment
	 * on exactly one of the Good and Bad pages.
	 */
	private void updateCommentsBad(){
		ViewUtils.post(new Runnable() {
			
			@Override
			public void run() {
				if(mCommentByMe != null){
					if(mDatasBad == null){
						mDatasBad = new ArrayList<CardComment>();
					}
					
					if(mDatasBad.size() <= 0){
						if(mCommentByMe.getRating() < 3){
							mDatasBad.add(mCommentByMe);
						}
					}else{
						if(mDatasBad.get(0).isAuthor()){
							mDatasBad.remove(0);
						}
						if(mCommentByMe.getRating() < 3){
							mDatasBad.add(0,mCommentByMe);
						}
					}
				}else if(mDatasBad != null && mDatasBad.size() > 0 && mDatasBad.get(0).isAuthor()){
					mDatasBad.remove(0);
				}
				
				mAdapterBad.setList(mDatasBad);
				
				updateListViewFooter();
			}
		});

	}
	
	@Override
	public void onRefresh() {
		fetchComments(mFavorType, 0);
	}

	@Override
	public void onLoadMore() {
		if (mFavorType == FAVOR_TYPE_ALL) {
			fetchComments(mFavorType, mPageIndexAll + 1);
		} else if (mFavorType == FAVOR_TYPE_GOOD) {
			fetchComments(mFavorType, mPageIndexGood + 1);
		} else if (mFavorType == FAVOR_TYPE_BAD) {
			fetchComments(mFavorType, mPageIndexBad + 1);
		}
	}

	/**
	 * Tells the user they cannot comment without attending. The positive button opens the merchant
	 * page with "go_to_book" set, and the negative button just closes the dialog.
	 */
	private void showHasNotAttendedDialog() {
		CustomDialog.Builder b = new CustomDialog.Builder(this)
				.setPositiveButton(R.string.comment_to_book,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Bundle b = new Bundle();
								b.putBoolean("go_to_book", true);
								JumpCenter.Jump2Activity(
										CommentListActivity.this,
										MerchantInfoActivity.class, -1, b);
							}
						}).setNegativeButton(R.string.comment_next_time, null);
		CustomDialog d = b.create();
		d.setMessage(getString(R.string.comment_add_confict));
		d.show();
	}

	@Override
	public void onClick(View v) {
		// A tap on the tab button moves the pager to the tapped tab's index.
		if(v.equals(tabButton)){
			int index = tabButton.whichIsClick();
			mViewPager.setCurrentItem(index, true);
		}else if(v.equals(mTextViewAll) || v.equals(mTextViewBad) || v.equals(mTextViewGood)){
			mTextViewAll.setVisibility(View.GONE);
			mTextViewGood.setVisibility(View.GONE);
			mTextViewBad.setVisibility(View.GONE);
			
			CardCommentPostManager.getInstance().postComment(mCommentByMe);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CODE_COMMENT_PUBLISH) {
				if(data == null){
					return;
				}
				
				// The editor reports either a delete or an edited comment. A delete lowers the
				// totals, never below 0, clears the own comment, and redraws every list so the
				// pinned head entry is removed.
				boolean bDeleteComment = data.getBooleanExtra("comment_delete_success", false);
				if(bDeleteComment){
					boolean bIsGood = data.getBooleanExtra("comment_good_before_delete_success", false);
					if(bIsGood && mTotalCountGood > 0){
						--mTotalCountGood;
					}
					if(mTotalCountAll > 0){
						--mTotalCountAll;
					}
					updateTabTitle();
					
					if(mCommentByMe != null){
						mCommentByMe = null;
					}
					
					updateCommentsAll();
					updateCommentsBad();
					updateCommentsGood();
				}else{
					CardComment uc = (CardComment) data.getSerializableExtra("comment_data");
					if(uc != null){
						// For an edit, counts change only when the rating crosses 3. For example,
						// old 4 and new 2 lowers the good total and shows the Bad page; old 2 and
						// new 4 raises it and shows the Good page. The all total is unchanged.
						if(mCommentByMe != null){
							if(uc.getRating() >= 3){
								if(mCommentByMe.getRating() < 3){
									++mTotalCountGood;
									updateTabTitle();
									
									mCommentByMe = uc;
									updateCommentsGood();
									updateCommentsBad();
									mViewPager.setCurrentItem(1);
								}
							}else{
								if(mCommentByMe.getRating() >= 3){
									if(mTotalCountGood > 0){
										--mTotalCountGood;
									}
									updateTabTitle();
									
									mCommentByMe = uc;
									updateCommentsBad();
									updateCommentsGood();
									mViewPager.setCurrentItem(2);
								}
							}
						}else{
							// A first comment is counted into the totals only if the user was
							// logged in at entry.
							if(bLoginWhenEnter){
								++mTotalCountAll;
								if(uc.getRating() >= 3){
									++mTotalCountGood;
								}
								updateTabTitle();
							}
						}


						// The new comment is pinned and queued for posting. `onPostState` later
						// reports whether the post succeeded.
						mCommentByMe = uc;
						bSyncSuccess = false;
						
						updateCommentsAll();
						if(mFavorType == FAVOR_TYPE_GOOD){
							updateCommentsGood();
						}else if(mFavorType == FAVOR_TYPE_ALL){
							
						}else if(mFavorType == FAVOR_TYPE_BAD){
							updateCommentsBad();
						}
						
						CardCommentPostManager.getInstance().postComment(mCommentByMe);
					}
					
				}
			}
		}
	}

	@Override
	public void onPostState(final CardComment cardComment, final boolean bSuccess) {
		ViewUtils.post(new Runnable() {
			
			@Override
			public void run() {
				if(cardComment != null && mCommentByMe != null && cardComment.getMerchantID() == mCommentByMe.getMerchantID()){
					bSyncSuccess = bSuccess;
					
					if(bSuccess){
						if(mFavorType == FAVOR_TYPE_ALL){
							mListViewAll.startRefresh();
						}else{
							mViewPager.setCurrentItem(0);
						}
						
						mTextViewAll.setVisibility(View.GONE);
						mTextViewGood.setVisibility(View.GONE);
						mTextViewBad.setVisibility(View.GONE); 
					}else{
						// show the retry tips
						mViewPager.setCurrentItem(0);
						mTextViewAll.setVisibility(View.VISIBLE);
						if(cardComment.getRating() >= 3){
							mTextViewGood.setVisibility(View.VISIBLE);
						}else{
							mTextViewBad.setVisibility(View.VISIBLE); 
						}
					}
				}
			}
		});
	}
	
	
	/**
	 * Keeps the tab colours, `mFavorType` and the indicator position in step with the pager. `lp`
	 * is the indicator's own LayoutParams object, so changing its margin and setting it again
	 * moves the indicator.
	 */
	public class MyOnPageChangeListener implements OnPageChangeListener {

		int offset = (SysUtils.WIDTH / TAB_NUMBER);
		int start = 0;
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) animationView
				.getLayoutParams();

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageSelected(int position) {
			// Highlights the selected tab, records its filter, and refreshes its list on every
			// selection.
			tabButton.setTextColorWithIndex(
					getResources().getColor(R.color.papaya_primary_color),
					position);

			if (position == 0) {
				mFavorType = FAVOR_TYPE_ALL;
				mListViewAll.startRefresh();
			} else if (position == 1) {
				mFavorType = FAVOR_TYPE_GOOD;
				mListViewGood.startRefresh();
			} else if (position == 2) {
				mFavorType = FAVOR_TYPE_BAD;
				mListViewBad.startRefresh();
			}
		}

		@Override
		public void onPageScrolled(int postion, float positionOffset,
				int positionOffsetPixels) {
			// Moves the indicator in proportion to the swipe. Between pages 0 and 1, the margin is
			// `offset × positionOffset`; between pages 1 and 2, it starts at one third of the
			// width. For example, with a width of 1080, halfway from page 1 to 2 gives 360 + 180 =
			// 540.
			if ((mViewPager.getCurrentItem() == 0 && postion == 0)
					|| (mViewPager.getCurrentItem() == 1 && postion == 0)) {
				start = 0;
				lp.leftMargin = (int) (start + offset * positionOffset);
				animationView.setLayoutParams(lp);
			} else if ((mViewPager.getCurrentItem() == 2 && postion == 1)
					|| (mViewPager.getCurrentItem() == 1 && postion == 1)) {
				start = SysUtils.WIDTH / TAB_NUMBER;
				lp.leftMargin = (int) (start + offset * positionOffset);
				animationView.setLayoutParams(lp);
			}
		}

	}

}
