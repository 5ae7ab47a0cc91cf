/*
 * Declares how to get the next ad flight for a named slot, plus three deprecated page view
 * notifications.
 */
package fi.selbenix.ads.interfaces;

import fi.selbenix.ads.SlotAdFlight;

/**
 * Interface class for SlotAds.
 */
public interface SlotAds
{
    public SlotAdFlight nextFlightForSlot(String slotName);

    @Deprecated
    public void pageViewDidOccur();

    @Deprecated
    public void pageViewDidOccur(String slotName);

    @Deprecated
    public void pageViewDidOccur(String slotName, String eventName);
}
