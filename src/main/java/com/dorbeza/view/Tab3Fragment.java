/*
 * Builds the account tab: a header with the login button or phone number and the remaining days,
 * balance and favorites count, plus menu rows for messages, coupons, city, inviting friends,
 * settings and online help. onCreateView inflates the layout, and initUI binds every view and
 * makes this fragment their single click listener. When the tab becomes visible or resumes, it
 * reads the login state and user data from the session, card and location manager singletons and
 * redraws the header. onClick dispatches on which view was tapped, and many actions send a
 * logged-out user to PhoneConfirmActivity first.
 */
package com.dorbeza.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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
import com.dorbeza.card.DefaultSettingActivity;
import com.dorbeza.card.FavoriteActivity;
import com.dorbeza.card.MessageActivity;
import com.dorbeza.card.PhoneConfirmActivity;
import com.dorbeza.card.ShareActivity;
import com.dorbeza.dialog.CustomDialog;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardLocationManager;
import com.dorbeza.manager.CardManager;
import com.dorbeza.session.CardSessionManager;
import com.dorbeza.session.CardSessionManager.SessionStatus;
import com.dorbeza.user.CardUser;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.xx.R;

/**
 * One onClick serves every clickable view, because the fragment itself is the listener that initUI
 * registers on each of them.
 */
public class Tab3Fragment extends Fragment implements OnClickListener{
    // UI
    private View mRootView;
    private TextView tvLogin;
    private RelativeLayout layoutMyRemainingMoney;
    private TextView tvMyRemainingMoney;
    private RelativeLayout layoutMyRemainingDayNum;
    private TextView tvRemainingDayNum;
    private RelativeLayout layoutMyCollect;
    private TextView tvMyCollectNum;
    private TextView tvPhone;
    /**
     * The message row is checked for null in updateMyMsgCircle because that public method can be
     * called before initUI has set it.
     */
    private MeItemView meItemMyMsg;
	private MeItemView meItemCoupons;
    private MeItemView meItemMyCity;
    private MeItemView meItemInviteFriend; 
    private MeItemView meItemSetting;
    private MeItemView meItemOnlineHelp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtils.d(">>>> Tab3 onCreate()");
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.d(">>>> Tab3 onCreateView()");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(R.layout.tab_fragment_3, container, false);
        initUI(mRootView);
        return mRootView;
    }
    
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser){
        super.setUserVisibleHint(isVisibleToUser);
        LogUtils.d(">>>> tab3 setUserVisibleHint isVisibleToUser=%s", isVisibleToUser); 
        // The visibility hint can arrive before onCreateView, so the UI is redrawn only once the
        // root view exists.
        if(isVisibleToUser){
            if(mRootView != null){
                updateUI();
            }
            // The session is asked to update from the server every time the tab becomes visible,
            // even if the view does not exist yet.
            CardSessionManager.getSessionManager().needUpdateFromServer();
        }
       
    }
    
    @Override
    public void onResume(){
    	super.onResume();
    	LogUtils.d(">>>> Tab3 onResume()");
    	// On resume only the header user info is redrawn; the city text and the unread marker are
    	// left as they are.
    	this.refreshUserInfo();
    }
    
    /**
     * Must run before any update method, since updateUI, updateMyCity and refreshUserInfo use the
     * fields set here without null checks.
     */
    private void initUI(View view){
        // header
        tvPhone = (TextView) view.findViewById(R.id.tv_phone);
        tvLogin = (TextView) view.findViewById(R.id.btn_login);
        
        layoutMyRemainingMoney = (RelativeLayout) ViewUtils.find(view, R.id.layout_remaining_money);
        tvMyRemainingMoney = (TextView) view.findViewById(R.id.tv_remaining_money);
        layoutMyRemainingDayNum = (RelativeLayout) ViewUtils.find(view, R.id.layout_remaining_days);
        tvRemainingDayNum = (TextView) view.findViewById(R.id.tv_remaining_day_num);
        layoutMyCollect = (RelativeLayout) ViewUtils.find(view, R.id.layout_my_collection);
        tvMyCollectNum = (TextView) view.findViewById(R.id.tv_my_collection_num);
        
        // content
        meItemMyMsg = (MeItemView) ViewUtils.find(view, R.id.layout_my_msg);
        meItemMyMsg.setLeftImage(R.drawable.ic_news_icon);
		meItemCoupons = (MeItemView) ViewUtils.find(view, R.id.tv_my_coupons);
		meItemCoupons.setLeftImage(R.drawable.ic_coupon_icon);
        meItemMyCity = (MeItemView) ViewUtils.find(view, R.id.layout_my_city);
        meItemMyCity.setLeftImage(R.drawable.ic_address_icon);
        meItemInviteFriend = (MeItemView) view.findViewById(R.id.layout_invite_friend);
        meItemInviteFriend.setLeftImage(R.drawable.ic_add_friends_icon);
        // Turns off the horizontal divider under the invite row; the online help row below does
        // the same.
        meItemInviteFriend.setHorizontalLineVisible(false);
        
        meItemSetting = (MeItemView) ViewUtils.find(view, R.id.layout_setting);
        meItemSetting.setLeftImage(R.drawable.ic_setting);
        meItemOnlineHelp = (MeItemView) ViewUtils.find(view, R.id.layout_online_help);
        String msgOnlineHelpPre = getString(R.string.online_help_tip);
        String msgOnlineHelpkey = getString(R.string.online_help_tip_2);
        String msgOnlineHelp = msgOnlineHelpPre + msgOnlineHelpkey;
        SpannableString ss = new SpannableString(msgOnlineHelp); 
        // The second string starts right where the first ends. With a prefix of 6 characters and a
        // key of 4, both spans cover [6, 10).
        int index = msgOnlineHelpPre.length();
        
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_color_gray)),index, 
        		   index + msgOnlineHelpkey.length() ,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        // Shrinks only the appended key text to about 78.6% of the row's normal size.
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from growing if text is inserted at its edges.
        ss.setSpan(new RelativeSizeSpan(0.78571429f),index, index  + msgOnlineHelpkey.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        meItemOnlineHelp.setLeftText(ss);
        meItemOnlineHelp.setLeftImage(R.drawable.ic_service_icon);
        meItemOnlineHelp.setHorizontalLineVisible(false);
        
        // All ten tappable views share this fragment as their listener, so onClick has to tell
        // them apart by identity.
        this.tvLogin.setOnClickListener(this);
        layoutMyRemainingMoney.setOnClickListener(this);
        layoutMyRemainingDayNum.setOnClickListener(this);
        layoutMyCollect.setOnClickListener(this);
        meItemMyMsg.setOnClickListener(this);
		meItemCoupons.setOnClickListener(this);
        meItemMyCity.setOnClickListener(this);
        meItemInviteFriend.setOnClickListener(this);
        meItemSetting.setOnClickListener(this);
        meItemOnlineHelp.setOnClickListener(this);
    }
    
    /**
     * Redraws the whole tab: the header user info, the city name from the location manager and the
     * unread marker.
     */
    private void updateUI(){
        this.refreshUserInfo();
        this.updateMyCity(CardLocationManager.getInstance().getCityName());
        this.updateMyMsgCircle();
    }
    
    /**
     * Only valid after initUI, because it writes straight into the city row.
     */
    public void updateMyCity(String cityName){
        meItemMyCity.setRightText(cityName);
    }
    
    /**
     * Shows one of three states: logged out shows the default placeholders, logged in with no card
     * user loaded yet shows the "getting" text in all four fields, and logged in with a user shows
     * real days, balance, phone and favorites count.
     */
    public void refreshUserInfo(){
        if(CardSessionManager.getSessionManager().isLogin()){
            tvLogin.setVisibility(View.GONE); 
            tvPhone.setVisibility(View.VISIBLE);
            CardUser cardUser = CardManager.getCardUser();
            if(cardUser == null){
                tvRemainingDayNum.setText(R.string.getting_tip);
                tvMyRemainingMoney.setText(R.string.getting_tip);
                tvPhone.setText(R.string.getting_tip);
                this.tvMyCollectNum.setText(R.string.getting_tip);
            }else{
                // 显示剩余天数
                tvRemainingDayNum.setText(LangUtils.parseString(cardUser.getRamainDays()));
                // 显示剩余金额
                tvMyRemainingMoney.setText(LangUtils.parseString(cardUser.getRemainMoney()));
                // 显示电话号码
                tvPhone.setText(cardUser.getPhoneNumber());
                // 显示我的收藏
                tvMyCollectNum.setText(LangUtils.parseString(CardDataManager.getFavoriteList().size()));
                LogUtils.d(">>>> CardDataManager.getFavoriteList().size()=%s",CardDataManager.getFavoriteList().size());
            }   
        }else{
            tvLogin.setVisibility(View.VISIBLE); 
            // The old number is cleared before hiding the view, so a previous account's phone does
            // not reappear later.
            tvPhone.setText("");
            tvPhone.setVisibility(View.GONE);
            tvRemainingDayNum.setText(R.string.default_rest_day);
            tvMyRemainingMoney.setText(R.string.default_rest_money);
            tvMyCollectNum.setText(R.string.default_collection_num);
        }
    }
    
    /**
     * The isLogin flag is only logged. The view is redrawn from the session manager's own login
     * state.
     */
    public void refreshLogState(boolean isLogin){
    	LogUtils.d(">>>>Tab3 refreshLogState() isLogin=%s", isLogin);
    	refreshUserInfo();
    }
    
    public void updateMyMsgCircle(){
        if(meItemMyMsg != null){
            // The unread marker follows needFetchMessage and is switched on or off on every call,
            // never left unchanged.
            if(CardSessionManager.getSessionManager().needFetchMessage()){
                meItemMyMsg.setUnread(true);
            }else{
                meItemMyMsg.setUnread(false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The clicked view is compared with each stored field in turn. A view that matches none of
        // them does nothing.
        if (v.equals(layoutMyRemainingDayNum)) {
        	if(!CardSessionManager.getSessionManager().isLogin()){
	    		Intent i = new Intent(getActivity(),PhoneConfirmActivity.class);
	            getActivity().startActivity(i);
	    	}else{
	    		// A logged-in user whose card data has not loaded yet gets a toast asking them to
	    		// wait instead of the buy dialog.
	    		if(CardManager.getCardUser()==null){
	    			ViewUtils.showToast(getString(R.string.continue_purchase_wait), Toast.LENGTH_LONG);
	    		}else{
	    			this.showBuyCardDialog();
	    		}
	    	}
        } else if (v.equals(meItemMyMsg)) {
        	JumpCenter.Jump2Activity(getActivity(), MessageActivity.class, -1, null);
        } else if (v.equals(layoutMyCollect)) {
        	// Favorites and coupons check for a session status of exactly Login, while the other
        	// branches call isLogin.
        	if(CardSessionManager.getSessionManager().getSessionStatus()== SessionStatus.Login){
        		JumpCenter.Jump2Activity(getActivity(), FavoriteActivity.class, -1, null);
        	}else{
        		JumpCenter.Jump2Activity(getActivity(), PhoneConfirmActivity.class, -1, null);
        	}
        	
        }else if(v.equals(meItemInviteFriend)){
        	this.doInviteMyFriend();
        } else if (v.equals(tvLogin)) {
            Intent i = new Intent(getActivity(),PhoneConfirmActivity.class);
            getActivity().startActivity(i);
        } else if (v.equals(meItemCoupons)) {
        	if(CardSessionManager.getSessionManager().getSessionStatus()== SessionStatus.Login){
        		JumpCenter.Jump2Activity(getActivity(), CouponsActivity.class, -1, null); 
        	}else{
        		JumpCenter.Jump2Activity(getActivity(), PhoneConfirmActivity.class, -1, null);
        	}
		} else if (v.equals(meItemMyCity)) {
            Bundle b = new Bundle();
            b.putString("select_city", CardLocationManager.getInstance().getCityName());
            // This is the only jump here that passes a request code (777) and a bundle; it carries
            // the current city under "select_city". The other jumps pass -1 and null.
            JumpCenter.Jump2Activity(getActivity(), ChooseCityActivity.class,777,b);
        } else if (v.equals(meItemSetting)) {
            JumpCenter.Jump2Activity(getActivity(), DefaultSettingActivity.class, -1, null);
        } else if (v.equals(meItemOnlineHelp)) {
        	this.showCallDialog();
        }else if(v.equals(layoutMyRemainingMoney)){
        	if(!CardSessionManager.getSessionManager().isLogin()){
	    		Intent i = new Intent(getActivity(),PhoneConfirmActivity.class);
	            getActivity().startActivity(i);
	    	}else{
	    		this.showRemainingMoneyDialog();
	    	}
        }
    }
    
    /**
     * Asks for confirmation before opening the dialer. ACTION_DIAL only fills in the official
     * number and does not place the call.
     */
    private void showCallDialog(){
    	CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());  
        builder.setTitle("");
      	builder.setMessage(this.getString(R.string.dlg_call_confirm)); 
      	builder.setCancelable(true);
      	builder.setPositiveButton(this.getString(R.string.city_yes), 
	    	      new DialogInterface.OnClickListener() { 
	 	    	  public void onClick(DialogInterface dialog, int which) { 
	 	    		    Intent intent = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + getActivity().getResources().getString(R.string.official_phone_number))); 
	 	                // FLAG_ACTIVITY_NEW_TASK starts the dialer in its own task.
	 	                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
	 	                startActivity(intent); 
	 	            } 
	    	      }); 
	    	  
	      builder.setNegativeButton(this.getString(R.string.city_no), 
	    	      new DialogInterface.OnClickListener() { 
	    	        public void onClick(DialogInterface dialog, int which) {  
	    	          // The negative button just cancels the dialog, and setCancelable(true) also
	    	          // allows closing it with back.
	    	          dialog.cancel(); 
	    	        } 
	    	      }); 
	      builder.show();
    }
    
    /**
     * Shared by the invite row and the balance dialog's button. It checks login again itself, so
     * every caller gets the same redirect to phone confirmation.
     */
    private void doInviteMyFriend(){
    	if(!CardSessionManager.getSessionManager().isLogin()){
    		Intent i = new Intent(getActivity(),PhoneConfirmActivity.class);
            getActivity().startActivity(i);
    	}else{
    		JumpCenter.Jump2Activity(this.getActivity(),ShareActivity.class , -1, null);
    	}
    }
    
    /**
     * Picks the message, button text and title image by whether the card user is new. A null user
     * falls into the old-user branch. The only action button opens BuyCardActivity with code 4,
     * and the close button has no listener.
     */
    private void showBuyCardDialog(){
    	CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());  
        builder.setTitle("");
        String msg = null;
        String buttonName = null;
        // -1 is never used, because both branches below assign a real drawable.
        int drawableID = -1;
        if(CardManager.getCardUser() != null && CardManager.getCardUser().isNewUser()){
        	// 新用户
        	msg = getString(R.string.dlg_buy_card_new_user_msg);
        	buttonName = getString(R.string.dlg_buy_card_new_user_btn);
        	drawableID = R.drawable.ic_days_remaining_new;
        }else{
        	// 老用户
        	msg = getString(R.string.dlg_buy_card_old_user_msg);
        	buttonName = getString(R.string.dlg_buy_card_old_user_btn);
        	drawableID = R.drawable.ic_days_remaining_old;
        }
      	builder.setMessage(msg); 
      	builder.setCloseButton("black",null);
      	builder.setTitleImg(drawableID);
      	builder.setCancelable(true);
      	builder.setPositiveButton(buttonName, 
	    	      new DialogInterface.OnClickListener() { 
	 	    	  public void onClick(DialogInterface dialog, int which) { 
	 	    		    JumpCenter.Jump2Activity(Tab3Fragment.this.getActivity(), BuyCardActivity.class, 4, null);
	 	            } 
	    	      }); 
	    
	      builder.show();
    }
    
    /**
     * Joins three strings and colors only the middle key orange. With a prefix of 5 characters and
     * a key of 3, the span covers [5, 8).
     */
    private void showRemainingMoneyDialog(){
    	CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());  
        builder.setTitle("");
        String msgPre = this.getString(R.string.dlg_remain_money_tip_pre);
        String msgkey = this.getString(R.string.dlg_remain_money_tip_key);
        String msgSuffix = this.getString(R.string.dlg_remain_money_tip_suffix);
        String msg = msgPre+msgkey+msgSuffix;
        SpannableString ss = new SpannableString(msg);
        int index = msgPre.length();
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), index, index + msgkey.length(), 
     		   SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setMessage(ss); 
        builder.setTitleImg(R.drawable.ic_balance_icon);
      	builder.setCancelable(true);
      	builder.setCloseButton("black",null);
      	builder.setPositiveButton(getString(R.string.dlg_remain_money_btn), 
	    	      new DialogInterface.OnClickListener() { 
	 	    	  public void onClick(DialogInterface dialog, int which) { 
	 	    		    // The balance dialog's button leads into the invite flow instead of a
	 	    		    // payment screen.
	 	    		    doInviteMyFriend();
	 	            } 
	    	      }); 
	    
	      builder.show();
    }
    
}
