/*
 * Builds a bar of equally wide tabs from a ViewPager's adapter and keeps the highlighted tab in
 * step with the pager. setViewPager registers the bar as a page-change listener, creates one tab
 * per adapter page through createTab, and calls updateTabs, which recolors every tab's text from
 * mCurrentPage and fills icons and titles from the adapter. Page changes arrive through
 * onPageSelected and taps through each tab's click handler into setCurrentPage; both set
 * mCurrentPage before updateTabs runs. Each of the three pager callbacks is passed on to the
 * listener set with setOnPageChangeListener, and the dot and badge views inside each tab are found
 * again by their ids.
 */
package com.dorbeza.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorbeza.xx.R;

/**
 * A tab bar for a ViewPager: one tab per page, built in {@link #setViewPager(ViewPager)}. When
 * the pager's adapter implements {@link OnItemIconTextSelectListener} it gives each tab its icons
 * (selected first, normal second) and its title. Tapping a tab shows its page; a tab can carry a
 * red dot ({@link #setCircleVisible(boolean, int)}) or a "new" badge
 * ({@link #setCircleDigitVisible(boolean, int)}). The tabs get the ids x_tab_item_0, x_tab_item_1...
 */
public class TabView extends LinearLayout implements ViewPager.OnPageChangeListener {

    /** Told when a tab is tapped. */
    public interface OnItemClick {
        void onItemClick(int position);
    }

    /** Implemented by the pager adapter to give each tab its icons and title. */
    public interface OnItemIconTextSelectListener {
        /** Icon resource ids of the tab: [0] selected, [1] normal. */
        int[] onIconSelect(int position);

        String onTextSelect(int position);
    }

    /**
     * Ids for the first five tabs, in position order; a tab at position five or later keeps no id.
     */
    private static final int[] TAB_IDS = {R.id.x_tab_item_0, R.id.x_tab_item_1, R.id.x_tab_item_2,
            R.id.x_tab_item_3, R.id.x_tab_item_4};
    /**
     * Text color of the selected tab; COLOR_NORMAL colors every other tab.
     */
    private static final int COLOR_SELECTED = 0xFFFF6A1F;
    private static final int COLOR_NORMAL = 0xFF999999;

    /**
     * The pager whose pages the tabs mirror; null until setViewPager gets one, and this bar's
     * listener is removed from it before it is replaced.
     */
    private ViewPager mViewPager;
    /**
     * Outside listener that receives each pager callback this bar gets.
     */
    private ViewPager.OnPageChangeListener mPageChangeListener;
    private OnItemClick mItemClickListener;
    /**
     * Index of the highlighted tab; updateTabs compares each tab's index with it.
     */
    private int mCurrentPage;

    public TabView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public TabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mPageChangeListener = listener;
    }

    public void setOnItemClickListener(OnItemClick listener) {
        mItemClickListener = listener;
    }

    /** Builds one tab per page of the pager and follows its page changes. */
    public void setViewPager(ViewPager viewPager) {
        // Detaches from the previous pager so its page changes stop moving this bar's highlight.
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = viewPager;
        // Old tabs go even when the new pager is null or has no adapter, which leaves the bar
        // empty.
        removeAllViews();
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        viewPager.addOnPageChangeListener(this);
        // A pager that has not laid out any page yet makes updateTabs skip icons, so a one-shot
        // layout listener redraws the tabs after its first layout; it removes itself, and does
        // nothing if another pager has been set in the meantime.
        if (viewPager.getChildCount() == 0) {
            // the icons follow when the pager has laid out its pages
            viewPager.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                    v.removeOnLayoutChangeListener(this);
                    if (v == mViewPager) {
                        updateTabs();
                    }
                }
            });
        }
        int count = viewPager.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            // Width 0 with weight 1 splits the bar evenly: with four pages on a 400 px wide bar
            // each tab gets 100 px.
            addView(createTab(i), new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        // Taken from the pager so the highlight starts on the page already shown.
        mCurrentPage = viewPager.getCurrentItem();
        updateTabs();
    }

    /** Shows the page and highlights its tab. */
    public void setCurrentPage(int position) {
        // Positions outside the built tabs are ignored, so neither the bar nor the pager moves.
        if (position < 0 || position >= getChildCount()) {
            return;
        }
        mCurrentPage = position;
        if (mViewPager != null && mViewPager.getCurrentItem() != position) {
            // Jumps without animation; the pager then calls onPageSelected, which updates the tabs
            // again, and the check skips setting the page it already shows.
            mViewPager.setCurrentItem(position, false);
        }
        updateTabs();
    }

    /** Shows or hides the red dot on a tab. */
    public void setCircleVisible(boolean visible, int position) {
        // getChildAt gives null for a position outside the tabs, so such a call changes nothing.
        View tab = getChildAt(position);
        if (tab != null) {
            tab.findViewById(R.id.x_tab_item_dot).setVisibility(visible ? VISIBLE : GONE);
        }
    }

    /** Shows or hides the "new" badge on a tab. */
    public void setCircleDigitVisible(boolean visible, int position) {
        // Same lookup as setCircleVisible; the badge and the dot are separate views, so both can
        // show at once.
        View tab = getChildAt(position);
        if (tab != null) {
            tab.findViewById(R.id.x_tab_item_badge).setVisibility(visible ? VISIBLE : GONE);
        }
    }

    /**
     * Builds one tab: a FrameLayout holding a centered icon-over-text column, with the dot and
     * badge drawn on top of it because they are added after the column.
     */
    private View createTab(final int position) {
        Context context = getContext();
        // Sizes below are dp values multiplied by density; at density 2 the 24 dp icon becomes 48
        // px.
        float density = getResources().getDisplayMetrics().density;
        FrameLayout tab = new FrameLayout(context);
        if (position < TAB_IDS.length) {
            tab.setId(TAB_IDS[position]);
        }
        tab.setClickable(true);
        // The click captures position, so each tab always selects the page it was built for before
        // the outside listener hears of it.
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentPage(position);
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(position);
                }
            }
        });

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(VERTICAL);
        content.setGravity(Gravity.CENTER);
        ImageView icon = new ImageView(context);
        icon.setId(R.id.x_tab_item_icon);
        content.addView(icon, new LayoutParams((int) (24 * density), (int) (24 * density)));
        TextView text = new TextView(context);
        text.setId(R.id.x_tab_item_text);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        text.setGravity(Gravity.CENTER);
        content.addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        tab.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        GradientDrawable red = new GradientDrawable();
        red.setColor(0xFFFF3B30);
        // A radius of 8 dp on the 8 dp square dot rounds it into a circle.
        red.setCornerRadius(8 * density);

        View dot = new View(context);
        dot.setId(R.id.x_tab_item_dot);
        dot.setBackground(red);
        dot.setVisibility(GONE);
        FrameLayout.LayoutParams dotParams = new FrameLayout.LayoutParams((int) (8 * density), (int) (8 * density),
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        dotParams.topMargin = (int) (4 * density);
        // With CENTER_HORIZONTAL gravity FrameLayout adds leftMargin to the centered position, so
        // the dot sits 14 dp right of center near the top of the tab.
        dotParams.leftMargin = (int) (14 * density);
        tab.addView(dot, dotParams);

        TextView badge = new TextView(context);
        badge.setId(R.id.x_tab_item_badge);
        badge.setText(R.string.x_tab_badge_new);
        badge.setTextColor(0xFFFFFFFF);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
        badge.setPadding((int) (3 * density), 0, (int) (3 * density), 0);
        // The badge gets its own Drawable built from the dot's state instead of sharing one object
        // with the dot.
        badge.setBackground(red.getConstantState().newDrawable());
        badge.setVisibility(GONE);
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        badgeParams.topMargin = (int) (2 * density);
        badgeParams.leftMargin = (int) (20 * density);
        tab.addView(badge, badgeParams);
        return tab;
    }

    /**
     * Refreshes every tab: selection state and text color from mCurrentPage, then icon and title
     * from OnItemIconTextSelectListener when the adapter implements it, or else the adapter's page
     * titles with the icon hidden.
     */
    private void updateTabs() {
        PagerAdapter adapter = mViewPager == null ? null : mViewPager.getAdapter();
        // An adapter that does not implement the interface leaves iconText null and falls through
        // to the getPageTitle branch.
        OnItemIconTextSelectListener iconText = adapter instanceof OnItemIconTextSelectListener
                ? (OnItemIconTextSelectListener) adapter : null;
        for (int i = 0; i < getChildCount(); i++) {
            View tab = getChildAt(i);
            boolean selected = i == mCurrentPage;
            tab.setSelected(selected);
            ImageView icon = (ImageView) tab.findViewById(R.id.x_tab_item_icon);
            TextView text = (TextView) tab.findViewById(R.id.x_tab_item_text);
            text.setTextColor(selected ? COLOR_SELECTED : COLOR_NORMAL);
            if (iconText != null) {
                // Icons are asked for once the pager has made its pages: an adapter's onIconSelect
                // may look its fragments up in the FragmentManager (the user home page does).
                int[] icons = mViewPager.getChildCount() > 0 ? iconText.onIconSelect(i) : null;
                // A null array or one shorter than two leaves the icon as it was.
                if (icons != null && icons.length >= 2) {
                    icon.setImageResource(selected ? icons[0] : icons[1]);
                }
                String title = iconText.onTextSelect(i);
                text.setText(title);
                // A null or empty title hides the text view.
                text.setVisibility(title == null || title.length() == 0 ? GONE : VISIBLE);
            } else if (adapter != null) {
                CharSequence title = adapter.getPageTitle(i);
                text.setText(title);
                // Without the icon interface only titles show.
                icon.setVisibility(GONE);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mPageChangeListener != null) {
            mPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Stored before updateTabs so the new page is the one highlighted.
        mCurrentPage = position;
        updateTabs();
        if (mPageChangeListener != null) {
            mPageChangeListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mPageChangeListener != null) {
            mPageChangeListener.onPageScrollStateChanged(state);
        }
    }
}
