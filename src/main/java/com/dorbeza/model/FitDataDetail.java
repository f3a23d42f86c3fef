/*
 * Holds a period's workout summary and turns a list of workout sessions into per-day chart rows
 * and totals. Callers set the start date and day count first, then pass the sessions to
 * setEnergyItems, which rebuilds the chart array, daily peak, total hours, total energy and
 * session count together. The nested item type parses one session from JSON and derives its
 * duration in hours.
 */
package com.dorbeza.model;

import com.alibaba.fastjson.JSONObject;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.WebUtils;

import java.util.Date;
import java.util.List;

public class FitDataDetail {

    private float fitTimeInHour;

    private float fitEnergy;

    /**
     * Largest single-day energy total across chartData, stored raw; only the getter rounds it for
     * display.
     */
    private float fitEnergyChartMax;

    private int fitProjectNum;

    private List<FitDataEnergyItem> energyItems;

    /**
     * One row per day from startDate, each with six slots indexed by course type minus one.
     */
    private float[][] chartData;

    private Date startDate;

    private Date endDate;

    /**
     * Number of days covered; it sets the row count of chartData, so it must be set before
     * setEnergyItems.
     */
    private int dateCount;

    public float getFitTimeInHour() {
        return fitTimeInHour;
    }

    public void setFitTimeInHour(float fitTimeInHour) {
        this.fitTimeInHour = fitTimeInHour;
    }

    public float getFitEnergy() {
        return fitEnergy;
    }

    public void setFitEnergy(float fitEnergy) {
        this.fitEnergy = fitEnergy;
    }

    public int getFitProjectNum() {
        return fitProjectNum;
    }

    public void setFitProjectNum(int fitProjectNum) {
        this.fitProjectNum = fitProjectNum;
    }

    /**
     * Rounds the daily peak up to the next multiple of 10 below 100, of 100 below 1000, and of
     * 1000 above that, so a value already on a multiple still moves up: 37 gives 40, 40 gives 50,
     * 250 gives 300, 2500 gives 3000. Zero, exactly 100, exactly 1000 and negative values come
     * back unchanged.
     */
    public float getFitEnergyChartMax() {
        if (fitEnergyChartMax == 0 || fitEnergyChartMax == 100 || fitEnergyChartMax == 1000)
            return fitEnergyChartMax;
        else if (fitEnergyChartMax > 0 && fitEnergyChartMax < 100) {
            return ((int) (fitEnergyChartMax / 10) + 1) * 10;
        } else if (fitEnergyChartMax > 100 && fitEnergyChartMax < 1000) {
            return ((int) (fitEnergyChartMax / 100) + 1) * 100;
        } else if (fitEnergyChartMax > 1000) {
            return ((int) (fitEnergyChartMax / 1000) + 1) * 1000;
        } else {
            return fitEnergyChartMax;
        }
    }

    public List<FitDataEnergyItem> getEnergyItems() {
        return energyItems;
    }

    /**
     * Recomputes every derived field from the given sessions using startDate and dateCount as they
     * stand, so both must be set first; a course type outside 1 to 6 indexes past the six slots
     * and throws.
     */
    public void setEnergyItems(List<FitDataEnergyItem> energyItems) {
        this.energyItems = energyItems;

        // Earlier chart and totals are reset so repeated calls do not accumulate.
        chartData = new float[dateCount][6];
        fitEnergyChartMax = 0;
        fitTimeInHour = 0;
        fitEnergy = 0;

        for (int i = 0; i < dateCount; i++) {
            float[] courseTypeEnergys = new float[6];
            for (float courseTypeEnergy : courseTypeEnergys) {
                courseTypeEnergy = 0;
            }
            for (FitDataEnergyItem itemEnergy : energyItems) {
                Date day = LangUtils.dateByAddingTimeDay(startDate, i);
                // Sessions are bucketed by start date only, so one that runs past midnight counts
                // toward the day it began, and sessions outside the window stay out of the chart.
                if (LangUtils.isSameDay(day, itemEnergy.getStartDate())) {
                    int index = itemEnergy.getCourseType() - 1;
                    // The double energy is narrowed to float by the compound assignment.
                    courseTypeEnergys[index] += itemEnergy.getEnergy();
                }
            }

            chartData[i] = courseTypeEnergys;

            float totalEnergy = 0;
            for (int j = 0; j < 6; j++) {
                totalEnergy += courseTypeEnergys[j];
            }

            // The peak is the whole day's total across all course types, not the largest slot;
            // slots of 120 and 80 give 200.
            if (totalEnergy > fitEnergyChartMax) {
                fitEnergyChartMax = totalEnergy;
            }
        }

        // Totals include every session, even those outside the charted days.
        for (FitDataEnergyItem itemEnergy : energyItems) {
            fitTimeInHour += itemEnergy.getFitTime();
            fitEnergy += itemEnergy.getEnergy();
        }

        fitProjectNum = energyItems == null ? 0 : energyItems.size();
    }

    public float[][] getChartData() {
        return chartData;
    }

    public void setChartData(float[][] chartData) {
        this.chartData = chartData;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public int getDateCount() {
        return dateCount;
    }

    public void setDateCount(int dateCount) {
        this.dateCount = dateCount;
    }

    public static class FitDataEnergyItem {
        private long id;

        private double energy;

        private Date startDate;

        private Date endDate;

        private String gym;

        private int courseType;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        /**
         * Whole minutes are cast to float before dividing, so 90 minutes gives 1.5 hours rather
         * than 1.
         */
        public float getFitTime() {
            return (float) LangUtils.minutesBetweenDate(startDate, endDate) / 60;
        }

        public double getEnergy() {
            return energy;
        }

        public void setEnergy(double energy) {
            this.energy = energy;
        }

        public Date getStartDate() {
            return startDate;
        }

        public void setStartDate(Date startDate) {
            this.startDate = startDate;
        }

        public Date getEndDate() {
            return endDate;
        }

        public void setEndDate(Date endDate) {
            this.endDate = endDate;
        }

        public String getGym() {
            return gym;
        }

        public void setGym(String gym) {
            this.gym = gym;
        }

        public int getCourseType() {
            return courseType;
        }

        public void setCourseType(int courseType) {
            this.courseType = courseType;
        }

        /**
         * Returns null for a null or empty object; a missing id or calories value falls back to -1
         * and a missing description to an empty string.
         */
        public static FitDataEnergyItem fromJson(JSONObject json) {
            if (json == null || json.size() == 0)
                return null;

            long id = WebUtils.getJsonLong(json, "id", -1L);
            int courseType = WebUtils.getJsonInt(json, "fit_type_num");
            String gym = WebUtils.getJsonString(json, "desc", "");
            double energy = WebUtils.getJsonDouble(json, "calories", -1.0);
            String startDateString = WebUtils.getJsonString(json, "start_time");
            String endDateString = WebUtils.getJsonString(json, "end_time");

            // Both times are read with a local date-time pattern that has no zone or fraction
            // part.
            Date startDate = LangUtils.formatDate(startDateString, "yyyy-MM-dd'T'HH:mm:ss");
            Date endDate = LangUtils.formatDate(endDateString, "yyyy-MM-dd'T'HH:mm:ss");

            FitDataEnergyItem model = new FitDataEnergyItem();
            model.setGym(gym);
            model.setCourseType(courseType);
            model.setId(id);
            model.setEndDate(endDate);
            model.setStartDate(startDate);
            model.setEnergy(energy);

            return model;
        }

    }
}
