/*
 * Binds a list of ERP orders to ListView rows, each showing a class name, a time range, a merchant
 * and a category icon. getView compares each order with the one before it to decide whether to
 * show a day header and a section title. The section titles only mark group starts correctly when
 * the orders are sorted by start date with active orders before expired ones. getItem is 1-based,
 * so getView asks for position + 1 to get its own order and position to get the previous one. Taps
 * on a row's calendar or invite button reach the registered listener through onClick, carrying
 * that same 1-based index.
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

import com.dorbeza.model.CardClass;
import com.dorbeza.model.CardErpOrder;
import com.dorbeza.model.CardSimpleMerchant;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.xx.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ErpOrderListAdapter extends BaseAdapter implements View.OnClickListener {
	private static final int SHOW_REG = 0;
	private static final int SHOW_COMMENT = 1;
	private static final int SHOW_PUNCH = 3;

	private Context mContext;
	/**
	 * Becomes null after setList(null); getCount then reports 0 and getItem returns null.
	 */
	private List<CardErpOrder> mList;
	private OnInviteOrPunchItemClickListener mOnInviteOrPunchItemClickListener;

	/**
	 * mList is always null at this point, so a fresh list is created and the caller's entries are
	 * copied into it rather than the caller's list being kept.
	 */
	public ErpOrderListAdapter(Context con, List<CardErpOrder> list) {
		mContext = con;
		if (null == mList) {
			mList = new ArrayList<CardErpOrder>();
		}
		if (LangUtils.isNotEmpty(list)) {
			mList.addAll(list);
		}
	}

	@Override
	public int getCount() {
		return null == mList ? 0 : mList.size();
	}

	@Override
	public CardErpOrder getItem(int position) {
		// Positions are 1-based: 0 maps to null and 1 to the first order, so getView can pass its
		// own row index here to fetch the previous row's order. There is no upper-bound check, so
		// callers must stay within 1..getCount().
		return (position > 0 && null != mList) ? mList.get(position - 1) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Replaces the data with a copy of newList, then posts notifyDataSetChanged through
	 * ViewUtils.runInHandlerThread instead of calling it directly.
	 */
	public void setList(List<CardErpOrder> newList) {
		mList = (null == newList) ? null : new ArrayList<CardErpOrder>(newList);
		LogUtils.w("erp order list %s", mList);
		ViewUtils.runInHandlerThread(new Runnable() {

			@Override
			public void run() {
				ErpOrderListAdapter.this.notifyDataSetChanged();
			}
		});
	}

	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	/**
	 * The tag under R.attr.order_postion holds the 1-based order index set in getView, so a
	 * listener can pass it straight to getItem. When no listener is registered, the tap is
	 * ignored.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tv_add_to_local_calendar) {
			int orderPosition = (Integer) v.getTag(R.attr.order_postion);
			if (null != mOnInviteOrPunchItemClickListener) {
				mOnInviteOrPunchItemClickListener.onCalendarClick(v, orderPosition);
			}
		} else if (v.getId() == R.id.tv_invite_or_share) {
			int orderPosition = (Integer) v.getTag(R.attr.order_postion);
			if (null != mOnInviteOrPunchItemClickListener) {
				mOnInviteOrPunchItemClickListener.onInviteClick(v, orderPosition);
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.my_order_list_erp_item, null);
			holder.tvHeadDate = (TextView) convertView.findViewById(R.id.tv_head_date);
			holder.tvOrderName = (TextView) convertView.findViewById(R.id.tv_order_name);
			holder.tvOrderTime = (TextView) convertView.findViewById(R.id.tv_order_time);
			holder.tvMerchantName = (TextView) convertView.findViewById(R.id.tv_merchant_name);
			holder.ivClassType = (ImageView) convertView.findViewById(R.id.iv_type);
			holder.vHeadLogo = convertView.findViewById(R.id.v_head_logo);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
			holder.lineView = convertView.findViewById(R.id.line_horizontal);
			holder.buttonLayout = (LinearLayout) convertView.findViewById(R.id.layout_bottom_btns);
			holder.btnInviteOrPunch = (TextView) convertView.findViewById(R.id.tv_invite_or_share);
			holder.btnCalendarAdd = (TextView) convertView.findViewById(R.id.tv_add_to_local_calendar);
			holder.layoutTitle = (LinearLayout) convertView.findViewById(R.id.layout_title);
			holder.layoutWholeItem = (RelativeLayout) convertView.findViewById(R.id.layout_item);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// This row's order sits at position + 1 because getItem is 1-based; for row 0 the
		// previous-order lookup below returns null.
		CardErpOrder cardOrder = getItem(position + 1);
		if (cardOrder != null) {
			holder.layoutTitle.setVisibility(View.GONE);
			// A recycled row may still have these hidden from an earlier bind, so they are reset
			// before the per-order rules below.
			holder.vHeadLogo.setVisibility(View.VISIBLE);
			holder.tvHeadDate.setVisibility(View.VISIBLE);
			holder.layoutWholeItem.setVisibility(View.VISIBLE);

			boolean bShowFinishedTitle = false;
			boolean bShowDate = false;
			Date startTime = cardOrder.getStartDate();
			Date endTime = cardOrder.getEndDate();

			CardErpOrder lastCardOrder = getItem(position);// 上一个时间
			Date lastDate = lastCardOrder == null ? null : lastCardOrder.getStartDate();
			// The first row always gets a date header and, if its order is expired, the finished
			// title.
			if (lastDate == null) {
				bShowDate = true;
				bShowFinishedTitle = true;
			} else {
				// A header date is shown only when this order starts on a different day from the
				// previous one; two orders starting on the same day give 0 days and share one
				// header.
				if (Math.abs(LangUtils.daysBetweenDate(lastDate, startTime)) > 0) {
					bShowDate = true;
				}
				if (lastCardOrder != null) {
					// An expired order gets the finished title only when the order above it is
					// still active, which is the boundary between the two groups.
					if (!lastCardOrder.isExpired()) {
						bShowFinishedTitle = true;
					}
				}
			}

			if (startTime != null && bShowDate) {
				SimpleDateFormat dformat = new SimpleDateFormat(mContext.getString(R.string.format_ignore_year_month_hour), Locale.getDefault());
				holder.tvHeadDate.setText(dformat.format(startTime));
				holder.tvHeadDate.setVisibility(View.VISIBLE);
				holder.vHeadLogo.setVisibility(View.VISIBLE);
			} else {
				holder.vHeadLogo.setVisibility(View.GONE);
				holder.tvHeadDate.setVisibility(View.GONE);
			}

			// Active rows get three base units of horizontal padding and none at the bottom,
			// because the button bar follows them; finished rows add two base units at the bottom
			// instead.
			int paddingBase = ViewUtils.rp(5);
			if (!cardOrder.isExpired()) {
				// The ready-to-start title appears only on the very first row, so it heads the
				// active group only when active orders come first.
				if (position == 0) {
					holder.layoutTitle.setVisibility(View.VISIBLE);
					holder.tvTitle.setText(mContext.getString(R.string.ready_to_start));
				} else {
					holder.layoutTitle.setVisibility(View.GONE);
				}
				holder.buttonLayout.setVisibility(View.VISIBLE);
				holder.lineView.setVisibility(View.VISIBLE);
				holder.layoutWholeItem.setPadding(paddingBase * 3, 0, paddingBase * 3, 0);

				holder.btnCalendarAdd.setVisibility(View.VISIBLE);
				// Both buttons are tagged with the 1-based index so onClick can report the order,
				// and the adapter itself is their shared click listener.
				holder.btnCalendarAdd.setTag(R.attr.order_postion, position + 1);
				holder.btnCalendarAdd.setOnClickListener(this);
				holder.btnInviteOrPunch.setTag(R.attr.order_postion, position + 1);
				holder.btnInviteOrPunch.setOnClickListener(this);
			} else {
				if (bShowFinishedTitle) {
					holder.layoutTitle.setVisibility(View.VISIBLE);
					holder.tvTitle.setText(mContext.getString(R.string.finished));
				} else {
					holder.layoutTitle.setVisibility(View.GONE);
				}
				// Finished orders lose the calendar action and hide the whole button bar and the
				// divider.
				holder.btnCalendarAdd.setVisibility(View.GONE);
				holder.btnCalendarAdd.setOnClickListener(null);
				holder.buttonLayout.setVisibility(View.GONE);
				holder.lineView.setVisibility(View.GONE);
				holder.layoutWholeItem.setPadding(paddingBase * 3, 0, paddingBase * 3, paddingBase * 2);
			}

			if (cardOrder.getClassName() != null) {
				holder.tvOrderName.setText(cardOrder.getClassName());
			} else {
				holder.tvOrderName.setText("");
			}

			if (startTime != null && endTime != null) {
				// Start and end use the same pattern and are joined with a hyphen; if either date
				// is missing, the text is cleared so a recycled row shows no stale range.
				SimpleDateFormat dformatTime = new SimpleDateFormat(mContext.getString(R.string.fomat_ignore_year_month_day_week), Locale.getDefault());
				holder.tvOrderTime.setText(dformatTime.format(startTime) + "-" + dformatTime.format(endTime));
			} else {
				holder.tvOrderTime.setText("");
			}

			CardSimpleMerchant merchant = cardOrder.getMerchant();
			if (merchant != null && merchant.getName() != null) {
				holder.tvMerchantName.setText(merchant.getName());
			} else {
				holder.tvMerchantName.setText("");
			}

			holder.ivClassType.setImageResource(CardClass.getClassTypeDrawableID(cardOrder.getCategory()));
		}
		return convertView;
	}

	private class ViewHolder {
		private TextView tvHeadDate;
		private TextView tvOrderName;
		private TextView tvOrderTime;
		private TextView tvMerchantName;
		private ImageView ivClassType;

		private TextView tvTitle;
		private TextView btnInviteOrPunch;
		private TextView btnCalendarAdd;
		private View lineView;
		private View vHeadLogo;
		private LinearLayout buttonLayout;
		private LinearLayout layoutTitle;
		private RelativeLayout layoutWholeItem;
	}

	public void setOnInviteOrPunchItemClickListener(OnInviteOrPunchItemClickListener onInviteOrPunchItemClickListener) {
		this.mOnInviteOrPunchItemClickListener = onInviteOrPunchItemClickListener;
	}

	/**
	 * Receives button taps from rows of active orders; postion is the 1-based index that getItem
	 * accepts.
	 */
	public interface OnInviteOrPunchItemClickListener {
		void onInviteClick(View v, int postion);

		void onCalendarClick(View v, int postion);
	}
}
