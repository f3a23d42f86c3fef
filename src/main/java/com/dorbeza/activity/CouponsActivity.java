/*
 * Shows the user's coupons page by page, marks which ones can be used against the price passed in
 * the intent, preselects one, and hands the chosen coupon's price and id back to the caller with
 * result code 2. onCreate reads the extras and the new-user flag, then initData loads page 1
 * through fetchCoupons. Each result passes through resetListStatus before the adapter is built or
 * refreshed, and updateUI then swaps the footer. The load-more footer advances pageIndex, the
 * rules footer opens CouponsRulesActivity, and the add button posts a typed code and reloads from
 * page 1 on success.
 */
package com.dorbeza.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorbeza.adapter.CouponsAdapter;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.dialog.CustomDialog;
import com.dorbeza.dialog.CustomDialogHelper;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.CardCoupon;
import com.dorbeza.model.CardUser;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * 优惠券
 */
public class CouponsActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Relative path that addCoupon posts the typed code to; a response code of 0 reloads the list
	 * from page 1.
	 */
	private static final String ADD_COUPON_URL = "/client/coupon/get";
	private EditText etBreakCode;
	private TextView tvAdd;
	private ListView lvCoupons;

	/**
	 * Coupon currently chosen, set by resetListStatus or by a row tap and reported back on back
	 * press or left click.
	 */
	private CardCoupon selectCardCoupon;

	/**
	 * 脚布局
	 */
	private View footerViewRules;
	/**
	 * Shown instead of footerViewRules while hasMore is true; updateUI keeps exactly one of the
	 * two attached.
	 */
	private View footerViewLoadMore;

	/**
	 * 优惠券列表
	 */
	private List<CardCoupon> mCardCoupons;
	private ScrollView mScrollView;

	/**
	 * Created on the first successful fetch; later fetches only hand it the new list through
	 * setList.
	 */
	private CouponsAdapter mCouponsAdapter;
	/**
	 * 是否加载更多
	 */
	private boolean hasMore = false;
	/**
	 * 当前购物车中课程的总价
	 */
	private int priceLevel = 0;
	/**
	 * 默认选中的券
	 */
	private int defaultIndex = 0;
	/**
	 * 默认选中的优惠券Id
	 */
	private long couponId = 0;

	/**
	 * 是否是新用户
	 */
	private boolean isNewUser = true;

	/**
	 * 从个人页面过来优惠券，有别与其它地方过来优惠券
	 */
	private boolean isFromTabUser;

	/**
	 * 当前页码
	 */
	private int pageIndex;
	/**
	 * 是否是特殊场馆
	 */
	private boolean isSpecialMerchant;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLeft("");
		setContentView(R.layout.activity_coupons);

		// total_price is compared with each coupon's enough amount, and single_coupon_key is the
		// coupon the caller already chose, where 0 means none.
		Bundle extras = getIntent().getExtras();
		String titleColor = null;
		if (extras != null) {
			priceLevel = extras.getInt("total_price");
			couponId = extras.getLong("single_coupon_key", 0l);
			isFromTabUser = extras.getBoolean("is_from_tab_user");
			titleColor = extras.getString("coupon_title_key");
			isSpecialMerchant = extras.getBoolean("is_special_merchant", false);
		}

		CardUser cardUser = CardSessionManager.getSessionManager()
				.getCardUser();
		if (cardUser != null) {
			isNewUser = cardUser.isNewUser();
		}
		// A missing or empty title extra falls back to the default coupon title.
		if (LangUtils.isEmpty(titleColor)) {
			titleColor = getString(R.string.coupons_activity_def_title);
		}

		setTitle(titleColor);

		initUI();
		initData();
	}

	/**
	 * pageIndex must already point at the page to load; loadMore appends that page to mCardCoupons
	 * instead of replacing the list.
	 */
	private void fetchCoupons(final boolean loadMore) {
		showLoadingDialog();
		CardDataManager.fetchCoupons(pageIndex,
				new CardDataManager.DataResultListener() {
					@SuppressWarnings("unchecked")
					@Override
					public void onFinish(boolean ret, Object... params) {
						if (!ret) {
							ViewUtils.runInHandlerThread(new Runnable() {
								@Override
								public void run() {
									ViewUtils.showToast(
											getString(R.string.no_network_warn),
											Toast.LENGTH_SHORT);
									// onClick advanced pageIndex before calling, so a failed
									// load-more steps it back and the next tap asks for the same
									// page again.
									if (loadMore) {
										pageIndex -= 1;
									}
									dismissLoadingDialog();
									updateUI();
								}
							});
							return;
						}

						if (null == params || params.length <= 1) {
							return;
						}

						// params[0] is the has-more flag and params[1] is this page's coupons.
						hasMore = (Boolean) params[0];
						List<CardCoupon> list = (List<CardCoupon>) params[1];
						if (loadMore) {
							if (LangUtils.isNotEmpty(list)) {
								mCardCoupons.addAll(list);
							}
						} else {
							mCardCoupons = list;
						}

						// Usability and the preselection are recomputed over the whole accumulated
						// list, so a later page can change which coupon is preselected.
						resetListStatus(mCardCoupons);
						ViewUtils.runInHandlerThread(new Runnable() {
							@Override
							public void run() {
								if (mCouponsAdapter == null) {
									mCouponsAdapter = new CouponsAdapter(
											CouponsActivity.this, mCardCoupons,
											isNewUser);
									// With no coupon from the caller, the adapter is given -1
									// instead of a row position.
									if (couponId == 0l) {
										mCouponsAdapter.setItemSelected(-1);
									}
									lvCoupons.setAdapter(mCouponsAdapter);
								} else {
									mCouponsAdapter.setList(mCardCoupons);
								}

								dismissLoadingDialog();
								updateUI();
							}
						});
					}
				});
	}

	/**
	 * 重置状态
	 */
	private List<CardCoupon> resetListStatus(List<CardCoupon> list) {
		// Selected flags are cleared first so that at most the one coupon chosen below carries the
		// flag.
		for (CardCoupon cardCoupon : list) {
			cardCoupon.setSelected(false);
		}
		int cur_price = -1;
		Date date = null;
		// From the user tab, usability ignores the price threshold, and the code picks the
		// highest-priced usable coupon whose threshold fits priceLevel, breaking ties by earliest
		// expiry. With priceLevel 100: A (price 10, threshold 50) is taken because -1 < 10; B
		// (price 10, threshold 80, expiring sooner) then replaces A. C (price 20, threshold 150)
		// is skipped but stays usable.
		if (isFromTabUser) {
			for (CardCoupon cardCoupon : list) {
				if (cardCoupon.getStatus() == CardCoupon.CouponStatus.UNUSED) {
					int enoughAmount = cardCoupon.getEnoughAmount();
					if (cardCoupon.getIsOnlyNewUserCanUse() && !isNewUser) {
						cardCoupon.setCanUse(false);
					} else {
						cardCoupon.setCanUse(true);
					}
					// Equal-price branch: a coupon only replaces the current pick if it expires
					// earlier.
					if (enoughAmount <= priceLevel
							&& cur_price == cardCoupon.getPrice()
							&& cardCoupon.getCanUse() == true) {
						// 同等面额时选最早过期的券
						if (date != null && date.after(cardCoupon.getExpiredTime())) {
							date = cardCoupon.getExpiredTime();
							selectCardCoupon = cardCoupon;
							cur_price = selectCardCoupon.getPrice();
						} else {
							if (date == null) {
								date = cardCoupon.getExpiredTime();
								selectCardCoupon = cardCoupon;
								cur_price = selectCardCoupon.getPrice();
							}
						}
					} else if (enoughAmount <= priceLevel
							&& cur_price < cardCoupon.getPrice()
							&& cardCoupon.getCanUse() == true) {
						date = cardCoupon.getExpiredTime();
						selectCardCoupon = cardCoupon;
						cur_price = selectCardCoupon.getPrice();
					}
				} else {
					// Any status other than unused makes a coupon unusable in both branches.
					cardCoupon.setCanUse(false);
				}
			}
		} else {
			// Elsewhere a coupon is usable only if it is unused, its threshold is within
			// priceLevel and the new-user rule allows it. The caller's couponId is preselected
			// when the coupon is still usable after the restrict rule below runs.
			for (CardCoupon cardCoupon : list) {
				if (cardCoupon.getStatus() == CardCoupon.CouponStatus.UNUSED) {
					int enoughAmount = cardCoupon.getEnoughAmount();
					if (enoughAmount > priceLevel) {
						cardCoupon.setCanUse(false);
					} else {
						cardCoupon.setCanUse(true);
					}
					if (cardCoupon.getIsOnlyNewUserCanUse() && !isNewUser) {
						cardCoupon.setCanUse(false);
					}

					// Because && binds tighter than ||, restrict 1 is blocked at special merchants
					// and restrict 2 is blocked everywhere else.
					if (isSpecialMerchant && cardCoupon.getRestrict() == 1
							|| !isSpecialMerchant && cardCoupon.getRestrict() == 2) {
						cardCoupon.setCanUse(false);
					}

					// No best-coupon search happens here; only the caller's couponId can be
					// preselected.
					if (cardCoupon.getId() == couponId
							&& cardCoupon.getCanUse() == true) {
						selectCardCoupon = cardCoupon;
					}
				} else {
					cardCoupon.setCanUse(false);
				}
			}
		}

		if (selectCardCoupon != null) {
			selectCardCoupon.setSelected(true);
			// updateUI scrolls the list to this index.
			defaultIndex = list.indexOf(selectCardCoupon);
		}
		return list;
	}

	private void initUI() {
		// Both footers are inflated once and reused; updateUI attaches and detaches them as
		// hasMore changes.
		footerViewRules = View.inflate(this, R.layout.listview_footer, null);
		footerViewLoadMore = View.inflate(this, R.layout.listview_footer2, null);
		footerViewLoadMore.setOnClickListener(this);
		footerViewRules.setOnClickListener(this);
		etBreakCode = (EditText) findViewById(R.id.et_input_code);
		tvAdd = (TextView) findViewById(R.id.tv_add);
		lvCoupons = (ListView) findViewById(R.id.lv_coupons);
		tvAdd.setOnClickListener(this);

		lvCoupons.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions at or past the adapter count are footer rows and are ignored.
				if (position >= mCouponsAdapter.getCount())
					return;
				CardCoupon cardCoupon = mCouponsAdapter.getItem(position);
				if (cardCoupon != null
						&& cardCoupon.getStatus() == CardCoupon.CouponStatus.UNUSED
						&& cardCoupon.getCanUse() == true) {
					selectCardCoupon = cardCoupon;

					// The tapped row is highlighted only when a cart price was supplied.
					if (priceLevel != 0) {
						mCouponsAdapter.setItemSelected(position);
					}
					if (couponId == 0) {
						mCouponsAdapter.setItemSelected(-1);
					}
					Intent intent = new Intent();
					// Tapping the coupon the caller already had reports 0 for both price and id,
					// the value this screen itself treats as no coupon.
					intent.putExtra("single_coupon_price",
							couponId == cardCoupon.getId() ? 0 : selectCardCoupon.getPrice());
					intent.putExtra("single_coupon_key", couponId == cardCoupon
							.getId() ? 0 : selectCardCoupon.getId());
					setResult(2, intent);
					// With priceLevel 0 the screen stays open after the tap, and a later back
					// press replaces this result with the tapped coupon's real price and id.
					if (priceLevel != 0) {
						finish();
					}
				}
			}
		});
	}

	private void initData() {
		// Page numbering starts at 1, and a non-load-more fetch replaces the whole list.
		pageIndex = 1;
		fetchCoupons(false);
	}

	private void updateUI() {
		// Both footers are removed before one is added, so repeated calls never stack footers.
		if (hasMore) {
			if (lvCoupons.getFooterViewsCount() > 0) {
				lvCoupons.removeFooterView(footerViewRules);
			}
			if (lvCoupons.getFooterViewsCount() > 0) {
				lvCoupons.removeFooterView(footerViewLoadMore);
			}

			lvCoupons.addFooterView(footerViewLoadMore);
		} else {
			if (lvCoupons.getFooterViewsCount() > 0) {
				lvCoupons.removeFooterView(footerViewRules);
			}
			if (lvCoupons.getFooterViewsCount() > 0) {
				lvCoupons.removeFooterView(footerViewLoadMore);
			}

			lvCoupons.addFooterView(footerViewRules);
		}
		// Index 0 is skipped because the list already starts at the top.
		if (defaultIndex != 0) {
			lvCoupons.setSelection(defaultIndex);
		}
	}

	private void addCoupon() {
		String code = etBreakCode.getEditableText().toString();
		if (LangUtils.isEmpty(code)) {
			ViewUtils.showToast(
					getString(R.string.coupons_add_coupon_code_is_null),
					Toast.LENGTH_SHORT);
		} else {
			// The input is cleared before the request is sent, so a failed request loses the typed
			// code.
			etBreakCode.setText("");
			UrlRequest r = new UrlRequest(ADD_COUPON_URL);
			r.addPostParam("code", code);
			r.setDelegate(new UrlRequest.RequestDelegate() {
				@Override
				public void requestFinished(UrlRequest request) {
					final JSONObject json = request.getJsonData();
					int succ = WebUtils.getJsonInt(json,
							"code", -1);
					// On success initData reloads from page 1, so the new coupon appears in a
					// freshly replaced list.
					if (succ == 0) {
						ViewUtils.runInHandlerThread(new Runnable() {
							@Override
							public void run() {
								initData();
							}
						});
					} else {
						ViewUtils.runInHandlerThread(new Runnable() {
							@Override
							public void run() {
								// The server's msg field is shown, or the default conflict text
								// when it is absent.
								String msg = WebUtils.getJsonString(json,
										"msg",
										getString(R.string.coupons_default_conflict_msg));
								showConflictDialog(msg);
							}
						});
					}
				}

				@Override
				public void requestFailed(UrlRequest request, int httpStatusCode) {
					ViewUtils.runInHandlerThread(new Runnable() {
						@Override
						public void run() {
							ViewUtils.showToast(
									getString(R.string.no_network_warn),
									Toast.LENGTH_SHORT);
						}
					});
				}
			});
			r.start();
		}
	}

	private void showConflictDialog(String msg) {
		CustomDialog.Builder b = new CustomDialog.Builder(this).setPositiveButton(R.string.yes, null);
		CustomDialog d = b.create();
		CustomDialogHelper.setIconDialogMessage(d,
				R.drawable.ic_book_failed, msg);

		d.show();
	}

	@Override
	public void onBackPressed() {
		// With nothing selected, no result is set here and any result set earlier by a row tap is
		// kept.
		if (selectCardCoupon != null) {
			Intent intent = new Intent();
			intent.putExtra("single_coupon_price", selectCardCoupon.getPrice());
			intent.putExtra("single_coupon_key", selectCardCoupon.getId());
			setResult(2, intent);
		}
		super.onBackPressed();
	}

	@Override
	protected boolean onLeftClick(View v) {
		if (selectCardCoupon != null) {
			Intent intent = new Intent();
			intent.putExtra("single_coupon_price", selectCardCoupon.getPrice());
			intent.putExtra("single_coupon_key", selectCardCoupon.getId());
			setResult(2, intent);
		}
		return super.onLeftClick(v);
	}

	@Override
	public void onClick(View v) {
		// Load more bumps pageIndex first; fetchCoupons steps it back if the request fails.
		if (v.equals(footerViewLoadMore)) {
			pageIndex += 1;
			fetchCoupons(true);
		} else if (v.equals(tvAdd)) {
			addCoupon();
		} else if (v.equals(footerViewRules)) {
			JumpCenter.Jump2Activity(this, CouponsRulesActivity.class, -1, null);
		}
	}
	
	
}
