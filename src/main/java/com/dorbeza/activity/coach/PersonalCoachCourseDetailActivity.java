/*
 * Shows one personal-coach lesson. The screen is built from the arrangementId in mPageParam and
 * refilled when the detail request returns. onCreate styles the header and hides the gym phone
 * area before fetchData starts the request. onResponseSuccess passes the result to updateData,
 * which fills every view and decides whether the lesson has happened yet. updateData also hangs
 * click targets on views: the phone icon carries the phone string in its tag, and the record row
 * carries the whole response. onClick reads those tags back, either to open a dialer chooser or to
 * open PersonalCourseRecordActivity.
 */
package com.dorbeza.activity.coach;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorbeza.base.BaseActivity;
import com.dorbeza.base.inject.From;
import com.dorbeza.base.inject.XAnnotation;
import com.dorbeza.base.model.BasePageParam;
import com.dorbeza.base.net.XService;
import com.dorbeza.base.net.model.BaseRequestParam;
import com.dorbeza.base.net.model.BaseResult;
import com.dorbeza.data.PersonalCoachCourseDetailResponse;
import com.dorbeza.dialog.CustomDialog;
import com.dorbeza.model.beans.XActionNote;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.view.ConcaveRelativeLayout;
import com.dorbeza.view.RoundLazyImageView;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.util.Date;

public class PersonalCoachCourseDetailActivity extends BaseActivity {
    @From(R.id.personal_course_detail_header_layout)
    private ConcaveRelativeLayout mConcaveLayout;
    @From(R.id.personal_course_detail_time)
    private TextView mTimeTextView;
    @From(R.id.personal_course_detail_name)
    private TextView mCourseNameTextView;
    @From(R.id.personal_course_detail_gym_name)
    private TextView mGymNameTextView;
    @From(R.id.personal_course_detail_headicon)
    private RoundLazyImageView mHeadiconImageView;
    @From(R.id.personal_course_detail_coach_name)
    private TextView mCoachNameTextView;
    @From(R.id.personal_course_detail_phone_gym_name)
    private TextView mPhoneGymNameTextView;
    @From(R.id.personal_course_detail_phone_gym_addr)
    private TextView mPhoneGymAddrTextView;
    @From(R.id.personal_course_detail_phone)
    private ImageView mPhoneImageView;
    @From(R.id.personal_course_detail_record_arrow)
    private ImageView mRecordArrowImageView;
    @From(R.id.personal_course_detail_record_title)
    private TextView mRecordTitleTextView;
    @From(R.id.personal_course_detail_record_toast)
    private TextView mRecordToastTextView;
    @From(R.id.personal_course_detail_record_desc)
    private TextView mRecordDescTextView;


    /**
     * gymId from this param is handed on to the record page, and arrangementId is the URL
     * parameter of the detail request.
     */
    @XAnnotation
    PersonalCoachCourseDetailParam mPageParam;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_personal_coach_course_detail);
        this.setTitle(getString(R.string.coach_course_detail_title), true);
        Drawable drawable;
        // 设置教练名左边的icon
        drawable = getResources().getDrawable(R.mipmap.people_icon);
        // setCompoundDrawables draws a drawable at its own bounds, so each icon needs setBounds
        // first; both icons share one 16-unit square.
        int _16px = ViewUtils.rp(16);
        drawable.setBounds(0, 0, _16px, _16px);
        this.mCoachNameTextView.setCompoundDrawables(drawable, null, null, null);
        // 场馆名
        drawable = getResources().getDrawable(R.mipmap.personal_course_detail_gym);
        drawable.setBounds(0, 0, _16px, _16px);
        this.mGymNameTextView.setCompoundDrawables(drawable, null, null, null);
        // The gradient goes on the grandparent of the course-name view, so it covers the whole
        // header block and not just the text.
        ViewUtils.setViewProgressiveBackground((ViewGroup) mCourseNameTextView.getParent().getParent(), new int[]{0xFFFD6E37, 0xFFFD8B37}, GradientDrawable.Orientation.TOP_BOTTOM);
        this.initConcaveLayout();
        // 数据返回前先隐藏场馆电话信息区域
        ((ViewGroup) mPhoneGymNameTextView.getParent().getParent()).setVisibility(View.INVISIBLE);
        // fetchData shows the loading dialog, and each of the three response callbacks below
        // dismisses it.
        fetchData();
    }

    /**
     * Only two kinds of views are registered here, both in updateData. The phone ImageView has a
     * String tag, and the record row has a PersonalCoachCourseDetailResponse tag. Any other
     * non-ImageView routed here would fail the cast.
     */
    @Override
    public void onClick(View v) {
        if (v instanceof ImageView) {
            // 电话号码
            showCallsDialog((String) v.getTag());
        } else {
            // The row listener is attached only when getNote() is non-null, so note is set
            // whenever this branch runs.
            PersonalCoachCourseDetailResponse data = (PersonalCoachCourseDetailResponse) v.getTag();
            // 外层布局
            XActionNote note = data.data.getNote();
            // 跳转到上课记录页面
            PersonalCourseRecordActivity.PersonalCourseRecordParam param = new PersonalCourseRecordActivity.PersonalCourseRecordParam();
            param.gymId = mPageParam.gymId;
            param.note = note;
            param.gymName = data.data.getMerchant().getName();
            param.startTime = data.data.getTime();
            startActivity(PersonalCourseRecordActivity.class, param);
        }
    }

    @Override
    protected boolean isTitleBarOverlay() {
        return true;
    }

    /**
     * If data is null, the views keep their initial text and the phone area stays INVISIBLE.
     */
    @Override
    protected void onResponseSuccess(UrlRequest request, BaseResult data) {
        super.onResponseSuccess(request, data);
        dismissLoadingDialog();
        if (data != null) {
            PersonalCoachCourseDetailResponse response = (PersonalCoachCourseDetailResponse) data;
            this.updateData(response);
        }
    }

    /**
     * Shows the server's message as a toast; the screen keeps its pre-load state, with the phone
     * area still hidden.
     */
    @Override
    protected void onResponseError(UrlRequest request, int code, String message) {
        dismissLoadingDialog();
        ViewUtils.showSquareToast(message, 0);
    }

    @Override
    protected void onNetError(UrlRequest request, int statusCode) {
        dismissLoadingDialog();
        super.onNetError(request, statusCode);
        ViewUtils.showSquareToast(getString(R.string.no_network_warn), 0);
    }

    /**
     * The response comes back through onResponseSuccess and is cast to
     * PersonalCoachCourseDetailResponse there.
     */
    private void fetchData() {
        showLoadingDialog();
        BaseRequestParam requestParam = new BaseRequestParam();
        requestParam.addUrlParams(mPageParam.arrangementId);
        startRequest(XService.PersonalCoachCourseDetail, requestParam);
    }

    /**
     * Each line below calls getters on response.data without a null check, so order, merchant and
     * coach must all be present in a successful response.
     */
    private void updateData(PersonalCoachCourseDetailResponse response) {
        // 显示场馆电话信息区域
        ((ViewGroup) mPhoneGymNameTextView.getParent().getParent()).setVisibility(View.VISIBLE);
        //课程名称
        this.mCourseNameTextView.setText(response.data.getOrder().getCourseName());
        //上课时间或者未上课时间
        Date startTime = response.data.getTime();
        String time;
        // 尚未上课
        boolean isComingType = response.data.getRecord() == null;
        // A null record means the lesson has not taken place, so only the scheduled date and time
        // are shown.
        if (isComingType) {
            time = LangUtils.formatDate(startTime, "yyyy-MM-dd HH:mm");
        } else {
            // For a finished lesson the text is the day, then the start time, then the time the
            // record was inserted. For example, a 09:00 start recorded at 10:05 gives "<day>
            // 09:00-10:05".
            time = String.format("%s %s-%s",
                    LangUtils.formatAlldayTime(response.data.getTime()),
                    LangUtils.formatDate(response.data.getTime(), "HH:mm"),
                    LangUtils.formatDate(response.data.getRecord().insert_time, "HH:mm"));
        }
        this.mTimeTextView.setText(time);
        //场馆名称
        this.mGymNameTextView.setText(response.data.getMerchant().getName());
        //教练名称
        this.mCoachNameTextView.setText(response.data.getCoach().getName());
        //教练头像
        this.mHeadiconImageView.setImageUrl(response.data.getCoach().getAvatarUrl());
        //详细场馆名
        this.mPhoneGymNameTextView.setText(response.data.getMerchant().getName());
        //场馆地址
        this.mPhoneGymAddrTextView.setText(response.data.getMerchant().getLocation());
        // Long-press copies the address currently in the view to the clipboard. Returning false
        // leaves the long click unconsumed.
        this.mPhoneGymAddrTextView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // 长按复制场馆地址
                ClipboardManager c = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                c.setPrimaryClip(ClipData.newPlainText("场馆地址", mPhoneGymAddrTextView.getText()));
                ViewUtils.showToast(getString(R.string.coach_course_detial_copy_gym), Toast.LENGTH_SHORT);
                return false;
            }
        });
        //电话
        mPhoneImageView.setTag(response.data.getMerchant().getPhone());
        // onClick tells this view apart by its ImageView type and reads the phone string back from
        // the tag set on the line above.
        mPhoneImageView.setOnClickListener(this);
        // The row title defaults to the order text and is switched to the record text only when a
        // note exists.
        this.mRecordTitleTextView.setText(R.string.coach_course_detail_order);
        // isFinished is the inverse of isComingType above, so both branches agree on whether the
        // lesson has happened.
        boolean isFinished = response.data.getRecord() != null;
        // A finished lesson shows either the arrow (note present) or the toast text (no note),
        // never both, and always hides the description.
        if (isFinished) {
            boolean isAddNote = response.data.getNote() != null;
            this.mRecordArrowImageView.setVisibility(isAddNote ? View.VISIBLE : View.GONE);
            this.mRecordToastTextView.setVisibility(isAddNote ? View.GONE : View.VISIBLE);
            this.mRecordDescTextView.setVisibility(View.GONE);
            if (isAddNote) {
                // The click target is the arrow's parent row, so onClick receives a ViewGroup, not
                // an ImageView, and takes the record branch.
                ViewGroup viewGroup = (ViewGroup) this.mRecordArrowImageView.getParent();
                viewGroup.setTag(response);
                viewGroup.setOnClickListener(this);
                this.mRecordTitleTextView.setText(R.string.coach_course_detail_record);
            }
        } else {
            // For an upcoming lesson the row shows the order's arrangement text and has no arrow,
            // toast or click listener.
            this.mRecordArrowImageView.setVisibility(View.GONE);
            this.mRecordToastTextView.setVisibility(View.GONE);
            this.mRecordDescTextView.setVisibility(View.VISIBLE);
            this.mRecordDescTextView.setText(response.data.getOrder().getArrangement());
        }
    }

    /**
     * All sizes go through ViewUtils.rp, so the cut-out keeps the same proportions as the 16-unit
     * icons.
     */
    private void initConcaveLayout() {
        mConcaveLayout.setPositon(ConcaveRelativeLayout.CONCAVE_POSITION.LEFT);
        mConcaveLayout.setOffset(ViewUtils.rp(17));
        mConcaveLayout.setLength(ViewUtils.rp(15));
        mConcaveLayout.setHeight(ViewUtils.rp(3));
        mConcaveLayout.setColor(0xFFFFFFFF);
    }

    /**
     * Nothing happens for an empty phoneString. When LangUtils.getPhone yields no numbers, a toast
     * is shown instead of the dialog. If every entry is blank, the dialog still opens, but with no
     * rows.
     */
    private void showCallsDialog(String phoneString) {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle(getString(R.string.merchant_choose_call_dialog_title));
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        if (LangUtils.isNotEmpty(phoneString)) {
            String[] phoneArrays = LangUtils.getPhone(phoneString);
            if (phoneArrays != null && phoneArrays.length > 0) {
                int l = phoneArrays.length;
                for (int i = 0; i < l; i++) {
                    // Blank entries from the split are skipped, so they get neither a row nor a
                    // divider.
                    if (phoneArrays[i].trim().length() == 0) {
                        continue;
                    }
                    final TextView tv = new TextView(this);
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.height = ViewUtils.rp(45);
                    tv.setLayoutParams(params);
                    tv.setGravity(Gravity.CENTER);
                    tv.setText(phoneArrays[i]);
                    tv.setTextSize(18f);
                    tv.setTextColor(getResources().getColor(R.color.text_color_gray_black));
                    // 分割线
                    View v = new View(this);
                    params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.height = 1;
                    v.setBackgroundColor(getResources().getColor(R.color.line_gray));
                    v.setLayoutParams(params);
                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // ACTION_DIAL opens the dialer with the number filled in and does not
                            // place the call itself.
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tv.getText().toString()));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    });
                    // The divider is added before each row, so even the first number has a line
                    // above it.
                    linearLayout.addView(v);
                    linearLayout.addView(tv);
                }
                builder.setView(linearLayout);
                builder.show();
            } else {
                Toast.makeText(this, getString(R.string.merchant_choose_call_dialog_empty), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * arrangementId is required by fetchData; gymId, inherited from BasePageParam, is passed on to
     * the record page.
     */
    public static class PersonalCoachCourseDetailParam extends BasePageParam {
        public long arrangementId;
    }
}
