/*
 * Shows a server-issued QR code for a merchant and an action (1 to enter, 3 to leave), then polls
 * the user's status there until it changes and reacts by storing elapsed time and opening another
 * screen. CircleFetchQRRunnable posts the QR request and re-posts itself three seconds' worth of
 * its delay unit before the reported expiry; a render made while expiresInTime is 0 also starts
 * CicleSearchRunnable, which polls every 3000. Both loops share params, expiresInTime and
 * isStateChanged. onStop stops both loops, onStart restarts them through switchUI, and
 * onActivityResult resets them from the timer screen's result code.
 */
package com.dorbeza.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.dorbeza.activity.MainActivity;
import com.dorbeza.activity.MerchantTimeCountActivity;
import com.dorbeza.base.BaseFragment;
import com.dorbeza.base.inject.From;
import com.dorbeza.eventbus.NotifyTodayFitDataEvent;
import com.dorbeza.eventbus.StateOfMerchantEvent;
import com.dorbeza.utils.IOUtils;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;
import com.dorbeza.zxing.decoding.BitmapUtils;

import java.util.Date;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class OpenDoorQRPicFragment extends BaseFragment
{
    @From(R.id.in_merchant)
    private TextView inMerchant;
    @From(R.id.off_merchant)
    private TextView offMerchant;
    @From(R.id.btn_layout)
    private LinearLayout switchLayout;
    private Button btnOpened;

    /**
     * Built in initData and read by both runnables, so onCreateView must have run before any loop
     * or switchUI touches it.
     */
    private QRPicParams params;

    /**
     * Called only from uploadFitRecord, with gym, start and end as post parameters.
     */
    private static final String UPLOAD_FITNESS_RECORD = "client/fitness/create-record";

    //请求二维码图片
    private static final String FETCH_MERCHANT_QR_PICTURE_URL = "client/card/open-door";
    //查询用户的健身状态
    private static final String FETCH_USER_STATE_IN_MERCHANT = "client/gym/%s/user-status";


    /**
     * These values are sent as the "action" field of the QR request; INDEX_OF_IN_MERCHANT is also
     * reused as the status value 1 when initData sets params.state.
     */
    private static final int INDEX_OF_IN_MERCHANT = 1;
    private static final int INDEX_OF_OFF_MERCHANT = 3;
    /**
     * Both are overwritten on each successful QR response; only qrCode is rendered.
     */
    private String qrCode = null;
    private String qrUrl = null;
    /**
     * Recreated by fetchOpenMerchantDoorState; stopRunnable and resetRunnable act on whichever
     * instance is current.
     */
    CicleSearchRunnable runnable;
    CircleFetchQRRunnable fetchPicRunnable;

    /**
     * Picks what the status poll does once it sees a change: Pause and Finish go back to
     * MainActivity, and Start opens the timer screen.
     */
    enum State {

        Pause, //中场休息
        Finish, //结束健身
        Start  //　开始健身
    }

    private ImageView merchantQRPic;
    private View layoutContent;

    private boolean isFromMerchantTimeCount = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {


        layoutContent = inflater.inflate(R.layout.fragment_open_door_qr_pic, container, false);
        // initUI must run before initData, because the reopen branch in initData uses btnOpened.
        initUI();
        initData();

        return layoutContent;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Applies the action chosen in initData, which also restarts the QR loop that initData
        // began, since switchUI stops the old runnables before fetching again.
        switchUI(params.action);
        offMerchant.setOnClickListener(this);
        inMerchant.setOnClickListener(this);
    }

    /**
     * Zeroes expiresInTime so the next render starts a fresh status poll, and clears
     * isStateChanged so that poll is not ignored; stopRunnning(false) sets isRunning back to true
     * on the old instances.
     */
    private void resetRunnable()
    {
        expiresInTime = 0;
        if (runnable != null)
        {
            runnable.resetState();
            runnable.stopRunnning(false);
        }
        if (fetchPicRunnable != null)
        {
            fetchPicRunnable.stopRunnning(false);
        }
    }

    /**
     * With no arguments, merchantID stays -1, so every fetch returns early and nothing is
     * requested.
     */
    private void initData()
    {
        params = new QRPicParams();
        Bundle b = getArguments();
        if (b != null)
        {
            params.merchantID = b.getLong("merchant_open_door_merchant_id", -1);
            int state = b.getInt("bundle_jump_to_open_door_action");
            // Any other value leaves enumState null, state 0 and action at its default of 1; with
            // state 0, no status triggers a change until an event updates it.
            switch (state)
            {
                // Case 0 waits for status 1, because the change rule fires for status 1 only when
                // state is 2 or 3.
                case 0:
                    params.enumState = State.Start;
                    params.state = 3;
                    params.action = INDEX_OF_IN_MERCHANT;
                    break;
                // Cases 1 and 2 set state 1, so the poll fires when the status becomes 2 or 3;
                // they differ only in what happens afterwards.
                case 1:
                    params.enumState = State.Finish;
                    params.action =  INDEX_OF_OFF_MERCHANT;
                    params.state = INDEX_OF_IN_MERCHANT;
                    break;
                case 2:
                    params.enumState = State.Pause;
                    params.action =  INDEX_OF_OFF_MERCHANT;
                    params.state =INDEX_OF_IN_MERCHANT;
                    break;
            }
            //这次从用户门店健身时间启动过来的
            if (b.getBoolean("reopen_door_in_merchant_time_count"))
            {
                // This flag overrides the switch above and forces the entering setup, whatever the
                // action argument was.
                params.state = 3;
                params.action = INDEX_OF_IN_MERCHANT;
                params.enumState = State.Start;
                btnOpened.setVisibility(View.VISIBLE);
                btnOpened.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Stores the segment start in milliseconds; the Pause and Finish handlers
                        // later subtract it from the current time.
                        IOUtils.savePreferenceValue("merchant_time_start_time", String.valueOf(System.currentTimeMillis()));
                        Bundle b = new Bundle();
                        JumpCenter.Jump2Activity(getActivity(), MerchantTimeCountActivity.class, 289, b);
                    }
                });
            }

        // Only reached when arguments exist; the QR loop is started again from onActivityCreated
        // by switchUI.
        fetchMerchantOpenDoorQRPic();
        }
    }

    /**
     * Seconds from the last QR response; 0 means either no refresh is pending or the loops were
     * just reset, and that state makes the next render start a status poll.
     */
    private int expiresInTime = 0;
    //用户当前的动作
    private int curIndex = 0;

    private void initUI()
    {
        btnOpened = (Button) ViewUtils.find(layoutContent, R.id.dlg_door_has_opened_merchant_btn);
        merchantQRPic = (ImageView) ViewUtils.find(layoutContent, R.id.open_door_merchant_qr);

    }

    /**
     * Set once the poll has acted on a change; from then on each CicleSearchRunnable run returns
     * at once, so the loop ends.
     */
    boolean isStateChanged = false;
    private boolean isStoppedByOnStop = false;

    /**
     * 关门/进馆的切换
     *
     * @param index
     */
    private void switchUI(int index)
    {

        // An index other than 1 or 3 changes no colours or action but still resets the expiry and
        // refetches.
        curIndex = index;
        if (curIndex == INDEX_OF_IN_MERCHANT)
        {
            inMerchant.setTextColor(getResources().getColor(R.color.papaya_primary_color));
            offMerchant.setTextColor(getResources().getColor(R.color.text_color_net_btn));
            params.action = INDEX_OF_IN_MERCHANT;
            switchLayout.setBackgroundResource(R.drawable.in_merchant_open_door);
        } else if (curIndex == INDEX_OF_OFF_MERCHANT)
        {
            inMerchant.setTextColor(getResources().getColor(R.color.text_color_net_btn));
            offMerchant.setTextColor(getResources().getColor(R.color.papaya_primary_color));
            params.action = INDEX_OF_OFF_MERCHANT;
            switchLayout.setBackgroundResource(R.drawable.off_merchant_open_door);
        }
        // Zeroing this before the fetch means the first render for the new tab starts a new status
        // poll.
        expiresInTime = 0;
        stopRunnable();

        fetchMerchantOpenDoorQRPic();
    }

    @Override
    public void onClick(View v)
    {

        if (v == offMerchant)
        {
            switchUI(INDEX_OF_OFF_MERCHANT);
        } else if (v == inMerchant)
        {
            switchUI(INDEX_OF_IN_MERCHANT);
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        stopRunnable();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // True only after an onStop, so the first onStart does nothing and onActivityCreated's
        // switchUI is not repeated.
        if (isStoppedByOnStop)
        {
            isStoppedByOnStop = false;
            switchUI(params.action);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Stopping only flips the isRunning flags, so a request already in flight still completes,
        // but later re-posts return at once.
        stopRunnable();
        isStoppedByOnStop = true;

    }

    private void stopRunnable()
    {
        if (runnable != null)
            runnable.stopRunnning(true);
        if (fetchPicRunnable != null)
            fetchPicRunnable.stopRunnning(true);
    }


    /**
     * Reads params.action on each run, so a tab switch takes effect on the next request even
     * though switchUI also replaces the runnable.
     */
    class CircleFetchQRRunnable implements Runnable
    {
        boolean isRunning = true;

        /**
         * Passing true stops the loop and false marks it running again; the flag is checked only
         * at the start of run.
         */
        public void stopRunnning(boolean isStop)
        {
            this.isRunning = !isStop;
        }

        @Override
        public void run()
        {
            if (!isRunning)
                return;
            // This local map shadows the fragment's params field, which is why the outer one is
            // reached through OpenDoorQRPicFragment.this.
            HashMap<String, Object> params = new HashMap<>();
            params.put("gym", OpenDoorQRPicFragment.this.params.merchantID);
            params.put("action", OpenDoorQRPicFragment.this.params.action);
            UrlRequest r = new UrlRequest(FETCH_MERCHANT_QR_PICTURE_URL, params);
            r.setDelegate(new UrlRequest.RequestDelegate()
            {
                @Override
                public void requestFailed(UrlRequest request, int statusCode)
                {
                    // A failed request is retried after a delay of 1, without limit, until the
                    // runnable is stopped.
                    ViewUtils.postDelayed(CircleFetchQRRunnable.this, 1);

                }

                @Override
                public void requestFinished(UrlRequest request)
                {
                    JSONObject json = request.getJsonData();
                    int code = WebUtils.getJsonInt(json, "code", -1);
                    // A non-zero code shows the server's msg in a toast and schedules no retry, so
                    // the QR loop stops there.
                    if (code == 0)
                    {
                        JSONObject data = WebUtils.getJsonObject(json, "data");
                        qrCode = WebUtils.getJsonString(data, "qrcode");
                        qrUrl = WebUtils.getJsonString(data, "url");

                        ViewUtils.runInHandlerThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    // Renders the code as a bitmap sized by ViewUtils.rp(250); a
                                    // null bitmap skips both the poll start and the refresh.
                                    Bitmap b = BitmapUtils.createQRCode(qrCode, ViewUtils.rp(250));
                                    if (b != null)
                                    {
                                        Drawable drawable = new BitmapDrawable(b);
                                        merchantQRPic.setImageDrawable(drawable);
                                        // Evaluated before expiresInTime is updated, so only the
                                        // first render after a reset starts a poll, and later
                                        // refreshes leave the running poll alone.
                                        fetchOpenMerchantDoorState(expiresInTime == 0 ? true : false);
                                        expiresInTime = WebUtils.getJsonInt(data, "expires_in", 0);
                                        // An expiry of 0 or a missing expiry leaves the current
                                        // code up with no further refresh.
                                        if (expiresInTime == 0)
                                            return;
                                        // Refreshes three seconds' worth early; with expires_in 60
                                        // the delay is (60 - 3) * 1000 = 57000.
                                        ViewUtils.postDelayed(CircleFetchQRRunnable.this, (expiresInTime - 3) * 1000);
                                    }

                                } catch (WriterException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        });

                    } else
                    {
                        String errorMsg = WebUtils.getJsonString(json, "msg");
                        ViewUtils.showSquareToast(errorMsg, 1);
                    }
                }
            });
            r.start();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Hidden on every result and shown again only for result 273.
        btnOpened.setVisibility(View.GONE);
        //中场休息
        if (resultCode == 274)
        {
            params.action = INDEX_OF_OFF_MERCHANT;
            params.enumState = State.Pause;
            isFromMerchantTimeCount = true;
            // Pause and Finish both switch to the leaving action, so the next code is requested
            // with action 3.
            resetRunnable();
        }
        //完成本次健身
        else if (resultCode == 291)
        {
            params.action = INDEX_OF_OFF_MERCHANT;
            params.enumState = State.Finish;
            isFromMerchantTimeCount = true;
            resetRunnable();
        }
        //继续健身
        else if (resultCode == 273)
        {
            //当切换到继续健身状态下,开启重新的计时功能
            params.action = INDEX_OF_IN_MERCHANT;
            // Result 273 does not call resetRunnable, so isStateChanged keeps its value, though
            // switchUI still zeroes expiresInTime.
            params.enumState = State.Start;
            btnOpened.setVisibility(View.VISIBLE);
            btnOpened.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    IOUtils.savePreferenceValue("merchant_time_start_time", String.valueOf(System.currentTimeMillis()));
                    JumpCenter.Jump2Activity(getActivity(), MerchantTimeCountActivity.class, 289, null);
                }
            });
        }
        // switchUI already fetches; the call after it stops that runnable and posts a replacement.
        switchUI(params.action);
        fetchMerchantOpenDoorQRPic();

    }


    /**
     * Polls every 3000 after the first delay of 1000 set in fetchOpenMerchantDoorState, and ends
     * when stopped, when a change has been handled, or when the fragment has no activity.
     */
    class CicleSearchRunnable implements Runnable
    {
        boolean isRunning = true;

        public void stopRunnning(boolean isStop)
        {
            this.isRunning = !isStop;
        }

        /**
         * Only the fragment-wide flag is cleared; isRunning is left as it is.
         */
        public void resetState()
        {
            isStateChanged = false;
        }

        @Override
        public void run()
        {

            if (!isRunning || isStateChanged)
                return;

            // The merchant ID is placed in the path, for example 42 gives
            // client/gym/42/user-status.
            UrlRequest r = new UrlRequest(String.format(FETCH_USER_STATE_IN_MERCHANT, params.merchantID));
            r.setDelegate(new UrlRequest.RequestDelegate()
            {
                @Override
                public void requestFailed(UrlRequest request, int statusCode)
                {

                    // Failures are retried every 3000 with no limit while the runnable is running.
                    ViewUtils.postDelayed(CicleSearchRunnable.this, 3000);

                }

                @Override
                public void requestFinished(UrlRequest request)
                {
                    // Returning here without re-posting ends the loop once the fragment is
                    // detached.
                    if (getActivity() == null)
                        return;

                    JSONObject json = request.getJsonData();
                    int code = WebUtils.getJsonInt(json, "code", -1);
                    if (code == 0)
                    {
                        JSONObject data = WebUtils.getJsonObject(json, "data");
                        if (data != null)
                        {
                            int status = WebUtils.getJsonInt(data, "status", -1);

                            // A change is any move into status 1 from state 2 or 3, or out of
                            // state 1 into status 2 or 3; for example state 1 and status 2 fires,
                            // while state 1 and status 1 does not.
                            if ((status == 1 && (params.state == 2 || params.state == 3))
                                    || ((status == 2 || status == 3) && params.state == 1)
                                    )
                            {
                                isStateChanged = true;

                                // A missing or unparsable start time is read as 0.
                                long startTimeInMerchant = LangUtils.parseLong(IOUtils.getPreferenceValue("merchant_time_start_time"), 0);
                                //从进馆状态转换为离开状态
                                if (params.enumState == State.Pause)
                                {

                                    // Adds the current segment to the running total; with a stored
                                    // total of 600000 and a start 300000 ago, the new total is
                                    // 900000.
                                    long text = LangUtils.parseLong(IOUtils.getPreferenceValue("merchant_time_count_total_time"), 0) + (System.currentTimeMillis() - startTimeInMerchant);
                                    IOUtils.savePreferenceValue("merchant_time_count_total_time", String.valueOf(text));
                                    Bundle b = new Bundle();
                                    b.putBoolean("out_merchant_success", true);
                                    JumpCenter.Jump2Activity(getActivity(), MainActivity.class, -1, b);
                                    getActivity().finish();
                                }
                                //从进馆状态到完成本次的健身状态
                                else if (params.enumState == State.Finish)
                                {
                                    // uploadFitRecord reads both preferences synchronously before
                                    // it sends, so removing them afterwards does not affect the
                                    // upload.
                                    uploadFitRecord();
                                    IOUtils.removePreferenceValue("merchant_time_count_total_time");
                                    IOUtils.removePreferenceValue("merchant_time_start_time");
                                    Bundle b = new Bundle();
                                    b.putBoolean("end_merchant_success", true);
                                    JumpCenter.Jump2Activity(getActivity(), MainActivity.class, -1, b);
                                    getActivity().finish();
                                }
                                //离开状态到进馆状态
                                else if (params.enumState == State.Start)
                                {
                                    // Starts a new timing segment; the timer screen's result comes
                                    // back through onActivityResult with request code 289.
                                    IOUtils.savePreferenceValue("merchant_time_start_time", String.valueOf(System.currentTimeMillis()));
                                    Bundle b = new Bundle();
                                    b.putBoolean("merchant_time_count_first", true);
                                    JumpCenter.Jump2Activity(getActivity(), MerchantTimeCountActivity.class, 289, b);

                                }

                                // This is posted after any navigation, and the
                                // onStateOfMerchantMainThread handler sets params.state from it
                                // when the fragment is subscribed.
                                StateOfMerchantEvent stateOfMerchant = new StateOfMerchantEvent(true);
                                stateOfMerchant.setStateOfMerchant(status);
                                //发出信号返回用户的当前的状态
                                EventBus.getDefault().post(stateOfMerchant);


                                // Makes the new status the baseline, so the same status does not
                                // count as a change again.
                                params.state = status;

                            }

                        }
                    }

                    // Re-posted after every response, including errors and handled changes; once
                    // isStateChanged is true, the next run returns without a request.
                    ViewUtils.postDelayed(CicleSearchRunnable.this, 3000);

                }
            });
            r.start();
        }
    }

    /**
     * Reports a session that ends now and starts earlier by the stored total plus the current
     * segment.
     */
    private void uploadFitRecord()
    {
        long startTimeInMerchant = LangUtils.parseLong(IOUtils.getPreferenceValue("merchant_time_start_time"), 0);
        //健身的总时间
        long realInMerchantTime = LangUtils.parseLong(IOUtils.getPreferenceValue("merchant_time_count_total_time"), 0) + (System.currentTimeMillis() - startTimeInMerchant);
        Date startDate = new Date();
        Date endDate = new Date();
        // For example, a stored total of 1200000 and a segment of 600000 give 1800000, so start is
        // 30 minutes before end.
        startDate.setTime(endDate.getTime() - realInMerchantTime);

        UrlRequest r = new UrlRequest(UPLOAD_FITNESS_RECORD);
        r.addPostParam("gym", params.merchantID);
        r.addPostParam("start", LangUtils.formatTypeNormalTime(startDate));
        r.addPostParam("end", LangUtils.formatTypeNormalTime(endDate));
        r.setDelegate(new UrlRequest.RequestDelegate()
        {
            // Failures are ignored, so the record is not retried.
            @Override
            public void requestFailed(UrlRequest request, int statusCode)
            {

            }

            @Override
            public void requestFinished(UrlRequest request)
            {
                // Only a success code posts NotifyTodayFitDataEvent.
                int code = WebUtils.getJsonInt(request.getJsonData(), "code", -1);
                if (code == 0)
                {
                    NotifyTodayFitDataEvent event = new NotifyTodayFitDataEvent(true);
                    EventBus.getDefault().post(event);
                }
            }
        });
        r.start();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStateOfMerchantMainThread(StateOfMerchantEvent event)
    {
        // Keeps the change rule in CicleSearchRunnable in step with status changes posted through
        // the event bus, including this fragment's own posts.
        params.state = event.getStateOfMerchant();
    }

    private void fetchMerchantOpenDoorQRPic()
    {
        // -1 is the default when the argument is missing, and in that case no QR is requested.
        if (params.merchantID == -1)
            return;

        // Stopping the previous instance makes its pending re-posts and retries return at once, so
        // only one refresh chain stays active.
        if (fetchPicRunnable != null)
            fetchPicRunnable.stopRunnning(true);
        fetchPicRunnable = new CircleFetchQRRunnable();
        ViewUtils.post(fetchPicRunnable);


    }

    /**
     * 查询用户的状态
     */
    private void fetchOpenMerchantDoorState(boolean firstTimeInit)
    {
        if (params.merchantID == -1)
            return;
        // Callers pass true only while expiresInTime is 0, so a refresh of an existing code does
        // not stack extra pollers.
        if (!firstTimeInit)
            return;
        runnable = new CicleSearchRunnable();
        // The previous instance is not stopped here; callers stop it beforehand through
        // stopRunnable.
        ViewUtils.postDelayed(runnable, 1000);

    }

    /**
     * merchantID and action go into requests, while state and enumState drive the change rule and
     * the follow-up in CicleSearchRunnable.
     */
    private class QRPicParams
    {
        public long merchantID = -1;
        /**
         * Defaults to the entering action, matching INDEX_OF_IN_MERCHANT.
         */
        public int action = 1;
        //用户当前在某个的一个状态(1为在馆里，2为不在馆里 3 为从未进入馆里)
        public int state;
        /**
         * Stays null when the action argument is not 0, 1 or 2 and the reopen flag is not set, in
         * which case a detected change only posts the event and updates state.
         */
        private State enumState;
    }
}
