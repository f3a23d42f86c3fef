package com.dorbeza.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorbeza.manager.CardManager;
import com.dorbeza.model.CardMessageUnread;
import com.dorbeza.utils.XEmojiManager;
import com.dorbeza.view.RoundLazyImageView;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 未读消息适配器
 */
public class MessageUnreadAdapter extends BaseAdapter{
	
	private Context mContext;
	private List<CardMessageUnread> mLists;
	private int messageType;

	public MessageUnreadAdapter(Context context) {
		super();
		this.mContext = context;
	}

	/**
	 * Stores the caller's list itself, not a copy, and does not redraw.
	 */
	public void setData(ArrayList<CardMessageUnread> favorites) {
		mLists = favorites;
	}
	
	/**
	 * Does nothing until setData has supplied a non-null list. The item is added to that same
	 * caller-owned list.
	 */
	public void addData(CardMessageUnread d) {
		if (mLists != null && d != null) {
			mLists.add(d);
			notifyDataSetChanged();
		}
	}

	private void setMesgType(int type) {
		messageType = type;
	}
	
	 @Override
     public int getCount() {
		 return mLists == null ? 0 : mLists.size();
     }

     @Override
     public CardMessageUnread getItem(int position) {
    	 // Only a missing list gives null. A position out of range is passed straight to List.get.
    	 return mLists == null ? null : mLists.get(position);
     }

     @Override
     public long getItemId(int position) {
    	 return position;
     }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.message_unread_item, null);
			holder.ivUserLogo = (RoundLazyImageView)convertView.findViewById(R.id.iv_user_logo);
			holder.tvUserName = (TextView)convertView.findViewById(R.id.tv_name);
			holder.tvContent = (TextView)convertView.findViewById(R.id.tv_content);
			holder.tvFollowReminder = (TextView) convertView.findViewById(R.id.care_tv);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		CardMessageUnread cmu = mLists.get(position);
		
		// A null entry returns the row with the recycled row's old contents.
		if (cmu != null) {
			// The loading image is the placeholder while the logo key loads. An empty key switches
			// the placeholder to the default image, and a null key shows the default image at
			// once.
			holder.ivUserLogo.setDefaultImageResId(R.drawable.ic_user_logo_loading_72_in_list);
			if (cmu.getUserLogo() != null) {
				if (cmu.getUserLogo().equals("")){
					holder.ivUserLogo.setDefaultImageResId(R.drawable.ic_user_logo_default_72_in_list);
				}
				holder.ivUserLogo.setImageKey(cmu.getUserLogo());
			} else {
				holder.ivUserLogo.setImageResource(R.drawable.ic_user_logo_default_72_in_list);
			}
			
			String nickName = (cmu.getUserName() != null) ? cmu.getUserName() : "";
			holder.tvUserName.setText(nickName);
			
			// Reset on every bind, since a recycled row may have come from a follow entry.
			holder.tvFollowReminder.setVisibility(View.GONE);
			holder.tvContent.setVisibility(View.VISIBLE);
			
			if(cmu.getType() == 1){
				/*赞*/
				holder.tvContent.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pic_zan_gray, 0, 0, 0);
				holder.tvContent.setText("");
			}else if(cmu.getType() == 2){
				/*评论*/
				holder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				String strContent = cmu.getContent();
				if(cmu.isReply()){
				 	String strPre = mContext.getString(R.string.circle_unread_pre);
				 	String strUserName = cmu.getReplyToUserName();
				 	// A reply to the current user shows the "mine" text instead of the target's
				 	// name.
				 	if ((CardManager.getCardUser() != null) && (cmu.getReplyToUserID() == CardManager.getCardUser().getUserID())) {
				 		strUserName = mContext.getString(R.string.circle_unread_mine);
				 	}
				 	strContent = strPre + strUserName + " : " + strContent;
					SpannableStringBuilder style = new SpannableStringBuilder(strContent);
				 	// The coloured range covers only the name. With a prefix of length 2 and the
				 	// name "Tom", the span is [2, 5).
				 	int index = strPre.length();
				 	style.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.blue_3677c7)), index, index + strUserName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				 	holder.tvContent.setText(style);
				}else{
					holder.tvContent.setText(strContent);
				}
				
				// Emoji codes are parsed over the text as now shown, for both replies and plain
				// comments.
				strContent = holder.tvContent.getText().toString();
				SpannableStringBuilder style = new SpannableStringBuilder(strContent);
				XEmojiManager.parseBeerEmojis(style, 0);
				XEmojiManager.parseIOSEmojis(style, 0);
				holder.tvContent.setText(style); 
			}else{
				holder.tvFollowReminder.setVisibility(View.VISIBLE);
				holder.tvContent.setVisibility(View.GONE);
			}
		}
		
		return convertView;
	}

	private class ViewHolder{
		RoundLazyImageView ivUserLogo;
		TextView tvUserName;
		TextView tvContent;
		TextView tvFollowReminder;
		
	}
}
