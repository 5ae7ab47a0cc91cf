/*
 * A layout holding a single SwiperViewPager that fills it. The pager's adapter is a
 * SwiperPagerAdapter built from the given data source and delegate, which also serves as its
 * page-change listener. Inserts and removes go through the adapter, and then the current item is
 * moved so the same page stays shown.
 */
package fi.selbenix.swiper;

import android.content.Context;

import androidx.appcompat.widget.LinearLayoutCompat;

import fi.selbenix.common.Log;

public class SwiperView extends LinearLayoutCompat implements Swiper {
	private final SwiperViewPager mViewPager;
	private final DataSource mDataSource;
	private final SwiperPagerAdapter mPagerAdapter;

	public SwiperView(final Context context) {
		super(context);
		// Throws IllegalAccessError after the superclass setup.
		throw new IllegalAccessError("Do not use this constructor");
	}

	public SwiperView(final Context context, final DataSource dataSource, final Delegate delegate) {
		super(context);

		mDataSource = dataSource;
		mPagerAdapter = new SwiperPagerAdapter(dataSource, delegate);

		mViewPager = new SwiperViewPager(context);
		final LayoutParams pagerLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mViewPager.setLayoutParams(pagerLayoutParams);
		mViewPager.addOnPageChangeListener(mPagerAdapter);
		mViewPager.setAdapter(mPagerAdapter);
		// Keeps one page on each side of the current one alive.
		mViewPager.setOffscreenPageLimit(1);

		addView(mViewPager);
	}

	public int getPageCount() {
		return mDataSource.getPageCount();
	}

	/**
	 * -1 when there are no pages.
	 */
	public int getCurrentPageIndex() {
		if (getPageCount() > 0) {
			return mViewPager.getCurrentItem();
		} else {
			return -1;
		}
	}

	public void setCurrentPageIndex(final int pageIndex, final boolean animated) {
		Log.debug("setCurrentPageIndex: " + pageIndex + ", " + animated);
		mViewPager.setCurrentItem(pageIndex, animated);
	}

	public void insertPage(final int pageIndex) {
		Log.debug("insertPage: " + pageIndex);
		final int oldIndex = mViewPager.getCurrentItem();
		mPagerAdapter.insertPage(pageIndex);
		// With current 3, inserting at 3 moves that page to 4, so the pager jumps to 4 without
		// animation.
		if (pageIndex <= oldIndex) {
			// update current item only if inserted page was to the left or was current page.
			mViewPager.setCurrentItem(oldIndex + 1, false);
		}
	}

	public void removePage(final int pageIndex) {
		Log.debug("removePage: " + pageIndex);
		final int oldIndex = mViewPager.getCurrentItem();
		mPagerAdapter.removePage(pageIndex);
		// Removing the current page itself leaves the index as is, which now shows the following
		// page.
		if (pageIndex < oldIndex) {
			// update current item only if removed page was to the left.
			mViewPager.setCurrentItem(oldIndex - 1, false);
		}
	}

	public void reloadData() {
		Log.debug("reloadData");
		mPagerAdapter.reloadData();
	}

	public void setSwipeEnabled(boolean enabled) {
		mViewPager.setSwipeEnabled(enabled);
	}
}
