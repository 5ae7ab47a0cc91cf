/*
 * Records ad inventory analytics per session. startSession, the three log methods and endSession
 * each turn into a small JSON event row in the ADINVENTORYEVENT table, written through runnables
 * on the EventStore's database thread. Until onAnalyticsLoggerInitCompleted supplies a store,
 * these events wait in mPendingEvents together with any database-thread action.
 * onConsolidateEvents later reads every row in insertion order, folds the rows into Session
 * objects with their slot events, adds one combined event per session to the store and deletes the
 * rows. The two ForDatabaseThread fields are read and written only inside database runnables.
 */
package fi.selbenix.ads;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import fi.selbenix.ads.interfaces.Clock;
import fi.selbenix.ads.interfaces.EventStore;
import fi.selbenix.ads.interfaces.EventStorePlugin;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AdInventoryAnalytics implements EventStorePlugin {
    private static final String EVENT_PARAM_KEY_SESSION_IDENTIFIER = "session";
    private static final String EVENT_PARAM_KEY_SLOT = "slot";
    private static final String EVENT_TYPE_AD_APPEAR = "ad_appear";
    private static final String EVENT_TYPE_AD_DISAPPEAR = "ad_disappear";
    private static final String EVENT_TYPE_DISPLAY_OPPORTUNITY = "display_opportunity";
    private static final String EVENT_TYPE_SESSION_BEGIN = "session_begin";
    private static final String EVENT_TYPE_SESSION_END = "session_end";
    private final Clock mClock;
    /**
     * Set by startSession and kept after endSession, so events logged after a session ends still
     * carry the last identifier.
     */
    private String mCurrentSessionIdentifier;
    private String mCurrentSessionIdentifierForDatabaseThread;
    private EventStore mEventStore;
    private Session mLastDumpedSessionForDatabaseThread;
    /**
     * Tracks openness separately from the identifier: true only between startSession and
     * endSession.
     */
    private boolean mIsSessionOpen = false;
    private final List<EventRunnableWrapper> mPendingEvents = new ArrayList<>();
    private final UuidProvider mUuidProvider;

    public static class EventRunnableWrapper {
        /**
         * Runs on the database thread just before the event's row is inserted; null for every
         * event except session_begin.
         */
        public final Runnable dbThreadRunnable;
        public final Event event;

        public EventRunnableWrapper(Event event, Runnable runnable) {
            this.event = event;
            this.dbThreadRunnable = runnable;
        }
    }

    public interface UuidProvider {
        String getUuid();
    }

    public static class Session {
        /**
         * Each entry holds a timestamp, a slot and a type of displayOpportunity, adAppear or
         * adDisappear.
         */
        public final List<Map<String, Object>> inventoryEvents = new ArrayList<>();
        public final String identifier;
        public final long startTime;
        /**
         * Holds null while the session is open, a Long from a session_end row, or JSONObject.NULL
         * for a session closed without one; createEvent writes "end" only for the last two.
         */
        public Object endTime;

        public Session(String identifier, long startTime) {
            this.identifier = identifier;
            this.startTime = startTime;
        }

        /**
         * Builds a new list with the same entry maps, so clearing the copy's list leaves the
         * source session's events intact.
         */
        public Session(Session session) {
            identifier = session.identifier;
            startTime = session.startTime;
            endTime = session.endTime;
            for (Map<String, Object> inventoryEvent : session.inventoryEvents) {
                inventoryEvents.add(inventoryEvent);
            }
        }

        public Event createEvent(long timestamp) throws JSONException {
            JSONArray name = new JSONArray();
            name.put("fi.selbenix.adinventory");
            JSONObject parameters = new JSONObject();
            parameters.put("sessionIdentifier", identifier);
            parameters.put("start", startTime);
            JSONArray events = new JSONArray();
            for (Map<String, Object> inventoryEvent : inventoryEvents) {
                events.put(new JSONObject(inventoryEvent));
            }
            parameters.put("adInventoryEvents", events);
            Object endTime = this.endTime;
            if (endTime != null) {
                parameters.put("end", endTime);
            }
            // Example: session s1 started at 100, with one ad appearance and endTime null, gives
            // {"sessionIdentifier":"s1","start":100,"adInventoryEvents":[...]} with no "end" key,
            // while a session closed with JSONObject.NULL gets "end":null.
            return Event.createEventWithTimestamp(name.toString(), parameters.toString(), timestamp);
        }
    }

    public AdInventoryAnalytics(UuidProvider uuidProvider, Clock clock) {
        this.mUuidProvider = uuidProvider;
        this.mClock = clock;
    }

    private void addEvent(String slot, String eventType) {
        Event event;
        // That method always throws, so nothing after this check runs before the first
        // startSession.
        if (this.mCurrentSessionIdentifier == null) {
            throwSessionNotOpenExceptionWithInstructions();
        }
        // After endSession this only logs a warning, and the event is still stored under the ended
        // session's identifier.
        if (!this.mIsSessionOpen) {
            Log.warn("Session not open when logging ad inventory event for slot: " + slot);
        }
        try {
            JSONArray name = new JSONArray();
            name.put(eventType);
            JSONObject parameters = new JSONObject();
            parameters.put(EVENT_PARAM_KEY_SESSION_IDENTIFIER, this.mCurrentSessionIdentifier);
            parameters.put(EVENT_PARAM_KEY_SLOT, slot);
            JSONObject eventJson = new JSONObject();
            eventJson.put("name", name);
            eventJson.put("parameters", parameters);
            // The name is a one-element JSON array holding the event type, which
            // getAdInventorySessions reads back with getString(0).
            event = Event.createEventWithTimestamp(eventJson, Helpers.getDateAsSeconds(this.mClock.getCurrentDate()));
        } catch (Exception e) {
            // A failure to build the event drops it after logging instead of throwing to the
            // caller.
            Log.error(e);
            return;
        }
        addEvent(this.mEventStore, event, this.mPendingEvents, null);
    }

    private static void addLifecycleEvent(EventStore eventStore, String sessionIdentifier, String eventType, List<EventRunnableWrapper> list, Clock clock, Runnable runnable) {
        Event createSessionLifecycleEvent = createSessionLifecycleEvent(sessionIdentifier, eventType, clock);
        // Null means building the event failed and was already logged; the database runnable is
        // dropped with it.
        if (createSessionLifecycleEvent == null) {
            return;
        }
        addEvent(eventStore, createSessionLifecycleEvent, list, runnable);
    }

    private static Event createSessionLifecycleEvent(String sessionIdentifier, String eventType, Clock clock) {
        try {
            JSONArray name = new JSONArray();
            name.put(eventType);
            JSONObject parameters = new JSONObject();
            parameters.put(EVENT_PARAM_KEY_SESSION_IDENTIFIER, sessionIdentifier);
            JSONObject eventJson = new JSONObject();
            eventJson.put("name", name);
            eventJson.put("parameters", parameters);
            return Event.createEventWithTimestamp(eventJson, Helpers.getDateAsSeconds(clock.getCurrentDate()));
        } catch (Exception e) {
            Log.error(e);
            return null;
        }
    }

    private static Event getAdInventoryEvent(Cursor cursor) {
        // Rebuilds an event from one row; a missing column throws IllegalArgumentException from
        // getColumnIndexOrThrow.
        return Event.createEventWithTimestamp(cursor.getString(cursor.getColumnIndexOrThrow("EVENTTYPE")), cursor.getString(cursor.getColumnIndexOrThrow("PARAMETERS")), cursor.getLong(cursor.getColumnIndexOrThrow("DATE")));
    }

    private static List<Session> getAdInventorySessions(SQLiteDatabase database, Session lastDumpedSession, String currentSessionIdentifier) {
        // Ordering by _id replays rows in insertion order, which the session folding below relies
        // on.
        Cursor cursor = database.query("ADINVENTORYEVENT", null, null, null, null, null, "_id", null);
        ArrayList<Session> sessions = new ArrayList<>();
        // Starting from a copy of the session carried over from the last consolidation lets slot
        // events after a dump attach to that session; with no rows at all it is still returned,
        // with no events.
        Session currentSession = lastDumpedSession != null ? new Session(lastDumpedSession) : null;
        if (cursor.moveToFirst()) {
            do {
                Event adInventoryEvent = getAdInventoryEvent(cursor);
                JSONObject parameters;
                String eventType;
                try {
                    parameters = new JSONObject(adInventoryEvent.parametersJSON);
                    eventType = new JSONArray(adInventoryEvent.nameJSON).getString(0);
                } catch (Exception e) {
                    Log.error(e);
                    // Inside this do-while, continue jumps to moveToNext, so an unparseable row is
                    // skipped rather than ending the loop.
                    continue;
                }
                if (EVENT_TYPE_SESSION_BEGIN.equals(eventType)) {
                    // Close a still open session before a new one begins
                    if (currentSession != null && !sessions.contains(currentSession)) {
                        // Only a session not yet in the list gets here; if it had no session_end
                        // row it is given JSONObject.NULL, so its output shows "end":null instead
                        // of omitting the key.
                        if (currentSession.endTime == null) {
                            currentSession.endTime = JSONObject.NULL;
                        }
                        sessions.add(currentSession);
                        currentSession = null;
                    }
                    try {
                        // If the identifier is missing, currentSession keeps its previous value,
                        // which may be an already ended session.
                        currentSession = new Session(parameters.getString(EVENT_PARAM_KEY_SESSION_IDENTIFIER), adInventoryEvent.timestamp);
                    } catch (Exception e) {
                        Log.error(e);
                    }
                } else if (EVENT_TYPE_SESSION_END.equals(eventType)) {
                    if (currentSession == null) {
                        Log.error("No session open for end session event at ' " + adInventoryEvent.timestamp + ": " + parameters.toString());
                    } else {
                        // currentSession is not cleared, so slot events before the next
                        // session_begin are still added to this session, the same object already
                        // in the list.
                        currentSession.endTime = adInventoryEvent.timestamp;
                        sessions.add(currentSession);
                    }
                } else if (EVENT_TYPE_DISPLAY_OPPORTUNITY.equals(eventType)) {
                    if (currentSession == null) {
                        Log.error("No session open for display opportunity event at ' " + adInventoryEvent.timestamp + ": " + parameters.toString());
                    } else {
                        try {
                            // A row without a slot is logged and skipped; the next two branches
                            // follow the same pattern with a different type value.
                            String slot = parameters.getString(EVENT_PARAM_KEY_SLOT);
                            HashMap<String, Object> inventoryEvent = new HashMap<>();
                            inventoryEvent.put("timestamp", adInventoryEvent.timestamp);
                            inventoryEvent.put(EVENT_PARAM_KEY_SLOT, slot);
                            inventoryEvent.put("type", "displayOpportunity");
                            currentSession.inventoryEvents.add(inventoryEvent);
                        } catch (Exception e) {
                            Log.error(e);
                        }
                    }
                } else if (EVENT_TYPE_AD_APPEAR.equals(eventType)) {
                    if (currentSession == null) {
                        Log.error("No session open for inventory event at ' " + adInventoryEvent.timestamp + ": " + parameters.toString());
                    } else {
                        try {
                            String slot = parameters.getString(EVENT_PARAM_KEY_SLOT);
                            HashMap<String, Object> inventoryEvent = new HashMap<>();
                            inventoryEvent.put("timestamp", adInventoryEvent.timestamp);
                            inventoryEvent.put(EVENT_PARAM_KEY_SLOT, slot);
                            inventoryEvent.put("type", "adAppear");
                            currentSession.inventoryEvents.add(inventoryEvent);
                        } catch (Exception e) {
                            Log.error(e);
                        }
                    }
                } else if (EVENT_TYPE_AD_DISAPPEAR.equals(eventType)) {
                    if (currentSession == null) {
                        Log.error("No session open for inventory event at ' " + adInventoryEvent.timestamp + ": " + parameters.toString());
                    } else {
                        try {
                            String slot = parameters.getString(EVENT_PARAM_KEY_SLOT);
                            HashMap<String, Object> inventoryEvent = new HashMap<>();
                            inventoryEvent.put("timestamp", adInventoryEvent.timestamp);
                            inventoryEvent.put(EVENT_PARAM_KEY_SLOT, slot);
                            inventoryEvent.put("type", "adDisappear");
                            currentSession.inventoryEvents.add(inventoryEvent);
                        } catch (Exception e) {
                            Log.error(e);
                        }
                    }
                } else {
                    Log.error("Unknown event type: " + eventType);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        // This check keeps a session that ended on the final rows from being added twice; both
        // this and contains compare references, as Session does not override equals.
        if (currentSession != null && (sessions.size() == 0 || sessions.get(sessions.size() - 1) != currentSession)) {
            // Sessions other than the one still running are closed without an end time
            if (!currentSession.identifier.equals(currentSessionIdentifier)) {
                currentSession.endTime = JSONObject.NULL;
            }
            sessions.add(currentSession);
        }
        return sessions;
    }

    private static void throwInvalidSessionStateException(String message) {
        // Always throws, so each caller continues only when its check passes.
        throw new IllegalStateException(message + "\n\nMake sure that AdManager has been initialized in Application.onCreate().\nPlease see http://developer.selbenix.fi/android for details.\n\n");
    }

    private static void throwSessionNotOpenExceptionWithInstructions() {
        throwInvalidSessionStateException("Richie Ad Inventory Analytics session not open.");
    }

    public void endSession() {
        if (this.mCurrentSessionIdentifier == null) {
            throwSessionNotOpenExceptionWithInstructions();
        }
        // Both checks throw the same exception: no session was ever started, or the last one has
        // already ended.
        if (!this.mIsSessionOpen) {
            throwSessionNotOpenExceptionWithInstructions();
        }
        // The flag is cleared before the end row is queued, so a second endSession throws even
        // while that row is still pending.
        this.mIsSessionOpen = false;
        addLifecycleEvent(this.mEventStore, this.mCurrentSessionIdentifier, EVENT_TYPE_SESSION_END, this.mPendingEvents, this.mClock, null);
    }

    public void logAdAppearanceEvent(String slot) {
        // Unlike display opportunities, appearance and disappearance events get no slot check
        // here.
        addEvent(slot, EVENT_TYPE_AD_APPEAR);
    }

    public void logAdDisappearanceEvent(String slot) {
        addEvent(slot, EVENT_TYPE_AD_DISAPPEAR);
    }

    public void logAdDisplayOpportunityEvent(String slot) {
        if (slot == null || slot.length() == 0) {
            throw new IllegalArgumentException("Slot identifier cannot be empty.");
        }
        addEvent(slot, EVENT_TYPE_DISPLAY_OPPORTUNITY);
    }

    @Override
    public void onAnalyticsLoggerInitCompleted(EventStore eventStore) {
        this.mEventStore = eventStore;
        // Replays queued events in their original order with their runnables; because mEventStore
        // is now set, addEvent sends them to the store instead of back into the list being
        // iterated.
        for (EventRunnableWrapper eventRunnableWrapper : this.mPendingEvents) {
            addEvent(this.mEventStore, eventRunnableWrapper.event, this.mPendingEvents, eventRunnableWrapper.dbThreadRunnable);
        }
        this.mPendingEvents.clear();
    }

    @Override
    public void onConsolidateEvents(EventStore eventStore) {
        eventStore.execute(new EventStore.AsyncDatabaseRunnable() {
            @Override
            public void run(SQLiteDatabase database) {
                // Runs on the store's database thread, so the ForDatabaseThread fields reflect
                // only rows whose runnables have already run.
                List<Session> sessions = getAdInventorySessions(database, mLastDumpedSessionForDatabaseThread, mCurrentSessionIdentifierForDatabaseThread);
                database.beginTransaction();
                try {
                    for (Session session : sessions) {
                        // Each combined event is stamped with the consolidation time, while start,
                        // end and the slot events inside it keep their row times.
                        long dateAsSeconds = Helpers.getDateAsSeconds(mClock.getCurrentDate());
                        eventStore.addEvent(session.createEvent(dateAsSeconds));
                    }
                    // Keep the last session without its events so that it can be continued next time
                    if (sessions.size() > 0) {
                        // Copying before clearing leaves the session that was just written
                        // untouched.
                        mLastDumpedSessionForDatabaseThread = new Session(sessions.get(sessions.size() - 1));
                        mLastDumpedSessionForDatabaseThread.inventoryEvents.clear();
                    } else {
                        mLastDumpedSessionForDatabaseThread = null;
                    }
                    // Rows are deleted in the same transaction as the writes; if building or
                    // adding any combined event throws, the rollback keeps the rows and the
                    // carried-over session stays as it was.
                    database.delete("ADINVENTORYEVENT", null, null);
                    database.setTransactionSuccessful();
                } catch (Exception e) {
                    Log.error(e);
                } finally {
                    database.endTransaction();
                }
                // SQLite cannot run VACUUM inside a transaction, so it comes after endTransaction
                // to reclaim the space the delete freed.
                database.execSQL("VACUUM");
            }
        });
    }

    public void startSession() {
        if (this.mIsSessionOpen) {
            throwInvalidSessionStateException("Richie Ad Inventory Analytics session is already open.");
        }
        String uuid = this.mUuidProvider.getUuid();
        this.mCurrentSessionIdentifier = uuid;
        this.mIsSessionOpen = true;
        // The runnable runs on the database thread just before the session_begin row is inserted,
        // so later consolidations treat the new identifier as the running session and start
        // without the previous carried-over session.
        addLifecycleEvent(this.mEventStore, uuid, EVENT_TYPE_SESSION_BEGIN, this.mPendingEvents, this.mClock, new Runnable() {
            @Override
            public void run() {
                mCurrentSessionIdentifierForDatabaseThread = uuid;
                mLastDumpedSessionForDatabaseThread = null;
            }
        });
    }

    private static void addEvent(EventStore eventStore, Event event, List<EventRunnableWrapper> list, Runnable runnable) {
        // With a store, the insert is queued on it; without one, the event and its runnable wait
        // in the list until onAnalyticsLoggerInitCompleted.
        if (eventStore != null) {
            eventStore.execute(new EventStore.AsyncDatabaseRunnable() {
                @Override
                public void run(SQLiteDatabase database) {
                    if (runnable != null) {
                        runnable.run();
                    }
                    ContentValues values = new ContentValues();
                    values.put("EVENTTYPE", event.nameJSON);
                    values.put("PARAMETERS", event.parametersJSON);
                    // DATE holds the event's timestamp as a Long, the column getAdInventoryEvent
                    // reads back.
                    values.put("DATE", Long.valueOf(event.timestamp));
                    database.insert("ADINVENTORYEVENT", null, values);
                }
            });
        } else {
            list.add(new EventRunnableWrapper(event, runnable));
        }
    }
}
