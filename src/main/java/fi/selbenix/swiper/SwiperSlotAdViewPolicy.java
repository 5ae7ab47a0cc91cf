/*
 * Places ad pages from a SwiperSlotAdProvider around the page the user lands on, and removes them
 * once the user moves on. Ads live in mAdViews, keyed by their position in the with-ads numbering.
 * After every change to that map, mIndexMangler is rebuilt from its keys, and isAdIndex and both
 * index conversions read it. While ads are inserted or removed, mIsModifyingViews makes
 * areAppearanceCallbacksDisabled return true, so the caller can ignore the page moves this causes.
 */
package fi.selbenix.swiper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

import fi.selbenix.ads.AdView;
import fi.selbenix.ads.SlotAdFlight;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class SwiperSlotAdViewPolicy implements AdViewDisplayPolicy {
	private SwiperSlotAdProvider mSlotAdProvider;

	/**
	 * Empty at first, so every index is content and both conversions return their input.
	 */
	private SwiperIndexMangler mIndexMangler = new SwiperIndexMangler(new HashSet<Integer>());

	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, AdView> mAdViews = new HashMap<>();

	/**
	 * The ad page on screen, or null; a reload keeps it.
	 */
	private AdView mVisibleAddView;
	private boolean mIsModifyingViews;

	public SwiperSlotAdViewPolicy(final SwiperSlotAdProvider slotAdProvider) {
		mSlotAdProvider = slotAdProvider;
	}

	@Override
	public void onRemovedPage(final View view, final int pageIndex, final boolean isAd) {

	}

	/*
	 * Called before the swiper reloads its data. Readjusts the ad indexes to the new
	 * page count of the data source.
	 */
	@Override
	public void onWillReloadData(final int adapterPageCount) {
		// In case we have an ad open, it has to remain open after refresh
		if (mVisibleAddView != null) {
			// The visible ad stays as the only ad, moved to position 0, and every other ad is
			// invalidated.
			for (final AdView adView : mAdViews.values()) {
				if (adView != mVisibleAddView) {
					adView.invalidate();
				}
			}
			mAdViews.clear();
			mAdViews.put(0, mVisibleAddView);
		} else {
			// Ad views that still fit within the new page range keep their index, the rest
			// are invalidated
			int index = adapterPageCount - 1;

			// Walks a sorted copy of the keys so entries can be removed during the loop. index is
			// the last allowed position and grows by one for each ad kept. With 3 pages and ads at
			// {1,4,6}, 1 is kept (index becomes 3), while 4 and 6 are dropped.
			final ArrayList<Integer> keys = new ArrayList<>(mAdViews.keySet());
			Collections.sort(keys);
			for (final Integer key : keys) {
				if (key > index) {
					mAdViews.get(key).invalidate();
					// The key is removed, so isAdIndex and the page count no longer count it.
					mAdViews.remove(key);
				} else {
					index++;
				}
			}
		}

		updateIndexMangler();
	}

	@Override
	public void onDidReloadData() {

	}

	@Override
	public boolean isAdIndex(final int index) {
		final List<Integer> indexes = mIndexMangler.getSortedIndexes();
		// A size mismatch means the mangler was not rebuilt after the last map change; that throws
		// IllegalStateException.
		if (indexes.size() != mAdViews.size()) {
			throw new IllegalStateException("indexes size: " + indexes.size() + " adviews size :" + mAdViews.size());
		}
		return mIndexMangler.isOverridden(index);
	}

	@Override
	public View getAdViewForPage(final int index, final Context context) {
		return mAdViews.get(index);
	}

	@Override
	public int getAdViewCount() {
		return mAdViews.size();
	}

	@Override
	public void onPageAppeared(
			final Swiper swiper,
			final int pageIndex,
			final boolean isAd,
			final boolean wasFirstAppearance
	) {
		if (isAd) {
			// An ad index is expected to be a key of mAdViews; the ad is recorded as visible
			// before it is notified.
			mVisibleAddView = mAdViews.get(pageIndex);
			mVisibleAddView.didAppear();
		}

		// Read before any change, so one call either inserts ads (none held and not the first
		// page) or removes stale ones, never both.
		final boolean hadAdView = (mAdViews.size() > 0);

		// Insert ads around the current page, or remove ads no longer adjacent to it
		if (!wasFirstAppearance && !hadAdView) {
			final SlotAdFlight nextAdFlight = mSlotAdProvider.nextFlight();
			if ( nextAdFlight != null ) {
				mIsModifyingViews = true;
				insertAdViewsToSwiper(swiper, nextAdFlight, pageIndex);
				mIsModifyingViews = false;
			}
		} else if (hadAdView) {
			mIsModifyingViews = true;
			deleteAdViewsNotAdjacentToCurrentPageFromSwiper(swiper);
			mIsModifyingViews = false;
		}
	}

	@Override
	public void onPageDisappeared(final Swiper swiper, final int pageIndex, final boolean isAd) {
		// Cleared on every disappearance, whether ad or content.
		mVisibleAddView = null;
		if (isAd) {
			final AdView adView = mAdViews.get(pageIndex);
			adView.didDisappear();
		}
	}

	@Override
	public boolean areAppearanceCallbacksDisabled() {
		return mIsModifyingViews;
	}

	@Override
	public int swiperIndex(final int pageIndex) {
		return mIndexMangler.swiperIndex(pageIndex);
	}

	@Override
	public int originIndex(final int pageIndex) {
		return mIndexMangler.originIndex(pageIndex);
	}

	private void insertAdViewsToSwiper(
			final Swiper swiper,
			final SlotAdFlight slotAdFlight,
			final int currentPageIndex
	) {
		// lastIndex is in the with-ads numbering; the first page gets no ad above it and the last
		// page none below.
		final int lastIndex = swiper.getPageCount() - 1;

		AdView topView = null;
		AdView bottomView = null;
		if (currentPageIndex != 0) {
			topView = mSlotAdProvider.viewForAdFlight(slotAdFlight);
		}
		if (currentPageIndex != lastIndex) {
			bottomView = mSlotAdProvider.viewForAdFlight(slotAdFlight);
		}

		// The top ad takes the current position and pushes the page one right; with current 3, the
		// top ad goes to 3, the page to 4 and the bottom ad to 5. The mangler is rebuilt before
		// each insert because the swiper reads counts and ad flags during it.
		if (topView != null) {
			mAdViews.put(currentPageIndex, topView);
			updateIndexMangler();
			swiper.insertPage(currentPageIndex);
		}

		if (bottomView != null) {
			final int insertIndex = currentPageIndex + ((topView != null) ? 2 : 1);
			mAdViews.put(insertIndex, bottomView);
			updateIndexMangler();
			swiper.insertPage(insertIndex);
		}
	}

	private void deleteAdViewsNotAdjacentToCurrentPageFromSwiper(final Swiper swiper) {
		int currentPageIndex = swiper.getCurrentPageIndex();
		// Highest ad first, because a removal only shifts higher ads, and those were already
		// checked. With current 4 and ads {1,3,5}, only 1 is removed, and current becomes 3.
		final List<Integer> indexes = mIndexMangler.getReverseSortedIndexes();

		for (final Integer adIndex : indexes) {
			final boolean isAdjacent = adIndex == currentPageIndex - 1 ||
											   adIndex == currentPageIndex + 1 ||
											   adIndex == currentPageIndex;
			if (!isAdjacent) {
				removeAdPage(swiper, adIndex);
				if (currentPageIndex >= adIndex) {
					currentPageIndex--;
				}
			}
		}
	}

	private void removeAdPage(final Swiper swiper, final Integer adIndex) {
		// The map entry goes first, then higher keys shift down to close the gap, and only then is
		// the page removed from the swiper.
		mAdViews.get(adIndex).dispose();
		mAdViews.remove(adIndex);
		updateIndexMangler();

		if (adIndex > 0) {
			decrementIndexForAllAdViewsGreaterThan(adIndex);
		}

		swiper.removePage(adIndex);
	}

	private void decrementIndexForAllAdViewsGreaterThan(final Integer index) {
		final List<Integer> indexes = mIndexMangler.getSortedIndexes();
		// Ascending order moves each key into a slot just freed; after removing 2, {3,4} become
		// {2,3} without overwriting 4's target early.
		for (final Integer i: indexes) {
			if (i > index) {
				final AdView oldViewAtIndex = mAdViews.get(i);
				mAdViews.remove(i);
				mAdViews.put(i - 1, oldViewAtIndex);
				updateIndexMangler();
			}
		}
	}

	private void updateIndexMangler() {
		// The mangler sorts a copy of the keys and does not follow later map changes, so it is
		// rebuilt after each one.
		mIndexMangler = new SwiperIndexMangler(mAdViews.keySet());
	}
}
