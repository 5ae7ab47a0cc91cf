/*
 * Buffers analytics events in an AnalyticsEventStore and uploads them in batches to a proxy URL.
 * start builds the store on the background executor and publishes it through the main executor;
 * until then, events and token requests wait in pending lists and are replayed once it exists. A
 * repeating Handler timer asks the store for a batch, gzips it into a JSON POST, and onEventsSent
 * uses the HTTP status to delete the sent events, wipe the store and refetch the token, or keep
 * the batch for the next round. pause stops the timer, lets plugins consolidate into the store and
 * flushes once; resume restarts the timer.
 */
package fi.selbenix.ads;

import android.content.Context;
import android.os.Handler;

import fi.selbenix.ads.interfaces.EventStorePlugin;
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.common.utils.RichieErrorReporting;

import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONObject;

class AnalyticsUploader implements IAnalyticsLogger {

    // Setup
    private final String mApplicationIdentifier;
    private final String mAnalyticsProxyURL;
    private final Executor mMainExecutor;
    private final Executor mBackgroundExecutor;

    // Database
    private AnalyticsEventStore mEventStore;

    private final IAnalyticsUserTokenDownloader mUserTokenDownloader;
    private final IUrlDownloadQueue mUrlDownloadQueue;
    private final EventStorePlugin[] mEventStorePlugins;

    /**
     * Null until an event arrives before the store exists; addPendingEvents sets it back to null
     * after replaying it.
     */
    private List<Event> mPendingEvents;
    /**
     * Same lifecycle as mPendingEvents, but for token requests; replayed by
     * updatePendingTokenListeners.
     */
    private List<IAnalyticsUserTokenDownloader.TokenListener> mPendingTokenListeners;

    // Upload timer
    static private final long UPLOAD_TIMER_INTERVAL = 1000L * 60;  // in milliseconds
    /**
     * Non-null only while the timer is armed; startHandler treats it as the already-running flag
     * and pause clears it.
     */
    private Handler mUploadHandler;

    public AnalyticsUploader(
            final String applicationIdentifier,
            final IAnalyticsUserTokenDownloader userTokenDownloader,
            final Executor mainExecutor,
            final Executor backgroundExecutor,
            final String analyticsProxyURL,
            final IUrlDownloadQueue urlDownloadQueue,
            final EventStorePlugin[] eventStorePlugins
    ) {
        mApplicationIdentifier = applicationIdentifier;
        mUserTokenDownloader = userTokenDownloader;
        mBackgroundExecutor = backgroundExecutor;
        mMainExecutor = mainExecutor;
        mAnalyticsProxyURL = analyticsProxyURL;
        mUrlDownloadQueue = urlDownloadQueue;
        mEventStorePlugins = eventStorePlugins;
    }

    // Private methods

    private void addPendingEvents() {

        // Add pending events
        if (mPendingEvents != null && mPendingEvents.size() > 0) {
            for (final Event e : mPendingEvents) {
                addAnalyticsEvent(e);
            }
        }

        mPendingEvents = null;
    }

    /**
     * Throws when called before start has published the store. The batch arrives asynchronously,
     * and an upload starts only when it has events and a real highestEventNumber; with no token
     * the store reports NO_EVENTS, so nothing is sent.
     */
    private void flushEventQueue() {
        if (mEventStore == null) {
            throw new IllegalStateException("Event store does not exist");
        }

        mEventStore.getEvents(
                new AnalyticsEventStore.EventsResultListener() {
                    @Override
                    public void onResult(final AnalyticsEventStore.EventsResult result) {

                        // If nothing to send, log the action.
                        if (result.highestEventNumber == AnalyticsEventStore.NO_EVENTS || result.events == null) {
                            Log.verbose("No events to send.");
                            return;
                        }

                        // Send queued events
                        sendEvents(result.events, result.highestEventNumber);
                    }
                }
        );
    }

    private void onEventsSent(
            final int statusCode,
            final long highestEventNumber,
            final Exception exception
    ) {
        if (mEventStore == null) {
            throw new IllegalStateException("Event store does not exist.");
        }

        // Integer division keeps the hundreds class of the status, e.g. 204/100 = 2 and 503/100 =
        // 5; a status of 0, or any other value with no branch of its own, falls to the last
        // branch.
        final int resultColumn = statusCode / 100;

        // Deleting up to highestEventNumber removes only the uploaded batch, since events stored
        // during the upload get higher ids and stay for the next flush.
        if (resultColumn == 2) {
            Log.debug("Events sent successfully.");
            // 200-299
            mEventStore.deleteEvents(highestEventNumber);

        } else if (statusCode == 401) {
            // Unauthorized. Remove the events and token, then create a new token.
            Log.warn("Unauthorized. Deleting all events and token.");
            if (exception != null) {
                RichieErrorReporting.INSTANCE.sendErrorReport(exception);
            } else {
                RichieErrorReporting.INSTANCE.sendErrorReport("Unauthorized token, status " + statusCode);
            }

            // Ensure the new token is fetched after the deletions take place.
            final AnalyticsEventStore.CompletionListener completionListener =
                    new AnalyticsEventStore.CompletionListener() {
                        @Override
                        public void onComplete() {
                            // Clearing done, fetch the new token.
                            mUserTokenDownloader.fetchUserToken();
                        }
                    };

            // The token download starts only from onComplete, so it follows the recreation of the
            // database and the clearing of the cached token.
            mEventStore.clearEventStore(completionListener);

            return;
        } else if (resultColumn == 4) {
            // 400-499.
            // The server didn't like the package, no changes can be made or resending the same package will not resolve the issue.
            // Remove the events and move on.
            Log.warn("Error sending data, status code: " + statusCode);
            if (exception != null) {
                RichieErrorReporting.INSTANCE.sendErrorReport(exception);
            } else {
                RichieErrorReporting.INSTANCE.sendErrorReport("Error sending events, status " + statusCode);
            }
            mEventStore.deleteEvents(highestEventNumber);
        } else {
            // Some unusual state, no idea if resending things later will resolve anything.
            Log.warn("Server error sending data, status code: " + statusCode);
            // Nothing is deleted here, so the same events are sent again on the next flush
            // together with newer ones.
            if (exception != null && statusCode > 0) {
                // Report the exception only when a status code was received.
                RichieErrorReporting.INSTANCE.sendErrorReport(exception);
            }
        }
    }

    private void sendEvents(final JSONObject events, final long highestEventNumber) {

        // On a bad URL the batch stays stored and the next timer tick tries again.
        URL url = URLDownload.getUrlFromString(mAnalyticsProxyURL);
        if (url == null) {
            Log.error("Invalid URL.");
            RichieErrorReporting.INSTANCE.sendErrorReport("No analytics proxy URL");
            return;
        }

        // Create an urlDownload, set POST and gzip.
        URLDownload urlDownload = mUrlDownloadQueue.getUrlDownloadFactory().downloadToMemory(url);
        urlDownload.setRequestMethod(URLDownload.RequestMethod.POST);
        urlDownload.setContentType("application/json");
        // The body is the JSON text encoded as UTF-8 and gzip-compressed, matching the
        // Content-Encoding header set below; if compression fails the events stay stored.
        byte[] gzippedBytes = Helpers.getGzippedBytes(events.toString().getBytes(Charset.forName("UTF-8")));
        if (gzippedBytes == null) {
            Log.error("Error gzipping events.");
            RichieErrorReporting.INSTANCE.sendErrorReport("Could not gzip events");
            return;
        }
        urlDownload.setBytesToUpload(gzippedBytes);
        urlDownload.setRequestHeader("Content-Encoding", "gzip");
        // 30 s read timeout.
        urlDownload.setReadTimeout(1000 * 30);

        // Track ending events.
        final URLDownload.Listener listener = new URLDownload.Listener() {
            @Override
            public void onCompletion(URLDownload completedDownload, boolean b, Exception e) {
                // The status code is read even when an exception is passed, and onEventsSent picks
                // its branch from that code.
                final int statusCode = completedDownload.getHttpStatusCode();
                onEventsSent(statusCode, highestEventNumber, e);
            }
        };
        urlDownload.setListener(listener);

        // Queue the request and wait for the Download handler to make the call.
        mUrlDownloadQueue.queueDownload(urlDownload);
    }

    private void startHandler() {

        if (mUploadHandler != null) {
            // Already running.
            return;
        }

        // Set the handler and a runnable to process the queue and reset the callback.
        mUploadHandler = AndroidVersionUtils.currentLooperHandler();
        // The runnable re-posts itself after each flush, so uploads repeat every
        // UPLOAD_TIMER_INTERVAL (60 000 ms) until pause removes the callbacks; the first flush
        // comes one interval after arming, not at once.
        final Runnable processQueue = new Runnable() {
            @Override
            public void run() {
                // Process queue
                flushEventQueue();

                // Re-arm the timer
                mUploadHandler.postDelayed(this, UPLOAD_TIMER_INTERVAL);
            }
        };

        mUploadHandler.postDelayed(processQueue, UPLOAD_TIMER_INTERVAL);
    }

    /**
     * Runs after mEventStore is set, so each replayed getUserToken call goes to the store instead
     * of being queued again.
     */
    private void updatePendingTokenListeners() {

        if (mPendingTokenListeners != null && mPendingTokenListeners.size() > 0) {
            for (final IAnalyticsUserTokenDownloader.TokenListener tokenListener : mPendingTokenListeners) {
                getUserToken(tokenListener);
            }
        }

        mPendingTokenListeners = null;
    }

    // Public methods

    @Override
    // Call from main thread.
    public void addAnalyticsEvent(final Event event) {

        // Events that arrive before start has published the store are kept in arrival order and
        // replayed by addPendingEvents.
        if (mEventStore == null) {
            if (mPendingEvents == null) {
                mPendingEvents = new ArrayList<>();
            }
            mPendingEvents.add(event);
            return;
        }

        mEventStore.addEventInBackground(event);
    }

    /**
     * With the store present the request is answered through it; otherwise it waits in
     * mPendingTokenListeners until start completes.
     */
    public void getUserToken(final IAnalyticsUserTokenDownloader.TokenListener tokenListener) {

        if (mEventStore != null) {
            mEventStore.getUserToken(tokenListener);
        } else {
            if (mPendingTokenListeners == null) {
                mPendingTokenListeners = new ArrayList<>();
            }
            mPendingTokenListeners.add(tokenListener);
        }
    }

    public void invalidate() {
        if (mEventStore != null) {
            flushEventQueue();
        }
        pause();
    }

    /**
     * The timer is removed before the final flush, so no timed flush follows until resume arms it
     * again.
     */
    public void pause() {
        // Stop timer
        if (mUploadHandler != null) {
            mUploadHandler.removeCallbacksAndMessages(null);
            mUploadHandler = null;
        }

        // Plugins receive the store before the flush is requested, so the data they hand over can
        // go into the same upload round.
        if (mEventStore != null) {
            // Dump any pending data to the event store.
            for (EventStorePlugin plugin : mEventStorePlugins) {
                plugin.onConsolidateEvents(mEventStore);
            }

            // Flush the current event queue. Try to upload requests.
            flushEventQueue();
        }
    }

    public AnalyticsEventStore getEventStore() {
        return mEventStore;
    }

    public void resume() {
        startHandler();
    }

    /**
     * The store's constructor asserts it is off the main thread and opens the database, so it is
     * built inside the background runnable; only the finished store is handed to the main
     * executor.
     */
    public void start(final Context context) {

        // Do all the database heavy work on the background thread.
        mBackgroundExecutor.execute(
                new Runnable() {
                    @Override
                    public void run() {

                        // Create the database, get the token from the internal database, etc, on background thread.
                        final AnalyticsEventStore eventStore = new AnalyticsEventStore(
                                context,
                                mMainExecutor,
                                mBackgroundExecutor,
                                mApplicationIdentifier,
                                mUserTokenDownloader
                        );

                        // Add pending data, if any.
                        mMainExecutor.execute(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // The store is assigned first so that the token and event
                                        // replays below reach it instead of being queued again,
                                        // and the timer and plugin notifications come after the
                                        // replay.
                                        mEventStore = eventStore;

                                        updatePendingTokenListeners();
                                        addPendingEvents();
                                        startHandler();

                                        // Notify plugins, loading was successful.
                                        for (EventStorePlugin plugin : mEventStorePlugins) {
                                            plugin.onAnalyticsLoggerInitCompleted(mEventStore);
                                        }
                                    }
                                }
                        );
                    }
                }
        );
    }
}
