/*
 * Shows a list of fans, each with an avatar, a name, an optional intro and a follow button, and
 * lets a logged-in user follow a fan from the list. getView binds each row and attaches a click
 * handler. A tap while logged out opens PhoneConfirmActivity, while a tap on a fan not yet
 * followed calls followUpload, whose success callback flags the fan in mData and redraws. The
 * holder field is shared state: getView sets it for the row being bound and setFollowState styles
 * whatever row it points to, so setFollowState must run after the holder is set in the same
 * getView call.
 */
package com.dorbeza.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorbeza.activity.PhoneConfirmActivity;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.CardUser;
import com.dorbeza.model.Fans;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.view.RoundLazyImageView;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.List;

public class FansAdapter extends BaseAdapter {
	private Context mContext;
	private List<Fans> mData;
	private static final String FOLLOW_URL = "/xxquan/follow";
	private static final String UN_FOLLOW_URL = "/xxquan/unfollow";

	/**
	 * A null context falls back to the application context. This matters in onClick, because a
	 * non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
	 */
	public FansAdapter(Context mContext, List<Fans> data) {
		this.mContext = mContext;
		if (this.mContext == null) {
			this.mContext = CardManager.getApplicationContext();
		}
		// Entries are copied, so later changes to the caller's list reach the adapter only through
		// setData.
		mData = new ArrayList<Fans>();
		if (data != null) {
			mData.addAll(data);
		}
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	public void setData(List<Fans> data) {
		mData.clear();
		if (data != null) {
			mData.addAll(data);
		}
		notifyDataSetChanged();
	}

	@Override
	public Fans getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Holds the row currently being bound; setFollowState reads it, so it is only meaningful
	 * during getView.
	 */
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
		holder.follow.setText(mContext.getString(R.string.fans_care));
		final Fans fans = mData.get(position);
		final int pos = position;
		holder.name.setText(fans.getName());
		// A null avatar shows the default image directly. An empty key switches the placeholder to
		// the default image before the key is set. Any other key shows the loading image until
		// setImageKey loads it.
		holder.logoImg.setDefaultImageResId(R.drawable.ic_user_logo_loading_72_in_list);
		if (fans.getAvatar() != null) {
			if (fans.getAvatar().equals("")) {
				holder.logoImg.setDefaultImageResId(R.drawable.ic_user_logo_default_72_in_list);
			}

			holder.logoImg.setImageKey(fans.getAvatar());
		} else {
			holder.logoImg.setImageResource(R.drawable.ic_user_logo_default_72_in_list);
		}

		if (!LangUtils.isEmpty(fans.getIntro())) {
			holder.sign.setVisibility(View.VISIBLE);
			holder.sign.setText(fans.getIntro());
		} else {
			holder.sign.setVisibility(View.GONE);
		}

		CardUser user = CardSessionManager.getSessionManager().getCardUser();
		// The follow button is hidden on the current user's own entry; when there is no session
		// user, its visibility is left as the recycled view had it.
		if (user != null) {
			holder.follow.setVisibility(user.getUserID() == fans.getId() ? View.GONE : View.VISIBLE);
		}

		holder.follow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Following requires a login, so a logged-out tap goes to phone confirmation
				// instead; a tap on a fan already followed does nothing.
				if (CardSessionManager.getSessionManager().getSessionStatus() != CardSessionManager.SessionStatus.Login) {
					if (mContext instanceof Activity) {
						JumpCenter.Jump2Activity((Activity) mContext, PhoneConfirmActivity.class, -1, null);
					} else {
						Intent intent = new Intent(mContext, PhoneConfirmActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mContext.startActivity(intent);
					}
				} else {
					if (!fans.isFollowed()) {
						followUpload(fans.getId(), pos);
						CardManager.logUmengEvent("Fllow_Friend_List");
					}
				}
			}
		});
		setFollowState(fans.isFollowed());

		return convertView;
	}

	/**
	 * On success, marks the entries with the given fan id, then redraws so
	 * the button shows the followed style.
	 */
	private void followUpload(final int fansID, final int position) {
		CardDataManager.uploadFollowState(fansID, new CardDataManager.DataResultListener() {

			@Override
			public void onFinish(boolean ret, Object... params) {
				if (ret) {
					ViewUtils.runInHandlerThread(new Runnable() {

						@Override
						public void run() {
							for (Fans f : mData) {
								if (f.getId() == fansID) {
									f.setFollowed(true);
								}
							}
							notifyDataSetChanged();
						}
					});
				}
			}
		});
	}

	/**
	 * Styles the button of the row in the shared holder field: followed fans get plain dark text
	 * on a transparent background, and the rest get the orange outlined button.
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
