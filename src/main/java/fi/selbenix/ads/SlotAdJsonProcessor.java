/*
 * Turns ad selector JSON into ad lookups and loading actions for one slot-ad container. processAd
 * reads a single ad descriptor's state and id and looks the ad up. processAdList walks the whole
 * list, reusing, replacing or downloading each ad and reporting each choice through a callback,
 * then deletes container ads the list no longer names. Parsing failures are logged, not thrown, so
 * callers get partial results instead of exceptions.
 */
package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.AdLoading;
import fi.selbenix.common.Log;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class SlotAdJsonProcessor {
    /**
     * Returns whatever was parsed before a failure: if "id" is missing, currentState is still set
     * and ad is null; if the JSON itself is malformed, both are null.
     */
    public static AdProcessingResult processAd(String adJson, AdLoading adLoading, File slotAdContainer) {
        Ad ad = null;
        String currentState = null;
        try {
            JSONObject jsonObject = new JSONObject(adJson);
            currentState = jsonObject.getString("currentState");
            String id = jsonObject.getString("id");
            // A literal "null" id string is treated as no ad, so the lookup is skipped.
            ad = ((id != null) && (!"null".equals(id))) ? adLoading.getAd(id, slotAdContainer) : null;
        } catch (Exception e) {
            Log.warn(e);
        }
        return new AdProcessingResult(currentState, ad);
    }

    public static void processAdList(String adList, AdManagerInternal adManagerInternal, AdLoading adLoading, File slotAdContainer, ProcessAdListCallback callback) {
        // An exception from any entry ends the loop and also skips deleteRemovedAds, so later
        // entries are not processed and stale ads are not removed in that pass.
        try {
            ArrayList<String> processedAds = new ArrayList<>();

            JSONArray json = new JSONArray(adList);
            for (int i = 0; i < json.length(); i++) {
                JSONObject adDescriptor = json.getJSONObject(i);
                String adId = adDescriptor.getString("id");

                URL remoteUrl = new URL(adDescriptor.getString("url"));
                // A missing or non-numeric byteSize only logs and leaves the size at 0; the ad is
                // still loaded.
                long fileSize = 0;
                try {
                    fileSize = adDescriptor.getLong("byteSize");
                } catch (Exception e) {
                    Log.debug("File size missing for ad: " + adId);
                }

                if (adLoading.hasLoadedAd(adId, slotAdContainer)) {
                    Ad ad = adLoading.getAd(adId, slotAdContainer);
                    // An already loaded ad is kept only when its stored remote URL equals the
                    // listed one; otherwise, including when getAd returns null, the old copy is
                    // deleted and downloaded again.
                    if (remoteUrl.equals(ad != null ? ad.getRemoteURL() : null)) {
                        callback.onEnableAd(adId);
                    } else {
                        adLoading.deleteAd(adId, slotAdContainer);
                        adLoading.loadAd(adId, remoteUrl, fileSize, slotAdContainer);
                        callback.onDownloadAd(adId);
                    }
                } else {
                    adLoading.loadAd(adId, remoteUrl, fileSize, slotAdContainer);
                    callback.onDownloadAd(adId);
                }

                // Every listed id is recorded, whether enabled or downloaded, so deleteRemovedAds
                // keeps it.
                processedAds.add(adId);
            }

            deleteRemovedAds(adManagerInternal, adLoading, slotAdContainer, processedAds);
        } catch (Exception e) {
            Log.error(e);
        }
    }

    /**
     * Deletes ads held in the container but absent from the processed list; for example, container
     * ids {a, b, c} with list [a, c] deletes only b.
     */
    private static void deleteRemovedAds(AdManagerInternal adManagerInternal, AdLoading adLoading, File slotAdContainer, List<String> processedAds) {
        for (String preLoadedAdId : adManagerInternal.getAdIdentifiers(slotAdContainer)) {
            if (!processedAds.contains(preLoadedAdId)) {
                adLoading.deleteAd(preLoadedAdId, slotAdContainer);
            }
        }
    }

    /**
     * Pairs the parsed state with the found ad; state may be non-null while ad is null.
     */
    public static class AdProcessingResult {
        public final String state;
        public final Ad ad;
        public AdProcessingResult(String state, Ad ad) {
            this.state = state;
            this.ad = ad;
        }
    }

    public interface ProcessAdListCallback {
        void onDownloadAd(String id);
        void onEnableAd(String id);
    }
}
