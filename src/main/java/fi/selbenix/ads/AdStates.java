package fi.selbenix.ads;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * In-memory index of ads: container path, then identifier, then ad. All access is on the main
 * thread. Containers are keyed by File.getPath(), so two File objects that name the same directory
 * with different path strings count as different containers.
 */
class AdStates {
    private final AdDiskMapper mAdDiskMapper;
    /**
     * Replaced as a whole when startManager finishes loading. Until then it is empty.
     */
    private Map<String, Map<String, Ad>> mContainers;

    public interface StartCompletionHandler {
        void loadingCompleted();
    }

    public AdStates() {
        mAdDiskMapper = new AdDiskMapper();
        mContainers = new HashMap<String, Map<String, Ad>>();
    }

    public void add(Ad ad) {
        Assertions.assertMainThread();
        // An ad with the same identifier in the same container replaces the earlier entry.
        final Map<String, Ad> ads = mContainers.get(ad.getContainerDir().getPath());
        if (ads != null) {
            ads.put(ad.getIdentifier(), ad);
        } else {
            Map<String, Ad> adsMap = new HashMap<String, Ad>();
            adsMap.put(ad.getIdentifier(), ad);
            mContainers.put(ad.getContainerDir().getPath(), adsMap);
        }
    }

    public Ad getAd(String identifier, File containerDir) {
        Assertions.assertMainThread();
        final Map<String, Ad> ads = mContainers.get(containerDir.getPath());
        if (ads != null) {
            final Ad ad = ads.get(identifier);
            if (ad != null) {
                return ad;
            }
        }
        // Returns null both when the container is unknown and when the identifier is missing from
        // it.
        Log.debug("Ad not found with id '" + identifier + "' in container: " + containerDir.getPath());
        return null;
    }

    /**
     * Returns a new list, empty for an unknown container. Changing it does not touch the index.
     */
    public List<String> getAdIdentifiers(File containerDir) {
        Assertions.assertMainThread();
        List<String> identifiers = new ArrayList<>();
        final Map<String, Ad> ads = mContainers.get(containerDir.getPath());
        if (ads != null) {
            for (String identifier : ads.keySet()) {
                identifiers.add(identifier);
            }
        }
        return identifiers;
    }

    /*
        Get the ad, which (a) has the same URL as specified, and (b) is either complete on disk, or
        will be in a moment, and (c) does not match BOTH the specified identifer and container. It
        may match on either one, but an ad that matches on both is skipped. Returns null if none.
     */
    public Ad getExistingAdWithUrlIgnoringDetails(URL url, String identifier, File container) {
        Assertions.assertMainThread();
        // Go through all ads and return the first one where (1) URL matches, (2) ad is on
        // disk or will be soon, (3) at least either identifier or container dir do not match.
        final Map<String, Map<String, Ad>> tempAds = new HashMap<>(mContainers);
        for (String containerPath : tempAds.keySet()) {
            final Map<String, Ad> ads = tempAds.get(containerPath);
            for (String identifierKey : ads.keySet()) {
                final Ad ad = ads.get(identifierKey);
                if (ad.getRemoteURL().equals(url) && ad.isOrWillBeAvailableOnDisk()) {
                    // Is it a match on both identifier and container?
                    if (ad.getIdentifier().equals(identifier) && ad.getContainerDir().equals(container)) {
                        // Both match, skip it and continue testing.
                    } else {
                        // Ok the URL matches, and at least one of identifier and container is
                        // different, and we are good to return this ad as a source for a copy!
                        return ad;
                    }
                }
            }
        }
        // Nothing found.
        return null;
    }

    public Ad.State getState(String identifier, File containerDir) {
        Assertions.assertMainThread();
        final Map<String, Ad> ads = mContainers.get(containerDir.getPath());
        if (ads != null) {
            final Ad ad = ads.get(identifier);
            if (ad != null) {
                return ad.getState();
            }
        }
        Log.debug("Ad not found with id '" + identifier + "' in container: " + containerDir.getPath());
        return null;
    }

    /**
     * The ad stays in the map marked DELETED instead of being removed. getAd therefore still
     * returns it, and adHasBeenDeleted relies on that state.
     */
    public void removeAd(String identifier, File containerDir) {
        Assertions.assertMainThread();
        final Ad ad = getAd(identifier, containerDir);
        if (ad != null) {
            ad.setState(Ad.State.DELETED);
        }
        mAdDiskMapper.remove(identifier, containerDir);
    }

    public void removeContainer(File containerDir) {
        Assertions.assertMainThread();
        mContainers.remove(containerDir.getPath());
        mAdDiskMapper.remove(containerDir);
    }

    /**
     * Unknown ads are silently ignored. Only the EXISTS state registers the ad with the disk
     * mapper.
     */
    public void setState(Ad.State state, String identifier, File containerDir) {
        Assertions.assertMainThread();
        final Map<String, Ad> ads = mContainers.get(containerDir.getPath());
        if (ads != null) {
            final Ad ad = ads.get(identifier);
            if (ad != null) {
                ad.setState(state);
                if (state == Ad.State.EXISTS) {
                    mAdDiskMapper.add(ad);
                }
            }
        }
    }

    /**
     * Loads state asynchronously from the base directory. The handler is called only after the
     * index has been replaced.
     */
    public void startManager(final File baseDirectory, final AdManager adManager, final StartCompletionHandler startCompletionHandler) {
        AdStateLoader stateLoader = new AdStateLoader(adManager, mAdDiskMapper);
        stateLoader.loadState(baseDirectory, new AdStateLoader.LoadCompletionHandler() {
            @Override
            public void loadingCompleted(Map<String, Map<String, Ad>> ads) {
                mContainers = ads;
                startCompletionHandler.loadingCompleted();
            }
        });
    }

    public void verifyAllAds() {
        Assertions.assertMainThread();
        final ArrayList<File> containersToDelete = new ArrayList<File>();
        final ArrayList<Ad> adsToDelete = new ArrayList<Ad>();
        // Collects first and deletes afterwards, because removeContainer changes mContainers and
        // would break this iteration.
        for (String containerPath : mContainers.keySet()) {
            File container = new File(containerPath);
            if (!container.exists()) {
                Log.debug("Marking container for deletion: " + containerPath);
                containersToDelete.add(container);
                continue;
            }
            final Map<String, Ad> ads = mContainers.get(containerPath);
            for (String adId : ads.keySet()) {
                final Ad ad = ads.get(adId);
                // Only ads marked EXISTS are checked. Each one needs both its directory and its
                // local index file on disk.
                if (ad.getState() == Ad.State.EXISTS) {
                    if (ad.getDir().exists() && ad.getLocalIndex().exists()) {
                        continue;
                    }
                    Log.debug("Marking ad for deletion: " + ad);
                    adsToDelete.add(ad);
                }
            }
        }
        if (containersToDelete.size() > 0) {
            Log.debug("Deleting containers.");
            for (File containerToDelete : containersToDelete) {
                removeContainer(containerToDelete);
            }
        }
        if (adsToDelete.size() > 0) {
            Log.debug("Deleting ads.");
            for (Ad adToDelete : adsToDelete) {
                removeAd(adToDelete.getIdentifier(), adToDelete.getContainerDir());
            }
        }
    }
}
