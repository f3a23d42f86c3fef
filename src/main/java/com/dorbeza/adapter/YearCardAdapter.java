/*
 * Shows CardYear entries as MembershipCardView rows. The adapter keeps its own list and copies the
 * caller's items into it, so later changes to the caller's list appear only after setDatas.
 * Recycled views are reused and given their CardYear through setData.
 */
package com.dorbeza.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dorbeza.model.CardYear;
import com.dorbeza.view.MembershipCardView;

import java.util.ArrayList;
import java.util.List;

public class YearCardAdapter extends BaseAdapter {

	private List<CardYear> cardYears = new ArrayList<CardYear>();
	private Context mContext;
	private static final String format = "¥%s";

	public YearCardAdapter(Context context, List<CardYear> cardYears) {
		mContext = context;
		this.cardYears.addAll(cardYears);
	}

	/**
	 * Replaces the contents in place. A null list just clears them, and notifyDataSetChanged then
	 * redraws the rows.
	 */
	public void setDatas(List<CardYear> cardYears) {
		this.cardYears.clear();
		if (cardYears != null) {
			this.cardYears.addAll(cardYears);
		}
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return cardYears == null ? 0 : cardYears.size();
	}

	@Override
	public Object getItem(int position) {
		return cardYears == null ? null : cardYears.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		MembershipCardView view;
		if (convertView == null) {
			view = new MembershipCardView(mContext);
		} else {
			// The cast assumes every recycled view was created by this adapter.
			view = (MembershipCardView) convertView;
		}
		view.setData((CardYear) getItem(position));
		return view;
	}

}
