package com.dorbeza.base;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;

import com.dorbeza.model.MerchantCard;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the card pagers: keeps the context and the card list; subclasses build the pages.
 */
public abstract class BasePagerAdapter extends PagerAdapter {

    protected Context context;
    protected List<MerchantCard> datas;

    public BasePagerAdapter(Context context, List<MerchantCard> datas) {
        this.context = context;
        this.datas = datas != null ? datas : new ArrayList<MerchantCard>();
    }

    /** Replaces the cards; subclasses rebuild their pages. */
    @SuppressWarnings("unchecked")
    public void setLists(List datas) {
        this.datas = datas != null ? (List<MerchantCard>) datas : new ArrayList<MerchantCard>();
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Subclasses detach and rebuild their page views on every change, so the pager re-adds every
     * page on notifyDataSetChanged.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
