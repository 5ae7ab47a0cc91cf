/*
 * Each lookup, load and delete names an ad by identifier and container directory together;
 * deleteContainer works on a whole directory, and loadAd also takes the remote URL and a size.
 */
package fi.selbenix.ads.interfaces;

import fi.selbenix.ads.Ad;

import java.io.File;
import java.net.URL;

/**
 * Loading, looking up and deleting ad packages in container directories.
 */
public interface AdLoading {
    Ad getAd(String identifier, File containerDir);

    boolean hasLoadedAd(String identifier, File containerDir);

    boolean isLoadingAd(String identifier, File containerDir);

    void loadAd(String identifier, URL remoteUrl, long adSize, File containerDir);

    void deleteAd(String identifier, File containerDir);

    void deleteContainer(File containerDir);
}
