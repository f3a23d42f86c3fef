/*
 * Calls lazyLoad() once per view lifetime, at the first moment the fragment is resumed, visible to
 * the user, holds a view and passes isValidFragment(). onResume and setUserVisibleHint(true) each
 * try it, and onDestroyView rearms it for a recreated view.
 */
package com.dorbeza.base;

/**
 * 延迟加载的 Fragment（如 ViewPager 中的页）：第一次对用户可见且已经创建好视图之后
 * 调用一次 lazyLoad()，在那里开始取数据。
 */
public abstract class BaseLazyLoadFragment extends BaseFragment {

    private boolean mLoaded;
    private boolean mResumed;

    /**
     * 第一次对用户可见时调用一次
     */
    protected abstract void lazyLoad();

    @Override
    public void onResume() {
        super.onResume();
        mResumed = true;
        tryLazyLoad();
    }

    @Override
    public void onPause() {
        super.onPause();
        mResumed = false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            tryLazyLoad();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // 视图重建后需要重新加载
        mLoaded = false;
    }

    private void tryLazyLoad() {
        if (!mLoaded && mResumed && getUserVisibleHint() && getView() != null && isValidFragment()) {
            // Set before lazyLoad() so that a call re-entering tryLazyLoad cannot load twice.
            mLoaded = true;
            lazyLoad();
        }
    }
}
