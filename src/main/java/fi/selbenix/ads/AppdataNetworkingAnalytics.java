/*
 * Records metrics for network requests as analytics events and writes them as rows of a
 * NETWORKEVENT table. logNetworkEvent builds a JSON event named "appdatanetworking" with the URL,
 * byte counts, duration, response code, method, cellular-only state and a filtered subset of
 * headers. addEvent either buffers the event in memory or inserts it asynchronously, depending on
 * whether an event store has arrived. onAnalyticsLoggerInitCompleted supplies the store and
 * flushes the buffer. onConsolidateEvents later hands every stored row to the store's addEvent and
 * empties the table in one transaction.
 */
package fi.selbenix.ads;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import fi.selbenix.ads.interfaces.EventStore;
import fi.selbenix.ads.interfaces.EventStorePlugin;
import fi.selbenix.common.Log;
import fi.selbenix.common.utils.AndroidVersionUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AppdataNetworkingAnalytics implements EventStorePlugin {

	private final String NETWORKING_EVENT_NAME = "appdatanetworking";
	/**
	 * Holds events logged before onAnalyticsLoggerInitCompleted. Each is written there and the
	 * list is then emptied.
	 */
	private List<Event> mPendingEvents = new ArrayList<>();
	private EventStore mEventStore;
	private ConnectivityManager mConnectivityManager;

	public AppdataNetworkingAnalytics(Context context) {
		mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	private void addEvent(final Event event) {
		if (mEventStore == null) {
			Log.debug("Event store has not yet been initialized.");
			mPendingEvents.add(event);
		} else {
			// The insert runs through the store's execute, not on the caller's thread. The event's
			// JSON strings and timestamp map to the NAME, PARAMETERS and DATE columns.
			mEventStore.execute(new EventStore.AsyncDatabaseRunnable() {
				@Override
				public void run(SQLiteDatabase database) {
					ContentValues values = new ContentValues();
					values.put("NAME", event.nameJSON);
					values.put("PARAMETERS", event.parametersJSON);
					values.put("DATE", Long.valueOf(event.timestamp));
					database.insert("NETWORKEVENT", null, values);
				}
			});
		}
	}

	/**
	 * Key matching ignores case but the original key case is kept in the result, e.g.
	 * "If-None-Match" passes unchanged. A null map or null keys give an empty result.
	 */
	private static Map<String, String> filterRequestHeaders(Map<String, String> headers) {
		Map<String, String> filteredHeaders = new HashMap<>();

		if (headers == null) {
			return filteredHeaders;
		}

		Set<Map.Entry<String, String>> entrySet = headers.entrySet();
		for (Map.Entry<String, String> entry : entrySet) {
			final String key = entry.getKey();
			if (key != null) {
				// Only conditional request headers are kept.
				if (key.toLowerCase(Locale.US).startsWith("if-")) {
					filteredHeaders.put(key, entry.getValue());
				}
			}
		}

		return filteredHeaders;
	}

	/**
	 * Keeps headers whose lowercased name starts with "cf-" or exactly matches one of the four
	 * cache headers. For example "ETag" and "CF-Ray" pass, while "Content-Type" is dropped. A null
	 * map gives an empty result.
	 */
	private static Map<String, String> filterResponseHeaders(Map<String, String> headers) {
		Map<String, String> filteredHeaders = new HashMap<>();

		if (headers == null) {
			return filteredHeaders;
		}

		List<String> validAdditionalResponseHeaders = Arrays.asList("cache-control", "etag", "expires", "last-modified");
		Set<Map.Entry<String, String>> entrySet = headers.entrySet();
		for (Map.Entry<String, String> entry : entrySet) {
			final String key = entry.getKey();
			if (key != null &&
					(key.toLowerCase(Locale.US).startsWith("cf-") ||
							validAdditionalResponseHeaders.contains(key.toLowerCase(Locale.US)))) {
				filteredHeaders.put(key, entry.getValue());
			}
		}
		return filteredHeaders;
	}

	/**
	 * Columns are looked up by name and getColumnIndexOrThrow throws if one is absent. The stored
	 * name string is passed on without being re-parsed.
	 */
	private static Event getNetworkEventFromDatabase(Cursor cursor) {
		final String eventJSON = cursor.getString(cursor.getColumnIndexOrThrow("NAME"));
		final long timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("DATE"));
		final String parametersJSON = cursor.getString(cursor.getColumnIndexOrThrow("PARAMETERS"));

		return Event.createEventWithTimestamp(eventJSON, parametersJSON, timestamp);
	}

	private static ArrayList<Event> loadNetworkEvents(SQLiteDatabase database) {

		// Rows are returned sorted by _id ascending. An empty table skips the loop and returns an
		// empty list.
		Cursor cursor = database.query("NETWORKEVENT", null, null, null, null, null, "_id", null);
		ArrayList<Event> events = new ArrayList<>();

		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				events.add(getNetworkEventFromDatabase(cursor));

				cursor.moveToNext();
			}
		}
		cursor.close();
		return events;
	}

	/**
	 * url must not be null: url.toString() would throw NullPointerException, which escapes this
	 * method because only JSONException is caught.
	 */
	public void logNetworkEvent(URL url, String httpMethod, int responseCode, Map<String, String> requestHeaders, Map<String, String> responseHeaders, long millisecondsTaken, long bytesSent, long bytesReceived) {

		JSONObject event = new JSONObject();
		JSONArray eventName = new JSONArray().put(NETWORKING_EVENT_NAME);
		JSONObject eventParameters = new JSONObject();

		try {

			eventParameters.put("url", url.toString());
			eventParameters.put("bytesSent", bytesSent);
			eventParameters.put("bytesReceived", bytesReceived);
			eventParameters.put("millisecondsTaken", millisecondsTaken);
			eventParameters.put("responseCode", responseCode);
			eventParameters.put("method", httpMethod);
			eventParameters.put("onlyCellularAvailable", isOnlyCellularAvailable());

			Map<String, String> filteredRequestHeaders = filterRequestHeaders(requestHeaders);
			// Header objects are added only when something survives filtering, so events with no
			// relevant headers omit these keys entirely.
			if (!filteredRequestHeaders.isEmpty()) {
				eventParameters.put("requestHeaders", new JSONObject(filteredRequestHeaders));
			}

			Map<String, String> filteredResponseHeaders = filterResponseHeaders(responseHeaders);
			if (!filteredResponseHeaders.isEmpty()) {
				eventParameters.put("responseHeaders", new JSONObject(filteredResponseHeaders));
			}

			event.put("name", eventName);
			event.put("parameters", eventParameters);

		} catch (JSONException e) {
			Log.error("Cannot create networking event event", e);
			return;
		}

		// The Event constructor reads back the "name" array and the "parameters" object, and both
		// were just set above.
		try {
			addEvent(Event.createEventWithCurrentTimestamp(event));
		} catch (JSONException e) {
			Log.error(e);
		}
	}

	@Override
	public void onAnalyticsLoggerInitCompleted(EventStore eventStore) {
		// The store is assigned before the loop so each addEvent inserts directly. Otherwise it
		// would append to the list being iterated and cause a ConcurrentModificationException.
		mEventStore = eventStore;

		for (Event event : mPendingEvents) {
			addEvent(event);
		}

		mPendingEvents.clear();
	}

	private boolean isOnlyCellularAvailable() {
		return AndroidVersionUtils.isOnlyCellularAvailable(mConnectivityManager);
	}

	@Override
    public void onConsolidateEvents(final EventStore eventStore) {
		eventStore.execute(new EventStore.AsyncDatabaseRunnable() {
			@Override
            public void run(SQLiteDatabase database) {
				ArrayList<Event> networkEvents = loadNetworkEvents(database);

				// Rows are loaded before the transaction starts. If any addEvent or the delete
				// throws, setTransactionSuccessful is skipped and endTransaction rolls back the
				// delete, so the rows stay for a later pass.
				database.beginTransaction();
				try {
					for (Event event : networkEvents) {
						eventStore.addEvent(event);
					}
					database.delete("NETWORKEVENT", null, null);

					database.setTransactionSuccessful();
				} catch (Exception e) {
					Log.error(e);
				} finally {
					database.endTransaction();
				}

				// Runs after endTransaction because SQLite cannot VACUUM inside a transaction. It
				// compacts the file after rows are deleted, and it runs even when the transaction
				// rolled back.
				database.execSQL("VACUUM");
			}
		});
	}
}
