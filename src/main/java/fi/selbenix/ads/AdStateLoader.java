package fi.selbenix.ads;

import fi.selbenix.common.Log;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Rebuilds the ad index from the state that AdDiskMapper saved. Every recorded ad was complete on
 * disk when it was recorded, so it comes back in the EXISTS state. Loading runs on its own thread,
 * and the handler is called on that thread, so a caller blocked waiting for it cannot stall it.
 */
class AdStateLoader {
    private final AdManager mAdManager;
    private final AdDiskMapper mAdDiskMapper;

    public interface LoadCompletionHandler {
        void loadingCompleted(Map<String, Map<String, Ad>> ads);
    }

    public AdStateLoader(AdManager adManager, AdDiskMapper adDiskMapper) {
        mAdManager = adManager;
        mAdDiskMapper = adDiskMapper;
    }

    public void loadState(final File baseDirectory, final LoadCompletionHandler completionHandler) {
        // A new thread for each call. The handler runs on that thread, not the caller's, so it
        // must pass results on itself.
        new Thread(() -> completionHandler.loadingCompleted(loadAds(baseDirectory)), "fi.selbenix.ads.adstateloader").start();
    }

    private Map<String, Map<String, Ad>> loadAds(File baseDirectory) {
        Map<String, Map<String, Ad>> containers = new HashMap<>();
        Map<String, Properties> savedContainers = mAdDiskMapper.loadContainers(baseDirectory);
        // Keys are the saved container paths; each one becomes a File again for the ads inside it.
        for (String containerPath : savedContainers.keySet()) {
            Properties savedAds = savedContainers.get(containerPath);
            File containerDir = new File(containerPath);
            Map<String, Ad> ads = new HashMap<>();
            for (String identifier : savedAds.stringPropertyNames()) {
                try {
                    Ad ad = new Ad(identifier, new URL(savedAds.getProperty(identifier)), containerDir, mAdManager);
                    ad.setState(Ad.State.EXISTS);
                    ads.put(identifier, ad);
                } catch (MalformedURLException | IllegalArgumentException e) {
                    Log.warn("Skipping saved ad '" + identifier + "': " + e);
                }
            }
            // A container is kept even when all its ads were skipped, as an empty map.
            containers.put(containerPath, ads);
        }
        Log.debug("Loaded " + containers.size() + " ad containers.");
        return containers;
    }
}
