/*
 * Backs a list that shows one circle post as a header row followed by one row per comment. Row 0
 * is built from a header layout holding the post view, like and reply counts, loading spinners and
 * a grid of liker avatars from a separately supplied avatar adapter. Every later row maps to
 * cccLists at position minus one. Callers push state through setData, setTotalNum, setCardCircle
 * and the two finish flags, and each of these redraws the list. Comment text gets clickable topic
 * and link spans, a long-press copy dialog and a time label. Status clicks from the post view go
 * to a PublishCommentsListener; status 3 also opens a bottom sheet to share, delete or report the
 * post.
 */
package com.dorbeza.adapter;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorbeza.activity.ClassInfoActivity;
import com.dorbeza.activity.PhotoViewPagerActivity;
import com.dorbeza.activity.UserHomePageActivity;
import com.dorbeza.activity.circle.CircleActivity;
import com.dorbeza.activity.circle.CircleTopicActivity;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.CardCircle;
import com.dorbeza.model.CardCircleComments;
import com.dorbeza.utils.CircleDataSetItem;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ShareHelper;
import com.dorbeza.utils.SysUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.XEmojiManager;
import com.dorbeza.view.CircleView;
import com.dorbeza.view.NoScrollGridView;
import com.dorbeza.view.RoundLazyImageView;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CircleCommentsAdapter extends BaseAdapter implements View.OnClickListener   {

	private Context mContext;
	/**
	 * The adapter's own list: the constructor copies the caller's elements into a new ArrayList,
	 * so later edits to the caller's list only show after setData.
	 */
	private List<CardCircleComments> cccLists;
	/**
	 * Post shown in the header; setData, setTotalNum and the share and delete paths dereference it
	 * without a null check.
	 */
	private CardCircle mCardCircleData;
	/**
	 * Only assigned by setCardCircle; while null, the expand arrow and avatar grid clicks do
	 * nothing.
	 */
	private AvatarGridAdapter mAvatarAdapter;

	/**
	 * Until setReplyFinish(true), the header leaves the reply spinner and the empty-list views as
	 * the layout inflated them.
	 */
	private boolean isReplyFinish = false;
	private boolean isLikeFinish  = false ;

	/**
	 * View type ids returned by getItemViewType; they must stay within 0 to getViewTypeCount() -
	 * 1.
	 */
	private final int FIRST_TYPE = 0;
	private final int OTHERS_TYPE = 1;
	public static interface onCommentsItemClickListener{
	}

	/**
	 * One listener shared by every comment avatar; it reads the comment's list index from the view
	 * tag that getView sets just before attaching it.
	 */
	private View.OnClickListener mReplyListLogoClicker;

	public CircleCommentsAdapter(Context context, List<CardCircleComments> ccc, CardCircle cardCircle){
		this.mContext = context;
		this.cccLists = new ArrayList<CardCircleComments>();
		this.cccLists.addAll(ccc);
		this.mCardCircleData = cardCircle;
		initShare();

		if (null == mReplyListLogoClicker){

			mReplyListLogoClicker = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tag holds the index into cccLists (adapter position minus one), so the
					// bounds check covers a list replaced by setData after the row was bound.
					int indexInList = (Integer)v.getTag();

					if (indexInList >= 0 && LangUtils.isNotEmpty(cccLists) && indexInList < cccLists.size()){

						CardCircleComments targetComments = cccLists.get(indexInList);

						if (targetComments != null){
							performClickUserLogo(targetComments.getUserID(), targetComments.getLogo());
						}
					}
				}
			};

		}

	}

	/**
	 * Replaces the post and the avatar adapter together; the new avatar adapter is attached to the
	 * grid the next time the header row binds.
	 */
	public void setCardCircle(CircleDataSetItem item){

		this.mCardCircleData = item.getCardCircle();
		this.mAvatarAdapter = item.getAvatarAdapter();
		notifyDataSetChanged();
	}

	/**
	 * Replaces the contents in place; the reply count is only raised, never lowered, so a server
	 * total larger than the loaded page survives. With replyNum 20, loading 10 comments keeps 20,
	 * while loading 25 sets it to 25.
	 */
	public void setData(List<CardCircleComments> ccc){

		if (cccLists == null){
			cccLists = new ArrayList<>();
		}

		cccLists.clear();
		cccLists.addAll(ccc);

		if (cccLists.size() > mCardCircleData.getReplyNum()) {
			mCardCircleData.setReplyNum(cccLists.size());
		}
		notifyDataSetChanged();
	}

	/**
	 * Unlike setData, this overwrites the reply count unconditionally, even with a smaller number.
	 */
	public void setTotalNum(int num){
		mCardCircleData.setReplyNum(num);
		notifyDataSetChanged();
	}

	public void setReplyFinish(boolean finish){
		isReplyFinish = finish;
		notifyDataSetChanged();
	}

	public void setLikeFinish(boolean finish){
		isLikeFinish = finish;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		if(LangUtils.isEmpty(cccLists)){
			return 1;
		}else{
			return cccLists.size() + 1 ;
		}
	}

	@Override
	public CardCircleComments getItem(int position) {
		if (LangUtils.isEmpty(cccLists) || position == 0) {
			return null;
		}
		return cccLists.get(position - 1);
	}

	@Override
	public int getItemViewType(int position) {
		return position == 0 ? FIRST_TYPE : OTHERS_TYPE;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Holders of the row bound most recently; setCommentsDetailWebSpannble and setCommentsTime
	 * write through oHolder, so they must run inside getView right after that row's holder is
	 * assigned.
	 */
	ViewHolder holder = null;
	OtherViewHolder oHolder = null;
	@SuppressLint("NewApi")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		int type = getItemViewType(position);
		View view = convertView;

		// Header row: it is bound from mCardCircleData and the finish flags rather than from a
		// list item.
		if (type == FIRST_TYPE){ //is first
			if (view == null){

				holder = new ViewHolder();
				view = View.inflate(mContext, R.layout.activity_circle_scroll_layout, null);

				holder.mReplyNum = (TextView) ViewUtils.find(view, R.id.comments_coments_num);
				holder.mLikeNum = (TextView) ViewUtils.find(view, R.id.comments_like_num);
				holder.mLikeGridView = (NoScrollGridView) ViewUtils.find(view, R.id.comments_like_grid_face_pic);
				holder.mCircleView = (CircleView) ViewUtils.find(view, R.id.comments_details);
				holder.mNoComments = (TextView) ViewUtils.find(view, R.id.comments_coments_no_list_warning);
				holder.mPbReply = (ProgressBar) ViewUtils.find(view, R.id.comments_pb_replys);
				holder.mPbLike = (ProgressBar) ViewUtils.find(view, R.id.comments_pb_likes);
				holder.line1 = ViewUtils.find(view, R.id.comments_no_line);
				holder.colorView = ViewUtils.find(view, R.id.comments_margin_color);
				holder.likeArraw = (ImageView) ViewUtils.find(view, R.id.comments_like_arrow);

				view.setTag(holder);

			}else {
				holder = (ViewHolder) view.getTag();
			}

			if (mCardCircleData != null){
				holder.mCircleView.setDatas(mCardCircleData);
				// New listener objects are created on every bind, so each rebind replaces the
				// previous ones.
				holder.mCircleView.setOnCommentsClickListener(new CommentsListener());
				holder.mCircleView.setOnImagesClickListener(new CircleView.OnImagesClickListener() {
					@Override
					public void onImagesClick(View view, int imageItemPostion) {
						if (mCardCircleData != null){
							PhotoViewPagerActivity.PhotoViewPagerIntent intent = new PhotoViewPagerActivity.PhotoViewPagerIntent( mContext );
							intent.setCurrentIndex( imageItemPostion );
							intent.setTotalPhotoes( mCardCircleData.getImgPathOrOriginalUrls());
							mContext.startActivity( intent );
						}
					}
				});
				holder.mLikeNum.setText(String.format(mContext.getString(R.string.circle_like_num), mCardCircleData.getLikeNum()));
				// The expand arrow is shown only with more than 6 likes: 7 shows it, 6 hides it,
				// and INVISIBLE keeps its space in the layout.
				if (mCardCircleData.getLikeNum() > 6){
					holder.likeArraw.setClickable(true);
					holder.likeArraw.setVisibility(View.VISIBLE);
				}else {
					holder.likeArraw.setVisibility(View.INVISIBLE);
					holder.likeArraw.setClickable(false);
				}

				// Toggles the avatar adapter between showing all likers and the short list,
				// rotating the arrow from 0 to -90 degrees when expanding and back when
				// collapsing; each animation starts from a fixed angle.
				holder.likeArraw.setOnClickListener(new View.OnClickListener() {
					@Override
					@SuppressLint("NewApi")
					@TargetApi(Build.VERSION_CODES.HONEYCOMB)
					public void onClick(View v) {
						if (mAvatarAdapter != null){

							if (mAvatarAdapter.isShowAll()){

								ObjectAnimator animator = ObjectAnimator.ofFloat(holder.likeArraw, "rotation", -90F, 0F).setDuration(300);
								animator.start();
								mAvatarAdapter.setShowAll(false);

							}else {

								ObjectAnimator animator = ObjectAnimator.ofFloat(holder.likeArraw, "rotation", 0F, -90F).setDuration(300);
								animator.start();
								mAvatarAdapter.setShowAll(true);
							}
						}

					}
				});

				holder.mReplyNum.setText(String.format(mContext.getString(R.string.circle_reply_num), mCardCircleData.getReplyNum()));

				// Once replies have loaded, the spinner is hidden and the no-comments warning and
				// its two divider views appear only when the list is empty.
				if (isReplyFinish){

					holder.mPbReply.setVisibility(View.INVISIBLE);
					holder.mNoComments.setVisibility(cccLists.size() == 0 ? View.VISIBLE : View.GONE);
					holder.line1.setVisibility(cccLists.size() == 0 ? View.VISIBLE : View.GONE);
					holder.colorView.setVisibility(cccLists.size() == 0 ? View.VISIBLE : View.GONE);
				}
				if (isLikeFinish){
					holder.mPbLike.setVisibility(View.INVISIBLE);
				}else {
					holder.mPbLike.setVisibility(View.VISIBLE);
				}

				// Attached on every bind, so a new adapter from setCardCircle takes effect here.
				holder.mLikeGridView.setAdapter(mAvatarAdapter);

				holder.mLikeGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

						if (mAvatarAdapter != null){
							// The grid position indexes the avatar adapter directly, since the
							// grid shows only avatars.
							CircleActivity.LikeAvatarData tmpData = mAvatarAdapter.getItem(position);

							if (tmpData != null){
								performClickUserLogo(tmpData.id, tmpData.logo);
							}
						}
					}
				});
			}
		}else {
			if (view == null){

				oHolder = new OtherViewHolder();
				view = View.inflate(mContext, R.layout.adapter_circle_comments_view, null);

				oHolder.content = (TextView) ViewUtils.find(view, R.id.comments_details_tv);
				oHolder.imgLogo = (RoundLazyImageView) ViewUtils.find(view, R.id.comments_logo_img);
				oHolder.line = ViewUtils.find(view, R.id.comments_line);
				oHolder.time  =(TextView) ViewUtils.find(view, R.id.comments_time);
				oHolder.name = (TextView) ViewUtils.find(view, R.id.comments_name);
				view.setTag(oHolder);

			}else {
				oHolder = (OtherViewHolder) view.getTag();
			}
			// Comment rows sit one position below their list index because row 0 is the header.
			CardCircleComments tmp = cccLists.get(position - 1);

			// Replies put the target's name in front of the content through a format string;
			// setCommentsDetailWebSpannble reads this text back, so setText must come first.
			if (tmp.isReply()){
				String str = String.format(mContext.getString(R.string.circle_reply_who),  tmp.getToName() + " " + tmp.getConent());
				oHolder.content.setText(str);

			}else {
				oHolder.content.setText(tmp.getConent());
			}

			setCommentsDetailWebSpannble(tmp);

			oHolder.content.setFocusable(true);
			oHolder.content.setFocusableInTouchMode(true);
			// The loading placeholder is set before the image key; an empty logo string switches
			// the placeholder to the default avatar, and a null logo shows the default image
			// directly with no load.
			oHolder.imgLogo.setDefaultImageResId(R.drawable.ic_user_logo_loading_72_in_list);

			if (tmp.getLogo() != null){
				if (tmp.getLogo().equals("")){
					oHolder.imgLogo.setDefaultImageResId(R.drawable.ic_user_logo_default_72_in_list);
				}
				oHolder.imgLogo.setImageKey(tmp.getLogo());
			}else {
				oHolder.imgLogo.setImageResource(R.drawable.ic_user_logo_default_72_in_list);
			}

			if (mReplyListLogoClicker != null){
				// Stores the list index, not the adapter position, for mReplyListLogoClicker.
				oHolder.imgLogo.setTag(Integer.valueOf(position - 1));
				oHolder.imgLogo.setOnClickListener(mReplyListLogoClicker);
			}

			// Formats the comment's server timestamp into the row's time label through oHolder.
			setCommentsTime(tmp.getTime());
			oHolder.name.setText(tmp.getName());
		}

		return view;
	}



	/**
	 * Takes the text already set on the current row and rebuilds it as a styled span string: up to
	 * five #topic# spans, link spans in the gaps between topics and after the last one, a colored
	 * reply target name, and emoji images. It then sets that text back and installs the long-press
	 * copy dialog.
	 */
	private void setCommentsDetailWebSpannble(CardCircleComments ccc) {
		CharSequence text = oHolder.content.getText();

		// Matches an http, https or ftp URL, or a host starting with www, each needing a two to
		// four letter final label, with an optional port and path.
		String url = "((http[s]{0,1}|ftp)://[a-zA-Z0-9\\.\\-]+\\.([a-zA-Z]{2,4})(:\\d+)?(/[a-zA-Z0-9\\.\\-~!@#$%^&*+?:_/=<>]*)?)|(www.[a-zA-Z0-9\\.\\-]+\\.([a-zA-Z]{2,4})(:\\d+)?(/[a-zA-Z0-9\\.\\-~!@#$%^&*+?:_/=<>]*)?)";

		Pattern mWebLinkpattern = Pattern.compile(url);

		// A topic is a hash, 1 to 30 characters that are not hashes, and a closing hash; "#run#"
		// matches.
		Pattern topicPattern = Pattern.compile("#[^#]{1,30}#");

		Matcher topicMatcher = topicPattern.matcher(text);

		oHolder.content.setLinksClickable(true);
		// LinkMovementMethod is what routes touches to the ClickableSpan objects set below;
		// without it the topic and link spans would not respond.
		oHolder.content.setMovementMethod(LinkMovementMethod.getInstance());

		if (LangUtils.isNotEmpty(text)) {
			SpannableStringBuilder style = new SpannableStringBuilder(text);
			style.clearSpans();// should clear old spans

			String currentTopic = null;
			TopicSpan mTopicSpan;
			int previousRangeEnd = 0;
			int endTopicPos = 0;
			int startTopicPos = -1;
			// topicRange[1] is the end of the furthest topic so far and starts at -1;
			// String.indexOf treats a negative start as 0, so the first topic is searched from the
			// beginning.
			int[] topicRange = new int[2];
			topicRange[0] = -1;
			topicRange[1] = -1;
			int count = 0;
			while (topicMatcher.find()) {
				// Only the first five topics get spans; the sixth match breaks out, and text after
				// the fifth topic is scanned only for links.
				if (count++ == 5) {
					break;
				}
				currentTopic = topicMatcher.group();
				mTopicSpan = new TopicSpan(currentTopic);
				// The topic is located by searching the string from the end of the previous topic,
				// which maps repeated topic texts to successive occurrences.
				startTopicPos = text.toString().indexOf(currentTopic, topicRange[1]);
				endTopicPos = startTopicPos + currentTopic.length();

				// Scans the gap between the previous topic (or the start of the text) and this
				// topic for links before the topic span is added.
				if (topicRange[1] <= startTopicPos) {

					int[] subRange = new int[2];
					CharSequence tmpText;
					// subRange[1] is the end of the last link found and serves as the search start
					// for the next one, so identical URLs map to successive positions.
					if (topicRange[1] != -1) {
						tmpText = text.subSequence(topicRange[1], startTopicPos);
						subRange[0] = topicRange[1];
						subRange[1] = topicRange[1];
					} else {
						tmpText = text.subSequence(0, startTopicPos);
						subRange[0] = -1;
						subRange[1] = -1;

					}
					Matcher mWebMatcher = mWebLinkpattern.matcher(tmpText);
					while (mWebMatcher.find()) {
						String subUrl = mWebMatcher.group();
						MyURLSpan myURLSpan = new MyURLSpan(subUrl);
						int subStartPos = text.toString().indexOf(subUrl, subRange[1]);
						int subEndPos = subStartPos + subUrl.length();
						// If the found occurrence would reach into the topic, the link span is
						// clipped to end where the topic starts and scanning of this gap stops, so
						// the two spans never overlap.
						if (subEndPos > startTopicPos) {
							style.setSpan(myURLSpan, subStartPos, startTopicPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							break;
						}
						if (subStartPos < subRange[0]) {
							subRange[0] = subStartPos;
						}
						if (subEndPos > subRange[1]) {
							subRange[1] = subEndPos;
						}
						style.setSpan(myURLSpan, subStartPos, subEndPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}

				if (startTopicPos < topicRange[0]) {
					topicRange[0] = startTopicPos;
				}
				// Moves the search start for the next topic past this one.
				if (endTopicPos > topicRange[1]) {
					topicRange[1] = endTopicPos;
				}
				// Marks where the final link scan starts; it stays 0 when no topic matched, so the
				// whole text is scanned.
				previousRangeEnd = endTopicPos;
				style.setSpan(mTopicSpan, startTopicPos, endTopicPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			}
			CharSequence tmpText = text.subSequence(previousRangeEnd, text.length());
			Matcher mWebMatcher = mWebLinkpattern.matcher(tmpText);
			int[] subRange = new int[2];
			subRange[1] = previousRangeEnd;
			while (mWebMatcher.find()) {
				String subUrl = mWebMatcher.group();
				MyURLSpan myURLSpan = new MyURLSpan(subUrl);
				int subStartPos = text.toString().indexOf(subUrl, subRange[1]);
				int subEndPos = subStartPos + subUrl.length();
				if (subStartPos < subRange[0]) {
					subRange[0] = subStartPos;
				}
				if (subEndPos > subRange[1]) {
					subRange[1] = subEndPos;
				}
				style.setSpan(myURLSpan, subStartPos, subEndPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			// Rebuilds the same formatted reply string as getView to find where the target name
			// sits, then colors just that name.
			if (ccc.isReply()){
				String str = String.format(mContext.getString(R.string.circle_reply_who),  ccc.getToName() + " " + ccc.getConent());
				int start = str.indexOf(ccc.getToName());
				int end = start + ccc.getToName().length();
				style.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.circle_like_press)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}


			// Emoji parsing runs last, after every clickable span has its final offsets, and scans
			// from offset 0.
			XEmojiManager.parseBeerEmojis(style, 0);
			XEmojiManager.parseIOSEmojis(style, 0);
			oHolder.content.setText(style);
		}

		// A long press opens a small dialog with one copy label; tapping it puts the view's full
		// displayed text, reply prefix included, on the clipboard as plain text. Returning false
		// leaves the long click unconsumed.
		oHolder.content.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {

				final CharSequence copyText = ((TextView) v).getText();
				final Dialog dlg = new Dialog(mContext, R.style.MyCopyDialog);
				TextView tv = new TextView(mContext);
				RelativeLayout layout = new RelativeLayout(mContext);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				layout.setBackgroundResource(R.drawable.shape_dialog_bg);
				// The label is three quarters of SysUtils.WIDTH wide and centered horizontally in
				// the dialog layout.
				params.width = SysUtils.WIDTH * 3/4;
				params.height = ViewUtils.rp(45);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);

				tv.setGravity(Gravity.CENTER);
				tv.setLayoutParams(params);
				tv.setText("复制");
				tv.setTextSize(15);
				tv.setBackgroundResource(R.drawable.shape_dialog_copy_bg);
				layout.addView(tv, params);
				dlg.setContentView(layout);
				dlg.show();
				tv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The clipboard service is fetched on the first copy and reused
						// afterwards.
						if (mClipboard == null) {
							mClipboard = (ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE);
						}
						ClipData clip = ClipData.newPlainText("simple text", copyText);
						mClipboard.setPrimaryClip(clip);
						dlg.dismiss();
					}
				});
				return false;
			}
		});
	}

	private ClipboardManager mClipboard = null;
	/**
	 * Views of the header row, found once on inflate and kept as the view tag.
	 */
	private class ViewHolder{

		TextView mReplyNum;
		TextView mLikeNum;
		NoScrollGridView mLikeGridView;
		CircleView mCircleView;
		TextView mNoComments;
		ProgressBar mPbReply;
		ProgressBar mPbLike;
		View line1;
		View colorView;
		ImageView likeArraw;

	}
	/**
	 * Views of one comment row, found once on inflate and kept as the view tag.
	 */
	private class OtherViewHolder{
		TextView content;
		RoundLazyImageView imgLogo;
		View line;
		TextView time;
		TextView name;
	}
	/**
	 * Receives status codes from the post view and code 4 after a successful delete; while null,
	 * these events are dropped.
	 */
	public PublishCommentsListener l;

	public void setListener(PublishCommentsListener l) {
		this.l = l;
	}

	public interface PublishCommentsListener {
		public void onPublish(int type);
	}

	/**
	 * Passes statuses 0, 1, 2, 3, 5, 6 and 7 to the listener unchanged and ignores every other
	 * value; status 3 also opens the share and delete sheet after notifying.
	 */
	private class CommentsListener implements CircleView.CommentsClickListener {
		@Override
		public void onStatusClicked(int status) {
			switch (status) {
			case 0:
				if (l != null) {
					l.onPublish(0);
				}
				break;
			case 1:
				if (l != null) {
					l.onPublish(1);
				}
				break;
			case 2:
				if (l != null) {
					l.onPublish(2);
				}
				break;
			case 3:
				if (l != null) {
					l.onPublish(3);
				}
				showDeleteDialog();
				break;
			case 5:
				if (l != null) {
					l.onPublish(5);
				}
				break;

			case 6:
				if (l != null) {
					l.onPublish(6);
				}
				break;
			case 7:
				if (l != null) {
					l.onPublish(7);
				}
				break;

			default:
				break;
			}
		}
	}

	private class MyURLSpan extends ClickableSpan {
		private String mUrl;

		MyURLSpan(String url) {
			mUrl = url;
		}

		@Override
		public void onClick(View widget) {
			if (!mUrl.contains("://")) {
				mUrl = "http://" + mUrl;
			}
			JumpCenter.JumpWebActivity(mContext, mUrl);
		}
	}

	/**
	 * Topic span drawn in the primary color without underline. A click opens the topic screen with
	 * the hashes stripped, so "#run#" passes "run"; mContext must be an Activity for the cast.
	 */
	private class TopicSpan extends ClickableSpan {

		private String mTopic;

		public TopicSpan(String topic) {
			mTopic = topic;
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			ds.setColor(mContext.getResources().getColor(R.color.papaya_primary_color));
			ds.setUnderlineText(false);
		}

		@Override
		public void onClick(View widget) {
			Bundle bundle = new Bundle();
			bundle.putString("fetch_circle_topic_extra", mTopic.substring(1, mTopic.length() - 1));
			JumpCenter.Jump2Activity((Activity) mContext, CircleTopicActivity.class, -1, bundle);
		}

	}
	/**
	 * Buttons of the bottom sheet, reassigned by each showDeleteDialog and compared by identity in
	 * onClick.
	 */
	TextView share;
	TextView delete;
	TextView cancel;

	AlertDialog dlg ;

	/**
	 * The dialog is shown first and its window content is then replaced with the custom layout at
	 * the bottom; the width is set to the screen width only when SysUtils.WIDTH is positive. For
	 * non-authors, delete becomes report and share becomes invite, and share is hidden unless the
	 * message type is 0.
	 */
	private void showDeleteDialog() {
		dlg = new AlertDialog.Builder(mContext, R.style.BkgAlphaBlackDialog).create();
		dlg.show();
		dlg.setCanceledOnTouchOutside(true);
		int screenWidth = SysUtils.WIDTH;
		if (screenWidth > 0)
			dlg.getWindow().setLayout(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		Window window = dlg.getWindow();
		window.setContentView(R.layout.ui_circle_delete_layout);
		window.setGravity(Gravity.BOTTOM);

		share = (TextView)window.findViewById(R.id.ui_circle_share);
		delete = (TextView)window.findViewById(R.id.ui_circle_delete);
		cancel = (TextView)window.findViewById(R.id.ui_circle_cancel);

		if (!mCardCircleData.isAuthor()) {
			delete.setText(mContext.getResources().getString(R.string.circle_report));
			share.setText(mContext.getResources().getString(R.string.circle_invite_go_gym));
			if (mCardCircleData.getMsgType() != 0) {
				share.setVisibility(View.GONE);
			}
		}

		share.setOnClickListener(this);
		delete.setOnClickListener(this);
		cancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == share) {
			if (CardSessionManager.getSessionManager().isOnLine()) {
				if (mCardCircleData.isAuthor()) {
					mShareHelper.setWxFriendShareDec(mCardCircleData.getStrWeiXinTitle(), mCardCircleData.getStrWeiXinDesc());
					mShareHelper.setWxAllShareDec(mCardCircleData.getStrPYQTitle(), mCardCircleData.getStrPYQDesc());
					mShareHelper.setQQShareDec(mCardCircleData.getStrQQTitle(), mCardCircleData.getStrQQDesc());
					mShareHelper.setWeiboShareDec(mCardCircleData.getStrWeiboTitle() + "\n" +mCardCircleData.getStrWeiboDesc());
					mShareHelper.inviteMerchantOrClass(mCardCircleData.getStrQQUrl(), mCardCircleData.getStrWeiboUrl(), mCardCircleData.getStrWeiXinUrl(), mCardCircleData.getStrPYQUrl());

				}else if (mCardCircleData.getMsgType() == 0 && LangUtils.isNotEmpty(mCardCircleData.getClassID())){

					Bundle bundle = new Bundle();
					bundle.putString("single_card_class_id", mCardCircleData.getClassID());
					Intent intent = new Intent();
					intent.setClass(mContext, ClassInfoActivity.class);
					intent.putExtras(bundle);
					mContext.startActivity(intent);

				}
				dlg.dismiss();
			}else {
				ViewUtils.showToast(mContext.getResources().getString(R.string.circle_share_msg_failed), Toast.LENGTH_SHORT);
			}

		} else if (v == delete) {
			if (mCardCircleData.isAuthor()) {
				delMSG();	
			}else {
				uploadReport();
			}
			dlg.dismiss();
		} else if (v == cancel) {
			dlg.dismiss();
		}	
	}

	/**
	 * Reporting only shows a toast: success after a 300 ms delay when online, failure right away
	 * when offline.
	 */
	private void uploadReport(){
		boolean isOnLine = CardSessionManager.getSessionManager().isOnLine();
		if (isOnLine) {
			ViewUtils.postDelayed(new Runnable() {
				@Override
				public void run() {
					ViewUtils.showToast(mContext.getResources().getString(R.string.circle_report_succ), Toast.LENGTH_SHORT);
				}
			}, 300);
		}else {
			ViewUtils.showToast(mContext.getResources().getString(R.string.circle_report_failed), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Relative path of the delete request and the parameter key that carries the post's circle id.
	 */
	public static final String CIRCLE_MSG_DELETE_URL = "/xxquan/del_message";
	public static final String CIRCLE_MSG_ID = "msg_id";

	/**
	 * Sends the post id to the delete endpoint. Success shows a toast naming the message type
	 * (types 1, 0 and 2 have titles, others get an empty one) and then sends status 4 to the
	 * listener through ViewUtils.runInHandlerThread; failure only shows a toast.
	 */
	private void delMSG(){
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put(CIRCLE_MSG_ID, mCardCircleData.getCircleID());
		final UrlRequest r = new UrlRequest(CIRCLE_MSG_DELETE_URL, params);

		r.setDelegate(new UrlRequest.RequestDelegate() {

			@Override
			public void requestFinished(UrlRequest request) {
				String title = "";

				if (mCardCircleData.getMsgType() == 1) {
					title = mContext.getString(R.string.msg_title_punch);
				} else if (mCardCircleData.getMsgType() == 0) {
					title = mContext.getString(R.string.msg_title_invite);
				} else if (mCardCircleData.getMsgType() == 2) {
					title = mContext.getString(R.string.msg_title_new);
				}
				ViewUtils.showToast(mContext.getResources().getString(R.string.circle_del_msg_succ, title), Toast.LENGTH_SHORT);

				ViewUtils.runInHandlerThread(new Runnable() {
					public void run() {

						if(l != null){
							l.onPublish(4);
						}
					}

				});

			}

			@Override
			public void requestFailed(UrlRequest request, int errorCode, String message) {
				String title = "";

				if (mCardCircleData.getMsgType() == 1) {
					title = mContext.getString(R.string.msg_title_punch);
				} else if (mCardCircleData.getMsgType() == 0) {
					title = mContext.getString(R.string.msg_title_invite);
				} else if (mCardCircleData.getMsgType() == 2) {
					title = mContext.getString(R.string.msg_title_new);
				}
				ViewUtils.showToast(mContext.getResources().getString(R.string.circle_del_msg_failed, title), Toast.LENGTH_SHORT);
			}

		});
		r.start();
	}


	@SuppressLint("SimpleDateFormat")
	private void setCommentsTime(String str) {
		
		String commentsTime = str;
		Date date = LangUtils.formatDate(commentsTime, "yyyy-MM-dd'T'HH:mm:ss");
		String outFormat = "yyyy-MM-dd HH:mm";
		SimpleDateFormat outDataFormat  = new SimpleDateFormat(outFormat);
		String dataStr = null;
		if (date != null) {
			dataStr = getBetweenMinutes(date, new Date());
			oHolder.time.setText(dataStr);
		}
	}
	

	@SuppressLint("SimpleDateFormat")
	private String getBetweenMinutes(Date startTime, Date endTime) {

		if (startTime != null && endTime != null) {

			Calendar c1 = Calendar.getInstance();
			Calendar c2 = Calendar.getInstance();


			c1.setTime(startTime);
			c2.setTime(endTime);

			if (c1.after(c2)) {
				c2.setTime(startTime);
				c1.setTime(endTime);
			}

			int betYear = c2.get(Calendar.YEAR) - c1.get(Calendar.YEAR);
			int betDay = c2.get(Calendar.DAY_OF_YEAR) - c1.get(Calendar.DAY_OF_YEAR);
			int betHour = c2.get(Calendar.HOUR_OF_DAY) - c1.get(Calendar.HOUR_OF_DAY);
			int betMinute = c2.get(Calendar.MINUTE) - c1.get(Calendar.MINUTE);

			String outDate = "";

			if (betYear >= 1) {// 大于一年
				String outFromat = mContext.getResources().getString(R.string.comments_out_year_format);
				SimpleDateFormat outDataFormat  = new SimpleDateFormat(outFromat);
				outDate = outDataFormat.format(startTime);
			} else if (betDay >= 1) {// 大于一天
				String outFromat = mContext.getResources().getString(R.string.comments_year_format);
				SimpleDateFormat outDataFormat  = new SimpleDateFormat(outFromat);
				outDate = outDataFormat.format(startTime);
			} else if(betDay == 0){
				String outFromat = mContext.getResources().getString(R.string.comments_day_format);
				SimpleDateFormat outDataFormat  = new SimpleDateFormat(outFromat);
				outDate = outDataFormat.format(startTime);
			}
			return outDate;
		}
		return null;
	}
	private ShareHelper mShareHelper;
	/**
	 * Loads the default share texts from resources into a ShareHelper built on mContext, which
	 * must be an Activity; an author's share click replaces them with the post's own texts.
	 */
	private void initShare(){
		mShareHelper = new ShareHelper((Activity)mContext);
		//其他分享内容
		String strQQDesc = ViewUtils.getString(R.string.share_qq_desc_default);
		String strQQTitle = ViewUtils.getString(R.string.share_qq_title_default);
		String strWeiboDesc = ViewUtils.getString(R.string.share_weibo_desc_default);
		String strWeiboTitle = ViewUtils.getString(R.string.share_weibo_title_default);
		String strWeiXinDesc = ViewUtils.getString(R.string.share_weixin_desc_default);
		String strWeiXinTitle = ViewUtils.getString(R.string.share_weixin_title_default);
		String strPYQDesc = ViewUtils.getString(R.string.share_pyq_desc_default);
		String strPYQTitle = ViewUtils.getString(R.string.share_pyq_title_default);

		mShareHelper.setWxFriendShareDec(strWeiXinTitle, strWeiXinDesc);
		mShareHelper.setWxAllShareDec(strPYQTitle, strPYQDesc);
		mShareHelper.setQQShareDec(strQQTitle, strQQDesc);
		mShareHelper.setWeiboShareDec(strWeiboTitle+"\n"+strWeiboDesc);
	}

	/**
	 * Opens the user's home page for ids of 0 or more; negative ids are ignored.
	 */
	private void performClickUserLogo(int userid,String logo){
		if (userid>= 0) {

			Bundle b = new Bundle();
			b.putInt("current_user_id", userid);
			JumpCenter.Jump2Activity((Activity)mContext, UserHomePageActivity.class, -1, b);
		}
	}

}
