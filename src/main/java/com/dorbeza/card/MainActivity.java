/*
 * Hosts the three-tab home screen: a ViewPager driven by TabView shows Tab1Fragment, Tab2Fragment
 * and Tab3Fragment, and the title-bar buttons change with the selected page. Session callbacks
 * from CardSessionManager, AMap location fixes and child-activity results are routed into
 * whichever tab fragments the FragmentManager currently holds, found through getFragment. Location
 * is requested when the second tab is selected and stopped on pause, on the other tabs or after a
 * good fix. A good fix feeds a chain of city-choice dialogs guarded by the builder field. At
 * creation the advertisement list is fetched and merged with the copy kept in preferences. The
 * resulting static hasNew code drives the left button's new badge and an automatic jump to
 * AdvertisementActivity, which is held back until the guide overlay has been dismissed.
 */
package com.dorbeza.card;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.card.model.AdvertisementMessage;
import com.dorbeza.card.model.CardOrder;
import com.dorbeza.card.model.LocationCoordinate2D;
import com.dorbeza.dialog.CustomDialog;
import com.dorbeza.fragment.Tab1Fragment;
import com.dorbeza.fragment.Tab2Fragment;
import com.dorbeza.fragment.Tab3Fragment;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardLocationManager;
import com.dorbeza.manager.CardManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.utils.AdvertisementsHelper;
import com.dorbeza.utils.AppUpdateHelper;
import com.dorbeza.utils.IOUtils;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.SysUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.view.TabView;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This instance is itself the tab click listener, the AMap location listener and the session
 * status listener, so it is what gets registered with CardSessionManager in onCreate, removed in
 * onDestroy and handed to the location proxy.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener,AMapLocationListener,CardSessionManager.OnStatusChangedListener {
	private TabView mTabView;
	private ViewPager mViewPager;

	private static final int TAB_COUNT = 3;
	/**
	 * Indexed by tab position. PageAdapter.onIconSelect pairs entry i here with entry i of
	 * ICON_IDS_NORMAL, so both arrays must keep TAB_COUNT entries in tab order.
	 */
	private static final int[] ICON_IDS_SELECTED = { R.drawable.ic_my_orders_pressed,
			R.drawable.ic_fit_pressed, R.drawable.ic_individual_center_pressed };
	private static final int[] ICON_IDS_NORMAL = { R.drawable.ic_my_orders_normal,
			R.drawable.ic_fit_normal, R.drawable.ic_individual_center_normal };
	private static final int INDEX_OF_TAB_1 = 0;
	private static final int INDEX_OF_TAB_2 = 1;
	private static final int INDEX_OF_TAB_3 = 2;
	/**
	 * Window in milliseconds during which a second back press exits. Each press schedules canExit
	 * to be cleared after this delay.
	 */
	private static final long DELAY_TO_EXIT = 1500;
	/**
	 * Time of the previous left-button press. onLeftClick uses it to drop presses that come within
	 * 500 ms of the one before; zero means there has been no press yet.
	 */
	private long firstClickTime = 0;
	private boolean clickable = true;
	private boolean canExit = false;

	/**
	 * Non-null while a city dialog built by one of the showCity methods is open. showCityChooseDlg
	 * returns early while it is set, and every button of those dialogs sets it back to null.
	 */
	private CustomDialog.Builder builder;

	// 广告数据更新
	private static int hasNew;
	/**
	 * Advertisements from the latest server reply. Being static, this list, adListsOld and hasNew
	 * are shared by every instance of the activity. hasNew holds 0 or 1 from the stored copy, -2
	 * when the server list differs from it, 2 when it matches, and 1 when it matches and a stored
	 * ad is still flagged new.
	 */
	static ArrayList<AdvertisementMessage> adLists = new ArrayList<AdvertisementMessage>();
	/**
	 * Advertisements parsed from the copy in preferences by initOldLists. requestFinished copies
	 * each one's new flag onto the server entry with the same ID.
	 */
	static ArrayList<AdvertisementMessage> adListsOld = new ArrayList<AdvertisementMessage>();

	/**
	 * bHasShowGuideDlg turns true once the guide overlay is known to be seen or has been
	 * dismissed. bCanShowAdvertisement records that an advertisement jump was wanted before that
	 * point, so the guide's click handler can perform it. Both are volatile, so a write made on
	 * one thread is visible on another.
	 */
	private volatile boolean bHasShowGuideDlg = false;
	private volatile boolean bCanShowAdvertisement = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Extra 0 opens MessageActivity, 1 opens the url extra in a web page, and 2 opens
		// AdvertisementActivity asking it to pull ads now. The default -1, and any other value,
		// start nothing, and the home screen loads as usual.
		int code = getIntent().getIntExtra("need_jump_other_activities", -1);
		if (code == 0) { // 跳转到消息
			Intent i = new Intent(this, MessageActivity.class);
			startActivity(i);

		} else if (code == 1) { // 跳转到web
			String url = getIntent().getStringExtra("url");
			JumpCenter.JumpWebActivity(MainActivity.this, url);
		} else if (code == 2) { // 跳转到广告
			Intent i = new Intent(this, AdvertisementActivity.class);
			i.putExtra("need_pull_new_ad_now", true);
			startActivity(i);
		}

		// 初始化浏览广告位置
		IOUtils.savePreferenceValue("ad_skim_position", "-1");

		// 进入页面时马上请求核心数据
		CardSessionManager.getSessionManager().needUpdateFromServer();

		// 检查是否需要更新
		AppUpdateHelper appUpdateHelper = new AppUpdateHelper(this);
		appUpdateHelper.checkUpdate(false);

		LogUtils.d(">>>> MainActivity onCreate() savedInstanceState=%s", savedInstanceState);
		// initViews must run before anything calls getFragment, which returns null until
		// mViewPager has an adapter.
		initViews(this);

		setTitle(R.string.main_tab_2);

		// Registered after initViews, so callbacks that reach getFragment find the pager ready.
		// onDestroy unregisters it.
		CardSessionManager.getSessionManager().registerStatusChangedListener(this);

		// The order matters. When the guide was seen before, showGuideDialog sets bHasShowGuideDlg
		// at once, so the advertisement callbacks started next can jump directly instead of
		// deferring.
		showGuideDialog();
		fetchAdvertisements();
	}

	/**
	 * Shows the full-screen guide overlay once per install, marked by the has_show_guide_map
	 * preference. Tapping anywhere on it stores the mark, dismisses it and performs any
	 * advertisement jump that was deferred while it was up.
	 */
	private void showGuideDialog() {

		boolean hasShowGuideMap = !LangUtils.isEmpty(IOUtils.getPreferenceValue("has_show_guide_map"));

		if (hasShowGuideMap) {
			bHasShowGuideDlg = true;

			if (bCanShowAdvertisement) {
				jumpToAD();
				bCanShowAdvertisement = false;
			}

		} else {
			// The dialog is shown first and its window content is replaced afterwards, the usual
			// way to give an AlertDialog a fully custom view.
			final AlertDialog dlg = new AlertDialog.Builder(this).create();
			dlg.show();
			dlg.setCanceledOnTouchOutside(true);

			int screenWidth = SysUtils.WIDTH;
			Window window = dlg.getWindow();

			View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_guide, null);

			contentView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					IOUtils.savePreferenceValue("has_show_guide_map", "true");
					dlg.dismiss();

					bHasShowGuideDlg = true;

					if (bCanShowAdvertisement) {
						jumpToAD();
						bCanShowAdvertisement = false;
					}
				}
			});
			window.setContentView(contentView);

			int screenHeight = SysUtils.HEIGHT;
			// The overlay fills the screen only when SysUtils reports non-zero dimensions;
			// otherwise the window keeps its default size.
			if (screenHeight > 0 && screenWidth > 0)
				dlg.getWindow().setLayout(screenWidth, screenHeight);
			window.setGravity(Gravity.CENTER);
		}
	}

	/**
	 * Same once-only pattern as the map guide, keyed by has_show_guide_personal_info and opened
	 * when the third tab is selected. The tap handler stores the mark and dismisses only while the
	 * face_pic image is visible.
	 */
	private void showGuideInfoDialog() {

		boolean hasShowGuideInfo = !LangUtils.isEmpty(IOUtils.getPreferenceValue("has_show_guide_personal_info"));

		if (!hasShowGuideInfo) {
			final AlertDialog dlg = new AlertDialog.Builder(this).create();
			dlg.show();
			dlg.setCanceledOnTouchOutside(true);

			int screenWidth = SysUtils.WIDTH;
			Window window = dlg.getWindow();

			View contentView = LayoutInflater.from(this).inflate(R.layout.custom_dialog_personal_info, null);
			final ImageView ivGoInfoGuide = (ImageView) contentView.findViewById(R.id.face_pic);
			if (!hasShowGuideInfo) {
				ivGoInfoGuide.setVisibility(View.VISIBLE);
			}

			contentView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (ivGoInfoGuide.getVisibility() == View.VISIBLE) {
						IOUtils.savePreferenceValue("has_show_guide_personal_info", "true");
						ivGoInfoGuide.setVisibility(View.INVISIBLE);
						dlg.dismiss();
					}
				}
			});
			window.setContentView(contentView);

			int screenHeight = SysUtils.HEIGHT;
			if (screenHeight > 0 && screenWidth > 0)
				dlg.getWindow().setLayout(screenWidth, screenHeight);
			window.setGravity(Gravity.CENTER);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// 初始化浏览广告位置
		IOUtils.savePreferenceValue("ad_skim_position", "-1");

		// Refreshes the unread-message dot every time the screen comes back to the front.
		updateUserTabCircle();
	}

	@Override
	protected void onPause() {

		super.onPause();
		// Location updates do not outlive the visible screen. They are requested again only by
		// startLocation, which the page listener calls when the second tab is selected.
		stopLocation();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Clears the select_city preference, so a later launch starts without it.
		IOUtils.removePreferenceValue("select_city");

		CardSessionManager.getSessionManager().unregisterStatusChangedListener(this);
		LogUtils.d(">>>> MainActivity onDestroy()");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Runs when the activity is brought back with a new intent. A registration success flag
		// together with a serialized order opens the share dialog; a missing intent, bundle, flag
		// or order is ignored.
		if (intent == null) {
			return;
		}

		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			return;
		}

		boolean registerSucc = bundle.getBoolean("register_succ_code", false);
		final CardOrder currentOrder = (CardOrder) bundle.getSerializable("qr_code_order");

		if (registerSucc && currentOrder != null) {
			showShareDialog(currentOrder);
		}
	}

	// 显示分享弹出层
	private void showShareDialog(final CardOrder currentOrder) {
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		dlg.setCanceledOnTouchOutside(true);

		Window window = dlg.getWindow();

		View contentView = LayoutInflater.from(this).inflate(R.layout.share_one_dialog, null);
		window.setContentView(contentView);

		TextView shareButton = (TextView) contentView.findViewById(R.id.btn_share);
		ImageView close = (ImageView) contentView.findViewById(R.id.iv_close);

		dlg.getWindow().setLayout(SysUtils.WIDTH - ViewUtils.rp(40), ViewUtils.rp(300));
		window.setGravity(Gravity.CENTER);

		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle b = new Bundle();
				if (currentOrder != null) {
					b.putSerializable("qr_code_order", currentOrder);
					JumpCenter.Jump2Activity(MainActivity.this, ShareCourseActivity.class, -1, b);
				}
				dlg.cancel();
			}
		});

		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dlg.cancel();
			}
		});
	}

	@Override
	public void onNetWorkChanged(CardSessionManager.SessionMode mode) {
		LogUtils.d(">>>> MainActivity onNetWorkChanged mode=%s", mode);

		// Only the switch to online is acted on. Tab 1 re-reads the login state from the session
		// manager, because this callback carries no login status.
		if (mode == CardSessionManager.SessionMode.OnLine) { // 网络连接
			ViewUtils.post(new Runnable() {

				@Override
				public void run() {
					if (getFragment(INDEX_OF_TAB_1) != null) {
						((Tab1Fragment) getFragment(INDEX_OF_TAB_1)).refreshLogState(CardSessionManager
								.getSessionManager().isLogin());
					}
				}
			});

		}
	}

	@Override
	public void onSessionChanged(final CardSessionManager.SessionStatus mode) {
		LogUtils.d(">>>> MainActivity onSessionChanged mode=%s", mode);
		// A null status is ignored. Otherwise tab 1 and tab 3 redraw for login or logout, the
		// third tab's right button is recomputed, and tab 2 is flagged to reload its list.
		if (mode == null) {
			return;
		}

		ViewUtils.post(new Runnable() {

			@Override
			public void run() {
				boolean login = mode.equals(CardSessionManager.SessionStatus.Login);
				if (getFragment(INDEX_OF_TAB_1) != null) {
					((Tab1Fragment) getFragment(INDEX_OF_TAB_1)).refreshLogState(login);
				}

				if (getFragment(INDEX_OF_TAB_3) != null) {
					((Tab3Fragment) getFragment(INDEX_OF_TAB_3)).refreshLogState(login);
					updateTab3RightBtn();
				}

				if (getFragment(INDEX_OF_TAB_2) != null) {
					((Tab2Fragment) getFragment(INDEX_OF_TAB_2)).setMustAutoUpdateList(true);
				}
			}
		});
	}

	@Override
	public void onUserInfoUpdated() {
		LogUtils.d(">>>> MainActivity onUserInfoUpdated user=%s", CardManager.getCardUser());
		ViewUtils.post(new Runnable() {
			@Override
			public void run() {
				Fragment tab3 = getFragment(INDEX_OF_TAB_3);
				// isAdded skips a fragment that is found by tag but is not attached, whose views
				// could not be refreshed.
				if (tab3 != null && tab3.isAdded()) {
					((Tab3Fragment) tab3).refreshUserInfo();
					updateTab3RightBtn();
				}

				Fragment tab1 = getFragment(INDEX_OF_TAB_1);
	 			if (tab1 != null && tab1.isAdded()){
	 				((Tab1Fragment) getFragment(INDEX_OF_TAB_1)).refreshUserInfo();
	 			}
			}
		});
	}

	@Override
	public void onOrdersChanged(boolean order) {
		LogUtils.d(">>>> onOrdersChanged=%s", order);
		// A true flag brings the pager to the orders tab and refreshes that tab's login state. It
		// goes through TabView when present, so its indicator follows. In every case tab 2 is told
		// to reload its list.
		if (order) {
			if (this.mTabView != null) {
				this.mTabView.setCurrentPage(0);
			} else {
				this.mViewPager.setCurrentItem(0, false);
			}

			boolean login = CardSessionManager.getSessionManager().isLogin();
			((Tab1Fragment) getFragment(INDEX_OF_TAB_1)).refreshLogState(login);
		}

		((Tab2Fragment) getFragment(INDEX_OF_TAB_2)).setMustAutoUpdateList(true);
	}

	@Override
	protected void onSaveInstanceState(android.os.Bundle outState) {
		super.onSaveInstanceState(outState);

		LogUtils.d(">>>> MainActivity onSaveInstanceState");
	}

	@Override
	public void onClick(View v) {
		// Tab items are RelativeLayouts tagged with their Integer page index; other views are
		// ignored.
		if (v instanceof RelativeLayout) {
			int index = (Integer) v.getTag();
			mViewPager.setCurrentItem(index);
		}
	}

	/**
	 * Builds the pager. Fragments are first looked up under the tag FragmentPagerAdapter gives its
	 * pages, android:switcher:<pager id>:<position>. After a state restore, the fragments the
	 * FragmentManager re-created are therefore reused instead of duplicated, and only missing ones
	 * are instantiated.
	 */
	private void initViews(Context context) {
		setContentView(R.layout.activity_main);

		mViewPager = (ViewPager) findViewById(R.id.main_viewpager);
		mTabView = (TabView) findViewById(R.id.id_tab);

		Fragment tabFragment1 = getFragmentCache(INDEX_OF_TAB_1);
		Fragment tabFragment2 = getFragmentCache(INDEX_OF_TAB_2);
		Fragment tabFragment3 = getFragmentCache(INDEX_OF_TAB_3);

		LogUtils.d(">>>> MainActivity initViews() tabFragment1=%s; tag=%s; tabFragment1.isAdded()=%s", tabFragment1,
				("android:switcher:" + R.id.main_viewpager + ":" + INDEX_OF_TAB_1),
				tabFragment1 == null ? false : tabFragment1.isAdded());

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction tx = fragmentManager.beginTransaction();

		if (tabFragment1 == null) {
			tabFragment1 = new Tab1Fragment();
		}

		if (tabFragment2 == null) {
			tabFragment2 = new Tab2Fragment();
		}

		if (tabFragment3 == null) {
			tabFragment3 = new Tab3Fragment();
		}

		// The transaction is empty. Committing it and executing pending transactions flushes
		// outstanding fragment work before the adapter is attached.
		tx.commit();
		getSupportFragmentManager().executePendingTransactions();

		ArrayList<Fragment> fragmentList = new ArrayList<Fragment>(TAB_COUNT);
		fragmentList.add(tabFragment1);
		fragmentList.add(tabFragment2);
		fragmentList.add(tabFragment3);

		((Tab1Fragment) tabFragment1).setOnOrderClickedListener(new Tab1Fragment.OnOrderClickedListener() {
			@Override
			public void OnOrderClicked(int index) {
				mViewPager.setCurrentItem(index, true);
			}
		});

		// The limit equals TAB_COUNT, so all three pages are kept instantiated and getFragment can
		// find each tab by tag once the pager has laid out.
		mViewPager.setOffscreenPageLimit(TAB_COUNT);
		mViewPager.setAdapter(new PageAdapter(fragmentList, getSupportFragmentManager()));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mViewPager.setPageTransformer(false, new ViewPager.PageTransformer() {
				@SuppressLint("NewApi")
				@Override
				public void transformPage(View view, float position) {
					// Fades pages by distance from the centre. Position 0 gives alpha 1, ±0.5
					// gives 0.5, and ±1 gives 0.
					float normalizedposition = Math.abs(Math.abs(position) - 1);
					view.setAlpha(normalizedposition);
				}
			});
		}

		mTabView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Each tab sets its own title-bar buttons, with -1 passed for the buttons it does
				// not use. Leaving for tab 1 or tab 3 stops location and calls
				// Tab2Fragment.onBackPressed; its return value is not used here.
				switch (position) {
				case INDEX_OF_TAB_1:
					setRightImg(-1);
					setLeftImg(-1);
					setRight0Img(-1);
					setLeftIsNewBtn(false);
					setTitle(getResources().getString(R.string.main_tab_1));
					stopLocation();
					
					if (getFragment(INDEX_OF_TAB_2) != null) {
						((Tab2Fragment) getFragment(INDEX_OF_TAB_2)).onBackPressed();
					}
					                        
					break;
				case INDEX_OF_TAB_2:
					setRightImg(R.drawable.btn_go_to_search);// 图片
					setRight0Img(R.drawable.btn_go_to_map);
					setLeft("");
					setLeftImg(R.drawable.btn_go_to_advertise);

					// The badge is only touched while the pager really sits on tab 2. Codes 1 and
					// -2 count as new advertisements, as set by fetchAdvertisements and
					// parseAdvertisements.
					if (mViewPager.getCurrentItem() == INDEX_OF_TAB_2) {
						if (hasNew == 1 || hasNew == -2) { // 有更新
							setLeftIsNewBtn(true);
						} else {
							setLeftIsNewBtn(false);
						}
					}

					setTitle(getResources().getString(R.string.main_tab_2));
					// This is the only place the page listener requests location; tabs 1 and 3
					// stop it.
					startLocation();
					break;
				case INDEX_OF_TAB_3:
					setLeftImg(-1);
					setRight0Img(-1);
					setLeftIsNewBtn(false);
					updateTab3RightBtn();
					setTitle("");
					stopLocation();
					
					showGuideInfoDialog();
					
					if (getFragment(INDEX_OF_TAB_2) != null) {
						((Tab2Fragment) getFragment(INDEX_OF_TAB_2)).onBackPressed();
					}
					break;
				default:
					setTitleImg(R.string.main_tab_2, R.drawable.ic_seach_btn);// 默认
					setLeftIsNewBtn(false);
					setRightImg(-1);
					setRight0Img(-1);
					setLeftImg(-1);
					break;
				}
			}

			@Override
			public void onPageScrolled(int postion, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		mTabView.setViewPager(mViewPager);
		// Opens on the middle tab, index 1, without animation. onCreate sets the matching title.
		mViewPager.setCurrentItem(1, false);
	}

	/**
	 * Acts only while tab 3 is showing. Logged-out users get -1, new users the ic_gmhy_btn image,
	 * and other users ic_hyxf_btn. onRightClick then opens BuyCardActivity with request code 4.
	 */
	private void updateTab3RightBtn() {
		if (mViewPager.getCurrentItem() == INDEX_OF_TAB_3) {
			if (!CardSessionManager.getSessionManager().isLogin()) {
				setRightImg(-1);
			} else {
				if (CardManager.getCardUser() != null && CardManager.getCardUser().isNewUser()) {
					setRightImg(R.drawable.ic_gmhy_btn);
				} else {
					setRightImg(R.drawable.ic_hyxf_btn);
				}
			}
		}
	}

	public void updateUserTabCircle() {
		mTabView.setCircleVisible(CardSessionManager.getSessionManager().hasUnreadMessage(), INDEX_OF_TAB_3);

		if (mViewPager.getCurrentItem() == INDEX_OF_TAB_3) {
			((Tab3Fragment) getFragment(INDEX_OF_TAB_3)).updateMyMsgCircle();
		}
	}

	/**
	 * Serves the prebuilt fragment list instead of creating pages, and supplies TabView's icon
	 * pair and label for each position. position indexes the icon arrays directly, so it has to be
	 * 0 to TAB_COUNT - 1.
	 */
	class PageAdapter extends FragmentPagerAdapter implements TabView.OnItemIconTextSelectListener {
		private ArrayList<Fragment> _fragments;

		public PageAdapter(ArrayList<Fragment> fragments, FragmentManager fm) {
			super(fm);
			this._fragments = fragments;
		}

		@Override
		public Fragment getItem(int position) {
			LogUtils.d(">>>> MainActivity FragmentPagerAdapter getItem(%s)", position);
			return _fragments == null ? null : _fragments.get(position);
		}

		@Override
		public int[] onIconSelect(int position) {
			// Selected icon first, normal icon second.
			int icon[] = new int[] { ICON_IDS_SELECTED[position], ICON_IDS_NORMAL[position] };
			return icon;
		}

		@Override
		public String onTextSelect(int position) {
			String mTitle = getResources().getString(R.string.main_tab_1);
			switch (position) {
			case INDEX_OF_TAB_1:
				mTitle = getResources().getString(R.string.main_tab_1);
				break;
			case INDEX_OF_TAB_2:
				mTitle = getResources().getString(R.string.main_tab_2);
				break;
			case INDEX_OF_TAB_3:
				mTitle = getResources().getString(R.string.main_tab_3);
				break;
			default:
				mTitle = getResources().getString(R.string.main_tab_1);
				break;
			}
			return mTitle;
		}

		@Override
		public int getCount() {
			return TAB_COUNT;
		}
	}

	/**
	 * Returns null until the pager has an adapter. Callers check for null, so their fragment
	 * updates are skipped before initViews has finished.
	 */
	private Fragment getFragment(int position) {

		Fragment fragment = null;

		if (mViewPager != null && mViewPager.getAdapter() != null) {
			fragment = getFragmentCache(position);
			LogUtils.d(">>>> MainActivity getFragment(%s)=%s", position, fragment);
		}

		return fragment;
	}

	private Fragment getFragmentCache(int position) {
		// Relies on FragmentPagerAdapter's naming of the fragments it adds. A page that has not
		// been instantiated yet gives null.
		return getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_viewpager + ":" + position);
	}

	@Override
	public void onBackPressed() {
		// Tab 2 gets the first chance at a back press. The exit logic runs only when it is absent
		// or its onBackPressed returns true. A first press shows exit_warn and arms canExit; a
		// second press within 1500 ms finishes and calls CardManager.exit. For example, presses at
		// 0 and 900 ms exit, while presses at 0 and 1600 ms show the toast twice.
		if (getFragment(INDEX_OF_TAB_2) == null || ((Tab2Fragment) getFragment(INDEX_OF_TAB_2)).onBackPressed()) {
			if (canExit) {
				finish();
				CardManager.exit();
			} else {
				ViewUtils.showToast(getResources().getString(R.string.exit_warn), Toast.LENGTH_SHORT);
			}

			canExit = true;
		}

		// Every press, handled or not, schedules the reset. canExit therefore stays armed for at
		// most DELAY_TO_EXIT after the press that set it.
		ViewUtils.postDelayed(new Runnable() {
			@Override
			public void run() {
				canExit = false;
			}
		}, DELAY_TO_EXIT);
	}

	@Override
	protected boolean onRightClick(View view) {
		// Tab 2 opens the gym search and logs search_click. Tab 3 opens BuyCardActivity with
		// request code 4, whose result code 3 is handled in onActivityResult. Returns true in
		// every case.
		if (mViewPager.getCurrentItem() == INDEX_OF_TAB_2) {
			if (getFragment(INDEX_OF_TAB_2) != null) {
				JumpCenter.Jump2Activity(this, GYMSearchActivity.class, -1, null);
				CardManager.logUmengEvent("search_click");
			}
		} else if (mViewPager.getCurrentItem() == INDEX_OF_TAB_3) {
			JumpCenter.Jump2Activity(this, BuyCardActivity.class, 4, null);
		}
		return true;
	}

	@Override
	protected boolean onRight0Click(View view) {
		// Acts only on tab 2: opens the merchants map and logs map_click.
		if (mViewPager.getCurrentItem() == INDEX_OF_TAB_2) {
			if (getFragment(INDEX_OF_TAB_2) != null) {
				JumpCenter.Jump2Activity(this, MapOfMerchantsActivity.class, -1, null);
				CardManager.logUmengEvent("map_click");
			}
		}

		return true;
	}

	@Override
	protected boolean onLeftClick(View view) {

		long tmpTime = System.currentTimeMillis();
		if (firstClickTime == 0) {
			firstClickTime = tmpTime;
		} else {
			// A press within 500 ms of the previous one is dropped. For example, presses at 0, 300
			// and 1000 ms: the first is accepted because clickable starts true, the second gives
			// 300 <= 500 and is dropped, and the third gives 700 and is accepted. The time is
			// updated on every press, so steady taps every 400 ms are all dropped after the first.
			clickable = !(tmpTime - firstClickTime <= 500);
			firstClickTime = tmpTime;
		}

		if (clickable) {

			if (mViewPager.getCurrentItem() != INDEX_OF_TAB_3) {
				if (mViewPager.getCurrentItem() == INDEX_OF_TAB_2) {
					if (getFragment(INDEX_OF_TAB_2) != null) {
						// 展示 广告
						hasNew = fetchFromSD();
						// fetchFromSD refreshes hasNew from the stored copy. A result of 0 covers
						// both nothing stored and no stored ad still flagged new; in that case
						// AdvertisementActivity gets has_advertisements_or_not false. Both paths
						// use request code 8, which onActivityResult answers.
						if (hasNew != 0) { // 有SD数据
							Intent intent = new Intent(this, AdvertisementActivity.class);
							startActivityForResult(intent, 8);

						} else { // 第一次请求网络还没有回来
							Intent intent = new Intent(this, AdvertisementActivity.class);
							intent.putExtra("has_advertisements_or_not", false);
							startActivityForResult(intent, 8);
						}
					}
				}
			}
		}

		return true;
	}

	/* 定位 */
	private LocationManagerProxy mLocationManagerProxy;

	/**
	 * The plain android.location callbacks are left empty; fixes are handled in the AMapLocation
	 * overload below.
	 */
	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// Error code 0 is a good fix. The coordinates are stored, the city name is trimmed and
		// passed to the city dialogs, address and district are stored, and location stops after
		// this one fix before tab 2 reloads around the new coordinate.
		if (amapLocation != null && amapLocation.getAMapException().getErrorCode() == 0) {
			// 定位成功回调信息，设置相关消息
			Double geoLat = amapLocation.getLatitude();
			Double geoLng = amapLocation.getLongitude();
			CardLocationManager.getInstance().setLocation(geoLat, geoLng);

			String city = amapLocation.getCity();
			// When the city name ends with the city_tip string, its last character is dropped. The
			// shortened name is what the city dialogs compare and display.
			if (city != null && city.endsWith(getString(R.string.city_tip))) {
				city = city.substring(0, city.length() - 1);
			}
			
			showCityChooseDlg(city);
			LogUtils.d("location succ city = %s lat %s lng %s", city, geoLat, geoLng);
			CardLocationManager.getInstance().setAddress(amapLocation.getAddress());
			CardLocationManager.getInstance().setDistrict(amapLocation.getDistrict());
			stopLocation();

			if (getFragment(INDEX_OF_TAB_2) != null) {
				((Tab2Fragment) getFragment(INDEX_OF_TAB_2)).afterChangeLocation(new LocationCoordinate2D(geoLat,
						geoLng));
			}
		} else {
			// On failure, the city dialog is shown with an empty name only if no city has been
			// chosen yet. The stored address and district are cleared either way.
			if (LangUtils.isEmpty(CardLocationManager.getInstance().getCityName())) {
				showCityChooseDlg("");
			}

			CardLocationManager.getInstance().setAddress("");
			CardLocationManager.getInstance().setDistrict("");

			if (amapLocation != null) {
				LogUtils.d(">>>> onLocationChanged() = %s; errorCode=%s",
						amapLocation.getAMapException().getErrorMessage(), amapLocation.getAMapException()
								.getErrorCode());
			}

			// Codes 30 and 32 end the attempt: location stops and tab 2 gets null, so it reloads
			// without a position. Any other failure leaves updates running, so the next interval
			// tries again.
			if (amapLocation != null && (amapLocation.getAMapException().getErrorCode() == 32
											|| amapLocation.getAMapException().getErrorCode() == 30)) {
				stopLocation();

				if (getFragment(INDEX_OF_TAB_2) != null) {
					((Tab2Fragment) getFragment(INDEX_OF_TAB_2)).afterChangeLocation(null);
				}
			}
		}
	}

	// 显示 定位城市选择框
	private void showCityChooseDlg(String city) {
		LogUtils.d(">>>>> showCityChooseDlg city=%s", city);
		
		// Only one city dialog is shown at a time. Every dialog below is non-cancelable and every
		// button in them clears builder.
		if (builder != null) {
			LogUtils.w("dilaog is exist");
			return;
		}

		String selectedCityByUser = IOUtils.getPreferenceValue("selected_city_name_by_user");

		// No located city: a city the user picked earlier wins; otherwise the not-located dialog
		// asks for one.
		if (LangUtils.isEmpty(city)) {
			if (LangUtils.isEmpty(selectedCityByUser)) {
				showCityNotLocated();
			} else {
				updateSelectedCity(selectedCityByUser);
			}

			return;
		}

		String currentSelectedCity = CardLocationManager.getInstance().getCityName();
		// An empty stored city means this is the first good fix. Whether the server's
		// supported-city list has arrived decides which dialog follows.
		if (LangUtils.isEmpty(currentSelectedCity)) { // 第一次定位，提醒用户容错
			
			LogUtils.d(">>>>>> first located!");
			List<String> supportCityList = CardLocationManager.getInstance().getSupportCityList();
			
			if (LangUtils.isEmpty(supportCityList)) { // 服务器地址列表还未请求下来，不做容错
				showCityFirstLocatedAndSupportEmpty(city);
			} else { // 服务器地址列表已请求下来，做容错
				showCityFirstLocatedAndSupportNotEmpty(city);
			}

		} else { // 不是第一次了；比较定位与系统默认/用户所选城市是否相同

			// 用户进行自由选择城市；无论相不相同，都取用户选择的城市
			if (LangUtils.isNotEmpty(selectedCityByUser)) {
				updateSelectedCity(selectedCityByUser);
				return;
			}

			// 用户没有进行自由选择城市；比较定位城市与系统默认城市是否相同
			if (currentSelectedCity.contains(city) == false) { // 城市改变了
				showCityNotFirstLocatedAndChangeCity(city);
			} else { // 城市没有改变
				LogUtils.d(">>>>>> not first located! same city=%s", currentSelectedCity);
			}
		}
	}

	// 第一次定位失败，弹出提示框
	private void showCityNotLocated() {

		// The three string parts are joined and only the middle key part is coloured orange,
		// starting at msgPre.length(). For example, a 5-character prefix and a 3-character key
		// colour characters 5 to 7.
		builder = new CustomDialog.Builder(MainActivity.this);
		builder.setTitle("");

		String msgPre = getString(R.string.no_city_located_pre);
		String msgkey = getString(R.string.no_city_located_key);
		String msgSuffix = getString(R.string.no_city_located_suffix);

		String msg = msgPre + msgkey + msgSuffix;
		SpannableString ss = new SpannableString(msg);

		int index = msgPre.length();
		ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), index, index + msgkey.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		builder.setMessage(ss);
		builder.setTitleImg(R.drawable.ic_not_find_address_icon);
		builder.setCancelable(false);

		builder.setPositiveButton(getString(R.string.select_city), new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				builder = null;
				Bundle b = new Bundle();
				b.putString("select_city", "");
				// Request code MAINACTIVITY_TO_CHANGECITY routes the chosen city back through
				// onActivityResult to updateSelectedCity. This dialog passes an empty select_city;
				// the others pass the located city where they have one.
				JumpCenter.Jump2Activity(MainActivity.this, ChooseCityActivity.class, MAINACTIVITY_TO_CHANGECITY, b);
			}
		});

		builder.show();
	}

	// 显示第一次定位且服务器地址列表为空时弹出框
	private void showCityFirstLocatedAndSupportEmpty(final String city) {
		LogUtils.d(">>>>>> first located! support-city-list is empty");

		builder = new CustomDialog.Builder(MainActivity.this);

		builder.setTitle("");

		String msgPre = getString(R.string.default_city_tip_pre);
		String msgkey = getString(R.string.default_city_tip_key);
		String msgSuffix = getString(R.string.default_city_tip_suffix);

		String msg = msgPre + msgkey + msgSuffix;
		SpannableString ss = new SpannableString(msg);

		int index = msgPre.length();
		ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), index, index + msgkey.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		builder.setMessage(ss);
		builder.setCancelable(false);
		builder.setTitleImg(R.drawable.ic_beijing_icon);

		// city_yes opens the chooser with the located city. city_no takes the default_city
		// resource as the selection without asking further.
		builder.setNegativeButton(getString(R.string.city_yes), new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				builder = null;
				Bundle b = new Bundle();
				b.putString("select_city", city);
				JumpCenter.Jump2Activity(MainActivity.this, ChooseCityActivity.class, MAINACTIVITY_TO_CHANGECITY, b);
			}
		});

		builder.setPositiveButton(getString(R.string.city_no), new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				builder = null;
				String selectedCity = getString(R.string.default_city);
				updateSelectedCity(selectedCity);
			}
		});

		builder.show();
	}

	// 显示第一次定位且服务器地址列表不为空时弹出框
	private void showCityFirstLocatedAndSupportNotEmpty(final String city) {
		// A supported city can be confirmed or changed in the chooser; its title image is picked
		// by substring match against three city names, and other cities get none. For an
		// unsupported city, the message names it and the only button opens the chooser.
		if (CardLocationManager.getInstance().isCitySupported(city)) {

			LogUtils.d(">>>>>> first located! support-city-list is not empty: support city=%s", city);
			
			String msgPre = getString(R.string.current_gps_city_tip);

			String msg = msgPre + city;
			SpannableString ss = new SpannableString(msg);

			int index = msgPre.length();
			ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), index, index + city.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			builder = new CustomDialog.Builder(MainActivity.this).setMessage(ss).setCancelable(false)
					.setPositiveButton(getString(R.string.yes), new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							builder = null;
							updateSelectedCity(city);
						}
					}).setNegativeButton(getString(R.string.change_city), new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							builder = null;
							Bundle b = new Bundle();
							b.putString("select_city", city);
							JumpCenter.Jump2Activity(MainActivity.this, ChooseCityActivity.class,
									MAINACTIVITY_TO_CHANGECITY, b);
						}
					});

			if (city.contains(getResources().getString(R.string.default_city))) {
				builder.setTitleImg(R.drawable.ic_beijing_icon);
			} else if (city.contains(getResources().getString(R.string.city_shenzhen))) {
				builder.setTitleImg(R.drawable.ic_shenzhen_icon);
			} else if (city.contains(getResources().getString(R.string.city_shanghai))) {
				builder.setTitleImg(R.drawable.ic_shanghai_icon);
			}

			builder.show();
		} else {

			LogUtils.d(">>>>>> first located! support-city-list is not empty: not support city=%s", city);
			
			builder = new CustomDialog.Builder(MainActivity.this);
			builder.setTitle("");

			// String.format inserts the located city into the prefix before its length is taken,
			// so the highlighted key still starts right after the formatted text.
			String msgPre = String.format(getString(R.string.city_not_supported_pre), city);
			String msgkey = getString(R.string.city_not_supported_key);
			String msgSuffix = getString(R.string.city_not_supported_suffix);

			String msg = msgPre + msgkey + msgSuffix;
			SpannableString ss = new SpannableString(msg);

			int index = msgPre.length();
			ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), index, index + msgkey.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			builder.setMessage(ss);
			builder.setTitleImg(R.drawable.ic_city_icon);
			builder.setCancelable(false);

			builder.setPositiveButton(getString(R.string.select_city),
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							builder = null;
							Bundle b = new Bundle();
							b.putString("select_city", "");
							JumpCenter.Jump2Activity(MainActivity.this, ChooseCityActivity.class,
									MAINACTIVITY_TO_CHANGECITY, b);
						}
					});

			builder.show();
		}
	}

	// 显示第n次定位，且城市发生变化时弹出框
	private void showCityNotFirstLocatedAndChangeCity(final String city) {
		// Reached only when the user never picked a city and the fix differs from the stored city.
		// city_yes switches to the new city, city_no closes and keeps the stored one, and an
		// unsupported city leads to the chooser.
		if (CardLocationManager.getInstance().isCitySupported(city)) {

			LogUtils.d(">>>>>> not first located! support city=%s", city);
			
			builder = new CustomDialog.Builder(MainActivity.this);
			builder.setTitle("");

			String msgPre = getString(R.string.new_city_located_pre);
			String msgSuffix = getString(R.string.new_city_located_suffix);
			String msg = msgPre + city + msgSuffix;
			SpannableString ss = new SpannableString(msg);

			int index = msgPre.length();
			ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), index, index + city.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			builder.setMessage(ss);
			builder.setCancelable(false);
			builder.setTitleImg(R.drawable.ic_no_address_icon);

			builder.setNegativeButton(getString(R.string.city_yes), new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					builder = null;
					updateSelectedCity(city);
				}
			});

			builder.setPositiveButton(getString(R.string.city_no), new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					builder = null;
				}
			});

			builder.show();
		} else {
			LogUtils.d(">>>>>> not first located! not support city=%s", city);
			
			builder = new CustomDialog.Builder(MainActivity.this);
			builder.setTitle("");

			String msgPre = String.format(getString(R.string.city_not_supported_pre), city);
			String msgkey = getString(R.string.city_not_supported_key);
			String msgSuffix = getString(R.string.city_not_supported_suffix);

			String msg = msgPre + msgkey + msgSuffix;
			SpannableString ss = new SpannableString(msg);

			int index = msgPre.length();
			ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), index, index + msgkey.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			builder.setMessage(ss);
			builder.setTitleImg(R.drawable.ic_city_icon);
			builder.setCancelable(false);

			builder.setPositiveButton(getString(R.string.select_city),
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							builder = null;
							Bundle b = new Bundle();
							b.putString("select_city", "");
							JumpCenter.Jump2Activity(MainActivity.this, ChooseCityActivity.class,
									MAINACTIVITY_TO_CHANGECITY, b);
						}
					});

			builder.show();
		}
	}

	/**
	 * Does nothing when the name equals the stored one, so a repeated confirmation does not reload
	 * tab 2 or rewrite tab 3. Otherwise it stores the name and informs both fragments if they
	 * exist.
	 */
	private void updateSelectedCity(String selectedCity) {
		String currentSelectedCity = CardLocationManager.getInstance().getCityName();
		LogUtils.d(">>>>>> selectedCity=%s; currentSelectedCity=%s", selectedCity, currentSelectedCity);
		if (currentSelectedCity.equals(selectedCity) == false) {
			CardLocationManager.getInstance().setCityName(selectedCity);

			if (getFragment(INDEX_OF_TAB_2) != null) {
				((Tab2Fragment) getFragment(INDEX_OF_TAB_2)).afterChangeCity(selectedCity);
			}

			if (getFragment(INDEX_OF_TAB_3) != null) {
				((Tab3Fragment) getFragment(INDEX_OF_TAB_3)).updateMyCity(selectedCity);
			}
		}
	}

	/**
	 * Request code for ChooseCityActivity. It is distinct from 4 (buy card) and 8
	 * (advertisements), which onActivityResult also handles.
	 */
	private static final int MAINACTIVITY_TO_CHANGECITY = 777;

	private void showBuyForFriendDialog(String phoneNum) {
		CustomDialog.Builder b = new CustomDialog.Builder(MainActivity.this).setPositiveButton(R.string.yes, null);
		CustomDialog d = b.create();

		String msg1 = getString(R.string.buy_for_friend_msg1);
		String msg2 = String.format(getString(R.string.buy_for_friend_msg2), phoneNum);

		String msg = msg1 + "\n\n" + msg2;
		Spannable spanString = new SpannableString(msg);
		// Colours the first nine characters of the combined message, taken from the start of msg1,
		// in the buy-success yellow.
		spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.buy_succ_yellow_text_color)), 0, 9,
				Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		d.setMessage(spanString);
		d.setTitleImage(R.drawable.image_sendfreind_icon);
		d.show();
	}

	private void showBuySuccDialog() {
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		dlg.setCanceledOnTouchOutside(true);

		int screenWidth = ViewUtils.rp(290);
		if (screenWidth > 0) {
			dlg.getWindow().setLayout(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		Window window = dlg.getWindow();
		window.setContentView(R.layout.succ_buy_dialog);
		window.setGravity(Gravity.CENTER);

		Button btnConfirm = (Button) window.findViewById(R.id.button_positive);
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.cancel();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Three request codes are handled. 777 returns a chosen city in select_city. 4 with result
		// 3 follows a card purchase: an empty buy_card_phone shows the plain success dialog, a
		// non-empty one the buy-for-friend dialog with that number. 8 with result 7 returns from
		// AdvertisementActivity and refreshes the badge from the stored copy.
		if (requestCode == MAINACTIVITY_TO_CHANGECITY) {
			if (data != null && data.getExtras() != null) {
				String selectedCity = data.getStringExtra("select_city");
				if (selectedCity != null) {
					LogUtils.d(">>>>> MainActivity selectedCity=%s", selectedCity);
					updateSelectedCity(selectedCity);
				}
			}

			return;
		} else if (requestCode == 4) {
			if (resultCode == 3) {
				String phoneString = data.getStringExtra("buy_card_phone");
				if (LangUtils.isEmpty(phoneString)) {
					showBuySuccDialog();
				} else {
					showBuyForFriendDialog(phoneString);
				}
			}
		} else if (requestCode == 8 && resultCode == 7) {
			hasNew = fetchFromSD();
			if (mViewPager.getCurrentItem() == INDEX_OF_TAB_2) {
				if (hasNew == 1 || hasNew == -2) { // 有更新
					setLeftIsNewBtn(true);
				} else {
					setLeftIsNewBtn(false);
				}
			}
		}
	}

	/**
	 * Removes this listener first, so selecting tab 2 repeatedly still leaves a single
	 * registration with the proxy.
	 */
	public void startLocation() {
		if (mLocationManagerProxy == null) {
			mLocationManagerProxy = LocationManagerProxy.getInstance(this);
		}

		mLocationManagerProxy.removeUpdates(this);

		// 每隔10秒或移动500米发起一次网络定位
		mLocationManagerProxy.requestLocationData("lbs", 10000, 500, this);

	}

	/**
	 * Destroys the proxy and drops the reference, so the next startLocation obtains a fresh
	 * instance. With nothing running, it only sets the already null field.
	 */
	private void stopLocation() {
		if (mLocationManagerProxy != null) {
			mLocationManagerProxy.removeUpdates(this);
			mLocationManagerProxy.destroy();
		}
		mLocationManagerProxy = null;
	}

	/**
	 * Requests /client/activities/. Both callbacks recompute hasNew and then, on the handler
	 * thread and only while tab 2 is showing, update the left badge. They then either open the
	 * advertisement page or set bCanShowAdvertisement for the guide's click handler.
	 */
	private void fetchAdvertisements() {

		IOUtils.savePreferenceValue("ad_skim_position", "-1");

		UrlRequest r = new UrlRequest("/client/activities/");
		r.setDelegate(new UrlRequest.RequestDelegate() {
			@Override
			public void requestFailed(UrlRequest request, int statusCode) {

				// On failure, the stored copy alone decides. The badge shows for code 1, a stored
				// ad still flagged new. The automatic jump happens only when judgeRemainGlancePos
				// finds an ad ID not yet recorded; it is deferred while the guide is up.
				hasNew = fetchFromSD();
				ViewUtils.runInHandlerThread(new Runnable() {
					public void run() {

						if (mViewPager.getCurrentItem() == INDEX_OF_TAB_2) {
							if (hasNew == 1 || hasNew == -2) { // 有更新
								setLeftIsNewBtn(true);// 有新的，显示；
								if (judgeRemainGlancePos()) {
									if (bHasShowGuideDlg) {
										jumpToAD();
									} else {
										bCanShowAdvertisement = true;
									}
								}
							} else {
								setLeftIsNewBtn(false);
							}
						}
					}
				});

			}

			@Override
			public void requestFinished(UrlRequest request) {

				// Called first for its side effects. It reloads adListsOld, which the merge below
				// needs, and its 0/1 result tells whether a stored ad was still flagged new.
				int hasNewTmp = fetchFromSD();

				adLists.clear();
				JSONObject jsonData = request.getJsonData();

				try {
					JSONArray array = jsonData.getJSONArray("data");
					// An empty array keeps the 0/1 code that fetchFromSD just left in hasNew, and
					// saves nothing.
					if (array != null && array.length() > 0) {

						// -2 marks the server list as changed. The loop copies each stored ad's
						// new flag onto the server ad with the same ID and counts matches. Stored
						// IDs 5,7 with server IDs 5,7 give count 2 and equal sizes, so 2, or 1 if
						// a stored ad was flagged new. Server IDs 5,9 give count 1 and keep -2.
						hasNew = -2;

						adLists.addAll(AdvertisementsHelper.fetchNetAdvertisements(array));
						int count = 0;
						for (int kk = 0; kk < adLists.size(); kk++) {
							for (AdvertisementMessage tmpNew : adListsOld) {
								if (adLists.get(kk).getAdID() == tmpNew.getAdID()) {
									adLists.get(kk).setNew((tmpNew.getNew()));
									count++;
								}
							}
						}

						if (count == adLists.size() && adLists.size() == adListsOld.size()) {
							hasNew = 2;
						}

						if (hasNewTmp == 1 && hasNew == 2) { // 本地保存的广告中有未点击的
							hasNew = 1;
						}

						// 保存请求来的广告数据
						if (hasNew == -2) {
							// Only a changed list is persisted: its size goes to ad_total_num, and
							// the list, sorted by AdvertisementMessage's natural order, goes to
							// CardDataManager. An unchanged list leaves the stored copy and its
							// flags as they were.
							IOUtils.savePreferenceValue("ad_total_num", String.valueOf(adLists.size()));
							Collections.sort(adLists);
							CardDataManager.save(adLists);
						}

					}

					ViewUtils.runInHandlerThread(new Runnable() {
						public void run() {
							if (mViewPager.getCurrentItem() == INDEX_OF_TAB_2) {
								if (hasNew == 1 || hasNew == -2) { // 有更新
									setLeftIsNewBtn(true);// 有新的，显示；
									// The jump needs both a dismissed guide and an unrecorded ad.
									// In every other case here, bCanShowAdvertisement is set
									// instead.
									if (bHasShowGuideDlg && judgeRemainGlancePos()) {
										jumpToAD();
									} else {
										bCanShowAdvertisement = true;
									}
								} else {
									setLeftIsNewBtn(false);
								}
							}
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();

					// A reply whose data field is missing or is not an array ends with hasNew 0
					// and no badge update.
					hasNew = 0;
				}

			}
		});

		r.start();
	}

	// 点击后，跳转到广告页
	private void jumpToAD() {
		Intent intent = new Intent(MainActivity.this, AdvertisementActivity.class);
		startActivityForResult(intent, 8);
	}

	// 判断是否有可浏览新位置，有则返回true，表示有可浏览广告，否则返回false
	private boolean judgeRemainGlancePos() {
		// ad_glance_position holds space-separated ad IDs. Returns true when that list is blank
		// and adLists has entries, or when an ad in adLists has an ID not in the list. Returns
		// false when adLists is empty or all its IDs appear. For example, stored "3 5" with ads
		// 3,5,8 gives true; with ads 3,5 it gives false.
		String[] pos = IOUtils.getPreferenceValue("ad_glance_position").trim().split(" ");

		boolean bExisted = false;
		int i = 0, j = 0;
		if (LangUtils.isEmpty(pos[0]) && adLists.size() > 0) {
			return true;
		} else if (LangUtils.isNotEmpty(pos[0]) && adLists.size() > 0) {
			for (j = 0; j < adLists.size(); j++) {
				String newAd = LangUtils.parseString(adLists.get(j).getAdID());
				bExisted = false;
				for (i = 0; i < pos.length; i++) {
					if (pos[i].equals(newAd)) {
						bExisted = true;
						break;
					}
				}
				if (!bExisted) {
					return true;
				}
			}
		}

		return false;
	}

	// 从本地保存的数据中取出广告
	private int fetchFromSD() {

		// Returns 0 when nothing is stored or the stored text does not parse. Otherwise it returns
		// parseAdvertisements' result, which also reloads adListsOld and writes hasNew.
		String strADdata = IOUtils.getPreferenceValue("ad_save_data");
		if (!LangUtils.isEmpty(strADdata)) {
			JSONObject adData = WebUtils.parseJsonObject(strADdata);
			if (adData != null && adData.length() >= 0)
				return parseAdvertisements(adData);
			else {
				return 0;
			}
		}
		return 0;
	}

	// 解析本地保存的广告数据
	private int parseAdvertisements(JSONObject adData) {

		// Writes the static hasNew directly as well as returning it, so every fetchFromSD call
		// changes the badge state. The result is 1 when any stored ad is flagged new, and 0
		// otherwise.
		hasNew = 0;// 设置为无新数据
		// 初始化旧列表
		initOldLists(adData);

		// 判断是否有未被点击的对象，有则返回1，否则返回0
		if (LangUtils.isEmpty(adListsOld)) {
			hasNew = 0; // 没有数据
		}
		for (AdvertisementMessage ad : adListsOld) {
			if (ad.getNew()) {
				hasNew = 1;
				break;
			}
		}

		if (hasNew != 0 && hasNew != 1) {
			hasNew = -1; // 有数据， 旧的
		}

		return hasNew;
	}

	/**
	 * The list is cleared before filling, so repeated loads do not duplicate entries.
	 */
	private void initOldLists(JSONObject adData) {
		adListsOld.clear();
		adListsOld.addAll(AdvertisementsHelper.fetchSDAdvertisements(adData));
	}

}
