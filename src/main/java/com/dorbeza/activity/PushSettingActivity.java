/*
 * Lets the user turn like, comment and follow push notifications on and off, saving each choice
 * through CardManager. initState loads the three stored flags before initUI draws each switch, and
 * onClick flips the tapped flag, redraws its switch and writes the new value back. The system push
 * switch is drawn from its field's initial value of true.
 */
package com.dorbeza.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.dorbeza.base.BaseActivity;
import com.dorbeza.manager.CardManager;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.xx.R;

/**
 * 推送设置界面
 *
 */
public class PushSettingActivity extends BaseActivity {

    private ImageView sysPushImg;
    private ImageView likePushImg;
    private ImageView commentsPushImg;
    private ImageView concernPushImg;
    /**
     * These defaults hold until initState overwrites them; sysPushOpen is not read from
     * CardManager.
     */
    private boolean sysPushOpen = true;
    private boolean likePushOpen = true;
    private boolean commentsPushOpen = true;
    private boolean followPushOpen = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pushsetting);
        setTitle(getString(R.string.push_setting_title), true);
        initState();
        initUI();
    }

    /**
     * Must run before initUI, which reads these flags to pick each switch image.
     */
    private void initState() {
        likePushOpen = CardManager.isLikePushOn();
        commentsPushOpen = CardManager.isCommentsPushOn();
        followPushOpen = CardManager.isFollowPushOn();
    }

    private void initUI() {
        sysPushImg = ViewUtils.find(this, R.id.sys_push_state);
        likePushImg = ViewUtils.find(this, R.id.like_push_state);
        commentsPushImg = ViewUtils.find(this, R.id.comments_push_state);
        concernPushImg = ViewUtils.find(this, R.id.concern_push_state);

        // The switch state is shown through the background drawable, not the image source.
        sysPushImg.setBackgroundResource(sysPushOpen ? R.drawable.ic_switch_on : R.drawable.ic_switch_off);
        likePushImg.setBackgroundResource(likePushOpen ? R.drawable.ic_switch_on : R.drawable.ic_switch_off);
        commentsPushImg.setBackgroundResource(commentsPushOpen ? R.drawable.ic_switch_on : R.drawable.ic_switch_off);
        concernPushImg.setBackgroundResource(followPushOpen ? R.drawable.ic_switch_on : R.drawable.ic_switch_off);

        sysPushImg.setOnClickListener(this);
        likePushImg.setOnClickListener(this);
        commentsPushImg.setOnClickListener(this);
        concernPushImg.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Each branch flips the in-memory flag, updates the drawable and saves at once, so the
        // stored value matches the screen after every tap; sysPushImg has no branch here.
        if (v == likePushImg) {
            likePushOpen = !likePushOpen;
            likePushImg.setBackgroundResource(likePushOpen ? R.drawable.ic_switch_on : R.drawable.ic_switch_off);
            CardManager.setLikePushOn(likePushOpen);

        } else if (v == commentsPushImg) {
            commentsPushOpen = !commentsPushOpen;
            commentsPushImg.setBackgroundResource(commentsPushOpen ? R.drawable.ic_switch_on : R.drawable.ic_switch_off);
            CardManager.setCommentsPushOn(commentsPushOpen);

        } else if (v == concernPushImg) {
            followPushOpen = !followPushOpen;
            concernPushImg.setBackgroundResource(followPushOpen ? R.drawable.ic_switch_on : R.drawable.ic_switch_off);
            CardManager.setFollowPushOn(followPushOpen);
        }
    }
}
