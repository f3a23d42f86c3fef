/*
 * Pager adapter that turns each membership card in the data list into a MerchantCardView page.
 * Every rebuild, after setLists, updateFitData or setVisible(true), runs initViews and then
 * notifies the pager. initViews reuses a view from the previous build when a card with the same ID
 * is still present and updates it with the card and today's fitness data. It creates views only
 * for new cards. oldViews remembers the last build so the next one can find reusable views, while
 * instantiateItem and destroyItem attach and detach the views of the current build.
 */
package com.dorbeza.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.dorbeza.base.BaseFragment;
import com.dorbeza.base.BasePagerAdapter;
import com.dorbeza.model.FitDataToday;
import com.dorbeza.model.MerchantCard;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.view.MerchantCardView;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页卡片页面pager adapter
 */
public class HomeCardPagerAdapter extends BasePagerAdapter {

    private BaseFragment mFragment;
    /**
     * Today's fitness data passed to every card view on rebuild; it is null until updateFitData is
     * called.
     */
    private FitDataToday today;

    /**
     * Stored by setVisible; a false value only records the state and triggers no rebuild.
     */
    boolean isVisible = false;//fragment是否可见
    private List<MerchantCardView> views = new ArrayList<MerchantCardView>();//会员卡view列表
    /**
     * Views from the last build, searched by card ID so that a card still in the list keeps its
     * view instead of getting a new one.
     */
    private List<MerchantCardView> oldViews = new ArrayList<MerchantCardView>();//旧的会员卡view 列表

    /**
     * 构造pager adapter
     *
     * @param context
     * @param datas   会员卡数据模型
     */
    public HomeCardPagerAdapter(Context context, List<MerchantCard> datas) {
        super(context, datas);
    }

    /**
     * 设置当前pager所在的Fragment
     */
    public void setFragment(BaseFragment fragment) {
        // Only views created after this call receive the fragment, while reused views keep the one
        // they got when first created, so set it before the first rebuild.
        mFragment = fragment;
    }

    @Override
    public void setLists(List datas) {
        super.setLists(datas);
        initViews();
        notifyDataSetChanged();
    }

    /**
     * 通知更新
     *
     * @param today
     */
    public void updateFitData(FitDataToday today) {
        this.today = today;
        initViews();
        notifyDataSetChanged();
    }


    /**
     * 调整数据更新的时机，可见时重新构建view并刷新
     *
     * @param isVisible
     */
    public void setVisible(boolean isVisible) {
        this.isVisible = isVisible;
        if (isVisible) {
            initViews();
            notifyDataSetChanged();
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        Object o = null;
        // Returns null for a position beyond the built views, for example before any rebuild has
        // run.
        if (!LangUtils.isEmpty(views) && position < views.size()) {

            //将会员卡view添加到pager容器
            container.addView(views.get(position));
            o = views.get(position);
        }
        return o;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Skips removal when a rebuild has shrunk the view list below this position.
        if (position < views.size()) {
            container.removeView((View) object);
        }
    }

    private void initViews() {
        //清空旧的view 列表
        views.clear();
        // With no data, views ends empty but oldViews keeps its previous views, so a later rebuild
        // can still reuse them.
        if (!LangUtils.isEmpty(datas)) {

            int len = datas.size();
            for (int i = 0; i < len; i++) {

                MerchantCard currCard = datas.get(i);
                if (null != currCard) {

                    boolean alreadyExists = false;
                    for (MerchantCardView view : oldViews) {

                        //在旧的view列表中找到，则更新UI并添加到新的view 列表，否则继续轮询
                        if (currCard.getCardID() == view.getMerchantCard().getCardID()) {
                            // A match is updated in place and moved to the new list, and break
                            // keeps it to one view per card.
                            alreadyExists = true;
                            view.updateUI(currCard, today);
                            views.add(view);
                            break;
                        }
                    }

                    //在旧的view列表中，未找到，创建新view，并添加到新的view列表中
                    if (!alreadyExists) {

                        //创建新的view
                        MerchantCardView merchantCardView = new MerchantCardView(context);
                        merchantCardView.updateUI(currCard, today);
                        merchantCardView.setFragment(mFragment);
                        views.add(merchantCardView);
                    }
                }
            }

            //将旧的view列表替换为当前view列表
            clearOldViews();
        }

    }

    /**
     * 清除旧的view列表数据
     */
    private void clearOldViews() {
        //将view从父容器中移除
        for (View view : oldViews) {
            // Every old view is detached from its container, including ones reused in this build,
            // so instantiateItem can add it again without it already having a parent.
            ViewParent parent = view.getParent();
            if (null != parent) {
                ((ViewGroup) parent).removeView(view);
            }
        }

        //清空旧的卡view列表
        oldViews.clear();

        //将当前新的view列表中的数据添加到旧的卡view列表中
        oldViews.addAll(views);
    }
}
