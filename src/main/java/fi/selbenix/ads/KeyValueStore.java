package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.Clock;
import fi.selbenix.ads.interfaces.ReadWriteKeyValueStore;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for persisting simple key-value pairs on disk so they can be persisted across
 * app restarts. The data is persisted on a file as a JSON in the following format:
 * {
 * "key1": {"value": "value1", "creation_date": 123456789, "max_age": 123456789},
 * "key2": {"value": "value2", "creation_date": 234567891, "max_age": 123456789},
 * ...
 * "keyN": {"value": "valueN", "creation_date": 345678912, "max_age": 123456789}
 * }
 * <p>
 * The class uses the executor passed in for storing the values on disk asynchronously.
 * The data is read from the disk at time of class initialization.
 *
 */
public class KeyValueStore implements ReadWriteKeyValueStore {

	/**
	 * 180 days: 180 * 86,400,000 = 15,552,000,000 ms. The L suffix forces long arithmetic so the
	 * product does not overflow int.
	 */
	private static final long SIX_MONTHS_MILLISECONDS = 180 * 24 * 60 * 60 * 1000L;
	private final Executor mExecutor;
	private final File mEntriesFile;
	private final Clock mClock;

	private final Map<String, Entry> mEntries = new HashMap<>();

	/**
	 * Represents an entry in the store, containing the value and an upper limit in milliseconds
	 * of how long the value is considered to be valid after it was created.
	 */
	public static class Entry {

		public static final String CREATION_DATE_KEY = "creation_date";
		public static final String MAX_AGE_KEY = "max_age";
		public static final String VALUE_KEY = "value";
		private final String mValue;
		private final Date mCreationDate;
		private final long mMaxAge;

		public Entry(String value, Date creationDate, long maxAge) {
			this.mValue = value;
			this.mCreationDate = creationDate;
			this.mMaxAge = maxAge;
		}

		public JSONObject getJsonObject() {

			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put(Entry.VALUE_KEY, mValue);
				jsonObject.put(Entry.CREATION_DATE_KEY, mCreationDate.getTime());
				jsonObject.put(Entry.MAX_AGE_KEY, mMaxAge);
				return jsonObject;
			} catch (JSONException e) {
				Log.error(e);
				return null;
			}
		}

		public Entry(JSONObject jsonObject) throws JSONException {
			mValue = jsonObject.getString(Entry.VALUE_KEY);
			// Entries in the older format with only "date" get the six-month max age.
			if (jsonObject.has("date")) {
				// Previous version field for stored date. Migrating:
				mCreationDate = new Date(jsonObject.getLong("date"));
				mMaxAge = SIX_MONTHS_MILLISECONDS;
			} else {
				mCreationDate = new Date(jsonObject.getLong(Entry.CREATION_DATE_KEY));
				mMaxAge = jsonObject.getLong(Entry.MAX_AGE_KEY);
			}
		}

		public Date getCreationDate() {
			return mCreationDate;
		}

		public long getMaxAge() {
			return mMaxAge;
		}

		public String getValue() {
			return mValue;
		}
	}

	/**
	 * Constructor
	 *
	 * @param entriesFile path of the file where the entries will be persisted
	 * @param executor    the task queue to use for storing the key-value pairs on disk asynchronously
	 */
	public KeyValueStore(File entriesFile, Executor executor, Clock mClock) {
		this.mEntriesFile = entriesFile;
		this.mExecutor = executor;
		this.mClock = mClock;
		readPersistedValues();
	}

	private Map<String, Entry> getPrunedEntries(Map<String, Entry> entries) {
		Map<String, Entry> prunedEntries = new HashMap<>();
		Set<String> keys = entries.keySet();

		for (String key : keys) {
			Entry entry = entries.get(key);
			if (isEntryValid(entry)) {
				prunedEntries.put(key, entry);
			}
		}
		return prunedEntries;
	}

	/**
	 * All or nothing: a single malformed entry makes the whole result empty, so the store starts
	 * empty.
	 */
	private static Map<String, Entry> getValidatedEntries(JSONObject jsonObject) {
		Map<String, Entry> entries;
		entries = new HashMap<>();
		for (Iterator<String> iterator = jsonObject.keys(); iterator.hasNext(); ) {
			String key = iterator.next();
			Entry entry;
			try {
				JSONObject entryJson = jsonObject.getJSONObject(key);
				entry = new Entry(entryJson);
			} catch (JSONException e) {
				Log.error(e);
				entries.clear();
				break;
			}

			entries.put(key, entry);
		}
		return entries;
	}

	/**
	 * Ages are in milliseconds. An entry whose age exactly equals max age is still valid. A clock
	 * set behind the creation date gives a negative age, which counts as valid.
	 */
	private boolean isEntryValid(Entry entry) {
		long age = mClock.getCurrentDate().getTime() - entry.getCreationDate().getTime();
		return age <= entry.getMaxAge();
	}

	/**
	 * The JSON is built on the calling thread, so the executor writes a snapshot. Later changes to
	 * mEntries do not affect a write that is already queued.
	 */
	private void persistValues() {
		JSONObject jsonObject = new JSONObject();
		Set<String> keys = mEntries.keySet();
		for (String key : keys) {
			Entry entry = mEntries.get(key);
			try {
				jsonObject.put(key, entry.getJsonObject());
			} catch (JSONException e) {
				Log.error(e);
				return;
			}
		}

		mExecutor.execute(() -> Helpers.saveStringToDisk(mEntriesFile, jsonObject.toString()));
	}

	private void readPersistedValues() {

		JSONObject json = Helpers.loadJsonObject(mEntriesFile);
		if (json == null) {
			return;
		}

		Map<String, Entry> entries = getValidatedEntries(json);
		// Expired entries are dropped on load but not written back until the next persist.
		entries = getPrunedEntries(entries);
		mEntries.clear();
		mEntries.putAll(entries);
	}

	public void clear() {
		mEntries.clear();
		persistValues();
	}

	@Override
	public String get(String key) {
		Entry entry = mEntries.get(key);
		if (entry == null) {
			return null;
		}
		// Expiry is checked lazily on read. An expired entry is removed and the file is rewritten.
		if (!isEntryValid(entry)) {
			mEntries.remove(key);
			persistValues();
			return null;
		}
		return entry.getValue();
	}

	@Override
	public void set(String key, String value) {
		set(key, value, SIX_MONTHS_MILLISECONDS / 1000.0);
	}

	@Override
	public void set(String key, String value, double maxAge) {
		// A null value deletes the key, so null is never stored.
		if (value != null) {
			// Fractional seconds are truncated. For example, 1.5 becomes 1500 ms, and 0.0004
			// becomes 0, which expires almost immediately.
			Entry entry = new Entry(value, mClock.getCurrentDate(), (long) (maxAge * 1000));
			mEntries.put(key, entry);
		} else {
			mEntries.remove(key);
		}
		persistValues();
	}
}
