/*
 * Feeds a list view with card messages, inflating the msg_item layout only when no recycled row is
 * passed in and caching its child views in a ViewHolder kept as the row's tag. For each row,
 * getView compares the message with the one above it to decide whether to show a date header. It
 * then uses the message type to pick a detail block and fills it by scanning the message text line
 * by line for labels taken from string resources. Order and sign-in rows can get click handlers
 * that open a class page or a year-card page. setList replaces the adapter's own copy of the data
 * and triggers a redraw.
 */
package com.dorbeza.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorbeza.activity.ClassInfoActivity;
import com.dorbeza.activity.YearCardActivity;
import com.dorbeza.model.CardMessage;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.xx.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MessageAdapter extends BaseAdapter{
	private Context mContext;
	/**
	 * The adapter's private copy of the messages, filled by the constructor and by setList; the
	 * caller's list object is never stored.
	 */
	private List<CardMessage> mLists;
	

	/**
	 * Copies msgs into a new list, so later changes to the caller's list show only after setList;
	 * msgs must not be null, since addAll would throw.
	 */
	public MessageAdapter(Context context, List<CardMessage> msgs) {
		super();
		this.mContext = context;
		mLists = new ArrayList<CardMessage>();
		mLists.addAll(msgs);
	}

	 @Override
     public int getCount() {
		 return mLists == null ? 0 : mLists.size();
     }

	 /**
	  * Clears and refills the same list instance instead of replacing it, then
	  * notifyDataSetChanged makes the list view call getView again for the rows it shows.
	  */
	 public void setList(List<CardMessage> msgs) {
		 if (mLists == null) {
			 mLists = new ArrayList<CardMessage>();
		 }
		
		 mLists.clear();
		 mLists.addAll(msgs);
		 
		 notifyDataSetChanged();
	 }
	 
     @Override
     public CardMessage getItem(int position) {
    	 // Returns null instead of throwing for an out-of-range position; getView relies on this
    	 // when it asks for position - 1 on the first row.
    	 return (mLists != null && position < mLists.size() && position >= 0) ? mLists.get(position) : null;
     }

     @Override
     public long getItemId(int position) {
         // The position doubles as the ID, so an ID names a slot, not a particular message, once
         // setList changes the data.
         return position;
     }

     @Override
     public View getView(final int position, View convertView, ViewGroup parent) {
    	 ViewHolder holder;  
    	 // A null convertView means there is no recycled row to reuse, so the layout is inflated
    	 // and every child is looked up once, then reused later through the tag.
    	 if (convertView == null) {  
    		 holder = new ViewHolder();   
    		 convertView = View.inflate(mContext, R.layout.msg_item, null); 
    		
    		 holder.dateShow = (TextView) convertView.findViewById(R.id.msg_show_date);
    		 holder.msgTitle = (TextView) convertView.findViewById(R.id.msg_title);
    		 holder.msgType = (TextView) convertView.findViewById(R.id.msg_type);
    		 holder.dateMsg = (TextView) convertView.findViewById(R.id.msg_title_date);
    		 holder.msgPreDesc = (TextView) convertView.findViewById(R.id.msg_pre_desc);
    		 
    		 holder.orderLayout = (RelativeLayout) convertView.findViewById(R.id.msg_order_layout);
    		 holder.orderTitle = (TextView) convertView.findViewById(R.id.order_details_title);
    		 holder.orderGym = (TextView) convertView.findViewById(R.id.order_details_gym);
    		 holder.orderTime = (TextView) convertView.findViewById(R.id.order_details_time);
    		 holder.orderVerify = (TextView) convertView.findViewById(R.id.order_details_vertify);
    		 
    		 holder.buyLayout = (RelativeLayout) convertView.findViewById(R.id.msg_buy_layout);
    		 holder.buyMoney = (TextView) convertView.findViewById(R.id.buy_details_money);
    		 holder.buyNo = (TextView) convertView.findViewById(R.id.buy_details_no);
    		 holder.buyTile = (TextView) convertView.findViewById(R.id.buy_details_title);
    		 holder.buyStartTime = (TextView) convertView.findViewById(R.id.buy_details_vip_time);
    		
    		 holder.inviteLayout = (RelativeLayout) convertView.findViewById(R.id.msg_invite_layout);
    		 holder.inviteBalance = (TextView) convertView.findViewById(R.id.invite_balance);
    		 holder.invitePhone = (TextView) convertView.findViewById(R.id.invite_phone_number);
    		 holder.inviteTime = (TextView) convertView.findViewById(R.id.invite_time);
    		
    		 holder.layoutContent = (RelativeLayout)convertView.findViewById(R.id.layout_bg);
    		 holder.reminder = (TextView) convertView.findViewById(R.id.msg_reminder);
    		 
    		 convertView.setTag(holder);  
    	 }  
    	 else {  
    		 holder = (ViewHolder)convertView.getTag();  
    	 }  
    	 
    	
		// At position 0, position - 1 is out of range and getItem returns null, so the first row
		// always shows its date header.
		CardMessage cmPre = getItem(position - 1);
		CardMessage cm = getItem(position);
		
		if (cm == null) {
			return convertView;
		}
		
		boolean isShowYearMonth = false;
		if (cmPre == null) {
			isShowYearMonth = true;
		} else {
			
			// A header is shown when LangUtils reports any nonzero day gap to the previous
			// message, so two messages on the same day share one header while a message on the
			// next day starts a new one.
			if ((Math.abs(LangUtils.daysBetweenDate(cmPre.getDate(), cm.getDate())) > 0)) {
				isShowYearMonth = true;
			}
		}
		// Messages from today use the hour-minute format from resources and all others use the
		// general message format; a null date leaves both date views empty.
		SimpleDateFormat dateFormat = new SimpleDateFormat(mContext.getString(R.string.fomat_msg_date), Locale.getDefault());
		if ((getItem(position).getDate() != null) && LangUtils.isSameDay(getItem(position).getDate(), new Date())) {
			dateFormat = new SimpleDateFormat(mContext.getString(R.string.fomat_msg_date_hour_min), Locale.getDefault());
		}
		holder.dateShow.setVisibility((isShowYearMonth ? View.VISIBLE : View.GONE));
		String date = (getItem(position).getDate() != null) ? dateFormat.format(getItem(position).getDate()) : "";
		if (isShowYearMonth) {
			holder.dateShow.setText(date);
		}
		holder.dateMsg.setText(date);

		int type = getItem(position).getType();
		boolean isMessage = false;
		boolean isOverDue = false;
		boolean isOrder = false;
		boolean isBuy = false;
		boolean isInvite = false;
		boolean isSignIn = false;
		
		// Falls back to the generic message label when the message has no source.
		String strSource = ((LangUtils.isNotEmpty(getItem(position).getSource())) ? getItem(position).getSource() : mContext.getString(R.string.message_msg));
		holder.msgType.setText(strSource);
		
		// Type 1 is a purchase, types 2 to 5 are orders and type 6 is a sign-in. Any other type
		// is drawn as a plain message, with every detail block hidden.
		switch (type) {
		case 1:
			isMessage = true;
			isBuy = true;
			break;
		case 2:
			isMessage = true;
			isOrder = true;
			break;
		case 3:
			isMessage = true;
			isOrder = true;
			break;
		case 4:
			isMessage = true;
			isOrder = true;
			break;
		case 5:
			isMessage = true;
			isOrder = true;
			break;
		case 6:
			isMessage = true;
			isSignIn = true;
			break;
		default:
			isMessage = true;
		}
		
		final CardMessage msg = getItem(position);
		// Each line of the text is checked on its own for a label further down; a text without
		// newlines becomes a single element.
		final String[] content = msg.getText().split("\n");
		if (isMessage) {
			// Rows are recycled, so the listeners, the link mask and all detail blocks are reset
			// here before the type branch turns on what it needs; otherwise a row could keep a
			// handler or block from an earlier message.
			holder.layoutContent.setClickable(true);
			holder.layoutContent.setOnClickListener(null);
			holder.reminder.setOnClickListener(null);
			holder.reminder.setClickable(false);
			holder.inviteLayout.setVisibility(View.GONE);
			holder.buyLayout.setVisibility(View.GONE);
			holder.orderLayout.setVisibility(View.GONE);
			
			if (!isSignIn) { // 非签到消息时识别电话号码
				holder.reminder.setAutoLinkMask(Linkify.PHONE_NUMBERS);
			} else {
				holder.reminder.setAutoLinkMask(0);
			}
			// Title, pre-description and remark are trimmed before display, so none of them may be
			// null.
			holder.msgTitle.setText(msg.getTitle().trim());
			holder.msgPreDesc.setText(msg.getPreDesc().trim());
			String mark = msg.getRemark().trim();
			String details = ViewUtils.getString(R.string.view_detail);
			if (mark.contains(details)) {
				SpannableString span1 = new SpannableString(mark);
				// Underlines from the last occurrence of the view-detail text to the end of the
				// remark, so text before that occurrence stays plain.
				span1.setSpan(new UnderlineSpan(), mark.lastIndexOf(details), mark.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				holder.reminder.setText(span1);
			} else {
				holder.reminder.setText(mark);
			}
			
			if (LangUtils.isEmpty(mark)) {
				holder.reminder.setVisibility(View.GONE);
			} else {
				holder.reminder.setVisibility(View.VISIBLE);
			}
			holder.msgType.setBackgroundResource(isOverDue ? R.drawable.shape_msg_type_gray_bg : R.drawable.shape_msg_type_msg_bg);
			
			
			if (isOrder || isSignIn) { 
				
				if (LangUtils.isEmpty(msg.getCourseID())) {
					holder.layoutContent.setOnClickListener(null);
				}
				
				// An order whose remark contains the apology text, or that has no course ID, is not
				// clickable. Other orders open the class page with the course ID.
				if (isOrder && !isSignIn) {
					if (mark.contains(ViewUtils.getString(R.string.message_adapter_sorry)) || LangUtils.isEmpty(msg.getCourseID())) {
						holder.layoutContent.setOnClickListener(null);
					} else {
						holder.layoutContent.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Bundle bundle = new Bundle();
								// Reads the item at click time through the captured position, so
								// after setList the click uses whichever message then sits at that
								// position.
								bundle.putString("single_card_class_id", getItem(position).getCourseID());
								Intent intent = new Intent(mContext, ClassInfoActivity.class);
								intent.putExtras(bundle);
								mContext.startActivity(intent);
							}
						});
					}
				} else if (!isOrder && isSignIn) {
					// Only sign-in messages whose card info equals 1 link to the year-card page;
					// both the reminder and the whole row open it with the gym ID converted to a
					// string.
					if (msg.getCardInfo() != 1) {
						holder.reminder.setOnClickListener(null);
						holder.layoutContent.setOnClickListener(null);
						
					} else {
						holder.reminder.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Bundle bundle = new Bundle();
								bundle.putString("single_card_merchant_id", LangUtils.parseString(getItem(position).getGYMID()));
								Intent intent = new Intent(mContext, YearCardActivity.class);
								intent.putExtras(bundle);
								mContext.startActivity(intent); 
							}
						});
						holder.layoutContent.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Bundle bundle = new Bundle();
								bundle.putString("single_card_merchant_id", LangUtils.parseString(getItem(position).getGYMID()));
								Intent intent = new Intent(mContext, YearCardActivity.class);
								intent.putExtras(bundle);
								mContext.startActivity(intent); 
							}
						});
					}
				}
				
				holder.orderLayout.setVisibility(View.VISIBLE);
				// Clears the four fields first so that labels missing from this message do not
				// keep text from a recycled row.
				holder.orderGym.setText("");
				holder.orderTime.setText("");
				holder.orderTitle.setText("");
				holder.orderVerify.setText("");
				for (int i = 0; i < content.length; i++) {
					String con = content[i].trim();
					// Lines are matched with else-if, so a line holding two labels fills only the
					// first matching field, and a later line with the same label overwrites an
					// earlier one.
					if (content[i].contains(mContext.getString(R.string.message_order_gym))) { // 场馆
						holder.orderGym.setText(getSpan(con));
					} else if (content[i].contains(mContext.getString(R.string.message_order_time))) { // 上课时间
						holder.orderTime.setText(getSpan(con));
					} else if (content[i].contains(mContext.getString(R.string.message_order_title))) { // 课程
						holder.orderTitle.setText(getSpan(con));
					} else if (content[i].contains(mContext.getString(R.string.message_order_verify))) { // 验证码
						holder.orderVerify.setText(getSpan(con));
					}
				}
			} else if (isBuy) { // 购买了
				
				// Purchase rows get no click handler and only show the purchase block.
				holder.layoutContent.setOnClickListener(null);
				holder.buyLayout.setVisibility(View.VISIBLE);
				holder.buyStartTime.setText("");
				holder.buyTile.setText("");
				holder.buyMoney.setText("");
				holder.buyNo.setText("");
				for (int i = 0; i < content.length; i++) {
					String con = content[i].trim();
					// Both the end-time and the purchase-time labels write to buyStartTime, so
					// whichever matching line comes last in the text is the one shown.
					if (content[i].contains(mContext.getString(R.string.message_buy_end_time))) {
						holder.buyStartTime.setText(getSpan(con));
					} else if (content[i].contains(mContext.getString(R.string.message_buy_goods))) {
						holder.buyTile.setText(getSpan(con));
					} else if (content[i].contains(mContext.getString(R.string.message_buy_money))) {
						holder.buyMoney.setText(getSpan(con));
					} else if (content[i].contains(mContext.getString(R.string.message_buy_no))) {
						holder.buyNo.setText(getSpan(con));
					} else if (content[i].contains(mContext.getString(R.string.message_buy_time))) {
						holder.buyStartTime.setText(getSpan(con));
					}
				}
			} else if (isInvite) {
				holder.inviteLayout.setVisibility(View.VISIBLE);
				
				holder.inviteBalance.setText("");
				holder.invitePhone.setText("");
				holder.inviteTime.setText("");
			}
		}
    	 
        return convertView;
     }
     
     // 冒号之后的部分显示为黑色
     private SpannableString getSpan(String con) {
 		 // The black span starts right after the first full-width colon. If there is none, indexOf
 		 // gives -1, the span starts at 0 and the whole line turns black. For example, a
 		 // seven-character line with the colon at index 2 is black from index 3 to 7.
 		 SpannableString span = new SpannableString(con);
 		span.setSpan(new ForegroundColorSpan(Color.BLACK),
 				con.indexOf("：") + 1, con.length(),
 				Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
 		
 		return span;
 	 }
     
    /**
     * Holds the child views found once at inflation: the header and title views, the order,
     * purchase and invite blocks, and the shared row background and reminder.
     */
    private class ViewHolder{
		 TextView dateShow;
     	 TextView msgTitle;
     	 TextView msgType;
     	 TextView dateMsg;
     	 TextView msgPreDesc;

     	 RelativeLayout orderLayout;
     	 TextView orderTitle;
     	 TextView orderGym;
     	 TextView orderTime;
     	 TextView orderVerify;
     	 
     	 RelativeLayout buyLayout;
     	 TextView buyMoney;
     	 TextView buyNo;
     	 TextView buyTile;
     	 TextView buyStartTime;
    		
     	 RelativeLayout inviteLayout;
     	 TextView inviteBalance;
     	 TextView invitePhone;
     	 TextView inviteTime;
     	 
     	 RelativeLayout layoutContent;
     	 TextView reminder;
	 }
}
