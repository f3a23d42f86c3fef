/*
 * Receives Baidu push callbacks and turns them into app behavior. A successful bind hands the
 * channel id to CardPushManager for server registration, a pass-through message becomes a local
 * notification, and a tap on a push notification opens a screen chosen from its custom content.
 * Whether a message is shown depends on per-category switches read from CardManager. Both message
 * and click handling branch on whether CardActivityManager reports live activities, and when none
 * are alive MainActivity is started with a need_jump_other_activities value instead of the target
 * screen. The tag, unbind and arrival callbacks do nothing.
 */
package com.dorbeza.push;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.alibaba.fastjson.JSONObject;
import com.baidu.android.pushservice.PushMessageReceiver;
import com.dorbeza.activity.AdvertisementActivity;
import com.dorbeza.activity.MainActivity;
import com.dorbeza.activity.circle.MessageActivity;
import com.dorbeza.activity.circle.MessagePostActivity;
import com.dorbeza.activity.circle.MessageTypeActivity;
import com.dorbeza.manager.CardActivityManager;
import com.dorbeza.manager.CardManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.utils.IOUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.SysUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.xx.R;

import java.util.List;

public class BaiduPushReceiver extends PushMessageReceiver {
	
	/**
	 * The type constants are compared with the "type" key of a clicked notification's custom
	 * content, and the subtype constants with "msg_type"; only types 0, 1 and 9 get their own
	 * routing.
	 */
	private static final int TYPE_SYSMTE_MSG = 0;
	private static final int TYPE_AD = 1;
	private static final int TYPE_SYSMTE_MSG_SUBTYPE = 0;
	private static final int TYPE_AD_SUBTYPE = 1;
	private static final int TYPE_GO_PUNCH = 9;
	
	/**
	 * Every local notification is posted under this one id, so a new push replaces the one already
	 * shown instead of adding another.
	 */
	public static final int NOTIFICATION_CIRCLE_UNREAD_ID = 4946;
	
	@Override
	public void onBind(Context context, int errorCode, String appid,
			String userId, String channelId, String requestId) {
		String responseString = "baidu  onBind errorCode=" + errorCode 
				+ " appid=" + appid + " userId=" + userId + " channelId=" + channelId 
				+ " requestId=" + requestId + "; app_version=" + SysUtils.APP_VERSION_NAME;
		LogUtils.d(responseString);
		// Only a zero error code counts as a successful bind, and it is the channel id, not the
		// user id, that gets registered.
		if (errorCode == 0) {
			CardPushManager.getInstance().savePushUserId(channelId);
		}
	}

	@Override
	public void onDelTags(Context context, int errorCode, List<String> successTags,
			List<String> failTags, String requestId) {
	}

	@Override
	public void onListTags(Context context, int errorCode, List<String> tags, String requestId) {
	}

	@Override
	public void onMessage(Context context, String message, String customContentString) {
		LogUtils.d("baidu push onMessage message = %s customString = %s", message, customContentString);
		JSONObject jsonObject = WebUtils.parseJsonObject(message);
		JSONObject jsonContent = WebUtils.getJsonObject(jsonObject, "custom_content");
		// feed_type stays 0 when custom_content is absent, and 0 or any value other than 1, 2 or 3
		// leaves shouldShow true; for example, feed_type 2 is shown only if the comments switch is
		// on.
		int feedType = 0;
		if(jsonContent != null){
			feedType = WebUtils.getJsonInt(jsonContent, "feed_type", 0);
		}
		boolean isLikeOn = CardManager.isLikePushOn();
		boolean isCommentOn = CardManager.isCommentsPushOn(); 
		boolean isFollowPushOn = CardManager.isFollowPushOn();
		boolean shouldShow = true;
		if(3 == feedType){
			shouldShow = isFollowPushOn;
		}else if(1 == feedType){
			shouldShow = isLikeOn;
		}else if(2 == feedType){
			shouldShow = isCommentOn;
		}
		// This runs before the gate, so unread circle state is refreshed even when the user has
		// turned this category off.
		CardSessionManager.getSessionManager().checkUnreadCircle(true);
		if(shouldShow){
			// A missing title or description falls back to the default string resources.
			String title = WebUtils.getJsonString(jsonObject, "title", context.getResources().getString(R.string.push_title_default));
			String description = WebUtils.getJsonString(jsonObject, "description", context.getResources().getString(R.string.push_desc_default));
	        createNotification(context, title, description);
		}
	}
	
	/**
	 * Builds an auto-cancelling notification whose tap target is decided right now by
	 * getDefalutIntent, and posts it under the shared id.
	 */
	private void createNotification(Context mContext,String title,String description){
		NotificationManager nfm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
		Notification notification;
		builder.setContentTitle(title)
		.setContentText(description)
		.setContentIntent(getDefalutIntent(mContext,Notification.FLAG_AUTO_CANCEL))
		.setWhen(System.currentTimeMillis())
		.setAutoCancel(true)  //设置push消息自动清除
		.setSmallIcon(R.mipmap.ic_launcher);

		notification = builder.build();
		nfm.notify(NOTIFICATION_CIRCLE_UNREAD_ID, notification);
	}
	
	public PendingIntent getDefalutIntent(Context mContext,int flags){
		Intent intent = null;
		// The target is chosen when the notification is built, not when it is tapped. If
		// MessageTypeActivity is already on top, it is refreshed right away and the notification
		// also gets the intent.
		if (CardActivityManager.liveActivityCount() > 0) {
			Activity topActivity = CardActivityManager.getActiveActivity();
			if(topActivity != null && topActivity instanceof MessageTypeActivity){
				MessageTypeActivity messageUC = (MessageTypeActivity) topActivity;
				messageUC.refreshData();
				intent = new Intent(mContext, MessageTypeActivity.class);
			}else{
				intent = new Intent(mContext, MessageTypeActivity.class);
			}
		}else{
			// With no live activity, MainActivity is opened instead, carrying
			// need_jump_other_activities 3.
			intent = new Intent(mContext, MainActivity.class);
			intent.putExtra("need_jump_other_activities", 3);
		}
		// The request code is always 1, and the caller's flags are passed straight through.
		return PendingIntent.getActivity(mContext, 1, intent, flags);
	}
	
	@Override
	public void onNotificationArrived(Context context, String title, String description,
			String customContentString) {
	}

	@Override
	public void onNotificationClicked(Context context, String title,
			String description, String customContentString) {
		LogUtils.d("baidu push onNotificationClicked title = %s message = %s customString = %s count = %s application = %s currentActivity = %s", 
				title, 
				description,
				customContentString,
				CardActivityManager.liveActivityCount(),
				CardManager.getApplicationContext(),
				CardActivityManager.getActiveActivity());
		JSONObject jsonObject = WebUtils.parseJsonObject(customContentString);
		// Both values are -1 when their key is missing, and a type of -1 or any unlisted type
		// takes the last branch, which just opens MainActivity.
		int msgType = WebUtils.getJsonInt(jsonObject, "type", -1);
		int subMsgType = WebUtils.getJsonInt(jsonObject, "msg_type", -1);
		LogUtils.d(">>>> onNotificationClicked type=%s; msgType=%s", msgType, subMsgType);
		
		if ((msgType == TYPE_SYSMTE_MSG) || (msgType == TYPE_AD) || (msgType == TYPE_GO_PUNCH)) {
			if (CardActivityManager.liveActivityCount() > 0) {// 应用仍在运行
				Intent intent = null;
				if (msgType == TYPE_SYSMTE_MSG) {
					if (subMsgType == TYPE_SYSMTE_MSG_SUBTYPE) {
						intent = new Intent(context, MessageActivity.class);
						intent.putExtra("need_jump_other_activities", 0);
					} else {
						intent = new Intent(context, MainActivity.class);
					}
				} else if(msgType == TYPE_AD){
					if(subMsgType == TYPE_AD_SUBTYPE){
						// The stored ad position is reset to "0" before the ad screen opens. For
						// example, type 1 with msg_type 1 opens AdvertisementActivity, while type
						// 1 with any other msg_type opens MainActivity.
						IOUtils.savePreferenceValue("ad_skim_position", "0");
						intent = new Intent(context, AdvertisementActivity.class);
						intent.putExtra("need_jump_other_activities", 2);
					} else {
						intent = new Intent(context, MainActivity.class);
					}
				} else if(msgType == TYPE_GO_PUNCH){
					// Gym id, gym name, order id and course type are copied from the push, with -1
					// or an empty name when a key is absent.
					intent = new Intent(context, MessagePostActivity.class);
					long gymId = WebUtils.getJsonLong(jsonObject, "gym_id", (long)-1);
					intent.putExtra("msg_gym_id", gymId);
					String gymName = WebUtils.getJsonString(jsonObject, "gym_name", "");
					intent.putExtra("msg_gym_name", gymName);
					int orderId = WebUtils.getJsonInt(jsonObject, "order_id", -1);
					intent.putExtra("msg_order_id", orderId);
					int courseType = WebUtils.getJsonInt(jsonObject, "course_type", -1);
					intent.putExtra("msg_course_type", courseType);
					intent.putExtra("msy_type", 1);
				} else {
					intent = new Intent(context, MainActivity.class);
				}
				// This flag is required because a receiver's context has no task of its own to
				// start an activity in.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			} else {
				// With no live activity, MainActivity is always the one started. The destination
				// goes in need_jump_other_activities as 0, 2 or 4, matching the branches above,
				// and other subtypes get no extra.
				Intent intent = new Intent(context, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (msgType == TYPE_SYSMTE_MSG && subMsgType == TYPE_SYSMTE_MSG_SUBTYPE) {
					intent.putExtra("need_jump_other_activities", 0);
				} else if(msgType == TYPE_AD && subMsgType == TYPE_AD_SUBTYPE){
					intent.putExtra("need_jump_other_activities", 2);
				} else if(msgType == TYPE_GO_PUNCH){
					// The same gym extras as in the running case are added, so both paths pass the
					// same fields.
					intent.putExtra("need_jump_other_activities", 4);
					long gymId = WebUtils.getJsonLong(jsonObject, "gym_id", (long)-1);
					intent.putExtra("msg_gym_id", gymId);
					String gymName = WebUtils.getJsonString(jsonObject, "gym_name", "");
					intent.putExtra("msg_gym_name", gymName);
					int orderId = WebUtils.getJsonInt(jsonObject, "order_id", -1);
					intent.putExtra("msg_order_id", orderId);
					int courseType = WebUtils.getJsonInt(jsonObject, "course_type", -1);
					intent.putExtra("msg_course_type", courseType);
					intent.putExtra("msy_type", 1);
				}
				context.startActivity(intent);
			}
		} else {
			Intent intent = new Intent(context, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	@Override
	public void onSetTags(Context context, int errorCode, List<String> successTags,
			List<String> failTags, String requestId) {
	}

	@Override
	public void onUnbind(Context context, int errorCode, String requestId) {
	}

}
