package com.dorbeza.utils;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * For the price pager whose pages overlap (negative page margin): the current page is full size
 * and on top, its neighbours are shrunk to 80% and dimmed, growing back as they slide in.
 */
public class BuyPricePageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.8f;
    private static final float MIN_ALPHA = 0.6f;

    @Override
    public void transformPage(View page, float position) {
        float distance = Math.min(1f, Math.abs(position));
        float scale = 1f - (1f - MIN_SCALE) * distance;
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setAlpha(1f - (1f - MIN_ALPHA) * distance);
        // Pages nearer the centre are drawn above the ones beside them.
        ViewCompat.setTranslationZ(page, 1f - distance);
    }
}
