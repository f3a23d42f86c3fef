/*
 * Carries one day's courses for a gym as two lists. Both start empty and are replaced only by
 * non-null constructor arguments, so neither getter returns null.
 */
package com.dorbeza.model.event;

import com.dorbeza.model.MerchantCourse;

import java.util.ArrayList;
import java.util.List;

/**
 * 场馆某天全部课程的结果事件（CardDataManager.fetchCoursesOfMerchant 发出）：团课和私教课两组。
 */
public class MerchantAllCourses extends WebBaseEvent {

    private List<MerchantCourse> courses = new ArrayList<MerchantCourse>();
    private List<MerchantCourse> coachCourses = new ArrayList<MerchantCourse>();

    public MerchantAllCourses(boolean bResult) {
        super(bResult);
    }

    /**
     * A null argument keeps the empty list. A non-null one is stored as is, so the event shares
     * that list with the caller.
     */
    public MerchantAllCourses(boolean bResult, List<MerchantCourse> courses, List<MerchantCourse> coachCourses) {
        super(bResult);
        if (courses != null) {
            this.courses = courses;
        }
        if (coachCourses != null) {
            this.coachCourses = coachCourses;
        }
    }

    public List<MerchantCourse> getCourses() {
        return courses;
    }

    public List<MerchantCourse> getCoachCourses() {
        return coachCourses;
    }
}
