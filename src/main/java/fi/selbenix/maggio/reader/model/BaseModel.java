/*
 * Serves as the base for JSON-backed models with a two-phase life cycle. The JSON constructor
 * validates the subclass's requiredJSONKeys and keeps the source object. The no-argument
 * awakeFromJSONRepresentation later passes that object to the subclass hook and then drops it.
 * jsonRepresentation builds output through jsonRepresentationInternal and checks it against the
 * same key list, so every subclass must write each key it requires.
 */
package fi.selbenix.maggio.reader.model;

import fi.selbenix.common.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract public class BaseModel {

	private JSONObject mSourceJSONRepresentation;

	public BaseModel() { }

	/**
	 * Returns the JSONObject elements of the given array as a list; elements
	 * that cannot be read as objects are skipped.
	 * 
	 * @param objects
	 */
	public static ArrayList<JSONObject> jsonObjectArray(JSONArray objects) {
		// A null array yields an empty list rather than an exception.
		ArrayList<JSONObject> jsonObjects = new ArrayList<JSONObject>();

		if (objects != null) {
			for (int i = 0; i < objects.length(); i++) {
				try {
					JSONObject object = objects.getJSONObject(i);
					jsonObjects.add(object);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return jsonObjects;
	}

	public final void awakeFromJSONRepresentation() {
		awakeFromJSONRepresentation(mSourceJSONRepresentation);
		// Dropping the source means a second call passes null to the hook.
		mSourceJSONRepresentation = null;
	}

	/**
	 * Returns true or throws a JSONParsingException naming the first missing key, in the order
	 * requiredJSONKeys lists them. org.json's get throws JSONException for an absent key, which is
	 * rethrown here with that key in the message.
	 */
	public boolean isValidJSON(JSONObject json) throws JSONParsingException {
		for (String key : requiredJSONKeys()) {
			try {
				if (json.get(key) == null) {
					throw new JSONParsingException("Invalid JSON for " + this + ": '" + json + "' is missing key '" + key + "'");
				}
			} catch (JSONException e) {
				throw new JSONParsingException("Invalid JSON for " + this + ": '" + json + "' is missing key '" + key + "'", e);
			}
		}
		return true;
	}

	public final JSONObject jsonRepresentation() throws JSONException {
		JSONObject json = jsonRepresentationInternal();

		try {
			if (!isValidJSON(json)) {
				Log.warn("Invalid JSON for '" + this + "', json: '" + json + "'. Required keys '" + requiredJSONKeys() + "'.");
				throw new JSONException("Invalid internal JSON representation");
			}
		} catch (JSONParsingException e) {
			Log.warn("Invalid JSON for '" + this + "', json: '" + json + "'. Required keys '" + requiredJSONKeys() + "'.", e);
			// Validation failures reach callers only as JSONException, matching the method's
			// declared exception.
			throw new JSONException("Invalid internal JSON representation");
		}

		return json;
	}

	public BaseModel(JSONObject json) throws JSONParsingException, JSONException {
		// This runs before subclass fields are initialised, so requiredJSONKeys overrides must not
		// depend on instance state.
		if (!isValidJSON(json)) {
			throw new JSONParsingException("Invalid JSON dictionary for " + this + ": '" + json + "'");
		}
		mSourceJSONRepresentation = json;
	}

	/**
	 * The default hook does nothing, for models with no cross-references to resolve.
	 */
	public void awakeFromJSONRepresentation(JSONObject json) { }

	public JSONObject jsonRepresentationInternal() throws JSONException {
		return new JSONObject();
	}

	public ArrayList<String> requiredJSONKeys() {
		return new ArrayList<String>();
	}
}
