/*
 * Renders the profile tab: login state, nickname or phone, bio, counters, avatar, a blurred
 * background picture and an unread-message dot, and sends each tap to another screen. Session,
 * user-info and unread events arrive through EventBus between onCreate and onDetach, and nearly
 * all of them end in refreshUserInfo or updateMyMsgCircle. Both read CardSessionManager and
 * CardManager.getCardUser() and do nothing until the views exist. The background goes from
 * updateUserBackImg, which downloads the original picture with OkHttp, to blurImg, which blurs and
 * caches it with Glide and StackBlurManager. Preference keys hold the refresh throttle time and
 * the guide-dialog flag.
 */
package com.dorbeza.fragment.home;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.dorbeza.activity.BalanceActivity;
import com.dorbeza.activity.BeFriendActivity;
import com.dorbeza.activity.ChooseCityActivity;
import com.dorbeza.activity.CustomQuestionsActivity;
import com.dorbeza.activity.DefaultSettingActivity;
import com.dorbeza.activity.FollowActivity;
import com.dorbeza.activity.MyPurchaseOrderActivity;
import com.dorbeza.activity.PhoneConfirmActivity;
import com.dorbeza.activity.ShareActivity;
import com.dorbeza.activity.UserBkgSettingActivity;
import com.dorbeza.activity.UserHomePageActivity;
import com.dorbeza.activity.circle.MessageActivity;
import com.dorbeza.activity.pay.BuyCardActivity;
import com.dorbeza.activity.promotion.PromotionActivity;
import com.dorbeza.activity.user.CouponsActivity;
import com.dorbeza.activity.user.UserFansActivity;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.base.BaseFragment;
import com.dorbeza.base.inject.From;
import com.dorbeza.manager.CardLocationManager;
import com.dorbeza.manager.CardManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.manager.CardSessionManager.SessionStatus;
import com.dorbeza.model.CardUser;
import com.dorbeza.model.event.FitDataTodayRefreshEvent;
import com.dorbeza.model.event.SessionChangedEvent;
import com.dorbeza.model.event.ShowGuideLogoEvent;
import com.dorbeza.model.event.TabUserUnReadRefreshEvent;
import com.dorbeza.model.event.UserInfoUpdatedEvent;
import com.dorbeza.utils.IOUtils;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.StackBlurManager;
import com.dorbeza.utils.SysUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.view.MeItemView;
import com.dorbeza.view.RoundCachedImageView;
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
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 用户tab页面 用于展示用户信息及各功能入口
 */
public class TabFragmentUser extends BaseFragment implements View.OnClickListener {
	private View rootView;
	@From(R.id.btn_login)
	private TextView tvLogin;
	@From(R.id.tv_phone)
	private TextView tvNickNameOrPhone;
	@From(R.id.tv_user_desc)
	private TextView tvDesc;
	@From(R.id.layout_my_collection)
	private RelativeLayout layoutMyCollect;
	@From(R.id.tv_remaining_day_num)
	private TextView tvRemainingDayNum;
	/**
	 * Not injected: initUI looks it up inside layoutMyCollect, as it does for the other number and
	 * title views of the fans and moments blocks.
	 */
	private TextView tvMyCollectNum;

	@From(R.id.layout_fans)
	private RelativeLayout layoutFans;
	private TextView tvFansNum;

	@From(R.id.layout_remaining_days)
	private RelativeLayout layoutMyRemainingDayNum;
	@From(R.id.iv_title_right_setting)
	private ImageView ivTitleRightSetting;

	@From(R.id.tv_my_purchase_order)
	private MeItemView meItemPurchaseOrder;
	@From(R.id.tv_my_coupons)
	private MeItemView meItemCoupons;

	@From(R.id.layout_online_help)
	private MeItemView meItemOnlineHelp;

	@From(R.id.layout_moments)
	private RelativeLayout layoutMoments;
	private TextView tvMomentsNum;
	private TextView tvMomentsTitle;

	@From(R.id.layout_user_logo)
	private RelativeLayout layoutLogo;
	@From(R.id.layout_add_friend)
	private MeItemView ivTitleRightAddFriends;

	@From(R.id.iv_user_logo)
	private RoundCachedImageView ivUserLogo;
	@From(R.id.tv_buy_tip)
	private TextView tvBuyTip;
	@From(R.id.layout_invite_friend)
	private MeItemView meItemInviteFriend;
	private TextView tvFansTitle;
	private TextView tvMyCollectTitle;
	@From(R.id.iv_title_right_system_msg)
	private ImageView ivTitleRightSystemMsg;
	@From(R.id.iv_system_msg_unread_circle)
	private View ivTitleRightSystemMsgCircle;
	@From(R.id.iv_user_back_img)
	private ImageView ivUserBackImg;

	/**
	 * Created lazily by the first background download, then reused, so onDestroy can cancel its
	 * pending call by tag.
	 */
	private OkHttpClient mOkHttpClient;

	/**
	 * Per fragment instance: the offline warning toast in setUserVisibleHint appears at most once
	 * while this object lives.
	 */
	private boolean hasShownNetFailToast = false;
	@From(R.id.layout_promotion)
	private MeItemView ivTitlePromoton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with the unregister in onDetach; the @Subscribe methods below receive events only
		// between the two calls.
		EventBus.getDefault().register(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.tab_fragment_user, container, false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initUI();
	}

	/**
	 * Runs when the pager shows or hides this tab. Only the visible case acts: a logged-in user
	 * who is offline gets one warning toast. Otherwise, refreshes are throttled through the
	 * "last_fetch_fit_data_time" preference. Once the toast has been shown, an offline logged-in
	 * user falls into the throttled branch as well.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		LogUtils.d("2525 TabFragmentUser isVisibleToUser=%s", isVisibleToUser);
		if (isVisibleToUser) {
			if (CardSessionManager.getSessionManager().isLogin() && !CardSessionManager.getSessionManager()
					.isOnLine() && !hasShownNetFailToast) {
				ViewUtils.showToast(CardManager.getApplicationContext()
						.getString(R.string.user_today_fit_data_fetch_warning), Toast.LENGTH_LONG);
				hasShownNetFailToast = true;
			} else {
				if (CardSessionManager.getSessionManager().isLogin()) {
					// The preference holds epoch milliseconds written by String.valueOf, and only
					// this method writes it, so Long.parseLong below can read it back.
					String lastTime = IOUtils.getPreferenceValue("last_fetch_fit_data_time");
					// First visit ever: store the time and post the fit-data refresh event, but
					// skip the user-info reload done in the branch below.
					if (LangUtils.isEmpty(lastTime)) {
						IOUtils.savePreferenceValue("last_fetch_fit_data_time", String.valueOf(new Date().getTime()));
						EventBus.getDefault().post(new FitDataTodayRefreshEvent());
					} else if (LangUtils.secondsBetweenDate(new Date(Long.parseLong(lastTime)), new Date()) > 60) {
						IOUtils.savePreferenceValue("last_fetch_fit_data_time", String.valueOf(new Date().getTime()));
						EventBus.getDefault().post(new FitDataTodayRefreshEvent());

						// Posted to the handler so the view updates run on its thread, after the
						// refresh event has been posted.
						ViewUtils.runInHandlerThread(new Runnable() {
							public void run() {
								updateUI();
							}
						});

						CardSessionManager.getSessionManager().updateUserInfo();
						// The unread check needs the network, so it runs only when the session
						// reports that it is online.
						if (CardSessionManager.getSessionManager().isOnLine()) {
							CardSessionManager.getSessionManager().checkHasUnreadMessage();
						}
					}
				}
			}
		}
	}

	/**
	 * Shows the avatar guide only to logged-in users whose flag is not "true". The flag is written
	 * only when the dialog content is tapped, so a dialog closed by touching outside can show
	 * again on the next event.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onHomeShowGuideLogoEventMainThread(ShowGuideLogoEvent event) {
		// 如果还没有展示过头像引导，则弹出提示
		// 如果没有登录成功，也不用弹出
		if (CardSessionManager.getSessionManager().isLogin()) {
			if (!"true".equals(IOUtils.getPreferenceValue("has_show_logo_for_v3_3"))) {
				showGuideLogoDlg();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume redraws from current session data, since the user may have logged in or
		// edited the profile on another screen.
		refreshUserInfo();
	}

	private void initUI() {
		ivUserLogo.setDefaultImageResId(R.drawable.ic_user_logo_default_132_in_user_home);
		// The three counter blocks share the same child ids; each findViewById is scoped to its
		// own container, which keeps the fans, follow and moments views apart.
		tvFansNum = (TextView) layoutFans.findViewById(R.id.tv_tab_fragment_user_friends_num);
		tvMyCollectNum = (TextView) layoutMyCollect.findViewById(R.id.tv_tab_fragment_user_friends_num);
		tvFansTitle = (TextView) layoutFans.findViewById(R.id.tv_tab_fragment_user_friends_title);
		tvMyCollectTitle = (TextView) layoutMyCollect.findViewById(R.id.tv_tab_fragment_user_friends_title);
		tvMomentsNum = (TextView) layoutMoments.findViewById(R.id.tv_tab_fragment_user_friends_num);
		tvMomentsTitle = (TextView) layoutMoments.findViewById(R.id.tv_tab_fragment_user_friends_title);

		ivTitleRightAddFriends.setLeftImage(R.drawable.ic_add_friend_color_user);
		ivTitlePromoton.setLeftImage(R.mipmap.invite_cash_icon);
		meItemPurchaseOrder.setLeftImage(R.drawable.ic_my_order_color_user);
		meItemCoupons.setLeftImage(R.drawable.ic_coupon_color_user);
		meItemInviteFriend.setLeftImage(R.drawable.ic_invite_color_user);
		// The invite item stays hidden, but it still gets the click listener below, so showing it
		// again is enough to make it work.
		meItemInviteFriend.setVisibility(View.GONE);
		meItemOnlineHelp.setLeftImage(R.drawable.ic_service_color_user);

		tvFansTitle.setText(getString(R.string.fans_user_title));
		tvMyCollectTitle.setText(getString(R.string.care_activity_title));

		ivTitleRightSetting.setOnClickListener(this);
		ivTitleRightSystemMsg.setOnClickListener(this);
		ivTitleRightAddFriends.setOnClickListener(this);
		ivTitlePromoton.setOnClickListener(this);

		layoutMoments.setOnClickListener(this);
		layoutFans.setOnClickListener(this);
		layoutLogo.setOnClickListener(this);
		tvLogin.setOnClickListener(this);
		layoutMyRemainingDayNum.setOnClickListener(this);
		layoutMyCollect.setOnClickListener(this);
		meItemPurchaseOrder.setOnClickListener(this);
		meItemCoupons.setOnClickListener(this);
		meItemInviteFriend.setOnClickListener(this);
		meItemOnlineHelp.setOnClickListener(this);
		String msgOnlineHelpPre = getString(R.string.online_help_tip);
		String msgOnlineHelpkey = getString(R.string.online_help_tip_2);
		// Joins a lead-in and a key phrase, then styles only the key phrase. For example, a
		// lead-in of length 4 and a key of length 6 give spans covering indexes 4 up to 10.
		String msgOnlineHelp = msgOnlineHelpPre + msgOnlineHelpkey;
		SpannableString ss = new SpannableString(msgOnlineHelp);
		int index = msgOnlineHelpPre.length();
		ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_color_gray)),
		           index,
		           index + msgOnlineHelpkey.length(),
		           Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Scales the key phrase by 0.78571427 relative to the item text. EXCLUSIVE_EXCLUSIVE keeps
		// text added at either edge from taking the span.
		ss.setSpan(new RelativeSizeSpan(0.78571427f), index, index + msgOnlineHelpkey.length(),
		           Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		meItemOnlineHelp.setLeftText(ss);
		// Tints the background picture with the alpha_20_percent_black color, so the header text
		// stays readable over any image.
		ivUserBackImg.setColorFilter(getResources().getColor(R.color.alpha_20_percent_black));
	}

	private void updateUI() {
		refreshUserInfo();
		updateMyMsgCircle();
	}

	/**
	 * Shared login gate for the menu items: logged out opens PhoneConfirmActivity; logged in
	 * before CardManager has a user shows the "please wait" toast; otherwise it opens the target.
	 * onClick passes 1, 2, 3 and 5.
	 */
	private void doJump(int position) {
		switch (position) {
			case 0: {
				if (!CardSessionManager.getSessionManager().isLogin()) {
					Intent i = new Intent(getActivity(), PhoneConfirmActivity.class);
					getActivity().startActivity(i);
				} else {
					if (CardManager.getCardUser() == null) {
						ViewUtils.showToast(getString(R.string.continue_purchase_wait), Toast.LENGTH_LONG);
					} else {
						Intent intent = new Intent(getActivity(), BalanceActivity.class);
						getActivity().startActivity(intent);
					}
				}
				break;
			}

			case 1: { // 我的购买
				if (!CardSessionManager.getSessionManager().isLogin()) {
					Intent i = new Intent(getActivity(), PhoneConfirmActivity.class);
					getActivity().startActivity(i);
				} else {
					if (CardManager.getCardUser() == null) {
						ViewUtils.showToast(getString(R.string.continue_purchase_wait), Toast.LENGTH_LONG);
					} else {
						JumpCenter.Jump2Activity(getActivity(), MyPurchaseOrderActivity.class, -1, null);
					}
				}
				break;
			}

			case 2: { // 我的优惠券
				// The coupon case checks getSessionStatus() instead of isLogin() and skips the
				// card-user check. The extra flag tells CouponsActivity that it was opened from
				// this tab.
				if (CardSessionManager.getSessionManager().getSessionStatus() == SessionStatus.Login) {
					Bundle b = new Bundle();
					b.putBoolean("is_from_tab_user", true);
					JumpCenter.Jump2Activity(getActivity(), CouponsActivity.class, -1, b);
				} else {
					JumpCenter.Jump2Activity(getActivity(), PhoneConfirmActivity.class, -1, null);
				}
				break;
			}
			case 3: { // 邀请好友
				doInviteMyFriend();
				break;
			}
			case 4: { // 跳转城市选择
				// Passes the current city name so the chooser can mark it; the result comes back
				// under request code 777.
				Bundle b = new Bundle();
				b.putString("select_city", CardLocationManager.getInstance().getCityName());
				JumpCenter.Jump2Activity(getActivity(), ChooseCityActivity.class, 777, b);
				break;
			}
			case 5: { // 在线帮助
				JumpCenter.Jump2Activity(getActivity(), CustomQuestionsActivity.class, -1, null);
				break;
			}
		}
	}

	/**
	 * Logged out hides the tip. Logged in shows it, with new-user text only when a loaded card
	 * user reports isNewUser(); a user not loaded yet gets the old-user text.
	 */
	private void updateBuyTip() {
		if (!CardSessionManager.getSessionManager().isLogin()) {
			tvBuyTip.setVisibility(View.GONE);
		} else {
			if (tvBuyTip.getVisibility() == View.GONE) {
				tvBuyTip.setVisibility(View.VISIBLE);
			}
			// 新用户
			if (CardManager.getCardUser() != null && CardManager.getCardUser().isNewUser()) {
				tvBuyTip.setText(R.string.dlg_buy_card_new_user_btn);
			} else {
				tvBuyTip.setText(R.string.dlg_buy_card_old_user_btn);
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onSessionChangedEventMainThread(SessionChangedEvent event) {
		LogUtils.d(">>>> TabfragmentUser onSessionChangedEventMainThread event.sessionStatus=%s", event.sessionStatus);
		refreshUserInfo();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUserInfoUpdatedEventMainThread(UserInfoUpdatedEvent event) {
		// A null payload marks a failed fetch, so the loading dialog is closed. This cast requires
		// the host activity to be a BaseActivity.
		if (event.cardUserInfo == null) {
			//如果获取用户信息失败,那么关闭对话框
			((BaseActivity) getActivity()).dismissLoadingDialog();
		}
		refreshUserInfo();
	}

	/**
	 * Draws one of three states. Logged out shows the default texts and images. Logged in without
	 * a card user puts the "getting" placeholder in all six text fields but leaves the avatar and
	 * background as they were. Logged in with a user shows real values.
	 */
	private void refreshUserInfo() {
		// 有时候，如果不显示这个tab，这个view还是空的，就会判空不加载
		if (tvLogin != null && this.isAdded()) {
			updateBuyTip();
			if (CardSessionManager.getSessionManager().isLogin()) {
				tvLogin.setVisibility(View.GONE);
				tvNickNameOrPhone.setVisibility(View.VISIBLE);
				tvDesc.setVisibility(View.VISIBLE);
				CardUser cardUser = CardManager.getCardUser();
				if (cardUser == null) {
					tvRemainingDayNum.setText(R.string.getting_tip);
					tvFansNum.setText(R.string.getting_tip);
					tvMomentsNum.setText(R.string.getting_tip);
					tvNickNameOrPhone.setText(R.string.getting_tip);
					tvMyCollectNum.setText(R.string.getting_tip);
					tvDesc.setText(R.string.getting_tip);
				} else {
					tvRemainingDayNum.setText(getString(R.string.rest_day,
					                                    LangUtils.parseString(cardUser.getRamainDays())));

					// The nickname falls back to the phone number, and an empty bio falls back to
					// the default description.
					if (LangUtils.isNotEmpty(cardUser.getNickname())) {
						tvNickNameOrPhone.setText(cardUser.getNickname());
					} else {
						tvNickNameOrPhone.setText(cardUser.getPhoneNumber());
					}

					if (LangUtils.isNotEmpty(cardUser.getBio())) {
						tvDesc.setText(cardUser.getBio());
					} else {
						tvDesc.setText(getString(R.string.user_desc_default));
					}

					tvMyCollectNum.setText(LangUtils.parseString(cardUser.getFollowingCount()));

					// With a URL, the loading placeholder shows until setImageUrl finishes;
					// without one, the default avatar shows.
					if (LangUtils.isEmpty(cardUser.getLogoUrl())) {
						ivUserLogo.setDefaultImageResId(R.drawable.ic_user_logo_default_112_in_tab_user);
					} else {
						ivUserLogo.setDefaultImageResId(R.drawable.ic_user_logo_loading_112_in_tab_user);
						ivUserLogo.setImageUrl(cardUser.getLogoUrl());
					}

					// A non-empty background goes through the download, blur and cache path;
					// otherwise the bundled blurred default is shown.
					if (LangUtils.isNotEmpty(cardUser.getBackImg())) {
						updateUserBackImg(cardUser.getBackImg());
					} else {
						ViewUtils.setImageResource(ivUserBackImg, R.drawable.profiles_fuzzy_bg_720);
					}

					tvFansNum.setText(LangUtils.parseString(cardUser.getFansCount()));
					tvMomentsNum.setText(LangUtils.parseString(cardUser.getMyPostCount()));
				}
			} else {
				tvLogin.setVisibility(View.VISIBLE);
				tvDesc.setVisibility(View.GONE);
				tvNickNameOrPhone.setText("");
				tvNickNameOrPhone.setVisibility(View.GONE);
				tvRemainingDayNum.setText(R.string.default_rest_day);
				tvMyCollectNum.setText(R.string.default_collection_num);
				tvDesc.setText(getString(R.string.user_desc_default));
				ivUserLogo.setDefaultImageResId(R.drawable.ic_user_logo_default_112_in_tab_user);
				// The empty URL clears any avatar left from the previous user, so only the default
				// resource remains.
				ivUserLogo.setImageUrl("");
				tvMomentsNum.setText(R.string.default_circle_mine_num);
				tvFansNum.setText(R.string.default_fans_num);
				ViewUtils.setImageResource(ivUserBackImg, R.drawable.profiles_fuzzy_bg_720);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mOkHttpClient != null) {
			// The tag is raised before every request, so this cancels only the most recent
			// background download.
			mOkHttpClient.cancel(mCurrentCallTag);
		}
	}

	/**
	 * Call tag: updateUserBackImg cancels the current value, then raises it. The first download
	 * cancels 333 and runs as 334, the next cancels 334 and runs as 335.
	 */
	private int mCurrentCallTag = 333;

	private void updateUserBackImg(final String backImg) {
		// 本地已有原图和模糊图时直接显示，否则下载保存到文件后再做模糊处理
		if (LangUtils.isEmpty(backImg)) {
			return;
		}
		LogUtils.d("2424 updateUserBackImg backImg=%s", backImg);
		// Both the original and the blurred copy are stored at paths derived from the URL. Only
		// when both exist is the download skipped; if either is missing, the picture is fetched
		// and blurred again.
		final File dstPhotoFile = UserBkgSettingActivity.parseFilePath(backImg);
		final File dstPhotoBlurFile = UserBkgSettingActivity.parseBlurFilePath(backImg);

		if (!dstPhotoFile.exists() || !dstPhotoBlurFile.exists()) {

			if (mOkHttpClient == null) {
				mOkHttpClient = new OkHttpClient();
			}

			// Cancels a download still running for an earlier URL, so two responses cannot race to
			// update the same ImageView.
			mOkHttpClient.cancel(mCurrentCallTag);
			mCurrentCallTag ++;

			Request request = new Request.Builder().url(backImg).tag(mCurrentCallTag).build();
			Call call = mOkHttpClient.newCall(request);
			call.enqueue(new Callback() {
				@Override
				public void onFailure(Request request, IOException e) {
					LogUtils.d("2424 updateUserBackImg onFailure e=%s", e);
				}

				@Override
				public void onResponse(Response response) throws IOException {
					if (response != null) {
						LogUtils.d("2424 updateUserBackImg code=%s; msg=%s", response.code(), response.message());
						if (response.code() != 200) {
							response.body().close();
						}
					}
					if (response != null && response.code() == 200) {
						FileOutputStream fileOutput = null;
						BufferedInputStream bufferedInputStream = null;
						BufferedOutputStream bufferedOutputStream = null;
						try {
							// Writes to a "_tmp" sibling first and renames it only after the copy
							// and flush. The exists() check above can then never see a
							// half-written original.
							File tmpDst = new File(dstPhotoFile.getAbsolutePath() + "_tmp");
							if (tmpDst.exists()) {
								tmpDst.delete();
							}
							fileOutput = new FileOutputStream(tmpDst);
							long current = 0;
							long total = response.body().contentLength() + current;
							bufferedInputStream = new BufferedInputStream(response.body().byteStream());
							bufferedOutputStream = new BufferedOutputStream(fileOutput);
							// Copies in 4096-byte chunks until read() returns -1 at end of stream.
							byte[] cs = new byte[4096];
							int len = 0;
							while ((len = bufferedInputStream.read(cs)) != -1) {
								bufferedOutputStream.write(cs, 0, len);
								current += len;
							}

							bufferedOutputStream.flush();

							if (tmpDst.exists()) {
								tmpDst.renameTo(dstPhotoFile);
							}

							ViewUtils.runInHandlerThread(new Runnable() {
								@Override
								public void run() {
									// The fragment may have been removed while downloading;
									// blurImg uses getActivity() for Glide, so it runs only while
									// the fragment is added.
									if (isAdded()) {
										blurImg(backImg);
									}
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (bufferedInputStream != null) {
								bufferedInputStream.close();
							}

							if (bufferedOutputStream != null) {
								bufferedOutputStream.close();
							}
						}
					}
				}
			});
		} else {
			// Cache hit: show the stored blurred copy directly. Glide decodes it at no more than
			// 800x800, and an OutOfMemoryError is caught so only the background is lost.
			Uri uri = Uri.fromFile(dstPhotoBlurFile);
			try {
				Glide.with(getActivity()).load(uri).centerCrop().placeholder(R.drawable.ic_merchant_default_photo)
						.error(R.drawable.profiles_fuzzy_bg_720).override(800, 800).into(ivUserBackImg);
			} catch (OutOfMemoryError error) {
				error.printStackTrace();
			}
		}
	}

	/**
	 * Decodes the downloaded original through Glide as a Bitmap of at most 800x800, shows it at
	 * once, then blurs it. The blurred copy is saved as JPEG at quality 85 to the blur path and
	 * loaded into the view. Saving that file is what lets updateUserBackImg skip the download next
	 * time.
	 */
	private void blurImg(final String backImg) {
		final File dstPhotoFile = UserBkgSettingActivity.parseFilePath(backImg);
		final File dstPhotoBlurFile = UserBkgSettingActivity.parseBlurFilePath(backImg);
		Uri uri = Uri.fromFile(dstPhotoFile);
		SimpleTarget<Bitmap> blurTarget = new SimpleTarget<Bitmap>() {
			@Override
			public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
				if (resource instanceof Bitmap) {
					Bitmap origin = resource;
					// The unblurred picture goes up first, so the header is not empty while the
					// blur runs.
					ViewUtils.runInHandlerThread(new Runnable() {
						@Override
						public void run() {
							ivUserBackImg.setImageBitmap(origin);
						}
					});
					StackBlurManager manager = new StackBlurManager();
					try {
						// The blur passes the value 30 to StackBlurManager.process. If it runs out
						// of memory, the catch below keeps the original picture on screen by
						// loading it from its file.
						Bitmap blurBitmap = manager.process(origin, 30);

						IOUtils.saveBitmap(blurBitmap, dstPhotoBlurFile, Bitmap.CompressFormat.JPEG, 85);
						Uri uriBlur = Uri.fromFile(dstPhotoBlurFile);
						Glide.with(TabFragmentUser.this.getActivity()).load(uriBlur).centerCrop().placeholder(R.drawable
								                                                                                      .ic_merchant_default_photo)
								.error(R.drawable.profiles_fuzzy_bg_720).override(800, 800).into(ivUserBackImg);
					} catch (OutOfMemoryError e) {
						// 模糊处理内存不足时显示原图
						try {
							Glide.with(TabFragmentUser.this.getActivity()).load(uri).centerCrop().placeholder(R.drawable
									                                                                                  .ic_merchant_default_photo)
									.error(R.drawable.profiles_fuzzy_bg_720).override(800, 800).into(ivUserBackImg);
						} catch (OutOfMemoryError error) {
							error.printStackTrace();
						}
					} catch (Exception e) {

					}
				}
			}
		};

		try {
			Glide.with(getActivity()).load(uri).asBitmap().centerCrop().centerCrop()
					.placeholder(R.drawable.ic_merchant_default_photo)
					.error(R.drawable.profiles_fuzzy_bg_720).override(800, 800).into(blurTarget);
		} catch (OutOfMemoryError error) {
			error.printStackTrace();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onTabUserUnReadRefreshEventMainThread(TabUserUnReadRefreshEvent event) {
		LogUtils.d(">>>> TabFragmentUser onTabUserUnReadRefreshEventMainThread ");
		updateMyMsgCircle();
	}

	/**
	 * The dot follows hasUnreadMessage(); it is refreshed by TabUserUnReadRefreshEvent and by
	 * updateUI.
	 */
	private void updateMyMsgCircle() {
		// 有时候，如果不显示这个tab，这个view还是空的，就会判空不加载
		if (ivTitleRightSystemMsgCircle != null) {
			if (CardSessionManager.getSessionManager().hasUnreadMessage()) {
				ivTitleRightSystemMsgCircle.setVisibility(View.VISIBLE);
			} else {
				ivTitleRightSystemMsgCircle.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.equals(layoutMyRemainingDayNum)) { // 购买卡片
			if (!CardSessionManager.getSessionManager().isLogin()) {
				Intent i = new Intent(getActivity(), PhoneConfirmActivity.class);
				getActivity().startActivity(i);
			} else {
				if (CardManager.getCardUser() == null) {
					ViewUtils.showToast(getString(R.string.continue_purchase_wait), Toast.LENGTH_LONG);
				} else {
					// Tapping the remaining-days block opens the card purchase screen under
					// request code 4.
					JumpCenter.Jump2Activity(getActivity(), BuyCardActivity.class, 4,
					                         null);
				}
			}
		} else if (v.equals(ivTitleRightSystemMsg)) { // 跳转到消息中心
			if (!CardSessionManager.getSessionManager().isLogin()) {
				Intent i = new Intent(getActivity(), PhoneConfirmActivity.class);
				getActivity().startActivity(i);
			} else {
				if (CardManager.getCardUser() == null) {
					ViewUtils.showToast(getString(R.string.continue_purchase_wait), Toast.LENGTH_LONG);
				} else {
					Bundle b = new Bundle();
					b.putString("single_card_merchant_id", "1");
					JumpCenter.Jump2Activity(getActivity(), MessageActivity.class, -1, null);
				}
			}
		} else if (v.equals(layoutMyCollect)) { // 跳转到我的关注
			if (CardSessionManager.getSessionManager().getSessionStatus() == SessionStatus.Login) {
				Bundle b = new Bundle();
				// Reads the user from the session manager, not from CardManager; if it is null,
				// the tap does nothing and shows no toast.
				CardUser cardUser = CardSessionManager.getSessionManager().getCardUser();
				if (cardUser != null) {
					b.putInt("follow_user_id", cardUser.getUserID());
					JumpCenter.Jump2Activity(getActivity(), FollowActivity.class, -1, b);
				}
			} else {
				JumpCenter.Jump2Activity(getActivity(), PhoneConfirmActivity.class, -1, null);
			}
		} else if (v.equals(tvLogin)) {
			Intent i = new Intent(getActivity(), PhoneConfirmActivity.class);
			getActivity().startActivity(i);
		} else if(v.equals(ivTitleRightSetting)) {
			JumpCenter.Jump2Activity(getActivity(), DefaultSettingActivity.class, 272, null);
		} else if (v.equals(ivTitleRightAddFriends)) {
			CardManager.logUmengEvent("Friend_List");

			JumpCenter.Jump2Activity(getActivity(), BeFriendActivity.class, -1, null);
		} else if (v == ivTitlePromoton){
			startActivity(PromotionActivity.class);
		} else if (v.equals(layoutLogo)) {
			if (CardSessionManager.getSessionManager().getSessionStatus() == SessionStatus.Login) {
				if (CardManager.getCardUser() == null) {
					ViewUtils.showToast(getString(R.string.continue_purchase_wait), Toast.LENGTH_LONG);
				} else {
					Bundle bundle = new Bundle();
					bundle.putInt("current_user_id", CardManager.getCardUser().getUserID());
					JumpCenter.Jump2Activity(getActivity(), UserHomePageActivity.class, -1, bundle);
				}
			} else {
				JumpCenter.Jump2Activity(getActivity(), PhoneConfirmActivity.class, -1, null);
			}
		} else if (v.equals(layoutFans)) { // 我的粉丝
			if (CardSessionManager.getSessionManager().getSessionStatus() == SessionStatus.Login) {
				if (CardManager.getCardUser() == null) {
					ViewUtils.showToast(getString(R.string.continue_purchase_wait), Toast.LENGTH_LONG);
				} else {
					Bundle b = new Bundle();
					CardUser cardUser = CardSessionManager.getSessionManager().getCardUser();
					if (cardUser != null) {
						b.putInt("user_id", cardUser.getUserID());
						JumpCenter.Jump2Activity(getActivity(), UserFansActivity.class, -1, b);
					}
				}
			} else {
				JumpCenter.Jump2Activity(getActivity(), PhoneConfirmActivity.class, -1, null);
			}
		} else if (v.equals(meItemPurchaseOrder)) {
			doJump(1);
		} else if (v.equals(meItemCoupons)) {
			doJump(2);
			// The event is logged after the jump, whatever the login state.
			CardManager.logUmengEvent("Coupon");
		} else if (v.equals(meItemInviteFriend)) {
			doJump(3);
		} else if (v.equals(meItemOnlineHelp)) {
			doJump(5);
		} else if (v.equals(layoutMoments)) {
			if (CardSessionManager.getSessionManager().getSessionStatus() == SessionStatus.Login) {
				if (CardManager.getCardUser() == null) {
					ViewUtils.showToast(getString(R.string.continue_purchase_wait), Toast.LENGTH_LONG);
				} else {
					Bundle bundle = new Bundle();
					bundle.putInt("current_user_id", CardManager.getCardUser().getUserID());
					JumpCenter.Jump2Activity(getActivity(), UserHomePageActivity.class, -1, bundle);
				}
			} else {
				JumpCenter.Jump2Activity(getActivity(), PhoneConfirmActivity.class, -1, null);
			}
		}
	}

	private void doInviteMyFriend() {
		if (!CardSessionManager.getSessionManager().isLogin()) {
			Intent i = new Intent(getActivity(), PhoneConfirmActivity.class);
			getActivity().startActivity(i);
		} else {
			JumpCenter.Jump2Activity(getActivity(), ShareActivity.class, -1, null);
		}
	}

	private void showGuideLogoDlg() {
		// Shows a dialog that covers the screen with a copy of the avatar placed over the real
		// one. Tapping anywhere on the content records the flag and closes it.
		final AlertDialog dlg = new AlertDialog.Builder(getActivity(), R.style.BkgAlphaBlackDialog).create();
		// show() runs before setContentView, so the guide layout replaces the content the dialog
		// sets up when shown.
		dlg.show();
		dlg.setCanceledOnTouchOutside(true);
		int screenWidth = SysUtils.WIDTH;
		Window window = dlg.getWindow();
		View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.guide_logo_v3_3, null);
		final ImageView logo = (ImageView) ViewUtils.find(contentView, R.id.iv_usr_logo);
		final RelativeLayout.LayoutParams logoParams = (RelativeLayout.LayoutParams) logo.getLayoutParams();
		// Runs after layout, so getLocationOnScreen returns the avatar's real position; the margins
		// are that position plus 30 px.
		logo.post(new Runnable() {
			@Override
			public void run() {
				int[] location = new int[2];
				ivUserLogo.getLocationOnScreen(location);

				int x = location[0];
				int y = location[1];
				// For example, an avatar drawn at (40, 200) on screen gives the copy a left margin
				// of 70 and a top margin of 230.
				logoParams.topMargin   = y + 30;
				logoParams.leftMargin  = x + 30;
				logo.setLayoutParams(logoParams);
			}
		});

		contentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IOUtils.savePreferenceValue("has_show_logo_for_v3_3", "true");
				dlg.dismiss();
			}
		});
		logo.setLayoutParams(logoParams);
		window.setContentView(contentView);
		int screenHeight = SysUtils.HEIGHT;
		// Full-screen sizing applies only when SysUtils reports both dimensions as positive;
		// otherwise the dialog keeps its default window size.
		if (screenHeight > 0 && screenWidth > 0) {
			dlg.getWindow().setLayout(screenWidth, screenHeight);
		}
		window.setGravity(Gravity.CENTER);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// From here on no events arrive, so the subscribers never touch views after the fragment
		// is detached.
		EventBus.getDefault().unregister(this);
	}
}
