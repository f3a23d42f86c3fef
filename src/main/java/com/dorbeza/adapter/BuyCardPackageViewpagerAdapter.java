/*
 * Builds one card view per package for a ViewPager, entirely in code, and removes it again when
 * the pager lets go of it. The page view itself is the key returned by instantiateItem, which is
 * why isViewFromObject compares by identity. After setLists, getItemPosition makes the pager drop
 * and rebuild every page.
 */
package com.dorbeza.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorbeza.model.BuyCardPackage;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The card packages of the buy page as swipeable cards: the number of months large, the total
 * price below.
 */
public class BuyCardPackageViewpagerAdapter extends PagerAdapter {

    private final Context mContext;
    private List<BuyCardPackage> mItems = new ArrayList<BuyCardPackage>();

    public BuyCardPackageViewpagerAdapter(Context context, List<BuyCardPackage> items) {
        mContext = context;
        // The constructor only stores the list; setLists is the path that also notifies the pager.
        mItems = items != null ? items : new ArrayList<BuyCardPackage>();
    }

    public void setLists(List<BuyCardPackage> items) {
        mItems = items != null ? items : new ArrayList<BuyCardPackage>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    /**
     * Returned for every page, so each notifyDataSetChanged destroys and re-creates all the pages
     * the pager currently holds.
     */
    @Override
    public int getItemPosition(Object object) {
        // Pages are rebuilt after setLists.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        BuyCardPackage item = mItems.get(position);
        float density = mContext.getResources().getDisplayMetrics().density;
        LinearLayout card = new LinearLayout(mContext);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        // A new drawable is made for each page, so pages do not share background state. The 8dp
        // corners come to 16 px at density 2.
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFFFF6A1F);
        bg.setCornerRadius(8 * density);
        card.setBackground(bg);

        TextView months = new TextView(mContext);
        months.setId(R.id.x_package_page_months);
        months.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        months.setTextColor(0xFFFFFFFF);
        months.setText(mContext.getString(R.string.x_package_months, item.getNumOfMonth()));
        card.addView(months);

        TextView price = new TextView(mContext);
        price.setId(R.id.x_package_page_price);
        price.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        price.setTextColor(0xFFFFFFFF);
        price.setText(LangUtils.formatPrice(item.getToalPrice()));
        card.addView(price);

        // The card has to be in the container before it is returned as the page key; destroyItem
        // removes this same view.
        container.addView(card);
        return card;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
