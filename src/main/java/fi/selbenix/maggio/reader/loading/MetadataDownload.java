/*
 * Downloads an issue's metadata into memory, turns it into an Issue and delivers it to a Listener.
 * startDownload builds the URLDownload and queues it; when it completes with a good status, the
 * listener may supply a DataProcessor, and the bytes are processed, length-checked and parsed as
 * issue XML on the background executor. The outcome is posted back to the main looper. A listener
 * must be set before startDownload, and cancel is permanent because mCancelled is never cleared,
 * so one instance serves one download.
 */
package fi.selbenix.maggio.reader.loading;

import android.os.Handler;
import android.os.Looper;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.IssueXMLParser;
import fi.selbenix.maggio.reader.model.XMLParsingException;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.Executor;

public class MetadataDownload {
    /**
     * metadataDownloadDataProcessor may return null, in which case the downloaded bytes are parsed
     * as they are.
     */
    public interface Listener {
        void metadataDownloadDidStart(MetadataDownload metadataDownload);
        void metadataDownloadProgressed(MetadataDownload metadataDownload, long current, long total);
        DataProcessor metadataDownloadDataProcessor(MetadataDownload metadataDownload);
        void metadataDownloadDidSucceed(MetadataDownload metadataDownload, byte[] data, Issue issue);
        void metadataDownloadDidFailWithError(MetadataDownload metadataDownload, Exception e);
    }

    private URLDownload mURLDownload;
    private long mRequiredContentLength;

    private Executor mBackgroundExecutor;

    /**
     * Checked by every callback and again on the main thread before delivery, so a cancel at any
     * stage suppresses all later listener calls.
     */
    private boolean mCancelled;

    private Listener mListener;

    private IUrlDownloadQueue mURLDownloadQueue;


    public MetadataDownload(IUrlDownloadQueue urlDownloadQueue, Executor backgroundExecutor) {
        mURLDownloadQueue = urlDownloadQueue;
        mBackgroundExecutor = backgroundExecutor;
    }

    public void cancel() {
        if (mCancelled) {
            return;
        }

        mCancelled = true;

        if (mURLDownload != null) {
            mURLDownload.cancel();
            mURLDownload = null;
        }
    }

    /**
     * Asserts the instance is not cancelled and has a listener; contentLength of zero or less
     * turns off the length check.
     */
    public void startDownload(URL url, long contentLength, String username, String password) {
        Assertions.assertTrue(!mCancelled);
        Assertions.assertTrue(mListener != null);

        mRequiredContentLength = contentLength;

        mURLDownload = mURLDownloadQueue.getUrlDownloadFactory().downloadToMemory(url);

        if (username != null && password != null) {
            mURLDownload.setBasicAuthentication(username, password);
        }

        mURLDownload.setListener(new URLDownload.Listener() {
            @Override
            public void onStart(URLDownload urlDownload) {
                if (mCancelled) {
                    return;
                }

                if (mListener == null) {
                    return;
                }

                mListener.metadataDownloadDidStart(MetadataDownload.this);
            }

            @Override
            public void onDownloadProgress(URLDownload urlDownload) {
                if (mCancelled) {
                    return;
                }

                if (mListener == null) {
                    return;
                }

                mListener.metadataDownloadProgressed(MetadataDownload.this,
                        urlDownload.getReceivedTotalLength(), urlDownload.getExpectedTotalContentLength());
            }

            @Override
            public void onCompletion(URLDownload urlDownload, boolean success, Exception e) {
                if (mCancelled) {
                    return;
                }

                if (mListener == null) {
                    return;
                }

                if (!success) {
                    mListener.metadataDownloadDidFailWithError(MetadataDownload.this,
                            new Exception("Download was not successful."));
                    return;
                }

                // Only 200 and 206 count as success; any other code is logged and reported as an
                // error.
                final int code = mURLDownload.getHttpStatusCode();
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                    String errorMessage;
                    errorMessage = String.format(Locale.US, "Download from URL '%s' failed HTTP status code %d.", mURLDownload.getURL(), code);
                    Log.error(errorMessage);
                    mListener.metadataDownloadDidFailWithError(MetadataDownload.this, new Exception(errorMessage));
                    return;
                }

                final byte[] downloadedBytes = urlDownload.getDownloadedBytes();
                // The processor is requested in the completion callback before the background
                // handoff, so the listener is asked on the callback's thread.
                final DataProcessor dataProcessor = mListener.metadataDownloadDataProcessor(MetadataDownload.this);

                // Send XML parsing to background executor.
                mBackgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        Exception processingException = null;
                        Issue issue = null;

                        byte[] actualBytes;
                        if (dataProcessor != null) {
                            actualBytes = dataProcessor.processOnlyChunk(downloadedBytes);
                        } else {
                            actualBytes = downloadedBytes;
                        }


                        // The check uses the processed bytes and only fails when they are shorter;
                        // for example, required 2048 with 2000 bytes fails, while 2064 bytes
                        // passes.
                        if (mRequiredContentLength > 0 && actualBytes.length < mRequiredContentLength) {
                            processingException = new Exception("Metadata content length mismatch: expected "
                                    + mRequiredContentLength + ", got " + actualBytes.length);
                        } else {
                            IssueXMLParser parser = new IssueXMLParser();

                            try {
                                issue = parser.parse(new ByteArrayInputStream(actualBytes));
                            } catch (XMLParsingException e) {
                                Log.error("error parsing xml", e);
                                processingException = new Exception("XML parsing error", e);
                            }
                        }

                        // Return execution to main thread.
                        final Issue finalIssue = issue;
                        final Exception finalException = processingException;
                        final byte[] finalBytes = actualBytes;
                        // The result is posted to the main thread, where cancellation and a cleared
                        // listener are checked before the outcome is delivered.
                        Handler durableHandler = new Handler(Looper.getMainLooper());
                        durableHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A cancel or cleared listener during background parsing drops the
                                // result here, after the parsing work is done.
                                if (mCancelled || mListener == null) {
                                    return;
                                }

                                if (finalIssue != null && finalException == null) {
                                    mListener.metadataDownloadDidSucceed(MetadataDownload.this,
                                            finalBytes, finalIssue);
                                } else {
                                    mListener.metadataDownloadDidFailWithError(MetadataDownload.this,
                                            finalException);
                                }
                            }
                        });
                    }
                });
            }
        });

        // Nothing starts until the shared queue runs this download.
        mURLDownloadQueue.queueDownload(mURLDownload);
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }
}
