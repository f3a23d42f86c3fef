/*
 * Shows the signed-in user's card orders split into a "ready to start" list and a "finished" list,
 * or a promotional sign-in layout when there is no login session. The view is rebuilt inside one
 * root RelativeLayout, so refreshLogState can swap layouts later. Loading goes from initData,
 * onRefresh, onLoadMore or onResume through CardDataManager.syncOrderData and fetchOrderData,
 * whose callback fills the two lists and hands one of them to the single OrderListAdapter. The
 * finished flag picks which list is shown, and updateUI with resetListUI then set the tab colors
 * and the visible views. Paging state (orderPageIndex and the two pull flags) is cleared by
 * resetInitData before each fresh load, and hasBeenInit lets onResume skip one reload.
 */
package com.dorbeza.view;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorbeza.adapter.OrderListAdapter;
import com.dorbeza.card.BuyCardActivity;
import com.dorbeza.card.ClassInfoActivity;
import com.dorbeza.card.PhoneConfirmActivity;
import com.dorbeza.card.QRCodeScanningActivity;
import com.dorbeza.card.model.CardOrder;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.session.CardSessionManager;
import com.dorbeza.user.CardUser;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.SysUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.xx.R;

import java.util.List;

/**
 * Acts as the XListView listener for pull-to-refresh and load-more, and as the click listener for
 * the tab switch button, the order button and the two sign-in links.
 */
public class Tab1Fragment extends Fragment implements XListView.IXListViewListener,
		View.OnClickListener {
	/**
	 * Called by the order button when the user has no orders but still has days left; this
	 * fragment always passes 1.
	 */
	public interface OnOrderClickedListener {
		void OnOrderClicked(int index);
	}

	private RelativeLayout rootRelativeLayout;
	/**
	 * Both lists are kept even though only one is shown, so switching tabs needs no new request;
	 * load-more appends into them.
	 */
	private List<CardOrder> unFinishedDatalist;
	private List<CardOrder> finishedDatalist;
	/**
	 * Records which layout is inflated; refreshLogState compares it with the new state to decide
	 * between reloading data and rebuilding the view.
	 */
	private boolean mIsLogin = false;
	/**
	 * false means the left "ready to start" tab is selected, and true means the right "finished"
	 * tab.
	 */
	private boolean finished = false;
	private XListView mListView = null;
	private OrderListAdapter mAdapter;
	private View animationView;
	private MyLayoutButton startedOrFinishedButton;
	private Animation animationIn;
	private Animation animationOut;
	private final int ANIM_DURATION = 200;
	private TextView orderTextView;
	private LinearLayout noOrderLayout;
	private TextView msg1TextView;
	private TextView msg2TextView;
	private TextView noUnfinishedListWarn;
	private TextView noFinishedListWarn;
	/**
	 * Set by resetListUI: true when there are no orders and no remaining days, which makes the
	 * order button open the purchase screen.
	 */
	private boolean buyOrToTab2 = false;
	private TextView tvLoginDirectly;
	private TextView tvSummery;
	private TextView tvGoFitting;
	/**
	 * Last page number returned by the fetch callback; load-more requests this value plus one.
	 */
	private int orderPageIndex = 1;
	/**
	 * True when the last fetch returned at least 10 orders for that list. The value goes back to
	 * fetchOrderData and to setPullLoadEnable for that tab.
	 */
	private boolean leftListViewPullEnable = true;
	private boolean rightListViewPullEnable = true;
	/**
	 * Set whenever a load has just been started elsewhere, so the next onResume skips its own
	 * fetch once.
	 */
	private boolean hasBeenInit = false;

	public OnOrderClickedListener onOrderClickedListener;

	/**
	 * Named values for the loadMore argument: false means reload from page one, true means append
	 * the next page.
	 */
	private static final boolean refreshData = false;
	private static final boolean loadMoreData = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogUtils.d(">>>> Tab1 onCreate()");
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogUtils.d(">>>> Tab1 onCreateView()");

		// A plain wrapper lets the login and logout layouts be swapped later without recreating
		// the fragment's view.
		rootRelativeLayout = new RelativeLayout(getActivity());
		// A null adapter makes the first fetch result build a new adapter for the newly inflated
		// list view.
		mAdapter = null;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);

		if (CardSessionManager.getSessionManager().getSessionStatus() == CardSessionManager.SessionStatus.Login) {
			mIsLogin = true;
			rootRelativeLayout.addView(View.inflate(getActivity(),
					R.layout.tab_fragment_1_login, null), params);

			initUI(rootRelativeLayout, true);
		} else {
			mIsLogin = false;
			rootRelativeLayout.addView(View.inflate(getActivity(),
					R.layout.tab_fragment_1_logout, null), params);

			initUI(rootRelativeLayout, false);
		}
		// initUI has already started initData for a signed-in user, so the onResume that follows
		// creation must not fetch again.
		hasBeenInit = true;
		return rootRelativeLayout;
	}

	/**
	 * The login branch looks up every list view and starts the first load; the logout branch only
	 * wires the two links and styles the summary text.
	 */
	private void initUI(RelativeLayout relativeLayout, boolean login) {

		// 在此处绑定事件
		if (login) {
			animationView = relativeLayout.getChildAt(0).findViewById(
					R.id.View_animation);
			initAnimationView();

			startedOrFinishedButton = (MyLayoutButton) relativeLayout
					.getChildAt(0).findViewById(R.id.button_choose_page);
			startedOrFinishedButton.setText(getString(R.string.ready_to_start),
					getString(R.string.finished));
			startedOrFinishedButton.setOnClickListener(this);

			initAnimation();
			noOrderLayout = (LinearLayout) relativeLayout
					.findViewById(R.id.layout_no_order);
			msg1TextView = (TextView) relativeLayout
					.findViewById(R.id.textView_msg);
			msg2TextView = (TextView) relativeLayout
					.findViewById(R.id.textView_msg1);

			mListView = (XListView) relativeLayout
					.findViewById(R.id.listView_orders);

			orderTextView = (TextView) relativeLayout
					.findViewById(R.id.button_order);

			noUnfinishedListWarn = (TextView) relativeLayout
					.findViewById(R.id.textView_unfinished_msg);
			noFinishedListWarn = (TextView) relativeLayout
					.findViewById(R.id.textView_finished_msg);

			// mListView must already be assigned above, because initList configures it directly.
			initList(rootRelativeLayout);

			orderTextView.setOnClickListener(this);
			// Uses the current tab; refreshLogState sets finished to false before it rebuilds, so
			// a rebuilt view starts on the left tab.
			initData(finished);
		} else {
			tvLoginDirectly = (TextView) relativeLayout.getChildAt(0)
					.findViewById(R.id.tv_login_directly);
			tvSummery = (TextView) relativeLayout.getChildAt(0).findViewById(
					R.id.text_summery);
			tvLoginDirectly.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

			tvGoFitting = (TextView) relativeLayout.getChildAt(0).findViewById(
					R.id.tv_go_fitting);
			tvLoginDirectly.setOnClickListener(this);
			tvGoFitting.setOnClickListener(this);

			SpannableString spannableString = new SpannableString(
					getString(R.string.spread_phrase));
			ForegroundColorSpan span = new ForegroundColorSpan(getResources()
					.getColor(R.color.papaya_primary_color));
			// Colors the first three characters of the phrase; the string resource must be at
			// least three characters long, or setSpan throws.
			spannableString.setSpan(span, 0, 3,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvSummery.setText(spannableString);
		}
	}

	/**
	 * Sizes the tab indicator to a third of the screen, centered under the left half. With WIDTH
	 * 1080 it is 360 wide with margin 270 - 180 = 90, so its center sits at 270. Clearing a
	 * fill-after translation snaps it back to the left tab.
	 */
	private void initAnimationView() {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) animationView
				.getLayoutParams();
		lp.width = SysUtils.WIDTH / 3;
		lp.leftMargin = SysUtils.WIDTH / 4 - SysUtils.WIDTH / 6;
		animationView.setLayoutParams(lp);

		if (animationView.getAnimation() != null) {
			animationView.clearAnimation();
		}
	}

	/**
	 * Fetches the first page after the sync callback whether or not the sync succeeded, unlike the
	 * refresh path in updateOrderData.
	 */
	private void initData(final boolean finished) {
		resetInitData();
		CardDataManager.syncOrderData(
				new CardDataManager.DataResultListener() {

					@Override
					public void onFinish(boolean ret, Object... params) {
						fetchOrderData(refreshData, finished);

					}
				}, refreshData);
	}

	/**
	 * Both animations move by half the screen and keep their end position. With WIDTH 1080 the
	 * indicator center goes from 270 to 810 when the finished tab is chosen (animationIn) and back
	 * again for animationOut.
	 */
	private void initAnimation() {
		animationOut = new TranslateAnimation(SysUtils.WIDTH / 2, 0, 0, 0);
		animationOut.setFillAfter(true);
		animationOut.setDuration(ANIM_DURATION);

		animationIn = new TranslateAnimation(0, SysUtils.WIDTH / 2, 0, 0);
		animationIn.setFillAfter(true);
		animationIn.setDuration(ANIM_DURATION);
	}

	/**
	 * Turns off dividers, enables load-more and routes row taps to the class detail screen.
	 */
	private void initList(RelativeLayout relativeLayout) {
		if (relativeLayout != null) {
			mListView.setDivider(null);
			mListView.setDividerHeight(0);
			mListView.setPullLoadEnable(true);
			mListView.setXListViewListener(this);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					//离线模式点击item吐司提示无网络
					if (CardSessionManager.getSessionManager().getSessionMode() == CardSessionManager.SessionMode.OffLine) {
						ViewUtils.showToast(
								Tab1Fragment.this.getString(R.string.no_network_warn),
								Toast.LENGTH_SHORT);
					} else if (position <= mAdapter.getCount()) {
						CardOrder cOrder = mAdapter.getItem(position);
						// Only orders that carry a class ID open ClassInfoActivity, with the ID
						// passed under "single_card_class_id".
						if (cOrder != null && cOrder.getClassID() != null) {
							Bundle bundle = new Bundle();
							bundle.putSerializable(
									"single_card_class_id",
									cOrder.getClassID());
							JumpCenter.Jump2Activity(getActivity(),
									ClassInfoActivity.class, -1, bundle);
						}
					}

				}
			});
		}

	}

	/**
	 * Load-more skips the sync and fetches the next page at once. A refresh syncs first and
	 * fetches only if the sync succeeded; otherwise it just stops the list indicators.
	 */
	private void updateOrderData(boolean loadMore, final boolean finished) {
		if (loadMore) {
			fetchOrderData(loadMore, finished);
		} else {
			CardDataManager.syncOrderData(
					new CardDataManager.DataResultListener() {

						@Override
						public void onFinish(boolean ret, Object... params) {
							if (ret) {
								fetchOrderData(refreshData, finished);
							} else {
								stopLoadInmainThread();
							}

						}
					}, true);
		}
	}

	/**
	 * Requests orderPageIndex + 1 when loading more, otherwise orderPageIndex. After onRefresh
	 * resets it to 1 this is page 1; after a result that set it to 1, load-more asks for page 2.
	 * The callback expects params[0] as the new page index and params[1] and params[2] as the
	 * unfinished and finished lists.
	 */
	private void fetchOrderData(final boolean loadMore, final boolean finished) {
		CardDataManager.fetchOrderData(loadMore ? orderPageIndex + 1
				: orderPageIndex, leftListViewPullEnable,
				rightListViewPullEnable, new CardDataManager.DataResultListener() {
					@Override
					public void onFinish(boolean ret, Object... params) {
						if (ret) {
							// A successful result with fewer than three params changes nothing on
							// screen, but the load indicators are still stopped below.
							if (params != null && params.length > 2) {
								if (params[0] != null) {
									// A null index leaves the current page number unchanged.
									orderPageIndex = (Integer) params[0];
								}
								final List<CardOrder> ufList = (List<CardOrder>) params[1];
								final List<CardOrder> fList = (List<CardOrder>) params[2];
								ViewUtils.runInHandlerThread(new Runnable() {

									@Override
									public void run() {
										// The first result creates the adapter on the list of the
										// current tab. After that, load-more appends each tab's new
										// page to its list, while a refresh replaces both lists.
										if (mAdapter == null) {
											unFinishedDatalist = ufList;
											finishedDatalist = fList;
											if (!finished) {
												mAdapter = new OrderListAdapter(
														getActivity(),
														unFinishedDatalist);
												mListView.setAdapter(mAdapter);
											} else {
												mAdapter = new OrderListAdapter(
														getActivity(),
														finishedDatalist);
												mListView.setAdapter(mAdapter);

											}
											// Each row's register action opens the QR scanning
											// screen with the whole order under "qr_code_order".
											mAdapter.setOnRegisterItemClickListener(new OrderListAdapter.OnRegisterItemClickListener() {

												@Override
												public void onRegisterClick(
														View view, int position) {
													CardOrder cardOrder = mAdapter
															.getItem(position);
													if (cardOrder != null) {
														Bundle b = new Bundle();
														b.putSerializable(
																"qr_code_order",
																cardOrder);
														JumpCenter
																.Jump2Activity(
																		getActivity(),
																		QRCodeScanningActivity.class,
																		-1, b);
													}

												}
											});


										} else {
											if (!finished) {

												if (loadMore) {
													if (!LangUtils
															.isEmpty(ufList)) {
														unFinishedDatalist
																.addAll(ufList);
													}
													// The list of the hidden tab only takes the appended
													// page if it already exists.
													if (finishedDatalist != null
															&& !LangUtils.isEmpty(fList)) {
														finishedDatalist.addAll(fList);
													}
												} else {
													unFinishedDatalist = ufList;
													finishedDatalist = fList;
												}
												mAdapter.setList(unFinishedDatalist);
											} else {
												if (loadMore) {
													if (!LangUtils
															.isEmpty(fList)) {
														finishedDatalist
																.addAll(fList);
													}
													if (unFinishedDatalist != null
															&& !LangUtils.isEmpty(ufList)) {
														unFinishedDatalist.addAll(ufList);
													}
												} else {
													finishedDatalist = fList;
													unFinishedDatalist = ufList;
												}
												mAdapter.setList(finishedDatalist);
											}

										}

										// A page of 10 or more means more may follow. For example,
										// 7 unfinished orders switch off load-more on the left
										// tab, while 10 finished orders keep it on for the right
										// tab.
										if (ufList != null
												&& ufList.size() >= 10) {
											leftListViewPullEnable = true;
										} else {
											leftListViewPullEnable = false;
										}
										if (fList != null && fList.size() >= 10) {
											rightListViewPullEnable = true;
										} else {
											rightListViewPullEnable = false;
										}
										// Reads the field rather than the captured argument, so if
										// the user switched tabs during the request, the tab now
										// selected is shown.
										updateUI(Tab1Fragment.this.finished);

									}

								});
							}
						} else {
							// 请求失败时更新页面
							ViewUtils.runInHandlerThread(new Runnable() {

								@Override
								public void run() {
									updateUI(Tab1Fragment.this.finished);
								}
							});

						}

						// Runs after success and failure alike, so the pull-to-refresh and
						// load-more indicators always stop.
						stopLoadInmainThread();
					}
				});

	}

	private void stopLoadInmainThread() {
		ViewUtils.runInHandlerThread(new Runnable() {

			@Override
			public void run() {
				onLoad();

			}
		});
	}

	// 用户课程的是否为空解析
	private void resetListUI() {
		// When both lists are empty, the no-order panel replaces the list. A user whose remaining
		// days are zero or less is offered a purchase; a missing user gets the order prompt.
		if (LangUtils.isEmpty(unFinishedDatalist)
				&& LangUtils.isEmpty(finishedDatalist)) {
			noOrderLayout.setVisibility(View.VISIBLE);

			CardUser cardUser = CardSessionManager.getSessionManager()
					.getCardUser();
			if (cardUser != null && cardUser.getRamainDays() <= 0) {
				// 引导用户购卡
				msg1TextView.setVisibility(View.INVISIBLE);
				msg2TextView.setVisibility(View.INVISIBLE);
				orderTextView.setText(getString(R.string.fast_purchase));
				buyOrToTab2 = true;

			} else {
				msg1TextView.setVisibility(View.VISIBLE);
				msg2TextView.setVisibility(View.VISIBLE);
				orderTextView.setText(getString(R.string.im_order));
				buyOrToTab2 = false;
			}
			mListView.setVisibility(View.GONE);
			noUnfinishedListWarn.setVisibility(View.GONE);
			noFinishedListWarn.setVisibility(View.GONE);

		} else {
			// When only the shown tab's list is empty, that tab's own warning is shown instead of
			// the list.
			if (finished) {
				noUnfinishedListWarn.setVisibility(View.GONE);

				noOrderLayout.setVisibility(View.GONE);
				if (LangUtils.isEmpty(finishedDatalist)) {
					mListView.setVisibility(View.GONE);
					noFinishedListWarn.setVisibility(View.VISIBLE);
				} else {
					mListView.setVisibility(View.VISIBLE);
					noFinishedListWarn.setVisibility(View.GONE);
					// Load-more is enabled per tab from the flag set by the last fetch for that
					// list.
					mListView.setPullLoadEnable(rightListViewPullEnable);
				}
			} else {
				noFinishedListWarn.setVisibility(View.GONE);
				noOrderLayout.setVisibility(View.GONE);
				if (LangUtils.isEmpty(unFinishedDatalist)) {
					mListView.setVisibility(View.GONE);
					noUnfinishedListWarn.setVisibility(View.VISIBLE);
				} else {
					mListView.setVisibility(View.VISIBLE);
					noUnfinishedListWarn.setVisibility(View.GONE);
					mListView.setPullLoadEnable(leftListViewPullEnable);
				}
			}
		}
	}

	/**
	 * Highlights the selected side of the switch button in the primary color. The adapter is
	 * switched only to a non-empty list; an empty list is hidden by resetListUI anyway.
	 */
	private void updateUI(boolean finished) {
		if (finished) {
			startedOrFinishedButton.setText1Color(getResources().getColor(
					R.color.black));
			startedOrFinishedButton.setText2Color(getResources().getColor(
					R.color.papaya_primary_color));
			if (mAdapter != null) {
				if (LangUtils.isNotEmpty(finishedDatalist)) {
					mAdapter.setList(finishedDatalist);
				}
			}

			resetListUI();
		} else {
			startedOrFinishedButton.setText1Color(getResources().getColor(
					R.color.papaya_primary_color));
			startedOrFinishedButton.setText2Color(getResources().getColor(
					R.color.black));

			if (mAdapter != null) {
				if (LangUtils.isNotEmpty(unFinishedDatalist)) {
					mAdapter.setList(unFinishedDatalist);
				}
			}
			resetListUI();

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		LogUtils.d("ddddddddddd tab1 onresume hasBeenInit:%s", hasBeenInit);
		// The flag is used up on the first resume; later resumes while signed in reset paging and
		// refetch page 1 without a sync.
		if(hasBeenInit){
			hasBeenInit = false;
		}else{
			if (CardSessionManager.getSessionManager().getSessionStatus() == CardSessionManager.SessionStatus.Login) {
				resetInitData();
				fetchOrderData(false, finished);
			}
		}
	}

	/**
	 * If the login state is unchanged and signed in, it reloads the data, optionally moving the
	 * indicator and tab back to the left and scrolling to the top. If the state changed, it
	 * inflates the matching layout and runs initUI for it.
	 */
	public void refreshLogState(boolean isLogin, boolean needInitAnimationView) {
		LogUtils.d("ddddddddddddd refreshlogstate");
		// Marks a load as started so the onResume that follows this call does not fetch a second
		// time.
		hasBeenInit = true;
		resetInitData();
		if (mIsLogin == isLogin && isLogin) {
			if (needInitAnimationView) {
				initAnimationView();
				finished = false;
				if (mListView != null) {
					mListView.setSelection(0);
				}
			}
			initData(finished);

		} else {
			finished = false;
			mIsLogin = isLogin;
			if (isLogin) {
				rootRelativeLayout.removeAllViews();
				rootRelativeLayout.addView(View.inflate(getActivity(),
						R.layout.tab_fragment_1_login, null),
						new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT,
								RelativeLayout.LayoutParams.MATCH_PARENT));
				initUI(rootRelativeLayout, true);
			} else {
				rootRelativeLayout.removeAllViews();
				// The logout layout has no list, so the adapter is dropped; a later login builds a
				// new one from its first result.
				mAdapter = null;
				finished = false;
				rootRelativeLayout.addView(View.inflate(getActivity(),
						R.layout.tab_fragment_1_logout, null),
						new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT,
								RelativeLayout.LayoutParams.MATCH_PARENT));
				initUI(rootRelativeLayout, false);
			}
		}
	}

	/**
	 * Re-evaluates the visible views without fetching, for example to switch between the purchase
	 * and order prompts when remaining days change.
	 */
	public void refreshUserInfo() {
		hasBeenInit = true;
		updateUI(finished);
	}

	/**
	 * Ends both the refresh and the load-more indicators of the list.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
	}

	@Override
	public void onRefresh() {
		resetInitData();
		updateOrderData(refreshData, finished);
	}

	/**
	 * Restores the first-page state, so the next fetch starts at page 1 with load-more allowed on
	 * both tabs.
	 */
	private void resetInitData() {
		leftListViewPullEnable = true;
		rightListViewPullEnable = true;
		orderPageIndex = 1;
	}

	@Override
	public void onLoadMore() {

		updateOrderData(loadMoreData, finished);
	}

	public void setOnOrderClickedListener(
			OnOrderClickedListener myOnOrderClickedListener) {

		this.onOrderClickedListener = myOnOrderClickedListener;
	}

	@Override
	public void onClick(View v) {

		// Both sign-in links open PhoneConfirmActivity; the fitting link also sets "im_buy" to
		// true.
		if (v.equals(tvGoFitting)) {
			Intent i = new Intent(getActivity(), PhoneConfirmActivity.class);
			i.putExtra("im_buy", true);
			getActivity().startActivity(i);
		} else if (v.equals(tvLoginDirectly)) {
			Intent i = new Intent(getActivity(), PhoneConfirmActivity.class);
			getActivity().startActivity(i);
		} else if (v.equals(startedOrFinishedButton)) {
			// Tapping the side that is already selected does nothing, so the indicator animation
			// never runs twice in the same direction.
			if (startedOrFinishedButton.isLeft()) {
				if (finished) {
					animationView.startAnimation(animationOut);
					finished = false;
					updateUI(finished);
				}
			} else {
				if (!finished) {
					animationView.startAnimation(animationIn);
					finished = true;
					updateUI(finished);
				}
			}
		} else if (v.equals(orderTextView)) {
			// With no orders, the button either opens the card purchase screen or asks the
			// listener to switch tabs, depending on buyOrToTab2.
			if (buyOrToTab2) {
				JumpCenter.Jump2Activity(getActivity(), BuyCardActivity.class,
						4, null);
			} else {
				if (onOrderClickedListener != null) {
					onOrderClickedListener.OnOrderClicked(1);
				}
			}

		}

	}
}
