/*
 * Splices ad pages from an AdViewDisplayPolicy into the page sequence that sits between a Swiper
 * view and the app's own data source and delegate. Calls coming from the view use with-ads
 * indices. They are tested with isAdIndex and converted with originIndex before reaching the
 * origin data source or delegate. Calls made through the Swiper methods go the other way: they are
 * converted with swiperIndex and passed to the wrapped swiper. The origin data source, origin
 * delegate and swiper must all be set before pages are requested or events arrive, since most uses
 * dereference them unchecked.
 */
package fi.selbenix.swiper;

import android.content.Context;
import android.view.View;

public class AdDisplayingDataSource implements Swiper, Swiper.DataSource, Swiper.Delegate, Swiper.DataSource.Listener {

	private Swiper.DataSource mOriginDataSource;
	private Swiper.DataSource.Listener mDataSourceListener;

	private Swiper.Delegate mOriginDelegate;

	private final AdViewDisplayPolicy mAdViewPolicy;

	/**
	 * True until the first appearance callback that gets past the policy's disabled check; the
	 * policy uses it to tell the initial page from later swipes.
	 */
	private boolean mIsFirstAppearance = true;
	/**
	 * Last shown content page, in origin indices; returned as the current page, so an ad is never
	 * reported as current.
	 */
	private int mLastNonAdPageIndex;

	private Swiper mSwiper;

	public AdDisplayingDataSource(final AdViewDisplayPolicy adViewPolicy) {
		mAdViewPolicy = adViewPolicy;
	}

	public void setSwiper(final Swiper swiper) {
		mSwiper = swiper;
	}

	/* Swiper.DataSource */

	@Override
	public int getPageCount() {
		final int swipeIndexCount = mOriginDataSource.getPageCount();
		// Every origin page plus every ad page the policy holds, e.g. 10 content pages and 2 ads
		// give 12.
		return swipeIndexCount + mAdViewPolicy.getAdViewCount();
	}

	@Override
	public View getContentForPage(final int pageIndex, final Context context) {
		if (mAdViewPolicy.isAdIndex(pageIndex)) {
			return mAdViewPolicy.getAdViewForPage(pageIndex, context);
		} else {
			final int originIndex = mAdViewPolicy.originIndex(pageIndex);
			return mOriginDataSource.getContentForPage(originIndex, context);
		}
	}

	@Override
	public void onDidRemovePage(final View view, final int pageIndex) {
		final boolean isAd = mAdViewPolicy.isAdIndex(pageIndex);

		if (!isAd) {
			final int originIndex = mAdViewPolicy.originIndex(pageIndex);
			mOriginDataSource.onDidRemovePage(view, originIndex);
		}

		// The policy is told about ad and content pages alike, after the origin source has handled
		// a content page.
		mAdViewPolicy.onRemovedPage(view, pageIndex, isAd);
	}

	@Override
	public void setListener(final Swiper.DataSource.Listener listener) {
		mDataSourceListener = listener;
	}

	@Override
	public int getCurrentPageIndex() {
		return mLastNonAdPageIndex;
	}

	/* Handle events from swiper */

	@Override
	public void onPageDidAppear(final int pageIndex) {
		// Ignored while the policy is inserting or removing ad pages, so the page shifts those
		// edits cause are not reported as navigation.
		if (mAdViewPolicy.areAppearanceCallbacksDisabled()) {
			return;
		}

		final boolean isAd = mAdViewPolicy.isAdIndex(pageIndex);

		// Read before clearing, so the policy sees true only for the first page reported.
		final boolean wasFirstAppearance = mIsFirstAppearance;
		mIsFirstAppearance = false;

		if (!isAd) {
			mLastNonAdPageIndex = mAdViewPolicy.originIndex(pageIndex);
			mOriginDelegate.onPageDidAppear(mLastNonAdPageIndex);
		}

		if (mSwiper != null) {
			mAdViewPolicy.onPageAppeared(mSwiper, pageIndex, isAd, wasFirstAppearance);
		}
	}

	@Override
	public void onPageDidDisappear(final int pageIndex) {
		if (mAdViewPolicy.areAppearanceCallbacksDisabled()) {
			return;
		}

		final boolean isAd = mAdViewPolicy.isAdIndex(pageIndex);

		if (!isAd) {
			final int originIndex = mAdViewPolicy.originIndex(pageIndex);
			mOriginDelegate.onPageDidDisappear(originIndex);
		}

		if (mSwiper != null) {
			mAdViewPolicy.onPageDisappeared(mSwiper, pageIndex, isAd);
		}
	}

	@Override
	public void onPan(final float panRatio, final int leftPageIndex, final int rightPageIndex) {
		// Ad neighbours become -1, and the origin delegate is called only if at least one side is
		// content; with an ad at 3, panning between pages 3 and 4 gives (-1, 3).
		final int originLeftPage = mAdViewPolicy.isAdIndex(leftPageIndex) ? -1 : mAdViewPolicy.originIndex(leftPageIndex);
		final int originRightPage = mAdViewPolicy.isAdIndex(rightPageIndex) ? -1 : mAdViewPolicy.originIndex(rightPageIndex);

		if ((originLeftPage != -1) || (originRightPage != -1)) {
			mOriginDelegate.onPan(panRatio, originLeftPage, originRightPage);
		}
	}

	/* Forward events from the origin data source */

	@Override
	public void onDataChanged() {
		if (mDataSourceListener != null) {
			mDataSourceListener.onDataChanged();
		}
	}

	public void setOriginDataSource(final Swiper.DataSource originDataSource) {
		mOriginDataSource = originDataSource;
		mOriginDataSource.setListener(this);
	}

	public void setOriginDelegate(final Swiper.Delegate originDelegate) {
		mOriginDelegate = originDelegate;
	}

	/* Swiper */

	@Override
	public void setCurrentPageIndex(final int pageIndex, final boolean animated) {
		final int indexWithAds = mAdViewPolicy.swiperIndex(pageIndex);
		// Kept in origin indices, while the swiper receives the index shifted past any ads.
		mLastNonAdPageIndex = pageIndex;
		mSwiper.setCurrentPageIndex(indexWithAds, animated);
	}

	@Override
	public void insertPage(final int pageIndex) {
		final int indexWithAds = mAdViewPolicy.swiperIndex(pageIndex);
		mSwiper.insertPage(indexWithAds);
	}

	@Override
	public void removePage(final int pageIndex) {
		final int indexWithAds = mAdViewPolicy.swiperIndex(pageIndex);
		mSwiper.removePage(indexWithAds);
	}

	@Override
	public void reloadData() {
		// The policy refits its ad indexes to the new origin count before the swiper rebuilds,
		// because the rebuild reads getPageCount and isAdIndex.
		mLastNonAdPageIndex = 0;
		mAdViewPolicy.onWillReloadData(mOriginDataSource.getPageCount());
		mSwiper.reloadData();
		mAdViewPolicy.onDidReloadData();
	}

	/* Misc */

	public View getSwiperView() {
		// Null when the wrapped swiper is not itself a View.
		if (mSwiper instanceof View) {
			return (View) mSwiper;
		} else {
			return null;
		}
	}
}
