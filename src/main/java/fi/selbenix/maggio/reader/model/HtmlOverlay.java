/*
 * Describes an HTML overlay stored in a folder under the issue's base path, together with its
 * intrinsic size. getIndexHtmlPathUrl joins that base path, filePath and index.html into a file
 * URI. For example, base /data/issue and filePath overlays/a give
 * file:/data/issue/overlays/a/index.html.
 */
package fi.selbenix.maggio.reader.model;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class HtmlOverlay extends BaseModel {

	public static final String INDEX_FILENAME = "index.html";
	private String mFilePath;
	private Size mIntrinsicSize;

	public HtmlOverlay() { }

	public String getIndexHtmlPathUrl(Page page) {
		// The page is used only to reach its issue's base path, so it must belong to an issue.
		File overlayPath = new File(page.getIssue().getIssueBasePath().getAbsolutePath(), getFilePath());
		File indexHtmlFile = new File(overlayPath, INDEX_FILENAME);
		return indexHtmlFile.toURI().toString();
	}

	@Override
	public JSONObject jsonRepresentationInternal() throws JSONException {
		JSONObject json = super.jsonRepresentationInternal();
		if (mFilePath != null) json.put("filePath", mFilePath);
		// mIntrinsicSize must be set, because it is serialised without a null check.
		json.put("intrinsicSize", mIntrinsicSize.jsonRepresentation());
		return json;
	}

	@Override
	public ArrayList<String> requiredJSONKeys() {
		ArrayList<String> requiredKeys = super.requiredJSONKeys();
		requiredKeys.add("filePath");
		requiredKeys.add("intrinsicSize");
		return requiredKeys;
	}

	public HtmlOverlay(JSONObject json) throws JSONParsingException, JSONException {
		super(json);

		mFilePath = json.getString("filePath");
		// The nested intrinsicSize object is parsed by Size's own JSON constructor.
		mIntrinsicSize = new Size(json.getJSONObject("intrinsicSize"));
	}

	public String getFilePath() {
		return mFilePath;
	}

	public Size getIntrinsicSize() {
		return mIntrinsicSize;
	}

	/**
	 * A size with either dimension zero or negative counts as absent, as does null.
	 */
	public boolean hasIntrinsicSize() {
		Size size = mIntrinsicSize;
		if (size == null || size.width <= 0 || size.height <= 0)
			return false;
		return true;
	}
	
	public void setFilePath(String filePath) {
		mFilePath = filePath;
	}
	
	public void setIntrinsicSize(Size intrinsicSize) {
		mIntrinsicSize = intrinsicSize;
	}

}
