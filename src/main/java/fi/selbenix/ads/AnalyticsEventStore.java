package fi.selbenix.ads;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import fi.selbenix.ads.interfaces.EventStore;
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.utils.RichieErrorReporting;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persists analytics events in SQLite and owns the user token that every uploaded event carries.
 * Database work must run on the background executor and listener callbacks on the main executor.
 * The token field is read and written only from background tasks.
 */
class AnalyticsEventStore implements EventStore, IAnalyticsUserTokenDownloader.TokenListener {

    /**
     * At most this many rows go into one upload batch, so a large backlog drains over several
     * timer ticks.
     */
    private static final int EVENT_LIMIT = 500;
    private static final String EVENT_NUMBER_KEY = "eventNumber";

    /**
     * Marks a result with nothing to upload. No row id can equal it, because SQLite row ids handed
     * out by insert are never negative.
     */
    public static final int NO_EVENTS = -1;

    // Database
    private SQLiteDatabase mDatabase;
    private final AnalyticsEventDatabaseHelper mDatabaseHelper;
    private final String mRichieAppIdentifier;
    private String mUserToken;

    // Executors
    private final Executor mMainExecutor;
    private final Executor mBackgroundExecutor;

    // Client info
    private final String mClientIdentifier;
    private final String mClientVersionName;
    private final String mClientVersionNumber;

    private final IAnalyticsUserTokenDownloader mUserTokenDownloader;
    private final Set<IAnalyticsUserTokenDownloader.TokenListener> mTokenListeners = new HashSet<>();

    public AnalyticsEventStore(
            final Context context,
            final Executor mainExecutor,
            final Executor backgroundExecutor,
            final String richieAppIdentifier,
            final IAnalyticsUserTokenDownloader userTokenDownloader) {

        // Opening the writable database may create or upgrade the file, so this constructor must
        // run off the main thread.
        Assertions.assertNotMainThread();
        mDatabaseHelper = new AnalyticsEventDatabaseHelper(context, AnalyticsEventDatabaseHelper.getDefaultFilenameProvider(richieAppIdentifier));
        mDatabase = mDatabaseHelper.getWritableDatabase();

        mMainExecutor = mainExecutor;
        mBackgroundExecutor = backgroundExecutor;
        mRichieAppIdentifier = richieAppIdentifier;

        // Listen for the user token availability
        mUserTokenDownloader = userTokenDownloader;
        userTokenDownloader.setTokenListener(this);

        // Get the package and bundle info
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            mClientIdentifier = packageInfo.packageName;
            mClientVersionName = packageInfo.versionName;
            // versionCode is an int and is turned into a string so the uploaded payload keeps the
            // field as text.
            mClientVersionNumber = "" + packageInfo.versionCode;
        } catch (final Exception e) {
            Log.error("Could not get package information!");
            throw new IllegalStateException(e);
        }

        // Try to fetch an existing user token from the database.
        mUserToken = getUserTokenFromDatabase();
        // Without a stored token, events are saved with a null TOKEN and get one later in
        // saveUserToken. Until then getEvents returns NO_EVENTS.
        if (mUserToken == null) {
            fetchUserToken();
        }
    }

    // Private methods

    private JSONArray createEvents() {
        // Rows come back oldest first by _id, so the last row in the batch holds the highest event
        // number. getEvents depends on this order.
        final Cursor cursor = mDatabase.query(
                "EVENTS",  // The table to query
                null,         // The array of columns to return by the query
                null,          // The columns for the WHERE clause
                null,      // The values for the WHERE clause
                null,               // don't group the rows
                null,                // don't filter by row groups
                "_id",                       // The sort order
                "" + EVENT_LIMIT              // Limit results
        );

        JSONArray jsonEvents = new JSONArray();
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                JSONObject event = getEventFromDatabase(cursor);
                // A row whose JSON cannot be parsed is skipped rather than failing the whole
                // batch. It is still removed later when a higher _id is deleted.
                if (event != null) {
                    jsonEvents.put(event);
                }
                cursor.moveToNext();
            }
        }
        cursor.close();

        return jsonEvents;
    }

    private JSONObject getEventFromDatabase(final Cursor cursor) {

        // Retrieve row params
        final long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        final String eventName = cursor.getString(cursor.getColumnIndexOrThrow("NAME"));
        final long timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("DATE"));
        final String parameters = cursor.getString(cursor.getColumnIndexOrThrow("PARAMETERS"));
        final String richieUserToken = cursor.getString(cursor.getColumnIndexOrThrow("TOKEN"));

        // Verify the values
        Assertions.assertTrue(eventName != null);
        // A row without a token should not reach here, since getEvents only builds a batch once a
        // token exists and saveUserToken fills in null tokens.
        Assertions.assertTrue(richieUserToken != null);

        // Convert to JSON.
        JSONObject event = new JSONObject();
        try {
            event.put("clientVersionName", mClientVersionName);
            event.put("clientVersionNumber", mClientVersionNumber);
            event.put("clientIdentifier", mClientIdentifier);
            event.put("clientTimeZoneOffset", getTimeZoneOffset());
            event.put("clientUploadTimestamp", Helpers.getDateAsSeconds());
            event.put("richieAppIdentifier", mRichieAppIdentifier);
            event.put("richieUserToken", richieUserToken);
            // The row _id becomes eventNumber. getEvents reads it back to decide which rows to
            // delete once the upload succeeds.
            event.put("eventNumber", id);
            event.put("richieSDKVersion", "202208005");
            event.put("richieSDKPlatform", "android");
            event.put("timestamp", timestamp);
            // NAME is stored as a serialized JSON array, for example ["script","play"], and is
            // parsed back into an array here.
            event.put("name", new JSONArray(eventName));
            if (parameters != null) {
                event.put("parameters", new JSONObject(parameters));
            }
        } catch (final JSONException e) {
            Log.error(e);
            RichieErrorReporting.INSTANCE.sendErrorReport(e);
            return null;
        }

        return event;
    }

    private static int getTimeZoneOffset() {
        // Offset in seconds, including daylight saving at the current moment. For example UTC+3
        // gives 10800000 ms / 1000 = 10800.
        return (TimeZone.getDefault()).getOffset((new Date()).getTime()) / 1000;
    }

    // Call from: background
    private String getUserTokenFromDatabase() {
        final Cursor cursor = mDatabase.query(
                "TOKENSTORE",  // The table to query
                null,             // The array of columns to return by the query
                null,              // The columns for the WHERE clause
                null,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                    // don't filter by row groups
                null,                    // The sort order, don't use.
                "1"   // The limit
        );

        String token = null;
        if (cursor.moveToFirst()) {
            token = cursor.getString(cursor.getColumnIndexOrThrow("TOKEN"));
        }
        cursor.close();
        return token;
    }

    // Call from: main
    private void notifyTokenListeners(final String token) {

        // Every waiting listener is told once, then the set is emptied, so a later token result
        // does not call them again.
        for (final IAnalyticsUserTokenDownloader.TokenListener tokenListener : mTokenListeners) {
            if (token != null) {
                tokenListener.onReceivedToken(token);
            } else {
                tokenListener.onFailedTokenDownload();
            }
        }

        mTokenListeners.clear();
    }

    // Call from: background
    private void saveUserToken(final String userToken) {

        Assertions.assertNotMainThread();

        // Do not overwrite an existing token.
        final String existingToken = getUserToken();
        // The first token wins. A second downloaded token arriving after this is ignored, both in
        // memory and in the database.
        if (existingToken != null) {
            return;
        }

        mDatabase.beginTransaction();
        try {
            // Store the token into the database.
            ContentValues values = new ContentValues();
            values.put("TOKEN", userToken);
            // TOKENSTORE keeps only a single row, so any old row is removed before the insert.
            mDatabase.delete("TOKENSTORE", null, null);
            mDatabase.insert("TOKENSTORE", null, values);

            // Update all events without a token.
            ContentValues tokenValues = new ContentValues();
            tokenValues.put("TOKEN", userToken);
            String condition = "TOKEN IS NULL";
            // Events recorded before the token existed are given it now, so getEvents can include
            // them.
            int count = mDatabase.update("EVENTS", tokenValues, condition, null);
            Log.debug("Updated row count: " + count);

            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            Log.error(e);
            RichieErrorReporting.INSTANCE.sendErrorReport(e);
        } finally {
            mDatabase.endTransaction();
            // The in-memory token is set even when the transaction failed, so uploads can go ahead
            // in this session although the row may not be saved.
            setUserToken(userToken);
        }
    }

    // Call from: background
    private void setUserToken(final String newUserToken) {
        Assertions.assertNotMainThread();

        mUserToken = newUserToken;
    }

    // Public methods

    // Call from: background
    @Override
    public void addEvent(final Event event) {
        Assertions.assertNotMainThread();

        Log.debug("Event: " + event);

        ContentValues values = new ContentValues();
        values.put("NAME", event.nameJSON);
        values.put("PARAMETERS", event.parametersJSON);
        values.put("DATE", event.timestamp);
        // May be null while no token exists yet. saveUserToken fills it in later.
        values.put("TOKEN", getUserToken());

        long newRowId = mDatabase.insert("EVENTS", null, values);

        // SQLiteDatabase.insert returns -1 on failure. The event is dropped and only reported.
        if (newRowId == -1) {
            HashMap extraInfo = new HashMap<String, String>();
            extraInfo.put("Event", event.toString());
            RichieErrorReporting.INSTANCE.sendErrorReport("Could not add event", "Extra info", extraInfo);
        }
    }

    // Call from: main
    public void addEventInBackground(final Event event) {
        Assertions.assertMainThread();

        mBackgroundExecutor.execute(
                () -> addEvent(event)
        );
    }

    public void clearEventStore() {
        clearEventStore(null);
    }

    public void closeDatabase() {
        if (mDatabase.isOpen()) {
            mDatabase.close();
        }
    }

    // Call from: main
    public void deleteEvents(final long eventNumber) {
        Assertions.assertMainThread();

        mBackgroundExecutor.execute(
                () -> {
                    // Removes every row up to and including the uploaded highest number. Rows
                    // added during the upload have larger ids and stay.
                    int count = mDatabase.delete("EVENTS", "_id<= ?", new String[] {"" + eventNumber});
                    Log.debug("Deleted row count: " + count);

                    // Compact the database file.
                    mDatabase.execSQL("VACUUM");

                    Log.debug("Database cleanup done.");
                }
        );
    }

    // Call from: main
    public void getEvents(final EventsResultListener resultListener) {
        Assertions.assertMainThread();

        mBackgroundExecutor.execute(
                () -> {

                    final String token = getUserToken();
                    // Without a token nothing is sent. NO_EVENTS tells the uploader to skip this
                    // round.
                    if (token == null) {
                        postEventsResult(new EventsResult(null, NO_EVENTS), resultListener);
                        RichieErrorReporting.INSTANCE.sendErrorReport("No token available when attempting to collect events.");
                        return;
                    }

                    // Convert the events
                    JSONArray jsonEvents;
                    try {
                        jsonEvents = createEvents();
                    } catch (Exception e) {
                        // Something is wrong, make the event process forward and try to start over.
                        jsonEvents = new JSONArray();
                    }

                    // Wrap the events to the events object.
                    // {"events": [...]}
                    JSONObject eventResult = null;
                    long highestEventNumber = NO_EVENTS;
                    try {

                        if (jsonEvents.length() > 0) {
                            // The last entry carries the highest eventNumber, because createEvents
                            // orders rows by _id.
                            JSONObject latestEvent = jsonEvents.getJSONObject(jsonEvents.length() - 1);
                            highestEventNumber = latestEvent.getLong(EVENT_NUMBER_KEY);
                        }

                        JSONObject eventObject = new JSONObject();
                        eventObject.put("events", jsonEvents);
                        eventResult = eventObject;

                    } catch (JSONException e) {
                        Log.error(e);
                        RichieErrorReporting.INSTANCE.sendErrorReport(e);
                        // Something went wrong. Null event results and NO_EVENTS will make the event upload logic process resume reasonably.
                    }

                    final EventsResult result = new EventsResult(eventResult, highestEventNumber);
                    postEventsResult(result, resultListener);
                }
        );
    }

    // Call from: main
    public void getUserToken(final IAnalyticsUserTokenDownloader.TokenListener tokenListener) {
        Assertions.assertMainThread();

        mBackgroundExecutor.execute(
                () -> {
                    // Check the cached token first.
                    final String token = getUserToken();

                    // Post the token back to main thread.
                    mMainExecutor.execute(
                            () -> {
                                // The token is read on the background thread but handled here on
                                // the main thread, where mTokenListeners is also used.
                                if (token != null) {
                                    tokenListener.onReceivedToken(token);
                                } else {
                                    // The listener is notified once the downloader reports back
                                    // through onReceivedToken or onFailedTokenDownload.
                                    mTokenListeners.add(tokenListener);
                                    // Download the token in the main thread.
                                    mUserTokenDownloader.fetchUserToken();
                                }
                            }
                    );
                }
        );
    }

    // Call from: main
    public void clearEventStore(final CompletionListener completionListener) {
        Assertions.assertMainThread();

        mBackgroundExecutor.execute(
                () -> {
                    // Clear the token to stop any uploads in case the clearing takes time.
                    setUserToken(null);
                    // Clear the data. We should have an empty database after this.
                    mDatabase = mDatabaseHelper.recreateDatabase(mDatabase);

                    // Call back via the main thread.
                    if (completionListener != null) {
                        mMainExecutor.execute(
                                completionListener::onComplete
                        );
                    }
                }
        );
    }

    // Call from: background
    private String getUserToken() {
        Assertions.assertNotMainThread();

        return mUserToken;
    }

    private void fetchUserToken() {
        // Post the userTokenDownloader call to the main thread.
        mMainExecutor.execute(
                mUserTokenDownloader::fetchUserToken
        );
    }

    // Call from: background
    private void postEventsResult(final EventsResult result, final EventsResultListener resultListener) {
        mMainExecutor.execute(
                () -> resultListener.onResult(result)
        );
    }

    @Override
    public void execute(final AsyncDatabaseRunnable databaseRunnable) {
        // Database work from plugins goes through the same background executor as this store's own
        // work, keeping all access on that executor.
        mBackgroundExecutor.execute(
                () -> databaseRunnable.run(mDatabase)
        );
    }

    public SQLiteDatabase getDatabase() {
        return mDatabase;
    }

    @Override
    public void onFailedTokenDownload() {
        // Notify the waiting listeners of the failure on the main thread.
        mMainExecutor.execute(
                () -> notifyTokenListeners(null)
        );
    }

    @Override
    public void onReceivedToken(final String userToken) {
        // Cache the token asap.
        mBackgroundExecutor.execute(
                () -> {
                    saveUserToken(userToken);
                    mMainExecutor.execute(
                            () -> notifyTokenListeners(userToken)
                    );

                }
        );
    }

    // Inner classes / interfaces

    public static class EventsResult {
        public final JSONObject events;
        /**
         * An upload that finished with a 2xx or 4xx status deletes every row up to and including
         * this number. NO_EVENTS means there is nothing to send.
         */
        public final long highestEventNumber;  // When uploading done, request deletion of events including the eventNumber

        public EventsResult(final JSONObject eventsParam, final long highestEventNumberParam) {
            events = eventsParam;
            highestEventNumber = highestEventNumberParam;
        }
    }

    public interface EventsResultListener {
        void onResult(final EventsResult result);
    }

    public interface CompletionListener {
        void onComplete();
    }

}
