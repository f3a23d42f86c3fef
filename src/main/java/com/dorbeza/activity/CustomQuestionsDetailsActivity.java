/*
 * Reads the chosen section index from the intent, clamps it to both arrays, and shows the matching
 * title and answer.
 */
package com.dorbeza.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.dorbeza.base.BaseActivity;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.xx.R;

/**
 * 常见问题详情页面：extra "activity_questions_chose_pos" 选出要显示的一节
 * （0 使用问答、1 优惠券、2 余额、3 圈子、4 城市健身卡、5 专享卡），显示该节的标题和解答。
 */
public class CustomQuestionsDetailsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_questions_details);

        // Titles and answers are paired by index, so both arrays must list the sections in the
        // same order.
        String[] titles = getResources().getStringArray(R.array.custom_questions_details_titles);
        String[] answers = getResources().getStringArray(R.array.custom_questions_details_answers);
        // With no extra the default 0 applies, so a plain launch shows the first section.
        int pos = getIntent().getIntExtra("activity_questions_chose_pos", 0);
        // an unknown section shows the first one
        if (pos < 0 || pos >= titles.length || pos >= answers.length) {
            pos = 0;
        }
        setTitle(titles[pos], true);
        TextView tvAnswer = ViewUtils.find(this, R.id.tv_custom_questions_answer);
        tvAnswer.setText(answers[pos]);
    }
}
