package com.dorbeza.activity.gym;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorbeza.base.BaseActivity;
import com.dorbeza.utils.IOUtils;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.xx.R;

/**
 * 场馆内健身计时页面：显示本次在场馆内的时长（之前暂停前累计的时长 + 本次入场以来的时长，
 * 都记在以场馆 id 开头的偏好里），并提供暂停、结束和"门没开"三个操作。
 * 由开门二维码页面以请求码打开时，把操作作为结果码交回（274 暂停、291 结束、273 重新开门）；
 * 从首页或场馆页面直接打开时，带着对应的操作打开开门页面 MerchantOpenDoorActivity。
 */
public class MerchantTimeCountActivity extends BaseActivity {

    /** Result codes the open-door QR page reads in onActivityResult. */
    public static final int RESULT_PAUSE = 274;
    public static final int RESULT_FINISH = 291;
    public static final int RESULT_REOPEN = 273;

    /**
     * "bundle_jump_to_open_door_action" values of the open-door page: 0 enter, 1 finish, 2 pause.
     */
    private static final int OPEN_DOOR_ACTION_ENTER = 0;
    private static final int OPEN_DOOR_ACTION_FINISH = 1;
    private static final int OPEN_DOOR_ACTION_PAUSE = 2;

    private long merchantID = -1;

    private TextView tvTime;
    private Button btnPause;
    private Button btnEnd;
    private TextView tvReopen;

    private final Runnable mTickRunnable = new Runnable() {
        @Override
        public void run() {
            updateTime();
            ViewUtils.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchant_time_count);
        setTitle(getString(R.string.activity_merchant_time_count_title), true);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            merchantID = extras.getLong("merchant_open_door_merchant_id", -1);
        }

        tvTime = ViewUtils.find(this, R.id.tv_merchant_time_count);
        btnPause = ViewUtils.find(this, R.id.btn_merchant_time_pause);
        btnEnd = ViewUtils.find(this, R.id.btn_merchant_time_end);
        tvReopen = ViewUtils.find(this, R.id.tv_merchant_time_reopen);
        btnPause.setOnClickListener(this);
        btnEnd.setOnClickListener(this);
        tvReopen.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ViewUtils.removeRunnable(mTickRunnable);
        mTickRunnable.run();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ViewUtils.removeRunnable(mTickRunnable);
    }

    /**
     * Time in the gym: the total stored at the last pause plus the time since the last entry. A
     * missing entry time counts as now.
     */
    private long getTimeInMerchant() {
        long now = System.currentTimeMillis();
        long start = LangUtils.parseLong(IOUtils.getPreferenceValue(merchantID + "merchant_time_start_time"), now);
        long total = LangUtils.parseLong(IOUtils.getPreferenceValue(merchantID + "merchant_time_count_total_time"), 0);
        return total + Math.max(0, now - start);
    }

    private void updateTime() {
        tvTime.setText(LangUtils.secondToTimeString((int) (getTimeInMerchant() / 1000), true));
    }

    @Override
    public void onClick(View v) {
        if (v == btnPause) {
            leave(RESULT_PAUSE, OPEN_DOOR_ACTION_PAUSE, false);
        } else if (v == btnEnd) {
            leave(RESULT_FINISH, OPEN_DOOR_ACTION_FINISH, false);
        } else if (v == tvReopen) {
            leave(RESULT_REOPEN, OPEN_DOOR_ACTION_ENTER, true);
        } else {
            super.onClick(v);
        }
    }

    /**
     * Started for a result (by the open-door page), the choice goes back as the result code;
     * otherwise the open-door page is opened with the matching action.
     */
    private void leave(int resultCode, int openDoorAction, boolean reopen) {
        if (getCallingActivity() != null) {
            setResult(resultCode);
        } else {
            Bundle b = new Bundle();
            b.putLong("merchant_open_door_merchant_id", merchantID);
            b.putInt("bundle_jump_to_open_door_action", openDoorAction);
            b.putBoolean("reopen_door_in_merchant_time_count", reopen);
            JumpCenter.Jump2Activity(this, MerchantOpenDoorActivity.class, -1, b);
        }
        finish();
    }
}
