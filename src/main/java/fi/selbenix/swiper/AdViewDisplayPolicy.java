package fi.selbenix.swiper;

import android.content.Context;
import android.view.View;

/**
 * Decides where ad pages go among a swiper's pages, and maps indexes between the swiper, which
 * counts the ad pages, and the origin data source, which does not.
 */
public interface AdViewDisplayPolicy {
	void onRemovedPage(View view, int pageIndex, boolean isAd);

	/**
	 * Called before a reload, with the origin data source's page count, which has no ad pages.
	 */
	void onWillReloadData(int adapterPageCount);

	void onDidReloadData();

	boolean isAdIndex(int index);

	View getAdViewForPage(int index, Context context);

	int getAdViewCount();

	void onPageAppeared(Swiper swiper, int pageIndex, boolean isAd, boolean wasFirstAppearance);

	void onPageDisappeared(Swiper swiper, int pageIndex, boolean isAd);

	/**
	 * True while the policy itself inserts or removes ad pages.
	 */
	boolean areAppearanceCallbacksDisabled();

	/**
	 * Converts indexes between the swiper, which counts ad pages, and the origin data source,
	 * which does not; originIndex converts the other way.
	 */
	int swiperIndex(int pageIndex);

	int originIndex(int pageIndex);
}
