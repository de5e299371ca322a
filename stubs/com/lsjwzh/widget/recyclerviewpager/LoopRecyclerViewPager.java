package com.lsjwzh.widget.recyclerviewpager;

import android.content.Context;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.util.AttributeSet;
import android.view.View;

/*
 * Stand-in for lsjwzh's LoopRecyclerViewPager (the RecyclerViewPager library), the base of
 * NativeAdsPager. A RecyclerView that snaps to whole pages after a fling or scroll, with the
 * support library's PagerSnapHelper (one page per fling) or LinearSnapHelper (any number).
 * It does not loop (no endless adapter: NativeAdsPager wraps positions itself), and the trigger
 * offset and fling factor are accepted but not used.
 */
public class LoopRecyclerViewPager extends RecyclerView {

	private SnapHelper snapHelper = new PagerSnapHelper();

	public LoopRecyclerViewPager(Context context) {
		super(context);
		snapHelper.attachToRecyclerView(this);
	}

	public LoopRecyclerViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		snapHelper.attachToRecyclerView(this);
	}

	public void setTriggerOffset(float offset) {}

	public void setFlingFactor(float factor) {}

	public void setSinglePageFling(boolean singlePageFling) {
		snapHelper.attachToRecyclerView(null);
		snapHelper = singlePageFling ? new PagerSnapHelper() : new LinearSnapHelper();
		snapHelper.attachToRecyclerView(this);
	}

	// The adapter position of the page now shown (the one the snap helper would settle on)
	public int getActualCurrentPosition() {
		LayoutManager layoutManager = getLayoutManager();
		View page = layoutManager == null ? null : snapHelper.findSnapView(layoutManager);
		// lsjwzh's own LoopRecyclerViewPager turns its looped position back into the real item
		// range with a modulo of the item count, while this one returns the snapped page's adapter
		// position unchanged.
		return page == null ? NO_POSITION : getChildAdapterPosition(page);
	}
}
