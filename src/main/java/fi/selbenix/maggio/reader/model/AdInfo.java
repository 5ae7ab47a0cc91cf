/*
 * Models an ad package record that is read from a JSON object and written back to one. The JSON
 * constructor first lets BaseModel check that identifier, packageURL and byteSize are present,
 * then reads them. A bad URL string becomes a JSONParsingException. jsonRepresentationInternal
 * writes the same three keys, so jsonRepresentation fails its key check while the identifier or
 * URL is null.
 */
package fi.selbenix.maggio.reader.model;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AdInfo extends BaseModel {

	private long mByteSize = 0;
	private String mIdentifier;
	private URL mPackageURL;

	public AdInfo() { }

	@Override
	public JSONObject jsonRepresentationInternal() throws JSONException {
		JSONObject json = super.jsonRepresentationInternal();
		if (mIdentifier != null) json.put("identifier", mIdentifier);
		if (mPackageURL != null) json.put("packageURL", mPackageURL.toString());
		// byteSize is a primitive long with no null state, so it is written every time, even as 0
		// on an object built with the empty constructor.
		json.put("byteSize", mByteSize);
		return json;
	}
	
	@Override
	public ArrayList<String> requiredJSONKeys() {
		ArrayList<String> requiredKeys = super.requiredJSONKeys();
		requiredKeys.add("identifier");
		requiredKeys.add("packageURL");
		requiredKeys.add("byteSize");
		return requiredKeys;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("AdInfo@").append(Integer.toHexString(super.hashCode()))
			.append("{ identifier='").append(mIdentifier).append("', ")
			.append("url='").append(mPackageURL).append("', ")
			.append("size=").append(mByteSize).append(" }");
		return builder.toString();
	}
	
	public AdInfo(JSONObject json) throws JSONParsingException, JSONException {
		super(json);

		mIdentifier = json.getString("identifier");
		try {
			mPackageURL = new URL(json.getString("packageURL"));
		} catch (MalformedURLException e) {
			// Wrapping the MalformedURLException keeps the constructor's failures to the two JSON
			// exception types it declares.
			throw new JSONParsingException("Malformed URL", e);
		}

		mByteSize = json.getLong("byteSize");
	}

	public long getByteSize() {
		return mByteSize;
	}

	public String getIdentifier() {
		return mIdentifier;
	}
	
	public URL getPackageURL() {
		return mPackageURL;
	}
	
	public void setByteSize(long byteSize) {
		mByteSize = byteSize;
	}
	
	public void setIdentifier(String identifier) {
		mIdentifier = identifier;
	}
	
	public void setPackageURL(URL packageURL) {
		mPackageURL = packageURL;
	}

}
