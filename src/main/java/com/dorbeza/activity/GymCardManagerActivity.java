/*
 * Shows the signed-in user's bound merchant cards in a list, lets the user reorder them, edit them
 * in bulk, unbind them, bind new ones and change the card background image. Data flows one way: a
 * request goes through CardDataManager, the reply arrives as an EventBus event on the main thread,
 * and updateUI reloads the card list from CardSessionManager into the adapter. The activity and
 * its inner adapter share isInEditMode, mBindingCards and mSelectedCards, so a change to any of
 * them needs a notifyDataSetChanged call before the rows reflect it. The background-change dialog
 * and the photo picker send their clicks to the activity's onClick, which tells the views apart by
 * identity.
 */
package com.dorbeza.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.dorbeza.activity.gym.MerchantActivity;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.base.inject.From;
import com.dorbeza.eventbus.CardImgChangeEvent;
import com.dorbeza.eventbus.UserInfoUpdatedEvent;
import com.dorbeza.eventbus.WebMerchantCardsEvent;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.CardUser;
import com.dorbeza.model.MerchantCard;
import com.dorbeza.model.WebRaiseUpMerchant;
import com.dorbeza.model.WebUnBindMerchant;
import com.dorbeza.utils.IOUtils;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.SysUtils;
import com.dorbeza.utils.UploadPicFileUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.utils.photopicker.PhotoPickerIntent;
import com.dorbeza.view.CustomProgressDialog;
import com.dorbeza.view.LazyImageView;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GymCardManagerActivity extends BaseActivity {

    /**
     * Upper limit on bound cards; it drives the remaining-count tip and hides the add row once the
     * list reaches it.
     */
    private static final int MAX_BINDING_CARDS_COUNT = 5;

    /**
     * 是否是从绑定页面过来
     */
    private boolean isFromBinding = true;
    /**
     * 绑定是否成功
     */
    private boolean isBindingSuccess = true;
    /**
     * 绑定信息
     */
    private String bindingMsg;
    private RelativeLayout layoutEditBottom;
    private TextView tvEditAll;
    private TextView tvEditUnbind;
    private TextView tvCountTip;
    private ListView listView;
    /**
     * Replaced with the session's local list on every updateUI, so it may become null when the
     * session holds no cards; the adapter keeps its own copy.
     */
    private List<MerchantCard> mBindingCards = new ArrayList<>();
    /**
     * Read by the adapter's getView to choose between checkbox rows and reorder/update-info rows,
     * and to hide the add row.
     */
    private boolean isInEditMode = false;
    /**
     * Cards ticked in edit mode, matched by merchant ID rather than by object identity;
     * toggleEditMode empties it on every switch.
     */
    private List<MerchantCard> mSelectedCards = new ArrayList<>();
    @From(R.id.gym_card_manager_bkg_img)
    private LazyImageView bkgImg;
    @From(R.id.right_text)
    private TextView rightText;
    @From(R.id.left_img)
    private ImageView skinChangeImg;
    @From(R.id.left_btn)
    private ImageView backBtn;
    /**
     * Built in initUI before updateUI runs, because updateUI calls setList on it.
     */
    private GymCardManagerAdapter mAdapter;

    /**
     * Refreshed from the session by updateBkgImg; when it is null the activity finishes.
     */
    private CardUser mCardUser;

    /**
     * Order matters: initUI creates the views and adapter that updateUI fills, and initData must
     * read the intent extras before the binding toast below is chosen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gym_card_manager);
        initUI();
        initData();
        updateUI();

        // With no extras at all, the field defaults leave isFromBinding and isBindingSuccess true,
        // so the success toast is shown; an empty message falls back to the success or fail string
        // resource.
        if (isFromBinding) {
            if (LangUtils.isEmpty(bindingMsg)) {
                if (isBindingSuccess) {
                    bindingMsg = getString(R.string.activity_binding_merchant_success);
                } else {
                    bindingMsg = getString(R.string.activity_binding_merchant_fail);
                }
            }
            ViewUtils.showSquareToast(bindingMsg, Toast.LENGTH_LONG);
        }

        // The cached list is shown first; the network refresh only runs when logged in, and its
        // event later calls updateUI again.
        if (CardSessionManager.getSessionManager().isLogin()) {
            fetchMerchantCards();
        }
        LogUtils.d("v3030 GymCardManagerActivity onCreate()");
    }

    /**
     * Copies the launch extras into the binding-result fields; when the bundle is absent those
     * fields keep their defaults.
     */
    private void initData() {
        Bundle b = getIntent().getExtras();
        if (b != null) {
            isFromBinding = b.getBoolean("is_from_binding", true);
            // When extras exist, a missing success flag counts as failure, unlike the field's own
            // default of true.
            isBindingSuccess = b.getBoolean("try_binding_merchant_success", false);
            bindingMsg = b.getString("try_binding_merchant_msg");

            // Opens the bind screen on top of this one at once; onNewIntent does not check this
            // flag.
            if (b.getBoolean("need_jump_to_gym_bind__auto")) {
                JumpCenter.Jump2Activity(this, BindingMerchantActivity.class, -1, null);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        LogUtils.d("v3030 GymCardManagerActivity onStart()");
    }

    /**
     * Runs when the activity is reused for a new intent, so the same binding-result toast and
     * refresh that onCreate does are repeated here with the new extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        LogUtils.d("v3030 GymCardManagerActivity onNewIntent()");

        // A null intent leaves the previous binding fields in place, so the last toast decision is
        // reused.
        if (intent != null) {
            isFromBinding = intent.getBooleanExtra("is_from_binding", true);
            isBindingSuccess = intent.getBooleanExtra("try_binding_merchant_success",  false);
            bindingMsg = intent.getStringExtra("try_binding_merchant_msg");
        }

        if (isFromBinding) {
            if (LangUtils.isEmpty(bindingMsg)) {
                if (isBindingSuccess) {
                    bindingMsg = getString(R.string.activity_binding_merchant_success);
                } else {
                    bindingMsg = getString(R.string.activity_binding_merchant_fail);
                }
            }
            LogUtils.d("v3030 GymCardManagerActivity onNewIntent() bindingMsg=%s", bindingMsg);
            ViewUtils.showSquareToast(bindingMsg, Toast.LENGTH_LONG);
        }

        // Refreshes only when logged in; otherwise the list stays as last drawn.
        if (CardSessionManager.getSessionManager().isLogin()) {
            fetchMerchantCards();
        }
    }

    /**
     * Entering edit mode needs at least one bound card; leaving it is always allowed. Returns true
     * whatever the branch.
     */
    protected boolean onRightClick(View v) {
        if (!isInEditMode) {
            if (LangUtils.isEmpty(mBindingCards)) {
                ViewUtils.showToast("当前还没有可编辑的内容", Toast.LENGTH_SHORT);
            } else {
                toggleEditMode();
            }
        } else {
            toggleEditMode();
        }
        return true;
    }

    private void initUI() {
        layoutEditBottom = (RelativeLayout) findViewById(R.id.layout_gym_card_manager_bottom);
        tvEditAll = (TextView) findViewById(R.id.tv_gym_card_bottom_all);
        tvEditAll.setOnClickListener(this);
        tvEditUnbind = (TextView) findViewById(R.id.tv_gym_card_bottom_unbind);
        tvEditUnbind.setOnClickListener(this);
        rightText.setOnClickListener(this);
        skinChangeImg.setOnClickListener(this);
        rightText.setText(getString(R.string.activity_gym_card_manager_right_btn));
        backBtn.setOnClickListener(this);

        tvCountTip = (TextView) findViewById(R.id.tv_gym_card_manager_count_tip);

        listView = (ListView) findViewById(R.id.lv_gym_card_manager);
        mAdapter = new GymCardManagerAdapter(this);
        listView.setAdapter(mAdapter);
        // Taps on card rows open that merchant's page with today's date; taps on the add row
        // return before this point.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MerchantCard mc = mAdapter.getItem(position);
                // getItem gives null for the trailing add row, and a negative merchant ID is
                // treated as unusable, so neither starts a jump.
                if (mc == null || mc.getMerchantID() < 0) {
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putSerializable("card_merchant_select_date", new Date());
                bundle.putSerializable("single_card_merchant_id", mc.getMerchantID());
                JumpCenter.Jump2Activity(GymCardManagerActivity.this, MerchantActivity.class, -1,
                        bundle);
            }
        });

        // Darkens the background image with a translucent black filter.
        bkgImg.setColorFilter(getResources().getColor(R.color.alpha_20_percent_black));
        updateBkgImg();

        // The guide shows on every launch until the stored preference is exactly the string
        // "true".
        if (!"true".equals(IOUtils.getPreferenceValue("has_show_change_merchant_skin"))) {
            showGuideSwitchMerchantCardDlg();
        }
    }

    /**
     * Loads the card image URL if the user has one; otherwise it uses the bundled drawable.
     */
    private void updateBkgImg() {
        mCardUser = CardSessionManager.getSessionManager().getCardUser();
        if (mCardUser == null) {
            // With no session user there is nothing to manage, so the screen closes.
            finish();
        } else {
            if (LangUtils.isNotEmpty(mCardUser.getCardImg())){
                bkgImg.setImageUrl(mCardUser.getCardImg());
            }else {
                // The default drawable is set before an empty URL is passed, so the view falls
                // back to it.
                bkgImg.setDefaultImageResId(R.drawable.index_merchant_card_bg);
                bkgImg.setImageUrl("");
            }

        }
    }

    /**
     * Recomputes the quota tip and pushes the session's card list into the adapter; it is the
     * shared end point of every server round trip.
     */
    private void updateUI() {
        mBindingCards = CardSessionManager.getSessionManager().getLocalMerchantCards();

        int leftCount;
        // Example: a null list gives 5 left; 3 cards give 5 - 3 = 2 left.
        if (mBindingCards == null) {
            leftCount = MAX_BINDING_CARDS_COUNT;
        } else {
            leftCount = MAX_BINDING_CARDS_COUNT - mBindingCards.size();
        }

        // Clamps to 0..5, so a list longer than the limit, such as 7 cards giving -2, shows as
        // none left.
        if (leftCount > MAX_BINDING_CARDS_COUNT) {
            leftCount = MAX_BINDING_CARDS_COUNT;
        } else if (leftCount < 0 ) {
            leftCount = 0;
        }

        // With 2 left the tip is filled with 5 - 2 = 3 used and 2 left; at 0 a separate fixed
        // message is used.
        if (leftCount == 0) {
            tvCountTip.setText(getString(R.string.activity_gym_card_manager_left_0));
        } else {
            tvCountTip.setText(getString(R.string.activity_gym_card_manager_count_tip, (MAX_BINDING_CARDS_COUNT - leftCount), leftCount));
        }

        // The adapter copies the entries, so later changes to mBindingCards do not reach the rows
        // without another setList.
        mAdapter.setList(mBindingCards);
    }

    /**
     * The loading dialog stays up until onWebMerchantCardsEventMainThread dismisses it.
     */
    private void fetchMerchantCards() {
        showLoadingDialog();
        CardDataManager.fetchMerchantCards();
    }

    /**
     * Delivered on the main thread, so it can touch views; it closes the loading dialog and
     * redraws from the session cache.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWebMerchantCardsEventMainThread(WebMerchantCardsEvent event) {
        LogUtils.d("v3030 GymCardManangerActivity onWebMerchantCardsEventMainThread");
        dismissLoadingDialog();
        updateUI();
    }

    /**
     * Every switch clears the selection and resets the select-all label, so selections never carry
     * over between edit sessions.
     */
    private void toggleEditMode() {
        isInEditMode = !isInEditMode;
        // The null check guards the clear call; the list is created at construction.
        if (mSelectedCards != null) {
            mSelectedCards.clear();
        }
        setAllChooseState(false);
        if (isInEditMode) {
            mAdapter.notifyDataSetChanged();
            tvCountTip.setVisibility(View.GONE);
            layoutEditBottom.setVisibility(View.VISIBLE);
            rightText.setText(getString(R.string.activity_gym_card_manager_right_btn_cancel));
        } else {
            mAdapter.notifyDataSetChanged();
            tvCountTip.setVisibility(View.VISIBLE);
            layoutEditBottom.setVisibility(View.GONE);
            rightText.setText(getString(R.string.activity_gym_card_manager_right_btn));
        }
    }

    /**
     * Shows one row per card plus one trailing add row, using two view types so recycled views are
     * never reused for the wrong layout.
     */
    private class GymCardManagerAdapter extends BaseAdapter {

        private Context mContext;
        /**
         * Stays null until setList receives a non-empty list; every method below handles that
         * case.
         */
        private List<MerchantCard> mLists;
        private final static int VIEW_TYPE_NORMAL = 0;
        private final static int VIEW_TYPE_ADD = 1;
        /**
         * The three listeners are made once and shared by all rows; each reads the row's position
         * from the tag set in getView.
         */
        private View.OnClickListener mOnUpdateInfoBtnClickListener;
        private View.OnClickListener mOnRaiseUpBtnClickListener;
        private View.OnClickListener mOnSelectBtnClickListener;

        /**
         * The click handlers below use positions stored as view tags under
         * R.attr.merchant_postion, so getView must set that tag before binding each listener.
         */
        public GymCardManagerAdapter(Context context) {
            super();
            mContext = context;
            mOnUpdateInfoBtnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the binding reason screen for this merchant's ID; a null card, as for
                    // an out-of-range position, does nothing.
                    int merchantPosition = (Integer) v.getTag(R.attr.merchant_postion);
                    MerchantCard mc = getItem(merchantPosition);
                    if (mc == null)
                        return;

                    LogUtils.d("v3030 updateInfo card = %s, gid=%s", mc.getTitle(), mc.getMerchantID());

                    Bundle bundle = new Bundle();
                    bundle.putLong("try_binding_merchant_id", mc.getMerchantID());

                    JumpCenter.Jump2Activity(GymCardManagerActivity.this, BindingReasonActivity.class, -1, bundle);
                }
            };

            mOnRaiseUpBtnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int merchantPosition = (Integer) v.getTag(R.attr.merchant_postion);
                    // Position 0 is already the top card, so raising it would be a no-op and is
                    // skipped before any request.
                    if (merchantPosition == 0) {
                        return;
                    }

                    MerchantCard mc = getItem(merchantPosition);
                    if (mc == null) {
                        return;
                    }

                    LogUtils.d("v3030 up card = %s", getItem(merchantPosition).getTitle());
                    raiseUpMerchant(mc.getMerchantID());
                }
            };

            // Toggles the tapped card: if a card with the same merchant ID is selected it is
            // removed, otherwise it is added.
            mOnSelectBtnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int merchantPosition = (Integer) v.getTag(R.attr.merchant_postion);
                    LogUtils.d("v3030 selected card = %s", getItem(merchantPosition).getTitle());
                    MerchantCard merchantCard = getItem(merchantPosition);
                    if (merchantCard != null) {
                        boolean bHasSelected = false;
                        // Removing inside the for-each is followed at once by break, so the
                        // iterator is not advanced after the change.
                        if (LangUtils.isNotEmpty(mSelectedCards)) {
                            for (MerchantCard mc : mSelectedCards) {
                                if (mc.getMerchantID() == merchantCard.getMerchantID()) {
                                    bHasSelected = true;
                                    mSelectedCards.remove(mc);
                                    break;
                                }
                            }
                        }

                        if (!bHasSelected) {
                            mSelectedCards.add(merchantCard);
                        }
                        // Example: 3 bound and 3 selected flips the label to clear-all;
                        // deselecting one flips it back.
                        setAllChooseState(mSelectedCards.size() == mBindingCards.size());
                        notifyDataSetChanged();
                    }
                }
            };
        }

        /**
         * Always one more than the card count; with no cards the single row is the add row.
         */
        @Override
        public int getCount() {
            if (LangUtils.isEmpty(mLists) || mLists == null) {
                return 1;
            } else {
                return mLists.size() + 1;
            }
        }

        /**
         * Returns null for the add row and for any position outside the card list, so callers must
         * null-check.
         */
        @Override
        public MerchantCard getItem(int i) {
            if (i >= 0 && i < getCount() && mLists != null && i < mLists.size()) {
                return mLists.get(i);
            }
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Refills this adapter's own list from newLists instead of keeping the caller's reference;
         * an empty or null newLists just leaves it cleared.
         */
        public void setList(List<MerchantCard> newLists) {
            // Clears first so that a shorter new list does not leave stale cards behind.
            if (!LangUtils.isEmpty(mLists)) {
                mLists.clear();
            }
            if (!LangUtils.isEmpty(newLists)) {
                if (mLists == null) {
                    mLists = new ArrayList<>();
                }
                mLists.addAll(newLists);
            }
            notifyDataSetChanged();
        }

        /**
         * The add row is position 0 when there are no cards, or the position equal to the card
         * count otherwise; every other position is a card.
         */
        @Override
        public int getItemViewType(int position) {
            if ((position == 0 && LangUtils.isEmpty(mLists)) ||
                    (LangUtils.isNotEmpty(mLists) && position == mLists.size())) {
                return VIEW_TYPE_ADD;
            }
            return VIEW_TYPE_NORMAL;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Recycles views by type; getItemViewType and getViewTypeCount make sure convertView has
         * the matching holder class in its tag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            if (type == VIEW_TYPE_ADD) {
                ViewHolderAdd holderAdd;
                if (convertView == null) {
                    holderAdd = new ViewHolderAdd();
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.item_gym_card_manager_add, null);
                    holderAdd.layoutAdd = (RelativeLayout) convertView.findViewById(R.id.layout_gym_card_manager_add_logo);
                    convertView.setTag(holderAdd);
                } else {
                    holderAdd = (ViewHolderAdd) convertView.getTag();
                }

                // The add entry is hidden in edit mode and once the list holds the maximum of 5
                // cards, so no new binding can be started then.
                if (isInEditMode || (LangUtils.isNotEmpty(mLists) && mLists.size() >= MAX_BINDING_CARDS_COUNT)) {
                    holderAdd.layoutAdd.setVisibility(View.GONE);
                } else {
                    holderAdd.layoutAdd.setVisibility(View.VISIBLE);
                    holderAdd.layoutAdd.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            JumpCenter.Jump2Activity(GymCardManagerActivity.this, BindingMerchantActivity.class, -1, null);
                        }
                    });
                }
            } else {
                ViewHolderNormal holder;
                if (convertView == null) {
                    holder = new ViewHolderNormal();
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.item_gym_card_manager_normal, null);
                    holder.tvMerchantName = (TextView) convertView.findViewById(R.id.tv_gym_card_manager_name);
                    holder.tvTip = (TextView) convertView.findViewById(R.id.tv_gym_card_manager_tip);
                    holder.tvRaiseUp = (TextView) convertView.findViewById(R.id.tv_gym_card_manager_raise_up);
                    holder.tvUpdateInfo = (TextView) convertView.findViewById(R.id.tv_gym_card_manager_update_info);
                    holder.ivSelected = (ImageView) convertView.findViewById(R.id.iv_gym_card_manager_selected);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolderNormal) convertView.getTag();
                }

                // Guards the lookup for positions past the card list, leaving such a recycled view
                // as it was.
                if (LangUtils.isNotEmpty(mLists) && mLists.size() > position) {
                    MerchantCard merchant = mLists.get(position);
                    holder.tvMerchantName.setText(merchant.getTitle());

                    // The first card gets the "already top" label in muted colours; the others get
                    // the active raise-up button.
                    if (position == 0) {
                        holder.tvRaiseUp.setText(R.string.activity_gym_card_manager_up_btn_already);
                        holder.tvRaiseUp.setTextColor(mContext.getResources().getColor(R.color.dark_shadow));
                        holder.tvRaiseUp.setBackgroundResource(R.color.transparency);
                    } else {
                        holder.tvRaiseUp.setText(R.string.activity_gym_card_manager_up_btn);
                        holder.tvRaiseUp.setTextColor(mContext.getResources().getColorStateList(R.color.btn_orange_text));
                        holder.tvRaiseUp.setBackgroundResource(R.drawable.corners_white_stroke_orange);
                    }

                    // A positive day count is shown as days left; zero or less shows the location
                    // instead.
                    if (merchant.getDaysLeft() > 0) {
                        holder.tvTip.setText(getResources().getString(R.string.activity_gym_card_manager_left_days, merchant.getDaysLeft()));
                    } else {
                        holder.tvTip.setText(merchant.getLocation());
                    }

                    // In edit mode only the checkbox is shown; it starts as unchosen and switches
                    // to chosen if this card's merchant ID is in the selection.
                    if (isInEditMode) {
                        holder.tvRaiseUp.setVisibility(View.GONE);
                        holder.tvUpdateInfo.setVisibility(View.GONE);

                        holder.ivSelected.setVisibility(View.VISIBLE);
                        holder.ivSelected.setTag(R.attr.merchant_postion, position);
                        holder.ivSelected.setOnClickListener(mOnSelectBtnClickListener);
                        holder.ivSelected.setImageResource(R.drawable.gym_card_manager_unchoose);

                        // Recycled views keep their old image, so the unchosen image is set above
                        // before this check.
                        if (LangUtils.isNotEmpty(mSelectedCards)) {
                            for (MerchantCard mc : mSelectedCards) {
                                if (mc.getMerchantID() == merchant.getMerchantID()) {
                                    holder.ivSelected.setImageResource(R.drawable.gym_card_manager_choose);
                                    break;
                                }
                            }
                        }

                    } else {
                        holder.ivSelected.setVisibility(View.GONE);

                        holder.tvRaiseUp.setVisibility(View.VISIBLE);
                        holder.tvRaiseUp.setTag(R.attr.merchant_postion, position);
                        holder.tvRaiseUp.setOnClickListener(mOnRaiseUpBtnClickListener);

                        // INVISIBLE rather than GONE keeps the row layout the same for cards where
                        // update-info is hidden.
                        holder.tvUpdateInfo.setVisibility(merchant.isErpMerchant() ? View.INVISIBLE : View.VISIBLE);
                        holder.tvUpdateInfo.setTag(R.attr.merchant_postion, position);
                        holder.tvUpdateInfo.setOnClickListener(mOnUpdateInfoBtnClickListener);
                    }
                }
            }
            return convertView;
        }

        /**
         * Caches the card row's child views so recycled rows skip findViewById.
         */
        private class ViewHolderNormal {
            private TextView tvMerchantName;
            private TextView tvTip;
            private TextView tvRaiseUp;
            private TextView tvUpdateInfo;
            private ImageView ivSelected;
        }

        private class ViewHolderAdd {
            private RelativeLayout layoutAdd;
        }
    }

    /**
     * Shows the loading dialog; the server reply comes back as a WebRaiseUpMerchant event.
     */
    public void raiseUpMerchant(long merchantID) {
        showLoadingDialog();
        CardDataManager.raiseUpMerchant(merchantID);
    }

    /**
     * After a raise-up the full list is fetched again, and that fetch dismisses the loading dialog
     * when it lands.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWebRaiseUpMerchantMainThread(WebRaiseUpMerchant event) {
        LogUtils.d("v3030 GymCardManangerActivity onWebRaiseUpMerchantMainThread");
        fetchMerchantCards();
    }


    /**
     * Sends every selected merchant ID in one request; the reply comes back as a WebUnBindMerchant
     * event.
     */
    private void unbindMerchant() {
        if (LangUtils.isNotEmpty(mSelectedCards)) {
            LogUtils.d("v3030 unbindMerchant() mSelectedCards.size()= %s", mSelectedCards.size());
            // Example: two selected cards with IDs 11 and 42 give the array [11, 42] in selection
            // order.
            long[] merchangIDs = new long[mSelectedCards.size()];
            for (int i = 0; i < mSelectedCards.size(); i ++) {
                merchangIDs[i] = mSelectedCards.get(i).getMerchantID();
            }
            CardDataManager.unBindMerchants(merchangIDs);
        } else {
            ViewUtils.showToast("请先选择解绑对象", Toast.LENGTH_LONG);
        }
    }

    /**
     * Refetches after an unbind, which redraws the list and quota tip.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWebUnBindMerchantMainThread(WebUnBindMerchant event) {
        LogUtils.d("v3030 GymCardManangerActivity onWebUnBindMerchantMainThread");
        fetchMerchantCards();
    }

    /**
     * Passes a user-info change on as a card image change event.
     */
    @Subscribe (threadMode = ThreadMode.MAIN)
	public void onUserInfoUpdatedEventMainThread(final UserInfoUpdatedEvent event) {
		EventBus.getDefault().post(new CardImgChangeEvent(true));
    }


    /**
     * true shows the clear-all text, false the select-all text.
     */
    private  void setAllChooseState(boolean isSelectAll){
        tvEditAll.setText(getString(isSelectAll ? R.string.activity_gym_card_manager_bottom_clear_all : R.string.activity_gym_card_manager_bottom_all));
    }

    /**
     * Handles clicks from the bottom edit bar, the title bar and the background dialog; the last
     * check runs after the chain, so a view can reach both it and one branch above.
     */
    @Override
    public void onClick(View v) {
        // Acts only in edit mode with cards present; otherwise the tap is ignored.
        if (v.equals(tvEditUnbind)) {
            if (isInEditMode && LangUtils.isNotEmpty(mBindingCards)) {
                if (LangUtils.isEmpty(mSelectedCards)) {
                    ViewUtils.showToast("请先勾选解绑对象", Toast.LENGTH_LONG);
                } else {
                    // The unbind must read mSelectedCards before toggleEditMode, because leaving
                    // edit mode clears the selection.
                    unbindMerchant();
                    toggleEditMode();
                }
                mAdapter.notifyDataSetChanged();
            }
        } else if (v.equals(tvEditAll)) {
            // Select-all is a toggle: with 3 cards and 3 selected it clears the selection; with 2
            // selected it replaces it with all 3 cards.
            if (isInEditMode && LangUtils.isNotEmpty(mBindingCards)) {
                // Selecting all copies mBindingCards itself, so the selection holds the same
                // objects as the current list.
                if (LangUtils.isNotEmpty(mSelectedCards) && mSelectedCards.size() >= mBindingCards.size()) {
                    mSelectedCards.clear();
                } else {
                    mSelectedCards.clear();
                    mSelectedCards.addAll(mBindingCards);
                }
                setAllChooseState(mSelectedCards.size() == mBindingCards.size());
                mAdapter.notifyDataSetChanged();


            }
        }else if ( v == rightText ){
            if (!isInEditMode) {
                if (LangUtils.isEmpty(mBindingCards)) {
                    ViewUtils.showToast("当前还没有可编辑的内容", Toast.LENGTH_SHORT);
                } else {
                    toggleEditMode();
                }
            } else {
                toggleEditMode();
            }
        }else if (v == skinChangeImg){
            showChangeSkinDialog();
        }else if (v == backBtn){
            onBackPressed();
        }else if (v == userDefine){
            PhotoPickerIntent intent = new PhotoPickerIntent(this);
            intent.setPhotoMaxCount(1);
            intent.setShowCamera(false);
            intent.setCropImageAfterPick(false);
            startActivityForResult(intent, REQUEST_CODE_PHOTO_PICK);
            dlg.dismiss();
        }else if (v == restore){
            UrlRequest r = new UrlRequest("client/update_user_info");
            r.addPostParam("cardimg", "default");
            r.setDelegate(new UrlRequest.RequestDelegate() {
                @Override
                public void requestFinished(UrlRequest request) {
                    JSONObject data = request.getJsonData();
                    if (data != null){
                        final String cardImg = WebUtils.getJsonString(data, "cardimg");
                        // A non-empty returned image is left alone here; the failure callback does
                        // nothing.
                        if (LangUtils.isEmpty(cardImg)){
                            ViewUtils.runInHandlerThread(new Runnable() {
                                @Override
                                public void run() {
                                    bkgImg.setImageResource(R.drawable.index_merchant_card_bg);
                                    CardSessionManager.getSessionManager().updateUserInfo();
                                }
                            });
                        }
                    }
                }

                @Override
                public void requestFailed(UrlRequest request, int code, String msg) {

                }
            });
            r.start();
            dlg.dismiss();
        }else if (v == cancel){
            dlg.dismiss();
        }
        // Routes the base class's title-bar right button and text to onRightClick.
        if (v == mRightBtn || v == mRightText){
            onRightClick(v);
        }
    }
    /**
     * Set by showChangeSkinDialog and read by onClick to tell the dialog's buttons apart and to
     * dismiss the dialog.
     */
    TextView userDefine, restore, cancel;
    AlertDialog dlg;
    /**
     * Builds a bottom sheet with custom image, restore and cancel options, all sent to this
     * activity's onClick.
     */
    private void showChangeSkinDialog(){
        dlg = new AlertDialog.Builder(this, R.style.BkgAlphaBlackDialog).create();
        // The dialog is shown before its window content is replaced, so the custom layout set
        // below is not overwritten when the dialog builds its own layout.
        dlg.show();
        dlg.setCanceledOnTouchOutside(true);
        // A non-positive stored width leaves the window at its default size.
        int screenWidth = SysUtils.WIDTH;
        if (screenWidth > 0){
            dlg.getWindow().setLayout(screenWidth, LayoutParams.WRAP_CONTENT);
        }
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_change_merchant_bkg);
        window.setGravity(Gravity.BOTTOM);

        userDefine = (TextView) window.findViewById(R.id.ui_share);
        restore = (TextView) window.findViewById(R.id.ui_delete);
        cancel = (TextView) window.findViewById(R.id.ui_cancel);
        userDefine.setOnClickListener(this);
        restore.setOnClickListener(this);
        cancel.setOnClickListener(this);
    }

    /**
     * Matches the result from the photo picker started in onClick.
     */
    public static final int REQUEST_CODE_PHOTO_PICK = 7777;
    @Override
    protected void onActivityResult(int requestCode, int resultCode , Intent data) {
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_PHOTO_PICK){
            if (data != null){
                ArrayList<String>  selectedPhotoes = data.getStringArrayListExtra("SELECTED_PHOTOS");
                if (!LangUtils.isEmpty(selectedPhotoes)){
                    uploadBkgImg(selectedPhotoes.get(0));
                }
            }
        }
    }

    /**
     * Checks that the picked file exists, then uploads it as "cardimg" to the user-info URL,
     * reporting progress in the loading dialog and applying the returned image.
     */
    private void uploadBkgImg(String localPath) {
        if ( LangUtils.isEmpty(localPath) || !new File(localPath).exists()){
            ViewUtils.showToast(getString(R.string.upload_logo_failed_0), Toast.LENGTH_LONG);
        }else {
            final UrlRequest r = new UrlRequest("client/update_user_info");
            // The callbacks below are invoked by UploadPicFileUtils and post their view work to
            // the main thread.
            UploadPicFileUtils.getInstance().uploadMerchantCardImg(new File(localPath), "cardimg", r.getUrl(), null, new UploadPicFileUtils.OnUploadProcessListener() {

                // Per-upload state: the total byte size from initUpload, and this upload's own
                // loading dialog, set once initUpload's posted task runs.
                int totalSize = 0;
                int preProcess = -1;
                CustomProgressDialog dlg;

                @Override
                public void initUpload(int fileSize) {
                    totalSize = fileSize;
                    ViewUtils.post(new Runnable() {

                        @Override
                        public void run() {
                            showLoadingDialog();
                            dlg = getLoadingDialog();
                        }
                    });
                }

                @Override
                public void onUploadProcess(int uploadSize) {
                    // Example: 512 of 2048 bytes gives 25. With a total of 0 the float division
                    // gives infinity or NaN, which the int cast turns into Integer.MAX_VALUE or 0.
                    final int process = (int) ((float) uploadSize / totalSize * 100);
                    ViewUtils.runInHandlerThread(new Runnable() {
                        @Override
                        public void run() {
                            if (dlg != null){
                                dlg.setMessage(String.valueOf(process) + "%");
                            }
                        }
                    });
                }

                @Override
                public void onUploadDone(final int responseCode, final String content) {

                    // a response code of 1 marks a successful upload
                    if (responseCode != 1 || LangUtils.isEmpty(content)) {
                        ViewUtils.runInHandlerThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissLoadingDialog();
                            }
                        });
                        ViewUtils.showToast(getString(R.string.upload_logo_failed_1), Toast.LENGTH_LONG);
                    } else{
                        // On success the reply body is parsed as JSON; only code 0 with a
                        // non-empty data.cardimg changes the background and refreshes the session
                        // user.
                        ViewUtils.post(new Runnable() {

                            @Override
                            public void run() {
                                dismissLoadingDialog();
                                JSONObject j = WebUtils.parseJsonObject(content);
                                if (j == null) {
                                    return;
                                }

                                // A missing code reads as -1, so it is treated as not successful.
                                int code = WebUtils.getJsonInt(j, "code", -1);
                                if (code == 0) {
                                    JSONObject data = WebUtils.getJsonObject(j, "data");
                                    if (data != null) {
                                        String cardImg = WebUtils.getJsonString(data, "cardimg");
                                        if (LangUtils.isEmpty(cardImg)){
                                            return;
                                        }

                                        if (LangUtils.isNotEmpty(cardImg)) {
                                            bkgImg.setImageUrl(cardImg);
                                        }else {
                                            bkgImg.setDefaultImageResId(R.drawable.index_merchant_card_bg);
                                            bkgImg.setImageUrl("");
                                        }
                                        CardSessionManager.getSessionManager().updateUserInfo();
                                    }
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Full-screen, top-aligned overlay that teaches the skin-change feature.
     */
    public void showGuideSwitchMerchantCardDlg(){
        final AlertDialog dlg = new AlertDialog.Builder(this, R.style.BkgAlphaBlackDialog).create();
        dlg.show();
        dlg.setCanceledOnTouchOutside(true);
        int screenWidth = SysUtils.WIDTH;
        Window window = dlg.getWindow();
        View contentView = LayoutInflater.from(this).inflate(R.layout.guide_merchant_card_skin_change_layout,null);
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a tap on the content records that the guide was seen; dismissing by
                // touching outside saves nothing, so the guide comes back next time.
                IOUtils.savePreferenceValue("has_show_change_merchant_skin", "true");
                dlg.dismiss();
            }
        });
        window.setContentView(contentView);
        int screenHeight = SysUtils.HEIGHT;
        // The full-screen size is applied only when both stored dimensions are positive.
        if (screenHeight > 0 && screenWidth > 0){
            dlg.getWindow().setLayout(screenWidth, screenHeight);
        }
        window.setGravity(Gravity.TOP);
    }
}
