/*
 * Reads the injected JumpPageParam. For the active-card type it sends one request, and every
 * outcome (success, error answer or network error) goes to gotoActiveCardPage. That method builds
 * the parameters for UserActiveCardActivity, opens it and closes this screen. Any other type, or
 * no parameter at all, just closes.
 */
package com.dorbeza.activity;

import android.os.Bundle;

import com.dorbeza.activity.user.UserActiveCardActivity;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.base.inject.XAnnotation;
import com.dorbeza.base.model.BasePageParam;
import com.dorbeza.base.net.XRequest;
import com.dorbeza.base.net.model.BaseResult;
import com.dorbeza.model.beans.XUser;
import com.dorbeza.model.response.DoesGymContainUserResponse;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.web.UrlRequest;

/**
 * 跳转中转页面：按 JumpPageParam.jumpType 决定打开哪个页面，打开后自己关闭，不显示内容。
 * jumpType 1（激活会员卡）：先问场馆是否已有该用户的资料（GET client/gym/{gymId}/user-info，
 * DoesGymContainUserResponse），有资料时激活页直接显示填好的确认表单，否则先做人脸认证；
 * 然后打开 UserActiveCardActivity。
 */
public class JumpCenterActivity extends BaseActivity {

    /** 激活会员卡 */
    private static final int JUMP_TYPE_ACTIVE_CARD = 1;

    private static final String GYM_USER_INFO_URL = "client/gym/%s/user-info";

    @XAnnotation
    private JumpPageParam mPageParam;

    /**
     * gymId (inherited) is the gym the target page is about.
     */
    public static class JumpPageParam extends BasePageParam {
        public int jumpType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base onCreate may already have finished the activity; returning here avoids starting
        // a request for a screen that is closing.
        if (isFinishing()) {
            return;
        }
        if (mPageParam != null && mPageParam.jumpType == JUMP_TYPE_ACTIVE_CARD) {
            showLoadingDialog();
            // The gym id fills the %s in the path.
            XRequest.startRequest(this, String.format(GYM_USER_INFO_URL, mPageParam.gymId),
                    DoesGymContainUserResponse.class);
        } else {
            finish();
        }
    }

    @Override
    protected void onResponseSuccess(UrlRequest request, BaseResult result) {
        super.onResponseSuccess(request, result);
        // A result of any other type is handled as if the gym had no user.
        XUser user = result instanceof DoesGymContainUserResponse ? ((DoesGymContainUserResponse) result).data : null;
        gotoActiveCardPage(user);
    }

    @Override
    protected void onResponseError(UrlRequest request, int code, String message) {
        super.onResponseError(request, code, message);
        // Errors are not shown to the user; they lead to the active-card page without the
        // filled-in form.
        gotoActiveCardPage(null);
    }

    @Override
    protected void onNetError(UrlRequest request, int statusCode) {
        super.onNetError(request, statusCode);
        gotoActiveCardPage(null);
    }

    /**
     * A user the gym already knows by name skips face verification: the form opens filled with
     * the gym's data.
     */
    private void gotoActiveCardPage(XUser user) {
        dismissLoadingDialog();
        UserActiveCardActivity.ActivePageParam param = new UserActiveCardActivity.ActivePageParam();
        param.gymId = mPageParam.gymId;
        // Only a non-empty name counts. A user without a name is treated like no user, so isActive
        // stays false.
        if (user != null && LangUtils.isNotEmpty(user.name)) {
            param.isActive = true;
            param.name = user.name;
            // the same default birthday the face-verification path of the page uses
            param.birthday = LangUtils.isNotEmpty(user.birthday) ? user.birthday : "1990-01-01";
            param.sex = user.sex;
            param.faceImg = user.avatar;
            // An empty phone leaves the parameter's own default in place.
            if (LangUtils.isNotEmpty(user.phone)) {
                param.phone = user.phone;
            }
        }
        startActivity(UserActiveCardActivity.class, param);
        // Closing after the start keeps this blank screen off the back stack.
        finish();
    }
}
