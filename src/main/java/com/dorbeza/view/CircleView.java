/*
 * Renders one circle post as a card and handles taps on it: `setDatas` stores a `CardCircle` and
 * `updateUI` fills the avatar, name, follow button, pictures, time, gym line, subhead and
 * link-decorated body text from it. Taps go to `onClick`, which sends most of them to the login
 * screen when no user is logged in and otherwise reports a numeric type through
 * `CommentsClickListener`. Liking is optimistic: `clickLikeBg` flips the count and icon first,
 * `uploadLikes` sends the new state, and its callbacks either commit it into the post or flip it
 * back. Following, and setting a missing nickname before a like, are done through requests whose
 * callbacks are posted back to redraw the view.
 */
package com.dorbeza.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.dorbeza.activity.PhoneConfirmActivity;
import com.dorbeza.activity.circle.CircleTopicActivity;
import com.dorbeza.activity.gym.MerchantActivity;
import com.dorbeza.adapter.CommentPicturesAdapter;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.dialog.CustomDialog;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.CardCircle;
import com.dorbeza.model.CardUser;
import com.dorbeza.utils.IOUtils;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.SysUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.utils.XEmojiManager;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 快泡圈展示样式
 */
@SuppressLint("SimpleDateFormat")
public class CircleView extends RelativeLayout implements View.OnClickListener, NoScrollGridView.OnTouchBlankPositionListener {

    private RelativeLayout mLayoutContainer;
    private RoundLazyImageView mUsrLogo; // 头像
    private TextView mUsrName; // 用户名
    private RelativeLayout mLikeLayout, mCommentsLayout, mMoreLayout; // 喜欢，评论，更多
    private TextView mLikeImg, mCommentsImg; // 喜欢，评论后的图标
    private ImageView mMoreImg;
    private TextView mCommentsTime; // 评论时间
    private TextView mCare;
    private TextView mCommentsGYM; // 评论健身房
    private TextView mCommentsInvite; // 评论邀约
    private TextView mCommentsDetails; // 评论详情
    private NoScrollGridView mGridView;
    private ImageView ivSinglePic;//只有一张图片 全面展示
    private ImageView ivSinglePicIsGif;
    /**
     * Spinner that takes the follow button's place while a follow request is in flight;
     * `setFollowState` always hides it again.
     */
    private ProgressBar progressBar;

    /**
     * Post currently bound; click handlers and request callbacks read it, so `setDatas` must run
     * before the card can be tapped meaningfully.
     */
    private CardCircle mCircleData;
    /**
     * Like state shown on screen, which can run ahead of the server: `clickLikeBg` flips it before
     * the request is sent and the request callbacks may flip it back.
     */
    private volatile boolean isLikeClicked = false;
    /**
     * Fetched from the system on the first copy and reused afterwards.
     */
    private ClipboardManager mClipboard = null;

    private static final String CIRCLE_LIKE_UPLOAD_URL = "/xxquan/like"; // 喜欢
    private static final String FANS_FOLLOW_URL = "/xxquan/follow";//粉丝关注接口
    private Context mContext;

    /**
     * Follow button is allowed by default; `setFollowState` still hides it for the poster's own
     * posts.
     */
    private boolean isCareBtnVisible = true;

    public void setOnImagesClickListener(
            OnImagesClickListener mOnImagesClickListener) {
        this.mOnImagesClickListener = mOnImagesClickListener;
    }

    /**
     * Only this constructor inflates the layout; the one- and two-argument constructors chain
     * here, so every instance runs `initViews` once.
     */
    public CircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initViews();
    }

    /**
     * Set by a topic-link tap so the `TextView`'s own click that follows does not also open the
     * post; cleared by that click or by a delayed reset.
     */
    private volatile boolean bSpanClicked = false; // SpannableString是否有点击过

    public void setOnCommentsClickListener(CommentsClickListener l) {
        this.mStatusClickListener = l;
    }

    public CommentsClickListener getCommentsClickListener() {
        return mStatusClickListener;
    }

    public CircleView(Context context) {
        this(context, null);
        mContext = context;
    }

    public CircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        mContext = context;
    }

    /**
     * Inflates the card layout into this view and looks up every child once; all click targets
     * share this view's `onClick`, which tells them apart by identity.
     */
    private void initViews() {
        inflate(getContext(), R.layout.ui_circle_view, this);
        mLayoutContainer = (RelativeLayout) ViewUtils.find(this, R.id.layout_content);

        mUsrLogo = (RoundLazyImageView) ViewUtils.find(this, R.id.comments_logo_img);
        mUsrName = (TextView) ViewUtils.find(this, R.id.comments_name);
        progressBar = (ProgressBar) ViewUtils.find(this, R.id.comments_care_progressbar);
        mGridView = (NoScrollGridView) ViewUtils.find(this, R.id.coments_pic_grid);
        mGridView.setOnTouchBlankPositionListener(this);
        ivSinglePic = (ImageView) ViewUtils.find(this, R.id.iv_single_pic);
        ivSinglePicIsGif = (ImageView) ViewUtils.find(this, R.id.iv_single_pic_is_gif);
        mCommentsTime = (TextView) ViewUtils.find(this, R.id.comments_time);
        mCare = (TextView) ViewUtils.find(this, R.id.comments_care);
        mCommentsGYM = (TextView) ViewUtils.find(this, R.id.comments_gym);
        mCommentsInvite = (TextView) ViewUtils.find(this, R.id.comments_invite_tv);
        mCommentsDetails = (TextView) ViewUtils.find(this, R.id.comments_details_tv);
        mLikeLayout = (RelativeLayout) ViewUtils.find(this, R.id.comments_like_layout);
        mCommentsLayout = (RelativeLayout) ViewUtils.find(this, R.id.comments_comments_layout);
        mMoreLayout = (RelativeLayout) ViewUtils.find(this, R.id.comments_more_layout);
        mLikeImg = (TextView) ViewUtils.find(this, R.id.comments_like_img);
        mCommentsImg = (TextView) ViewUtils.find(this, R.id.comments_comments_img);
        mMoreImg = (ImageView) ViewUtils.find(this, R.id.comments_more_img);

        mUsrLogo.setOnClickListener(this);
        mLayoutContainer.setOnClickListener(this);
        mMoreLayout.setOnClickListener(this);
        mCommentsLayout.setOnClickListener(this);
        mLikeLayout.setOnClickListener(this);
        mCommentsGYM.setOnClickListener(this);
        mCommentsInvite.setOnClickListener(this);
        mCommentsDetails.setOnClickListener(this);
        // Long-pressing the body text opens a one-button dialog whose button copies the body to
        // the clipboard.
        mCommentsDetails.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                final Dialog dlg = new Dialog(mContext, R.style.MyCopyDialog);
                final TextView tv = new TextView(mContext);
                RelativeLayout layout = new RelativeLayout(mContext);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
                layout.setBackgroundResource(R.drawable.shape_dialog_bg);
                // Button is three quarters of the screen width and 45 rp tall, centred
                // horizontally.
                params.width = SysUtils.WIDTH * 3 / 4;
                params.height = ViewUtils.rp(45);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
                tv.setGravity(Gravity.CENTER);
                tv.setLayoutParams(params);
                tv.setText("复制");
                tv.setTextSize(15f);
                tv.setBackgroundResource(R.drawable.shape_dialog_copy_bg);
                layout.addView(tv, params);
                dlg.setContentView(layout);
                dlg.show();
                tv.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (mClipboard == null) {
                            mClipboard = (ClipboardManager) mContext
                                    .getSystemService(Context.CLIPBOARD_SERVICE);
                        }
                        // Copies the displayed text as a plain-text clip, then closes the dialog.
                        ClipData clip = ClipData.newPlainText("simple text",
                                mCommentsDetails.getText());
                        mClipboard.setPrimaryClip(clip);
                        dlg.dismiss();
                    }
                });
                // Returns false, so the long press is not reported as consumed.
                return false;
            }
        });
        mCare.setOnClickListener(this);
    }

    /**
     * Reflects the local state, including an optimistic toggle whose request has not returned yet.
     */
    public boolean isLike() {
        return isLikeClicked;
    }

    /**
     * Replaces the bound post and redraws the whole card at once.
     */
    public void setDatas(CardCircle comments) {
        mCircleData = comments;
        updateUI();
    }

    /**
     * 设置是否显示关注按钮
     *
     * @param visible
     */
    public void setCareBtnVisible(boolean visible) {
        // Redraws right away; if no post is bound yet, `updateUI` does nothing and the flag just
        // waits for `setDatas`.
        this.isCareBtnVisible = visible;
        updateUI();
    }

    @SuppressLint("NewApi")
    private void updateUI() {
        // With no post bound nothing is touched, so the card keeps its previous contents.
        if (mCircleData != null) {
            List<String> picList = mCircleData.getImgPathOrThumbUrls();
            if (LangUtils.isNotEmpty(picList)) {

                // Exactly one picture is shown large in `ivSinglePic`; two or more go into the
                // grid; none hides both.
                if (picList.size() == 1) {
                    ivSinglePic.setVisibility(View.VISIBLE);
                    // The GIF badge reads `getImgs()`, not `picList`, so it assumes `getImgs()`
                    // has an entry for the first picture.
                    ivSinglePicIsGif.setVisibility(mCircleData.getImgs().get(0).isGif() ? VISIBLE : GONE);
                    mGridView.setVisibility(View.GONE);

                    //只有一张图片时按屏幕宽度展示
                    Uri uri;
                    // Remote pictures are loaded by URL; any path not starting with "http" is
                    // treated as a local file.
                    if (picList.get(0).startsWith("http")) {
                        uri = Uri.parse(picList.get(0));
                    } else {
                        uri = Uri.fromFile(new File(picList.get(0)));
                    }

                    // Target size: full screen width minus 34 rp of margin, with height capped at
                    // 223 rp, so narrow screens get a square and wider ones a wide strip.
                    int dstImgWidth = (SysUtils.WIDTH - ViewUtils.rp(34));
                    int dstImgHeight = Math.min((SysUtils.WIDTH - ViewUtils.rp(34)), ViewUtils.rp(223));
                    // An out-of-memory error while starting the load is caught and printed,
                    // leaving the placeholder in place.
                    try {
                        Glide.with(getContext()).load(uri).placeholder(R.drawable.xxkuaipao_pic_1).error(R.drawable.xxkuaipao_pic_1).override(dstImgWidth, dstImgHeight).into(ivSinglePic);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }

                    // Listener is set again on every bind and always reports index 0, the only
                    // picture.
                    ivSinglePic.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (null != mOnImagesClickListener) {
                                mOnImagesClickListener.onImagesClick(v, 0);
                            }
                        }
                    });
                } else {
                    ivSinglePic.setVisibility(View.GONE);
                    // Clears the large image when this card switches to the grid, so a picture
                    // from an earlier binding does not stay held.
                    ivSinglePic.setImageDrawable(null);
                    ivSinglePicIsGif.setVisibility(View.GONE);
                    mGridView.setVisibility(View.VISIBLE);
                    // The adapter is created on the first multi-picture bind and reused
                    // afterwards, with new data passed through `setData`.
                    if (null == mPicturesAdapter) {
                        mPicturesAdapter = new CommentPicturesAdapter(getContext(), picList, mCircleData.getImgIsGifs());
                        mGridView.setAdapter(mPicturesAdapter);
                    } else {
                        mPicturesAdapter.setData(picList, mCircleData.getImgIsGifs());
                    }

                    mPicturesAdapter.notifyDataSetChanged();

                    // Grid taps report the tapped cell's position to the images listener.
                    mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            if (null != mOnImagesClickListener) {
                                mOnImagesClickListener.onImagesClick(view, position);
                            }
                        }
                    });
                }
            } else {

                ivSinglePic.setVisibility(View.GONE);
                ivSinglePicIsGif.setVisibility(View.GONE);
                mGridView.setVisibility(View.GONE);

            }
            // Loading placeholder first; an empty avatar key swaps in the default avatar as
            // placeholder, and a null key shows the default avatar at once.
            mUsrLogo.setDefaultImageResId(R.drawable.ic_user_logo_loading_72_in_list);
            if (mCircleData.getUserAvatarThumb() != null) {
                if (mCircleData.getUserAvatarThumb().equals("")) {
                    // 默认头像
                    mUsrLogo.setDefaultImageResId(R.drawable.ic_user_logo_default_72_in_list);
                }
                mUsrLogo.setImageKey(mCircleData.getUserAvatarThumb());
            } else { // 出错的头像
                mUsrLogo.setImageResource(R.drawable.ic_user_logo_default_72_in_list);
            }
            mUsrName.setText(mCircleData.getUserName());
            setFollowState();
            mCommentsImg.setText(LangUtils.parseString(mCircleData.getReplyNum()));
            // Time, gym name and subhead are filled for every message type; visibility is decided
            // further down.
            setCommentsTime(mCircleData.getEditTime());
            setCommentsGYM(mCircleData.getMerchantName());
            mCommentsInvite.setText(mCircleData.getSubHead());
            // Body text is rebuilt with topic and URL spans and emoji on every bind.
            setCommentsDetailWebSpannable();// 详细评论
            mLikeImg.setText(LangUtils.parseString(mCircleData.getLikeNum()));
            // Local like state is reset from the post, dropping any toggle made before the rebind.
            isLikeClicked = mCircleData.isLike();
            setLikeBg(isLikeClicked);
            // Type 0 and type 1 get their own icon in front of the subhead.
            if (mCircleData.getMsgType() == 0) {
                Drawable drawable = getResources().getDrawable(R.drawable.ic_invitation_circle);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                mCommentsInvite.setCompoundDrawables(drawable, null, null, null);
            } else if (mCircleData.getMsgType() == 1) {
                Drawable drawable = getResources().getDrawable(R.drawable.ic_punch_circle);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                mCommentsInvite.setCompoundDrawables(drawable, null, null, null);
            }
            // The gym line shows only when a merchant name exists, whatever the type; the subhead
            // shows only for types other than 2 and only when it is non-empty.
            if (mCircleData.getMsgType() == 2) {
                mCommentsInvite.setVisibility(View.GONE);
                if (LangUtils.isEmpty(mCircleData.getMerchantName())) {
                    mCommentsGYM.setVisibility(View.GONE);
                } else {
                    mCommentsGYM.setVisibility(View.VISIBLE);
                }
            } else {
                if (LangUtils.isNotEmpty(mCircleData.getSubHead())) {
                    mCommentsInvite.setVisibility(View.VISIBLE);
                } else {
                    mCommentsInvite.setVisibility(View.GONE);
                }
                if (LangUtils.isNotEmpty(mCircleData.getMerchantName())) {
                    mCommentsGYM.setVisibility(View.VISIBLE);
                } else {
                    mCommentsGYM.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * 设置TextView 链接
     */
    private void setCommentsDetailWebSpannable() {
        // Turns `#topic#` markers and web addresses in the content into clickable spans, then
        // applies emoji, and puts the result in `mCommentsDetails`.
        CharSequence text = mCircleData.getContent();
        // Two alternatives: a http, https or ftp address whose host ends in a 2 to 4 letter suffix
        // with optional port and path, or the same shape starting with "www".
        String regex = "((http[s]{0,1}|ftp)://[a-zA-Z0-9\\.\\-]+\\.([a-zA-Z]{2,4})(:\\d+)?(/[a-zA-Z0-9\\.\\-~!@#$%^&*+?:_/=<>]*)?)|(www.[a-zA-Z0-9\\.\\-]+\\.([a-zA-Z]{2,4})(:\\d+)?(/[a-zA-Z0-9\\.\\-~!@#$%^&*+?:_/=<>]*)?)";
        Pattern urlPattern = Pattern.compile(regex);
        // A topic is a "#", 1 to 30 characters other than "#", then a closing "#".
        Pattern tp = Pattern.compile("#[^#]{1,30}#");
        Matcher topicMatcher = tp.matcher(text);
        mCommentsDetails.setLinksClickable(true);
        // `LinkMovementMethod` is what passes taps on the text to the spans' `onClick`.
        mCommentsDetails.setMovementMethod(LinkMovementMethod.getInstance());
        int count = 0;

        if (LangUtils.isNotEmpty(text)) {
            SpannableStringBuilder style = new SpannableStringBuilder(text);
            // Drops any spans carried in from the content, so only the spans added below remain.
            style.clearSpans();
            // `topicRange[1]` is the end of the last topic handled, starting at -1; `indexOf`
            // treats a negative start as 0, so the first search covers the whole text.
            int[] topicRange = {-1, -1};
            int mTmpRangeEnd = 0;

            while (topicMatcher.find()) {
                // At most five topics are processed: `count` reaches 5 after the fifth match, and
                // the sixth find breaks, leaving later text to the trailing URL scan.
                if (count++ == 5) {
                    break;
                }

                String tmp = topicMatcher.group();
                TopicSpan mTopicSpan = new TopicSpan(tmp);
                // The matched text is located again in the full string, starting after the
                // previous topic, to get its absolute offsets.
                int mStartTopic = text.toString().indexOf(tmp, topicRange[1]);
                int mEndTopic = mStartTopic + tmp.length();
                // Before spanning a topic, the gap between the previous topic, or the start of the
                // text, and this topic is scanned for URLs.
                if (topicRange[1] <= mStartTopic) {
                    CharSequence tmpText;
                    int[] urlRange = {0, 0};
                    // `urlRange[1]` is where the next URL search starts; -1 on the first gap means
                    // search from 0.
                    if (topicRange[1] != -1) {
                        tmpText = text.subSequence(topicRange[1], mStartTopic);
                        urlRange[0] = topicRange[1];
                        urlRange[1] = topicRange[1];
                    } else {
                        tmpText = text.subSequence(0, mStartTopic);
                        urlRange[0] = urlRange[1] = -1;
                    }
                    // The matcher runs on the gap substring, so its offsets are relative; each
                    // match is found again in the full text with `indexOf` to get absolute
                    // offsets.
                    Matcher urlMatcher = urlPattern.matcher(tmpText);
                    while (urlMatcher.find()) {
                        tmp = urlMatcher.group();
                        MyURLSpan myURLSpan = new MyURLSpan(tmp);
                        int mStartUrl = text.toString().indexOf(tmp, urlRange[1]);
                        int mEndUrl = mStartUrl + tmp.length();

                        // A located URL that runs past the topic start has its span cut off at the
                        // topic start, and scanning of this gap stops.
                        if (mEndUrl > mStartTopic) { // 包含
                            style.setSpan(myURLSpan, mStartUrl, mStartTopic, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            break;
                        }

                        if (mStartUrl < urlRange[0]) {
                            urlRange[0] = mStartUrl;
                        }
                        // Moving the search start past each placed URL means a link written twice
                        // gets two spans at separate offsets instead of two on the first one.
                        if (mEndUrl > urlRange[1]) {
                            urlRange[1] = mEndUrl;
                        }
                        style.setSpan(myURLSpan, mStartUrl, mEndUrl, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                if (mStartTopic < topicRange[0]) {
                    topicRange[0] = mStartTopic;
                }
                if (mEndTopic > topicRange[1]) {
                    topicRange[1] = mEndTopic;
                }

                // Example: "go #run# now" puts a topic span over "#run#" at offsets 3 to 8, and
                // the next gap starts at 8.
                style.setSpan(mTopicSpan, mStartTopic, mEndTopic, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Remembers where the last spanned topic ended; the trailing scan starts there, or
                // at 0 if there were no topics.
                mTmpRangeEnd = mEndTopic;
            }

            CharSequence tmpText;
            // Text after the last handled topic may still hold URLs, including everything after a
            // fifth topic.
            tmpText = text.subSequence(mTmpRangeEnd, text.length());
            Matcher urlMatcher = urlPattern.matcher(tmpText);
            int[] urlRange = {0, 0};
            urlRange[1] = mTmpRangeEnd;

            while (urlMatcher.find()) {
                String tmp = urlMatcher.group();
                MyURLSpan myURLSpan = new MyURLSpan(tmp);
                // Same absolute-offset lookup as in the gap scan, starting from the end of the
                // last topic.
                int mStartUrl = text.toString().indexOf(tmp, urlRange[1]);
                int mEndUrl = mStartUrl + tmp.length();
                if (mStartUrl < urlRange[0]) {
                    urlRange[0] = mStartUrl;
                }
                if (mEndUrl > urlRange[1]) {
                    urlRange[1] = mEndUrl;
                }
                style.setSpan(myURLSpan, mStartUrl, mEndUrl, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Emoji are parsed into the same builder after the links, scanning from offset 0.
            XEmojiManager.parseBeerEmojis(style, 0);
            XEmojiManager.parseIOSEmojis(style, 0);
            mCommentsDetails.setText(style);
        } else {
            // Empty content clears the text so a reused card shows no old body.
            mCommentsDetails.setText("");
        }
    }

    /**
     * 设置关注按钮
     */
    private void setFollowState() {
        CardUser currentLoginUser = CardSessionManager.getSessionManager().getCardUser();
        // Button shows when allowed and the viewer is logged out, has no valid id, or is not the
        // poster; it hides for the poster's own posts.
        if (isCareBtnVisible && (currentLoginUser == null || currentLoginUser.getUserID() <= 0 || currentLoginUser.getUserID() != mCircleData.getUserID())) {
            mCare.setVisibility(VISIBLE);
        } else {
            //按钮被设为隐藏，或发布者为当前登录用户时不显示关注按钮
            mCare.setVisibility(GONE);
        }
        // Hiding the spinner here is what ends the in-flight state started by `uploadFollowState`,
        // on success and on failure.
        progressBar.setVisibility(GONE);
        // Followed posts show a plain "followed" label; otherwise the orange-bordered follow
        // button.
        if (mCircleData.isFollowed()) {
            mCare.setText(R.string.is_favored);
            mCare.setTextColor(getResources().getColor(R.color.dark_shadow));
            mCare.setBackgroundResource(R.color.transparency);
        } else {
            mCare.setText(R.string.add_favor);
            mCare.setTextColor(getResources().getColorStateList(R.color.btn_orange_text));
            mCare.setBackgroundResource(R.drawable.corners_white_stroke_orange);
        }
    }

    /**
     * 设置gym名称
     *
     * @param merchantName
     */
    private void setCommentsGYM(String merchantName) {
        mCommentsGYM.setText(merchantName);
    }

    /**
     * 设置更新时间
     *
     * @param date
     */
    @SuppressLint("SimpleDateFormat")
    private void setCommentsTime(String date) {
        // Expects timestamps like "yyyy-MM-dd'T'HH:mm:ss"; when parsing fails, the time view keeps
        // whatever text it had.
        Date date2 = LangUtils.formatDate(date, "yyyy-MM-dd'T'HH:mm:ss");
        if (date2 != null) {
            mCommentsTime.setText(getBetweenMinutes(date2, new Date()));
        }
    }

    /**
     * 获取时间差
     *
     * @param d1
     * @param d2
     * @return
     */
    @SuppressLint("SimpleDateFormat")
    private String getBetweenMinutes(Date d1, Date d2) {
        // Returns a label for how long ago `d1` was, measured against `d2` (now): the coarsest
        // matching unit wins.
        if (null == d1 || null == d2) {
            return null;
        }
        String time = null;
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        c1.setTime(d1);
        c2.setTime(d2);
        String format;
        // A time in the future gets the full date format instead of a relative label.
        if (c1.after(c2)) {
            format = getResources().getString(R.string.circle_out_year_format);
            SimpleDateFormat formatt = new SimpleDateFormat(format);
            time = formatt.format(d1);
        } else {
            // Year and day-of-year differences are calendar differences, while hours and minutes
            // come from the elapsed milliseconds, truncated.
            int year = c2.get(Calendar.YEAR) - c1.get(Calendar.YEAR);
            int dayYear = c2.get(Calendar.DAY_OF_YEAR) - c1.get(Calendar.DAY_OF_YEAR);
            int hour = (int) ((c2.getTimeInMillis() - c1.getTimeInMillis()) / (1000 * 3600));
            int minute = (int) ((c2.getTimeInMillis() - c1.getTimeInMillis()) / (1000 * 60));
            // Any change of calendar year uses the full format, so a post from 23:50 on 31
            // December read at 00:10 on 1 January shows a date, not minutes.
            if (year >= 1) { //跨年
                format = getResources().getString(R.string.circle_out_year_format);
                SimpleDateFormat formatt = new SimpleDateFormat(format);
                time = formatt.format(d1);
            } else if (dayYear > 1) {
                format = getResources().getString(R.string.circle_year_format);
                SimpleDateFormat formatt = new SimpleDateFormat(format);
                time = formatt.format(d1);
            } else if (dayYear == 1) {
                time = getResources().getString(R.string.circle_day_format);
            } else if (hour >= 1) {
                format = getResources().getString(R.string.circle_hour_format);
                time = String.format(format, hour);
            } else if (minute >= 1) {
                format = getResources().getString(R.string.circle_minu_format);
                time = String.format(format, minute);
            } else if (minute < 1) {
                time = getResources().getString(R.string.circle_l_minu_format);
            }
        }
        return time;
    }

    /**
     * 设置点击时背景显示
     *
     * @param islike
     */
    private void setLikeBg(boolean islike) {
        // Draws the like icon and count colour for a state without touching the count; used when
        // binding.
        if (islike) {
            Drawable d = getResources().getDrawable(R.drawable.ic_like_blue_icon);
            d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());

            mLikeImg.setCompoundDrawables(d, null, null, null);
            mLikeImg.setTextColor(getResources().getColor(R.color.circle_like_press));
        } else {
            Drawable d = getResources().getDrawable(R.drawable.ic_like_gray_icon);
            d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
            mLikeImg.setCompoundDrawables(d, null, null, null);
            mLikeImg.setTextColor(getResources().getColor(R.color.text_color_gray));
        }
    }

    /**
     * 点击时处理
     * 点击时只将UI处理，不执行网络操作
     *
     * @param islike
     */
    private void clickLikeBg(boolean islike) {
        // Flips the like on screen: the count shown drops or rises by one, the icon and colour
        // switch, and `isLikeClicked` is inverted; no request is made here.
        if (islike) {
            // The count is read back from the text view, so it must hold a plain integer, as set
            // by `updateUI`; anything else throws when parsed.
            mLikeImg.setText(String.valueOf(Integer.valueOf(mLikeImg.getText().toString()) - 1));

            Drawable d = getResources().getDrawable(R.drawable.ic_like_gray_icon);
            d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
            mLikeImg.setCompoundDrawables(d, null, null, null);
            mLikeImg.setTextColor(getResources().getColor(R.color.text_color_gray));

            isLikeClicked = false;
        } else {
            mLikeImg.setText(String.valueOf(Integer.valueOf(mLikeImg.getText().toString()) + 1));

            Drawable d = getResources().getDrawable(R.drawable.ic_like_blue_icon);
            d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
            mLikeImg.setCompoundDrawables(d, null, null, null);
            mLikeImg.setTextColor(getResources().getColor(R.color.circle_like_press));

            isLikeClicked = true;
        }
    }

    /**
     * 处理喜欢上传
     *
     * @param msgID
     * @param like
     */
    private void uploadLikes(long msgID, int like) {
        // Sends the post id and like value (1 to like, -1 to unlike); callers pass the state
        // already flipped by `clickLikeBg`.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("msg_id", msgID);
        params.put("like", like);
        UrlRequest r = new UrlRequest(CIRCLE_LIKE_UPLOAD_URL, params);
        r.setDelegate(new UrlRequest.RequestDelegate() {

            @Override
            public void requestFinished(final UrlRequest request) {
                // The reply is one integer code: 0 commits the change, -1 undoes it and reports
                // type 5, and any other value undoes it silently.
                final int replyID = request.getJsonInt();
                ViewUtils.runInHandlerThread(new Runnable() {

                    @Override
                    public void run() {
                        if (mStatusClickListener != null) {
                            // Undoing calls `clickLikeBg` with the current state, which flips the
                            // optimistic change back, for example 8 and blue back to 7 and grey.
                            if (replyID == -1) {
                                clickLikeBg(isLikeClicked);
                                mStatusClickListener.onStatusClicked(5);
                            } else if (replyID == 0) {
                                // On success the post model takes the state and the count now
                                // shown, so a later rebind keeps them.
                                mCircleData.setLike(isLikeClicked);
                                mCircleData.setLikeNum(Integer.valueOf(mLikeImg.getText().toString()));
                                mStatusClickListener.onStatusClicked(1);
                            } else {
                                clickLikeBg(isLikeClicked);
                            }
                        }
                    }
                });
            }

            @Override
            public void requestFailed(UrlRequest request, int errCode, String errInfo) {
                ViewUtils.runInHandlerThread(new Runnable() {

                    @Override
                    public void run() {
                        // A failed request always flips the optimistic change back and shows a
                        // network error toast.
                        clickLikeBg(isLikeClicked);
                        ViewUtils.showToast(getResources().getString(R.string.circle_net_failed), Toast.LENGTH_SHORT);
                    }
                });
            }
        });
        r.start();
    }

    /**
     * 点击的回调接口
     */
    public interface CommentsClickListener {
        /**
         * @param type : 0:点击文字 1:喜欢成功 2:评论 3:更多 5:喜欢被撤销 6:头像点击 7:关注成功
         */
        public void onStatusClicked(int type);
    }

    private CommentsClickListener mStatusClickListener;

    private OnImagesClickListener mOnImagesClickListener;
    /**
     * Created lazily by `updateUI` on the first multi-picture bind.
     */
    CommentPicturesAdapter mPicturesAdapter;

    @Override
    public void onTouchBlank(MotionEvent event) {

    }

    @Override
    public void onClickBlank() {
        // A tap on an empty part of the picture grid behaves like a tap on the post itself.
        if (CardSessionManager.SessionStatus.Login != CardSessionManager.getSessionManager().getSessionStatus()) {
            JumpCenter.Jump2Activity((Activity) getContext(), PhoneConfirmActivity.class, -1, null);
        } else {
            mStatusClickListener.onStatusClicked(0);
        }
    }

    @Override
    public void onClick(View v) {
        if (mStatusClickListener != null) { // 点击时的回调
            // Nothing here runs until a `CommentsClickListener` is set, including the gym link and
            // the follow button.
            if (v == mLayoutContainer || v == mCommentsDetails) {
                LogUtils.d("2626 mCommentsDetails onClick() bSpanClicked=%s", bSpanClicked);
                // A tap that already opened a topic is swallowed once, and the flag is cleared.
                if (v == mCommentsDetails && bSpanClicked) {
                    bSpanClicked = false;
                    return;
                }
                if (CardSessionManager.SessionStatus.Login != CardSessionManager.getSessionManager().getSessionStatus()) {
                    JumpCenter.Jump2Activity((Activity) getContext(), PhoneConfirmActivity.class, -1, null);
                } else {
                    mStatusClickListener.onStatusClicked(0);
                }
            } else if (v == mMoreLayout) {
                mStatusClickListener.onStatusClicked(3);
            } else if (v == mCommentsLayout) {
                if (CardSessionManager.SessionStatus.Login != CardSessionManager.getSessionManager().getSessionStatus()) {
                    JumpCenter.Jump2Activity((Activity) getContext(), PhoneConfirmActivity.class, -1, null);
                } else {
                    mStatusClickListener.onStatusClicked(2);
                }
            } else if (v == mLikeLayout) {
                if (CardSessionManager.SessionStatus.Login != CardSessionManager.getSessionManager().getSessionStatus()) {
                    JumpCenter.Jump2Activity((Activity) getContext(), PhoneConfirmActivity.class, -1, null);
                } else {
                    // A logged-in user without a nickname must set one first; the dialog's success
                    // path then performs the like.
                    if (CardManager.getCardUser() != null && LangUtils.isEmpty(CardManager.getCardUser().getNickname())) {
                        showUserNameDialog();
                    } else {
                        // Flip first, then send the flipped state: not liked with 7 likes becomes
                        // 8, blue, and sends 1.
                        clickLikeBg(isLikeClicked);
                        uploadLikes(mCircleData.getCircleID(), isLikeClicked ? 1 : -1);
                    }
                }
            } else if (v == mCommentsGYM) {
                // Opens the merchant page for the post's merchant id, with no login check.
                Bundle bundle = new Bundle();
                bundle.putSerializable("single_card_merchant_id", mCircleData.getMerchantID());
                JumpCenter.Jump2Activity((Activity) getContext(), MerchantActivity.class, -1, bundle);
            } else if (v == mCare) {
                // Following handles its own login check.
                uploadFollowState();
            } else if (v == mUsrLogo) {
                if (CardSessionManager.SessionStatus.Login != CardSessionManager.getSessionManager().getSessionStatus()) {
                    JumpCenter.Jump2Activity((Activity) getContext(), PhoneConfirmActivity.class, -1, null);
                } else {
                    mStatusClickListener.onStatusClicked(6);
                }
            }
        }
    }

    /**
     * Clickable span for a web address found in the post body.
     */
    private class MyURLSpan extends ClickableSpan {
        private String mUrl;

        MyURLSpan(String url) {
            mUrl = url;
        }

        @Override
        public void onClick(View widget) {
            if (!mUrl.contains("://"))
                mUrl = "http://" + mUrl;
            JumpCenter.JumpWebActivity(mContext, mUrl);
        }
    }

    /**
     * Clickable span for a `#topic#` marker; it opens the topic's post list.
     */
    private class TopicSpan extends ClickableSpan {
        private String mTopic;

        TopicSpan(String topic) {
            mTopic = topic;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Topics are drawn in the primary colour without the default link underline.
            LogUtils.d("2626 TopicSpan updateDrawState()");
            super.updateDrawState(ds);
            ds.setColor(mContext.getResources().getColor(R.color.papaya_primary_color));
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            LogUtils.d("2626 TopicSpan onClick()");
            // Marks the tap so the `TextView` click that follows does not also open the post.
            bSpanClicked = true;
            Bundle bundle = new Bundle();
            // Strips the surrounding hashes: "#run#" becomes "run".
            bundle.putString("fetch_circle_topic_extra", mTopic.substring(1, mTopic.length() - 1));
            JumpCenter.Jump2Activity((Activity) mContext, CircleTopicActivity.class, -1, bundle);

            // Clears the flag after one second in case no `TextView` click arrives to clear it.
            ViewUtils.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bSpanClicked = false;
                    LogUtils.d("2626 TopicSpan ViewUtils.postDelayed");
                }
            }, 1000);
        }
    }

    public interface OnImagesClickListener {
        public void onImagesClick(View view, int position);
    }

    //保存个人资料
    CardUser mCardUser = null;

    private void showUserNameDialog() {
        // Loads the cached user profile JSON from preferences into `mCardUser` for the nickname
        // dialog.
        String localString = IOUtils.getPreferenceValue("card_user_json_data");
        if (LangUtils.isNotEmpty(localString)) {
            JSONObject data = WebUtils.parseJsonObject(localString);
            mCardUser = CardUser.getCardUserByJson(data);
        }

        LinearLayout layout = (LinearLayout) View.inflate(this.getContext(), R.layout.usr_info_name_edit, null);
        final EditText e = (EditText) layout.findViewById(R.id.usr_name_edit);
        // Prefills the current nickname, or empty, with the cursor placed at its end.
        e.setText(mCardUser.getNickname() == null ? "" : mCardUser.getNickname());
        e.requestFocus();
        int pos = e.getText().length();
        e.setSelection(pos);
        final CustomDialog.Builder b = new CustomDialog.Builder(getContext());
        b.setTitle(R.string.circle_usr_info_change_like_name).setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        String tmpStr = e.getText().toString();
                        // An empty entry only shows a tip toast; nothing is sent.
                        if (LangUtils.isEmpty(tmpStr)) {
                            ViewUtils.showToast(getContext().getString(R.string.usr_info_change_name_empty_tip), Toast.LENGTH_LONG);
                            return;
                        }

                        // A name equal to the current one sends nothing.
                        if (!tmpStr.equals(mCardUser.getNickname())) {

                            // Names longer than 15 characters are cut to the first 15, with a tip
                            // toast.
                            if (tmpStr.length() > 15) {
                                tmpStr = tmpStr.substring(0, 15);
                                ViewUtils.showToast(getContext().getResources().getString(R.string.usr_info_change_name_tip), Toast.LENGTH_LONG);
                            }
                            final String nicknameTemp = tmpStr;
                            // Age and sex are passed as -1, so only the nickname is posted.
                            uploadUserInfo(-1, -1, tmpStr, new UrlRequest.RequestDelegate() {

                                @Override
                                public void requestFinished(UrlRequest request) {
                                    ViewUtils.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // After the name is saved, the cached JSON and session
                                            // are refreshed, then the like that opened the dialog
                                            // is performed with the usual flip-then-send steps.
                                            mCardUser.setNickname(nicknameTemp);
                                            mCardUser.saveJsonData();
                                            CardSessionManager.getSessionManager().getLocalUserInfo();
                                            CardSessionManager.getSessionManager().updateUserInfo();
                                            clickLikeBg(isLikeClicked);
                                            uploadLikes(mCircleData.getCircleID(), isLikeClicked ? 1 : -1);
                                        }
                                    });
                                    // Closes the loading dialog that `uploadUserInfo` opened.
                                    ViewUtils.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((BaseActivity) getContext()).dismissLoadingDialog();
                                        }
                                    });
                                }

                                @Override
                                public void requestFailed(UrlRequest request, int statusCode, final String errorString) {
                                    // The server's error text is shown when present; otherwise a
                                    // generic upload-failed message.
                                    if (LangUtils.isNotEmpty(errorString)) {
                                        String msg = errorString;
                                        ViewUtils.showToast(msg, Toast.LENGTH_LONG);
                                    } else {
                                        ViewUtils.showToast(getContext().getResources().getString(R.string.upload_nickname_failed), Toast.LENGTH_LONG);
                                    }
                                    ViewUtils.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((BaseActivity) getContext()).dismissLoadingDialog();
                                        }
                                    });
                                }
                            });
                            // Runs right after the request starts, before any reply arrives.
                            b.dismiss();
                        }
                    }
                });
        b.setView(layout);
        b.show();
    }

    /*点击关注*/
    private void uploadFollowState() {
        // Logged-out users are sent to the login screen instead of following.
        if (CardSessionManager.getSessionManager().getSessionStatus() != CardSessionManager.SessionStatus.Login) {
            JumpCenter.Jump2Activity((Activity) getContext(), PhoneConfirmActivity.class, -1, null);
        } else {
            // Only an unfollowed post sends a request; tapping a followed post does nothing.
            if (!mCircleData.isFollowed()) {
                // Swaps the button for the spinner until the callback calls `setFollowState`.
                mCare.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);

                CardDataManager.uploadFollowState(mCircleData.getUserID(), new CardDataManager.DataResultListener() {
                    @Override
                    public void onFinish(boolean ret, Object... params) {
                        if (ret) {
                            ViewUtils.runInHandlerThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Marks the post followed so the label switches and later
                                    // rebinds keep it, then reports type 7.
                                    mCircleData.setFollow(true);
                                    setFollowState();
                                    mStatusClickListener.onStatusClicked(7);//成功后回调
                                }
                            });
                        } else {
                            ViewUtils.runInHandlerThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Restores the button and hides the spinner after a failed request.
                                    setFollowState();
                                    ViewUtils.showToast(getResources().getString(R.string.circle_net_failed), Toast.LENGTH_SHORT);
                                }
                            });
                        }
                    }
                });
            }
        }

    }

    /**
     * 更新个人信息
     *
     * @param ageType
     * @param sexType
     * @param nickname
     */
    private void uploadUserInfo(int ageType, int sexType, String nickname, UrlRequest.RequestDelegate rd) {
        // Requires `mCardUser` to be loaded; without it nothing is sent and no loading dialog
        // appears.
        if (mCardUser != null) {
            UrlRequest r = new UrlRequest("client/update_user_info");
            // Negative age or sex values mean "leave unchanged" and are left out of the post body.
            if (ageType >= 0) {
                r.addPostParam("age", LangUtils.parseString(ageType));
            }
            if (sexType >= 0) {
                r.addPostParam("sex", LangUtils.parseString(sexType));
            }
            r.addPostParam("nickname", nickname);
            LogUtils.d("#### uploadUserInfo url=%s", r.getUrl());
            ((BaseActivity) getContext()).showLoadingDialog();
            // The caller's delegate receives the result and is responsible for closing the loading
            // dialog opened just before.
            r.setDelegate(rd);
            r.startImmediate();
        }
    }
}
