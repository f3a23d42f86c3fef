/*
 * Fills each favorite-gym row with the gym's name, address, sport icons and logo, reusing row
 * views through a ViewHolder stored in the view tag. setData first hides all six sport icons. It
 * then shows each icon whose label equals one of the gym's tag strings, and loads the logo by key
 * with a bundled venue picture as fallback.
 */
package com.dorbeza.activity.user;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorbeza.base.adapter.XSimpleAdapter;
import com.dorbeza.model.response.UserFavoriteGymsResponse;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.view.LazyImageView;
import com.dorbeza.xx.R;

import java.util.List;

public class FavoriteGymListAdapter extends XSimpleAdapter<UserFavoriteGymsResponse.UserFavoriteGym> {

	private Context mContext;

	public FavoriteGymListAdapter(Context con, List<UserFavoriteGymsResponse.UserFavoriteGym> list) {
		super(con, list);
		mContext = con;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Inflates and looks up the row's views only when convertView is null; a recycled row gets
		// its holder back from the tag, so setData must overwrite every field it uses.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.ui_collection_layout,
					null);
			holder.logo = (LazyImageView) convertView
					.findViewById(R.id.imageView_merchant);
			holder.merchantName = (TextView) convertView
					.findViewById(R.id.name_of_club);
			holder.merchantLoc = (TextView) convertView
					.findViewById(R.id.location_of_club);
			holder.ivSwim = (ImageView) convertView.findViewById(R.id.iv_swim);
			holder.ivBike = (ImageView) convertView.findViewById(R.id.iv_bike);
			holder.ivHickey = (ImageView) convertView.findViewById(R.id.iv_hickey);
			holder.ivYoga = (ImageView) convertView.findViewById(R.id.iv_yoga);
			holder.ivDance = (ImageView) convertView.findViewById(R.id.iv_dance);
			holder.ivWushu = (ImageView) convertView.findViewById(R.id.iv_wushu);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		setData(holder, getItem(position));
		return convertView;
	}

	private void setData(ViewHolder holder, UserFavoriteGymsResponse.UserFavoriteGym userFavoriteGym) {
		holder.merchantName.setText(userFavoriteGym.name);

		holder.merchantLoc.setText(userFavoriteGym.address);
		List<String> cateList = userFavoriteGym.tags;
		// All icons are hidden first because a recycled row keeps the visibility set for the gym
		// it showed before; without this, icons would carry over between gyms.
		holder.ivSwim.setVisibility(View.GONE);
		holder.ivBike.setVisibility(View.GONE);
		holder.ivHickey.setVisibility(View.GONE);
		holder.ivYoga.setVisibility(View.GONE);
		holder.ivDance.setVisibility(View.GONE);
		holder.ivWushu.setVisibility(View.GONE);
		// A null or empty tag list leaves all icons hidden. Matching is exact string equality,
		// tags outside the six labels are ignored, and a repeated tag just sets the same icon
		// visible again.
		if (LangUtils.isNotEmpty(cateList)) {
			for (String name : cateList) {
				if (name.equals("器械健身")) {
					holder.ivHickey.setVisibility(View.VISIBLE);
				} else if (name.equals("游泳")) {
					holder.ivSwim.setVisibility(View.VISIBLE);
				} else if (name.equals("瑜伽")) {
					holder.ivYoga.setVisibility(View.VISIBLE);
				} else if (name.equals("舞蹈")) {
					holder.ivDance.setVisibility(View.VISIBLE);
				} else if (name.equals("单车")) {
					holder.ivBike.setVisibility(View.VISIBLE);
				} else if (name.equals("武术")) {
					holder.ivWushu.setVisibility(View.VISIBLE);
				}
			}
		}
		if (!LangUtils.isEmpty(userFavoriteGym.logoUrl)) {
			// The bundled venue picture is used when there is no logo URL or if setImageKey throws.
			try {
				holder.logo.setImageKey(userFavoriteGym.logoUrl);
			} catch (Exception e) {
				holder.logo.setImageResource(R.drawable.venue_pic);
			}
		} else {
			// Drops a load still running for the gym this row showed before.
			holder.logo.setImageKey(null);
			holder.logo.setImageResource(R.drawable.venue_pic);
		}
	}

	/**
	 * Child views of one row, looked up once at inflation; the six ImageViews are the sport icons
	 * toggled by setData.
	 */
	private static class ViewHolder {
		/**
		 * 健身房logo
		 */
		LazyImageView logo;
		/**
		 * 健身房名字
		 */
		TextView merchantName;
		/**
		 * 健身房地址
		 */
		TextView merchantLoc;

		/**
		 * 是否有器械
		 */
		ImageView ivHickey;
		/**
		 * 是否有游泳
		 */
		ImageView ivSwim;
		/**
		 * 是否有瑜伽
		 */
		ImageView ivYoga;
		/**
		 * 是否有舞蹈
		 */
		ImageView ivDance;
		/**
		 * 是否有动感单车
		 */
		ImageView ivBike;
		/**
		 * 是否有武术
		 */
		ImageView ivWushu;

	}
}
