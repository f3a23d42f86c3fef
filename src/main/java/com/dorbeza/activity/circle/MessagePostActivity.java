/*
 * Collects a post's text and local photo paths on one screen and turns them into a CardCircle.
 * onCreate reads the post context from the intent extras and builds the views in initUI. It then
 * fills mPhotoPaths from the saved instance state or, on a fresh start, from a stored draft.
 * mPhotoPaths is the one list that the grid adapter, the grid taps, the picker result, the draft
 * loader and buildMessage all read or change, and each change to it is followed by
 * notifyDataSetChanged so the grid matches it. Publishing checks that there is content, builds the
 * post, stores it with saveMessageMark, and then calls onMessageReady, which a subclass can
 * override to change where the finished post goes.
 */
package com.dorbeza.activity.circle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorbeza.base.BaseActivity;
import com.dorbeza.base.utils.XGlideUtils;
import com.dorbeza.manager.CardManager;
import com.dorbeza.manager.CardMessagePostManager;
import com.dorbeza.model.CardCircle;
import com.dorbeza.model.CardUser;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.photopicker.PhotoPickerIntent;
import com.dorbeza.view.NoScrollGridView;
import com.dorbeza.view.SquareImageView;
import com.dorbeza.xx.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * Writes a circle post: text and up to nine photos, in the context the caller passes (extras
 * "msy_type" 0 invite / 1 check-in / 2 free post, "msg_gym_id", "msg_gym_name", "msg_order_id",
 * "msg_course_type"). An unsent post of the same gym, order, type and course is loaded as a
 * draft. Publishing keeps the post as a draft and hands it to CardMessagePostManager, which
 * uploads the photos and the post in the background and drops the draft once it is online.
 */
public class MessagePostActivity extends BaseActivity {

    /**
     * Most photos one post can carry.
     */
    protected static final int MAX_PHOTO_COUNT = 9;

    /**
     * Tags the picker launch so that onActivityResult adds photos only for this request and
     * ignores the results of any other request.
     */
    private static final int REQUEST_CODE_PICK_PHOTOS = 5771;

    /**
     * Bundle key for the chosen paths across recreation, so a restarted screen keeps the user's
     * current picks instead of reloading the draft over them.
     */
    private static final String STATE_PHOTO_PATHS = "state_photo_paths";

    /**
     * Post context, read once in onCreate; the gym, order and course ids fall back to -1 when
     * their extra is absent. The message type, gym, order and course also key the draft lookup and
     * are copied into the built post.
     */
    protected int mMsgType;
    protected long mGymID;
    protected String mGymName;
    protected int mOrderID;
    protected int mCourseType;

    private EditText etContent;
    /**
     * Ordered local file paths, never more than MAX_PHOTO_COUNT; grid cell i shows path i, and the
     * cell at index size() is the add cell.
     */
    private final ArrayList<String> mPhotoPaths = new ArrayList<String>();
    private PhotoAdapter mPhotoAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_post);

        Bundle bundle = getIntent().getExtras();
        // Started without extras, an empty bundle lets every read below return its default instead
        // of failing on null.
        if (bundle == null) {
            bundle = new Bundle();
        }
        mMsgType = bundle.getInt("msy_type", CardCircle.TYPE_TOTALLY_NEW);
        mGymID = bundle.getLong("msg_gym_id", -1L);
        mGymName = bundle.getString("msg_gym_name");
        mOrderID = bundle.getInt("msg_order_id", -1);
        mCourseType = bundle.getInt("msg_course_type", -1);

        setTitle(getTypeTitle(), true);
        setRight(getString(R.string.message_post_publish));

        initUI();
        // After recreation the saved list wins and loadDraft is skipped. For example, if two draft
        // photos were removed before a rotation, they do not come back.
        ArrayList<String> savedPaths = savedInstanceState == null ? null
                : savedInstanceState.getStringArrayList(STATE_PHOTO_PATHS);
        if (savedPaths != null) {
            mPhotoPaths.addAll(savedPaths);
            mPhotoAdapter.notifyDataSetChanged();
        } else {
            loadDraft();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores a separate copy of the list, so later edits to mPhotoPaths do not change the
        // saved state.
        outState.putStringArrayList(STATE_PHOTO_PATHS, new ArrayList<String>(mPhotoPaths));
    }

    private void initUI() {
        TextView tvGymName = ViewUtils.find(this, R.id.tv_message_post_gym);
        if (LangUtils.isNotEmpty(mGymName)) {
            tvGymName.setText(mGymName);
            tvGymName.setVisibility(View.VISIBLE);
        } else {
            tvGymName.setVisibility(View.GONE);
        }

        TextView tvSubhead = ViewUtils.find(this, R.id.tv_message_post_subhead);
        String subhead = getSubhead();
        if (LangUtils.isNotEmpty(subhead)) {
            tvSubhead.setText(subhead);
            tvSubhead.setVisibility(View.VISIBLE);
        } else {
            tvSubhead.setVisibility(View.GONE);
        }

        etContent = ViewUtils.find(this, R.id.et_message_post_content);

        NoScrollGridView gvPhotos = ViewUtils.find(this, R.id.gv_message_post_photos);
        mPhotoAdapter = new PhotoAdapter();
        gvPhotos.setAdapter(mPhotoAdapter);
        gvPhotos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cell after the photos adds more; a photo is taken out when tapped.
                if (position >= mPhotoPaths.size()) {
                    pickPhotos();
                } else {
                    // Removes by index, using the int overload, which matches the tapped cell
                    // because cells follow list order.
                    mPhotoPaths.remove(position);
                    mPhotoAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Fills the screen from the unsent post with the same gym, order, type and course, if any.
     */
    private void loadDraft() {
        CardCircle draft = CardMessagePostManager.getLocalMessage(mGymID, mOrderID, mMsgType, mCourseType);
        if (draft == null) {
            return;
        }
        if (LangUtils.isNotEmpty(draft.getContent())) {
            etContent.setText(draft.getContent());
            // Puts the cursor after the restored text so typing continues at its end.
            etContent.setSelection(etContent.getText().length());
        }
        if (LangUtils.isNotEmpty(draft.getImgs())) {
            for (CardCircle.CircleImage ci : draft.getImgs()) {
                // Skips images whose local file is gone or whose path is empty, and stops adding
                // at nine. For example, a draft with eleven images, ten of them still on disk,
                // gives the first nine existing ones.
                if (LangUtils.isNotEmpty(ci.getImgLocalPath()) && new File(ci.getImgLocalPath()).exists()
                        && mPhotoPaths.size() < MAX_PHOTO_COUNT) {
                    mPhotoPaths.add(ci.getImgLocalPath());
                }
            }
            mPhotoAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the photo picker for the photos still allowed.
     */
    protected void pickPhotos() {
        // Slots still free, e.g. six photos chosen gives 3; at nine the user gets a toast and no
        // picker.
        int left = MAX_PHOTO_COUNT - mPhotoPaths.size();
        if (left <= 0) {
            ViewUtils.showToast(getString(R.string.message_post_photo_max, MAX_PHOTO_COUNT), Toast.LENGTH_SHORT);
            return;
        }
        PhotoPickerIntent intent = new PhotoPickerIntent(this);
        // Caps the picker at the free slots so it cannot return more than fit.
        intent.setPhotoMaxCount(left);
        intent.setShowCamera(true);
        startActivityForResult(intent, REQUEST_CODE_PICK_PHOTOS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_PICK_PHOTOS && resultCode == Activity.RESULT_OK && data != null) {
            ArrayList<String> selected = data.getStringArrayListExtra("SELECTED_PHOTOS");
            if (LangUtils.isNotEmpty(selected)) {
                for (String path : selected) {
                    // Drops empty paths and paths already chosen, and rechecks the cap for each
                    // one. For example, with seven chosen and a result of three paths, one of them
                    // a duplicate, the two new ones are added and the list reaches nine.
                    if (LangUtils.isNotEmpty(path) && !mPhotoPaths.contains(path)
                            && mPhotoPaths.size() < MAX_PHOTO_COUNT) {
                        mPhotoPaths.add(path);
                    }
                }
                mPhotoAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected boolean onRightClick(View v) {
        // Trimmed, so text of only spaces counts as empty and, without photos, blocks publishing.
        String content = etContent.getText().toString().trim();
        // A post needs words or a photo.
        if (LangUtils.isEmpty(content) && mPhotoPaths.isEmpty()) {
            ViewUtils.showToast(getString(R.string.message_post_empty_tip), Toast.LENGTH_SHORT);
            return true;
        }
        CardCircle circle = buildMessage(content);
        // Kept as a draft until the manager has it online, so a failed post can be sent again.
        CardMessagePostManager.saveMessageMark(circle);
        onMessageReady(circle);
        return true;
    }

    /**
     * Sends the post in the background and closes the screen.
     */
    protected void onMessageReady(CardCircle circle) {
        CardMessagePostManager.getInstance().postMessage(circle);
        finish();
    }

    private CardCircle buildMessage(String content) {
        // Built fresh from the screen's current state each time; nothing here sends it.
        CardCircle circle = new CardCircle(mGymID, mOrderID);
        circle.setMsgType(mMsgType);
        circle.setCourseType(mCourseType);
        // A missing gym name or subhead is stored as an empty string rather than null.
        circle.setMerchantName(mGymName == null ? "" : mGymName);
        String subhead = getSubhead();
        circle.setSubHead(subhead == null ? "" : subhead);
        circle.setContent(content);
        circle.setAuthor(true);
        // The edit time is local clock time in the given pattern, with no zone offset.
        circle.setEditTime(LangUtils.formatDate(new Date(), "yyyy-MM-dd'T'HH:mm:ss"));

        CardUser user = CardManager.getCardUser();
        // Without a signed-in card user, the author fields stay unset on the post.
        if (user != null) {
            circle.setUserID(user.getUserID());
            circle.setUserName(user.getNickname());
            circle.setUserAvatarThumb(user.getLogoUrl());
            circle.setUserAvatarOriginal(user.getLogoUrl());
            circle.setGender(user.getGender());
            circle.setAgeType(user.getAgeType());
        }

        ArrayList<CardCircle.CircleImage> imgs = new ArrayList<CardCircle.CircleImage>();
        for (String path : mPhotoPaths) {
            CardCircle.CircleImage ci = new CardCircle.CircleImage();
            ci.setImgLocalPath(path);
            // GIF flag from the file extension, case-insensitive, so both a.gif and A.GIF count.
            ci.setGif(path.toLowerCase().endsWith(".gif"));
            imgs.add(ci);
        }
        circle.setImgs(imgs);
        return circle;
    }

    private String getTypeTitle() {
        // Any type other than invite or check-in, including an unknown value, gets the new-post
        // title.
        if (mMsgType == CardCircle.TYPE_INVITE) {
            return getString(R.string.msg_title_invite);
        } else if (mMsgType == CardCircle.TYPE_PUNCH) {
            return getString(R.string.msg_title_punch);
        }
        return getString(R.string.msg_title_new);
    }

    /**
     * The line shown under an invite or check-in post; free posts have none.
     */
    private String getSubhead() {
        if (mMsgType == CardCircle.TYPE_INVITE) {
            return getString(R.string.message_post_subhead_invite);
        } else if (mMsgType == CardCircle.TYPE_PUNCH) {
            return getString(R.string.message_post_subhead_punch);
        }
        return null;
    }

    /**
     * The chosen photos, then one cell that adds more while fewer than nine are chosen.
     */
    private class PhotoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Photos plus the add cell while below the cap: three photos give four cells, and nine
            // give nine cells with no add cell.
            return mPhotoPaths.size() < MAX_PHOTO_COUNT ? mPhotoPaths.size() + 1 : mPhotoPaths.size();
        }

        @Override
        public Object getItem(int position) {
            // The add cell has no path and returns null.
            return position < mPhotoPaths.size() ? mPhotoPaths.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SquareImageView iv;
            // Reuses only a SquareImageView; any other recycled view is replaced with a new cell.
            if (convertView instanceof SquareImageView) {
                iv = (SquareImageView) convertView;
            } else {
                iv = new SquareImageView(MessagePostActivity.this);
                iv.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            if (position < mPhotoPaths.size()) {
                // Sets the placeholder first so a reused cell drops its previous image before this
                // path's image loads.
                iv.setImageResource(R.drawable.default_pic_album);
                XGlideUtils.loadImage(iv, mPhotoPaths.get(position), true);
            } else {
                // The last cell, shown only while below the cap, shows the add icon; a tap on it
                // opens the picker.
                iv.setImageResource(R.drawable.btn_account_add);
            }
            return iv;
        }
    }
}
