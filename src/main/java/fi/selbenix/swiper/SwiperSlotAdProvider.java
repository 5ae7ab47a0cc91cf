package fi.selbenix.swiper;

import fi.selbenix.ads.AdView;
import fi.selbenix.ads.SlotAdFlight;

/**
 * Gives the slot ad flights to show among the swiper's pages, and their views.
 */
public interface SwiperSlotAdProvider {
	/**
	 * @return the next flight for the slot, or null when no ad is to be shown
	 */
	SlotAdFlight nextFlight();

	/**
	 * Builds the view for a flight returned by nextFlight.
	 */
	AdView viewForAdFlight(SlotAdFlight flight);
}
