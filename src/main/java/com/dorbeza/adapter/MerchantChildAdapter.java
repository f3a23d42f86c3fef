/*
 * Backs a list of classes, showing each class's name, time, type icon and a status line. setList
 * copies the caller's classes and two merchant flags, then notifies the list so getView redraws.
 * getView checks the flags and each class's state in a fixed order to pick the status line's text
 * and colour. A second row layout with its own holder exists; its views are looked up once and
 * kept on the row's tag. Rows are recycled through ViewHolder objects stored as view tags.
 */
package com.dorbeza.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorbeza.model.CardClass;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.view.RoundLazyImageView;
import com.dorbeza.xx.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class MerchantChildAdapter extends BaseAdapter {

	private Context mContext;
	private List<CardClass> list;
	
	private static final int FIRST_TYPE = 0;
	private static final int SECOND_TYPE = 1;

	/**
	 * Keeps at most two decimals and drops trailing zeros: 20.0 prints "20", 12.5 prints "12.5",
	 * 3.456 prints "3.46".
	 */
	private NumberFormat doubleFormatter = new DecimalFormat("0.##");

	/**
	 * Both flags are set only through setList; if either is true, class rows with restrict type 1
	 * for non-special members show a single price instead of a seat count.
	 */
	private boolean onlySupportCika;
	private boolean merchantRemaining0;
	
	private static final int VIEW_TYPE_COUNT = 2;

	/**
	 * The list is always non-null after construction, so getCount and getView can read it before
	 * setList is ever called.
	 */
	public MerchantChildAdapter(Context mContext) {
		super();
		this.mContext = mContext;
		if (list == null) {
			list = new ArrayList<CardClass>();
		}
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}
	
	@Override
	public int getItemViewType(int position) {
		// Positions below the list size use the class-row layout; any other position gets the
		// second layout.
		return position < list.size() ? FIRST_TYPE : SECOND_TYPE;
	}
	
	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	@Override
	public CardClass getItem(int position) {
		// Positions are read as 1-based here: position 1 returns element 0, and 0, negatives or
		// positions past the list size return null.
		if (position < 1)
			return null;
		if (LangUtils.isEmpty(list))
			return null;
		if (position > list.size())
			return null;
		return list.get(position - 1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Clears and refills the adapter's own list, so the caller's list is not kept. A null or empty
	 * argument leaves the adapter empty, and notifyDataSetChanged makes the list view redraw with
	 * the new flags.
	 */
	public void setList(List<CardClass> list, boolean onlySupportCika,
			boolean merchantRemaining0) { // 设置list时，重新生成list
		if (!LangUtils.isEmpty(this.list))
			this.list.clear();

		if (!LangUtils.isEmpty(list)) {
			if (this.list == null)
				this.list = new ArrayList<CardClass>();
			this.list.addAll(list);
		}
		this.onlySupportCika = onlySupportCika;
		this.merchantRemaining0 = merchantRemaining0;
		this.notifyDataSetChanged();

	}

	@SuppressLint({ "ViewHolder", "InflateParams", "DefaultLocale" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		if (type == FIRST_TYPE) {
			ViewHolder holder;
			// Inflates and caches child views only for a fresh row; a recycled row brings its
			// holder back through the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(mContext,
						R.layout.item_merchant_child_classes, null);

				holder.tvClassName = (TextView) convertView
						.findViewById(R.id.tv_class_name);
				holder.tvTime = (TextView) convertView
						.findViewById(R.id.tv_class_time);
				holder.tvLeft = (TextView) convertView
						.findViewById(R.id.tv_class_remaining);
				holder.ivClassType = (ImageView) convertView
						.findViewById(R.id.iv_class_type);

				convertView.setTag(holder);
			} else {

				holder = (ViewHolder) convertView.getTag();

			}

			// getView indexes from 0, unlike getItem.
			CardClass cc = list.get(position);
			if (cc != null) {
				if (cc.getName() != null) {
					holder.tvClassName.setText(cc.getName());
				}
				if (cc.getTime() != null) {
					holder.tvTime.setText(cc.getTime());
				}
				int nRemaining = cc.getRemaining();

				// Status precedence is: already booked, then not bookable, then no seats, then
				// restricted price, then the seat count.
				if (cc.isOrdered()) {
					holder.tvLeft.setText(mContext.getResources().getString(
							R.string.already_book));
					holder.tvLeft.setTextColor(mContext.getResources().getColor(
							R.color.papaya_primary_color));
				} else if (!cc.isClassBookable()) {
					holder.tvLeft.setText(mContext.getResources().getString(
							R.string.not_bookable));
					holder.tvLeft.setTextColor(mContext.getResources().getColor(
							R.color.text_color_gray));
				} else if (nRemaining <= 0 && nRemaining != -1) {

					// Reached for a remaining count of 0 or below other than -1, for example 0 or
					// -2.
					holder.tvLeft.setText(mContext.getResources().getString(
							R.string.no_remaining));
					holder.tvLeft.setTextColor(mContext.getResources().getColor(
							R.color.text_color_gray));
				} else if ((onlySupportCika || merchantRemaining0)
						&& cc.getRestrictType() == 1 && !cc.isSpecialVip()) { // 限制卡且不是特殊会员
					// Example: a single price of 25.0 is formatted to "25", passed into the
					// format_money string, and the danci_tip text is appended after it.
					String strSinglePrice = doubleFormatter.format(cc
							.getSinglePrice());
					String strLeft1 = mContext.getResources().getString(
							R.string.format_money, strSinglePrice);
					String strLeft2 = mContext.getResources().getString(
							R.string.danci_tip);
					String strLeft = strLeft1 + strLeft2;
					SpannableString spannableString = new SpannableString(
							strLeft);
					ForegroundColorSpan span = new ForegroundColorSpan(
							mContext.getResources().getColor(R.color.orange));
					// Only the money part, from 0 up to strLeft1's length, turns orange; the
					// appended tip keeps the grey set on the whole view.
					spannableString.setSpan(span, 0, strLeft1.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					holder.tvLeft.setText(spannableString);
					holder.tvLeft.setTextColor(mContext.getResources().getColor(
							R.color.text_color_gray));
				} else {
					// Counts 1 to 3 show the formatted remaining text, for example 2 becomes the
					// remaining string with "2". Both -1 and counts above 3, such as 5, show
					// infinite_remaining.
					holder.tvLeft
							.setText(nRemaining > 0 && nRemaining <= 3 ? String
									.format(mContext.getResources().getString(
											R.string.remaining), Integer
											.toString(nRemaining)) : nRemaining != -1
									&& nRemaining <= 3 ? mContext
									.getResources().getString(
											R.string.no_remaining) : mContext
									.getResources().getString(
											R.string.infinite_remaining));

					// Earlier branches already caught counts of 0 or below other than -1, so here
					// this picks the primary colour.
					holder.tvLeft.setTextColor(nRemaining <= 0 && nRemaining != -1 ? mContext.getResources().getColor(R.color.text_color_gray)
							: mContext.getResources().getColor(R.color.papaya_primary_color));

				}
				holder.ivClassType.setImageResource(CardClass
						.getClassTypeDrawableID(cc.getCourseType()));
			}
		} else if (type == SECOND_TYPE) {
			SecViewHolder secViewHolder ;
			// The holder is built once per inflated row and read back from the tag on reuse.
			if (convertView == null) {
				secViewHolder = new SecViewHolder();
				convertView = View.inflate(mContext, R.layout.ui_merchant_order_erp_course, null);
				secViewHolder.ivCoachAvatar = ViewUtils.find(convertView,R.id.iv_coach_avatar);
				secViewHolder.tvRemain = ViewUtils.find(convertView, R.id.tv_coach_class_remaining);
				secViewHolder.tvTime = ViewUtils.find(convertView, R.id.tv_coach_class_time);
				secViewHolder.tvTitle = ViewUtils.find(convertView, R.id.tv_coach_name);
				convertView.setTag(secViewHolder);
			}else {
			secViewHolder = (SecViewHolder) convertView.getTag();
		}
			
		}

		return convertView;
	}

	private class ViewHolder {
		private TextView tvClassName;
		private TextView tvTime;
		private TextView tvLeft;
		private ImageView ivClassType;
		
	}
	private class SecViewHolder {
		private  RoundLazyImageView ivCoachAvatar ;
		private TextView tvTitle;
		private TextView tvTime;
		private TextView tvRemain;
	}

}
