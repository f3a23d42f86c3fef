/*
 * Displays one finished personal-coach session from the page parameter: gym name, start time,
 * trained body parts, training method, exercise rows, cardio figures, comment and a photo grid.
 * onCreate styles the title bar and calls updateData once. updateData fills every view from
 * mPageParam.note, links photo taps to the full-screen photo pager, and links the title bar's
 * right button to sharing. Sharing runs ScreenShotAsync, which saves a capture of mRootLayout to a
 * PNG file in the background and then hands the file path to the ShareHelper, which is created on
 * first use.
 */
package com.dorbeza.activity.coach;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorbeza.activity.PhotoViewPagerActivity;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.base.adapter.XSimpleAdapter;
import com.dorbeza.base.inject.From;
import com.dorbeza.base.inject.XAnnotation;
import com.dorbeza.base.model.BasePageParam;
import com.dorbeza.model.beans.XAction;
import com.dorbeza.model.beans.XActionNote;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ShareHelper;
import com.dorbeza.utils.SysUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.view.ActionItemView;
import com.dorbeza.view.LazyImageView;
import com.dorbeza.view.NoScrollGridView;
import com.dorbeza.xx.R;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * 私教课程记录页
 */
public class PersonalCourseRecordActivity extends BaseActivity {

    /**
     * The page input. updateData reads note fields directly, so note must be set before the page
     * opens. gymName and startTime supply the header.
     */
    @XAnnotation
    private PersonalCourseRecordParam mPageParam;

    @From(R.id.personal_course_record_layout)
    private LinearLayout mRootLayout;

    @From(R.id.personal_course_record_gym_name)
    private TextView mGymNameTextView;

    @From(R.id.personal_course_record_date)
    private TextView mDateTextView;

    @From(R.id.tv_body)
    private TextView mBodyTextView;

    /**
     * Indexed by note.method minus one: a method of 1 picks strength_type_1 and a method of 3
     * picks strength_type_3.
     */
    private static int[] SPORTS_METHODS = { R.string.strength_type_1, R.string.strength_type_2,
            R.string.strength_type_3 };

    @From(R.id.tv_sport_type)
    private TextView mSportTypeTextView;

    @From(R.id.ll_action_container)
    private LinearLayout mActionLayout;

    @From(R.id.tv_sport_weight)
    private TextView mSportWeightTextView;

    @From(R.id.tv_oxygen_sport)
    private TextView mAerobicsTextView;

    @From(R.id.tv_time)
    private TextView mSportDurationTextView;

    @From(R.id.tv_distance)
    private TextView mDistanceTextView;

    @From(R.id.tv_resistance)
    private TextView mResistanceTextView;

    @From(R.id.tv_calorie)
    private TextView mCalorieTextView;

    @From(R.id.tv_comment)
    private TextView mCommentTextView;

    @From(R.id.gv_items)
    private NoScrollGridView mPicGridView;

    private PicAdapter mPicAdapter;
    private ShareHelper mShareHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_course_record_detail);

        // Gives the title bar a white background, a dark grey title, a dark back icon and a grey
        // share icon on the right.
        mTitleBar.setBackgroundColor(0xffffffff);
        mTitleBar.setTitleColor(0xff505050);
        mTitleBar.setBackPressedImageResource(R.drawable.ic_back_pressed);
        mTitleBar.setRightImage(R.mipmap.share_gray_icon);
        setTitle(getString(R.string.coach_course_activity_title), true);
        ViewUtils.setViewBackgroundStyle(mDateTextView, 0, 0x50ffffff, 0, ViewUtils.rp(10));
        updateData();
    }

    private void updateData() {

        mGymNameTextView.setText(mPageParam.gymName);
        mDateTextView.setText(LangUtils.formatAlldayTime(mPageParam.startTime));
        final XActionNote note = mPageParam.note;
        mBodyTextView.setText(getBodyPartText(note));
        // Any method outside 1 to 3 falls back to the first label. For example, a method of 0
        // gives index -1 and a method of 5 gives index 4, and both are reset to 0.
        int method = note.method - 1;
        if (method < 0 || method >= SPORTS_METHODS.length) {
            method = 0;
        }
        mSportTypeTextView.setText(SPORTS_METHODS[method]);
        // Rows are appended to mActionLayout, so a second call would duplicate them; updateData
        // runs only once, from onCreate.
        addActions(note.actions);
        // The raw values get unit suffixes: a strength of 80 shows as "80%", and a distance of 3.5
        // shows as "3.5km". The speed goes into mResistanceTextView with a km/h suffix.
        mSportWeightTextView.setText(String.format("%s%%", note.strength));
        mAerobicsTextView.setText(note.aerobicTraining);
        mSportDurationTextView.setText(getString(R.string.coach_course_minute, note.remainMinutes));
        mDistanceTextView.setText(String.format("%skm", note.distance));
        mResistanceTextView.setText(String.format("%skm/h", note.speed));
        mCalorieTextView.setText(String.format("%skcal", note.calories));
        mCommentTextView.setText(note.desc);
        mPicAdapter = new PicAdapter(getApplicationContext());
        mPicAdapter.setData(note.imageUrls);
        mPicGridView.setAdapter(mPicAdapter);
        // 条目点击事件
        mPicGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens the pager at the tapped photo, with the note's full URL list, so the user
                // can swipe to the others.
                PhotoViewPagerActivity.PhotoViewPagerIntent intent = new PhotoViewPagerActivity.PhotoViewPagerIntent(PersonalCourseRecordActivity.this);
                intent.setCurrentIndex(position);
                List<String> images = note.imageUrls;
                if (LangUtils.isNotEmpty(images)) {
                    // The pager takes an ArrayList, so the list is wrapped in a new ArrayList only
                    // when it is some other List type.
                    ArrayList<String> list = (images instanceof ArrayList<?>) ? (ArrayList<String>) images
                            : new ArrayList<String>(images);
                    intent.setTotalPhotoes(list);
                    startActivity(intent);
                }

            }
        });
        
        mRightBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // 分享
                if (mShareHelper == null) {
                    // Created once and reused, and always before the task starts, because
                    // onPostExecute calls it.
                    mShareHelper = new ShareHelper(PersonalCourseRecordActivity.this);
                }
                // 去截屏
                new ScreenShotAsync().execute();
            }
        });
    }

    /**
     * When isNotEmpty is false, one row built from a blank XAction is added, so the exercise
     * section never appears empty.
     */
    private void addActions(List<XAction> actions) {
        if (LangUtils.isNotEmpty(actions)) {
            for (int i = 0; i < actions.size(); i++) {
                XAction action = actions.get(i);
                addOneAction(action);
            }
        } else {
            XAction action = new XAction();
            addOneAction(action);
        }
    }

    private void addOneAction(XAction action) {
        ActionItemView actionItemView = createActionItemView(action);
        mActionLayout.addView(actionItemView);
    }

    /**
     * 获取部位文字
     */
    private String getBodyPartText(XActionNote note) {
        // A null note gives null text. Otherwise, when there are no body parts, the result is the
        // empty string.
        if (note == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        HashMap<String, List<String>> bodyParts = note.bodyParts;
        // Builds "part-item,item;part-item". For example, {arm: [biceps, triceps], leg: [calf]}
        // gives "arm-biceps,triceps;leg-calf". The parts follow HashMap iteration order, and parts
        // with a null or empty list are skipped.
        if (bodyParts != null && bodyParts.size() > 0) {
            Set<String> keys = bodyParts.keySet();
            for (String key : keys) {
                List<String> array = bodyParts.get(key);
                if (array != null && array.size() > 0) {
                    sb.append(key);
                    sb.append("-");
                    for (int j = 0; j < array.size(); j++) {
                        String value = array.get(j);
                        sb.append(value);
                        sb.append(",");
                    }
                    // Deletes the comma after the last item of this part before its semicolon is
                    // appended.
                    sb.deleteCharAt(sb.length() - 1);
                    sb.append(";");
                }
            }
            // Deletes the final semicolon. The check guards the case where no part had items and
            // the builder is still empty.
            if (sb.length() > 1) {
                sb.deleteCharAt(sb.length() - 1);
            }
        }

        return sb.toString();
    }

    private ActionItemView createActionItemView(XAction action) {
        ActionItemView actionItemView = new ActionItemView(this);
        actionItemView.setData(action);
        return actionItemView;
    }

    /**
     * 页面参数
     */
    public static class PersonalCourseRecordParam extends BasePageParam {
        public XActionNote note;
        public String gymName;
        public Date startTime;
    }

    /**
     * Builds square image cells for the photo grid from the URL list held by the XSimpleAdapter
     * base class.
     */
    private static class PicAdapter extends XSimpleAdapter<String> {

        public PicAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LazyImageView imageItem = new LazyImageView(mContext);
                imageItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
                convertView = imageItem;
                // Two columns with three gaps of rp(20). On a 1080 px wide screen where rp(20) is
                // 60 px, each side is (1080 - 180) / 2 = 450.
                int pictureSize = (SysUtils.WIDTH - ViewUtils.rp(20) * 3) / 2;
                convertView.setLayoutParams(new AbsListView.LayoutParams(pictureSize, pictureSize));
            }
            // A recycled view already has its size and scale type, so only its URL is replaced.
            LazyImageView imageItem = (LazyImageView) convertView;

            String url = mDatas.get(position);
            imageItem.setImageUrl(url);
            return convertView;
        }

    }
    
    /**
     * 截屏并分享
     */
    private class ScreenShotAsync extends AsyncTask<Void, String, String> {

        @Override
        protected String doInBackground(Void... params) {
            // An empty path is the failure signal that onPostExecute turns into the "share failed"
            // toast. It is returned when the screenshot is null or creating or writing the file fails.
            String imagePath = "";
            // The capture is taken on the background thread, from the root layout that holds the
            // whole record.
            Bitmap shareImage = ViewUtils.doScreenShot(mRootLayout);
            if (shareImage != null) {
                try {
                    imagePath = ViewUtils.createImageFile();
                    LogUtils.d("2525 screenshotPath=%s", imagePath);
                    FileOutputStream out = new FileOutputStream(imagePath);
                    // PNG is lossless, so Android ignores the quality value of 75. A false return
                    // marks the share as failed.
                    if (!shareImage.compress(Bitmap.CompressFormat.PNG, 75, out)) {
                        imagePath = "";
                    }
                    out.close();
                } catch (Exception e) {
                    imagePath = "";
                    LogUtils.d("2525 e=%s", e.toString());
                    e.printStackTrace();
                }
            }
            return imagePath;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the capture starts. onPostExecute dismisses the
            // dialog in both outcomes.
            showLoadingDialog();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dismissLoadingDialog();

            if (LangUtils.isEmpty(result)) {
                ViewUtils.showToast(ViewUtils.getString(R.string.tab_user_viewpager_dialog_share_failed), 0);
            } else {
                try {
                    // Sharing errors are printed and swallowed, so the user sees no toast in that
                    // case.
                    mShareHelper.setBmpPath(result);
                    mShareHelper.shareImage(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
