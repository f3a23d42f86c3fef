package com.dorbeza.activity.circle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dorbeza.model.CardCircle;

/**
 * The free post ("msy_type" 2) opened from the circle tab's camera button, a gym's moments or
 * the end-of-visit dialog, optionally about a gym ("msg_gym_id", "msg_gym_name"). With
 * "msg_go_to_select_pics" the photo picker opens at once. The finished post is not sent here:
 * it goes back to the caller as the extra "msg_cirle_data" with RESULT_OK (request 1124), and
 * the caller hands it to CardMessagePostManager.
 */
public class MessagePostEmptyActivity extends MessagePostActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null && getIntent().getBooleanExtra("msg_go_to_select_pics", false)) {
            pickPhotos();
        }
    }

    @Override
    protected void onMessageReady(CardCircle circle) {
        Intent data = new Intent();
        data.putExtra("msg_cirle_data", circle);
        setResult(Activity.RESULT_OK, data);
        finish();
    }
}
