/*
 * Assembles the swiper: the app's data source and delegate are wrapped in an
 * AdDisplayingDataSource driven by a SwiperSlotAdViewPolicy. A SwiperView is then built with that
 * wrapper as both its data source and its delegate. The controller is itself the policy's ad
 * provider. No flights are supplied until configureSlotAds provides an AdManager and a slot name.
 */
package fi.selbenix.swiper;

import android.content.Context;
import android.graphics.Color;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.AdView;
import fi.selbenix.ads.SlotAdFlight;

public class SwiperViewController implements SwiperSlotAdProvider {
	private final Context mContext;
	private final AdDisplayingDataSource mAdDisplayingDataSource;
	private final SwiperView mSwiperView;

	private AdManager mAdManager;
	private String mSlotName;

	public SwiperViewController(
			final Context context,
			final Swiper.DataSource dataSource,
			final Swiper.Delegate delegate
	) {
		mContext = context;

		final SwiperSlotAdViewPolicy slotAdViewPolicy = new SwiperSlotAdViewPolicy(this);
		mAdDisplayingDataSource = new AdDisplayingDataSource(slotAdViewPolicy);
		mAdDisplayingDataSource.setOriginDataSource(dataSource);
		mAdDisplayingDataSource.setOriginDelegate(delegate);

		mSwiperView = new SwiperView(context, mAdDisplayingDataSource, mAdDisplayingDataSource);
		// Set after the view exists, since the view needs the wrapper and the wrapper needs the
		// view.
		mAdDisplayingDataSource.setSwiper(mSwiperView);
	}

	public void configureSlotAds(final AdManager adManager, final String slotName) {
		mAdManager = adManager;
		mSlotName = slotName;
	}

	public AdView viewForAdFlight(SlotAdFlight flight) {
		AdView view = new AdView(mContext);
		view.setBackgroundColor(Color.BLACK);
		view.configure(flight, null);
		return view;
	}

	public SlotAdFlight nextFlight() {
		// Without both settings no flight is returned, so the policy inserts no ads.
		if ((mAdManager == null) || (mSlotName == null)) {
			return null;
		}

		return mAdManager.nextFlightForSlot(mSlotName);
	}

	public Swiper getSwiper() {
		// Returns the wrapper, so callers work in origin indices.
		return mAdDisplayingDataSource;
	}

	public SwiperView getSwiperView() {
		return mSwiperView;
	}

	public void setSwipeEnabled(boolean enabled) {
		mSwiperView.setSwipeEnabled(enabled);
	}
}
