/*
 * Base fragment: onCreate fills page parameters from the arguments, onCreateView inflates the
 * layout named by a class-level @XAnnotation, and onViewCreated runs injection once the view
 * exists. Requests go through XRequest with this fragment as the XResponse. Each callback is
 * re-posted with ViewUtils.runInHandlerThread and delivered only if isValidFragment() still holds
 * when it runs. BaseActivity.onBackPressed asks visible instances through onBackPressed before
 * closing.
 */
package com.dorbeza.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorbeza.base.inject.InjectUtils;
import com.dorbeza.base.inject.XAnnotation;
import com.dorbeza.base.model.BasePageParam;
import com.dorbeza.base.net.XRequest;
import com.dorbeza.base.net.XResponse;
import com.dorbeza.base.net.XService;
import com.dorbeza.base.net.model.BaseRequestParam;
import com.dorbeza.base.net.model.BaseResult;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.web.UrlRequest;

/**
 * 所有 Fragment 的基类。
 * 类上的 @XAnnotation(layoutId) 给出页面布局（子类不覆写 onCreateView 时使用），
 * 带 @XAnnotation 的 BasePageParam 字段从 arguments 的 BasePageParam.PARAM_KEY 取得，
 * 带 @From 的控件在视图创建后找到。与 BaseActivity 一样可以发起 XService 请求，
 * 回调在主线程，Fragment 已不在页面上（isValidFragment() 为 false）时不再回调。
 */
public class BaseFragment extends Fragment implements View.OnClickListener, XResponse {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike BaseActivity, the result of the parameter injection is ignored here, so missing
        // parameters close nothing.
        initPageParam(getArguments());
    }

    /**
     * 类上有 @XAnnotation(layoutId = ...) 时用这个布局
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        XAnnotation annotation = getClass().getAnnotation(XAnnotation.class);
        // A missing annotation or a layoutId of 0 or less falls back to Fragment's default, which
        // creates no view.
        if (annotation != null && annotation.layoutId() > 0) {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            return inflater.inflate(annotation.layoutId(), container, false);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs once the view exists, so injected views can be found in it.
        InjectUtils.autoInject(this);
    }

    /**
     * Fragment 还在一个没有关闭的页面上
     */
    public boolean isValidFragment() {
        FragmentActivity activity = getActivity();
        // False once the fragment is detached, being removed, or no longer has an activity, or
        // while its activity is finishing; request callbacks are dropped in those states.
        return isAdded() && !isDetached() && !isRemoving() && activity != null && !activity.isFinishing();
    }

    /**
     * 以本 Fragment 为 OnClickListener 的控件的点击
     */
    @Override
    public void onClick(View v) {
    }

    /**
     * 页面收到返回键时先问可见的 Fragment，返回 true 表示已处理
     */
    protected boolean onBackPressed() {
        // The default handles nothing, so the back press goes on to the next fragment or to the
        // activity.
        return false;
    }

    /**
     * 从 Bundle 中读取页面参数，默认把 PARAM_KEY 的参数放入带 @XAnnotation 的字段
     */
    protected void initPageParam(Bundle bundle) {
        PageParamHelper.inject(this, bundle);
    }

    // ------------------------------------------------------------------ 页面跳转

    public void startActivity(Class<?> cls) {
        // A requestCode of -1 makes startIntent use a plain startActivity.
        startActivity(cls, (Bundle) null, -1);
    }

    /**
     * 打开页面，requestCode >= 0 时结果回到本 Fragment 的 onActivityResult
     */
    public void startActivity(Class<?> cls, int requestCode) {
        startActivity(cls, (Bundle) null, requestCode);
    }

    /**
     * 打开页面，extras 作为 Intent 的参数
     */
    public void startActivity(Class<?> cls, Bundle extras, int requestCode) {
        // Without an activity there is no Context for the Intent, so the call does nothing.
        if (getActivity() == null) {
            return;
        }
        Intent intent = new Intent(getActivity(), cls);
        if (extras != null) {
            intent.putExtras(extras);
        }
        startIntent(intent, requestCode);
    }

    /**
     * 打开页面，param 以 BasePageParam.PARAM_KEY 放入 Intent
     */
    public void startActivity(Class<?> cls, BasePageParam param, int requestCode) {
        if (getActivity() == null) {
            return;
        }
        // The same missing-activity rule applies when the parameter form is used.
        startIntent(PageParamHelper.createIntent(getActivity(), cls, param), requestCode);
    }

    private void startIntent(Intent intent, int requestCode) {
        // Starting for a result from the fragment sends the result back to this fragment's
        // onActivityResult.
        if (requestCode >= 0) {
            startActivityForResult(intent, requestCode);
        } else {
            startActivity(intent);
        }
    }

    // ------------------------------------------------------------------ 请求

    protected void startRequest(XService service, BaseRequestParam param) {
        XRequest.startRequest(this, service, param);
    }

    protected void startRequest(XService service) {
        XRequest.startRequest(this, service);
    }

    /**
     * Passes straight to XRequest.isSameUrl.
     */
    protected boolean isSameUrl(XService service, UrlRequest request) {
        return XRequest.isSameUrl(service, request);
    }

    @Override
    public final void onXResponseSuccess(final UrlRequest request, final BaseResult result) {
        // final, so subclasses cannot skip the validity check; it runs when the posted task runs,
        // not when the response arrives.
        ViewUtils.runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                if (isValidFragment()) {
                    onResponseSuccess(request, result);
                }
            }
        });
    }

    @Override
    public final void onXResponseError(final UrlRequest request, final int code, final String message) {
        // Same re-posting and validity check as the success path.
        ViewUtils.runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                if (isValidFragment()) {
                    onResponseError(request, code, message);
                }
            }
        });
    }

    @Override
    public final void onXNetError(final UrlRequest request, final int statusCode) {
        // Same re-posting and validity check as the success path.
        ViewUtils.runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                if (isValidFragment()) {
                    onNetError(request, statusCode);
                }
            }
        });
    }

    /**
     * 请求成功（code == 0），result 是该服务的结果类型
     */
    protected void onResponseSuccess(UrlRequest request, BaseResult result) {
        // The default only logs the URL; fragments override it to use the result.
        LogUtils.d("response success %s", request != null ? request.getUrl() : null);
    }

    /**
     * 服务器返回了错误码
     */
    protected void onResponseError(UrlRequest request, int code, String message) {
        // The default only logs the URL, code and message.
        LogUtils.w("response error %s code=%s msg=%s", request != null ? request.getUrl() : null, code, message);
    }

    /**
     * 网络错误，statusCode 是 HTTP 状态码（-1 为无法连接或返回内容无法解析）
     */
    protected void onNetError(UrlRequest request, int statusCode) {
        // The default only logs the URL and status.
        LogUtils.w("net error %s status=%s", request != null ? request.getUrl() : null, statusCode);
    }
}
