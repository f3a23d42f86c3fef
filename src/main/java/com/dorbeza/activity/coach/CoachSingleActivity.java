/*
 * Shows a list of single-session courses that the launching intent passes as a JSON string under
 * "single_course_data". onCreate sets the layout and calls initCoachSingleViews. That method
 * parses the string and lets initData create the empty course list, then binds a
 * CoachSingleAdapter over that list to the ListView. The Runnable handed to ViewUtils.post
 * converts each JSON object into a PersonalCourseList and pushes the filled list to the adapter.
 */
package com.dorbeza.activity.coach;

import android.os.Bundle;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorbeza.adapter.CoachSingleAdapter;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.model.PersonalCourseList;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.List;

/**
 * [单次课] 列表界面
 */
public class CoachSingleActivity extends BaseActivity {

    private ListView mCoachSingleList;
    private JSONArray courses;
    private List<PersonalCourseList> mCourses;
    private CoachSingleAdapter mCoachSingleAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coach_single_layout);
        initCoachSingleViews();
    }

    private void initCoachSingleViews() {
        setTitle(getString(R.string.coach_single_activity_title), true);
        Bundle b = getIntent().getExtras();
        if (b != null) {
            courses = WebUtils.parseJsonArray(b.getString("single_course_data"));
        }
        initData();
        mCoachSingleList = (ListView) ViewUtils.find(this, R.id.lv_coach_single_class);
        mCoachSingleAdapter = new CoachSingleAdapter(this, mCourses);
        mCoachSingleList.setAdapter(mCoachSingleAdapter);
    }

    private void initData() {
        mCourses = new ArrayList<PersonalCourseList>();
        // len is final so the Runnable can read it. When there are no extras or courses is null,
        // it is 0 and the adapter just receives the empty list.
        final int len = courses == null ? 0 : courses.size();
        // mCoachSingleAdapter is assigned only after initData returns, so this Runnable must run
        // after that point for setData to reach an adapter.
        ViewUtils.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < len; i++) {
                    JSONObject j = (JSONObject) courses.get(i);
                    mCourses.add(PersonalCourseList.fromJson(j));
                }
                // The adapter was built from this list while it was still empty, so setData fills
                // it with the parsed courses.
                mCoachSingleAdapter.setData(mCourses);
            }
        });
    }
}
