/*
 * Pages the daybook list. onScroll sets hasMore when the last item is visible. When scrolling
 * stops with both hasMore and firstPage true, the listener moves to the next page, shows the
 * progress bar and starts DaybookLoadTask for that page.
 */
package com.rennetro.pos.activity;

import android.widget.AbsListView;

import com.rennetro.pos.task.DaybookLoadTask;

final class DaybookScrollListener implements AbsListView.OnScrollListener
{
	final DaybookActivity daybookActivity;
	
	DaybookScrollListener(DaybookActivity daybookActivity)
	{
		this.daybookActivity = daybookActivity;
	}

	@Override
	public final void onScroll(AbsListView absListView, int firstItem, int visibleCount, int totalCount)
	{
		// For example, firstItem 5 plus 10 visible items equals a total of 15, so the bottom has
		// been reached.
		if (visibleCount + firstItem == totalCount) {
			this.daybookActivity.hasMore = true;
		} else {
			this.daybookActivity.hasMore = false;
		}
	}

	@Override
	public final void onScrollStateChanged(AbsListView paramAbsListView, int scrollState)
	{
		if ((scrollState == 0) && (this.daybookActivity.hasMore) && (this.daybookActivity.firstPage))
		{
			// Clearing firstPage blocks further loads until firstPage is set true again.
			this.daybookActivity.firstPage = false;
			this.daybookActivity.scrollPosition += 10;
			this.daybookActivity.pageIndex += 1;
			this.daybookActivity.progressBar.setVisibility(0);
			new DaybookLoadTask(this.daybookActivity, this.daybookActivity.pageIndex +"").execute(new Void[0]);
		} else {
			this.daybookActivity.adapter.notifyDataSetChanged();
		}
	}
}
