/*
 * Fetches a user token by sending a POST to a configured URL through a download queue, then passes
 * the string under the "token" key of the JSON response to an optional listener, or reports a
 * failure. fetchUserToken builds and queues the request. Its completion callback clears the
 * in-progress flag and hands any response body to tokenDownloaded for parsing. The listener is
 * read only when results arrive, so it can be set before or after fetching.
 */
package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;

import java.net.URL;

import org.json.JSONObject;

class AnalyticsUserTokenDownloader implements IAnalyticsUserTokenDownloader {

    private TokenListener mTokenListener;
    private final IUrlDownloadQueue mDownloadQueue;
    private final String mTokenUrl;
    /**
     * Set once a fetch gets past the guard and cleared in the completion callback, so at most one
     * request is in flight per instance.
     */
    private boolean mIsDownloading;

    public AnalyticsUserTokenDownloader(String tokenUrl, IUrlDownloadQueue downloadTask) {
        mDownloadQueue = downloadTask;
        mTokenUrl = tokenUrl;
    }

    /**
     * Malformed JSON or a missing "token" key throws, and the exception is logged and reported as
     * a failed download instead of propagating.
     */
    private void tokenDownloaded(String stringResponse) {

        try {
            JSONObject downloadResult = new JSONObject(stringResponse);
            String token = downloadResult.getString("token");

            Log.debug("Got user token.");
            if (mTokenListener != null) {
                mTokenListener.onReceivedToken(token);
            }
        } catch (Exception exception) {
            Log.warn(exception.toString());
            if (mTokenListener != null) {
                mTokenListener.onFailedTokenDownload();
            }
        }
    }

    @Override
    public void fetchUserToken() {
        // Calls made while a request is pending return at once without queuing a second request or
        // notifying the listener.
        if (mIsDownloading) return;
        mIsDownloading = true;

        URL url = URLDownload.getUrlFromString(mTokenUrl);
        if (url == null) {
            Log.error("Invalid URL.");
            return;
        }
        final URLDownload tokenRequest = mDownloadQueue.getUrlDownloadFactory().downloadToMemory(url);
        tokenRequest.setContentType("application/x-www-form-urlencoded");
        tokenRequest.setRequestMethod(URLDownload.RequestMethod.POST);

        tokenRequest.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(URLDownload download, boolean success, Exception exception) {
                // Cleared before any listener runs, so a listener can start a new fetch from
                // inside its callback.
                mIsDownloading = false;
                // The presence of a response body decides the path, not the success flag: any
                // non-null body goes through JSON parsing, and only a missing body is reported
                // directly as a failure.
                if (tokenRequest.getResponseAsUTF8String() != null) {
                    tokenDownloaded(tokenRequest.getResponseAsUTF8String());
                } else {
                    if (mTokenListener != null) {
                        mTokenListener.onFailedTokenDownload();
                    }
                }
            }
        });

        mDownloadQueue.queueDownload(tokenRequest);
    }

    @Override
    public void setTokenListener(TokenListener tokenListener) {
        mTokenListener = tokenListener;
    }
}
