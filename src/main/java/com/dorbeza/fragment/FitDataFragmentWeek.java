/*
 * Shows this week's fitness totals (time in hours and energy) on a card and opens the detail
 * screen when the card is tapped. onCreateView inflates the layout, binds the text views in
 * initUI, then sends one request for the Monday-to-Sunday range. The callback parses the records
 * into mCurrentData and posts updateUI, which formats both totals and shrinks the unit text with a
 * size span. mCurrentData is the state shared by the callback and the view code.
 */
package com.dorbeza.fragment;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorbeza.activity.FitDataDetailActivity;
import com.dorbeza.base.BaseFragment;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.FitDataDetail;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FitDataFragmentWeek extends BaseFragment implements View.OnClickListener {

    /**
     * Root of the inflated layout, returned to the framework and also a click target, so a tap
     * anywhere on the card opens the detail screen.
     */
    private View layoutContent;
    private TextView tvWeekTimeSum;
    private TextView tvWeekEnergySum;
    private ImageView ivWeekArrow;

    /**
     * Null until a fetch returns code 0 with a records array, and replaced by a new object on each
     * such fetch.
     */
    private FitDataDetail mCurrentData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.d("v3333 FitDataFragmentWeek onCreateView");
        layoutContent = inflater.inflate(R.layout.ui_fit_data_week, container, false);
        initUI();
        // Runs after initUI so the text views exist when the posted updateUI arrives; each
        // recreation of the view sends a new request.
        performFetchFitData();
       return layoutContent;
    }

    private void initUI(){
        ivWeekArrow=(ImageView)ViewUtils.find(layoutContent,R.id.iv_fit_data_week_arrow);
        ivWeekArrow.setOnClickListener(this);
        layoutContent.setOnClickListener(this);
        tvWeekTimeSum=(TextView)ViewUtils.find(layoutContent,R.id.tv_fit_week_time);
        tvWeekEnergySum=(TextView)ViewUtils.find(layoutContent,R.id.tv_fit_data_week_energy);
    }

    /**
     * Does nothing until initUI has bound the text views, or once the fragment has left its
     * activity. mCurrentData is set only by a fetch that succeeded with records.
     */
    public void updateUI(){
        if(tvWeekTimeSum!=null && isAdded()){
            updateFitTime();
            updateFitEnergy();
        }
    }

    private void updateFitTime() {
        // Groups thousands and keeps one fraction digit, so 1234.56 hours formats as 1,234.6 and
        // 2.0 as 2.
        NumberFormat doubleFormatter=new DecimalFormat("#,###,###.#");
        String strFitTime=getString(R.string.fit_data_detail_fit_time, doubleFormatter.format(mCurrentData.getFitTimeInHour()));
        String strFitTimeUnit=getString(R.string.fit_data_detail_fit_time_unit);
        SpannableString spanFitTime=new SpannableString(strFitTime);
        // The formatted string must contain the unit text, because an indexOf of -1 would give
        // setSpan a negative start; the span resizes everything from the unit to the end to
        // ViewUtils.rp(14).
        spanFitTime.setSpan(new AbsoluteSizeSpan(ViewUtils.rp(14)),strFitTime.indexOf(strFitTimeUnit),strFitTime.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvWeekTimeSum.setText(spanFitTime);
    }

    private void updateFitEnergy() {
        // Keeps up to three fraction digits and drops trailing zeros, so 1500.250 formats as
        // 1,500.25.
        NumberFormat doubleFormatter=new DecimalFormat("#,###,###.###");
        String strFitEnergy=getString(R.string.fit_data_detail_fit_energy, doubleFormatter.format(mCurrentData.getFitEnergy()));
        String strFitEnergyUnit=getString(R.string.fit_data_detail_fit_energy_unit);
        SpannableString spanFitEnergy=new SpannableString(strFitEnergy);
        spanFitEnergy.setSpan(new AbsoluteSizeSpan(ViewUtils.rp(14)),strFitEnergy.indexOf(strFitEnergyUnit),strFitEnergy.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvWeekEnergySum.setText(spanFitEnergy);
    }

    private void performFetchFitData(){
        Calendar calendar=Calendar.getInstance();
        // set(DAY_OF_WEEK, MONDAY) stays inside the calendar's own week, so where weeks start on
        // Sunday a Sunday would jump forward a day; stepping back to Saturday first lands on the
        // Monday six days earlier, keeping Sunday as the range's last day.
        if(calendar.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY){
            calendar.add(Calendar.DAY_OF_WEEK, -1);
        }
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);

        final Date startDate=LangUtils.cc_dateByMovingToBeginningOfDay(calendar.getTime());
        // Runs from Monday 00:00 to the end of the sixth day after it, Sunday, which matches the
        // date count of 7 set below.
        final Date endDate=LangUtils.cc_dateByMovingToEndOfDay(LangUtils.dateByAddingTimeDay(startDate, 6));
        HashMap<String, Object> params = new HashMap<String, Object>();
        SimpleDateFormat dateFormat=new SimpleDateFormat(getString(R.string.format_year_month_day_1));
        params.put("start", dateFormat.format(startDate));
        params.put("end", dateFormat.format(endDate));

        UrlRequest r=new UrlRequest("/client/fitness/record", params);
        LogUtils.d("v3333 fetchFitData url=%s", r.getUrl());
        r.setDelegate(new UrlRequest.RequestDelegate() {
            @Override
            public void requestFinished(UrlRequest request) {
                JSONObject json=request.getJsonData();
                // A missing code reads as -1, so it takes the failure branch and shows a toast.
                int code= WebUtils.getJsonInt(json, "code", -1);
                if(code==0){
                    LogUtils.d("v3333 fetchFitData json=%s", json );
                    JSONObject dataJson=WebUtils.getJsonObject(json,"data");
                    // A missing data object or records array ends here with no toast and no
                    // update, while an empty array still yields a FitDataDetail with no items.
                    if(dataJson!=null){
                        JSONArray recordsJsonArray=WebUtils.getJsonArray(dataJson, "records");
                        if(recordsJsonArray!=null){
                            List<FitDataDetail.FitDataEnergyItem> energyItems = new ArrayList<>(recordsJsonArray.length());
                            for(int j=0;j<recordsJsonArray.length();++j){
                                JSONObject energyItemJson=WebUtils.getJsonObject(recordsJsonArray, j);
                                // Skips entries that are not objects and entries that fromJson
                                // turns into null.
                                if(energyItemJson!=null){
                                    FitDataDetail.FitDataEnergyItem energyItem=FitDataDetail.FitDataEnergyItem.fromJson(energyItemJson);
                                    if(energyItem!=null){
                                        energyItems.add(energyItem);
                                    }
                                }
                            }
                            mCurrentData = new FitDataDetail();
                            mCurrentData.setStartDate(startDate);
                            mCurrentData.setEndDate(endDate);
                            mCurrentData.setDateCount(7);
                            mCurrentData.setEnergyItems(energyItems);
                            // updateUI is posted through runInHandlerThread and not run in the
                            // callback; it then checks isAdded in case the fragment has left its
                            // activity meanwhile.
                            ViewUtils.runInHandlerThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateUI();
                                }
                            });
                        }
                    }
                }else{
                    ViewUtils.runInHandlerThread(new Runnable() {
                        @Override
                        public void run() {
                            ViewUtils.showToast(ViewUtils.getString(R.string.fit_data_detail_fetch_failed_tip), Toast.LENGTH_LONG);
                        }
                    });
                }
            }

            @Override
            public void requestFailed(UrlRequest request, int statusCode) {
                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        ViewUtils.showToast(ViewUtils.getString(R.string.fit_data_detail_fetch_failed_tip), Toast.LENGTH_LONG);
                    }
                });
            }
        });

        r.start();
    }

    @Override
    public void onClick(View v) {
        if(v==ivWeekArrow||v==layoutContent){
            // Without a logged-in session the tap does nothing.
            if(CardSessionManager.getSessionManager().isLogin()){
                JumpCenter.Jump2Activity(getActivity(), FitDataDetailActivity.class, -1, null);
            }
        }
    }
}
