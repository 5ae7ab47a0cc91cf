/*
 * Represents a rectangle on a page, read from left, top, width and height and stored as a RectF
 * whose right and bottom are computed. Serialising converts it back, so left 10, top 20, width 30
 * and height 40 become RectF(10, 20, 40, 60) and are written back as width 30 and height 40.
 */
package fi.selbenix.maggio.reader.model;

import android.graphics.RectF;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentDataArea extends BaseModel {

	public RectF mArea;

	public ContentDataArea() { }

	@Override
	public JSONObject jsonRepresentationInternal() throws JSONException {
		JSONObject json = super.jsonRepresentationInternal();
		// With no area, none of the four required keys is written, so jsonRepresentation fails its
		// validation.
		if (mArea != null) {
			json.put("left", mArea.left);
			json.put("top", mArea.top);
			json.put("width", mArea.width());
			json.put("height", mArea.height());
		}
		return json;
	}

	@Override
	public ArrayList<String> requiredJSONKeys() {
		ArrayList<String> requiredKeys = super.requiredJSONKeys();
		requiredKeys.add("left");
		requiredKeys.add("top");
		requiredKeys.add("width");
		requiredKeys.add("height");
		return requiredKeys;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ContentDataArea@").append(Integer.toHexString(hashCode()))
			.append("{ area='").append(mArea).append("' }");
		return builder.toString();
	}

	public ContentDataArea(JSONObject json) throws JSONParsingException, JSONException {
		super(json);

		// JSON numbers are read as doubles and narrowed to float for RectF.
		float left = (float) json.getDouble("left");
		float top = (float) json.getDouble("top");

		float width = (float) json.getDouble("width");
		float height = (float) json.getDouble("height");

		float right = left + width;
		float bottom = top + height;

		mArea = new RectF(left, top, right, bottom);
	}

	public RectF getArea() {
		return mArea;
	}
	
	public void setArea(RectF area) {
		mArea = area;
	}

}
