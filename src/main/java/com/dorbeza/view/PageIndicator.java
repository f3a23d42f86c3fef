/*
 * Contract for a ViewPager page-change listener that binds to a pager, optionally at a starting
 * page, moves it, and forwards page changes to another listener.
 */
package com.dorbeza.view;

import android.support.v4.view.ViewPager;

abstract interface PageIndicator extends ViewPager.OnPageChangeListener
{
  public abstract void setViewPager(ViewPager viewPager);

  public abstract void setViewPager(ViewPager viewPager, int initialPosition);

  public abstract void notifyDataSetChanged();

  public abstract void setCurrentItem(int item);

  public abstract void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}
