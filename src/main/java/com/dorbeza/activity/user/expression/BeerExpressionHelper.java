package com.dorbeza.activity.user.expression;

import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dorbeza.base.adapter.XViewPagerAdapter;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.xx.R;

import java.util.List;

/**
 * 喝酒表情包的辅助类
 */
public class BeerExpressionHelper {
    private ViewPager              mViewPager;
    private LinearLayout           mIndicationContainer;
    private int                    mSelectedPage;
    private int                    viewCount;
    private IPageSelectedListener  pageSelectedListener;

    public interface IPageSelectedListener {
        /**
         * 当有新的Page被选中时，将选中的Page的位置进行处理
         * 
         * @param position 选中的Page的Index
         */
        void onPageSelected(int position);
    }
    /**
     * 构造函数，生成一个辅助对象，需要传入一个ViewPager对象，在构造函数内完成监听器的设置
     * 
     * @param viewPager
     * @param indicationContainer 指示器的容器
     */
    public BeerExpressionHelper(ViewPager viewPager, LinearLayout indicationContainer){
        // With a null ViewPager the helper stays unbound: mViewPager remains null and setViews
        // returns at once.
        if (viewPager == null) {
            return;
        }
        mViewPager = viewPager;
        mIndicationContainer = indicationContainer;
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The dots are updated before the outside listener runs, so the listener sees the
                // new selection already drawn.
                setSelectedIndication(position);
                if (pageSelectedListener != null) pageSelectedListener.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * 整个辅助类中最核心的函数，设置页面并生成指示器
     * 
     * @param views 需要显示的页面
     */
    public void setViews(List<View> views) {
        if (views == null || mViewPager == null) {
            return;
        }
        XViewPagerAdapter pagerAdapter = new XViewPagerAdapter(views);
        mViewPager.setAdapter(pagerAdapter);
        // Old dots are removed first, so after each call the dot count equals views.size().
        mIndicationContainer.removeAllViews();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.height = ViewUtils.rp(6);
        params.width = ViewUtils.rp(6);
        for (int i = 0; i < views.size(); i++) {
            // The first dot gets no left margin and every later dot gets 5 rp. Each dot gets its
            // own copy of the params, so the margin set here does not reach earlier dots.
            if (i > 0) {
                params.setMargins(ViewUtils.rp(5), 0, 0, 0);
            }
            mIndicationContainer.addView(createIndicateView(), new LinearLayout.LayoutParams(params));
        }
        // The previous selected index is reapplied to the new dots when it still exists, so the
        // selection is kept across calls; otherwise the first dot is selected.
        if (mSelectedPage >= views.size()) {
            mSelectedPage = 0;
        }
        if (!views.isEmpty()) {
            setSelectedIndication(mSelectedPage);
        }
    }


    /**
     * 将指示的按钮设置为选中
     * 
     * @param selected 当前页的位置
     */
    private void setSelectedIndication(int selected) {
        Drawable drawable = mViewPager.getResources().getDrawable(R.drawable.circle_light_gray);
        // The old dot is reset to light gray only when the selection changes; the new dot is
        // always painted gray. Both indices are expected to be existing dot positions in the
        // container.
        if (mSelectedPage != selected) {
            mIndicationContainer.getChildAt(mSelectedPage).setBackgroundDrawable(drawable);
        }
        mSelectedPage = selected;
        drawable = mViewPager.getResources().getDrawable(R.drawable.circle_gray);
        mIndicationContainer.getChildAt(mSelectedPage).setBackgroundDrawable(drawable);
    }

    /**
     * 创建一个指示器
     * 
     * @return 指示器View
     */
    private View createIndicateView() {
        View view = new View(mViewPager.getContext());
        // These 10 rp params are replaced when setViews calls addView with its own 6 rp params, so
        // the dots end up 6 by 6 rp.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewUtils.rp(10), ViewUtils.rp(10));
        view.setLayoutParams(layoutParams);
        Drawable drawable = view.getResources().getDrawable(R.drawable.circle_light_gray);

        view.setBackgroundDrawable(drawable);
        return view;
    }

    /**
     * 设置Page改变的监听器
     * 
     * @param pageSelectedListener
     */
    public void setPageSelectedListener(IPageSelectedListener pageSelectedListener) {
        // A null listener is allowed; page changes then only update the dots.
        this.pageSelectedListener = pageSelectedListener;
    }
}
