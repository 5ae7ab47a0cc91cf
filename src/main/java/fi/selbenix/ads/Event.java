package fi.selbenix.ads;

import fi.selbenix.common.Helpers;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A hit/event with a timestamp
 *
 */
public class Event {
	/**
	 * Kept as serialized JSON strings so they can be stored directly in and read back from
	 * database text columns.
	 */
	public final String nameJSON;
	public final String parametersJSON;
	public final long timestamp;

	/**
	 * Constructs an event.
	 *
	 * @param event     JSON encoded event containing event name and parameters.
	 * @param timestamp the timestamp to be used
	 * @throws JSONException in the case of an invalid event JSON object
	 */
	private Event(JSONObject event, long timestamp) throws JSONException {
		nameJSON = event.getJSONArray("name").toString();
		this.timestamp = timestamp;
		// "parameters" is optional. When it is absent, parametersJSON is null rather than "{}".
		if (event.has("parameters")) {
			parametersJSON = event.getJSONObject("parameters").toString();
		} else {
			parametersJSON = null;
		}
	}

	public static Event createEventWithTimestamp(JSONObject event, long timestamp) throws JSONException {
		return new Event(event, timestamp);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("Event{name='");
		sb.append(nameJSON).append('\'').append(", parameters='");
		sb.append(parametersJSON).append('\'').append(", timestamp='");
		return sb.append(timestamp).append("}").toString();
	}

	/**
	 * Takes already serialized JSON and does no validation. This is used when loading rows back
	 * from the database.
	 */
	public static Event createEventWithTimestamp(String eventName, String eventParameters, long timestamp) {
		return new Event(eventName, eventParameters, timestamp);
	}

	private Event(String eventName, String eventParameters, long timestamp) {
		nameJSON = eventName;
		parametersJSON = eventParameters;
		this.timestamp = timestamp;
	}

	/**
	 * Constructs an event with the current timestamp.
	 *
	 * @param event JSON encoded event containing event name and parameters.
	 * @throws JSONException in the case of an invalid event JSON object
	 */
	public static Event createEventWithCurrentTimestamp(JSONObject event) throws JSONException {
		// The timestamp is taken via Helpers.getDateAsSeconds, a seconds-based value, not
		// milliseconds.
		return new Event(event, Helpers.getDateAsSeconds());
	}
}
