/*
 * Lets the user rate a gym from 1 to 5 stars with a text, then either returns the comment to the
 * caller or publishes it here; a comment already on the server can also be deleted. onRightClick
 * validates the rating and text, then builds a CardComment from a JSON object that combines the
 * form with the edited comment's id, likes, pictures and courses. It then branches on mFromOrder.
 * On the order path, the activity registers with CardCommentPostManager and keeps the comment in
 * mPostingComment; onPostState acts only on the answer for that exact object and unregisters
 * before closing. Deletion asks for confirmation, posts the comment id and reports whether the old
 * rating counted as good.
 */
package com.dorbeza.activity.circle;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.dialog.CustomDialog;
import com.dorbeza.manager.CardCommentPostManager;
import com.dorbeza.manager.CardManager;
import com.dorbeza.model.CardComment;
import com.dorbeza.model.CardUser;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.Date;

/**
 * Writes, edits or deletes the user's comment on a gym: 1 to 5 stars and a text. Extras:
 * "publish_comment_merchant_id" (int), "publish_comment_merchant_name", "comment_data" (the
 * comment being edited), "publish_comment_courses" (course types the user attended there) and
 * "publish_comment_from_order".
 * From the comment list the new comment goes back as "comment_data" with RESULT_OK and the list
 * publishes it; a deletion (POST comment/delete) goes back as "comment_delete_success" with
 * "comment_good_before_delete_success". From an order the comment is published here through
 * CardCommentPostManager and the screen closes once the server has it.
 */
public class CommentPublishActivity extends BaseActivity implements CardCommentPostManager.OnPostStateChangedListener {

    private static final String DELETE_URL = "comment/delete";
    /**
     * Trimmed text longer than this is refused outright, not shortened.
     */
    private static final int MAX_CONTENT_LENGTH = 500;

    /**
     * -1 when the extra is missing; this value is sent as the comment's "gid".
     */
    private int mMerchantID;
    private String mMerchantName;
    private CardComment mOldComment;
    /**
     * When present, these course types replace the edited comment's own courses in the built
     * comment.
     */
    private ArrayList<Integer> mCourses;
    private boolean mFromOrder;

    private EditText etContent;
    private ImageView[] ivStars;
    /**
     * 0 means no star has been picked; publishing requires at least 1.
     */
    private int mRating = 0;

    /**
     * The comment handed to the post manager from this screen, while its answer is awaited.
     */
    private CardComment mPostingComment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_publish);

        Bundle bundle = getIntent().getExtras();
        // An empty bundle lets each getter below fall back to its default without separate null
        // checks.
        if (bundle == null) {
            bundle = new Bundle();
        }
        mMerchantID = bundle.getInt("publish_comment_merchant_id", -1);
        mMerchantName = bundle.getString("publish_comment_merchant_name");
        mOldComment = (CardComment) bundle.getSerializable("comment_data");
        mCourses = bundle.getIntegerArrayList("publish_comment_courses");
        mFromOrder = bundle.getBoolean("publish_comment_from_order", false);

        setTitle(getString(R.string.comment_publish_title), true);
        setRight(getString(R.string.message_post_publish));
        initUI();
    }

    private void initUI() {
        TextView tvMerchantName = ViewUtils.find(this, R.id.tv_comment_publish_merchant);
        tvMerchantName.setText(mMerchantName == null ? "" : mMerchantName);

        ivStars = new ImageView[]{
                (ImageView) ViewUtils.find(this, R.id.iv_comment_publish_star_1),
                (ImageView) ViewUtils.find(this, R.id.iv_comment_publish_star_2),
                (ImageView) ViewUtils.find(this, R.id.iv_comment_publish_star_3),
                (ImageView) ViewUtils.find(this, R.id.iv_comment_publish_star_4),
                (ImageView) ViewUtils.find(this, R.id.iv_comment_publish_star_5)};
        for (ImageView iv : ivStars) {
            iv.setOnClickListener(this);
        }

        etContent = ViewUtils.find(this, R.id.et_comment_publish_content);

        Button btnDelete = ViewUtils.find(this, R.id.btn_comment_publish_delete);
        btnDelete.setOnClickListener(this);
        // Only a comment the server already has can be deleted.
        btnDelete.setVisibility(mOldComment != null && mOldComment.getCommentID() > 0 ? View.VISIBLE : View.GONE);

        if (mOldComment != null) {
            etContent.setText(mOldComment.getContent());
            // Puts the cursor after the existing text so editing continues at the end.
            etContent.setSelection(etContent.getText().length());
            setRating(mOldComment.getRating());
        } else {
            setRating(0);
        }
    }

    private void setRating(int rating) {
        // Clamped to 0..5, so 7 becomes 5 and -1 becomes 0. Stars with an index below the rating
        // turn yellow, so rating 3 lights the first three.
        mRating = Math.max(0, Math.min(5, rating));
        for (int i = 0; i < ivStars.length; i++) {
            ivStars[i].setImageResource(i < mRating ? R.drawable.pic_star_yellow : R.drawable.pic_star_gray);
        }
    }

    @Override
    public void onClick(View v) {
        // The base class sees every click first; a star click then returns before the delete
        // check.
        super.onClick(v);
        for (int i = 0; i < ivStars.length; i++) {
            if (v == ivStars[i]) {
                // Tapping star i sets rating i+1, so the third star gives 3.
                setRating(i + 1);
                return;
            }
        }
        if (v.getId() == R.id.btn_comment_publish_delete) {
            confirmDelete();
        }
    }

    @Override
    protected boolean onRightClick(View v) {
        String content = etContent.getText().toString().trim();
        // Checks run in order: rating, empty text, then length. Each failure shows its toast and
        // publishes nothing.
        if (mRating < 1) {
            ViewUtils.showToast(getString(R.string.comment_publish_no_rating), Toast.LENGTH_SHORT);
            return true;
        }
        if (LangUtils.isEmpty(content)) {
            ViewUtils.showToast(getString(R.string.comment_publish_no_content), Toast.LENGTH_SHORT);
            return true;
        }
        if (content.length() > MAX_CONTENT_LENGTH) {
            ViewUtils.showToast(getString(R.string.comments_500_beyond_warning), Toast.LENGTH_SHORT);
            return true;
        }

        CardComment comment = buildComment(content);
        if (mFromOrder) {
            // Published here; the answer arrives in onPostState.
            mPostingComment = comment;
            showLoadingDialog();
            // The listener is registered before postComment, so an answer that arrives during or
            // right after the call still reaches onPostState.
            CardCommentPostManager.getInstance().registerOnPostStateChangedListener(this);
            CardCommentPostManager.getInstance().postComment(comment);
        } else {
            // On this path nothing is sent from here; the caller receives the comment and
            // publishes it.
            Intent data = new Intent();
            data.putExtra("comment_data", comment);
            setResult(Activity.RESULT_OK, data);
            finish();
        }
        return true;
    }

    /**
     * The comment as the user left it, as the author, with the likes and pictures it had.
     */
    private CardComment buildComment(String content) {
        JSONObject j = new JSONObject();
        // A new comment gets id -1. An edited one keeps its id, which is also what makes the
        // delete button visible.
        j.put("id", mOldComment != null ? mOldComment.getCommentID() : -1);
        j.put("gid", mMerchantID);
        CardUser user = CardManager.getCardUser();
        // Without a cached user, the author id, name and avatar are left out of the comment.
        if (user != null) {
            j.put("uid", user.getUserID());
            j.put("uname", user.getNickname());
            j.put("avatar", user.getLogoUrl());
        }
        j.put("content", content);
        j.put("rating", mRating);
        j.put("likes", mOldComment != null ? mOldComment.getLikeNum() : 0);
        j.put("is_like", mOldComment != null && mOldComment.isLike());
        j.put("is_author", true);
        // Local time without a zone, in the pattern shown.
        j.put("edit_time", LangUtils.formatDate(new Date(), "yyyy-MM-dd'T'HH:mm:ss"));

        JSONArray courses = new JSONArray();
        if (mCourses != null) {
            // A non-null course list from the extras wins even when it is empty, and in that case
            // the old comment's courses are dropped.
            courses.addAll(mCourses);
        } else if (mOldComment != null && mOldComment.getCourses() != null) {
            for (int c : mOldComment.getCourses()) {
                courses.add(c);
            }
        }
        j.put("courses", courses);

        JSONArray imgs = new JSONArray();
        if (mOldComment != null) {
            // Pictures are carried over from the edited comment only; this screen adds none.
            imgs.addAll(mOldComment.parseImgsPathes());
        }
        j.put("imgs", imgs);
        return CardComment.fromJson(j);
    }

    @Override
    public void onPostState(final CardComment comment, final boolean success) {
        ViewUtils.runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                // Compared by identity, so answers for any other comment passing through the
                // manager are ignored.
                if (comment != mPostingComment) {
                    return;
                }
                // Cleared and unregistered before the result is handled, so this screen reacts to
                // at most one answer per post.
                mPostingComment = null;
                CardCommentPostManager.getInstance().unregisterOnPostStateChangedListener(CommentPublishActivity.this);
                dismissLoadingDialog();
                if (success) {
                    ViewUtils.showToast(getString(R.string.comment_publish_success), Toast.LENGTH_SHORT);
                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    // The manager keeps the comment locally; the user may try again from here.
                    ViewUtils.showToast(getString(R.string.comment_publish_failed), Toast.LENGTH_SHORT);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Unregisters when the screen goes away, so the manager no longer calls back into this
        // activity, even if no answer ever arrived.
        CardCommentPostManager.getInstance().unregisterOnPostStateChangedListener(this);
        super.onDestroy();
    }

    private void confirmDelete() {
        new CustomDialog.Builder(this)
                .setMessage(R.string.comment_publish_delete_confirm)
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteComment();
                    }
                })
                .show();
    }

    private void deleteComment() {
        // Only a comment with a server id can be deleted; anything else returns without a request.
        if (mOldComment == null || mOldComment.getCommentID() <= 0) {
            return;
        }
        // A rating of 3 or more counts as good, so 3 gives true and 2 gives false. The value is
        // taken before the request, from the comment as it was.
        final boolean wasGood = mOldComment.getRating() >= 3;
        UrlRequest r = new UrlRequest(DELETE_URL);
        r.addPostParam("cid", mOldComment.getCommentID());
        LogUtils.d("deleteComment url=%s", r.getUrl());
        showLoadingDialog();
        r.setDelegate(new UrlRequest.RequestDelegate() {
            @Override
            public void requestFinished(UrlRequest request) {
                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        // The caller gets the deletion flag and the old rating class; no comment
                        // data is returned on this path.
                        Intent data = new Intent();
                        data.putExtra("comment_delete_success", true);
                        data.putExtra("comment_good_before_delete_success", wasGood);
                        setResult(Activity.RESULT_OK, data);
                        finish();
                    }
                });
            }

            @Override
            public void requestFailed(UrlRequest request, int statusCode, final String errorString) {
                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        // The server's error text is preferred; otherwise the generic
                        // delete-failed message is shown, and the screen stays open.
                        ViewUtils.showToast(LangUtils.isNotEmpty(errorString) ? errorString
                                : getString(R.string.comment_publish_delete_failed), Toast.LENGTH_SHORT);
                    }
                });
            }
        });
        r.start();
    }
}
