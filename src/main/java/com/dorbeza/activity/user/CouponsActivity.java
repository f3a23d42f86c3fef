/*
 * Lists the user's coupons, decides which ones can be used for the current purchase, preselects
 * one, and returns the choice to the caller when the screen closes. Intent extras supply the
 * price, a preset coupon id and the context (user tab, year card or special merchant), which
 * initPageData maps to a coupon type from 0 to 3. Coupon pages come from XService.CouponList. Each
 * page passes through setCouponsUsable and getSelectedCouponPosition, then is appended to
 * mCoupons, the list shared with the adapter. Adding a code calls XService.AddCoupon and reloads
 * from page 1 on success.
 */
package com.dorbeza.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorbeza.activity.CouponsRulesActivity;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.base.inject.From;
import com.dorbeza.base.model.BasePageParam;
import com.dorbeza.base.net.XResponse;
import com.dorbeza.base.net.XService;
import com.dorbeza.base.net.model.BaseResult;
import com.dorbeza.dialog.CustomDialog;
import com.dorbeza.dialog.CustomDialogHelper;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.CardUser;
import com.dorbeza.model.request.AddCouponRequestParam;
import com.dorbeza.model.request.CouponListRequestParam;
import com.dorbeza.model.response.CouponListResponse;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.view.XListView;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CouponsActivity extends BaseActivity implements XListView.IXListViewListener {

	@From(R.id.lv_coupons)
	private XListView lvCoupons;
	@From(R.id.et_input_code)
	private EditText etCouponCode;
	@From(R.id.tv_add)
	private TextView tvAdd;

	private View footerViewRules;

	private List<CouponListResponse.Coupon> mCoupons;
	private CouponsAdapter mCouponsAdapter;

	private CouponListRequestParam mCouponListRequestParam;
	private CouponsPageParam mPageParam;
	private AddCouponRequestParam mAddCouponRequestParam;

	private CouponListResponse.Coupon mSelectedCoupon;

	private boolean isFromTabUser;
	private boolean isSpecialMerchant;
	private boolean isYearCard;
	private int cardId;
	private boolean hasMore = false;
	/**
	 * Tracks whether the rules footer is attached, so that updateUI never adds it twice.
	 */
	private boolean isRulesFooterAdded = false;

	/**
	 * Taken from the "total_price" extra and compared with each coupon's minConsume; 0 when no
	 * extras are given.
	 */
	private int priceLevel = 0;
	private int defaultIndex = 0;// 默认选中条目的索引位置
	private long couponId = 0;// 默认优惠券的id
	private boolean isNewUser = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coupons);

		initPageData();
		String couponTitle = null;
		Bundle b = getIntent().getExtras();
		if (b != null) {
			priceLevel = b.getInt("total_price");
			couponId = b.getLong("single_coupon_key", 0);
			isFromTabUser = b.getBoolean("is_from_tab_user");
			couponTitle = b.getString("coupon_title_key");
			isSpecialMerchant = b.getBoolean("is_special_merchant", false);
			isYearCard = b.getBoolean("is_year_card", false);
			cardId = b.getInt("year_card_id", 0);
		}
		// isNewUser stays true when there is no session user.
		CardUser user = CardSessionManager.getSessionManager().getCardUser();
		if (user != null) {
			isNewUser = user.isNewUser();
		}
		if (LangUtils.isEmpty(couponTitle)) {
			couponTitle = getString(R.string.coupons_activity_def_title);
		}
		setTitle(couponTitle, true);
		initUI();
		startCouponListRequest(true);
	}

	/**
	 * Type mapping: coming from the user tab gives 0; otherwise a year card gives 3, then a
	 * special merchant gives 2, and anything else gives 1. A year card wins over a special
	 * merchant. Without extras, couponType keeps the int default 0.
	 */
	private void initPageData() {
		mPageParam = new CouponsPageParam();
		Bundle b = getIntent().getExtras();
		if (b != null) {
			mPageParam.priceLevel = b.getInt("total_price");
			mPageParam.couponId = b.getLong("single_coupon_key", 0);
			boolean isFromTabUser = b.getBoolean("is_from_tab_user");
			boolean isSpecialMerchant = b.getBoolean("is_special_merchant", false);
			boolean isYearCard = b.getBoolean("is_year_card", false);
			if (isFromTabUser) {
				mPageParam.couponType = 0;
			} else {
				if (isYearCard) {
					mPageParam.couponType = 3;
				} else if (isSpecialMerchant) {
					mPageParam.couponType = 2;
				} else {
					mPageParam.couponType = 1;
				}
			}
		}

	}

	private void initUI() {
		footerViewRules = View.inflate(this, R.layout.listview_footer, null);
		footerViewRules.setOnClickListener(this);
		tvAdd.setOnClickListener(this);

		mCoupons = new ArrayList<CouponListResponse.Coupon>();
		mCouponsAdapter = new CouponsAdapter(this, mCoupons);
		// Load-more starts disabled; refreshCouponsList turns it on or off from each response's
		// hasMore flag.
		lvCoupons.setPullLoadEnable(false);
		lvCoupons.setXListViewListener(this);
		lvCoupons.setAdapter(mCouponsAdapter);
		lvCoupons.addFooterView(footerViewRules);
		isRulesFooterAdded = true;
		lvCoupons.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// List positions are one ahead of adapter indexes, hence position - 1. This bound
				// leaves out the rules footer row that follows the last coupon.
				if (position <= mCouponsAdapter.getCount()) {
					CouponListResponse.Coupon c = mCouponsAdapter.getItem(position - 1);
					if (c != null && c.status == 0 && c.usable) {
						// Tapping the coupon that is already selected clears the choice and
						// returns with no coupon. Picking another coupon returns it straight away
						// only when a price is set. With price 0 it is kept in mSelectedCoupon but
						// shown unselected, so it is still returned on back.
						if (mCouponsAdapter.getSelectNum() == position - 1) {
							mSelectedCoupon = null;
							mCouponsAdapter.setItemSelected(-1);
							onBackPressed();
						} else {
							mSelectedCoupon = c;
							if (mPageParam.priceLevel > 0) {
								mCouponsAdapter.setItemSelected(position - 1);
								onBackPressed();
							} else {
								mCouponsAdapter.setItemSelected(-1);
							}
						}
					}
				}
			}
		});
	}

	private void startCouponListRequest(boolean isReset) {
		if (mCouponListRequestParam == null) {
			mCouponListRequestParam = new CouponListRequestParam();
			mCouponListRequestParam.page = 1;
			mCouponListRequestParam.erpDiscount = true;
		}
		// Reset goes to page 1 and otherwise to the next page. On the very first call the
		// initializer's page = 1 is simply overwritten with 1 again.
		mCouponListRequestParam.page = isReset ? 1 : mCouponListRequestParam.page + 1;
		startRequest(XService.CouponList, mCouponListRequestParam);
	}

	@Override
	public void onRefresh() {
		startCouponListRequest(true);
		// The refresh indicator is stopped after 500 ms whether or not the request has finished.
		ViewUtils.postDelayed(new Runnable() {
			@Override
			public void run() {
				lvCoupons.stopRefresh();
			}
		}, 500);
	}

	@Override
	public void onLoadMore() {
		startCouponListRequest(false);
		ViewUtils.postDelayed(new Runnable() {
			@Override
			public void run() {
				lvCoupons.stopLoadMore();
			}
		}, 500);
	}

	@Override
	protected void onResponseSuccess(UrlRequest request, BaseResult data) {
		super.onResponseSuccess(request, data);
		// Responses are routed by request URL. A successful add reloads the whole list, so the new
		// coupon appears with its usability computed.
		if (isSameUrl(XService.CouponList, request)) {
			CouponListResponse response = (CouponListResponse) data;
			refreshCouponsList(response);
		} else if (isSameUrl(XService.AddCoupon, request)) {
			startCouponListRequest(true);
		}
	}

	@Override
	protected void onResponseError(UrlRequest request, int code, String message) {
		super.onResponseError(request, code, message);
		if (isSameUrl(XService.CouponList, request)) {
			dealWithCouponListRequestError();
		} else if (isSameUrl(XService.AddCoupon, request)) {
			// The server's "msg" field from the failed add is shown in a dialog with a failure
			// icon.
			String msg = XResponse.getResponseStr(request, "msg");
			showConflictDialog(msg);
		}
	}

	private void dealWithCouponListRequestError() {
		// Undoes the page increment of a failed load-more so the next attempt asks for the same
		// page; page 1 is never decremented below 1.
		if (mCouponListRequestParam.page > 1) {
			mCouponListRequestParam.page--;
		}
		ViewUtils.showToast(getString(R.string.no_network_warn), Toast.LENGTH_SHORT);
		dismissLoadingDialog();
		updateUI();
	}

	@Override
	protected void onNetError(UrlRequest request, int statusCode) {
		super.onNetError(request, statusCode);
		if (isSameUrl(XService.CouponList, request)) {
			dealWithCouponListRequestError();
		} else if (isSameUrl(XService.AddCoupon, request)) {
			ViewUtils.showToast(getString(R.string.no_network_warn), Toast.LENGTH_SHORT);
		}
	}

	private void updateUI() {
		if (this.hasMore) {
			// When more pages exist, the rules footer is taken off; when none remain it is added
			// back once, guarded by isRulesFooterAdded.
			if (lvCoupons.getFooterViewsCount() > 0) {
				lvCoupons.removeFooterView(footerViewRules);
				isRulesFooterAdded = false;
			}
		} else if (!isRulesFooterAdded) {
			lvCoupons.addFooterView(footerViewRules);
			isRulesFooterAdded = true;
		}
		if (defaultIndex != 0) {
			lvCoupons.setSelection(defaultIndex);
		}
	}

	private void addCoupon() {
		String code = etCouponCode.getEditableText().toString();
		if (LangUtils.isEmpty(code)) {
			ViewUtils.showToast(getString(R.string.coupons_add_coupon_code_is_null), Toast.LENGTH_SHORT);
			return;
		}
		if (mAddCouponRequestParam == null) {
			mAddCouponRequestParam = new AddCouponRequestParam();
		}
		mAddCouponRequestParam.code = code;
		startRequest(XService.AddCoupon, mAddCouponRequestParam);
		// The input is cleared as soon as the request is started, before its result is known.
		etCouponCode.setText("");
	}

	private void showConflictDialog(String msg) {
		CustomDialog.Builder b = new CustomDialog.Builder(this).setPositiveButton(R.string.yes, null);
		CustomDialog d = b.create();
		CustomDialogHelper.setIconDialogMessage(d, R.drawable.ic_book_failed, msg);
		d.show();
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		// The result is always RESULT_OK. With no selected coupon, every extra is 0, including
		// single_coupon_key.
		intent.putExtra("single_coupon_price", mSelectedCoupon != null ? mSelectedCoupon.price : 0);
		intent.putExtra("single_coupon_key", mSelectedCoupon != null ? mSelectedCoupon.id : 0);
		intent.putExtra("value_type", mSelectedCoupon != null ? mSelectedCoupon.valueType : 0);
		intent.putExtra("discount_value", mSelectedCoupon != null ? mSelectedCoupon.discountValue : 0);
		setResult(RESULT_OK, intent);
		super.onBackPressed();
	}

	/**
	 * Marks whether the coupon can be used on this page; coupons past their end date get status 3.
	 * 
	 * @param c
	 */
	private void setCouponsUsable(CouponListResponse.Coupon c) {
		if (c != null) {
			Date endDate = LangUtils.formatAllDayDate(c.endTime);
			Date today = new Date();
			// A coupon is not expired when its end date parses and is today or later. An end date
			// that fails to parse counts as expired.
			boolean isNotExpired = endDate != null
					&& ((endDate.after(today) || LangUtils.isSameDay(today, endDate))) ? true : false;
			if (c.status == 0 && isNotExpired) {
				// From the user tab the only check is new-user-only coupons against the user, with
				// no minimum spend or type check.
				if (mPageParam.couponType == 0) {
					c.usable = c.onlyNewUserCanUse && !isNewUser ? false : true;
				} else {
					// For example, minConsume 100 with priceLevel 80 makes the coupon unusable.
					// The coupon's type must also match the page type or be 0.
					c.usable = (c.minConsume <= priceLevel) && (!c.onlyNewUserCanUse || isNewUser);
					if (c.type != mPageParam.couponType && c.type != 0) {
						c.usable = false;
					}
					// Year-card coupons additionally need this page's cardId to be in their
					// cardIDs.
					if (c.type == 3 && c.usable) {
						c.usable = !LangUtils.isEmpty(c.cardIDs) && c.cardIDs.contains(cardId) ? true : false;
					}
				}
				// 其他处理 特卖不可用
				if (c.type == 2) {
					c.usable = false;
				}
			} else {
				// Only expired coupons are rewritten to status 3; any other non-zero status keeps
				// its value.
				c.usable = false;
				if (!isNotExpired) {
					c.status = 3;
				}
			}
		}
	}

	/**
	 * From the user tab, picks the usable status-0 coupon with the highest price whose minConsume
	 * fits priceLevel. Ties go to the later one because of <=; prices 5, 10, 10 give index 2.
	 * Otherwise returns the first usable coupon whose id equals couponId, and year cards also need
	 * cardId in cardIDs. Returns -1 when nothing matches.
	 */
	private int getSelectedCouponPosition(List<CouponListResponse.Coupon> coupons) {
		int pos = -1;
		if (!LangUtils.isEmpty(coupons)) {
			int maxPrice = -1;
			for (int i = 0; i < coupons.size(); i++) {
				CouponListResponse.Coupon c = coupons.get(i);
				if (c != null) {
					if (c.status == 0) {
						if (isFromTabUser) {
							if (c.minConsume <= priceLevel && maxPrice <= c.price) {
								if (c.usable) {
									pos = i;
									maxPrice = c.price;
								}
							}
						} else if (isYearCard) {
							if (c.id == couponId) {
								if (c.usable && !LangUtils.isEmpty(c.cardIDs) && c.cardIDs.contains(cardId)) {
									pos = i;
									break;
								}
							}
						} else {
							if (c.id == couponId) {
								if (c.usable) {
									pos = i;
									break;
								}
							}
						}
					}
				}
			}
		}
		return pos;
	}

	private int compareCoupons(CouponListResponse.Coupon c1, CouponListResponse.Coupon c2) {
		return -1;
	}

	@Override
	public void onClick(View v) {
		if (v.equals(tvAdd)) {
			addCoupon();
		} else if (v.equals(footerViewRules)) {
			startActivity(CouponsRulesActivity.class);
		}
	}

	/**
	 * The returned pos indexes this page only. Adding offset, the list size before appending,
	 * turns it into an adapter index; with 20 coupons already loaded, pos 3 becomes 23. Page 1
	 * clears the list first, so its offset is 0. A fresh page 1 with no match resets the selection
	 * to -1. Later pages with no match keep the earlier selection and mSelectedCoupon.
	 */
	private void refreshCouponsList(CouponListResponse response) {
		if (response != null && response.data != null) {
			for (int i = 0; i < response.data.coupons.size(); i++) {
				setCouponsUsable(response.data.coupons.get(i));
			}

			int pos = getSelectedCouponPosition(response.data.coupons);
			if (pos >= 0) {
				mSelectedCoupon = response.data.coupons.get(pos);
			}
			if (mCouponListRequestParam.page == 1) {
				mCoupons.clear();
			}
			int offset = mCoupons.size();
			lvCoupons.setPullLoadEnable(response.data.hasMore);
			mCoupons.addAll(response.data.coupons);
			if (pos >= 0 || offset == 0) {
				mCouponsAdapter.setItemSelected(pos >= 0 ? offset + pos : -1);
			}
			mCouponsAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Holds the price, preset coupon id and mapped coupon type read in initPageData.
	 */
	public static class CouponsPageParam extends BasePageParam {
		public int priceLevel;
		public int couponType;
		public long couponId;
		public boolean isNewUser;
	}
}
