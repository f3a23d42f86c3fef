/*
 * Lists single personal courses that arrive as a JSON array string in the "single_course_data"
 * extra. initCoachSingleViews parses the extra, then initData posts a task that turns each array
 * element into a PersonalCourseList with fromJson, adds it to mCourses and hands the list to the
 * adapter. The ListView's adapter is created with the same mCourses list.
 */
package com.dorbeza.activity;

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

public class CoachSingleActivity extends BaseActivity {

    private ListView mCoachSingleList;
    private CoachSingleAdapter mCoachSingleAdapter;
    private List<PersonalCourseList> mCourses;
    private JSONArray courses;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coach_single_layout);
        initCoachSingleViews();
    }

    private void initCoachSingleViews() {
        setTitle(getString(R.string.coach_single_activity_title), true);

        Bundle bundle = this.getIntent().getExtras();

        if(bundle != null) {
            courses = WebUtils.parseJsonArray(bundle.getString("single_course_data"));
        }
        initData();
        mCoachSingleList = (ListView) ViewUtils.find(this, R.id.lv_coach_single_class);
        mCoachSingleAdapter = new CoachSingleAdapter(this, mCourses);
        mCoachSingleList.setAdapter(mCoachSingleAdapter);

    }

    private void initData() {
        mCourses = new ArrayList<PersonalCourseList>();
        // len is 0 when there were no extras or the parse gave null, so the posted task then adds
        // nothing. Each element is cast to JSONObject before it is converted.
        final int len = courses == null ? 0 : courses.size();
        ViewUtils.runInHandlerThread(new Runnable(){
            public void run(){
                for(int i = 0; i < len; i++){
                    JSONObject openCourseItem = (JSONObject)courses.get(i);
                    mCourses.add(PersonalCourseList.fromJson(openCourseItem));
                }
                mCoachSingleAdapter.setData(mCourses);

            }
        });


    }
}
