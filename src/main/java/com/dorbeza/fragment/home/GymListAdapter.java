/*
 * Renders gym rows with a logo, name, follow button, rating, fan count, distance and a list of
 * support-card features. getView inflates each row once and caches its child views in a ViewHolder
 * stored as the row's tag. On every bind it resets the follow-button state and sets each field for
 * the current gym, since rows are recycled between gyms. Follow taps go to the
 * GymListAdapterCallback set through setGymListAdapterCallback, and without one a tap does
 * nothing. Features start collapsed to the first two cards, with expand and retract controls that
 * rebuild the feature rows in place.
 */
package com.dorbeza.fragment.home;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dorbeza.base.adapter.XSimpleAdapter;
import com.dorbeza.model.beans.GymSupportCard;
import com.dorbeza.model.beans.XGym;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.view.RoundCachedImageView;
import com.dorbeza.xx.R;

import java.util.List;

public class GymListAdapter extends XSimpleAdapter<XGym> {
	
	/**
	 * Fixed spacings computed once when the class loads: PADDING_RIGHT is the right margin of each
	 * feature row, and the two tag values pad the tag label horizontally and vertically.
	 */
	private static final int PADDING_RIGHT = ViewUtils.rp(15);
	private static final int TAG_LEFT_PADDING = ViewUtils.rp(3);
	private static final int TAG_TOP_PADDING = ViewUtils.rp(1);  //tag的上下padding
	private GymListAdapterCallback mCallback;

	/**
	 * Caches a row's child views so findViewById runs only when that row is first inflated.
	 */
	private static class ViewHolder {

		public RoundCachedImageView imgGymLogo;
		public TextView tvGymName; 
		public TextView tvCare;
		public ProgressBar progressBar;
		public RatingBar rbScore; 
		public TextView tvCareNum;
		
		public View vDistanceDivideLine;
		public View ivLocationLogo;
		public TextView tvDistance;
		
		public TextView tvNotSupportXXCard;
		public TextView tvLocation;
		
		public LinearLayout llFeatureContainer;
		public LinearLayout llFeatureContent;
		public LinearLayout llExtend;
		public LinearLayout llRetract;
	
	}

	public GymListAdapter(Context context, List<XGym> merchants) {
		super(context, merchants);
	}

	/**
	 * Receives a follow tap together with the gym's current isCared value, so the implementer
	 * decides whether to follow or unfollow. The button text changes only after isCared is updated
	 * and the row is bound again.
	 */
	public interface GymListAdapterCallback {
		/**
		 * 关注健身房事件
		 * @param merchant
		 * @param cared
		 */
		public void careGym(XGym merchant, boolean cared);
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder = null;

		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.adapter_gym_list_item, null);
			mViewHolder = new ViewHolder();
			
			mViewHolder.imgGymLogo = (RoundCachedImageView) convertView.findViewById(R.id.img_small_logo);
			mViewHolder.tvGymName = (TextView) convertView.findViewById(R.id.tv_name);
			mViewHolder.tvCare = (TextView) convertView.findViewById(R.id.tv_care);
			mViewHolder.rbScore = (RatingBar) convertView.findViewById(R.id.rb_score);
			mViewHolder.tvCareNum = (TextView) convertView.findViewById(R.id.tv_care_num);

			
			mViewHolder.vDistanceDivideLine = convertView.findViewById(R.id.view_vertical_line);
			
			mViewHolder.ivLocationLogo = convertView.findViewById(R.id.iv_location_logo);
			mViewHolder.tvDistance = (TextView) convertView.findViewById(R.id.tv_distance);
			mViewHolder.tvNotSupportXXCard = (TextView) convertView.findViewById(R.id.iv_not_support_by_xx);
			mViewHolder.tvLocation = (TextView) convertView.findViewById(R.id.tv_location);
			
			mViewHolder.llFeatureContainer = (LinearLayout) convertView.findViewById(R.id.ll_gym_feature_container);
			mViewHolder.llFeatureContent = (LinearLayout) convertView.findViewById(R.id.ll_gym_features);
			mViewHolder.llExtend = (LinearLayout) convertView.findViewById(R.id.ll_extend);
			mViewHolder.llRetract = (LinearLayout) convertView.findViewById(R.id.ll_retract);
			mViewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.gym_care_progressbar);
			
			convertView.setTag(mViewHolder);
		}else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}

		// A recycled row may still show the spinner from a follow tap on another gym, so the
		// button and spinner are reset before every bind.
		mViewHolder.tvCare.setVisibility(View.VISIBLE);
		mViewHolder.progressBar.setVisibility(View.GONE);

		setData(mViewHolder, getItem(position));

		return convertView;
	}

	
	@Override
	public void setData(List<XGym> homeMerchants){
		// Only swaps the backing list reference and does not call notifyDataSetChanged, so the
		// caller must do that for the rows to update.
		mDatas = homeMerchants;
	}
	
	/**
	 * 设置（健身房）数据
	 * 
	 * @param mViewHolder mViewHolder
	 * @param merchant 健身房对象
	 */
	private void setData(final ViewHolder mViewHolder, final XGym merchant) {
		// A null gym leaves the row's previous content in place. A non-null bind sets every field,
		// always hides the location and the not-supported mark, and replaces the follow listener
		// so a recycled row acts on the gym it now shows.
		if (merchant != null) {
			// logo
			mViewHolder.imgGymLogo.setDefaultImageResId(R.drawable.default_pic_album);
			mViewHolder.imgGymLogo.setImageUrl(merchant.logoUrl);

			// 健身房名字
			mViewHolder.tvGymName.setText(merchant.name);

			// 是否关注
			if (merchant.isCared) {
				mViewHolder.tvCare.setText(R.string.is_favored);
				mViewHolder.tvCare.setTextColor(mContext.getResources().getColor(R.color.dark_shadow));
				mViewHolder.tvCare.setBackgroundResource(R.color.transparency);
			}else {
				mViewHolder.tvCare.setText(R.string.add_favor);
				mViewHolder.tvCare.setTextColor(mContext.getResources().getColorStateList(R.color.btn_orange_text));
				mViewHolder.tvCare.setBackgroundResource(R.drawable.corners_white_stroke_orange);
			}
			
			//设置关注事件
			mViewHolder.tvCare.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// With no callback set, the tap changes nothing.
					if (mCallback != null) {
						// Only a follow tap (not yet cared) swaps the button for the spinner; an
						// unfollow tap leaves the button visible while the callback runs.
						if (!merchant.isCared) {
							mViewHolder.tvCare.setVisibility(View.GONE);
							mViewHolder.progressBar.setVisibility(View.VISIBLE);
						}
						mCallback.careGym(merchant, merchant.isCared);
					}

				}
			});

			// 设置评分
			mViewHolder.rbScore.setRating(merchant.score);
			// 设置粉丝数
			setGymFans(mViewHolder, merchant.fansCount);
			// 设置距离
			setDistance(mViewHolder, merchant.distance);
			// 隐藏位置
			mViewHolder.tvLocation.setVisibility(View.GONE);
			// 隐藏不支持标识
			mViewHolder.tvNotSupportXXCard.setVisibility(View.GONE);
			// 设置优惠
			setGymFeatures(mViewHolder, merchant);
		}
	}

	public void setGymListAdapterCallback(GymListAdapterCallback callback){
		mCallback = callback;
	}
	
	
	private void setGymFans(ViewHolder mViewHolder, int careNum) {
		mViewHolder.tvCareNum.setVisibility(View.VISIBLE);
		// The count gets a fixed suffix, e.g. 12 becomes "12个粉丝".
		String text = careNum + "个粉丝";
		mViewHolder.tvCareNum.setText(text);
	}
	
	
	private void setDistance(ViewHolder mViewHolder, double distance) {
		String disStr = LangUtils.formatDistance(distance);
		// The divider, icon and text are shown or hidden together, so an empty formatted distance
		// leaves no stray divider behind.
		if (!LangUtils.isEmpty(disStr)) {
			mViewHolder.vDistanceDivideLine.setVisibility(View.VISIBLE);
			mViewHolder.ivLocationLogo.setVisibility(View.VISIBLE);
			mViewHolder.tvDistance.setVisibility(View.VISIBLE);
			mViewHolder.tvDistance.setText(disStr);
		}else {
			mViewHolder.ivLocationLogo.setVisibility(View.GONE);
			mViewHolder.vDistanceDivideLine.setVisibility(View.GONE);
			mViewHolder.tvDistance.setVisibility(View.GONE);
		}
	}
	
	
	private void setGymFeatures(final ViewHolder mViewHolder, final XGym merchant) {
		if (merchant != null && !LangUtils.isEmpty(merchant.supportCards)) {
			mViewHolder.llFeatureContent.setVisibility(View.VISIBLE);
			mViewHolder.llFeatureContainer.setVisibility(View.VISIBLE);
			// Collapsed rows show at most two features. With five cards, two rows and the expand
			// control appear; expanding rebuilds all five and shows retract, and retracting
			// rebuilds two.
			final int OpenItem = 2;
			setGymFeatureItems(mViewHolder, merchant, OpenItem);
			
			// Both controls are hidden first because a recycled row may carry another gym's
			// expanded state, and with two or fewer cards they stay hidden. Expansion is not
			// stored per gym, so binding a row again always collapses it.
			mViewHolder.llExtend.setVisibility(View.GONE);
			mViewHolder.llRetract.setVisibility(View.GONE);
			if (merchant.supportCards.size() > OpenItem) {
				mViewHolder.llExtend.setVisibility(View.VISIBLE);
				mViewHolder.llExtend.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (merchant != null && !LangUtils.isEmpty(merchant.supportCards)) {
							setGymFeatureItems(mViewHolder, merchant, merchant.supportCards.size());
							mViewHolder.llExtend.setVisibility(View.GONE);
							mViewHolder.llRetract.setVisibility(View.VISIBLE);
						}
						
					}
				});
				mViewHolder.llRetract.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (merchant != null && !LangUtils.isEmpty(merchant.supportCards)) {
							setGymFeatureItems(mViewHolder, merchant, OpenItem);
							mViewHolder.llExtend.setVisibility(View.VISIBLE);
							mViewHolder.llRetract.setVisibility(View.GONE);
						}
					}
				});
			}
		}else {
			mViewHolder.llFeatureContent.setVisibility(View.GONE);
			mViewHolder.llFeatureContainer.setVisibility(View.GONE);
		}
		
	}
	
	
	private void setGymFeatureItems(ViewHolder mViewHolder, final XGym merchant, final int size) {
		if (merchant != null && !LangUtils.isEmpty(merchant.supportCards)) {
			// Existing feature rows are removed first, so switching between collapsed and expanded
			// never duplicates rows.
			mViewHolder.llFeatureContent.removeAllViews();
			// The loop stops at the smaller of the list size and the requested count, so passing
			// the full size shows every card.
			for (int i = 0; i < merchant.supportCards.size() && i < size; i++) {
				GymSupportCard card = merchant.supportCards.get(i);
				View featureItemView = createFeatureItemView(card.tag, card.color, card.name);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.topMargin = ViewUtils.rp(8);
				lp.rightMargin = PADDING_RIGHT;
				mViewHolder.llFeatureContent.addView(featureItemView, lp);
			}
		}
	}
	
	
	private View createTagView (String tag, String color){
		//标签
		TextView tv = new TextView(mContext);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		tv.setLayoutParams(params);
		tv.setPadding(TAG_LEFT_PADDING,TAG_TOP_PADDING,TAG_LEFT_PADDING,TAG_TOP_PADDING);
		tv.setText(tag);
		tv.setTextColor(Color.WHITE);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		// Color.parseColor throws on a malformed or null color string. The exception is caught, so
		// the tag keeps its white text without a background instead of breaking the row.
		try {
			ViewUtils.setBackgroundRoundCornerColor(tv, Color.parseColor(color), TAG_LEFT_PADDING);  //设置圆角背景色
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return tv;
	}
	
	/**
	 * 创建特色福利条目 view
	 * @param tag 标签
	 * @param color 色值
	 * @param featureName 特色福利 介绍
	 * @return
	 */
	private View createFeatureItemView (String tag, String color, String featureName){
		LinearLayout llRoot = new LinearLayout(mContext);
		llRoot.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// LinearLayout.HORIZONTAL is 0, so the effective gravity here is CENTER_VERTICAL alone.
		rootParams.gravity = LinearLayout.HORIZONTAL | Gravity.CENTER_VERTICAL;
		llRoot.setLayoutParams(rootParams);
		//标签
		View tagView = createTagView(tag, color);
		LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		llRoot.addView(tagView, leftParams);
		//特色福利 介绍
		TextView tvFeature = new TextView(mContext);
		tvFeature.setText(featureName);
		// The description is kept to one line and cut with a trailing ellipsis, so long texts do
		// not make the row taller.
		tvFeature.setSingleLine();
		tvFeature.setEllipsize(TextUtils.TruncateAt.END);
		tvFeature.setTextColor(mContext.getResources().getColor(R.color.text_color_gray));
		tvFeature.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rightParams.leftMargin = ViewUtils.rp(8);
		llRoot.addView(tvFeature, rightParams);
		
		return llRoot;
	}
	
}
