/*
 * Adds a URL to a page area. The inherited constructor reads the rectangle, and because
 * requiredJSONKeys here appends url to the area's four keys, the base check demands all five
 * before the URL is read. A string that URL rejects becomes a JSONParsingException.
 */
package fi.selbenix.maggio.reader.model;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentDataLink extends ContentDataArea {

	private URL mURL;

	public ContentDataLink() { }

	@Override
	public JSONObject jsonRepresentationInternal() throws JSONException {
		JSONObject json = super.jsonRepresentationInternal();
		// A null URL omits the key, which makes jsonRepresentation fail validation.
		if (mURL != null) json.put("url", mURL.toString());
		return json;
	}

	@Override
	public ArrayList<String> requiredJSONKeys() {
		ArrayList<String> requiredKeys = super.requiredJSONKeys();
		requiredKeys.add("url");
		return requiredKeys;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ContentDataLink@").append(Integer.toHexString(hashCode()))
		.append("{ url='").append(mURL).append("', area='").append(getArea()).append("' }");
		return builder.toString();
	}

	public ContentDataLink(JSONObject json) throws JSONParsingException, JSONException {
		super(json);

		try {
			mURL = new URL(json.getString("url"));
		} catch (MalformedURLException e) {
			throw new JSONParsingException("Invalid URL", e);
		}
	}

	public URL getURL() {
		return mURL;
	}
	
	public void setURL(URL url) {
		mURL = url;
	}

}
