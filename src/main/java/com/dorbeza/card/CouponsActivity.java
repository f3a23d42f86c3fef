/*
 * Shows the user's coupons page by page, marks which ones can be used for the current order,
 * preselects one, and hands the choice back to the caller. onCreate reads the order extras and the
 * session user, and initData loads page 1 through CardDataManager. The fetch callback merges each
 * page into mCardCoupons, and resetListStatus sets the canUse and selected flags and picks
 * selectCardCoupon. The adapter and footer are then refreshed on the handler thread. The chosen
 * coupon goes back as result code 2 on item click, back or the left title button. Entering a code
 * posts it to the server and reloads the list on success.
 */
package com.dorbeza.card;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorbeza.adapter.CouponsAdapter;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.card.model.CardCoupon;
import com.dorbeza.card.model.CardUser;
import com.dorbeza.dialog.CustomDialog;
import com.dorbeza.dialog.CustomDialogHelper;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/*
 * 可用优惠券列表（本次卡订单适用不适用）、未使用有效优惠券列表、已使用优惠券
 * 输入card_code-〉加
 */
public class CouponsActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Merged coupon list shared with the adapter; the first page replaces it and later pages are
	 * appended to it.
	 */
	private List<CardCoupon> mCardCoupons;
	private CouponsAdapter mCouponsAdapter;
	private EditText etBreakCode;
	private TextView tvAdd;
	private ListView lvCoupons;
	/**
	 * One-based page number; initData resets it to 1, load-more increments it before fetching, and
	 * a failed load-more decrements it back.
	 */
	private int pageIndex;
	private static final String ADD_COUPON_URL = "/client/coupon/get";
	private View footerViewLoadMore;
	private View footerViewRules;
	/**
	 * Set from the first callback param; it decides which footer updateUI attaches.
	 */
	private boolean hasMore = false;
	private ScrollView mScrollView;
	/**
	 * Order total from the extras; 0 means there is no order, which turns off threshold greying
	 * and closing on tap.
	 */
	private int priceLevel = 0;// 产品价格
	/**
	 * Position of the preselected coupon, which updateUI scrolls to; 0 means no scrolling.
	 */
	private int defaultIndex = 0;
	private long couponId = 0;//从下单页传过来的couponID
	/**
	 * Coupon returned to the caller; while it is null no result is set.
	 */
	private CardCoupon selectCardCoupon;
	/**
	 * Stays true when no session user exists, so new-user-only coupons stay usable in that case.
	 */
	private boolean isNewUser = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLeft("");
		setContentView(R.layout.activity_coupons);
		String title = null;
		Bundle bundle = this.getIntent().getExtras();
		if(bundle!=null){
			// getInt returns 0 when the key is absent, which leaves the screen in no-order mode.
			priceLevel = bundle.getInt("total_price");//下单传来
			couponId = bundle.getLong("single_coupon_key",0);
			title = bundle.getString("coupon_title_key");//优惠券列表 带来
		}
		CardUser cardUser = CardSessionManager.getSessionManager().getCardUser();
		if(cardUser != null)
		{
			isNewUser = cardUser.isNewUser();
		}
		if(LangUtils.isEmpty(title)){
			title = getString(R.string.coupons_activity_def_title);
		}
		setTitle(title);
		LogUtils.d("ddddddddddd priceLevel:%s couponid:%s isnewuser:%s", priceLevel,couponId,isNewUser);
		initUI();
		initData();
	}
	
	/**
	 * Loads page pageIndex, and loadMore chooses append or replace. The callback expects params[0]
	 * to be the Boolean hasMore and params[1] to be the page's list.
	 */
	private void fetchCoupons(final boolean loadMore)
	{
		showLoadingDialog();
		CardDataManager.fetchCoupons(pageIndex, new CardDataManager.DataResultListener() {
			
			@Override
			public void onFinish(boolean ret, Object... params) {
				if(ret)
				{
					if(params != null && params.length > 1)
					{
						hasMore  = (Boolean) params[0];
						List<CardCoupon> list = (List<CardCoupon>) params[1];
						// Non-empty pages after the first are appended, and an empty one leaves the
						// current list as it is. The first page replaces the current one.
						if(loadMore && LangUtils.isNotEmpty(list))
							mCardCoupons.addAll(list);
						else if(!loadMore)
							mCardCoupons = list;
						// Flags are recomputed over the whole merged list, so a new page can
						// change the preselected coupon.
						resetListStatus(mCardCoupons);
						// Adapter, dialog and footer changes are posted through
						// ViewUtils.runInHandlerThread instead of being made inside the callback.
						ViewUtils.runInHandlerThread(new Runnable() {
							
							@Override
							public void run() {
								// The adapter is built on the first successful load and reused
								// after that, with setList swapping in the merged list.
								if(mCouponsAdapter == null)
								{
									mCouponsAdapter = new CouponsAdapter(CouponsActivity.this, mCardCoupons,isNewUser);
									lvCoupons.setAdapter(mCouponsAdapter);
								}
								else
								{
									mCouponsAdapter.setList(mCardCoupons);
								}
								dismissLoadingDialog();
								updateUI();
							}
						});
					}
				}
				else
				{
					//toast
					ViewUtils.runInHandlerThread(new Runnable() {
						
						@Override
						public void run() {
							ViewUtils.showToast(getString(R.string.no_network_warn), 0);
							// Undoes the increment from onClick so the next load-more asks for the
							// same page again.
							if(loadMore)
								pageIndex--;
							dismissLoadingDialog();
							updateUI();
						}
					});
				}
			}
		});
	}
	
	/**
	 * Clears all selected flags, sets canUse on each coupon, picks selectCardCoupon and records
	 * its index in defaultIndex, then returns the same list it was given. Coupons whose status is
	 * not UNUSED are always marked unusable.
	 */
	private List<CardCoupon> resetListStatus(List<CardCoupon> list)
	{
		for(CardCoupon cardCoupon : list)
		{
			cardCoupon.setSelected(false);
		}
		int maxId = -1;
		int price = -1;
		Date expiredTime = null;
		LogUtils.d("ddddddddddd couponid:%s priceLevel:%s isNewUser:%s",couponId,priceLevel,isNewUser);
		// Without a passed id, the best usable coupon within the total wins: highest price first,
		// then earliest expiry on ties. With priceLevel 100: A (price 10, enough 50) is taken
		// because 10 > -1; B (price 20, enough 80) replaces it; C (price 20, enough 60, expiring
		// before B) replaces B. With priceLevel 0, only coupons whose enoughAmount is 0 or less
		// can be picked.
		if (couponId == 0)// 没有传入couponid
		{
			for (CardCoupon cardCoupon : list) {
				if (cardCoupon.getStatus() == CardCoupon.CouponStatus.UNUSED) {
					int enough = cardCoupon.getEnoughAmount();
					// When opened from an order, the price threshold also greys out coupons whose
					// enoughAmount exceeds priceLevel.
					if ((cardCoupon.getIsOnlyNewUserCanUse()&&!isNewUser) || (priceLevel != 0 && enough > priceLevel)) {//只有新用户可用且是老用户时 置灰
						cardCoupon.setCanUse(false);
					} else {
						cardCoupon.setCanUse(true);
					}
					LogUtils.d("dddddddddddd priceLevel:%s   enoughAmount:%s dValue:%s", priceLevel,enough,maxId);
						// Because price starts at -1, a first candidate with a price of 0 or more
						// takes the higher-price branch below.
						if (enough<=priceLevel&&price==cardCoupon.getPrice()&&cardCoupon.getCanUse()) {//价格相等,取即将过期
							if (expiredTime!=null&&expiredTime.after(cardCoupon.getExpiredTime())) {
								expiredTime = cardCoupon.getExpiredTime();
								selectCardCoupon = cardCoupon;
								price = selectCardCoupon.getPrice();
							}else if (expiredTime==null) {//第一次
								expiredTime = cardCoupon.getExpiredTime();
								selectCardCoupon = cardCoupon;
								price = selectCardCoupon.getPrice();
							}
						}else if (enough<=priceLevel && price < cardCoupon.getPrice() && cardCoupon.getCanUse()) {//取价格高的
							expiredTime = cardCoupon.getExpiredTime();
							selectCardCoupon = cardCoupon;
							price = selectCardCoupon.getPrice();
						}
				}else {
					cardCoupon.setCanUse(false);
				}
			}
		}else {// 已经传入Id，选中对应的优惠券
			// With a passed id, the enoughAmount threshold applies even when priceLevel is 0, and
			// only the coupon with that id is selected, and only if it is still usable.
			for (CardCoupon cardCoupon : list) {
				if (cardCoupon.getStatus() == CardCoupon.CouponStatus.UNUSED) {
					int enough = cardCoupon.getEnoughAmount();
					if (enough>priceLevel) {
						cardCoupon.setCanUse(false);
					}else {
						cardCoupon.setCanUse(true);
					}
					if (cardCoupon.getIsOnlyNewUserCanUse()&&!isNewUser) {
						cardCoupon.setCanUse(false);
					}
					if (cardCoupon.getId() == couponId&&cardCoupon.getCanUse()) {//默认选中传入的优惠券
						selectCardCoupon = cardCoupon;
					}
				}else {
					cardCoupon.setCanUse(false);
				}
			}
		}
		// When nothing is selected, defaultIndex keeps its previous value.
		if(selectCardCoupon != null)
		{
			selectCardCoupon.setSelected(true);
			defaultIndex = list.indexOf(selectCardCoupon);
		}
		LogUtils.d("ddddddddddd coupons defaultindex:%s priceLevel:%s", defaultIndex,priceLevel);
		return list;
	}
	
	private void initUI()
	{
		// Both footers are inflated once and swapped by updateUI: the rules footer opens
		// CouponsRulesActivity and the load-more footer fetches the next page.
		footerViewRules = View.inflate(this, R.layout.listview_footer, null);
		footerViewLoadMore = View.inflate(this, R.layout.listview_footer2, null);//加载更多	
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
				// Footer rows sit at positions of getCount or higher, so this check ignores taps
				// on them.
				if (position < mCouponsAdapter.getCount()) {
					CardCoupon item = mCouponsAdapter.getItem(position);
					if (item != null && item.getStatus() == CardCoupon.CouponStatus.UNUSED&&item.getCanUse() ) {
						selectCardCoupon = item;
						// With an order total, the tap marks the row and the screen closes at
						// once. Without one, only the result is set and the screen stays open.
						if(priceLevel != 0)
							mCouponsAdapter.setItemSelected(position);//有价格时立即生效
						Intent intent = new Intent();
						intent.putExtra("single_coupon_price", selectCardCoupon.getPrice());
						intent.putExtra("single_coupon_key", selectCardCoupon.getId());
						// Result code 2 with price and id extras is the same result that
						// onBackPressed and onLeftClick send.
						setResult(2, intent);
						if(priceLevel !=0)
						{
							finish();
						}
					}
					else
					{
						LogUtils.d("dddddddddd selectCardCoupon is null");
					}
				}
			}
		});
	}

	private void initData() {
		// Restarting at page 1 with loadMore false replaces the list, which is how addCoupon
		// refreshes after a code is accepted.
		pageIndex = 1;
		fetchCoupons(false);
	}

	private void updateUI() {
		// Both footers are removed if present before one is added, so only one of them is
		// attached: load-more while hasMore is set, rules once all pages are in.
		if (hasMore) {
			if (lvCoupons.getFooterViewsCount() > 0) {// 保证只有一个footer
				lvCoupons.removeFooterView(footerViewRules);
			}
			if (lvCoupons.getFooterViewsCount() > 0) {
				lvCoupons.removeFooterView(footerViewLoadMore);
			}
			lvCoupons.addFooterView(footerViewLoadMore);
		} else {
			if (lvCoupons.getFooterViewsCount() > 0) {
				lvCoupons.removeFooterView(footerViewLoadMore);
			}
			if (lvCoupons.getFooterViewsCount() > 0) {
				lvCoupons.removeFooterView(footerViewRules);
			}
			lvCoupons.addFooterView(footerViewRules);
		}
		// Index 0 is already at the top, so scrolling is skipped.
		if (defaultIndex != 0) {
			LogUtils.d("ddddddddddddddd setselecttion defaultindex:%s",
					defaultIndex);
			lvCoupons.setSelection(defaultIndex);
		}
	}
	
	private void addCoupon()
	{
		String code = etBreakCode.getEditableText().toString();
		if(LangUtils.isEmpty(code))
		{
			//toast
			ViewUtils.showToast(getString(R.string.coupons_add_coupon_code_is_null), 0);
		}
		else
		{
			// The field is cleared before the request is sent, so the typed code is gone even if
			// the request fails.
			etBreakCode.setText("");
			UrlRequest r = new UrlRequest(ADD_COUPON_URL);
			r.addPostParam("code", code);
			r.setDelegate(new UrlRequest.RequestDelegate() {
				
				@Override
				public void requestFinished(UrlRequest request) {
					final JSONObject json = request.getJsonData();
					// A missing code field reads as -1 and counts as failure; only 0 is success.
					int succ = WebUtils.getJsonInt(json, "code", -1);
					if(succ == 0)
					{
						//刷新列表
						ViewUtils.runInHandlerThread(new Runnable() {
							
							@Override
							public void run() {
								initData();
							}
						});
					}
					else
					{
						//展示优惠码非法的提示，优惠码冲突对话框
						ViewUtils.runInHandlerThread(new Runnable() {
							
							@Override
							public void run() {
								// Shows the server's msg when present, otherwise the default
								// conflict text.
								final String msg = WebUtils.getJsonString(json, "msg", getString(R.string.coupons_default_conflict_msg));
								showConflictDialog(msg);
							}
						});
					}
				}
				
				@Override
				public void requestFailed(UrlRequest request, int statusCode) {
					ViewUtils.runInHandlerThread(new Runnable() {
						
						@Override
						public void run() {
							//toast
							ViewUtils.showToast(getString(R.string.no_network_warn), 0);
						}
					});
				}
			});
			r.start();
		}
	}
	
	private void showConflictDialog(String msg)
	{
		CustomDialog.Builder b = new CustomDialog.Builder(this).setPositiveButton(R.string.yes, null);
		CustomDialog d = b.create();
		CustomDialogHelper.setIconDialogMessage(d, R.drawable.ic_book_failed,msg);
		d.show();
	}
	
	@Override
	public void onBackPressed() {
		// Back and the left title button both return the current selection, which is how a pick
		// made with priceLevel 0 reaches the caller.
		if(selectCardCoupon != null)
		{
			Intent intent = new Intent();
			intent.putExtra("single_coupon_price", selectCardCoupon.getPrice());
			intent.putExtra("single_coupon_key", selectCardCoupon.getId());
			setResult(2, intent);		
		}
		super.onBackPressed();
	}
	
	@Override
	protected boolean onLeftClick(View v) {
		if(selectCardCoupon != null)
		{
			Intent intent = new Intent();
			intent.putExtra("single_coupon_price", selectCardCoupon.getPrice());
			intent.putExtra("single_coupon_key", selectCardCoupon.getId());
			setResult(2, intent);		
		}
		return super.onLeftClick(v);
	}

	@Override
	public void onClick(View v) {
		// Clicks are matched to the view that raised them; load-more bumps pageIndex before
		// fetching.
		if (v.equals(footerViewLoadMore)) {
			pageIndex++;
			fetchCoupons(true);
		} else if (v.equals(tvAdd)) {
			addCoupon();
		} else if (v.equals(footerViewRules)){
			JumpCenter.Jump2Activity(this, CouponsRulesActivity.class, -1, null);
		}
	}
}
