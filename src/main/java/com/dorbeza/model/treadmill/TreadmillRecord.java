/*
 * Represents one treadmill run, filled by fastjson through setters whose @JSONField names map
 * snake_case keys such as start_time, run_time and gym onto the fields. Besides plain getters it
 * offers display helpers: the merchant name, monthly and overall run counts read on demand from
 * the raw "count" object, and start time and run time formatted as text. The date helpers use
 * string resources from the application context.
 */
package com.dorbeza.model.treadmill;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.dorbeza.manager.CardManager;
import com.dorbeza.model.CardSimpleMerchant;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.xx.R;

import java.util.Date;

public class TreadmillRecord {
    private long id;
    private int status;
    private float distance;
    private float runTime;
    private Date startTime;
    private CardSimpleMerchant merchant;

    private Date finishTime;
    private float speed;
    private float cal;
    private long treadmillId;
    private long gymId;

    /**
     * Kept as raw JSON and read only by getMonthCount and getTotalCount; stays null unless
     * setCountJson is called.
     */
    private JSONObject countJson;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public Date getStartTime() {
        return startTime;
    }

    @JSONField(name = "start_time")
    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public CardSimpleMerchant getMerchant() {
        return merchant;
    }

    @JSONField(name = "gym")
    public void setMerchant(CardSimpleMerchant merchant) {
        this.merchant = merchant;
    }

    /**
     * Returns null when no gym was bound rather than throwing.
     */
    public String getMerchantName() {
        return (merchant == null) ? null : merchant.getName();
    }

    public float getRunTime() {
        return runTime;
    }

    @JSONField(name = "run_time")
    public void setRunTime(float runTime) {
        this.runTime = runTime;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getCal() {
        return cal;
    }

    public void setCal(float cal) {
        this.cal = cal;
    }

    public long getTreadmillId() {
        return treadmillId;
    }


    @JSONField(name = "treadmill_id")
    public void setTreadmillId(long treadmillId) {
        this.treadmillId = treadmillId;
    }

    public long getGymId() {
        return gymId;
    }

    @JSONField(name = "gym_id")
    public void setGymId(long gymId) {
        this.gymId = gymId;
    }

    @JSONField(name = "finish_time")
    public void setFinishTime(Date finishTime) {
        this.finishTime = finishTime;
    }

    public Date getFinishTime() {
        return this.finishTime;
    }

    @JSONField(name = "count")
    public void setCountJson(JSONObject countJson) {
        this.countJson = countJson;
    }

    /**
     * Reads count.month.total_count and yields 0 if either object level is missing; getIntValue
     * also gives 0 for an absent total_count.
     */
    public int getMonthCount() {
        if (countJson != null) {
            JSONObject monthJson = countJson.getJSONObject("month");
            if (monthJson != null) {
                return monthJson.getIntValue("total_count");
            }
        }
        return 0;
    }

    /**
     * Same lookup as getMonthCount but under count.total, with 0 on any missing level.
     */
    public int getTotalCount() {
        if (countJson != null) {
            JSONObject totalJson = countJson.getJSONObject("total");
            if (totalJson != null) {
                return totalJson.getIntValue("total_count");
            }
        }
        return 0;
    }

    /**
     * Formats startTime with the fomat_igonor_day resource pattern and returns an empty string,
     * not null, when startTime is unset. It needs CardManager to hold an application context.
     */
    public String getShowMonthTitle() {
        return (startTime == null) ? "" :
                LangUtils.formatDate(startTime, CardManager.getApplicationContext().getString(
                        R.string.fomat_igonor_day));
    }

    /**
     * Same as getShowMonthTitle but with the comments_out_year_format pattern; empty when
     * startTime is null.
     */
    public String getShowStartTime() {
        return (startTime == null) ? "" :
                LangUtils.formatDate(startTime, CardManager.getApplicationContext().getString(
                        R.string.comments_out_year_format));
    }

    /**
     * The int cast drops the fraction before formatting, so a runTime of 125.9 is passed as 125.
     */
    public String getShowDuration() {
        return LangUtils.secondToTimeString((int) runTime, true);
    }
}
