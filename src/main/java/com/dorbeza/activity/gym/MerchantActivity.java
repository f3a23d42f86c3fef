/*
 * Shows a merchant's page: a header with logo, rating, address, follow button and facility icons,
 * above a three-tab pager of moments, members and membership cards. The merchant id arrives in the
 * launch extras, and those extras are handed to all three tab fragments. Each FragmentAttachEvent
 * triggers a fetch, and the CardMerchantInfo event that carries the result is stored in
 * cardMerchantInfo, which then drives the header. Follow, bind, unbind and try-bind results also
 * come back as EventBus events. Clicks from the header, the tab bar and the bottom dialog all go
 * through the single onClick dispatcher.
 */
package com.dorbeza.activity.gym;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorbeza.activity.PhoneConfirmActivity;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.base.inject.From;
import com.dorbeza.base.inject.InjectUtils;
import com.dorbeza.base.model.BasePageParam;
import com.dorbeza.base.net.model.BaseResult;
import com.dorbeza.dialog.CustomDialog;
import com.dorbeza.dialog.CustomDialogHelper;
import com.dorbeza.fragment.gym.GymMemberShipCardListFragment;
import com.dorbeza.fragment.merchant.MerchantInfoMemberFragment;
import com.dorbeza.fragment.merchant.MerchantInfoMomentsFragment;
import com.dorbeza.fragment.merchant.MerchantInfoMoreFragment;
import com.dorbeza.manager.CardActivityManager;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.CardMerchantInfo;
import com.dorbeza.model.WebBindMerchant;
import com.dorbeza.model.WebTryBindMerchant;
import com.dorbeza.model.WebUnBindMerchant;
import com.dorbeza.model.event.FragmentAttachEvent;
import com.dorbeza.model.event.WebFollowMerchantEvent;
import com.dorbeza.model.request.BindGymRequestParam;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ShareHelper;
import com.dorbeza.utils.SysUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.view.MutiLayoutButton;
import com.dorbeza.view.RoundCachedImageView;
import com.dorbeza.view.StickySeparateNavLayout;
import com.dorbeza.view.TagFlowLayout;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MerchantActivity extends BaseActivity implements StickySeparateNavLayout.ScrollListener{
    /**
     * Merchant id read from the extras; -1 means none was given, which blocks bind/unbind from the
     * dialog, and fetchMerchantInfo only runs for ids above zero.
     */
    private long cardMerchantInfoID = -1;
    @From(R.id.left_layout)
    private LinearLayout leftLayout;
    @From(R.id.right_layout)
    private LinearLayout rightLayout;
    @From(R.id.View_animation)
    private View animationView;
    @From(R.id.layout_title)
    private RelativeLayout layoutTitle;
    @From(R.id.id_stickynavlayout_viewpager)
    private ViewPager mMerchantViewPager;
    @From(R.id.id_stickynavlayout_indicator)
    private RelativeLayout mTabLayout;

    /**
     * Page count reported by MerchantAdapter.getCount; the tab button and the indicator width both
     * also assume three.
     */
    private static final int TAB_NUMBER = 3;
    @From(R.id.button_choose_page)
    private MutiLayoutButton tabButton;

    private static final int INDEX_OF_MOMENTS_VIEW = 0;
    private static final int INDEX_OF_MEMBER_VIEW = 1;
    /**
     * Despite its name, this position holds the membership card list fragment, the third tab
     * labelled as the card tab.
     */
    private static final int INDEX_OF_MORE_VIEW = 2;
    private GymMemberShipCardListFragment mCardListFragment;
    private MerchantInfoMemberFragment mMemberFragment;
    private MerchantInfoMomentsFragment mMomentsFragment;
    private MerchantInfoMoreFragment mMoreFragment;

    @From(R.id.center_title_text)
    private TextView centerTv;

    @From(R.id.merchant_grade)
    private TextView merchantGrade;

    @From(R.id.merchant_ratingbar)
    private RatingBar ratingBar;

    @From(R.id.merchant_name)
    private TextView merchantName;

    @From(R.id.merchant_detail_address)
    private TextView merchantAddress;

    @From(R.id.iv_merchant_logo)
    private RoundCachedImageView merchantLogo;

    @From(R.id.merchant_logo_layout)
    private RelativeLayout merchantLogoLayout;

    @From(R.id.merchant_call)
    private ImageView merchantCall;

    @From(R.id.merchant_care)
    private TextView followBtn;

    @From(R.id.center_title_text)
    private TextView tvTitle;

    @From(R.id.stick_nav_layout)
    private StickySeparateNavLayout stickySeparateNavLayout;

    @From(R.id.layout_facilities_container)
    private TagFlowLayout facilitiesLayout;

    /**
     * Bottom action dialog and its three rows, rebuilt on every showMerchantDialog call; until the
     * first call the row fields are null, so onClick never matches them.
     */
    private AlertDialog dlg;
    private TextView dlgCancleView;
    private TextView dlgMiddleView;
    private TextView dlgTopView;

    /**
     * Only read when opening MerchantDetailActivity; updateUI resets it to false on each merchant
     * refresh.
     */
    private boolean isCiKaSupportedByOneClass = false;

    private ShareHelper mShareHelper;

    private Date mSelectDate;
    private Date mSelectDateCoach;

    /**
     * Last title visibility applied, so showTitle only touches the alpha when the state flips.
     */
    boolean isShowTitle = false;

    /**
     * Null until the first CardMerchantInfo event arrives; click handlers and the dialog check it
     * before using merchant data.
     */
    private CardMerchantInfo cardMerchantInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before autoInject so the @From fields can be resolved; initUI and
        // initData then rely on those injected views.
        setContentView(R.layout.activity_merchant);
        InjectUtils.autoInject(this);
        initUI();
        initData();
        // Registered last, after the pager and tabs exist; onDestroy unregisters to match, so the
        // bus stops delivering to a destroyed activity.
        EventBus.getDefault().register(this);
    }

    private void initData() {
        // The activity expects to be started with extras; they are read directly and are also
        // handed to each tab fragment as its arguments.
        final Bundle mExtras = getIntent().getExtras();
        if (mExtras.get("single_card_merchant_id") != null) {
            // The cast from Object unboxes the stored Long.
            cardMerchantInfoID = (long) mExtras.get("single_card_merchant_id");
        }

        initViewpager(mExtras);
        iniTabView();
        if (mExtras.get("enter_merchant_for_buying") != null) {
            boolean enterBuyTab = mExtras.getBoolean("enter_merchant_for_buying");
            if (enterBuyTab) {
                // Opening "for buying" jumps straight to position 2, the membership card list.
                mMerchantViewPager.setCurrentItem(2);
            }

        }
    }

    private void initUI() {
        // The toolbar title starts invisible; showTitle fades it in once the scroll layout reports
        // that the header has scrolled away.
        tvTitle.setAlpha(0);
        merchantAddress.setOnClickListener(this);
        rightLayout.setOnClickListener(this);
        leftLayout.setOnClickListener(this);
        merchantLogoLayout.setOnClickListener(this);
        merchantCall.setOnClickListener(this);
        followBtn.setOnClickListener(this);
        facilitiesLayout.setOnClickListener(this);
        tabButton.setOnClickListener(this);
        stickySeparateNavLayout.setOnScrollListener(this);
    }

    private void updateUI() {
        // A null logo URL shows the placeholder directly; a non-null URL, empty included, is
        // loaded with the placeholder as the default image while it loads.
        merchantLogo.setDefaultImageResId(R.drawable.pic_merchant_default_loading);
        String imgUrl = cardMerchantInfo.getLogo();
        if (imgUrl != null) {
            if (imgUrl.equals("")) {
                merchantLogo.setDefaultImageResId(R.drawable.pic_merchant_default_loading);
            }
            merchantLogo.setImageUrl(imgUrl);
        } else {
            merchantLogo.setImageResource(R.drawable.pic_merchant_default_loading);
        }

        // "#.0" always prints one decimal digit and no forced integer digit, so a rating of 3
        // prints "3.0" and 0.5 prints ".5".
        NumberFormat floatFormat = new DecimalFormat("#.0");
        merchantGrade.setText(floatFormat.format(cardMerchantInfo.getRating()));
        ratingBar.setRating((float) cardMerchantInfo.getRating());
        merchantName.setText(cardMerchantInfo.getName());
        merchantAddress.setText(cardMerchantInfo.getLocation());
        setFollowState(cardMerchantInfo.isIs_followed());
        updateFacilitiesLayout(cardMerchantInfo.getFacility());
        tvTitle.setText(cardMerchantInfo.getName());

        setCikaSupport(false);
    }

    /**
     * Sets up three tab labels, highlights the first tab and sizes the sliding indicator to a
     * third of the screen, e.g. 1080 px wide gives a 360 px indicator.
     */
    private void iniTabView() {
        tabButton.setNumOfButton(3);
        tabButton.setText(new String[]{
                getString(R.string.merchant_moments_pager_title),
                getString(R.string.merchant_member_pager_title),
                "会员卡"
        });
        tabButton.setTextColorWithIndex(getResources().getColor(R.color.papaya_primary_color), 0);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) animationView.getLayoutParams();
        lp.width = SysUtils.WIDTH / 3;
        animationView.setLayoutParams(lp);
    }

    private void initViewpager(Bundle mExtras) {
        // getFragment returns null while the pager has no adapter, which is the case at this
        // point, so each of the three fragments is created below when the lookup finds nothing.
        mCardListFragment = (GymMemberShipCardListFragment) getFragment(INDEX_OF_MORE_VIEW);
        mMomentsFragment = (MerchantInfoMomentsFragment) getFragment(INDEX_OF_MOMENTS_VIEW);
        mMemberFragment = (MerchantInfoMemberFragment) getFragment(INDEX_OF_MEMBER_VIEW);

        if (mMomentsFragment == null) {
            mMomentsFragment = new MerchantInfoMomentsFragment();
        }
        if (mMemberFragment == null) {
            mMemberFragment = new MerchantInfoMemberFragment();
        }

        if (mCardListFragment == null) {
            mCardListFragment = new GymMemberShipCardListFragment();
        }
        // Every tab gets the same extras bundle, so each fragment can read the merchant id itself.
        mCardListFragment.setArguments(mExtras);
        mMomentsFragment.setArguments(mExtras);
        mMemberFragment.setArguments(mExtras);

        ArrayList<Fragment> fragments = new ArrayList<>(3);
        fragments.add(mMomentsFragment);
        fragments.add(mMemberFragment);
        fragments.add(mCardListFragment);

        // With only three pages, a limit of 3 keeps every tab's fragment alive while switching
        // between them.
        mMerchantViewPager.setOffscreenPageLimit(3);
        mMerchantViewPager.setAdapter(new MerchantAdapter(fragments, getSupportFragmentManager()));
        // The listener reads animationView's layout params when it is constructed, so it must be
        // created after injection.
        mMerchantViewPager.setOnPageChangeListener(new MerchantPagerChangeListener());

        mMerchantViewPager.setCurrentItem(0);

    }

    /**
     * Receives the fetched merchant, stores it for all later clicks and redraws the header.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMerchantReceiveMainThread(CardMerchantInfo cardMerchantInfo) {
        this.cardMerchantInfo = cardMerchantInfo;
        updateUI();
    }

    /**
     * Each fragment attach event starts another fetch, so the merchant can be requested more than
     * once while the tabs attach.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFragmentAttachMainThread(FragmentAttachEvent fragmentAttachEvent) {
        fetchMerchantInfo();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWebFollowMerchantEventMainThread(WebFollowMerchantEvent event) {
        // Only a successful result updates the button; a failed follow or unfollow leaves the
        // current state shown.
        if (event.bResult && cardMerchantInfo != null) {
            cardMerchantInfo.setIs_followed(event.isFollowed);
            setFollowState(cardMerchantInfo.isIs_followed());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWebTryBindMerchantMainThread(WebTryBindMerchant event) {
        // Events from try-binds started elsewhere are ignored. The result is chosen by bResult
        // first and then by code: 1 reports the server message, 2 asks for a reason, 0 opens the
        // card manager and closes this page. Any other code only dismisses the loading dialog.
        if (event.isInBindingMerchantActivity) {
            dismissLoadingDialog();
            Bundle bundle = new Bundle();
            bundle.putLong("try_binding_merchant_id", event.merchantID);
            if (event.bResult) {
                bundle.putBoolean("try_binding_merchant_success",true);
                bundle.putString("try_binding_merchant_msg",getString(R.string.activity_binding_merchant_success));
                JumpCenter.Jump2Activity(this, GymCardManagerActivity.class, -1, bundle);
            } else if (event.code == 1) {
                bundle.putBoolean("try_binding_merchant_success",false);
                bundle.putString("try_binding_merchant_msg",event.msg);
                JumpCenter.Jump2Activity(this, GymCardManagerActivity.class, -1, bundle);

            } else if (event.code == 2) {
                // Code 2 only navigates when this activity is the one on top, so a background
                // instance does not open the reason screen.
                if (CardActivityManager.getActiveActivity() instanceof MerchantActivity) {
                    bundle.putBoolean("bind_from_activity_merchant", true);
                    JumpCenter.Jump2Activity(this, BindingReasonActivity.class, -1, bundle);
                }

            } else if (event.code == 0) {
                if (CardActivityManager.getActiveActivity() instanceof MerchantActivity) {
                    // Code 0 opens the card manager without a bundle and finishes this page.
                    JumpCenter.Jump2Activity(this, GymCardManagerActivity.class, -1, null);
                    finish();
                }
            }
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWebBindMerchantMainThread(WebBindMerchant event) {
        LogUtils.d("v3030 BindingMemberInfoActivity onWebBindMerchantMainThread");
        // Closes the loading dialog shown by the bind click; on success the cached merchant is
        // marked bound, so the dialog's middle row reads unbind next time.
        dismissLoadingDialog(500);
        if (event.bResult) {
            ViewUtils.showSquareToast(getString(R.string.activity_binding_merchant_success), Toast.LENGTH_SHORT);
            cardMerchantInfo.setIsBinded(true);
        } else {
            ViewUtils.showSquareToast(getString(R.string.activity_binding_merchant_fail), Toast.LENGTH_SHORT);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWebUnBindMerchantMainThread(WebUnBindMerchant event) {
        dismissLoadingDialog();
        LogUtils.d("v3030 MerchantActivity onWebUnBindMerchantMainThread");
        if (event.bResult) {
            ViewUtils.showSquareToast(getString(R.string.activity_unbinding_merchant_succ), Toast.LENGTH_LONG);
            // Marks the cached merchant unbound, which switches the dialog's middle row back to
            // bind.
            cardMerchantInfo.setIsBinded(false);
        } else {
            ViewUtils.showSquareToast(getString(R.string.activity_unbinding_merchant_fail), Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Clicks that arrive while the activity is closing are dropped.
        if (isFinishing()) {
            return;
        }
        if (v == rightLayout) {
            showMerchantDialog();
        } else if (v == leftLayout) {
            finish();
        } else if (v == merchantCall) {
            showCallsDialog();
        } else if (v == merchantLogoLayout) {
            if (cardMerchantInfo != null) {
                Bundle b = new Bundle();
                // The detail page gets the id from the extras, the per-class support flag and the
                // current bind state.
                b.putLong("intent_card_merchant_id", cardMerchantInfoID);
                b.putBoolean("intent_card_merchant_cika_support", isCiKaSupportedByOneClass);
                b.putBoolean("merchant_bind_state", cardMerchantInfo.isBind());
                JumpCenter.Jump2Activity(this, MerchantDetailActivity.class, -1, b);
            }
        } else if (v == followBtn) {
            collectMerchant();
        } else if (v == facilitiesLayout) {
            // no action for the facilities row
        } else if (v.equals(tabButton)) {
            // whichIsClick reports the tapped tab, and the pager animates to it. Tapping the card
            // tab also logs one of two analytics event names, depending on login.
            int index = tabButton.whichIsClick();
            mMerchantViewPager.setCurrentItem(index, true);

            if(index == 2){
                String log = "No_Membership_card_of_list";
                if(CardSessionManager.getSessionManager().isLogin()){
                    log = "Membership_card_of_list";
                }
                CardManager.logUmengEvent(log);
            }
        } else if (v == merchantAddress) {
            goToOtherMap();
        }
        // dialog上的布局
        else if (v == dlgTopView) {
            // Share needs the loaded merchant. Each channel gets its own title and description
            // from it, and Weibo takes a single string joining title and description with a
            // newline.
            if (cardMerchantInfo == null)
                return;
            dlg.dismiss();
            mShareHelper = new ShareHelper(this);
            mShareHelper.setWxFriendShareDec(cardMerchantInfo.getStrWeiXinTitle(), cardMerchantInfo.getStrWeiXinDesc());
            mShareHelper.setWxAllShareDec(cardMerchantInfo.getStrPYQTitle(), cardMerchantInfo.getStrPYQDesc());
            mShareHelper.setQQShareDec(cardMerchantInfo.getStrQQTitle(), cardMerchantInfo.getStrQQDesc());
            mShareHelper.setWeiboShareDec(cardMerchantInfo.getStrWeiboTitle() + "\n" + cardMerchantInfo.getStrWeiboDesc());
            mShareHelper.inviteMerchantOrClass(cardMerchantInfo.getStrQQUrl(), cardMerchantInfo.getStrWeiboUrl(),
                    cardMerchantInfo.getStrWeiXinUrl(), cardMerchantInfo.getStrPYQUrl());
        } else if (v == dlgMiddleView) {
            // The bind/unbind row needs a merchant id; logged-out users are sent to phone
            // confirmation, while logged-in users get a loading dialog that the bind or unbind
            // result handler closes.
            if (cardMerchantInfoID != -1) {
                dlg.dismiss();
                if (!CardSessionManager.getSessionManager().isLogin()) {
                    JumpCenter.Jump2Activity(this, PhoneConfirmActivity.class, -1, null);
                } else {
                    showLoadingDialog();
                    // isBind decides the direction: a bound merchant is unbound, otherwise a bind
                    // request is sent for the same id.
                    if (cardMerchantInfo.isBind()) {
                        unbindMerchant();
                    } else {
                        createBindGymRequestParam(cardMerchantInfoID);
                        CardDataManager.bindMerchant(cardMerchantInfoID, null, 0);
                    }
                }
            }
        } else if (v == dlgCancleView) {
            dlg.dismiss();
        }
    }

    /**
     * Called by StickySeparateNavLayout while scrolling; it is ignored until merchant data is
     * loaded, so the title never shows empty.
     */
    @Override
    public void showTitle(boolean isShow) {
        if (cardMerchantInfo == null) {
            return;
        }

        if (isShowTitle != isShow) {
            isShowTitle = isShow;
            tvTitle.setAlpha(isShowTitle ? 1 : 0);
        }
    }

    private Fragment getFragment(int index) {
        if (mMerchantViewPager == null || mMerchantViewPager.getAdapter() == null) {
            return null;
        }
        return getFragmentCache(index);
    }

    /**
     * Looks up a fragment by the tag FragmentPagerAdapter gives its pages, built from the pager's
     * view id and the position.
     */
    private Fragment getFragmentCache(int index) {
        return getSupportFragmentManager().findFragmentByTag("android:switcher" + R.id.id_stickynavlayout_viewpager + ":" + index);
    }

    private void goToOtherMap() {
        if (cardMerchantInfo == null) {
            return;
        }
        // Hands the coordinates, address and name to a helper dialog for opening a map app;
        // nothing happens before the merchant loads.
        CustomDialogHelper.goToOtherMap(cardMerchantInfo.getLocationCoordinate2D(), cardMerchantInfo.getLocation(),
                cardMerchantInfo.getName(), this);
    }

    private void showMerchantDialog() {
        // Show is called before the window is sized and given content, so the layout and gravity
        // are applied to the live dialog window.
        dlg = new AlertDialog.Builder(this, R.style.BkgAlphaBlackDialog).create();
        dlg.setCanceledOnTouchOutside(true);
        dlg.show();
        int screenWidth = SysUtils.WIDTH;
        // SysUtils.WIDTH is only used when positive; otherwise the window keeps its default width.
        if (screenWidth > 0) {
            dlg.getWindow().setLayout(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        Window window = dlg.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setContentView(R.layout.dialog_bottom_commen_view);
        dlgTopView = ViewUtils.find(window, R.id.ui_dialog_top);
        dlgMiddleView = ViewUtils.find(window, R.id.ui_dialog_middle);
        dlgCancleView = ViewUtils.find(window, R.id.ui_dialog_cancle);
        dlgTopView.setText(getString(R.string.merchant_activity_dialog_share));
        // The middle row reads unbind or bind from the cached bind state, and it is only visible
        // for merchants with isErpGym set.
        dlgMiddleView.setText(cardMerchantInfo != null && cardMerchantInfo.isBind() ? getString(R.string.activity_gym_card_manager_bottom_unbind) : getString(R.string.merchant_activity_dialog_binding));
        dlgCancleView.setText(getString(R.string.merchant_activity_dialog_cancel));
        if (cardMerchantInfo != null && cardMerchantInfo.isErpGym) {
            dlgMiddleView.setVisibility(View.VISIBLE);
        } else {
            dlgMiddleView.setVisibility(View.GONE);
        }

        dlgTopView.setOnClickListener(this);
        dlgMiddleView.setOnClickListener(this);
        dlgCancleView.setOnClickListener(this);
    }

    // ////////////dialog ////////////

    private void showCallsDialog(){
        // Builds a titled dialog with one tappable row per phone number, each row preceded by a 1
        // px gray divider.
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle(getString(R.string.merchant_choose_call_dialog_title));

        final LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        String phoneString = "";
        if(cardMerchantInfo != null)
            phoneString = cardMerchantInfo.getPhone();

        // An empty phone string shows nothing at all; the empty-list toast only appears when the
        // parsed array is null or has no entries.
        if(LangUtils.isNotEmpty(phoneString)){
            String[] phoneArrays = LangUtils.getPhone(phoneString);
            if(phoneArrays != null && phoneArrays.length > 0){
                int l = phoneArrays.length;
                for (int i = 0; i < l; i++){

                    // Blank entries are skipped, so if every entry is blank the dialog still
                    // opens, showing only its title.
                    if(phoneArrays[i].trim().length() == 0){
                        continue;
                    }

                    final TextView tv = new TextView(this);
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.height = ViewUtils.rp(45);
                    tv.setLayoutParams(params);
                    tv.setGravity(Gravity.CENTER);
                    tv.setText(phoneArrays[i]);
                    tv.setTextSize(18);
                    tv.setTextColor(getResources().getColor(R.color.text_color_gray_black));

                    View v = new View(this);
                    ViewGroup.LayoutParams paramsLine = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    paramsLine.height = 1;
                    v.setBackgroundColor(getResources().getColor(R.color.line_gray));
                    v.setLayoutParams(paramsLine);

                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // ACTION_DIAL fills the dialer with the tapped number rather than
                            // placing the call.
                            Intent mIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tv.getText().toString()));
                            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            MerchantActivity.this.startActivity(mIntent);
                        }
                    });

                    linearLayout.addView(v);
                    linearLayout.addView(tv);
                }
                builder.setView(linearLayout);
                builder.show();
            }
            else{
                Toast.makeText(this, getString(R.string.merchant_choose_call_dialog_empty), Toast.LENGTH_SHORT).show();
            }
        }
    }

    // /////// events ///////////
    private void showCancelFavorDlg(CardMerchantInfo cardMerchant) {
        // Only the confirm-labelled negative button acts, and it unfollows using the id of the
        // cached merchant field, not the parameter; the positive button just closes the dialog.
        CustomDialog.Builder b = new CustomDialog.Builder(this).setPositiveButton(R.string.order_cancel_cancelled,
                null).setNegativeButton(R.string.order_cancel_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                CardDataManager.uploadUnFollowMerchant(cardMerchantInfo.getId());
            }
        });
        CustomDialog d = b.create();
        d.setMessage(getString(R.string.cancel_favor_confirm));
        d.show();
    }

    private void setFollowState(boolean followState){
        // Followed shows a left icon on a gray style; not followed removes the icon and uses the
        // orange outline style.
        if(followBtn != null){
            if(followState){
                followBtn.setText(R.string.is_favored);
                Drawable drawable = getResources().getDrawable(R.drawable.icon_followed_drawable_left);
                // setCompoundDrawables draws nothing sized unless bounds are set, so the icon's
                // intrinsic minimum size is applied first.
                drawable.setBounds(0 , 0 , drawable.getMinimumWidth() , drawable.getMinimumHeight());
                followBtn.setCompoundDrawables(drawable , null , null , null);
                followBtn.setCompoundDrawablePadding(5);
                followBtn.setTextColor(getResources().getColor(R.color.dark_shadow));
                followBtn.setBackgroundResource(R.drawable.item_white_pressed_gray_bkg);
            }
            else{
                followBtn.setText(R.string.add_favor);
                followBtn.setCompoundDrawables(null, null, null, null);
                followBtn.setTextColor(getResources().getColorStateList(R.color.btn_orange_text));
                followBtn.setBackgroundResource(R.drawable.corners_white_stroke_orange);
            }
        }
    }

    public void setCikaSupport(boolean isCiKaSupportedByOneClass){
        this.isCiKaSupportedByOneClass = isCiKaSupportedByOneClass;
    }

    /**
     * Shows one 13×13 icon per facility whose isProvide is true, each with 10 left padding. The
     * row is hidden when the list is empty or when none are provided. For example, five facilities
     * with two provided give two icons.
     */
    private void updateFacilitiesLayout(List<CardMerchantInfo.CardFacility> facilitiesTypeArray){
        if(facilitiesLayout != null){

            // Old icons are cleared first so repeated refreshes do not stack duplicates.
            facilitiesLayout.removeAllViews();
            if(LangUtils.isEmpty(facilitiesTypeArray))
                facilitiesLayout.setVisibility(View.GONE);
            else{

                List<CardMerchantInfo.CardFacility> facilitiesProvided = new ArrayList<>();
                for(CardMerchantInfo.CardFacility cf : facilitiesTypeArray) {
                    if(cf.isProvide()){
                        facilitiesProvided.add(cf);
                    }
                }

                if(LangUtils.isEmpty(facilitiesProvided)){
                    facilitiesLayout.setVisibility(View.GONE);
                }
                else{
                    facilitiesLayout.setVisibility(View.VISIBLE);

                    for(int i = 0; i < facilitiesProvided.size(); i++){
                        LinearLayout itemLayout = new LinearLayout(this);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        );
                        itemLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                        itemLayout.setPadding(ViewUtils.rp(10), 0, 0, 0);

                        ImageView ivLogo = new ImageView(this);
                        ivLogo.setImageResource(MerchantFacilitiesActivity.getLogoResID(facilitiesProvided.get(i).getName()));

                        ivLogo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        itemLayout.addView(ivLogo , ViewUtils.rp(13) , ViewUtils.rp(13));

                        facilitiesLayout.addView(itemLayout , params);
                    }
                }
            }
        }
    }

    // /////// data fetch and upload /////////////
    private void fetchMerchantInfo() {
        // Ids of 0 or below, including the default -1, skip the request entirely.
        if (cardMerchantInfoID > 0) {
            // In offline session mode only a warning toast is shown, and no loading dialog or
            // request is made.
            if (CardSessionManager.getSessionManager().getSessionMode() == CardSessionManager.SessionMode.OffLine) {
                ViewUtils.showToast(getString(R.string.no_network_warn), Toast.LENGTH_SHORT);
            } else {
                showLoadingDialog();
                CardDataManager.fetchMerchantInfo(cardMerchantInfoID);
            }
        }
    }

    /**
     * Logged-in users follow directly or, when already following, confirm before unfollowing.
     * Other users are sent to phone confirmation. The follow button itself only changes when a
     * WebFollowMerchantEvent arrives.
     */
    private void collectMerchant() {
        if (cardMerchantInfo != null) {
            if (CardSessionManager.getSessionManager().getSessionStatus() == CardSessionManager.SessionStatus.Login) {
                if (!cardMerchantInfo.isIs_followed()) {
                    CardDataManager.uploadFollowMerchant(cardMerchantInfo.getId());
                } else {
                    showCancelFavorDlg(cardMerchantInfo);
                }
            } else {
                JumpCenter.Jump2Activity(this, PhoneConfirmActivity.class, -1, null);
            }
        }
    }

    private void unbindMerchant() {
        // The unbind call takes an array; this page only ever sends its own single id.
        long[] merchantIDs = new long[]{cardMerchantInfoID};
        CardDataManager.unBindMerchants(merchantIDs);
    }

    @Override
    protected void onResponseSuccess(UrlRequest request, BaseResult data) {
        super.onResponseSuccess(request, data);
    }

    @Override
    public void onResponseError(UrlRequest request, int statusCode, String message) {
        super.onResponseError(request, statusCode, message);
    }

    @Override
    protected void onNetError(UrlRequest request, int code) {
        super.onNetError(request, code);
    }

    /**
     * Page parameter holding a gym id and its bind state.
     */
    public static class GymDetailPageParam extends BasePageParam {
        public long gymId;
        public boolean isBinded;
    }

    private BindGymRequestParam createBindGymRequestParam(long gymId) {
        BindGymRequestParam requestParam = new BindGymRequestParam();
        requestParam.gymId = gymId;
        return requestParam;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Slides the tab indicator with the pager. The left margin is position × (WIDTH/3) plus the
     * scroll fraction of one tab width. For example, a 1080 px screen at position 1 halfway to the
     * next page gives 360 + 180 = 540.
     */
    private class MerchantPagerChangeListener implements ViewPager.OnPageChangeListener {
        int offset = SysUtils.WIDTH / 3;
        /**
         * Holds the same layout-params object that iniTabView widens, so each scroll only changes
         * leftMargin and then reapplies it.
         */
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) animationView.getLayoutParams();

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int start = position * offset;
            params.leftMargin = (int) (start + offset * positionOffset);
            animationView.setLayoutParams(params);
        }

        @Override
        public void onPageSelected(int position) {
            // Highlights the selected tab's text with the primary color.
            tabButton.setTextColorWithIndex(getResources().getColor(R.color.papaya_primary_color), position);

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * Serves the three fragments built in initViewpager by position.
     */
    private class MerchantAdapter extends FragmentPagerAdapter {

        private ArrayList<Fragment> _fragments;

        public MerchantAdapter(ArrayList<Fragment> fragments, FragmentManager fm) {
            super(fm);
            _fragments = fragments;
            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int position) {
            // getCount always reports TAB_NUMBER, so the list given here must hold at least that
            // many fragments.
            return _fragments == null ? null : _fragments.get(position);
        }

        @Override
        public int getCount() {
            return TAB_NUMBER;
        }
    }
}
