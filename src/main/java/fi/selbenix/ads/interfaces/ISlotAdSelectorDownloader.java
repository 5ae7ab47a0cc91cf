/*
 * Declares a downloader that reports its results to a listener and accepts an etag.
 */
package fi.selbenix.ads.interfaces;

/**
 * Interface class for SlotAdSelectorDownloader.
 */
public interface ISlotAdSelectorDownloader {

    public void setListener(SlotAdSelectorDownloaderListener listener);
    public void download();
    public void setEtag(String etag);
}
