/*
 * Shows a check-in ranking list in two modes, switched by setFromMerchant. In the default mode, an
 * extra header at position 0 shows the current month, the signed-in user's avatar and the rank
 * passed to setUserRank, and every data row moves down by one. In merchant mode there is no
 * header, rows show check-in counts without calories, and each other user gets a follow button
 * that uploads the follow and redraws on success. Each data set is copied and sorted in RankData's
 * natural order, and the user id read at construction decides which row hides its follow button.
 */
package com.dorbeza.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorbeza.activity.PhoneConfirmActivity;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.CardUser;
import com.dorbeza.model.RankData;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.view.RoundLazyImageView;
import com.dorbeza.xx.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class RankingAdapter extends BaseAdapter {

	private Context mContext;

	/**
	 * The adapter owns this list and starts it empty, so the null checks below never take their
	 * null branch.
	 */
	private List<RankData> mData = new ArrayList<RankData>();

	/**
	 * The rank shown in the header row. It stays 0 until setUserRank is called.
	 */
	private int mUserRank;

	/**
	 * setFromMerchant does not notify the view, so a mode change only shows on the next refresh,
	 * and it also changes the count and the view types.
	 */
	private boolean isFromMerchant = false;

	private static final int FIRST_TYPE = 0;
	private static final int OTHER_TYPE = 1;
	private static final int VIEW_TYPE_COUNT = 2;

	private static final int TOP_DIFF_COLOR_NUM = 3;

	/**
	 * Stays -1 when no user was signed in when the adapter was built.
	 */
	private int userID = -1;

	public RankingAdapter(Context mContext, List<RankData> mData) {

		this.mContext = mContext;
		if (mData != null) {
			this.mData.addAll(mData);
			// Sorting needs RankData to be comparable. The list is re-sorted on every setData
			// call.
			Collections.sort(this.mData);
		}
		CardUser c = CardSessionManager.getSessionManager().getCardUser();
		if (c != null) {
			userID = c.getUserID();
		}
	}

	public void setData(List<RankData> data) {
		mData.clear();
		if (data != null) {
			mData.addAll(data);
			Collections.sort(mData);
		}
		notifyDataSetChanged();
	}

	public void setUserRank(int rank) {
		mUserRank = rank;
		notifyDataSetChanged();
	}

	public void setFromMerchant(boolean isFromMerchant) {
		this.isFromMerchant = isFromMerchant;
	}

	@Override
	public int getCount() {
		if (mData == null) {

			return isFromMerchant ? 0 : 1;
		} else {
			// The default mode adds one row for the header, so 5 entries give 6 rows there and 5
			// rows in merchant mode.
			return isFromMerchant ? mData.size() : mData.size() + 1;
		}
	}

	@Override
	public int getViewTypeCount() {
		return isFromMerchant ? 1 : VIEW_TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {

		return (!isFromMerchant && position == 0) ? FIRST_TYPE : OTHER_TYPE;
	}

	@Override
	public RankData getItem(int position) {
		RankData data = null;
		if (mData != null) {

			// Merchant positions map straight to entries. In the default mode, position 0 is the
			// header and returns null, and position n returns entry n-1.
			if (isFromMerchant) {

				data = mData.get(position);
			} else {
				if (position != 0)
					data = mData.get(position - 1);
			}

		}
		return data;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		if (type == FIRST_TYPE) {

			FirstHolder holder = null;
			if (convertView == null) {
				holder = new FirstHolder();
				convertView = View.inflate(mContext, R.layout.adapter_ranking_top_view, null);
				holder.topIcon = (ImageView) ViewUtils.find(convertView, R.id.ranking_top_icon);
				holder.monthTv = (TextView) ViewUtils.find(convertView, R.id.ranking_top_month_tv);
				holder.rankOwnTv = (TextView) ViewUtils.find(convertView, R.id.ranking_care_rank_tv);
				holder.ownImg = (RoundLazyImageView) ViewUtils.find(convertView, R.id.ranking_care_top_1_logo_img);
				convertView.setTag(holder);
			} else {
				holder = (FirstHolder) convertView.getTag();
			}
			// The pattern comes from a string resource and is applied to the current date on every
			// bind.
			SimpleDateFormat sdf = new SimpleDateFormat(mContext.getString(R.string.ranking_month));
			holder.monthTv.setText(sdf.format(new Date()));

			// 设置默认图片
			holder.ownImg.setDefaultImageResId(R.drawable.ic_user_logo_loading_72_in_list);
			CardUser cardUser = CardSessionManager.getSessionManager().getCardUser();
			// With no signed-in user, the header keeps the loading placeholder and its rank text
			// is left unchanged.
			if (cardUser == null) {
				return convertView;
			}
			// 设置logo图片
			String img = cardUser.getLogoUrl();
			if (img != null) {

				// 头像
				if (img.equals("")) {
					holder.ownImg.setDefaultImageResId(R.drawable.ic_user_logo_default_72_in_list);
				}

				holder.ownImg.setImageKey(img);

			} else {
				holder.ownImg.setImageResource(R.drawable.ic_user_logo_default_72_in_list);
			}
			holder.rankOwnTv.setText(String.format(mContext.getString(R.string.rankiing_rank_unit), mUserRank));
		} else if (type == OTHER_TYPE) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = View.inflate(mContext, R.layout.adapter_ranking, null);
				holder = new ViewHolder();
				holder.rankTv = (TextView) ViewUtils.find(convertView, R.id.adapter_ranking_rank_tv);
				holder.userImg = (RoundLazyImageView) ViewUtils.find(convertView, R.id.adapter_ranking_logo_img);
				holder.userName = (TextView) ViewUtils.find(convertView, R.id.ranking_user_name);
				holder.userSign = (TextView) ViewUtils.find(convertView, R.id.ranking_user_sign);
				holder.userCaroli = (TextView) ViewUtils.find(convertView, R.id.ranking_user_caroli);
				holder.followBtn = (TextView) ViewUtils.find(convertView, R.id.fans_btn_follow);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// 设置默认图片
			holder.userImg.setDefaultImageResId(R.drawable.ic_user_logo_loading_72_in_list);
			// Uses the same offset as getItem: in the default mode, position 1 binds the first
			// entry.
			final RankData rank = mData.get(isFromMerchant ? position : position - 1);
			int pos = rank.getRank_num();
			// 名次
			holder.rankTv.setText(String.valueOf(pos));
			// Ranks 1 to 3 get white text on a cup background. Higher ranks get gray text on a
			// transparent background.
			holder.rankTv.setTextColor(mContext.getResources().getColor(pos < 4 ? R.color.white : R.color.line_gray));
			if (pos == 1) {
				holder.rankTv.setBackgroundResource(R.drawable.cup_of_1st);
				holder.rankTv.setGravity(Gravity.CENTER);
			} else if (pos == 2) {
				holder.rankTv.setBackgroundResource(R.drawable.cup_of_2ed);
				holder.rankTv.setGravity(Gravity.CENTER);
			} else if (pos == 3) {
				holder.rankTv.setBackgroundResource(R.drawable.cup_of_3rd);
				holder.rankTv.setGravity(Gravity.CENTER);
			} else {
				holder.rankTv.setBackgroundResource(R.color.transparency);
			}

			// Both modes format the check-in count. Merchant mode uses the check-in-times string,
			// and the default mode uses the sign-time string.
			String signCount = null;
			if (isFromMerchant) {
				signCount = String.format(mContext.getString(R.string.ranking_checkin_times), rank.getCheckin());
			} else {
				signCount = String.format(mContext.getString(R.string.ranking_sign_time), rank.getCheckin());
			}
			String caroliTotal = String.format(mContext.getString(R.string.ranking_caroli_total), rank.getCalories());
			if (rank.getSmall() != null) {

				// 头像
				if (rank.getSmall().equals("")) {
					holder.userImg.setDefaultImageResId(R.drawable.ic_user_logo_default_72_in_list);
				}

				holder.userImg.setImageKey(rank.getSmall());

			} else {
				holder.userImg.setImageResource(R.drawable.ic_user_logo_default_72_in_list);
			}

			holder.userName.setText(rank.getNickname());
			holder.userSign.setText(signCount);
			if (!isFromMerchant) {
				holder.userCaroli.setText(caroliTotal);
			}

			if (isFromMerchant) {

				// 自己不显示关注
				if (rank.getId() == userID) {

					holder.followBtn.setVisibility(View.GONE);
				} else {
					holder.followBtn.setVisibility(View.VISIBLE);
				}

				// 关注状态刷新
				setFollowState(holder.followBtn, rank.isFollowed());

				// 添加关注事件
				if (!rank.isFollowed()) {

					holder.followBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Casts the context to Activity, so merchant mode needs the adapter to
							// be built with an Activity.
							if (!CardSessionManager.getSessionManager().isLogin()) {
								JumpCenter.Jump2Activity((Activity) mContext, PhoneConfirmActivity.class, -1, null);
								return;
							}

							// Checks again at click time, because the entry may have been marked
							// followed since the row was bound.
							if (!rank.isFollowed()) {
								followUpload(rank.getId(), position);
							}

						}
					});
				} else {
					holder.followBtn.setOnClickListener(null);
				}

			} else {
				holder.followBtn.setVisibility(View.GONE);

				holder.followBtn.setOnClickListener(null);
			}

		}
		return convertView;
	}

	/**
	 * The followed style sizes the icon to its minimum width and height and adds 5 pixels of
	 * padding. The unfollowed style clears the icon, so a recycled button does not keep it.
	 */
	private void setFollowState(TextView followBtn, boolean followState) {
		if (followBtn != null) {
			if (followState) {
				followBtn.setText(R.string.is_favored);
				Drawable drawable = mContext.getResources().getDrawable(R.drawable.icon_followed_drawable_left);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				followBtn.setCompoundDrawables(drawable, null, null, null);
				followBtn.setCompoundDrawablePadding(5);
				followBtn.setTextColor(mContext.getResources().getColor(R.color.dark_shadow));
				followBtn.setBackgroundResource(R.drawable.item_white_pressed_gray_bkg);

			} else {
				followBtn.setText(R.string.add_favor);
				followBtn.setCompoundDrawables(null, null, null, null);
				followBtn.setTextColor(mContext.getResources().getColorStateList(R.color.btn_orange_text));
				followBtn.setBackgroundResource(R.drawable.corners_white_stroke_orange);
			}
		}
	}

	/**
	 * Captures the entry before the upload, so the callback changes that object. A failed upload
	 * leaves the entry and the button as they were.
	 */
	private void followUpload(int fansID, final int position) {
		final RankData item = mData.get(position);
		CardDataManager.uploadFollowState(fansID, new CardDataManager.DataResultListener() {
			@Override
			public void onFinish(boolean ret, Object... params) {

				if (ret) {

					// On success, the flag change and redraw are posted through
					// ViewUtils.runInHandlerThread rather than done in the callback. The redraw
					// then shows the followed style and drops the listener.
					ViewUtils.runInHandlerThread(new Runnable() {
						@Override
						public void run() {
							item.setFollowed(true);
							notifyDataSetChanged();
						}
					});
				}
			}
		});
	}

	/**
	 * Holds the views of a ranking row. followBtn is only shown in merchant mode.
	 */
	class ViewHolder {
		TextView rankTv;
		RoundLazyImageView userImg;
		TextView userName;
		TextView userSign;
		TextView userCaroli;

		TextView followBtn;
	}

	/**
	 * Holds the views of the default-mode header row.
	 */
	class FirstHolder {
		ImageView topIcon;
		TextView monthTv;
		RoundLazyImageView ownImg;
		TextView rankOwnTv;
	}

}
