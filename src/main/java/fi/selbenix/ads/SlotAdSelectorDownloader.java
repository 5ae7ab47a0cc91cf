/*
 * Fetches ad selector JSON through a download queue, using etags for conditional requests, and
 * passes successful bodies to a listener. download queues the single reusable URLDownload unless
 * one is already in flight; onCompletion clears that flag and, for a 200 or 206 response with a
 * body, notifies the listener and stores the new etag for the next request. Any other status, such
 * as a not-modified reply, produces no callback.
 */
package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.ISlotAdSelectorDownloader;
import fi.selbenix.ads.interfaces.SlotAdSelectorDownloaderListener;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;

class SlotAdSelectorDownloader extends URLDownload.Listener implements ISlotAdSelectorDownloader {
    private boolean mIsDownloading = false;
    private String mEtag;
    private SlotAdSelectorDownloaderListener mListener;

    private final IUrlDownloadQueue mDownloadQueue;
    private final URLDownload mAdSelectorDownload;

    public SlotAdSelectorDownloader(IUrlDownloadQueue downloadQueue, URLDownload adSelectorDownload) {
        mDownloadQueue = downloadQueue;
        mAdSelectorDownload = adSelectorDownload;
        adSelectorDownload.setCanTryResume(false);

        adSelectorDownload.setListener(this);
        adSelectorDownload.setRequestHeader("Richie-SDK-Version", "202208005");
    }

    @Override
    public void download() {
        // Prevents queuing the same download twice; the flag is cleared only in onCompletion.
        if (mIsDownloading) {
            return;
        }

        // Without a stored etag the request is unconditional.
        if (mEtag != null) {
            mAdSelectorDownload.setRequestHeader("If-None-Match", mEtag);
        }
        mDownloadQueue.queueDownload(mAdSelectorDownload);
        mIsDownloading = true;
    }

    @Override
    public void onCompletion(URLDownload urlDownload, boolean success, Exception exception) {

        // setListener must be called before any download completes.
        if (mListener == null) {
            throw new IllegalStateException("Listener has not been set");
        }

        boolean isHttp200 = (urlDownload.getHttpStatusCode() == 200);
        boolean isHttp206 = (urlDownload.getHttpStatusCode() == 206);

        mIsDownloading = false;

        if (success && (isHttp200 || isHttp206)) {
            String json = urlDownload.getResponseAsUTF8String();
            if (json != null) {
                String etag = urlDownload.getEtag();
                mListener.onAdSelectorDownloaded(json, etag);
                // The etag is stored only after the listener returns and only when a body was
                // read; a null etag clears the stored one, so the next request is unconditional.
                setEtag(etag);
            }
        }
    }

    @Override
    public void setEtag(String etag) {
        mEtag = etag;
    }

    @Override
    public void setListener(SlotAdSelectorDownloaderListener listener) {
        mListener = listener;
    }
}
