/*
 * Shows a gym's coaches and members in one list: position 0 is a single header row, and every
 * later position is a row of up to four members. setUnitList packs the flat member list into
 * four-slot MerchantMemberUnit rows held in mData, and setPersonalCoaches fills personalCoaches;
 * both refresh the list. getView binds the header, including per-section load-failure panels
 * driven by the two failure flags and the reload listener, or binds one member row.
 * updateCoachesLayout reads the shared headerHolder field, so it depends on getView having just
 * assigned it. Taps open a user page, the ranking, the coach list or a coach detail, and most of
 * them first check that a session is logged in.
 */
package com.dorbeza.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorbeza.activity.PhoneConfirmActivity;
import com.dorbeza.activity.RankingActivity;
import com.dorbeza.activity.UserHomePageActivity;
import com.dorbeza.activity.coach.CoachDetailActivity;
import com.dorbeza.activity.coach.CoachListsActivity;
import com.dorbeza.manager.CardManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.MerchantFans;
import com.dorbeza.model.PersonalCoach;
import com.dorbeza.utils.IOUtils;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.SysUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.view.RoundLazyImageView;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Row 0 is the header whatever the data, so adapter positions are one ahead of mData indexes, and
 * mData.get(position - 1) maps them back.
 */
public class MerchantMemberAdapter extends BaseAdapter{
    private Context mContext;

    /**
     * One entry per member row; each entry holds up to four fans, filled in order from slot 0.
     */
    private List<MerchantMemberUnit> mData;

    /**
     * View type of the header row at position 0; values must stay below getViewTypeCount().
     */
    private static final int MERCHANT_COACH_VIEW_TYPE = 0;

    private static final int MERCHANT_FANS_VIEW_TYPE = 1;

    /**
     * Passed to OnReloadBtnListener.onReload and set as the tag of the coach reload button, so the
     * listener can tell which section to fetch again.
     */
    public static final int INDEX_OF_FETCH_COACH_FAILED = 0;

    /**
     * Same role as INDEX_OF_FETCH_COACH_FAILED, for the member section.
     */
    public static final int INDEX_OF_FETCH_MEMBER_FAILED = 1;

    /**
     * When true, the header shows the coach failure panel instead of coach avatars; set only
     * through fetchCoachfailed.
     */
    private boolean isFailedFetchCoach = false;

    private boolean isFailedFetchMember = false;

    /**
     * -1 means no merchant has been set: the ranking jump is skipped and the coach detail falls
     * back to the coach's own gid.
     */
    private long mCardMerchantID = -1;

    // 教练群
    List<PersonalCoach> personalCoaches;

    /**
     * Holder of the header most recently bound in getView; updateCoachesLayout works on this field
     * rather than on a parameter.
     */
    ViewHeaderHolder headerHolder = null;

    /**
     * Holder of the member row most recently bound; only getView reads it, right after assigning
     * it.
     */
    ViewHolder holder = null;

    /**
     * The two lists are created before setUnitList runs, because setUnitList and the coach methods
     * write into them; the given coach list is copied, not kept.
     */
    public MerchantMemberAdapter(Context context, List<MerchantFans> merchantFans, List<PersonalCoach> pcoaches) {
        this.mContext = context;
        if(mData == null)
            mData = new ArrayList<MerchantMemberAdapter.MerchantMemberUnit>();
        if(personalCoaches == null)
            personalCoaches = new ArrayList<PersonalCoach>();

        if(pcoaches != null){
            personalCoaches.addAll(pcoaches);
        }

        this.setUnitList(merchantFans);
    }

    /**
     * Stays null until setOnReloadBtnListener is called; the reload buttons check for null and do
     * nothing without it.
     */
    private OnReloadBtnListener onReloadBtnListener;

    /**
     * Called with INDEX_OF_FETCH_COACH_FAILED or INDEX_OF_FETCH_MEMBER_FAILED when the matching
     * reload button is tapped.
     */
    public static interface OnReloadBtnListener {
        public void onReload(int adapterIndex);
    }

    /**
     * Clears the coaches whatever the flag is, so after calling this with false the coaches must
     * be supplied again through setPersonalCoaches.
     */
    public void fetchCoachfailed(boolean isFailed){
        isFailedFetchCoach = isFailed;
        personalCoaches.clear();
        notifyDataSetChanged();
    }

    /**
     * Clears every member row whatever the flag is; with the rows gone getCount drops to 1 and
     * only the header remains.
     */
    public void fetchMemberFailed(boolean isFailed){
        isFailedFetchMember = isFailed;
        mData.clear();
        notifyDataSetChanged();
    }

    public void setOnReloadBtnListener(OnReloadBtnListener onReloadBtnListener) {
        this.onReloadBtnListener = onReloadBtnListener;
    }

    /**
     * Two layouts are recycled separately: the header and the four-member row.
     */
    @Override
    public int getViewTypeCount() {

        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return MERCHANT_COACH_VIEW_TYPE; //当前是为教练群
        } else {
            return MERCHANT_FANS_VIEW_TYPE;
        }
    }

    @Override
    public int getCount() {
        // With no member rows the list still holds the header, so the count is 1; for example 3
        // rows give 4 positions.
        if(LangUtils.isEmpty(mData))
            return 1;
        else
            return mData.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // The header has no item and returns null; position 3 returns mData.get(2).
        return (LangUtils.isEmpty(mData) || position == 0) ? null : mData.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        if (type == MERCHANT_COACH_VIEW_TYPE) {
            View headerView = convertView;
            // First use of this header view: inflate it once and cache its child views in a holder
            // stored as the view's tag.
            if (headerView == null) {
                headerHolder = new ViewHeaderHolder();
                headerView = View.inflate(mContext, R.layout.adapter_merchant_coach_layout, null);
                headerHolder.coachLayout = (LinearLayout) ViewUtils.find(headerView, R.id.layout_gym_coach_container);
                headerHolder.headerLayout = (RelativeLayout) ViewUtils.find(headerView, R.id.layout_gym_coach);
                headerHolder.coachMore = (TextView) ViewUtils.find(headerView, R.id.tv_gym_coach_more);

                headerHolder.fansLayout = (RelativeLayout) ViewUtils.find(headerView, R.id.layout_gym_user);
                headerHolder.emptyMember = (TextView) ViewUtils.find(headerView, R.id.tv_no_member);
                headerHolder.emptyCoach = (TextView) ViewUtils.find(headerView, R.id.tv_no_coach);
                headerHolder.memberMore = (TextView) ViewUtils.find(headerView, R.id.tv_gym_user_more);

                headerHolder.coachFailedLayout = (LinearLayout) ViewUtils.find(headerView, R.id.load_coach_failed_layout);
                headerHolder.coachFailedBtn = (Button) ViewUtils.find(headerView, R.id.btn_coach_load_again);
                headerHolder.memberFailedLayout = (LinearLayout) ViewUtils.find(headerView, R.id.load_member_failed_layout);
                headerHolder.memberFailedBtn = (Button) ViewUtils.find(headerView, R.id.btn_member_load_again);

                headerHolder.arrowCoach = (ImageView) ViewUtils.find(headerView, R.id.iv_gym_coach_icon);
                headerHolder.arrowMember = (ImageView) ViewUtils.find(headerView, R.id.iv_gym_user_icon);

                headerView.setTag(headerHolder);
            } else {
                headerHolder = (ViewHeaderHolder) headerView.getTag();
            }

            // The member header is only clickable when member rows exist; the listener reads
            // mCardMerchantID when tapped, so an id set after binding is still used.
            headerHolder.fansLayout.setOnClickListener(LangUtils.isEmpty(mData) ? null : new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mCardMerchantID != -1) {
                        Bundle bundle = new Bundle();
                        bundle.putLong("fans_rank_merchant_id", mCardMerchantID);
                        JumpCenter.Jump2Activity((Activity)mContext, RankingActivity.class, -1, bundle);
                    }
                }
            });

            // Tags are set on every bind so each reload button carries its section index.
            headerHolder.memberFailedBtn.setTag(MerchantMemberAdapter.INDEX_OF_FETCH_MEMBER_FAILED);
            headerHolder.coachFailedBtn.setTag(MerchantMemberAdapter.INDEX_OF_FETCH_COACH_FAILED);
            // fetch user failed
            if (isFailedFetchMember) {
                headerHolder.emptyMember.setVisibility(View.GONE);
                headerHolder.memberFailedLayout.setVisibility(View.VISIBLE);
                headerHolder.memberMore.setVisibility(View.GONE);
                headerHolder.arrowMember.setVisibility(View.GONE);

                headerHolder.memberFailedBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (onReloadBtnListener != null) {
                            onReloadBtnListener.onReload(MerchantMemberAdapter.INDEX_OF_FETCH_MEMBER_FAILED);
                        }
                    }
                });
            } else {
                // This VISIBLE is overridden two lines below, where memberMore ends GONE when
                // mData is empty; the later call decides.
                headerHolder.memberMore.setVisibility(View.VISIBLE);
                headerHolder.memberFailedLayout.setVisibility(View.GONE);
                // Clearing the listener keeps a recycled header from reloading once the failure is
                // gone.
                headerHolder.memberFailedBtn.setOnClickListener(null);
                headerHolder.emptyMember.setVisibility(LangUtils.isEmpty(mData) ? View.VISIBLE : View.GONE);
                headerHolder.memberMore.setVisibility(LangUtils.isEmpty(mData) ? View.GONE : View.VISIBLE);
                headerHolder.arrowMember.setVisibility(LangUtils.isEmpty(mData) ? View.GONE : View.VISIBLE);
            }
            // fetch coach failed
            if (isFailedFetchCoach) {
                headerHolder.arrowCoach.setVisibility(View.GONE);
                headerHolder.coachFailedLayout.setVisibility(View.VISIBLE);
                headerHolder.coachFailedBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (onReloadBtnListener != null) {
                            onReloadBtnListener.onReload(MerchantMemberAdapter.INDEX_OF_FETCH_COACH_FAILED);
                        }
                    }
                });
            } else {
                headerHolder.coachFailedLayout.setVisibility(View.GONE);
                headerHolder.coachFailedBtn.setOnClickListener(null);
                // Runs after headerHolder has been assigned above, since updateCoachesLayout reads
                // that field.
                updateCoachesLayout();
            }

            return headerView;
        } else {
            View otherView = convertView;
            // Member rows use their own layout and a holder with four slots of layout, name, count
            // and avatar.
            if (otherView == null) {
                holder = new ViewHolder();
                otherView = View.inflate(mContext, R.layout.adapter_merchant_member, null);
                holder.member0Layout = (LinearLayout) ViewUtils.find(otherView, R.id.member_one);
                holder.member0Count = (TextView) ViewUtils.find(otherView, R.id.member_one_checkin_count);
                holder.member0Img = (RoundLazyImageView) ViewUtils.find(otherView, R.id.member_one_logo);
                holder.member0Name = (TextView) ViewUtils.find(otherView, R.id.member_one_name);
                holder.member1Layout = (LinearLayout) ViewUtils.find(otherView, R.id.member_two);
                holder.member1Count = (TextView) ViewUtils.find(otherView, R.id.member_two_checkin_count);
                holder.member1Img = (RoundLazyImageView) ViewUtils.find(otherView, R.id.member_two_logo);
                holder.member1Name = (TextView) ViewUtils.find(otherView, R.id.member_two_name);
                holder.member2Layout = (LinearLayout) ViewUtils.find(otherView, R.id.member_three);
                holder.member2Count = (TextView) ViewUtils.find(otherView, R.id.member_three_checkin_count);
                holder.member2Img = (RoundLazyImageView) ViewUtils.find(otherView, R.id.member_three_logo);
                holder.member2Name = (TextView) ViewUtils.find(otherView, R.id.member_three_name);
                holder.member3Layout = (LinearLayout) ViewUtils.find(otherView, R.id.member_four);
                holder.member3Count = (TextView) ViewUtils.find(otherView, R.id.member_four_checkin_count);
                holder.member3Img = (RoundLazyImageView) ViewUtils.find(otherView, R.id.member_four_logo);
                holder.member3Name = (TextView) ViewUtils.find(otherView, R.id.member_four_name);
                otherView.setTag(holder);
            } else {
                holder = (ViewHolder) otherView.getTag();
            }

            MerchantMemberUnit unit = null;
            // Maps the adapter position back to a row index, skipping the header; for example
            // position 1 reads mData.get(0).
            if(LangUtils.isNotEmpty(mData) && 0 <= position - 1 && position - 1 < mData.size()){
                unit = mData.get(position - 1);
            }

            // Every slot follows the same steps: show it, set name and check-in count, pick the
            // avatar, and attach a click listener; an empty slot is made INVISIBLE so the other
            // slots keep their places.
            if(unit.merchantFans0 != null){
                holder.member0Layout.setVisibility(View.VISIBLE);
                holder.member0Name.setText(unit.merchantFans0.getNickname());
                // The check-in count is put into a string resource used as a String.format
                // pattern.
                holder.member0Count.setText(String.format(ViewUtils.getString(R.string.merchant_member_checkin_count_formatter) , unit.merchantFans0.getCheckinCount()));
                // The loading drawable is set first as the default image so a recycled slot does
                // not keep the previous member's picture.
                holder.member0Img.setDefaultImageResId(R.drawable.ic_user_logo_loading_72_in_list);
                String member0Logo = unit.merchantFans0.getHeadimg();
                // A non-null URL is loaded, and an empty one also makes the default drawable the
                // fallback; a null URL sets the default drawable directly without loading.
                if(member0Logo != null){
                    if(member0Logo.equals(""))
                        holder.member0Img.setDefaultImageResId(R.drawable.ic_user_logo_default_72_in_list);
                    holder.member0Img.setImageUrl(member0Logo);
                }else{
                    holder.member0Img.setImageResource(R.drawable.ic_user_logo_default_72_in_list);
                }
                // The listener keeps the position, not the fan object, and looks the row up again
                // when tapped, so it reads whatever mData holds at that moment.
                holder.member0Layout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A session that is not logged in goes to phone confirmation instead of
                        // the user page.
                        if (!CardSessionManager.getSessionManager().isLogin()) {
                            JumpCenter.Jump2Activity((Activity)mContext, PhoneConfirmActivity.class, -1, null);
                            return;
                        }
                        // The range check is repeated at tap time because mData may have been
                        // rebuilt or cleared since the row was bound.
                        if(LangUtils.isNotEmpty(mData) && 0 <= position - 1 && position - 1 < mData.size()){

                            MerchantMemberUnit unit = mData.get(position - 1);
                            Bundle bundle = new Bundle();
                            bundle.putInt("current_user_id", unit.merchantFans0.getId());
                            JumpCenter.Jump2Activity((Activity) mContext, UserHomePageActivity.class, -1, bundle);
                        }
                    }
                });
            }else{
                // INVISIBLE rather than GONE keeps the width of the empty slot, and the listener
                // is removed so a recycled slot cannot open an old member.
                holder.member0Layout.setVisibility(View.INVISIBLE);
                holder.member0Layout.setOnClickListener(null);
            }

            // Slot 1 follows the same steps as slot 0, reading merchantFans1.
            if(unit.merchantFans1 != null){
                holder.member1Layout.setVisibility(View.VISIBLE);
                holder.member1Name.setText(unit.merchantFans1.getNickname());
                holder.member1Count.setText(String.format(ViewUtils.getString(R.string.merchant_member_checkin_count_formatter) , unit.merchantFans1.getCheckinCount()));
                holder.member1Img.setDefaultImageResId(R.drawable.ic_user_logo_loading_72_in_list);
                String member1Logo = unit.merchantFans1.getHeadimg();
                if(member1Logo != null){
                    if(member1Logo.equals(""))
                        holder.member1Img.setDefaultImageResId(R.drawable.ic_user_logo_default_72_in_list);
                    holder.member1Img.setImageUrl(member1Logo);
                }else{
                    holder.member1Img.setImageResource(R.drawable.ic_user_logo_default_72_in_list);
                }
                // Looks up the row by position when tapped and opens merchantFans1 of that row,
                // with the same login check as slot 0.
                holder.member1Layout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!CardSessionManager.getSessionManager().isLogin()) {
                            JumpCenter.Jump2Activity((Activity)mContext, PhoneConfirmActivity.class, -1, null);
                            return;
                        }
                        if(LangUtils.isNotEmpty(mData) && 0 <= position - 1 && position - 1 < mData.size()){

                            MerchantMemberUnit unit = mData.get(position - 1);
                            Bundle bundle = new Bundle();
                            bundle.putInt("current_user_id", unit.merchantFans1.getId());
                            JumpCenter.Jump2Activity((Activity) mContext, UserHomePageActivity.class, -1, bundle);
                        }
                    }
                });
            }else{
                holder.member1Layout.setVisibility(View.INVISIBLE);
                holder.member1Layout.setOnClickListener(null);
            }


            // Slot 2 follows the same steps, reading merchantFans2.
            if(unit.merchantFans2 != null){
                holder.member2Layout.setVisibility(View.VISIBLE);
                holder.member2Name.setText(unit.merchantFans2.getNickname());
                holder.member2Count.setText(String.format(ViewUtils.getString(R.string.merchant_member_checkin_count_formatter), unit.merchantFans2.getCheckinCount()));
                holder.member2Img.setDefaultImageResId(R.drawable.ic_user_logo_loading_72_in_list);
                String member2Logo = unit.merchantFans2.getHeadimg();
                if(member2Logo != null){
                    if(member2Logo.equals(""))
                        holder.member2Img.setDefaultImageResId(R.drawable.ic_user_logo_default_72_in_list);
                    holder.member2Img.setImageUrl(member2Logo);
                }else{
                    holder.member2Img.setImageResource(R.drawable.ic_user_logo_default_72_in_list);
                }
                // Looks up the row by position when tapped and opens merchantFans2 of that row.
                holder.member2Layout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!CardSessionManager.getSessionManager().isLogin()) {
                            JumpCenter.Jump2Activity((Activity)mContext, PhoneConfirmActivity.class, -1, null);
                            return;
                        }
                        if(LangUtils.isNotEmpty(mData) && 0 <= position - 1 && position - 1 < mData.size()){

                            MerchantMemberUnit unit = mData.get(position - 1);
                            Bundle bundle = new Bundle();
                            bundle.putInt("current_user_id", unit.merchantFans2.getId());
                            JumpCenter.Jump2Activity((Activity) mContext, UserHomePageActivity.class, -1, bundle);
                        }
                    }
                });
            }else{
                holder.member2Layout.setVisibility(View.INVISIBLE);
                holder.member2Layout.setOnClickListener(null);
            }

            // Slot 3 follows the same steps, reading merchantFans3.
            if(unit.merchantFans3 != null){
                holder.member3Layout.setVisibility(View.VISIBLE);
                holder.member3Name.setText(unit.merchantFans3.getNickname());
                holder.member3Count.setText(String.format(ViewUtils.getString(R.string.merchant_member_checkin_count_formatter) , unit.merchantFans3.getCheckinCount()));
                holder.member3Img.setDefaultImageResId(R.drawable.ic_user_logo_loading_72_in_list);
                String member3Logo = unit.merchantFans3.getHeadimg();
                if(member3Logo != null){
                    if(member3Logo.equals(""))
                        holder.member3Img.setDefaultImageResId(R.drawable.ic_user_logo_default_72_in_list);
                    holder.member3Img.setImageUrl(member3Logo);
                }else{
                    holder.member3Img.setImageResource(R.drawable.ic_user_logo_default_72_in_list);
                }
                // Looks up the row by position when tapped and opens merchantFans3 of that row.
                holder.member3Layout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!CardSessionManager.getSessionManager().isLogin()) {
                            JumpCenter.Jump2Activity((Activity)mContext, PhoneConfirmActivity.class, -1, null);
                            return;
                        }
                        if(LangUtils.isNotEmpty(mData) && 0 <= position - 1 && position - 1 < mData.size()){

                            MerchantMemberUnit unit = mData.get(position - 1);
                            Bundle bundle = new Bundle();
                            bundle.putInt("current_user_id", unit.merchantFans3.getId());
                            JumpCenter.Jump2Activity((Activity) mContext, UserHomePageActivity.class, -1, bundle);
                        }
                    }
                });
            }else{
                holder.member3Layout.setVisibility(View.INVISIBLE);
                holder.member3Layout.setOnClickListener(null);
            }

            return otherView;
        }
    }

    /**
     * Replaces the coach list with a copy of the given one, or empties it on null, then rebinds
     * the header.
     */
    public void setPersonalCoaches(List<PersonalCoach> pcoaches){
        personalCoaches.clear();
        if(pcoaches != null){
            personalCoaches.addAll(pcoaches);
        }

        notifyDataSetChanged();
    }

    /**
     * Packs fans into rows of four in list order; for example 10 fans give (10 + 3) / 4 = 3 rows,
     * holding fans 0-3, 4-7 and 8-9, with slots 2 and 3 of the last row left null.
     */
    public void setUnitList(List<MerchantFans> ml){
        if(mData == null)
            mData = new ArrayList<MerchantMemberAdapter.MerchantMemberUnit>();
        mData.clear();

        // With a null or empty list mData stays empty and only the header shows.
        if(LangUtils.isNotEmpty(ml)){
            int fansCount = ml.size();
            int unitSize = (ml.size() + 3) / 4;
            for(int i = 0; i < unitSize; ++i){
                MerchantMemberUnit mmu = new MerchantMemberUnit();
                int baseIndex = i * 4;
                // Slot 0 is always filled because baseIndex is below fansCount for every i under
                // unitSize.
                mmu.merchantFans0 = ml.get(baseIndex);
                if(baseIndex + 1 < fansCount)
                    mmu.merchantFans1 = ml.get(baseIndex + 1);
                if(baseIndex + 2 < fansCount)
                    mmu.merchantFans2 = ml.get(baseIndex + 2);
                if(baseIndex + 3 < fansCount)
                    mmu.merchantFans3 = ml.get(baseIndex + 3);
                mData.add(mmu);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Null slots mean no member and are shown as invisible placeholders in getView.
     */
    private class MerchantMemberUnit{
        public MerchantFans merchantFans0;
        public MerchantFans merchantFans1;
        public MerchantFans merchantFans2;
        public MerchantFans merchantFans3;
    }

    /**
     * Sets the id that the ranking jump, the coach list extras and the coach detail fallback all
     * read when tapped.
     */
    public void setCardMerchantID(long merchantID) {
        mCardMerchantID = merchantID;
    }

    /**
     * Cached children of the header layout, covering the coach section, the member section and
     * both failure panels.
     */
    private class ViewHeaderHolder {
        public LinearLayout coachLayout;
        public RelativeLayout headerLayout;
        public TextView coachMore;
        public RelativeLayout fansLayout;
        public TextView emptyMember;
        public TextView emptyCoach;
        public TextView memberMore;
        public LinearLayout coachFailedLayout;
        public Button coachFailedBtn;
        public LinearLayout memberFailedLayout;
        public Button memberFailedBtn;
        public ImageView arrowCoach;
        public ImageView arrowMember;
    }

    /**
     * Cached children of one member row, four slots of layout, check-in count, avatar and name.
     */
    private class ViewHolder {
        public LinearLayout member0Layout;
        public TextView member0Count;
        public RoundLazyImageView member0Img;
        public TextView member0Name;

        public LinearLayout member1Layout;
        public TextView member1Count;
        public RoundLazyImageView member1Img;
        public TextView member1Name;

        public LinearLayout member2Layout;
        public TextView member2Count;
        public RoundLazyImageView member2Img;
        public TextView member2Name;

        public LinearLayout member3Layout;
        public TextView member3Count;
        public RoundLazyImageView member3Img;
        public TextView member3Name;
    }

    /**
     * Rebuilds the coach avatars in headerHolder from personalCoaches; it must run after getView
     * has set headerHolder to the header being bound.
     */
    private void updateCoachesLayout() {
        if (headerHolder.coachLayout != null) {
            // Old avatars are removed first, because a recycled header would otherwise keep adding
            // rows of them.
            headerHolder.coachLayout.removeAllViews();
        }
        // With no coaches the header is not clickable and shows the empty text in place of the
        // more label and arrow.
        if (LangUtils.isEmpty(personalCoaches)) {
            headerHolder.headerLayout.setOnClickListener(null);
            headerHolder.emptyCoach.setVisibility(View.VISIBLE);
            headerHolder.coachMore.setVisibility(View.GONE);
            headerHolder.arrowCoach.setVisibility(View.GONE);
        } else {
            headerHolder.arrowCoach.setVisibility(View.VISIBLE);
            headerHolder.emptyCoach.setVisibility(View.GONE);
            // When tapped, the current coach list is serialized into the bundle along with the
            // merchant id, so the list screen gets the coaches held at that time; an event named
            // Venue_coach is logged after the jump.
            headerHolder.headerLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!CardSessionManager.getSessionManager().isLogin()) {
                        JumpCenter.Jump2Activity((Activity)mContext, PhoneConfirmActivity.class, -1, null);
                        return;
                    }
                    Bundle bundle = new Bundle();
                    bundle.putByteArray("coach_list_data", IOUtils.serialize(personalCoaches));
                    bundle.putLong("single_card_merchant_id", mCardMerchantID);
                    JumpCenter.Jump2Activity((Activity)mContext, CoachListsActivity.class, -1, bundle);
                    CardManager.logUmengEvent("Venue_coach");
                }
            });
            boolean beyondLimit = false;
            // Counts how many avatars fit across the screen with integer division; for example if
            // WIDTH is 1080, rp(15) returns 45 and the avatar width is 160, limit is (1080 - 90) /
            // 160 = 6.
            int limit = (SysUtils.WIDTH - ViewUtils.rp(15) * 2) / mContext.getResources().getDimensionPixelSize(R.dimen.coach_avator_w);
            // More coaches than fit makes the label show the full coach count; with limit 6 and 8
            // coaches, 6 avatars are drawn and the label carries 8.
            if (personalCoaches.size() > limit) {
                beyondLimit = true;
            }
            if (beyondLimit) {
                headerHolder.coachMore.setVisibility(View.VISIBLE);
                headerHolder.coachMore.setText(mContext.getString(R.string.personal_coach_title_all, personalCoaches.size()));
            } else {
                headerHolder.coachMore.setVisibility(View.GONE);
            }

            // Draws at most limit avatars, in list order, and stops at once if the container is
            // missing.
            for (int i = 0; i < Math.min(personalCoaches.size(), limit) && headerHolder.coachLayout != null; ++i) {
                headerHolder.coachLayout.addView(generateCoachItemView(personalCoaches.get(i)));
            }
        }
    }

    /**
     * Inflates a new avatar view for each coach each time the header is bound; these views are not
     * recycled.
     */
    private View generateCoachItemView(final PersonalCoach personalCoach) {
        View convertView = View.inflate(mContext, R.layout.personal_coach_avatar_item, null);
        RoundLazyImageView ivAvator = (RoundLazyImageView) convertView.findViewById(R.id.iv_personal_coach_avatar);
        String imgUrl = personalCoach.getAvatar();
        // Same avatar rule as the member slots: empty URL loads with the default drawable as
        // fallback, null sets the default drawable directly.
        if(imgUrl != null){
            if(imgUrl.equals(""))
                ivAvator.setDefaultImageResId(R.drawable.ic_user_logo_default_72_in_list);
            ivAvator.setImageUrl(imgUrl);
        }else{
            ivAvator.setImageResource(R.drawable.ic_user_logo_default_72_in_list);
        }
        TextView tvName = (TextView) convertView.findViewById(R.id.tv_personal_coach_name);
        tvName.setText(personalCoach.getName());
        // Opens the coach detail with no login check, unlike the member slots and the coach
        // header.
        convertView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putLong("coach_id", personalCoach.getId());
                // Uses the adapter's merchant id when one is set, otherwise the gym id carried by
                // the coach.
                bundle.putLong("msg_gym_id", mCardMerchantID != -1 ? mCardMerchantID : personalCoach.getGid());
                JumpCenter.Jump2Activity((Activity) mContext, CoachDetailActivity.class, -1, bundle);
            }
        });
        return convertView;
    }

}
