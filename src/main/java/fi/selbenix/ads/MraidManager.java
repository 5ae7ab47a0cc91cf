/*
 * Keeps a locally cached MRAID script current by fetching it from the backend. The constructor
 * builds one reusable in-memory download and at once runs the same check as refresh: on the
 * executor it prunes old cached files and reads the cached file's modification time, then sends
 * that time as If-Modified-Since and queues the download. A completed download with status 200 or
 * 206 and non-empty text is written back through MraidFiles on the executor, so a 304 reply leaves
 * the cache as it is.
 */
package fi.selbenix.ads;

import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.common.utils.LegacyAsyncTask;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executor;

class MraidManager {
    public MraidManager(String backendUrl,
                        String sdkVersion,
                        File baseDirectory,
                        Executor executor,
                        IUrlDownloadQueue downloadQueue,
                        MraidFiles mraidFiles) {
        mExecutor = executor;
        mDownloadQueue = downloadQueue;
        // No separator is added between the parts, so backendUrl has to supply the trailing slash;
        // an unparseable result leaves mMraidDownload null, and every later check then skips
        // downloading.
        mMraidDownload = configureMraidDownload(backendUrl + "android/mraid/" + sdkVersion + ".mraid.js");
        mMraidFiles = mraidFiles;

        // HTTP dates are expressed in UTC; the formatter field is initialised before this body
        // runs, and Locale.US keeps the day and month names in English.
        mHttpDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Runs last so that mMraidFiles and mMraidDownload are already assigned when the
        // background check uses them.
        checkLocalMraidAndStartDownload();
    }

    public void refresh() {
        checkLocalMraidAndStartDownload();
    }

    private URLDownload configureMraidDownload(String mraidUrl) {
        URL url = URLDownload.getUrlFromString(mraidUrl);
        if (url == null) {
            Log.error("Invalid URL.");
            return null;
        }

        URLDownload download = mDownloadQueue.getUrlDownloadFactory().downloadToMemory(url);
        download.setCanTryResume(false);
        download.setListener(new URLDownload.Listener() { @Override public void onCompletion(URLDownload download1, boolean wasSuccessfull, Exception completionError) {
            // Only full (200) or partial-content (206) replies are saved; a 304 Not Modified
            // answer to the conditional request, or any failure, is dropped without a log.
            if (wasSuccessfull && (download1.getHttpStatusCode() == 200 || download1.getHttpStatusCode() == 206)) {
                String mraidValue = download1.getResponseAsUTF8String();
                mraidDownloaded(mraidValue);
            }
        }});

        return download;
    }

    private void mraidDownloaded(String mraidValue) {
        Log.debug("");

        if (mraidValue == null || mraidValue.length() == 0) {
            Log.error("Invalid MRAID value.");
            return;
        }

        // Saving is handed to the executor instead of running inside the download callback.
        LegacyAsyncTask.voidAsyncTask(() -> {
            mMraidFiles.saveMraid(mraidValue);
            return null;
        }, mExecutor);
    }

    private void checkLocalMraidAndStartDownload() {
        LegacyAsyncTask.asyncTask(() -> {
            // Remove old cached MRAID files if any
            mMraidFiles.removeOldMraidFiles();

            // Cached MRAID file exists?
            File mraidFile = mMraidFiles.getMraidFile();
            if (mraidFile.exists()) {
                return new Date(mraidFile.lastModified());
            } else {
                Log.warn("MRAID file not found from " + mraidFile.getPath());
                return null;
            }
        }, (lastModifiedMraid) -> {
            Log.debug("Starting MRAID download...");

            if (mMraidDownload == null) {
                return null;
            }

            // With no cached file the header left by an earlier refresh is removed (a null value
            // clears it), so the request is unconditional and the script is fetched in full.
            String lastModifiedDateTime = lastModifiedMraid != null ? mHttpDateFormat.format(lastModifiedMraid) : null;
            mMraidDownload.setRequestHeader("If-Modified-Since", lastModifiedDateTime);

            mDownloadQueue.queueDownload(mMraidDownload);
            return null;
        }, mExecutor);
    }

    private final Executor mExecutor;
    private final URLDownload mMraidDownload;
    private final IUrlDownloadQueue mDownloadQueue;
    private final MraidFiles mMraidFiles;

    private final SimpleDateFormat mHttpDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
}
