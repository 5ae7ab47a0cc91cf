/*
 * Models one article of an issue, built in two phases. The JSON constructor reads the scalar
 * fields; id and showInTOC are read without a has check, so their absence throws JSONException.
 * Pages are resolved later in awakeFromJSONRepresentation, which maps each entry of pageIndexes to
 * the issue's page at that index and links the page back to this article. setIssue must therefore
 * be called before the awake step, and serialising writes the pages back as their indexes in the
 * issue.
 */
package fi.selbenix.maggio.reader.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Article extends BaseModel {

	/**
	 * @brief Spread layout mode for article
	 * <table border="1">
	 * 	<tr><td>Int</td><td>SpreadLayoutMode</td></tr>
	 * 	<tr><td>0</td><td>INVALID</td></tr>
	 * 	<tr><td>1</td><td>DEFAULT</td></tr>
	 * 	<tr><td>2</td><td>FIRST_PAGE_ON_LEFT</td></tr>
	 * 	<tr><td>3</td><td>FIRST_PAGE_ON_RIGHT</td></tr>
	 * </table>
	 */
	public static enum SpreadLayoutMode {
		INVALID,
		DEFAULT,
		FIRST_PAGE_ON_LEFT,
		FIRST_PAGE_ON_RIGHT;

		/**
		 * Any value outside 1 to 3, for example 0 or 7, maps to INVALID, and toInt maps INVALID to
		 * 0, so a stored 7 is written back as 0.
		 */
		public static SpreadLayoutMode fromInt(int param) { 
			if (param == 1) return DEFAULT;
			if (param == 2) return FIRST_PAGE_ON_LEFT;
			if (param == 3) return FIRST_PAGE_ON_RIGHT;
			return INVALID;
		}

		public int toInt() { 
			if (this == DEFAULT) return 1;
			if (this == FIRST_PAGE_ON_LEFT) return 2;
			if (this == FIRST_PAGE_ON_RIGHT) return 3;
			return 0; 
		}
	}

	private String mAuthor;
	private String mGuid;
	private String mID;
	private String mKicker;
	private ArrayList<Page> mPages;
	private boolean mShowInToc;
	private String mShortDescription;
	private SpreadLayoutMode mSpreadLayoutMode;
	private String mTitle;
	private Issue mIssue;

	public Article() { }

	@Override
	public void awakeFromJSONRepresentation(JSONObject json) {
		super.awakeFromJSONRepresentation(json);

		Issue issue = getIssue();
		if (issue == null) {
			throw new IllegalStateException("Issue is null");
		}

		try {
			ArrayList<Page> articlePages = new ArrayList<Page>();
			JSONArray jsonPageIndexes = json.getJSONArray("pageIndexes");
			for (int i = 0; i < jsonPageIndexes.length(); i++) {
				int pageIndex = jsonPageIndexes.getInt(i);
				// An index outside the issue's page list throws IndexOutOfBoundsException, which
				// the JSONException handler does not catch.
				Page page = issue.getPages().get(pageIndex);
				page.setArticle(this);
				articlePages.add(page);
			}
			// mPages is assigned only after every index resolves, so a failing entry leaves the
			// old list in place, though pages visited before it already point at this article.
			mPages = articlePages;
		} catch (JSONException e) {
			throw new IllegalArgumentException("Invalid pageIndexes", e);
		}
	}

	@Override
	public JSONObject jsonRepresentationInternal() throws JSONException {
		JSONObject json = super.jsonRepresentationInternal();
		if (mID != null) json.put("id", mID);
		if (mGuid != null) json.put("guid", mGuid);
		if (mTitle != null) json.put("title", mTitle);
		if (mAuthor != null) json.put("author", mAuthor);
		if (mKicker != null) json.put("kicker", mKicker);
		if (mShortDescription != null) json.put("shortDescription", mShortDescription);
		json.put("showInTOC", mShowInToc);
		// The mode is stored as its integer code, for example FIRST_PAGE_ON_LEFT as 2.
		if (mSpreadLayoutMode != null) json.put("spreadLayoutMode", mSpreadLayoutMode.toInt());

		// mPages must have been set by setPages or the awake step, since iterating a null list
		// throws.
		JSONArray jsonPageIndexes = new JSONArray();
		for (Page page : mPages) {
			jsonPageIndexes.put(page.getIndexInIssue());
		}
		json.put("pageIndexes", jsonPageIndexes);

		return json;
	}

	@Override
	public ArrayList<String> requiredJSONKeys() {
		ArrayList<String> requiredKeys = super.requiredJSONKeys();
		// Only pageIndexes is checked here, so the constructor's base check passes even without id
		// or showInTOC; those fail later in their getString and getBoolean reads.
		requiredKeys.add("pageIndexes");
		return requiredKeys;
	}


	/**
	 * Each page is linked back to this article, matching what the awake step does.
	 */
	public void setPages(ArrayList<Page> pages) {
		mPages = pages;

		for (Page page : mPages) {
			page.setArticle(this);
		}
	}

	public Article(JSONObject json) throws JSONParsingException, JSONException {
		super(json);

		mID = json.getString("id");

		if (json.has("guid")) {
			mGuid = json.getString("guid");
		}

		if (json.has("title")) {
			mTitle = json.getString("title");
		}
		
		if (json.has("author")) {
			mAuthor = json.getString("author");
		}
		
		if (json.has("kicker")) {
			mKicker = json.getString("kicker");
		}
		
		if (json.has("shortDescription")) {
			mShortDescription = json.getString("shortDescription");
		}
		
		mShowInToc = json.getBoolean("showInTOC");
		
		if (json.has("spreadLayoutMode")) {
			mSpreadLayoutMode = SpreadLayoutMode.fromInt(json.getInt("spreadLayoutMode"));
		}
	}

	public String getAuthor() {
		return mAuthor;
	}

	public Page getFirstPage() {
		// Throws on an empty page list, as does getIndexOfFirstPage.
		return getPages().get(0);
	}
	
	public String getGuid() {
		return mGuid;
	}

	public String getID() {
		return mID;
	}

	public int getIndexOfFirstPage() {
		return getPages().get(0).getIndexInIssue();
	}

	public int getIndexOfFirstPageForDisplay() {
		// Converts the zero-based index to a one-based page number, so a first page at index 0
		// displays as 1.
		return getIndexOfFirstPage() + 1;
	}

	public Issue getIssue() {
		return mIssue;
	}

	public String getKicker() {
		return mKicker;
	}

	public ArrayList<Page> getPages() {
		return mPages;
	}

	public String getShortDescription() {
		return mShortDescription;
	}

	public SpreadLayoutMode getSpreadLayoutMode() {
		return mSpreadLayoutMode;
	}

	public String getTitle() {
		return mTitle;
	}

	public boolean isShownInToc() {
		return mShowInToc;
	}

	public void setAuthor(String author) {
		mAuthor = author;
	}
	
	public void setGuid(String guid) {
		mGuid = guid;
	}
	
	public void setID(String id) {
		mID = id;
	}

	public void setIssue(Issue issue) {
		mIssue = issue;
	}
	
	public void setKicker(String kicker) {
		mKicker = kicker;
	}

	public void setShortDescription(String shortDescription) {
		mShortDescription = shortDescription;
	}

	public void setShowInToc(boolean showInToc) {
		mShowInToc = showInToc;
	}

	public void setSpreadLayoutMode(SpreadLayoutMode spreadLayoutMode) {
		mSpreadLayoutMode = spreadLayoutMode;
	}

	public void setTitle(String title) {
		mTitle = title;
	}
}
