/*
 * Shows the account tab: avatar, name or phone, remaining days, remaining money, favourite count
 * and a set of menu rows that open other screens. onCreateView inflates the layout, and initUI
 * looks up every view and registers the fragment as the click listener for each of them.
 * refreshUserInfo fills the header from the session manager and CardManager.getCardUser(); it runs
 * on onResume and whenever the tab becomes visible, where the city row and unread marker are also
 * refreshed. onClick finds the clicked view by comparing it with the stored fields, and most of
 * the actions send a logged-out user to PhoneConfirmActivity first.
 */
package com.dorbeza.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorbeza.card.BuyCardActivity;
import com.dorbeza.card.ChooseCityActivity;
import com.dorbeza.card.CouponsActivity;
import com.dorbeza.card.CustomQuestionsActivity;
import com.dorbeza.card.DefaultSettingActivity;
import com.dorbeza.card.FavoriteActivity;
import com.dorbeza.card.MessageActivity;
import com.dorbeza.card.MyPurchaseOrderActivity;
import com.dorbeza.card.PhoneConfirmActivity;
import com.dorbeza.card.ShareActivity;
import com.dorbeza.card.UserInfoActivity;
import com.dorbeza.card.model.CardUser;
import com.dorbeza.dialog.CustomDialog;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardLocationManager;
import com.dorbeza.manager.CardManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.manager.CardSessionManager.SessionStatus;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.view.MeItemView;
import com.dorbeza.view.RoundCachedImageView;
import com.dorbeza.xx.R;

public class Tab3Fragment extends Fragment implements OnClickListener {

	private View mRootView;

	/**
	 * These fields are assigned only in initUI, so they stay null until onCreateView has run; the
	 * public update methods check a field for null before touching views.
	 */
	private TextView tvMyRemainingMoney, tvRemainingDayNum, tvMyCollectNum, tvPhone, tvLogin;
	private RelativeLayout layoutMyRemainingMoney, layoutMyRemainingDayNum, layoutMyCollect;
	private MeItemView meItemMyCity, meItemPurchaseOrder, meItemCoupons,meItemInviteFriend, meItemMyMsg,meItemOnlineHelp, meItemSetting;
	private RoundCachedImageView ivUserLogo;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.mRootView = (View) inflater.inflate(R.layout.tab_fragment_3, container, false);
		initUI(mRootView);
		return mRootView;
	}

	/**
	 * This can be called before the views exist. Each method reached through updateUI checks its
	 * own view field for null, so in that case nothing is drawn and only the server update request
	 * is made.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			this.updateUI();
			// Runs on every switch to this tab, not only the first one, so the session manager is
			// asked to update from the server each time the tab is shown.
			CardSessionManager.getSessionManager().needUpdateFromServer();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Only the user header is refreshed here; the city row and unread marker are refreshed
		// only through setUserVisibleHint.
		refreshUserInfo();
	}

	private void initUI(View view) {

		ivUserLogo = (RoundCachedImageView) view.findViewById(R.id.iv_user_logo);
		ivUserLogo.setDefaultImageResId(R.drawable.ic_user_default_logo_in_tab3);
		tvPhone = (TextView) view.findViewById(R.id.tv_phone);
		tvLogin = (TextView) view.findViewById(R.id.btn_login);
		layoutMyRemainingMoney = (RelativeLayout) ViewUtils.find(view, R.id.layout_remaining_money);
		tvMyRemainingMoney = (TextView) view.findViewById(R.id.tv_remaining_money);
		layoutMyRemainingDayNum = (RelativeLayout) ViewUtils.find(view, R.id.layout_remaining_days);
		tvRemainingDayNum = (TextView) view.findViewById(R.id.tv_remaining_day_num);
		layoutMyCollect = (RelativeLayout) ViewUtils.find(view, R.id.layout_my_collection);
		tvMyCollectNum = (TextView) view.findViewById(R.id.tv_my_collection_num);
		meItemMyMsg = (MeItemView) ViewUtils.find(view, R.id.layout_my_msg);
		meItemMyMsg.setLeftImage(R.drawable.ic_news_icon);
		meItemPurchaseOrder = (MeItemView) ViewUtils.find(view, R.id.tv_my_purchase_order);
		meItemPurchaseOrder.setLeftImage(R.drawable.my_order_icon);
		meItemCoupons = (MeItemView) ViewUtils.find(view, R.id.tv_my_coupons);
		meItemCoupons.setLeftImage(R.drawable.ic_coupon_icon);
		meItemMyCity = (MeItemView) ViewUtils.find(view, R.id.layout_my_city);
		meItemMyCity.setLeftImage(R.drawable.ic_address_icon);
		meItemInviteFriend = (MeItemView) view.findViewById(R.id.layout_invite_friend);
		meItemInviteFriend.setLeftImage(R.drawable.ic_add_friends_icon);
		meItemInviteFriend.setHorizontalLineVisible(false);
		meItemSetting = (MeItemView) ViewUtils.find(view, R.id.layout_setting);
		meItemSetting.setLeftImage(R.drawable.ic_setting);
		meItemOnlineHelp = (MeItemView) ViewUtils.find(view, R.id.layout_online_help);
		// The help row text is the tip followed by a key part, and only the key part is styled.
		String msgOnlineHelpPre= getString(R.string.online_help_tip);
		String msgOnlineHelpkey= getString(R.string.online_help_tip_2);
		String msgOnlineHelp=msgOnlineHelpPre+msgOnlineHelpkey;
		
		SpannableString ss = new SpannableString(msgOnlineHelp);
		// The span starts where the tip ends. For example, a 4-character tip and a 6-character key
		// give the range 4 to 10. EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge unstyled.
		int index=msgOnlineHelpPre.length();
		ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_color_gray)), index, index+msgOnlineHelpkey.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Shrinks the key part to 22/28 of the row's text size, about 0.79.
		ss.setSpan( new RelativeSizeSpan(22f/28f), index, index+msgOnlineHelpkey.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
		
		meItemOnlineHelp.setLeftText(ss);
		meItemOnlineHelp.setLeftImage(R.drawable.ic_service_icon);
		meItemOnlineHelp.setHorizontalLineVisible(false);
		

		// onClick tells the sources apart by comparing with these exact fields, so a view added
		// here also needs a matching branch there.
		ivUserLogo.setOnClickListener(this);
		tvLogin.setOnClickListener(this);
		layoutMyRemainingMoney.setOnClickListener(this);
		layoutMyRemainingDayNum.setOnClickListener(this);
		layoutMyCollect.setOnClickListener(this);
		meItemMyMsg.setOnClickListener(this);
		meItemPurchaseOrder.setOnClickListener(this);
		meItemCoupons.setOnClickListener(this);
		meItemMyCity.setOnClickListener(this);
		meItemInviteFriend.setOnClickListener(this);
		meItemSetting.setOnClickListener(this);
		meItemOnlineHelp.setOnClickListener(this);

	}

	private void updateUI() {

		refreshUserInfo();
		updateMyCity(CardLocationManager.getInstance().getCityName());
		updateMyMsgCircle();

	}

	/**
	 * Public so callers can push a new city name. Before onCreateView it does nothing, because of
	 * the null check.
	 */
	public void updateMyCity(String cityName) {
		if (meItemMyCity != null) {
			meItemMyCity.setRightText(cityName);
		}
	}

	/**
	 * Has three states: logged out shows the default strings, logged in with no CardUser yet shows
	 * the "getting" placeholder, and logged in with a CardUser shows its values. Only tvLogin is
	 * checked for null, because initUI assigns all the header views together.
	 */
	public void refreshUserInfo() {
		if (tvLogin != null) {
			if (CardSessionManager.getSessionManager().isLogin()) {
				tvLogin.setVisibility(View.GONE);
				tvPhone.setVisibility(View.VISIBLE);
				CardUser cardUser = CardManager.getCardUser();
				if (cardUser == null) {
					tvRemainingDayNum.setText(R.string.getting_tip);
					tvMyRemainingMoney.setText(R.string.getting_tip);
					tvPhone.setText(R.string.getting_tip);
					tvMyCollectNum.setText(R.string.getting_tip);
				} else {
					tvRemainingDayNum.setText(LangUtils.parseString(cardUser.getRamainDays()));
					tvMyRemainingMoney.setText(LangUtils.parseString(cardUser.getRemainMoney()));
					// Shows the nickname when one is set and falls back to the phone number.
					if (LangUtils.isNotEmpty(cardUser.getNickname())) {
						tvPhone.setText(cardUser.getNickname());
					} else {
						tvPhone.setText(cardUser.getPhoneNumber());
					}
					// The favourite count comes from CardDataManager's list size, not from
					// CardUser.
					tvMyCollectNum.setText(LangUtils.parseString((CardDataManager.getFavoriteList().size())));
					
					// The placeholder image depends on whether a logo URL exists. setImageUrl is
					// then called with that URL in both cases, empty or not.
					if(LangUtils.isEmpty(cardUser.getLogoUrl())){
						ivUserLogo.setDefaultImageResId(R.drawable.ic_user_default_logo_in_tab3);
					}else{
						ivUserLogo.setDefaultImageResId(R.drawable.default_pic_album);
					}
					ivUserLogo.setImageUrl(cardUser.getLogoUrl());
				}
			} else {
				tvLogin.setVisibility(View.VISIBLE);
				tvPhone.setText("");
				tvPhone.setVisibility(View.GONE);
				tvRemainingDayNum.setText(R.string.default_rest_day);
				tvMyRemainingMoney.setText(R.string.default_rest_money);
				tvMyCollectNum.setText(R.string.default_collection_num);
				// Resets the placeholder and clears the URL so a logged-out tab does not keep the
				// previous user's picture.
				ivUserLogo.setDefaultImageResId(R.drawable.ic_user_default_logo_in_tab3);
				ivUserLogo.setImageUrl("");
			}
		}
	}

	/**
	 * Delegates to refreshUserInfo, which reads the login state from the session manager itself.
	 */
	public void refreshLogState(boolean isLogin) {
		refreshUserInfo();
	}

	public void updateMyMsgCircle() {
		if (meItemMyMsg != null) {
			// The unread flag is read from the session manager each call, so the marker matches
			// whatever state it holds at that moment.
			if (CardSessionManager.getSessionManager().hasUnreadMessage()) {
				meItemMyMsg.setUnread(true);
			} else {
				meItemMyMsg.setUnread(false);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The first matching branch handles the click. Views not listed in the chain are ignored.
		if (v.equals(layoutMyRemainingDayNum)) {
			// Logged-out users are sent to phone confirmation, and return skips the rest of this
			// branch.
			if (!CardSessionManager.getSessionManager().isLogin()) {
				Intent i = new Intent(getActivity(), PhoneConfirmActivity.class);
				getActivity().startActivity(i);
				return;
			}
			CardUser cardUser = CardManager.getCardUser();
			// When logged in but the CardUser has not arrived yet, a long toast asks the user to
			// wait instead of opening the dialog.
			if (cardUser == null) {
				ViewUtils.showToast(getString(R.string.continue_purchase_wait), Toast.LENGTH_LONG);
			} else {
				showBuyCardDialog();
			}

		} else if (v.equals(meItemMyMsg)) {
			if (!CardSessionManager.getSessionManager().isLogin()) {
				Intent i = new Intent(getActivity(), PhoneConfirmActivity.class);
				getActivity().startActivity(i);
				return;
			}
			CardUser cardUser = CardManager.getCardUser();
			if (cardUser == null) {
				ViewUtils.showToast(getString(R.string.continue_purchase_wait), Toast.LENGTH_LONG);
			} else {
				Bundle b=new Bundle();
				b.putString("single_card_merchant_id", "1");
				JumpCenter.Jump2Activity(getActivity(), MessageActivity.class, -1, null);
			}
		} else if (v.equals(meItemPurchaseOrder)) {
			if (!CardSessionManager.getSessionManager().isLogin()) {
				Intent i = new Intent(getActivity(), PhoneConfirmActivity.class);
				getActivity().startActivity(i);
				return;
			}
			CardUser cardUser = CardManager.getCardUser();
			if (cardUser == null) {
				ViewUtils.showToast(getString(R.string.continue_purchase_wait), Toast.LENGTH_LONG);
			} else {
				JumpCenter.Jump2Activity(getActivity(), MyPurchaseOrderActivity.class, -1, null);
			}
		} else if (v.equals(layoutMyCollect)) {

			// The login check here compares getSessionStatus() with SessionStatus.Login instead of
			// calling isLogin(), and the confirmation screen is opened through JumpCenter.
			if (CardSessionManager.getSessionManager().getSessionStatus() == SessionStatus.Login) {
				JumpCenter.Jump2Activity(getActivity(), FavoriteActivity.class, -1, null);
			}else{
				JumpCenter.Jump2Activity(getActivity(), PhoneConfirmActivity.class, -1, null);
			}
		} else if (v.equals(meItemInviteFriend)) {
			doInviteMyFriend();
		} else if (v.equals(tvLogin)) {
			Intent i = new Intent(getActivity(), PhoneConfirmActivity.class);
			getActivity().startActivity(i);

		} else if (v.equals(meItemCoupons)) {
			if (CardSessionManager.getSessionManager().getSessionStatus() == SessionStatus.Login) {
				JumpCenter.Jump2Activity(getActivity(), CouponsActivity.class, -1, null);
			}else{
				JumpCenter.Jump2Activity(getActivity(), PhoneConfirmActivity.class, -1, null);
			}

		} else if (v.equals(meItemMyCity)) {
			Bundle b = new Bundle();
			b.putString("select_city", CardLocationManager.getInstance().getCityName());
			// Passes the current city under "select_city" and opens the city chooser with request
			// code 777. Most other jumps use -1.
			JumpCenter.Jump2Activity(getActivity(), ChooseCityActivity.class, 777, b);

		} else if (v.equals(meItemSetting)) {
			JumpCenter.Jump2Activity(getActivity(), DefaultSettingActivity.class, -1, null);

		} else if (v.equals(meItemOnlineHelp)) {
			JumpCenter.Jump2Activity(getActivity(), CustomQuestionsActivity.class, -1, null);

		} else if (v.equals(layoutMyRemainingMoney)) {
			if (!CardSessionManager.getSessionManager().isLogin()) {
				Intent i = new Intent(getActivity(), PhoneConfirmActivity.class);
				getActivity().startActivity(i);
				return;
			}
			// Unlike the days row, this needs only a login; the dialog does not read CardUser.
			showRemainingMoneyDialog();
		} else if (v.equals(ivUserLogo)) {
			if (!CardSessionManager.getSessionManager().isLogin()) {
				Intent i = new Intent(getActivity(), PhoneConfirmActivity.class);
				getActivity().startActivity(i);
				return;
			}
			Intent i = new Intent(getActivity(), UserInfoActivity.class);
			getActivity().startActivity(i);
			// Records the "Personal_open" event through CardManager after the profile screen is
			// started.
			CardManager.logUmengEvent("Personal_open");
		}

	}

	/**
	 * Shared by the invite row and the remaining-money dialog button, so both paths get the same
	 * login check.
	 */
	private void doInviteMyFriend() {
		if (!CardSessionManager.getSessionManager().isLogin()) {
			Intent i = new Intent(getActivity(), PhoneConfirmActivity.class);
			getActivity().startActivity(i);
			return;
		}
		JumpCenter.Jump2Activity(getActivity(), ShareActivity.class, -1, null);
	}

	private void showBuyCardDialog() {

		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setTitle("");
		String msg = "";
		String buttonName = "";
		int drawableID = 0;
		// getCardUser() is called twice. A null user takes the old-user branch, so msg, buttonName
		// and drawableID are always set before use.
		if (CardManager.getCardUser() != null && CardManager.getCardUser().isNewUser()) {
			msg = getString(R.string.dlg_buy_card_new_user_msg);
			buttonName = getString(R.string.dlg_buy_card_new_user_btn);
			drawableID = R.drawable.ic_days_remaining_new;
		} else {
			msg = getString(R.string.dlg_buy_card_old_user_msg);
			buttonName = getString(R.string.dlg_buy_card_old_user_btn);
			drawableID = R.drawable.ic_days_remaining_old;
		}
		builder.setMessage(msg);
		builder.setCloseButton("black", null);
		builder.setTitleImg(drawableID);
		builder.setCancelable(true);
		builder.setPositiveButton(buttonName, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Opens the buy-card screen with request code 4.
				JumpCenter.Jump2Activity(getActivity(), BuyCardActivity.class, 4, null);
			}
		});
		builder.show();

	}

	private void showRemainingMoneyDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setTitle("");

		String msgPre= getString(R.string.dlg_remain_money_tip_pre);
		String msgkey= getString(R.string.dlg_remain_money_tip_key);
		String msgSuffix=getString(R.string.dlg_remain_money_tip_suffix);
		// The message is built as prefix, key and suffix so the key's position is known. For
		// example, a 5-character prefix and a 3-character key colour the range 5 to 8 orange.
		String msg=msgPre+msgkey+msgSuffix;
		
		SpannableString ss = new SpannableString(msg);
		int index=msgPre.length();
		ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), index, index+msgkey.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		builder.setMessage(ss);
		builder.setTitleImg(R.drawable.ic_balance_icon);
		builder.setCancelable(true);
		builder.setCloseButton("black", null);
		builder.setPositiveButton(getString(R.string.dlg_remain_money_btn), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The dialog's button goes through doInviteMyFriend, so the login check runs again
				// when it is pressed.
				doInviteMyFriend();
			}
		});
		builder.show();
	}

}
