/*
 * Guides a new member through face identification and then a form for name, gender and birthday,
 * and sends that form to update the gym user record. initUI shows either the not-active layout or
 * the filled form, depending on the page parameter. btnActive starts face login, and
 * onActivityResult uploads the captured face image on a background thread. When the upload
 * finishes, showIdentifyUserInfo fills the form on the handler thread. Submitting calls
 * updateUserInfo, and a successful response opens UserActiveSuccessActivity with the gymId.
 * mPageParam is shared state: gender clicks write sex, the upload writes faceImg, and
 * updateUserInfo reads both.
 */
package com.dorbeza.activity.user;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.isnc.facesdk.SuperID;
import com.isnc.facesdk.common.Cache;
import com.isnc.facesdk.common.SDKConfig;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.base.inject.From;
import com.dorbeza.base.inject.XAnnotation;
import com.dorbeza.base.model.BasePageParam;
import com.dorbeza.base.net.XService;
import com.dorbeza.base.net.model.BaseRequestParam;
import com.dorbeza.base.net.model.BaseResult;
import com.dorbeza.manager.CardManager;
import com.dorbeza.model.beans.Gender;
import com.dorbeza.model.beans.XActiveUserInfo;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.UploadPicFileUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.view.ChooseDatePicker;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.io.File;
import java.util.Date;

/**
 * 用户激活会员卡页面(新人填写个人信息)
 */
public class UserActiveCardActivity extends BaseActivity implements ChooseDatePicker.OnTimeChangedListener{

    /**
     * Upper bound on the name length; the text watcher cuts longer input down to this many
     * characters.
     */
    private static final int MAX_NAME_LENGTH = 20;

    /**
     * Corner radius passed to ViewUtils for the gray background that marks the submit button as
     * disabled.
     */
    private static final int CORNER_SIZE = ViewUtils.rp(20);

    @From(R.id.btn_active)
    private Button btnActive;

    @From(R.id.btn_submit)
    private Button btnSubmit;

    @From(R.id.choose_date_picker)
    private ChooseDatePicker chooseDatePicker;

    @From(R.id.edt_name)
    private EditText edtName;

    @From(R.id.iv_female)
    private ImageView ivFemale;

    @From(R.id.iv_active_header)
    private ImageView ivHeader;

    @From(R.id.iv_male)
    private ImageView ivMale;

    @From(R.id.ll_active)
    private LinearLayout llActive;

    @From(R.id.ll_not_active)
    private LinearLayout llNotActive;

    /**
     * Injected page parameters, which also serve as the mutable form state that updateUserInfo
     * reads when it sends the request.
     */
    @XAnnotation
    private ActivePageParam mPageParam;

    @From(R.id.tv_birthday)
    private TextView tvBirthday;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_active_card);
        setTitle("", true);
        initUI();
    }

    /**
     * gymId goes into the URL and the other fields are sent as parameters. Any sex value other
     * than the male code is sent as the female name. avatar is whatever faceImg the upload stored,
     * so it stays unset if no upload response supplied a url.
     */
    private void updateUserInfo() {
        BaseRequestParam params = new BaseRequestParam();
        params.addUrlParams(mPageParam.gymId);
        params.addParam("name", edtName.getText());
        params.addParam("birthday", tvBirthday.getText());
        params.addParam("gender", mPageParam.sex == Gender.MALE.getSex() ? Gender.MALE.getSexName(): Gender.FEMALE.getSexName());
        params.addParam("avatar", mPageParam.faceImg);
        startRequest(XService.UpdateGymUserInfo, params);
    }

    private void initUI() {
        tvBirthday.setText(LangUtils.formatAlldayTime(new Date()));
        chooseDatePicker.setDate(new Date(), 70);
        // Stops the year wheel from wrapping, so scrolling past the oldest year does not jump back
        // to the current year.
        chooseDatePicker.mSolarYearSpinner.setWrapSelectorWheel(false);
        chooseDatePicker.setOnTimeChangedListener(this);
        btnActive.setOnClickListener(this);
        edtName.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Submit becomes clickable only while the name is non-empty; clearing the field
                // turns it gray and disables it again.
                if (s.length() > 0){
                    btnSubmit.setBackgroundResource(R.drawable.btn_orange_login_bg);
                    btnSubmit.setClickable(true);
                }else{
                    ViewUtils.setBackgroundRoundCornerColor(btnSubmit, getResources().getColor(R.color.text_color_gray), CORNER_SIZE);
                    btnSubmit.setClickable(false);
                }
                // For example, pasting 25 characters keeps the first 20 and puts the cursor at the
                // end. The setText call fires this watcher again with length 20, which passes this
                // check, so the watcher does not loop.
                if (s.length() > MAX_NAME_LENGTH){
                    ViewUtils.showToast("名称长度不能超过" + MAX_NAME_LENGTH + "个字符", Toast.LENGTH_LONG);
                    edtName.setText(s.subSequence(0, MAX_NAME_LENGTH));
                    edtName.setSelection(MAX_NAME_LENGTH);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });
        ivMale.setOnClickListener(this);
        ivFemale.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
        // Submit starts disabled because the name field starts empty.
        btnSubmit.setClickable(false);
        ViewUtils.setBackgroundRoundCornerColor(btnSubmit, getResources().getColor(R.color.text_color_gray), CORNER_SIZE);

        // Members who are already active skip face login and see the form filled from the page
        // parameters; name defaults to CardManager's value.
        if (mPageParam.isActive){
            freshActiveUI(true);
            showIdentifyUserInfo(mPageParam.name, mPageParam.sex, mPageParam.birthday);
        }else{
            freshActiveUI(false);
        }
    }

    /**
     * Switches between the form layout and the activation prompt, and gives the title bar a
     * matching colour and back icon.
     */
    private void freshActiveUI(boolean isActive){
        if (isActive){
            llActive.setVisibility(View.VISIBLE);
            llNotActive.setVisibility(View.GONE);
            mTitleBar.setBackgroundColor(getResources().getColor(R.color.papaya_primary_color));
            mTitleBar.setBackPressedImageResource(R.drawable.btn_back_white);
        }else{
            llActive.setVisibility(View.GONE);
            llNotActive.setVisibility(View.VISIBLE);
            mTitleBar.setBackgroundColor(Color.TRANSPARENT);
            mTitleBar.setBackPressedImageResource(R.drawable.ic_back_pressed);
        }
    }

    @Override
    protected void onNetError(UrlRequest url, int errorNo) {
        super.onNetError(url, errorNo);
        dismissLoadingDialog();
        // Only failures of the update request show a toast; the loading dialog is dismissed for
        // every request.
        if (isSameUrl(XService.UpdateGymUserInfo, url)){
            ViewUtils.showToast("更新用户信息失败", Toast.LENGTH_LONG);
        }
    }

    @Override
    protected void onResponseError(UrlRequest url, int code, String msg) {
        super.onResponseError(url, code, msg);
        dismissLoadingDialog();
        if (isSameUrl(XService.UpdateGymUserInfo, url)){
            ViewUtils.showToast("更新用户信息失败", Toast.LENGTH_LONG);
        }
    }

    @Override
    protected void onResponseSuccess(UrlRequest url, BaseResult result) {
        super.onResponseSuccess(url, result);
        dismissLoadingDialog();
        if (isSameUrl(XService.UpdateGymUserInfo, url)){
            gotoUserActiveSuccessActivity();
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive while the activity is finishing are ignored.
        if (!isFinishing()){
            if (v == btnActive){
                // Passes the phone as both of the first two identifiers to face login; with no
                // phone, the face session is logged out instead.
                if (!LangUtils.isEmpty(mPageParam.phone)){
                    SuperID.faceLoginWithPhoneUid(this, mPageParam.phone, mPageParam.phone, "", "");
                }else{
                    SuperID.faceLogout(this);
                }
            }else if (v == ivMale){
                showGenderImage(true);
            }else if (v == ivFemale){
                showGenderImage(false);
            }else if (v == btnSubmit){
                updateUserInfo();
            }
        }
    }

    @Override
    public void onTimeChanged(int year, int monthOfYear, int dayOfMonth) {
        LogUtils.e("year = %s, month = %s, day = %s", year, monthOfYear, dayOfMonth);
        // Zero-pads month and day, so 1990, 3 and 7 become 1990-03-07, the same shape as the
        // birthday text that updateUserInfo sends.
        tvBirthday.setText(getDateStr(year) + "-" + getDateStr(monthOfYear) + "-" + getDateStr(dayOfMonth));
    }

    private String getDateStr(int d){
        return (d < 10 ? "0" + d: "" + d);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.e("onActivityResult requestCode = %s", requestCode);

        // Request code 801 always returns to the not-active layout, whatever the result code.
        if (requestCode == 801){
            freshActiveUI(false);
            return;
        }
        // Result codes 101 and 109 both upload the face image, and 109 also shows a toast; any
        // other result code shows the not-active layout again.
        switch (resultCode) {
            case 101:
                // The return value is discarded.
                Cache.getCached(this, "open_id");
                String userInfo = Cache.getCached(this, "info");
                uploadFaceImage(userInfo);
                break;

            case 109:
                Cache.getCached(this, "open_id");
                userInfo = Cache.getCached(this, "info");
                uploadFaceImage(userInfo);
                ViewUtils.showToast("授权成功", Toast.LENGTH_SHORT);
                break;

            default:
                freshActiveUI(false);
                break;
        }
    }

    private void showGenderImage(boolean isMale){
        // Stores the chosen code in the page parameter so that updateUserInfo sends the gender the
        // user picked.
        mPageParam.sex = (isMale ? Gender.MALE.getSex(): Gender.FEMALE.getSex());
        ivMale.setImageResource(isMale ? R.drawable.ic_male: R.drawable.ic_male_gray);
        ivFemale.setImageResource(isMale ? R.drawable.ic_female_gray: R.drawable.ic_female);
    }

    private void uploadFaceImage(final String userInfo){
        // Reads the face image from the SDK temp directory; if the file is missing or unreadable,
        // nothing is uploaded and the form is not shown.
        final File file = new File(SDKConfig.TEMP_PATH + "faceImg.JPEG");
        if (file.exists() && file.canRead()){
            LogUtils.e("header url = %s", file.getPath());
            LogUtils.e("userInfo = %s", userInfo);
            final UrlRequest request = new UrlRequest("client/upload/erp-avatar");
            LogUtils.e("request url = %s", request.getUrl());
            showLoadingDialog();
            // The upload runs on a new thread, and each UI change is posted back through
            // runInHandlerThread.
            new Thread(){
                public void run() {
                    UploadPicFileUtils.uploadImage(file, "avatar", request.getUrl(), null, new UploadPicFileUtils.OnUploadProcessListener() {
                        /**
                         * 接口返回json，data.url表示图片的地址。
                         * @param responseMsg 接口返回json
                         */
                        @Override
                        public void onUploadDone(int responseCode, String responseMsg) {
                            LogUtils.e("uploadFile %s", responseMsg);
                            JSONObject jsonObject = WebUtils.parseJsonObject(responseMsg);
                            // Any parsable response shows the form, even without data.url; in that
                            // case faceImg keeps its previous value.
                            if (jsonObject != null){
                                JSONObject dataJson = WebUtils.getJsonObject(jsonObject, "data");
                                if (dataJson != null){
                                    mPageParam.faceImg = WebUtils.getJsonString(dataJson, "url");
                                }
                                ViewUtils.runInHandlerThread(new Runnable(){
                                    @Override
                                    public void run() {
                                        dismissLoadingDialog();
                                        showIdentifyUserInfo(userInfo);
                                    }
                                });
                            }else{
                                ViewUtils.runInHandlerThread(new Runnable(){
                                    @Override
                                    public void run() {
                                        ViewUtils.showToast("上传认证图片失败", Toast.LENGTH_SHORT);
                                        dismissLoadingDialog();
                                    }
                                });
                            }
                        }

                        @Override
                        public void onUploadProcess(int uploadSize) {
                        }

                        @Override
                        public void initUpload(int fileSize) {
                        }
                    });
                };
            }.start();
        }else{
            LogUtils.e("file can not read");
        }
    }

    /**
     * Finishes this activity after starting the next one, so pressing back does not return to the
     * form.
     */
    private void gotoUserActiveSuccessActivity() {
        UserActiveSuccessActivity.UserActiveSuccessPageParam pageParam = new UserActiveSuccessActivity.UserActiveSuccessPageParam();
        pageParam.gymId = mPageParam.gymId;
        startActivity(UserActiveSuccessActivity.class, pageParam);
        finish();
    }

    /**
     * 显示用户的身份认证信息
     * @param userInfo
     */
    private void showIdentifyUserInfo(String userInfo){
        // A blank or unparsable info string shows nothing. When persona is absent, sex defaults to
        // 1, and any gender other than "male" counts as female. The name is always blank and the
        // birthday is always 1990-01-01, whatever the info contains.
        if (!LangUtils.isEmpty(userInfo)){
            XActiveUserInfo xuserInfo = null;
            try {
                xuserInfo = JSON.parseObject(userInfo, XActiveUserInfo.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (xuserInfo != null){
                int sex = 1;
                if (xuserInfo.persona != null){
                    if ("male".equals(xuserInfo.persona.gender)){
                        sex = Gender.MALE.getSex();
                    }else{
                        sex = Gender.FEMALE.getSex();
                    }
                }
                showIdentifyUserInfo("", sex, "1990-01-01");
            }
        }
    }

    /**
     * Sets the confirm title and shows the form. The birthday string is parsed back into a date so
     * that the picker matches the text field.
     */
    private void showIdentifyUserInfo(String name, int sex, String birthday){
        setTitle("请确认个人信息", true);
        mTitleBar.setBackgroundColor(getResources().getColor(R.color.papaya_primary_color));
        mTitleBar.setBackPressedImageResource(R.drawable.btn_back_white);
        freshActiveUI(true);
        edtName.setText(name);
        showGenderImage(sex == Gender.MALE.getSex());
        tvBirthday.setText(birthday);
        chooseDatePicker.setSelectDate(LangUtils.formatAllDayDate(birthday));
    }

    /**
     * The name, phone and uid defaults are read from CardManager when the object is constructed.
     */
    public static class ActivePageParam extends BasePageParam{
        /** 激活会员卡的 健身房id */
        public long gymId;
        public boolean isActive;

        public String name = CardManager.getName();
        public String birthday;
        public int sex;
        public String faceImg;
        public String phone = CardManager.getPhone();
        public String uid = CardManager.getUID() + "";
    }

}
