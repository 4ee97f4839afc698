/*
 * Keeps the main activity's banner dots in step with the pager. Each page change stores the new
 * position in the activity's shared pageIndex and then recolours the dots. The scroll callbacks
 * are left empty.
 */
package com.rennetro.pos.activity;

import com.rennetro.pos.util.ResourceUtil;

/**
 * 主页面Banner的滚动触发器
 */
final class MainBannerPageListener implements android.support.v4.view.ViewPager.OnPageChangeListener {
    final MainActivity activity;
    
    private MainBannerPageListener(final MainActivity activity)
	{
    	this.activity = activity;
	}

    /**
     * The byte argument is ignored. This constructor only delegates to the private one.
     */
    MainBannerPageListener(final MainActivity activity, final byte ignored)
	{
    	this(activity);
	}
	
    @Override
    public final void onPageSelected(final int position) {
        this.activity.pageIndex.getAndSet(position);
        // Loops over adCount dots and reapplies the focus drawable to the selected dot on each
        // pass. Every other dot gets the blur drawable. For example, position 2 of 4 leaves dot 2
        // focused and dots 0, 1 and 3 blurred.
        for (int i = 0; i < this.activity.adCount; i++) {
            this.activity.bannerDots[position].setBackgroundResource(ResourceUtil.getResourceId(this.activity, "drawable", "banner_dian_focus"));
            if (position != i) {
                this.activity.bannerDots[i].setBackgroundResource(ResourceUtil.getResourceId(this.activity, "drawable", "banner_dian_blur"));
            }
        }
    }
    
    @Override
    public final void onPageScrolled(final int position, final float offset, final int offsetPixels) {
    }

    @Override
    public final void onPageScrollStateChanged(final int state) {
    }
}
