/*
 * Shows the user's orders in two or three swipeable tabs, one for each order kind; the third tab
 * exists only when CardManager reports special merchants online. cardType holds the selected tab
 * index and is kept in step with the ViewPager two ways: title clicks set it and call updateTitle,
 * and page swipes set it through onPageSelected. updateTitle then moves the pager and restyles the
 * three title texts. onCreate builds the pager before reading the starting tab from the extras,
 * then reads result flags from the same extras to show at most two success dialogs. The share
 * buttons in those dialogs either ask for a nickname first or open the message post screen.
 */
package com.dorbeza.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorbeza.base.BaseActivity;
import com.dorbeza.base.inject.From;
import com.dorbeza.dialog.WebViewDialogHelper;
import com.dorbeza.eventbus.FitDataTodayRefreshEvent;
import com.dorbeza.fragment.FragmentOrderListMerchant;
import com.dorbeza.fragment.FragmentOrderListSpecial;
import com.dorbeza.fragment.FragmentOrderListXX;
import com.dorbeza.manager.CardManager;
import com.dorbeza.model.CardOrder;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ShowNickNameDlgHelper;
import com.dorbeza.utils.SysUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.xx.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class OrderListActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Static and reassigned in initViewPager. It is shared by every instance and sets the
	 * offscreen page limit.
	 */
	private static int TAB_NUM = 3;
	@From(R.id.left_layout)
	private LinearLayout leftLayout;
	@From(R.id.tv_xx_title)
	private TextView xxTitle;
	@From(R.id.tv_merchant_title)
	private TextView merchantTitle;
	@From(R.id.tv_special_title)
	private TextView specialTitle;
	@From(R.id.layout_title_special_text)
	private RelativeLayout specialLayout;
	@From(R.id.order_viewpager)
	private ViewPager viewPager;

	/**
	 * Tab index from 0 to 2, matching the INDEX_OF constants; it starts from the "card_type"
	 * extra, or 0 when that is absent.
	 */
	private int cardType = 0;
	private static final int INDEX_OF_XX = 0;
	private static final int INDEX_OF_MERCHANT = 1;
	private static final int INDEX_OF_SPECIAL = 2;


	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		this.setContentView(R.layout.activity_order_list);
		this.initUI();
		// initViewPager runs before initData, so the adapter already exists when updateTitle
		// selects the starting page.
		this.initViewPager();
		this.initData();
		showScanOrOrderSuccessDlg(getIntent());
	}

	private void initData() {
		Bundle b = getIntent().getExtras();
		if (b != null) {
			cardType = b.getInt("card_type", 0);
		}
		this.updateTitle();
	}

	private void initViewPager() {
		// 优先复用 FragmentManager 中已缓存的 Fragment
		Fragment xxFragment = this.getFragmentCache(0);
		Fragment merchantFragment = this.getFragmentCache(1);
		Fragment specialFragment = this.getFragmentCache(2);
		if (xxFragment == null) {
			xxFragment = new FragmentOrderListXX();
		}
		if (specialFragment == null) {
			specialFragment = new FragmentOrderListSpecial();
		}
		if (merchantFragment == null) {
			merchantFragment = new FragmentOrderListMerchant();
		}
		// Set before the list is created, because it sizes the list and the offscreen page
		// limit.
		TAB_NUM = CardManager.isSpecialMerchantOnline()?3:2;
		ArrayList<Fragment> fragmentList = new ArrayList<Fragment>(TAB_NUM);
		fragmentList.add(xxFragment);
		// Every tab receives the same extras bundle from the launching intent.
		xxFragment.setArguments(this.getIntent().getExtras());
		fragmentList.add(merchantFragment);
		merchantFragment.setArguments(this.getIntent().getExtras());
		if (CardManager.isSpecialMerchantOnline()) {
			fragmentList.add(specialFragment);
			specialFragment.setArguments(this.getIntent().getExtras());
		}
		viewPager.setOffscreenPageLimit(TAB_NUM);
		viewPager.setAdapter(new OrderPagerAdapter(fragmentList,this.getSupportFragmentManager()));
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Page positions equal tab indices because the list is filled in the order xx,
				// merchant, special, the same as INDEX_OF_XX, INDEX_OF_MERCHANT and
				// INDEX_OF_SPECIAL.
				cardType = position;
				OrderListActivity.this.updateTitle();
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	@Override
	protected boolean setTitleBarHidden() {
		// Returning true hides the base title bar; this layout has its own header with a back area
		// and the tab titles.
		return true;
	}

	private void initUI() {
		// The special title is hidden whenever the pager is built with two pages, so no visible
		// title points to a missing page.
		specialLayout.setVisibility(CardManager.isSpecialMerchantOnline()?View.VISIBLE:View.GONE);
		xxTitle.setOnClickListener(this);
		merchantTitle.setOnClickListener(this);
		specialTitle.setOnClickListener(this);
		leftLayout.setOnClickListener(this);
	}

	private void updateTitle() {
		// Selecting a page can fire onPageSelected, which stores the same index and runs this
		// method again; the resulting styles are the same either way.
		this.viewPager.setCurrentItem(cardType);
		// The selected title turns white at 17sp and the others take the normal tab colour at
		// 16sp; a cardType outside 0 to 2 leaves all three titles unchanged.
		if (cardType == INDEX_OF_XX) {
			xxTitle.setTextColor(getResources().getColor(R.color.white));
			xxTitle.setTextSize(17.0f);
			merchantTitle.setTextColor(getResources().getColor(R.color.tab_circle_title_normal_color));
			merchantTitle.setTextSize(16.0f);
			specialTitle.setTextColor(getResources().getColor(R.color.tab_circle_title_normal_color));
			specialTitle.setTextSize(16.0f);
		} else if (cardType == INDEX_OF_MERCHANT) {
			merchantTitle.setTextColor(getResources().getColor(R.color.white));
			merchantTitle.setTextSize(17.0f);
			xxTitle.setTextColor(getResources().getColor(R.color.tab_circle_title_normal_color));
			xxTitle.setTextSize(16.0f);
			specialTitle.setTextColor(getResources().getColor(R.color.tab_circle_title_normal_color));
			specialTitle.setTextSize(16.0f);
		} else if (cardType == INDEX_OF_SPECIAL) {
			merchantTitle.setTextColor(getResources().getColor(R.color.tab_circle_title_normal_color));
			merchantTitle.setTextSize(16.0f);
			xxTitle.setTextColor(getResources().getColor(R.color.tab_circle_title_normal_color));
			xxTitle.setTextSize(16.0f);
			specialTitle.setTextColor(getResources().getColor(R.color.white));
			specialTitle.setTextSize(17.0f);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == xxTitle) {
			cardType = INDEX_OF_XX;
			this.updateTitle();
		} else if (v == specialTitle) {
			cardType = INDEX_OF_SPECIAL;
			this.updateTitle();
		} else if (v == merchantTitle) {
			cardType = INDEX_OF_MERCHANT;
			this.updateTitle();
		} else if (v == leftLayout) {
			this.onBackPressed();
		}

	}

	private Fragment getFragmentCache(int position) {
		// Builds the tag that FragmentPagerAdapter gives each page from the pager's view id and
		// the item id, which by default is the position; position 1 gives "android:switcher:" + id
		// + ":1".
		return getSupportFragmentManager().findFragmentByTag("android:switcher:"
			+ R.id.order_viewpager + ":" + position);
	}

	/**
	 * Reads three independent flags from the extras: a register success with a scanned order, a
	 * single-course purchase, and an order confirmation, handled in that order.
	 */
	private void showScanOrOrderSuccessDlg(Intent intent) {
		if (intent != null) {
			Bundle b = intent.getExtras();
			if (b != null) {
				boolean registerSucc = b.getBoolean("register_succ_code", false);
				if (registerSucc) {
					final CardOrder co = (CardOrder) b.getSerializable("qr_code_order");
					if (co != null) {
						String alert_html = b.getString("xx_course_alert_html"); // 提示文案
						String alert_proportion = b
							.getString("xx_course_aldert_proportion"); // 提示文案宽高比例
						// A non-empty HTML alert is shown in a web view dialog in place of the
						// native scan dialog, with its size ratio taken from the second extra.
						if (LangUtils.isNotEmpty(alert_html)) {
							WebViewDialogHelper wvd = new WebViewDialogHelper(
								this);
							wvd.setLoadData(alert_html);
							wvd.setLenWidthRatio(alert_proportion);
							wvd.showWebViewDialog();
						} else {
							this.showScanSuccessDialog(co);
						}
						// 通知刷新今日数据
						ViewUtils.runInHandlerThread(new Runnable() {

							@Override
							public void run() {
								EventBus.getDefault().post(
									new FitDataTodayRefreshEvent());
							}
						});

					}
				}
				boolean buySingleSuccess = b.getBoolean("from_single_order", false);

				if (buySingleSuccess) {
					String buySingleCourseName = b.getString("buy_course_name", "");
					boolean isBuyPersonalCourse = b.getBoolean("is_buy_personal_course", false);
					this.showBuySingleSuccessDialog(buySingleCourseName, isBuyPersonalCourse);
					// Returning here means a single-course purchase never also shows the
					// order-confirmation dialog.
					return;
				}

				boolean orderSuccess = b.getBoolean("order_confirm_successful", false);
				if (orderSuccess) {
					// Missing int extras read as 0, and missing strings read as null, which the
					// emptiness checks below catch.
					int xxOrderId = b.getInt("xx_order_id");
					int xxCourseType = b.getInt("xx_course_type");
					String xxGymName = b.getString("xx_gym_name");
					int xxGymId = b.getInt("xx_gym_id");
					String mateMsg = b.getString("xx_order_success_tip");
					String alert_html = b.getString("xx_course_alert_html"); // 提示文案
					String alert_proportion = b
						.getString("xx_course_aldert_proportion"); // 提示文案宽高比例
					if (LangUtils.isEmpty(alert_html)) {
						this.showOrderSuccessDialog(xxOrderId, xxCourseType,
							xxGymName, xxGymId, mateMsg);
					} else {
						WebViewDialogHelper wvd = new WebViewDialogHelper(
							this);
						wvd.setLoadData(alert_html);
						wvd.setLenWidthRatio(alert_proportion);
						wvd.showWebViewDialog();
					}
				}
			}
		}
	}

	private void showOrderSuccessDialog(final int orderID,
			final int courseType, final String gymName, final int gymID, String mateMsg) {
		// Returns without showing anything when either id is negative or the gym name or tip
		// message is empty.
		if (orderID < 0 || gymID < 0 || LangUtils.isEmpty(gymName) || LangUtils.isEmpty(mateMsg)) {
			return;
		}
		final AlertDialog dlg = new AlertDialog.Builder(this,
			R.style.RoundCornerDialog).create();
		// show() is called before window.setContentView, so the dialog's own layout is already
		// installed when the custom layout replaces it.
		dlg.show();
		dlg.setCanceledOnTouchOutside(true);

		Window window = dlg.getWindow();
		View contentView = LayoutInflater.from(this).inflate(
			R.layout.order_success_dialog, null);
		window.setContentView(contentView);
		TextView shareButton = (TextView) contentView
			.findViewById(R.id.btn_share);
		TextView shareTip = (TextView) contentView
			.findViewById(R.id.btn_share_tip);
		shareTip.setText(mateMsg);
		ImageView closeView = (ImageView) contentView
			.findViewById(R.id.iv_close);
		// The width is SysUtils.WIDTH less ViewUtils.rp(40) and the height is ViewUtils.rp(300);
		// both are set on the shown window, after the content view.
		dlg.getWindow().setLayout(SysUtils.WIDTH - ViewUtils.rp(40),
			ViewUtils.rp(300));
		window.setGravity(Gravity.CENTER);
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a nickname, the nickname dialog is opened with the gym, order and course
				// type; otherwise MessagePostActivity opens with message type 0. The dialog closes
				// in both cases.
				if (LangUtils.isEmpty(CardManager.getCardUser().getNickname())) {
					ShowNickNameDlgHelper showNickNameDlgHelper = new ShowNickNameDlgHelper(
						OrderListActivity.this);
					showNickNameDlgHelper
						.showNicknameDialog(gymID,
							gymName, orderID,
							courseType, 0);
				} else {
					Bundle b = new Bundle();
					b.putInt("msy_type", 0);
					b.putLong("msg_gym_id", gymID);
					b.putString("msg_gym_name",
						gymName);
					b.putInt("msg_order_id", orderID);
					b.putInt("msg_course_type",
						courseType);
					JumpCenter
						.Jump2Activity(
							OrderListActivity.this,
							MessagePostActivity.class,
							-1, b);
				}
				dlg.cancel();

			}
		});
		closeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.cancel();
			}
		});
	}


	private void showBuySingleSuccessDialog(String courseName, boolean isPersonal) {
		if (LangUtils.isEmpty(courseName)) {
			return;
		}
		final AlertDialog dlg = new AlertDialog.Builder(this, R.style.RoundCornerDialog).create();
		dlg.show();
		// Unlike the other two dialogs, touches outside this one do not close it.
		dlg.setCanceledOnTouchOutside(false);
		int screenWidth = ViewUtils.rp(290);
		// The width is set only when the computed value is positive; otherwise the window keeps
		// its default width.
		if(screenWidth > 0){
			dlg.getWindow().setLayout(screenWidth,LayoutParams.WRAP_CONTENT);
		}

		Window window = dlg.getWindow();
		View v = View.inflate(this, R.layout.dialog_buy_single_succ,null);
		TextView tvDesc = (TextView) ViewUtils.find(v, R.id.tvDesc);
		// The tip string is filled with the course name and a personal-coach or single-course
		// label chosen by isPersonal.
		tvDesc.setText(getString(R.string.buy_single_success_tip, courseName, isPersonal ? getString(R.string.personal_coach_course_title) : getString(R.string.single_course_title)));


		window.setContentView(v);
		window.setGravity(Gravity.CENTER);

		// The button is looked up through the window because the inflated view has just become its
		// content.
		Button btnConfirm = (Button) window.findViewById(R.id.button_positive);
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.cancel();
			}
		});
	}


	private void showScanSuccessDialog(final CardOrder currentOrder) {
		final AlertDialog dlg = new AlertDialog.Builder(this,
			R.style.RoundCornerDialog).create();
		dlg.show();
		dlg.setCanceledOnTouchOutside(true);

		Window window = dlg.getWindow();
		View contentView = LayoutInflater.from(this).inflate(
			R.layout.scan_success_dialog, null);
		window.setContentView(contentView);
		TextView shareButton = (TextView) contentView
			.findViewById(R.id.btn_share);
		ImageView closeView = (ImageView) contentView
			.findViewById(R.id.iv_close);
		dlg.getWindow().setLayout(SysUtils.WIDTH - ViewUtils.rp(40),
			ViewUtils.rp(300));
		window.setGravity(Gravity.CENTER);
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a null order, tapping share only closes the dialog.
				if (currentOrder != null) {
					if (LangUtils.isEmpty(CardManager.getCardUser()
						.getNickname())) {
						ShowNickNameDlgHelper showNickNameDlgHelper = new ShowNickNameDlgHelper(
							OrderListActivity.this);
						showNickNameDlgHelper
							.showNicknameDialog(currentOrder, 1);
					} else {
						Bundle b = new Bundle();
						// Message type 1 marks a share from a scan, while the order dialog uses 0;
						// the nickname dialog likewise receives 1.
						b.putInt("msy_type", 1);
						b.putLong("msg_gym_id",
							currentOrder.getMerchantID());
						b.putString("msg_gym_name",
							currentOrder.getMerchantName());
						b.putInt("msg_order_id",
							(int) currentOrder.getOrderID());
						b.putInt("msg_course_type",
							currentOrder.getClassType());
						JumpCenter.Jump2Activity(OrderListActivity.this,
							MessagePostActivity.class, -1, b);
					}
				}
				dlg.cancel();

			}
		});
		closeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.cancel();
			}
		});
	}

	/**
	 * Pages and the count both come from the list built in initViewPager.
	 */
	private class OrderPagerAdapter extends FragmentPagerAdapter {
		private ArrayList<Fragment> _fragments;

		public OrderPagerAdapter(ArrayList<Fragment> fragments,FragmentManager fm) {
			super(fm);
			this._fragments = fragments;
		}

		@Override
		public Fragment getItem(int position) {
			// The position must lie within the list built in initViewPager, which has two or three
			// entries.
			return _fragments == null ? null : _fragments.get(position);
		}

		@Override
		public int getCount() {
			return _fragments == null ? 0 : _fragments.size();
		}

	}
}
