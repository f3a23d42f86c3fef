/*
 * List adapter for inviting Weibo friends. It copies the given users and shows each user's name
 * and avatar. Taps on a row's invite button are forwarded to the registered
 * SinaInviteClickListener with that row's position. setData replaces the rows and redraws. The
 * invite listener must be set before any invite tap, because the click handler calls it directly.
 */
package com.dorbeza.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.view.RoundLazyImageView;
import com.dorbeza.xx.R;
import com.sina.api.SinaUser;

import java.util.ArrayList;
import java.util.List;

public class InviteSinaFriendAdapter extends BaseAdapter {
	/**
	 * Created in the constructor and afterwards only cleared or refilled, so the list object is
	 * never replaced.
	 */
	private List<SinaUser> mData;
	private Context mContext;
	SinaInviteClickListener inviteListener;
	
	
	public void setInviteListener(SinaInviteClickListener inviteListener) {
		this.inviteListener = inviteListener;
	}
	public InviteSinaFriendAdapter(Context context, List<SinaUser> data) {
		mContext = context;
		mData = new ArrayList<>();
		if (LangUtils.isNotEmpty(data)) {
			mData.addAll(data);
		}
	}
	
	/**
	 * A null argument leaves an empty list rather than the old rows.
	 */
	public void setData(List<SinaUser> data) {
		mData.clear();
		if (null != data) {
			mData.addAll(data);
		}
		notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public SinaUser getItem(int position) {
		return mData == null ? null : mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.adapter_weibo_contacts_item, null);
			holder = new ViewHolder();
			holder.nameTv = (TextView) ViewUtils.find(convertView, R.id.sina_friends_main_name);
			holder.logoImg = (RoundLazyImageView) ViewUtils.find(convertView, R.id.sina_friends_logo_img);
			holder.inviteTv = (TextView) ViewUtils.find(convertView, R.id.tv_phone_contact_invite);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final SinaUser user = mData.get(position);
		
		holder.nameTv.setText(user.name);
		// The loading placeholder is set first and stays unless the avatar address is an empty
		// string, in which case the default avatar becomes the placeholder.
		holder.logoImg.setDefaultImageResId(R.drawable.ic_user_logo_loading_72_in_list);
		if (user.avatar_large != null) {
			if (user.avatar_large.equals("")) {
				holder.logoImg.setDefaultImageResId(R.drawable.ic_user_logo_default_72_in_list);
			}
			holder.logoImg.setImageKey(user.avatar_large);
		}else {
			// With no avatar address at all, the default image is shown directly and no load is
			// requested.
			holder.logoImg.setImageResource(R.drawable.ic_user_logo_default_72_in_list);
		}
		
		// A new listener is created on every bind so it captures this bind's position, and a
		// recycled view therefore reports the row it now shows.
		holder.inviteTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				inviteListener.onSinaInviteClickListener(position);
			}
		});
		
		return convertView;
	}

	class ViewHolder {
		TextView nameTv;            //好友姓名
		RoundLazyImageView logoImg; //好友头像
		TextView inviteTv;          //邀请按钮
	}
	public static interface SinaInviteClickListener
	{
		void onSinaInviteClickListener(int position);
	}
}
