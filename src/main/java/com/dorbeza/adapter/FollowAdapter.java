/*
 * Shows a follow list of users, each with an avatar, a name, an intro and a follow button, and
 * sends a follow request when the button of a user not yet followed is tapped. setOwn hides the
 * buttons for the viewer's own list and redraws. The holder field points at the row currently
 * being bound and setFollowState styles it, so setFollowState must run after getView has set the
 * holder. uploadFollow sends the request and, on success, flags the fan and redraws.
 */
package com.dorbeza.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorbeza.model.Fans;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.view.RoundLazyImageView;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.List;

public class FollowAdapter extends BaseAdapter {
	private Context mContext;
	private List<Fans> mData;
	/**
	 * When true, every follow button is hidden; it is changed through setOwn.
	 */
	private boolean ownFollowList = true;
	private final int FIRST_TYPE = 0;
	private final int OTHERS_TYPE = 1;
	private static final String FOLLOW_URL = "/xxquan/follow";

	public FollowAdapter(Context mContext, List<Fans> data) {
		this.mContext = mContext;
		mData = new ArrayList<Fans>();
		if (data != null) {
			mData.addAll(data);
		}
	}
	
	public void setData(List<Fans> data) {
		mData.clear();
		if (data != null) {
			mData.addAll(data);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	public void setOwn(boolean isOwnFollow) {
		ownFollowList = isOwnFollow;
		notifyDataSetChanged();
	}

	@Override
	public Fans getItem(int position) {
		return mData == null ? null : mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	ViewHolder holder = null;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.ui_fans_view, null);
			holder = new ViewHolder();
			holder.logoImg = (RoundLazyImageView) ViewUtils.find(convertView, R.id.fans_logo_img);
			holder.name = (TextView) ViewUtils.find(convertView, R.id.fans_name);
			holder.sign = (TextView) ViewUtils.find(convertView, R.id.fans_sign);
			holder.follow = (TextView) ViewUtils.find(convertView, R.id.fans_btn_follow);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.follow.setVisibility(ownFollowList ? View.GONE : View.VISIBLE);
		final Fans fans = mData.get(position);
		setFollowState(fans.isFollowed());
		// fans is captured at bind time, so a tap acts on the fan this row showed, and a tap on a
		// fan already followed does nothing.
		holder.follow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!fans.isFollowed()) {
					uploadFollow(fans.getId(), position);
				}
			}
		});
		// The intro is hidden when empty and its text is set only when present, so a hidden row
		// can keep old text that is never shown.
		holder.sign.setVisibility(LangUtils.isEmpty(fans.getIntro()) ? View.GONE : View.VISIBLE);
		if (LangUtils.isNotEmpty(fans.getIntro())) {
			holder.sign.setText(fans.getIntro());
		}
		holder.name.setText(fans.getName());
		// A null avatar shows the default image. An empty key switches the placeholder to the
		// default image. Any other key shows the loading image until setImageKey loads it.
		holder.logoImg.setDefaultImageResId(R.drawable.ic_user_logo_loading_72_in_list);
		if (fans.getAvatar() != null) {
			if (fans.getAvatar().equals("")) {
				holder.logoImg.setDefaultImageResId(R.drawable.ic_user_logo_default_72_in_list);
			}

			holder.logoImg.setImageKey(fans.getAvatar());
		} else {
			holder.logoImg.setImageResource(R.drawable.ic_user_logo_default_72_in_list);
		}

		return convertView;
	}

	/**
	 * Posts uid to FOLLOW_URL. On success, marks the entry that was at the bound index when tapped
	 * and redraws. On failure the button keeps its unfollowed style.
	 */
	private void uploadFollow(int fansID, final int position) {
		// The fan is read now, while position still matches the list that was tapped, so a later
		// setData does not change which object the callback flags.
		final Fans fans = mData.get(position);
		UrlRequest request = new UrlRequest(FOLLOW_URL);
		request.addPostParam("uid", fansID);
		request.setDelegate(new UrlRequest.RequestDelegate() {

			@Override
			public void requestFinished(UrlRequest request) {
				ViewUtils.runInHandlerThread(new Runnable() {

					@Override
					public void run() {
						fans.setFollowed(true);
						notifyDataSetChanged();
					}
				});
			}

			@Override
			public void requestFailed(UrlRequest request, int statusCode, String errorString) {
			}
		});
		request.start();
	}

	/**
	 * Followed entries get plain dark text on a transparent background, and the rest get the
	 * orange outlined button.
	 */
	private void setFollowState(boolean isFollowed) {
		if (isFollowed) {
			holder.follow.setText(R.string.is_favored);
			holder.follow.setTextColor(mContext.getResources().getColor(R.color.dark_shadow));
			holder.follow.setBackgroundResource(R.color.transparency);
		} else {
			holder.follow.setText(R.string.add_favor);
			holder.follow.setTextColor(mContext.getResources().getColorStateList(R.color.btn_orange_text));
			holder.follow.setBackgroundResource(R.drawable.corners_white_stroke_orange);
		}

	}

	private static class ViewHolder {
		TextView name, sign, follow;
		RoundLazyImageView logoImg;
	}
}
