/*
 * Lists purchase orders with month section headers. A row gets a month header when its order's
 * month differs from the previous row's, and gets a gray spacer above it unless it is the first
 * row. Each row's time is formatted as today, yesterday or an older date, and the price shown
 * depends on the order status: it prefers the return fee or pay fee over the total when that fee
 * is not -1. Orders come in through the constructor or setData, and both copy them into the
 * adapter's own list.
 */
package com.dorbeza.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorbeza.model.MyPurchaseOrder;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.xx.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PurchaseOrderAdapter extends BaseAdapter {

	private Context mContext;
	private List<MyPurchaseOrder> mLists;
	private NumberFormat doubleFormatter = new DecimalFormat("0.##");
	/**
	 * Built once in the constructor from a string resource pattern with the default locale, and
	 * reused for every month header.
	 */
	private SimpleDateFormat sectionMonthFormat = null;

	public PurchaseOrderAdapter(Context context, List<MyPurchaseOrder> puchaseOrders) {
		mContext = context;
		sectionMonthFormat = new SimpleDateFormat(mContext.getString(R.string.fomat_igonor_day), Locale.getDefault());
		// A null or empty list leaves mLists null, so getCount reports 0 until setData is called.
		if (LangUtils.isNotEmpty(puchaseOrders)) {
			mLists = new ArrayList<MyPurchaseOrder>();
			mLists.addAll(puchaseOrders);
		}
	}

	@Override
	public int getCount() {
		return mLists == null ? 0 : mLists.size();
	}

	/**
	 * Reuses a single list instance and clears it before copying, so orders from an earlier call
	 * never stay behind.
	 */
	public void setData(List<MyPurchaseOrder> puchaseOrders) {
		if (mLists == null) {
			mLists = new ArrayList<MyPurchaseOrder>();
		}
		mLists.clear();
		mLists.addAll(puchaseOrders);
		notifyDataSetChanged();
	}

	@Override
	public MyPurchaseOrder getItem(int position) {
		// Positions here are one-based: position 1 returns the first order, and 0 or anything past
		// the count returns null.
		return (position > 0 && position <= getCount() && mLists != null) ? mLists.get(position - 1) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.my_purchase_order_item, null);
			holder = new ViewHolder();
			holder.layoutGrayMargin = (RelativeLayout) convertView.findViewById(R.id.layout_gray_margin);
			holder.layoutSectionMonth = (LinearLayout) convertView.findViewById(R.id.layout_section_month);
			holder.tvSectionMonth = (TextView) convertView.findViewById(R.id.tv_section_month);
			holder.ivOrderType = (ImageView) convertView.findViewById(R.id.iv_order_type);
			holder.tvOrderTitle = (TextView) convertView.findViewById(R.id.tv_order_title);
			holder.tvOrderTime = (TextView) convertView.findViewById(R.id.tv_order_time);
			holder.tvOrderPirce = (TextView) convertView.findViewById(R.id.tv_order_price);
			holder.tvHasReturn = (TextView) convertView.findViewById(R.id.tv_has_return);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (LangUtils.isEmpty(mLists)) {
			return null;
		}
		MyPurchaseOrder cmPre = null;
		// The previous row's order decides whether this row starts a new month. The first row has
		// no previous order.
		if (position > 0) {
			cmPre = mLists.get(position - 1);
		}
		MyPurchaseOrder cm = mLists.get(position);
		if (cm != null) {
			boolean showSectionMonth = false;
			boolean showGrayMargin = false;
			// Orders dated March 30, March 2 and February 28 give a header without a spacer on the
			// first row, nothing on the second, and a header with a spacer on the third.
			if (cmPre == null) {
				showSectionMonth = true;
				showGrayMargin = false;
			} else {
				showSectionMonth = !(LangUtils.isSameMonth(cmPre.getTime(), cm.getTime()));
				showGrayMargin = showSectionMonth;
			}
			if (showSectionMonth) {
				if (cm.getTime() != null) {
					holder.tvSectionMonth.setText(sectionMonthFormat.format(cm.getTime()));
				}
			}

			// Visibility is set on every bind, so a recycled row does not keep the header or
			// spacer of the order it showed before.
			holder.layoutSectionMonth.setVisibility(showSectionMonth ? View.VISIBLE : View.GONE);
			holder.layoutGrayMargin.setVisibility(showGrayMargin ? View.VISIBLE : View.GONE);

			// 标题时间显示
			SimpleDateFormat dateFormat = null;
			// Picks the format by day: one pattern for today, a yesterday pattern for the day
			// found by moving now back by one day, and a general date pattern for anything else or
			// a null time.
			if (cm.getTime() != null && LangUtils.isSameDay(cm.getTime(), new Date())) {
				dateFormat = new SimpleDateFormat(mContext.getString(R.string.fomat_msg_date_hour_min),
						Locale.getDefault());
			} else if (cm.getTime() != null && LangUtils.isSameDay(cm.getTime(), LangUtils.dateByAddingTimeDay(new Date(), -1))) {
				dateFormat = new SimpleDateFormat(mContext.getString(R.string.fomat_msg_date_hour_min_yestorday),
						Locale.getDefault());
			} else {
				dateFormat = new SimpleDateFormat(mContext.getString(R.string.fomat_tab2_date2), Locale.getDefault());
			}
			if (cm.getTime() != null) {
				String date = dateFormat.format(cm.getTime());
				holder.tvOrderTime.setText(date);
			}
			holder.tvOrderTitle.setText(cm.getTitle());
			holder.ivOrderType.setImageResource(cm.getTypeLogoResId());
			// Status 3 and 4 show the return fee, status 1 shows the pay fee, and any other status
			// shows the total. A fee of -1 keeps the total: status 4 with total 5000 and return
			// fee 3000 shows "30", but with a return fee of -1 it shows "50".
			double showFee = cm.getTotleFee();
			if (cm.getStatus() == 3) {
				// 退款进行中
				holder.tvHasReturn.setVisibility(View.VISIBLE);
				holder.tvHasReturn.setText(R.string.text_purchase_order_has_return_ing);
				if (cm.getReturnFee() != -1) {
					showFee = cm.getReturnFee();
				}

			} else if (cm.getStatus() == 4) {
				// 已退款
				holder.tvHasReturn.setVisibility(View.VISIBLE);
				holder.tvHasReturn.setText(R.string.text_purchase_order_has_return);
				if (cm.getReturnFee() != -1) {
					showFee = cm.getReturnFee();
				}
			} else if (cm.getStatus() == 1) {
				if (cm.getPayFee() != -1) {
					showFee = cm.getPayFee();
				}
				holder.tvHasReturn.setVisibility(View.GONE);
			} else {
				holder.tvHasReturn.setVisibility(View.GONE);
			}

			String strPrice = mContext.getResources().getString(R.string.format_money, doubleFormatter.format(showFee / 100.0));
			holder.tvOrderPirce.setText(strPrice);
		}
		return convertView;
	}

	private class ViewHolder {
		RelativeLayout layoutGrayMargin;
		LinearLayout layoutSectionMonth;
		TextView tvSectionMonth;
		ImageView ivOrderType;
		TextView tvOrderTitle;
		TextView tvOrderTime;
		TextView tvOrderPirce;
		TextView tvHasReturn;
	}

}
