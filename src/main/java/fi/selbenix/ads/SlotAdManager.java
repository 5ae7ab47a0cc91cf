/*
 * Coordinates ad selection for one slot-ad container: it holds the current selector, persists
 * selector JSON and state through SlotAdFiles, requests ad downloads via SlotAdJsonProcessor, and
 * tells a Listener when a selector is injected, when pending downloads finish and when an ad is
 * available. Construction starts with a PreInitSlotAdSelector and then loads any saved selector; a
 * saved one has its state restored and its ad list processed before a network refresh, while no
 * saved selector triggers a refresh directly. A downloaded selector replaces the current one only
 * if it parses. mDownloadingSlotAds is shared by the download callback, which adds ids, and the
 * persistent load listener, which removes them.
 */
package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.AdLoading;
import fi.selbenix.ads.interfaces.AdManagerListening;
import fi.selbenix.ads.interfaces.ISlotAdSelector;
import fi.selbenix.ads.interfaces.ISlotAdSelectorDownloader;
import fi.selbenix.ads.interfaces.ReadWriteKeyValueStore;
import fi.selbenix.ads.interfaces.SlotAdSelectorDownloaderListener;
import fi.selbenix.common.Log;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

class SlotAdManager implements SlotAdSelectorDownloaderListener {
    public interface Listener {
        void onAdSelectorInjected();

        void onAllAdsComplete();

        void onAdAvailable(SlotAdFlight slotAdFlight, String uniqueIdentifier);
    }

    private final SlotAdFiles mSlotAdFiles;

    /**
     * Set when processAdList requests a download and cleared only when the pending set drains to
     * empty in updateDownloadingSlotAds.
     */
    private boolean mIsDownloadingAds;
    private ISlotAdSelector mSlotAdSelector;
    private final ISlotAdSelectorDownloader mAdSelectorDownloader;
    private final File mSlotAdContainer;
    private final AdManagerInternal mAdManagerInternal;
    private final AdLoading mAdLoading;

    /**
     * Ids whose download was requested for this container and that have not yet reported loaded or
     * failed.
     */
    private final Set<String> mDownloadingSlotAds = new HashSet<>();
    private final ReadWriteKeyValueStore mGlobalParameters;
    private final Listener mListener;

    public SlotAdManager(SlotAdFiles slotAdFiles, ISlotAdSelectorDownloader slotAdSelectorDownloader, File slotAdContainer, AdManagerInternal adManagerInternal,
                         AdLoading adLoading, AdManagerListening adLoadingListening, ReadWriteKeyValueStore globalParameters, Listener listener) {

        mAdManagerInternal = adManagerInternal;
        mAdLoading = adLoading;
        mSlotAdContainer = slotAdContainer;
        mGlobalParameters = globalParameters;
        mListener = listener;
        mSlotAdFiles = slotAdFiles;
        mSlotAdSelector = new PreInitSlotAdSelector();

        mAdSelectorDownloader = slotAdSelectorDownloader;
        // The downloader throws on completion if no listener is set, so registration has to happen
        // before the first refresh below.
        slotAdSelectorDownloader.setListener(this);

        // Registered before loadAdSelector, which can start downloads.
        addPersistentListener(slotAdContainer, adLoadingListening);
        loadAdSelector();
    }

    public void refresh() {
        mAdSelectorDownloader.download();
    }

    public boolean isDownloadingAds() {
        return mIsDownloadingAds;
    }

    /**
     * Ids not in the set are ignored, so a load event for an ad that was only enabled, or a
     * repeated event, cannot end the downloading phase. Example: pending {a, b}; loading a leaves
     * {b}, then loading b empties the set and onAllAdsComplete fires once.
     */
    private void updateDownloadingSlotAds(String identifier) {
        if (mDownloadingSlotAds.contains(identifier)) {
            mDownloadingSlotAds.remove(identifier);
            if (mDownloadingSlotAds.size() == 0) {
                mIsDownloadingAds = false;
                mListener.onAllAdsComplete();
            }
        }
    }

    public void onAdDidNotDisplay(Ad ad, String slotId) {
        mSlotAdSelector.adDidNotDisplay(ad.getIdentifier(), slotId);
    }

    /**
     * Only a displayed ad persists selector state; onAdDidNotDisplay updates the selector without
     * saving.
     */
    public void onAdDidDisplay(Ad ad, String slotId) {
        mSlotAdSelector.adDidDisplay(ad.getIdentifier(), slotId);
        saveState();
    }

    @Override
    public void onAdSelectorDownloaded(String json, String etag) {
        // The JSON and etag are written before parsing, so a selector that fails to parse is still
        // stored.
        mSlotAdFiles.saveAdSelector(json, etag);
        SlotAdSelector adSelector = null;
        try {
            adSelector = new SlotAdSelector(json, mGlobalParameters);
        } catch (Exception e) {
            Log.error(e);
        }

        // On a parse failure the previous selector stays active, and loadState below runs against
        // it.
        if (adSelector != null) {
            mSlotAdSelector.release();
            mSlotAdSelector = adSelector;
        }
        // No completion handler here, unlike the startup path, so no further refresh is chained.
        loadState(null);
    }

    public SlotAdFlight nextFlightForSlot(String slotId) {
        String adJson = mSlotAdSelector.getAd(slotId);
        if (adJson != null) {
            return processAdJson(adJson, slotId);
        }
        return null;
    }

    /**
     * With no ad, the listener still gets a null flight when the caller passed an identifier or
     * asked for null responses; otherwise nothing is posted. A selected ad that yields no flight
     * is posted as null.
     */
    public void pageViewDidOccur(String slotId, String uniqueIdentifier, boolean includeNullAdInResponse) {
        String adJson = mSlotAdSelector.getAd(slotId);
        if (adJson != null) {
            postAdToListener(processAdJson(adJson, slotId), uniqueIdentifier, mListener);
        } else if (uniqueIdentifier != null || includeNullAdInResponse) {
            postAdToListener(null, uniqueIdentifier, mListener);
        }
    }

    /**
     * Persists the state carried in the ad JSON even when no Ad is found; returns null in that
     * case.
     */
    private SlotAdFlight processAdJson(String adJson, String slotId) {
        SlotAdJsonProcessor.AdProcessingResult result = SlotAdJsonProcessor.processAd(adJson, mAdLoading, mSlotAdContainer);
        if (result.state != null) {
            mSlotAdFiles.saveState(result.state);
        }
        if (result.ad != null) {
            return createSlotAdFlight(result.ad, slotId);
        }
        return null;
    }

    private void addPersistentListener(File slotAdContainer, AdManagerListening adLoadingListening) {
        adLoadingListening.addPersistentListener(new AdManager.PersistentListener() {
            @Override
            public void onLoaded(String s, File preLoadContainer) {
                // Events carry their container, and only this manager's container is handled.
                if (slotAdContainer.equals(preLoadContainer)) {
                    // A successful load enables the ad in the current selector; a failure only
                    // clears the pending entry.
                    mSlotAdSelector.enableAd(s);
                    updateDownloadingSlotAds(s);
                }
            }

            @Override
            public void onLoadFailed(String s, File preloadContainer) {
                if (slotAdContainer.equals(preloadContainer)) {
                    updateDownloadingSlotAds(s);
                }
            }
        });
    }

    /**
     * If the saved selector fails to parse, the PreInitSlotAdSelector stays in place, saved state
     * is still applied to it and a refresh follows.
     */
    private void loadAdSelector() {
        mSlotAdFiles.loadAdSelector((json, etag) -> {
            if (json != null) {
                try {
                    mSlotAdSelector = new SlotAdSelector(json, mGlobalParameters);
                } catch (Exception e) {
                    Log.error(e);
                }
                loadState(this::refresh);
                mAdSelectorDownloader.setEtag(etag);
            } else {
                refresh();
            }
        });
    }

    /**
     * The saved state is applied before the ad list is read, and the completion handler runs last,
     * after any downloads were requested.
     */
    private void loadState(Runnable completionHandler) {
        mSlotAdFiles.loadState((state) -> {
            if (state != null) {
                mSlotAdSelector.setState(state);
            }

            String adList = mSlotAdSelector.getAdList();
            if (adList != null) {
                processAdList(adList);
            }

            if (completionHandler != null) {
                completionHandler.run();
            }
        });
    }

    /**
     * onAdSelectorInjected fires even if processing stopped partway, because SlotAdJsonProcessor
     * logs its exceptions instead of throwing.
     */
    private void processAdList(String adList) {
        SlotAdJsonProcessor.processAdList(adList, mAdManagerInternal, mAdLoading, mSlotAdContainer, new SlotAdJsonProcessor.ProcessAdListCallback() {
            @Override
            public void onDownloadAd(String id) {
                mDownloadingSlotAds.add(id);
                mIsDownloadingAds = true;
            }

            @Override
            public void onEnableAd(String id) {
                mSlotAdSelector.enableAd(id);
            }
        });
        mListener.onAdSelectorInjected();
    }

    /**
     * A null state from the selector is not written, leaving the previously saved state in place.
     */
    private void saveState() {
        String state = mSlotAdSelector.getState();
        if (state != null) {
            mSlotAdFiles.saveState(state);
        }
    }

    /**
     * Closing the flight reports the ad as not displayed for the same slot.
     */
    private SlotAdFlight createSlotAdFlight(Ad ad, String slotId) {
        SlotAdFlight result = null;
        if ((ad != null) && (slotId != null)) {
            Runnable adClosedHandler = () -> onAdDidNotDisplay(ad, slotId);
            result = new SlotAdFlight(ad, slotId, adClosedHandler);
        }
        return result;
    }

    private static void postAdToListener(SlotAdFlight slotAdFlight, String uniqueIdentifier, Listener listener) {
        listener.onAdAvailable(slotAdFlight, uniqueIdentifier);
    }
}
