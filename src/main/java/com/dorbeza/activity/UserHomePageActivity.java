/*
 * Shows one member's profile page. The user id comes from the launching Intent, and the member is
 * loaded either from the locally saved JSON of the signed-in user or from the server through
 * CardDataManager. initUI wires the views, and updateUI fills them from mCardUser, with
 * placeholders while it is still null. A tab strip drives a ViewPager of circle, photo and, for
 * other non-admin members, fitness-data fragments. Follow and unfollow requests update the
 * counters and post EventBus events. The background image is downloaded to a local file before
 * Glide shows it. On back, a result flag tells the previous screen whether anything changed.
 */
package com.dorbeza.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.dorbeza.activity.user.UserFansActivity;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.dialog.CustomDialog;
import com.dorbeza.fragment.userhome.CircleFragmentInUserHome;
import com.dorbeza.fragment.userhome.FitDataFragmentInUserHome;
import com.dorbeza.fragment.userhome.PhotoFragmentInUserHome;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.CardCircle;
import com.dorbeza.model.CardUser;
import com.dorbeza.model.event.FansFollowStateChangeEvent;
import com.dorbeza.model.event.FollowUserEvent;
import com.dorbeza.model.event.UserInfoUpdatedEvent;
import com.dorbeza.utils.IOUtils;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.SysUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.view.RoundCachedImageView;
import com.dorbeza.view.StickyNavLayout;
import com.dorbeza.view.TabView;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements StickyNavLayout.ScrollListener so that scrolling the sticky header fades the title
 * bar in through showTitle; click handling for every view arrives through onClick.
 */
public class UserHomePageActivity extends BaseActivity implements StickyNavLayout.ScrollListener
{
	/**
	 * Relative endpoint paths given to UrlRequest; each request posts the target member's id as
	 * "uid".
	 */
	private final static String FOLLOW_URL = "/xxquan/follow"; // 关注
	private final static String UN_FOLLOW_URL = "/xxquan/unfollow";
	
	/**
	 * -1 means no id yet; any value of 0 or less from the Intent makes initData finish the
	 * activity.
	 */
	private int mUserID = -1;
	private StickyNavLayout mStickyNavLayout;
	private LinearLayout layoutBack;
	private RelativeLayout layoutTitle;
	private TextView tvTitle;
	private TextView tvEditUserInfo;
	private TextView btnCare;
	private ImageView btnBack;
	private RelativeLayout layoutAgeHeightWeight;
	
	private ImageView ivUserBackImg;
	private RoundCachedImageView ivUserLogo;
	private TextView tvUserName;
	private TextView tvUserGenderAge;
	private TextView tvUserHeight;
	private TextView tvUserWeight;
	
	private LinearLayout layoutCareNum;
	private TextView tvCareNum;
	private View verticalLine;
	private LinearLayout layoutFansNum;
	private TextView tvFansNum;
	private TextView tvUserDesc;
	
	private TabView mTabView;
	private ViewPager mViewPager;
	private FitDataFragmentInUserHome mfitDataFragment;
	private CircleFragmentInUserHome mCircleFragment;
	private PhotoFragmentInUserHome mPhotoFragment;
	
	/**
	 * Set by initData and updateUsrInfo and read inside posted runnables, so it is volatile to
	 * keep those reads current across threads.
	 */
	private volatile boolean isMe = false;
	/**
	 * Null until the member is known; most handlers check it before use because it stays null
	 * during a server fetch and after a failed one.
	 */
	private CardUser mCardUser;
	
	private boolean bDataChanged = false; // 数据有变化，则在finish之前通知上一个界面进行Refresh
	/**
	 * Follow state captured by updateUI; onBackPressed compares the current state to it to decide
	 * whether the previous screen must refresh.
	 */
	private boolean bOriginFollowState = false;
	
	/**
	 * Page positions in the pager, also used to index the icon arrays and to build the fragment
	 * tags read by getFragmentCache.
	 */
	private static final int INDEX_OF_PAGE_USER = 0;
	private static final int INDEX_OF_PAGE_PHOTO = 1;
	private static final int INDEX_OF_PAGE_FIT_DATA = 2;
	private static final int TAB_COUNT = 3;
	
	private static final int ME_TAB_COUNT = 2; // 自己是没有健身数据的tab
	
	// tab view用图标
	private static final int[] ICON_IDS_SELECTED = new int[] {
		R.drawable.ic_user_comments_chosed,
		R.drawable.ic_user_phto_tab_chosed,
		R.drawable.ic_user_fit_data_tab_chosed };
	/**
	 * Parallel to ICON_IDS_SELECTED, so index i holds the normal icon of the same tab.
	 */
	private static final int[] ICON_IDS_NORMAL = new int[] {
		R.drawable.ic_user_comments_normal,
		R.drawable.ic_user_phto_tab_normal,
		R.drawable.ic_user_fit_data_tab_normal };
	
	/**
	 * Created lazily by updateUserBackImg for background downloads.
	 */
	private OkHttpClient mOkHttpClient;
	/**
	 * Tag of the latest background download; it is incremented before each new request so that
	 * cancel(tag) only ever aims at the most recent call.
	 */
	private int mCurrentCallTag = 333;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// initData later reads mUserID again from the Intent, so the value restored from the saved
		// state here is replaced by the Intent's value.
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_user_home_page);
		
		if (savedInstanceState != null)
		{
			mUserID = savedInstanceState.getInt("current_user_id");
		}
		
		initData();
		initUI();
		// For another member, or when no local JSON exists, the profile comes from the server, and
		// fetchUserInfo builds the pager once it arrives.
		if (mCardUser == null)
			fetchUserInfo();
		
		// Runs even while mCardUser is null, so the placeholder texts show until the fetch
		// completes.
		updateUI();
		
		// Registered last so that onUserInfoUpdatedEventMainThread can only fire after the views
		// exist; onDestroy unregisters it.
		EventBus.getDefault().register(this);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		LogUtils.d("3030 UserHomePageActivity onSaveInstanceState()");
		outState.putInt("current_user_id", mUserID);
	}
	
	/**
	 * Resolves whether the id is the signed-in user. Only in that case is mCardUser filled at
	 * once, from the preference JSON; every other member starts null and is fetched.
	 */
	private void initData()
	{
		mUserID = getIntent().getIntExtra("current_user_id", -1);
		if (mUserID <= 0)
			finish();
		else
		{
			if (CardSessionManager.getSessionManager().getCardUser() != null && mUserID == CardSessionManager.getSessionManager().getCardUser().getUserID())
			{
				isMe = true;
				
				String localString = IOUtils.getPreferenceValue("card_user_json_data");
				if (LangUtils.isNotEmpty(localString))
				{
					JSONObject data = WebUtils.parseJsonObject(localString);
					mCardUser = CardUser.getCardUserByJson(data);
				}
			}
			else
			{
				isMe = false;
				mCardUser = null;
			}
		}
	}
	
	@Override
	protected boolean isStatusBarOverlay()
	{
		return true;
	}
	
	/**
	 * Builds the activity result before delegating to super. The extra "user_home_data_changed" is
	 * true when setDataChanged or a circle-detail result set it, or when the follow state now
	 * differs from the state captured by updateUI, for example followed at load and unfollowed
	 * now.
	 */
	@Override
	public void onBackPressed()
	{
		Intent i = new Intent();
		if (mCardUser != null && mCardUser.isFollowed() != bOriginFollowState)
			bDataChanged = true;
		
		LogUtils.d("2424 bDataChanged = %s", bDataChanged);
		i.putExtra("user_home_data_changed", bDataChanged);
		setResult(RESULT_OK, i);
		
		// Listeners elsewhere learn of the change through FansFollowStateChangeEvent, in addition
		// to the activity result.
		if (bDataChanged)
			EventBus.getDefault().post(new FansFollowStateChangeEvent(true));
		
		super.onBackPressed();
	}
	
	@SuppressWarnings("deprecation")
	private void initUI()
	{
		layoutTitle = (RelativeLayout)findViewById(R.id.layout_title);
		tvTitle = (TextView)findViewById(R.id.center_title_text);
		// The title text starts fully transparent; showTitle raises its alpha as the header
		// scrolls away.
		tvTitle.setTextColor(tvTitle.getTextColors().withAlpha(0));
		
		mStickyNavLayout = (StickyNavLayout)findViewById(R.id.stick_nav_layout);
		mStickyNavLayout.setOnScrollListener(this);
		
		layoutBack = (LinearLayout)findViewById(R.id.left_layout);
		layoutBack.setOnClickListener(this);
		
		tvEditUserInfo = (TextView)findViewById(R.id.tv_edit_info);
		tvEditUserInfo.setOnClickListener(this);
		btnCare = (TextView)findViewById(R.id.tv_care_user);
		btnCare.setOnClickListener(this);
		btnBack = (ImageView)findViewById(R.id.btn_back);
		
		ivUserBackImg = (ImageView)findViewById(R.id.iv_user_back_img);
		// Darkens the background image with a translucent black filter so that the white texts
		// over it stay readable.
		ivUserBackImg.setColorFilter(getResources().getColor(R.color.alpha_20_percent_black));
		ivUserBackImg.setOnClickListener(this);
		
		ivUserLogo = (RoundCachedImageView)findViewById(R.id.iv_user_logo);
		ivUserLogo.setOnClickListener(this);
		tvUserName = (TextView)findViewById(R.id.tv_user_name);
		tvUserGenderAge = (TextView)findViewById(R.id.tv_user_gender_age);
		
		layoutAgeHeightWeight = (RelativeLayout)findViewById(R.id.layout_gender_h_w);
		tvUserHeight = (TextView)findViewById(R.id.tv_user_height);
		tvUserWeight = (TextView)findViewById(R.id.tv_user_weight);
		
		verticalLine = findViewById(R.id.vertical_line);
		layoutCareNum = (LinearLayout)findViewById(R.id.layout_care_num);
		layoutCareNum.setOnClickListener(this);
		tvCareNum = (TextView)findViewById(R.id.tv_care_num);
		layoutFansNum = (LinearLayout)findViewById(R.id.layout_fans_num);
		layoutFansNum.setOnClickListener(this);
		tvFansNum = (TextView)findViewById(R.id.tv_fans_num);
		tvUserDesc = (TextView)findViewById(R.id.tv_user_desc);
		
		mTabView = (TabView)findViewById(R.id.id_stickynavlayout_indicator);
		tvUserDesc.setOnClickListener(this);
		
		// The pager needs mCardUser to decide its tab count, so when the member is not yet known
		// it is built later by fetchUserInfo.
		if (mCardUser != null)
		{
			initViewPager();
			initTabView();
		}
	}
	
	/**
	 * Reuses fragments the FragmentManager already holds when the pager has an adapter; otherwise
	 * it creates new ones. On the first call the adapter is still null, so getFragment returns
	 * null and all three fragments are new.
	 */
	private void initViewPager()
	{
		mViewPager = (ViewPager)findViewById(R.id.id_stickynavlayout_viewpager);
		
		mCircleFragment = (CircleFragmentInUserHome)getFragment(INDEX_OF_PAGE_USER);
		if (mCircleFragment == null)
			mCircleFragment = new CircleFragmentInUserHome();
		
		mPhotoFragment = (PhotoFragmentInUserHome)getFragment(INDEX_OF_PAGE_PHOTO);
		if (mPhotoFragment == null)
			mPhotoFragment = new PhotoFragmentInUserHome();
		
		mfitDataFragment = (FitDataFragmentInUserHome)getFragment(INDEX_OF_PAGE_FIT_DATA);
		if (mfitDataFragment == null)
			mfitDataFragment = new FitDataFragmentInUserHome();
		
		// Own profile or an admin gives 2 tabs (circle and photo); any other member gives 3,
		// adding fitness data. The fit-data fragment is created in every case but added only for 3
		// tabs.
		ArrayList<Fragment> fragmentList = new ArrayList<Fragment>(isMe 
				|| mCardUser.isAdmin() ?
				ME_TAB_COUNT : TAB_COUNT);
		
		fragmentList.add(mCircleFragment);
		fragmentList.add(mPhotoFragment);
		if (!isMe && !mCardUser.isAdmin())
			fragmentList.add(mfitDataFragment);
		
		// Keeps every tab alive off screen: the limit equals the tab count, 2 or 3.
		mViewPager.setOffscreenPageLimit(isMe  || mCardUser.isAdmin() ? 2 : 3);
		mViewPager.setAdapter(new UserHomePagerAdapter(fragmentList, getSupportFragmentManager()));
	}
	
	/**
	 * The listener must be set before the pager is attached so that the TabView forwards page
	 * changes to it.
	 */
	private void initTabView()
	{
		mTabView.setOnPageChangeListener(new TabViewPageChangeLisener());
		mTabView.setViewPager(mViewPager);
	}
    
	/**
	 * Called on UserInfoUpdatedEvent. It recomputes isMe and reloads the own profile from the
	 * preference JSON, then refreshes only the name, title, gender icon and bio. For another
	 * member it clears mCardUser and refetches, but only while a session is logged in.
	 */
	public void updateUsrInfo()
	{
		if (CardSessionManager.getSessionManager().getCardUser() != null && mUserID == CardSessionManager.getSessionManager().getCardUser().getUserID())
		{
			isMe = true;
			
			String localString = IOUtils.getPreferenceValue("card_user_json_data");
			if (LangUtils.isNotEmpty(localString))
			{
				JSONObject data = WebUtils.parseJsonObject(localString);
				mCardUser = CardUser.getCardUserByJson(data);
			}
		}
		else
		{
			isMe = false;
			mCardUser = null;
		}
		
		if (mCardUser == null)
		{
			if (CardSessionManager.getSessionManager().isLogin())
				fetchUserInfo();
		}
		else
		{
			if (LangUtils.isNotEmpty(mCardUser.getNickname()))
			{
				tvUserName.setText(mCardUser.getNickname());
				tvTitle.setText(mCardUser.getNickname());
			}
			else
			{
				tvUserName.setText(mCardUser.getPhoneNumber());
				tvTitle.setText(mCardUser.getPhoneNumber());
			}
			
			updateGenderAndAge(tvUserGenderAge,
					mCardUser.getGender(),
					mCardUser.getAgeType());
			
			if (LangUtils.isNotEmpty(mCardUser.getBio()))
			{
				tvUserDesc.setText(mCardUser.getBio());
			}
			else
			{
				// An empty bio shows an invitation text only on the own profile; onClick uses that
				// exact text to decide whether to open the signature editor.
				if (isMe)
					tvUserDesc.setText(R.string.user_desc_default);
				else
					tvUserDesc.setText("");
			}
		}
	}
	
    @Subscribe(threadMode = ThreadMode.MAIN)
	public void onUserInfoUpdatedEventMainThread(UserInfoUpdatedEvent event)
	{
		updateUsrInfo();
	}
	
	/**
	 * 从FragmentManager中获取viewpager指定位置的Fragment
	 */
	private Fragment getFragment(int position)
	{
		if (mViewPager != null && mViewPager.getAdapter() != null)
		{
			return getFragmentCache(position);
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * FragmentPagerAdapter tags its fragments "android:switcher:<pager view id>:<position>", so
	 * this lookup finds the fragment the adapter placed at that position.
	 */
	private Fragment getFragmentCache(int position)
	{
		return getSupportFragmentManager().findFragmentByTag(
				"android:switcher:" + R.id.id_stickynavlayout_viewpager
						+ ":" + position);
	}
	
	/**
	 * All view work runs inside a runnable handed to ViewUtils.runInHandlerThread, so the method
	 * can be called from the network callback in fetchUserInfo.
	 */
	private void updateUI()
	{
		ViewUtils.runInHandlerThread(new Runnable()
		{
			
			@Override
			public void run()
			{
				if (mCardUser == null)
				{
					tvCareNum.setText(R.string.getting_tip);
					tvFansNum.setText(R.string.getting_tip);
					tvUserName.setText(R.string.getting_tip);
					tvTitle.setText(R.string.getting_tip);
					
					tvEditUserInfo.setVisibility(View.GONE);
					btnCare.setVisibility(View.GONE);
					
					// Loading the large default background can throw OutOfMemoryError, which is
					// not an Exception; the second catch retries through ViewUtils.readBitmap, and
					// a second failure only prints the error.
					try
					{
						ivUserBackImg.setImageResource(R.drawable.profiles_bg_720);
						ivUserBackImg.setScaleType(ScaleType.FIT_XY);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					catch (OutOfMemoryError e)
					{
						e.printStackTrace();
						
						try
						{
							ivUserBackImg.setImageBitmap(ViewUtils.readBitmap(UserHomePageActivity.this, R.drawable.profiles_bg_720));
							ivUserBackImg.setScaleType(ScaleType.FIT_XY);
						}
						catch (OutOfMemoryError e2)
						{
							e2.printStackTrace();
						}
					}
				}
				else
				{
					// Captured each time a loaded profile is drawn; it becomes the baseline for
					// onBackPressed.
					bOriginFollowState = mCardUser.isFollowed();
					
					// Pushes the id to whichever fragments the pager already holds; any fragment
					// not yet created is skipped here.
					mCircleFragment = (CircleFragmentInUserHome)getFragment(INDEX_OF_PAGE_USER);
					if (mCircleFragment != null)
						mCircleFragment.updateUserID(mUserID, isMe);
					
					mPhotoFragment = (PhotoFragmentInUserHome)getFragment(INDEX_OF_PAGE_PHOTO);
					if (mPhotoFragment != null)
						mPhotoFragment.updateUserID(mUserID);
					
					mfitDataFragment = (FitDataFragmentInUserHome)getFragment(INDEX_OF_PAGE_FIT_DATA);
					if (mfitDataFragment != null)
						mfitDataFragment.updateUserID(mUserID, isMe);
					
					// Button choice uses the member's own isMe() rather than the isMe field: the
					// edit button for oneself, the follow button for others.
					if (mCardUser.isMe())
					{
						tvEditUserInfo.setVisibility(View.VISIBLE);
						btnCare.setVisibility(View.GONE);
					}
					else
					{
						tvEditUserInfo.setVisibility(View.GONE);
						btnCare.setVisibility(View.VISIBLE);
						updateFollowState(mCardUser);
					}
					
					if (LangUtils.isNotEmpty(mCardUser.getNickname()))
					{
						tvUserName.setText(mCardUser.getNickname());
						tvTitle.setText(mCardUser.getNickname());
					}
					else
					{
						tvUserName.setText(mCardUser.getPhoneNumber());
						tvTitle.setText(mCardUser.getPhoneNumber());
					}
					
					// With no logo URL only the default image is set; otherwise a loading image
					// shows until the URL loads.
					if (LangUtils.isEmpty(mCardUser.getLogoUrl()))
					{
						ivUserLogo.setDefaultImageResId(R.drawable.ic_user_logo_default_132_in_user_home);
					}
					else
					{
						ivUserLogo.setDefaultImageResId(R.drawable.ic_user_logo_loading_132_in_user_home);
						ivUserLogo.setImageUrl(mCardUser.getLogoUrl());
					}
					
					tvCareNum.setText(LangUtils.parseString(mCardUser.getFollowingCount()));
					tvFansNum.setText(LangUtils.parseString(mCardUser.getFansCount()));
					
					if (LangUtils.isNotEmpty(mCardUser.getBio()))
					{
						tvUserDesc.setText(mCardUser.getBio());
					}
					else
					{
						if (isMe)
							tvUserDesc.setText(R.string.user_desc_default);
						else
							tvUserDesc.setText("");
					}
					
					// Only the gender result decides whether the gender/age text stays visible;
					// updateGenderAndAge already hides it when the gender is unknown.
					boolean showLayoutAgeHeightWeight = false;
					
					if (updateGenderAndAge(tvUserGenderAge, 
							mCardUser.getGender(),
							mCardUser.getAgeType()))
					{
						showLayoutAgeHeightWeight = true;
					}
					
					if (showLayoutAgeHeightWeight)
						tvUserGenderAge.setVisibility(View.VISIBLE);
					else
						tvUserGenderAge.setVisibility(View.GONE);
					
					if (LangUtils.isNotEmpty(mCardUser.getBackImg()))
					{
						updateUserBackImg(mCardUser.getBackImg());
					}
					else
					{
						try
						{
							ivUserBackImg.setImageResource(R.drawable.profiles_bg_720);
							ivUserBackImg.setScaleType(ScaleType.FIT_XY);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						catch (OutOfMemoryError e)
						{
							e.printStackTrace();
							
							try
							{
								ivUserBackImg.setImageBitmap(ViewUtils.readBitmap(UserHomePageActivity.this, R.drawable.profiles_bg_720));
								ivUserBackImg.setScaleType(ScaleType.FIT_XY);
							}
							catch (OutOfMemoryError e2)
							{
								e2.printStackTrace();
							}
						}
					}
					
					// For an admin profile viewed by someone else, the following and fans counters
					// and their divider are hidden; every other case shows them.
					if (mCardUser.isAdmin() && !mCardUser.isMe())
					{
						layoutFansNum.setVisibility(View.GONE);
						layoutCareNum.setVisibility(View.GONE);
						verticalLine.setVisibility(View.GONE);
					}
					else
					{
						layoutFansNum.setVisibility(View.VISIBLE);
						layoutCareNum.setVisibility(View.VISIBLE);
						verticalLine.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}
	
	/**
	 * 更新用户背景图
	 */
	private void updateUserBackImg(String backImg)
	{
		if (!LangUtils.isEmpty(backImg))
		{
			LogUtils.d("2424 updateUserBackImg backImg=%s", backImg);
			
			final File dstPhotoFile = UserBkgSettingActivity.parseFilePath(backImg);
			if (dstPhotoFile.exists())
			{
				Uri uri = Uri.fromFile(dstPhotoFile);
				Glide.with(UserHomePageActivity.this)
					.load(uri)
					.centerCrop()
					.placeholder(R.drawable.ic_merchant_default_photo)
					.error(R.drawable.profiles_bg_720)
					.override(800, 800)
					.into(ivUserBackImg);
			}
			else
			{
				if (mOkHttpClient == null)
					mOkHttpClient = new OkHttpClient();
				
				// Cancels the previous background request before issuing a new one, so only the
				// latest download can finish and write the file.
				mOkHttpClient.cancel(mCurrentCallTag);
				++mCurrentCallTag;
				
				final Request request = new Request.Builder()
			        .url(backImg)
			        .tag(mCurrentCallTag)
			        .build();
				
				Call call = mOkHttpClient.newCall(request);
				call.enqueue(new Callback()
				{
					
					@Override
					public void onFailure(Request request, IOException e)
					{
						LogUtils.d("2424 updateUserBackImg onFailure e=%s", e);
					}
					
					@Override
					public void onResponse(Response response) throws IOException
					{
						if (response != null)
							LogUtils.d("2424 updateUserBackImg code=%s; msg=%s", response.code(), response.message());
						
						// Only HTTP 200 is written to disk; any other response just has its body
						// closed.
						if (response != null && response.code() == HttpURLConnection.HTTP_OK)
						{
							BufferedInputStream bis = null;
							BufferedOutputStream bos = null;
							File tmpDst;
							long total = 0;
							long current = 0;
							
							try
							{
								// 先下载到临时文件，完成后再重命名为目标文件
								tmpDst = new File(dstPhotoFile.getAbsolutePath() + "_tmp");
								if (tmpDst.exists())
									tmpDst.delete();
								
								bos = new BufferedOutputStream(new FileOutputStream(tmpDst));
								
								// current is still 0 here, so total is the body's content length
								// and is used only in the progress log.
								total = response.body().contentLength() + current;
								bis = new BufferedInputStream(response.body().byteStream());
								
								byte[] buf = new byte[4096];
								int len;
								while ((len = bis.read(buf)) != -1)
								{
									bos.write(buf, 0, len);
									current += len;
									LogUtils.d("2424 total=%s; current=%s", total, current);
								}
								
								bos.flush();
								
								if (tmpDst.exists())
									tmpDst.renameTo(dstPhotoFile);
								
								// The view update goes back through runInHandlerThread because
								// this callback runs on an OkHttp worker thread.
								ViewUtils.runInHandlerThread(new Runnable()
								{
									
									@Override
									public void run()
									{
										Uri uri = Uri.fromFile(dstPhotoFile);
										Glide.with(UserHomePageActivity.this)
											.load(uri)
											.centerCrop()
											.placeholder(R.drawable.ic_merchant_default_photo)
											.error(R.drawable.profiles_bg_720)
											.override(800, 800)
											.into(ivUserBackImg);
									}
								});
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
							finally
							{
								// Closing the buffered input stream also closes the body stream;
								// if it was never opened, the body is closed directly instead.
								if (bis != null)
									bis.close();
								else
									response.body().close();
								
								if (bos != null)
									bos.close();
							}
						}
						else if (response != null)
							response.body().close();
					}
				});
			}
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		
		// Cancels only the most recent background download, the one tagged with the current value.
		if (mOkHttpClient != null)
			mOkHttpClient.cancel(mCurrentCallTag);
	}
	
	/**
	 * Only the followed case touches visibility: the button is hidden for an admin and shown
	 * otherwise. The unfollowed case changes the text alone.
	 */
	private void updateFollowState(CardUser cu)
	{
		if (cu.isFollowed())
		{
			if (cu.isAdmin())
				btnCare.setVisibility(View.GONE);
			else
				btnCare.setVisibility(View.VISIBLE);
			btnCare.setText(R.string.cancel_favor);
		}
		else
			btnCare.setText(R.string.add_favor);
	}
	
	/**
	 * Runs only when the member is not yet followed. The server call goes first, and local state
	 * changes only after requestFinished.
	 */
	private void uploadSetFollowState()
	{
		if (mCardUser != null && !mCardUser.isFollowed())
		{
			UrlRequest r = new UrlRequest(FOLLOW_URL);
			r.addPostParam("uid", mCardUser.getUserID());
			
			LogUtils.d("2424 uploadFollowState url=%s", r.getUrl());
			
			r.setDelegate(new UrlRequest.RequestDelegate()
			{

				// A failed follow request changes nothing, so the button keeps its previous text.
				@Override
				public void requestFailed(UrlRequest request, final int statusCode, final String message)
				{
				}

				@Override
				public void requestFinished(UrlRequest request)
				{
					ViewUtils.runInHandlerThread(new Runnable()
					{

						@Override
						public void run()
						{
							mCardUser.setIsFollowed(true);
							updateFollowState(mCardUser);
							
							// The fans count rises by one but never falls below 1, for example 0
							// becomes 1 and 7 becomes 8.
							mCardUser.setFansCount(Math.max(mCardUser.getFansCount() + 1, 1));
							tvFansNum.setText(LangUtils.parseString(mCardUser.getFansCount()));
							
							CardUser cu = CardManager.getCardUser();
							if (cu != null)
							{
								// The signed-in user's following count rises by one with a floor
								// of 1 and is saved to the local JSON; the session is then
								// reloaded and flagged so that other screens pick up the change.
								cu.setFollowingCount(cu.getFollowingCount() + 1 >= 1 ? cu.getFollowingCount() + 1 : 1);
								cu.saveJsonData();
								
								CardSessionManager.getSessionManager().getLocalUserInfo();
								CardSessionManager.getSessionManager().setUserCareGymCountChanged(true);
								
								FollowUserEvent event = new FollowUserEvent(true);
								event.setFollowState(true);
								event.setUserID(mCardUser.getUserID());
								EventBus.getDefault().post(event);
							}
						}
					});
				}
			});
			
			r.start();
		}
	}
	
	private void showCancelFollowConfirmDlg()
	{
		// The positive button is the "no" answer and does nothing; the negative button confirms
		// and sends the unfollow request.
		CustomDialog.Builder b = new CustomDialog.Builder(this)
			.setPositiveButton(R.string.cancel_follow_confirm_no, null)
			.setNegativeButton(R.string.cancel_follow_confirm_yes, new android.content.DialogInterface.OnClickListener()
			{
				
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					uploadCancelFollowState();
				}
			});
		
		final CustomDialog d = b.create();
		d.setMessage(getString(R.string.cancel_follow_confirm));
		d.show();
	}
	
	/**
	 * Mirror of uploadSetFollowState, allowed only while the member is followed; local counters
	 * change only after the server confirms.
	 */
	private void uploadCancelFollowState()
	{
		if (mCardUser != null && mCardUser.isFollowed())
		{
			UrlRequest r = new UrlRequest(UN_FOLLOW_URL);
			r.addPostParam("uid", mCardUser.getUserID());
			
			LogUtils.d("2424 uploadCancelFollowState url=%s", r.getUrl());
			
			r.setDelegate(new UrlRequest.RequestDelegate()
			{

				@Override
				public void requestFailed(UrlRequest request, final int statusCode, final String message)
				{
				}

				@Override
				public void requestFinished(UrlRequest request)
				{
					ViewUtils.runInHandlerThread(new Runnable()
					{

						@Override
						public void run()
						{
							mCardUser.setIsFollowed(false);
							updateFollowState(mCardUser);
							
							// The fans count drops by one but stays at least 0, for example 0
							// stays 0 and 5 becomes 4.
							mCardUser.setFansCount(Math.max(mCardUser.getFansCount() - 1, 0));
							tvFansNum.setText(LangUtils.parseString(mCardUser.getFansCount()));
							
							CardUser cu = CardManager.getCardUser();
							if (cu != null)
							{
								cu.setFollowingCount(cu.getFollowingCount() - 1 >= 0 ? cu.getFollowingCount() - 1 : 0);
								cu.saveJsonData();
								
								CardSessionManager.getSessionManager().getLocalUserInfo();
								CardSessionManager.getSessionManager().setUserCareGymCountChanged(true);
								
								FollowUserEvent event = new FollowUserEvent(true);
								event.setFollowState(false);
								event.setUserID(mCardUser.getUserID());
								EventBus.getDefault().post(event);
							}
						}
					});
				}
			});
			
			r.start();
		}
	}
	
	/**
	 * Gender 1 puts the boy icon and 2 the girl icon left of the text; any other value hides the
	 * view and returns false, which updateUI uses for visibility.
	 */
	private boolean updateGenderAndAge(TextView tvUserGenderAge, int gender, int ageType)
	{
		boolean show = true;
		tvUserGenderAge.setVisibility(View.VISIBLE);
		if (gender == 1) // 男
		{
			Drawable d = getResources().getDrawable(R.drawable.pboy_icon);
			// setCompoundDrawables draws nothing without bounds, so the bounds are set to the
			// drawable's minimum size first.
			d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
			tvUserGenderAge.setCompoundDrawables(d, null, null, null);
		}
	    else if (gender == 2) // 女
	    {
	    	Drawable d = getResources().getDrawable(R.drawable.pgirl_icon);
	    	d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
	    	tvUserGenderAge.setCompoundDrawables(d, null, null, null);
	    }
	    else
	    {
	    	tvUserGenderAge.setVisibility(View.GONE);
	    	show = false;
	    }
		
		return show;
	}
	
	@Override
	public void onClick(View view)
	{
		if (view.equals(layoutBack))
		{
			onBackPressed();
		}
		else if (view.equals(tvEditUserInfo))
		{
			Intent i = new Intent(this, UserInfoActivity.class);
			startActivity(i);
		}
		else if (view.equals(btnCare))
		{
			if (mCardUser != null)
			{
				if (!mCardUser.isFollowed())
					uploadSetFollowState();
				else
					showCancelFollowConfirmDlg();
			}
		}
		else if (view.equals(ivUserBackImg))
		{
			showSettingBkgDlg();
		}
		else if (view.equals(layoutCareNum))
		{
			// Both counter screens receive the viewed member's id in a Bundle; the keys differ,
			// "follow_user_id" versus "user_id".
			if (mUserID >= 0)
			{
				Bundle b = new Bundle();
				b.putInt("follow_user_id", mUserID);
				JumpCenter.Jump2Activity(this, FollowActivity.class, -1, b);
			}
		}
		else if (view.equals(layoutFansNum))
		{
			if (mUserID >= 0)
			{
				Bundle b = new Bundle();
				b.putInt("user_id", mUserID);
				JumpCenter.Jump2Activity(this, UserFansActivity.class, -1, b);
			}
		}
		else if (view.equals(ivUserLogo))
		{
			// Opens the photo viewer with a one-item list holding the logo URL, starting at index
			// 0.
			if (mCardUser != null && LangUtils.isNotEmpty(mCardUser.getLogoUrl()))
			{
				final int currentIndex = 0;
				
				PhotoViewPagerActivity.PhotoViewPagerIntent intent = new PhotoViewPagerActivity.PhotoViewPagerIntent(this);
				intent.setCurrentIndex(currentIndex);
				
				ArrayList<String> imgs = new ArrayList<String>();
				imgs.add(mCardUser.getLogoUrl());
				intent.setTotalPhotoes(imgs);
				startActivity(intent);
			}
		}
		else if (view.equals(tvUserDesc))
		{
			// Only the own profile that still shows the default bio text opens the signature
			// editor with an empty old value, using request 289. Every other tap on the bio
			// behaves as a tap on the background image.
			if (mCardUser != null && isMe && tvUserDesc.getText().equals(getString(R.string.user_desc_default)))
			{
				Bundle b = new Bundle();
				b.putString("sign_old", "");
				JumpCenter.Jump2Activity(this, SignatureActivity.class, 289, b);
			}
			else
			{
				ivUserBackImg.performClick();
			}
		}
	}
	
	/**
	 * Only the own profile gets this dialog; for anyone else the background tap does nothing. The
	 * bottom sheet offers to open UserBkgSettingActivity with request 11122, or to cancel.
	 */
	private void showSettingBkgDlg()
	{
		if (mCardUser != null && mCardUser.isMe())
		{
			final AlertDialog dlg = new AlertDialog.Builder(this, R.style.BkgAlphaBlackDialog).create();
			// The width, gravity and content are applied to the window after show(); the width
			// becomes SysUtils.WIDTH only when that value is positive.
			dlg.show();
			dlg.setCanceledOnTouchOutside(true);
			int screenWidth = SysUtils.WIDTH;
			if (screenWidth > 0)
			{
				dlg.getWindow().setLayout(screenWidth, LayoutParams.WRAP_CONTENT);
			}
			Window window = dlg.getWindow();
			// 设置对话框布局
			window.setContentView(R.layout.dlg_user_home_page_set_bkg);
			window.setGravity(Gravity.BOTTOM); // 设置窗口出现在屏幕的底部
			
			TextView tvSetBkg = (TextView)window.findViewById(R.id.tv_user_home_set_bkg); // 设置背景
			TextView cancel = (TextView)window.findViewById(R.id.tv_user_home_set_bkg_cancel);
			
			tvSetBkg.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					JumpCenter.Jump2Activity(UserHomePageActivity.this, UserBkgSettingActivity.class, 11122, null);
					
					dlg.dismiss();
				}
			});
			
			cancel.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					dlg.dismiss();
				}
			});
		}
	}
	
	/**
	 * Handles only RESULT_OK: 1112 is a circle-detail result, 11122 a background change and 289 a
	 * new signature.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode == RESULT_OK)
		{
			if (requestCode == 1112)
			{
				if (data != null && data.getExtras() != null)
				{
					boolean circleChanged = data.getBooleanExtra("circle_detail_changed", false);
					// OR-ed in, so a change already recorded earlier is never cleared by a later
					// unchanged result.
					bDataChanged = bDataChanged || circleChanged;
					LogUtils.d("2424 UserHomePageActivity ACTIVITY_REQUEST_CIRCLE_DETAIL, bDataChanged=%s", bDataChanged);
					if (circleChanged)
					{
						CardCircle cc = (CardCircle)data.getSerializableExtra("circle_detail_data");
						boolean isDelete = data.getBooleanExtra("circle_detail_deleted", false);
						mCircleFragment = (CircleFragmentInUserHome)getFragment(INDEX_OF_PAGE_USER);
						if (mCircleFragment != null)
							mCircleFragment.refreshListPartly(cc, isDelete);
					}
				}
			}
			else if (requestCode == 11122)
			{
				if (data != null && data.getExtras() != null)
				{
					boolean userBackImgChanged = data.getBooleanExtra("user_back_img_data_changed", false);
					if (userBackImgChanged)
					{
						// The new background URL is read from the signed-in user held by
						// CardManager, since only one's own background can be changed here.
						updateUserBackImg(CardManager.getCardUser().getBackImg());
					}
				}
			}
			else if (requestCode == 289)
			{
				if (data != null)
				{
					final String str = data.getStringExtra("key_signature");
					
					showLoadingDialog();
					// Only the signature is sent; the other arguments are passed as -1 or empty.
					// On success the bio is saved locally, the session is reloaded and the text is
					// shown; on failure the server message appears as a toast.
					CardDataManager.uploadUserInfo(-1, -1, "", str, -1, -1, new UrlRequest.RequestDelegate()
					{
						
						@Override
						public void requestFinished(UrlRequest request)
						{
							ViewUtils.post(new Runnable()
							{
								
								@Override
								public void run()
								{
									mCardUser.setBio(str);
									mCardUser.saveJsonData();
									
									CardSessionManager.getSessionManager().getLocalUserInfo();
									tvUserDesc.setText(str);
								}
							});
							
							ViewUtils.post(new Runnable()
							{
								
								@Override
								public void run()
								{
									dismissLoadingDialog();
								}
							});
						}
						
						@Override
						public void requestFailed(UrlRequest request, int statusCode, final String message)
						{
							ViewUtils.post(new Runnable()
							{
								
								@Override
								public void run()
								{
									dismissLoadingDialog();
									ViewUtils.showToast(message, 1);
								}
							});
						}
					});
				}
			}
		}
	}
	
	/**
	 * Called by StickyNavLayout while scrolling. A fresh primary-colour drawable becomes the title
	 * background, and the same alpha is applied to it and to the title text so that both fade
	 * together.
	 */
	@Override
	public void showTitle(int currentScrollY, int topHeight)
	{
		ColorDrawable cd = new ColorDrawable(getResources().getColor(R.color.papaya_primary_color));
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			layoutTitle.setBackgroundDrawable(cd);
		else
			layoutTitle.setBackground(cd);
		
		int alphaValue = calcAlphaValue(currentScrollY, topHeight);
		cd.setAlpha(alphaValue);
		tvTitle.setTextColor(tvTitle.getTextColors().withAlpha(alphaValue));
	}
	
	/**
	 * 根据当前卷屏距离，计算当标题栏背景的变化比例
	 * 
	 * @param currentScrollY
	 *            当前已经滚动过的距离
	 * @param topHeight
	 *            上部分头像等内容的高度
	 */
	private int calcAlphaValue(int currentScrollY, int topHeight)
	{
		int nTransitionZone = ViewUtils.rp(50);
		
		return currentScrollY >= topHeight ? 255 : 
			currentScrollY < topHeight - nTransitionZone ? 0 : 
				(int)((double)255 / nTransitionZone * (currentScrollY - topHeight + nTransitionZone));
	}
	
	/**
	 * Re-reads the photo fragment from the FragmentManager only for the photo position; for other
	 * positions it reuses the last reference it held. It passes the user id whenever a fragment is
	 * held, so it runs on every scroll callback.
	 */
	private void updateUserPhoto(int position)
	{
		if (position == INDEX_OF_PAGE_PHOTO)
			mPhotoFragment = (PhotoFragmentInUserHome)getFragment(INDEX_OF_PAGE_PHOTO);
		
		if (mPhotoFragment != null)
			mPhotoFragment.updateUserID(mUserID);
	}
	
	/**
	 * 用户主页各tab的Fragment适配器
	 */
	private class UserHomePagerAdapter extends FragmentPagerAdapter
			implements
				TabView.OnItemIconTextSelectListener
	{
		private ArrayList<Fragment> _fragments = null;
		
		public UserHomePagerAdapter(ArrayList<Fragment> fragments,
				FragmentManager fm)
		{
			super(fm);
			this._fragments = fragments;
			// Tells the pager that the list is already filled when the adapter is built.
			notifyDataSetChanged();
		}
		
		@Override
		public Fragment getItem(int position)
		{
			LogUtils.d(">>>> MainActivity FragmentPagerAdapter getItem(%s)", position);
			return (this._fragments == null) ? null : this._fragments.get(position);
		}
		
		@Override
		public int getCount()
		{
			return (this._fragments == null) ? 0 : this._fragments.size();
		}
		
		/**
		 * Returns the selected icon at index 0 and the normal icon at index 1 for the tab at this
		 * position, and also refreshes the photo fragment's user id.
		 */
		@Override
		public int[] onIconSelect(int position)
		{
			int[] icon = new int[isMe 
				|| (mCardUser != null && mCardUser.isAdmin()) ? 
				ME_TAB_COUNT : TAB_COUNT];
			
			updateUserPhoto(position);
			
			icon[0] = ICON_IDS_SELECTED[position];
			icon[1] = ICON_IDS_NORMAL[position];
			
			return icon;
		}
		
		@Override
		public String onTextSelect(int position)
		{
			return "";
		}
		
	}
	
	/**
	 * Every scroll step and page selection refreshes the photo fragment's user id; scroll-state
	 * changes are ignored.
	 */
	private class TabViewPageChangeLisener
			implements
				ViewPager.OnPageChangeListener
	{
		@Override
		public void onPageScrollStateChanged(int state)
		{
			
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels)
		{
			updateUserPhoto(position);
		}
		
		@Override
		public void onPageSelected(int position)
		{
			updateUserPhoto(position);
		}
		
	}
	
	/**
	 * 获取新会员信息
	 */
	private void fetchUserInfo()
	{
		CardDataManager.fetchUserInfoByID(mUserID,
				new CardDataManager.DataResultListener()
				{
					@Override
					public void onFinish(boolean ret, Object... params)
					{
						if (ret && params.length > 0)
						{
							mCardUser = (CardUser)params[0];
							ViewUtils.runInHandlerThread(new Runnable()
							{
								
								@Override
								public void run()
								{
									initViewPager();
									initTabView();
								}
							});
							
							updateUI();
						}
						else
							finish();
					}
				});
	}
	
	public int getUserID()
	{
		return mUserID;
	}
	
	public boolean isMe()
	{
		return isMe;
	}
	
	/**
	 * Sets the flag that onBackPressed returns to the previous screen.
	 */
	public void setDataChanged(boolean bDataChanged)
	{
		this.bDataChanged = bDataChanged;
	}
}
