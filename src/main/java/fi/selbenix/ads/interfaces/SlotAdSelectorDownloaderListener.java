/*
 * Declares the callback that receives downloaded ad selector JSON with its etag.
 */
package fi.selbenix.ads.interfaces;

/**
 * Interface class for SlotAdSelectorDownloaderListener.
 */
public interface SlotAdSelectorDownloaderListener {

    public void onAdSelectorDownloaded(String jsonString, String etag);
}
