/*
 * Binds a list of merchants, where each row shows a merchant's name, distance, location and
 * favorite state, plus a nested, variable-length list of class rows. getView fills the fixed row
 * views and then calls ViewHolder.updateInnerLayout. That method grows or shrinks the row's class
 * container, and it draws the extra class views from a pool that all rows share. Clicks on the
 * favorite button and on class rows go through two shared listeners. Those listeners read the
 * merchant and class positions from view tags and forward them to the listeners the caller
 * registered. The merchant positions reported this way are one-based, which matches getItem.
 */
package com.dorbeza.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorbeza.model.CardClass;
import com.dorbeza.model.CardMerchant;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.view.OvalView;
import com.dorbeza.xx.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class MerchantWithClassesAdapter extends BaseAdapter {
	private Context mContext;
	private List<CardMerchant> mLists;
	private boolean needLabel = true;
	/**
	 * Prints single prices with up to two decimals, for example 25.5 becomes "25.5" and 30.0
	 * becomes "30".
	 */
	private NumberFormat doubleFormatter = new DecimalFormat("0.##");
	/**
	 * Used only for distances from 1 km up to 10 km, to keep one decimal place.
	 */
	private DecimalFormat mFormat = new DecimalFormat("#0.0");
	private String strDistanceTip;
	private OnCareItemClickListener mOnCareItemClickListener;
	private OnClassItemClickListener mOnClassItemClickListener;
	private View.OnClickListener mOnCareClickListener;
	private View.OnClickListener mOnClassViewClickListener;
	/**
	 * Shared by every row; it only grows, and a view counts as free once it has no parent.
	 */
	private ArrayList<View> mInnerLayoutViewPools;
	
	public MerchantWithClassesAdapter(Context mContext) {
		this.mContext = mContext;
		strDistanceTip = ViewUtils.getString(R.string.dist_tip);
		
		mOnClassViewClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// These tags are set during binding, with the merchant position one-based and the
				// class index zero-based. If no listener is registered, the click is ignored.
				int merchantPosition = (Integer)v.getTag(R.attr.merchant_postion);
				int classPosition = (Integer)v.getTag(R.attr.class_postion);
				if(mOnClassItemClickListener != null) {
					mOnClassItemClickListener.onClassItemClick(v, merchantPosition, classPosition);
				}
			}
		};
		
		mOnCareClickListener = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				int merchantPosition = (Integer) v.getTag(R.attr.merchant_postion);
				if(mOnCareItemClickListener != null) {
					mOnCareItemClickListener.onCareItemClick(v, merchantPosition);
				}
			}
			
		};
	}

	@Override
	public int getCount() {
		return mLists == null ? 0 : mLists.size();
	}

	@Override
	public CardMerchant getItem(int position) {
		// Positions are one-based here. Position 1 maps to mLists.get(0), and position 0 or any
		// position beyond the count returns null.
		if(position > 0 && position <= getCount()) {
		    return mLists == null ? null : mLists.get(position - 1);
		}
		
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setList(List<CardMerchant> lists) {
		// Clears the existing entries instead of replacing the list object, then always notifies,
		// even when the new list is empty.
		if(!LangUtils.isEmpty(mLists)) {
			mLists.clear();
		}
		if(!LangUtils.isEmpty(lists)) {
			if(mLists == null) {
				mLists = new ArrayList<CardMerchant>();
			}
			mLists.addAll(lists);
		}
		
		notifyDataSetChanged();
	}
	
	public void addList(List<CardMerchant> lists) {
		// An empty or null batch changes nothing and triggers no refresh.
		if(!LangUtils.isEmpty(lists)) {
			if(mLists == null) {
				mLists = new ArrayList<CardMerchant>();
			}
			mLists.addAll(lists);
			notifyDataSetChanged();
		}
	}

	public void needLable(boolean needLable) {
		needLabel = needLable;
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			// Inflated without a parent, so the root layout params from the XML are not applied.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_merchant_with_classes, null);
			viewHolder.tvMerchantName = (TextView) convertView.findViewById(R.id.tv_merchant_name);
			viewHolder.tvCareNum = (TextView) convertView.findViewById(R.id.tv_merchant_care_num);
			viewHolder.btnCare = (TextView) convertView.findViewById(R.id.tv_merchant_care);
			viewHolder.vLineDistance = convertView.findViewById(R.id.view_vertical_line);
			viewHolder.tvDistance = (TextView) convertView.findViewById(R.id.tv_merchant_distance);
			viewHolder.tvLocation = (TextView) convertView.findViewById(R.id.tv_merchant_location);
			viewHolder.tvRemains0Tip = (TextView) convertView.findViewById(R.id.tv_remains_0_tip);
			viewHolder.layoutRemains0Tip = (RelativeLayout) convertView.findViewById(R.id.layout_remains_0_tip);
			viewHolder.layoutClasses = (LinearLayout) convertView.findViewById(R.id.layout_classes);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// A position outside the data leaves a recycled row showing whatever it was last bound to.
		if (mLists != null && mLists.size() > position) {
			CardMerchant cardMerChant = mLists.get(position);
			viewHolder.tvMerchantName.setText(cardMerChant.getName());
			String strDistance = formatDistance(cardMerChant.getDistance());
			viewHolder.tvDistance.setText(strDistance);
			// An empty distance string, which comes from a distance at or near zero, also hides
			// the divider next to it.
			if (LangUtils.isEmpty(strDistance)) {
				viewHolder.vLineDistance.setVisibility(View.GONE);
			} else {
				viewHolder.vLineDistance.setVisibility(View.VISIBLE);
			}
			viewHolder.tvLocation.setText(cardMerChant.getLocation());
			// Reset on every bind because rows are recycled; the tip is only turned back on below
			// when its condition holds.
			viewHolder.layoutRemains0Tip.setVisibility(View.GONE);
			
			viewHolder.tvCareNum.setText(cardMerChant.getFavorCountDesc());
			if(cardMerChant.isFavorited()) {
				viewHolder.btnCare.setText(R.string.is_favored);
				viewHolder.btnCare.setTextColor(this.mContext.getResources().getColor(R.color.dark_shadow));
				viewHolder.btnCare.setBackgroundResource(R.color.transparency);
			} else {
				viewHolder.btnCare.setText(R.string.add_favor);
				viewHolder.btnCare.setTextColor(this.mContext.getResources().getColorStateList(R.color.btn_orange_text));
				viewHolder.btnCare.setBackgroundResource(R.drawable.corners_white_stroke_orange);
			}
			
			// Stored as position + 1 so the click reports the same one-based position that getItem
			// expects.
			viewHolder.btnCare.setTag(R.attr.merchant_postion, position + 1);
			viewHolder.btnCare.setOnClickListener(mOnCareClickListener);

			// The tip shows when the merchant itself is not restrictType 1, has 3 or more orders
			// here or across its chain, and offers at least one class with restrictType 1.
			if(cardMerChant.getRestrictType() != 1 && (cardMerChant.getChainOrderNum() >= 3
					|| cardMerChant.getOrderNum() >= 3) &&
					isCikaSupported(mLists.get(position).getCardClasses())) {
				// 该健身房有限制，显示约课说明
				viewHolder.layoutRemains0Tip.setVisibility(View.VISIBLE);
				// The merchant's own order count takes priority. With orderNum 3 and chainOrderNum
				// 5, the non-chain message is shown.
				if (cardMerChant.getOrderNum() >= 3) {
					viewHolder.tvRemains0Tip.setText(R.string.order_book_warn_msg);
				} else if (cardMerChant.getChainOrderNum() >= 3) {
					viewHolder.tvRemains0Tip.setText(R.string.order_book_warn_msg_chain);
				}
			}
			
			viewHolder.updateInnerLayout(position);
		}
		
		return convertView;
	}
	
	/**
	 * Returns true as soon as any class has restrictType 1, and false for a null or empty list.
	 */
	private boolean isCikaSupported(List<CardClass> cardClasses) {
		boolean supportCiKa = false;
		if(LangUtils.isNotEmpty(cardClasses)) {
			for (CardClass cc : cardClasses) {
				if (cc.getRestrictType() == 1) {
					supportCiKa = true;
					break;
				}
			}
		}
		
		return supportCiKa;
	}

	private class ViewHolder {
		private TextView tvMerchantName;
		private TextView tvCareNum;
		private TextView btnCare;
		private View vLineDistance;
		private TextView tvDistance;
		private TextView tvLocation;
		private TextView tvRemains0Tip;

		private RelativeLayout layoutRemains0Tip;
		private LinearLayout layoutClasses;
		
		/**
		 * Reuses the container's existing children first, then pulls in free pooled views, and
		 * only inflates when the pool has none.
		 */
		public void updateInnerLayout(int merchantPosition) {
			CardMerchant cm = mLists.get(merchantPosition);
			if(cm != null && !LangUtils.isEmpty(cm.getCardClasses())) {
				List<CardClass> classes = cm.getCardClasses();
				if(mInnerLayoutViewPools == null) {
					mInnerLayoutViewPools = new ArrayList<View>();
				}
				int newCount = classes.size();
				int childCount = layoutClasses.getChildCount();
				// For example, 5 existing children and 3 classes gives offCount 2, so the children
				// at indexes 3 and 4 are removed. The removed views lose their parent and become
				// free in the pool.
				int offCount = childCount - newCount;
				if(offCount > 0) {
					// remove childs from last.
					layoutClasses.removeViews(childCount - offCount, offCount);
				}
				childCount = layoutClasses.getChildCount();
				// 更新子布局
				for(int i = 0; i < classes.size(); i++) {
					CardClass curClass = classes.get(i);
					View curView;
					// Indexes beyond the children that already exist need a view attached; the
					// ones below are rebound in place.
					if(i >= childCount) {
						// add a new child.
						// 从pool取
						curView = getFreeInnerLayoutView();
						if(curView == null) {
							// create a new inner layout.
							curView = View.inflate(mContext, R.layout.item_tab_fit_child_classes, null);
							// A newly inflated view joins the pool right away, so it can be taken
							// again after some row removes it.
							mInnerLayoutViewPools.add(curView);
						}
						layoutClasses.addView(curView);
					} else {
						// reuse from child.
						curView = layoutClasses.getChildAt(i);
					}
					TextView tvClassName = (TextView) curView.findViewById(R.id.tv_class_name);
					TextView tvTime = (TextView) curView.findViewById(R.id.tv_class_time);
					TextView tvRemaining = (TextView)curView.findViewById(R.id.tv_class_remaining);
					OvalView ivClassType = (OvalView) curView.findViewById(R.id.iv_class_type);
					tvClassName.setText(curClass.getName());
					tvTime.setText(curClass.getTime());
					final int nRemaining = curClass.getRemaining();
					// The label is chosen by the first matching case: already booked, then not
					// bookable, then sold out, then the restricted price display, and otherwise
					// the remaining count.
					if(curClass.isOrdered()) {
						tvRemaining.setText(mContext.getResources().getString(R.string.already_book));
						tvRemaining.setTextColor(mContext.getResources().getColor(R.color.papaya_primary_color));
					} else if (!curClass.isClassBookable()) {
						tvRemaining.setText(mContext.getResources().getString(R.string.not_bookable));
						tvRemaining.setTextColor(mContext.getResources().getColor(R.color.text_color_gray));
					} else if(nRemaining <= 0 && nRemaining != -1) {
						tvRemaining.setText(mContext.getResources().getString(R.string.no_remaining));
						tvRemaining.setTextColor(mContext.getResources().getColor(R.color.text_color_gray));
					} else if((cm.getRestrictType() == 1 || (cm.getOrderNum() >= 3 || cm.getChainOrderNum() >= 3) &&
							curClass.getRestrictType() == 1) && !cm.isSpecialVip()) {
						// 该健身房有限制
						String strSinglePrice = doubleFormatter.format(curClass.getSinglePrice());
				        String strSinglePriceKey = mContext.getResources().getString(R.string.format_money, strSinglePrice);
				        String strSinglePriceSuffix = mContext.getResources().getString(R.string.danci_tip);
				        String msg = strSinglePriceKey + strSinglePriceSuffix;
				        SpannableString ss = new SpannableString(msg);
				        // Only the formatted price part turns orange; the suffix keeps the gray
				        // text color set below, which applies because this branch already requires
				        // a merchant that is not special VIP.
				        ss.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.orange)), 
				        		0, strSinglePriceKey.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						tvRemaining.setText(ss);
						tvRemaining.setTextColor(cm.isSpecialVip() ?
								mContext.getResources().getColor(R.color.papaya_primary_color): 
									       mContext.getResources().getColor(R.color.text_color_gray));
					} else {
						// For example, 2 remaining shows the count "2". Both 10 and -1 show the
						// unlimited text, and both are colored with the primary color.
						tvRemaining.setText((nRemaining > 0 && nRemaining <= 3)? 
								String.format(mContext.getResources().getString(R.string.remaining), 
										      Integer.toString(nRemaining)) : 
						    	((nRemaining != -1 && nRemaining <= 3) ? 
						    			mContext.getResources().getString(R.string.no_remaining) : 
						    				mContext.getResources().getString(R.string.infinite_remaining)) );
						tvRemaining.setTextColor((nRemaining > 0 || nRemaining == -1)? 
								mContext.getResources().getColor(R.color.papaya_primary_color):
								    mContext.getResources().getColor(R.color.text_color_gray));
					}
					
					ivClassType.setColor(mContext.getResources().getColor(CardClass.getClassTypeColorRGB(curClass.getCourseType())));
					
					// Each class row carries the one-based merchant position and the zero-based
					// class index, which the shared class listener reads back.
					curView.setTag(R.attr.merchant_postion, merchantPosition + 1);
					curView.setTag(R.attr.class_postion, i);
					curView.setOnClickListener(mOnClassViewClickListener);
				}
			} else {
				// 该商家没有课程
			    layoutClasses.removeAllViews();
			}
		}
	}

	/**
	 * Returns the first pooled view with no parent, or null when the pool is missing, empty or
	 * fully attached.
	 */
	private View getFreeInnerLayoutView() {
		if(!LangUtils.isEmpty(mInnerLayoutViewPools)) {
			LogUtils.d("getFreeInnerLayoutView siz = %s", mInnerLayoutViewPools.size());
			for(View v : mInnerLayoutViewPools) {
				if(v.getParent() == null) {
					return v;
				}
			}
		}
		
		return null;
	}

	public interface OnCareItemClickListener {
		void onCareItemClick(View v, int merchantPosition);
	}
	
	public void setOnCareItemClickListener(OnCareItemClickListener l) {
		mOnCareItemClickListener = l;
	}
	
	public interface OnClassItemClickListener {
		void onClassItemClick(View v, int merchantPosition, int classPosition);
	}
	
	public void setOnClassItemClickListener(OnClassItemClickListener l) {
		mOnClassItemClickListener = l;
	}
	
	/**
	 * Distances are divided by 1000 to get km. For example, 0 gives "", 500 gives "<1km", 2560
	 * gives "2.6km" and 12800 gives "12km" after truncation.
	 */
	private String formatDistance(double distance) {
		if(distance <= 1e-6) {
			return "";
		} else if(distance > 1e-6 && distance < 1000.0) {
			return strDistanceTip + "<1km";
		} else if(distance >= 1000.0 && distance < 10000.0) {
			return strDistanceTip + mFormat.format(distance/1000.0) + "km";
		}
		
		return strDistanceTip + String.format("%dkm", (int) (distance/1000.0));
	}
}
