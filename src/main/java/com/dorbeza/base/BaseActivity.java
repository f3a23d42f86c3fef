/*
 * Wraps every page layout with the app title bar and provides shared page plumbing. onCreate must
 * run before setContentView, since it builds the title bar that setContentView places, and it
 * fills page parameters from the Intent. Request results are re-posted through
 * ViewUtils.runInHandlerThread and dropped once the page is finishing or destroyed. Resume, pause
 * and destroy are reported to CardActivityManager. Right title-bar buttons reach onRightClick
 * through onClick, while the back area calls onLeftClick directly.
 */
package com.dorbeza.base;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorbeza.base.inject.InjectUtils;
import com.dorbeza.base.model.BasePageParam;
import com.dorbeza.base.net.XRequest;
import com.dorbeza.base.net.XResponse;
import com.dorbeza.base.net.XService;
import com.dorbeza.base.net.model.BaseRequestParam;
import com.dorbeza.base.net.model.BaseResult;
import com.dorbeza.base.view.XTitleBar;
import com.dorbeza.manager.CardActivityManager;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.view.CustomProgressDialog;
import com.dorbeza.web.CardWebActivity;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.util.List;

/**
 * 所有页面的基类。
 * 画应用自己的标题栏（R.layout.widget_base_title_bar），页面布局放在标题栏下面，
 * isTitleBarOverlay() 为 true 时放在标题栏底下（标题栏盖在内容上）。标题栏在页面调用
 * setTitle/setLeft/setRight 等方法之前是隐藏的。
 * 另外提供加载框、XService 请求（回调在主线程，页面关闭后不再回调）、页面参数
 * （带 @XAnnotation 的 BasePageParam 字段从 Intent 中取得）和打开页面的快捷方法。
 */
public class BaseActivity extends FragmentActivity implements View.OnClickListener, XResponse {

    /**
     * 标题栏
     */
    protected XTitleBar mTitleBar;

    /**
     * 标题栏右边的图片按钮，点击交给 onClick
     */
    protected ImageView mRightBtn;

    /**
     * 标题栏右边的文字按钮，点击交给 onClick
     */
    protected TextView mRightText;

    /**
     * 加载框
     */
    protected CustomProgressDialog progressDialog;

    private View mLeftLayout;
    private ImageView mLeftButton;
    private TextView mLeftText;
    private TextView mTitleText;
    private ViewGroup mRightLayout;
    /**
     * The view added by the last setTitle call with a rightView, kept so the next call can take it
     * out of the right area.
     */
    private View mRightCustomView;

    /**
     * Set at the start of onDestroy, and read by showLoadingDialog and isAlive so that no dialog
     * or callback reaches a destroyed page.
     */
    private boolean mDestroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The translucent status flag exists only from KITKAT (API 19) on; older devices keep
        // content below the status bar. isStatusBarOverlay is read here, during onCreate.
        if (isStatusBarOverlay() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // The title bar is built before the parameters are read and before any subclass
        // setContentView, which needs mTitleBar.
        initTitleBar();
        // If initPageParam calls finish(), that only schedules closing: the rest of this onCreate
        // and the subclass's onCreate still run.
        initPageParam(getIntent() != null ? getIntent().getExtras() : null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CardActivityManager.onResumed(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        CardActivityManager.onPaused(this);
    }

    @Override
    protected void onDestroy() {
        // Flagged before the dialog is dismissed and before super.onDestroy, so any callback
        // posted later sees isAlive() as false.
        mDestroyed = true;
        // Dismissing here stops the dialog from outliving the activity's window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        CardActivityManager.onDestroyed(this);
        super.onDestroy();
    }

    /**
     * 返回键先交给可见的 BaseFragment，它们都不处理时关闭页面
     */
    @Override
    public void onBackPressed() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment f : fragments) {
                // instanceof also skips null entries. The first visible, user-visible BaseFragment
                // that returns true, in the fragment manager's order, consumes the press;
                // otherwise the activity's default back handling runs.
                if (f instanceof BaseFragment && f.isVisible() && f.getUserVisibleHint()
                        && ((BaseFragment) f).onBackPressed()) {
                    return;
                }
            }
        }
        super.onBackPressed();
    }

    // ------------------------------------------------------------------ 布局

    /**
     * 标题栏盖在页面内容上（内容从屏幕顶端开始）时返回 true
     */
    protected boolean isTitleBarOverlay() {
        return false;
    }

    /**
     * 页面内容画到状态栏底下时返回 true
     */
    protected boolean isStatusBarOverlay() {
        return false;
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflating with a null root drops the layout root's own layout_ attributes;
        // setContentView(View) supplies MATCH_PARENT params instead.
        setContentView(LayoutInflater.from(this).inflate(layoutResID, null, false));
    }

    @Override
    public void setContentView(View view) {
        ViewGroup root;
        ViewGroup.LayoutParams titleParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.base_title_bar_height));
        // Detaching the title bar from the previous root lets setContentView be called more than
        // once.
        if (mTitleBar.getParent() != null) {
            ((ViewGroup) mTitleBar.getParent()).removeView(mTitleBar);
        }
        if (isTitleBarOverlay()) {
            // 盖在内容上的标题栏默认透明，页面可以再设置它的背景
            mTitleBar.setBackgroundColor(Color.TRANSPARENT);
            // Content is added before the title bar, so in the FrameLayout the bar draws on top of
            // the content.
            FrameLayout frame = new FrameLayout(this);
            frame.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            frame.addView(mTitleBar, new FrameLayout.LayoutParams(titleParams));
            root = frame;
        } else {
            // The content comes first among the children, below the title bar: a page that draws
            // its own title with an id the title bar also has (e.g. right_text) finds its own view.
            RelativeLayout relative = new RelativeLayout(this);
            RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // This relies on the inflated title bar having its own id, which RelativeLayout uses
            // to stack the content under it.
            contentParams.addRule(RelativeLayout.BELOW, mTitleBar.getId());
            relative.addView(view, contentParams);
            RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(titleParams);
            barParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            relative.addView(mTitleBar, barParams);
            root = relative;
        }
        super.setContentView(root);
        // Injection runs only after the new hierarchy is set, so the content views can be found.
        InjectUtils.autoInject(this);
    }

    private void initTitleBar() {
        mTitleBar = (XTitleBar) LayoutInflater.from(this).inflate(R.layout.widget_base_title_bar, null, false);
        // Stays hidden until setTitle, setLeft, setRight or setRightImg calls showTitleBar; a page
        // that calls none of them shows no bar.
        mTitleBar.setVisibility(View.GONE);
        mLeftLayout = mTitleBar.findViewById(R.id.left_layout);
        mLeftButton = (ImageView) mTitleBar.findViewById(R.id.btn_back);
        mLeftText = (TextView) mTitleBar.findViewById(R.id.left_text);
        mTitleText = (TextView) mTitleBar.findViewById(R.id.center_title_text);
        mRightLayout = (ViewGroup) mTitleBar.findViewById(R.id.right_layout);
        mRightBtn = (ImageView) mTitleBar.findViewById(R.id.right_btn);
        mRightText = (TextView) mTitleBar.findViewById(R.id.right_text);

        // 返回键不走 onClick，子类覆写 onClick 而不调 super 时也能返回
        mLeftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLeftClick(v);
            }
        });
        // Both right buttons share this activity's onClick, which passes them on to onRightClick.
        mRightBtn.setOnClickListener(this);
        mRightText.setOnClickListener(this);
    }

    private void showTitleBar() {
        mTitleBar.setVisibility(View.VISIBLE);
    }

    // ------------------------------------------------------------------ 标题栏

    /**
     * 设置标题，标题栏随之显示
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // A call that comes before initTitleBar has run only sets the activity title.
        if (mTitleBar == null) {
            return;
        }
        showTitleBar();
        mTitleText.setText(title);
    }

    /**
     * 设置标题，showBack 决定是否显示返回按钮
     */
    public void setTitle(String title, boolean showBack) {
        setTitle(title);
        // INVISIBLE rather than GONE keeps the left area's space in the title bar layout.
        mLeftLayout.setVisibility(showBack ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * 设置标题并显示返回按钮，backImgResId 是返回按钮的图片
     */
    public void setTitle(String title, int backImgResId) {
        setTitle(title, true);
        // This overload always shows the back area before swapping its image.
        mLeftButton.setImageResource(backImgResId);
    }

    /**
     * 设置标题，并把 rightView（如 ViewUtils.createTitleBarRightTextView 的结果）放在标题栏右边，
     * 它的点击由调用者设置
     */
    public void setTitle(String title, boolean showBack, TextView rightView) {
        setTitle(title, showBack);
        // The earlier custom view is removed only if it still sits in the right area. Passing null
        // clears it without adding anything.
        if (mRightCustomView != null && mRightCustomView.getParent() == mRightLayout) {
            mRightLayout.removeView(mRightCustomView);
        }
        mRightCustomView = rightView;
        if (rightView != null) {
            // A view can have only one parent, so it is detached from any previous one before
            // being added.
            if (rightView.getParent() != null) {
                ((ViewGroup) rightView.getParent()).removeView(rightView);
            }
            mRightLayout.addView(rightView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * 显示返回按钮，content 不为空时在返回按钮旁边显示这段文字
     */
    public void setLeft(String content) {
        showTitleBar();
        mLeftLayout.setVisibility(View.VISIBLE);
        // Null or empty text hides the label, leaving only the back button.
        if (content != null && content.length() > 0) {
            mLeftText.setText(content);
            mLeftText.setVisibility(View.VISIBLE);
        } else {
            mLeftText.setVisibility(View.GONE);
        }
    }

    /**
     * 标题栏右边显示文字按钮
     */
    public void setRight(String text) {
        showTitleBar();
        mRightText.setText(text);
        mRightText.setVisibility(View.VISIBLE);
    }

    public void setRight(int textResId) {
        setRight(getString(textResId));
    }

    /**
     * 标题栏右边显示图片按钮，-1 隐藏它
     */
    public void setRightImg(int resId) {
        showTitleBar();
        mTitleBar.setRightImage(resId);
    }

    /**
     * 标题栏右边的文字按钮
     */
    public TextView getRightTv() {
        return mRightText;
    }

    /**
     * 标题文字控件
     */
    public TextView getTitleTextView() {
        return mTitleText;
    }

    /**
     * 点击返回按钮，返回 true 表示已处理，默认关闭页面
     */
    protected boolean onLeftClick(View v) {
        // The back listener ignores the return value, so an override that does not call finish
        // keeps the page open whatever it returns.
        finish();
        return true;
    }

    /**
     * 点击标题栏右边的按钮（图片或文字），返回 true 表示已处理
     */
    protected boolean onRightClick(View v) {
        // onClick also ignores this return value.
        return false;
    }

    /**
     * 页面里以本页为 OnClickListener 的控件的点击；标题栏右边的按钮转给 onRightClick
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        // Other views that use this activity as their listener fall through with no action unless
        // a subclass overrides onClick.
        if (v == mRightBtn || v == mRightText) {
            onRightClick(v);
        }
    }

    // ------------------------------------------------------------------ 加载框

    /**
     * 显示加载框，已显示时不重复显示
     */
    public void showLoadingDialog() {
        // Calls from other threads re-post themselves through ViewUtils.runInHandlerThread and
        // return; the re-posted call runs these checks again.
        if (!ViewUtils.isMainThread()) {
            // also called from request callbacks (a class page fetching itself again after a cancel)
            ViewUtils.runInHandlerThread(this::showLoadingDialog);
            return;
        }
        // Showing a dialog on a finishing or destroyed activity would fail, so the call is
        // skipped.
        if (isFinishing() || mDestroyed) {
            return;
        }
        // Created once and then reused; the isShowing check keeps repeat calls from stacking
        // dialogs.
        if (progressDialog == null) {
            progressDialog = new CustomProgressDialog(this);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * 关闭加载框
     */
    public void dismissLoadingDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * delayMillis 毫秒后关闭加载框
     */
    public void dismissLoadingDialog(int delayMillis) {
        // The delayed dismiss runs even after the page closes, but dismissLoadingDialog first
        // checks isShowing.
        ViewUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
            }
        }, delayMillis);
    }

    // ------------------------------------------------------------------ 页面跳转

    /**
     * 用内置浏览器 CardWebActivity 打开 url
     */
    public void startWebActivity(String url) {
        Intent intent = new Intent(this, CardWebActivity.class);
        // The address goes in the "url" extra of the Intent.
        intent.putExtra("url", url);
        startActivity(intent);
    }

    public void startActivity(Class<?> cls) {
        startActivity(new Intent(this, cls));
    }

    /**
     * 打开页面并等待它的结果
     */
    public void startActivity(Class<?> cls, int requestCode) {
        // requestCode comes back with the result in onActivityResult.
        startActivityForResult(new Intent(this, cls), requestCode);
    }

    /**
     * 打开页面，extras 作为 Intent 的参数
     */
    public void startActivity(Class<?> cls, Bundle extras) {
        Intent intent = new Intent(this, cls);
        if (extras != null) {
            // Null extras give a plain Intent with no parameters.
            intent.putExtras(extras);
        }
        startActivity(intent);
    }

    /**
     * 打开页面，param 以 BasePageParam.PARAM_KEY 放入 Intent，目标页带 @XAnnotation 的字段会收到它
     */
    public void startActivity(Class<?> cls, BasePageParam param) {
        startActivity(PageParamHelper.createIntent(this, cls, param));
    }

    /**
     * 从 Bundle 中读取页面参数，默认把 PARAM_KEY 的参数放入带 @XAnnotation 的字段
     */
    protected void initPageParam(Bundle bundle) {
        // A false result from PageParamHelper.inject closes the page.
        if (!PageParamHelper.inject(this, bundle)) {
            // 缺少必需的页面参数
            finish();
        }
    }

    // ------------------------------------------------------------------ 请求

    /**
     * 发起一个 XService 请求，结果回到 onResponseSuccess / onResponseError / onNetError
     */
    protected void startRequest(XService service, BaseRequestParam param) {
        XRequest.startRequest(this, service, param);
    }

    protected void startRequest(XService service) {
        XRequest.startRequest(this, service);
    }

    /**
     * 请求服务器给出的地址（如下一页的 more_url）
     */
    protected void startRequest(String url) {
        // Sends a request to an address given by the server instead of one built from an XService.
        XRequest.startRequest(this, url);
    }

    /**
     * request 是否是 service 的请求
     */
    protected boolean isSameUrl(XService service, UrlRequest request) {
        return XRequest.isSameUrl(service, request);
    }

    private boolean isAlive() {
        // Alive means neither finishing nor past the start of onDestroy.
        return !isFinishing() && !mDestroyed;
    }

    @Override
    public final void onXResponseSuccess(final UrlRequest request, final BaseResult result) {
        // final, so subclasses cannot skip the alive check. The check runs when the posted task
        // runs, not when the response arrives, so a page closed in between receives nothing.
        ViewUtils.runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                if (isAlive()) {
                    onResponseSuccess(request, result);
                }
            }
        });
    }

    @Override
    public final void onXResponseError(final UrlRequest request, final int code, final String message) {
        // Same re-posting and alive check as the success path.
        ViewUtils.runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                if (isAlive()) {
                    onResponseError(request, code, message);
                }
            }
        });
    }

    @Override
    public final void onXNetError(final UrlRequest request, final int statusCode) {
        // Same re-posting and alive check as the success path.
        ViewUtils.runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                if (isAlive()) {
                    onNetError(request, statusCode);
                }
            }
        });
    }

    /**
     * 请求成功（code == 0），result 是该服务的结果类型
     */
    protected void onResponseSuccess(UrlRequest request, BaseResult result) {
        // The default only logs the URL; pages override it to use the result.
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
