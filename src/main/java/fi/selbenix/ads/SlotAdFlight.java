package fi.selbenix.ads;

/**
 * One showing of a slot ad chosen by the ad selector for a slot. A flight that is invalidated
 * without having been put into an ad view reports the ad as not displayed through its close
 * handler, once.
 */
public class SlotAdFlight {
    private final Ad mAd;
    private final String mSlotName;
    private final Runnable mCloseHandler;
    private boolean mUsedInAdView;
    private boolean mInvalidated;

    SlotAdFlight(Ad ad, String slotName, Runnable closeHandler) {
        mAd = ad;
        mSlotName = slotName;
        mCloseHandler = closeHandler;
    }

    public Ad getAd() {
        return mAd;
    }

    public String getSlotName() {
        return mSlotName;
    }

    /**
     * From here on the ad view reports whether the ad was displayed.
     */
    void setUsedInAdView() {
        mUsedInAdView = true;
    }

    /**
     * Reached by reflection from the reader when the flight is dropped.
     */
    void invalidate() {
        // Once an ad view has taken the flight, the view reports display, so the close handler
        // must not report it too. mInvalidated makes later calls do nothing.
        if (mUsedInAdView || mInvalidated) {
            return;
        }
        mInvalidated = true;
        // Without a close handler, invalidation only marks the flight.
        if (mCloseHandler != null) {
            mCloseHandler.run();
        }
    }
}
