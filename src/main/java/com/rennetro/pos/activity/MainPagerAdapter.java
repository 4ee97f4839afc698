/*
 * Pager adapter that serves a fixed list of prebuilt views to the main ViewPager. Pages are added
 * to and removed from the pager container directly, and each page's key object is the view itself.
 */
package com.rennetro.pos.activity;

import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.List;

/**
 * 主界面的ViewPager Adapter。
 */
final class MainPagerAdapter extends android.support.v4.view.PagerAdapter {
  final MainActivity activity;

  /**
   * Elements are cast to View, so the list must hold only views; a null list makes getCount throw.
   */
  private List items = null;

  public MainPagerAdapter(final MainActivity activity, final List items) {
    this.activity = activity;
    this.items = items;
  }

  @Override
  public final int getCount() {
    return items.size();
  }

  @Override
  public final Object instantiateItem(final View view, final int position) {
    ((ViewPager) view).addView((View) items.get(position), 0);
    return items.get(position);
  }

  @Override
  public final boolean isViewFromObject(final View view, final Object object) {
    // Compares by identity, since instantiateItem returns the same view it added.
    return view == object;
  }

  @Override
  public final void destroyItem(final View view, final int position, final Object object) {
    ((ViewPager) view).removeView((View) items.get(position));
  }
}
