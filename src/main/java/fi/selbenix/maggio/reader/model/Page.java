/*
 * Models one page of an issue: it is read from JSON with an optional portrait and an optional
 * landscape orientation record, written back to JSON, and asked for sizes for rendering, zooming,
 * thumbnails and scaled images. The JSON constructor and the two orientation setters link each
 * orientation back to this page and then rebuild the combined orientation list. The sizing methods
 * read the issue and, for thumbnails, the spread, so setIssue and setSpread must run before them,
 * as their assertions check. Ad pages, meaning those with an ad ID or marked as slot ad pages, use
 * fullscreen layout, and that layout skips zoom-factor scaling.
 */
package fi.selbenix.maggio.reader.model;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.IntSize;
import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.MaggioGlobals;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Page extends BaseModel {
  private Issue mIssue;
  private Article mArticle;
  private int mIndexInIssue;
  private String mGuid;
  private String mAnalyticsID;
  private String mAdID;
  private boolean mIsSlotAdPage;
  /**
   * Runtime-only flag: jsonRepresentationInternal does not write it and the JSON constructor does
   * not read it, and the same holds for mIsSlotAdPage.
   */
  private boolean mAdLoaded;
  private boolean mNoAdsAfter;
  private Spread mSpread;
  private PageOrientation mPortraitPageOrientation;
  private PageOrientation mLandscapePageOrientation;
  /**
   * Portrait record first, then landscape, holding only the non-null ones; it stays null on a page
   * built with the no-argument constructor until an orientation setter runs.
   */
  private ArrayList<PageOrientation> mPageOrientations;

  /**
   * The orientation argument is used only by the assertions. The size comes from the page size
   * passed in, so a 768x1024 page with a maximum zoom factor of 2 gives 1536x2048.
   */
  private IntSize maximumZoomedRenderSizeForOrientationLegacy(Orientation orientation, Size originalPageSize) {
    Assertions.assertTrue(orientation.isValid());
    Assertions.assertTrue(getIssue() != null);
    Assertions.assertTrue(hasPageOrientationForOrientation(orientation));

    Size maximumZoomedRenderSize;
    if (!wantsFullscreenLayout()) {
      maximumZoomedRenderSize = originalPageSize.scale(getIssue().getMaximumZoomFactor());
    } else {
      // ad pages ignore maximumZoomFactor setting
      maximumZoomedRenderSize = originalPageSize;
    }
    return maximumZoomedRenderSize.getIntSize();
  }

  private void updatePageOrientations() {
    // A fresh list is assigned rather than the old one cleared, so a list already returned by
    // getPageOrientations keeps its old contents.
    mPageOrientations = new ArrayList<PageOrientation>();
    if (mPortraitPageOrientation != null) {
      mPageOrientations.add(mPortraitPageOrientation);
    }
    if (mLandscapePageOrientation != null) {
      mPageOrientations.add(mLandscapePageOrientation);
    }
  }

  public Page() {
    super();
  }

  @Override
  public void awakeFromJSONRepresentation(JSONObject jsonObject) {
    super.awakeFromJSONRepresentation(jsonObject);

    // Passes the awake step on to each orientation record that exists; a missing one stays null.
    if (mPortraitPageOrientation != null) {
      mPortraitPageOrientation.awakeFromJSONRepresentation();
    }
    if (mLandscapePageOrientation != null) {
      mLandscapePageOrientation.awakeFromJSONRepresentation();
    }
  }

  public PageOrientation getPageOrientation(Orientation orientation) {
    Assertions.assertTrue(hasPageOrientationForOrientation(orientation));

    // Any orientation other than portrait falls through to the landscape record.
    if (orientation == Orientation.PORTRAIT) {
      return mPortraitPageOrientation;
    } else {
      return mLandscapePageOrientation;
    }
  }

  public boolean hasPageOrientationForOrientation(Orientation orientation) {
    if (orientation == Orientation.PORTRAIT) {
      return (mPortraitPageOrientation != null);
    } else if (orientation == Orientation.LANDSCAPE) {
      return (mLandscapePageOrientation != null);
    }
    // Orientations other than the two named ones never have a record.
    return false;
  }

  @Override
  public boolean isValidJSON(JSONObject jsonObject) throws JSONParsingException {
    if (!super.isValidJSON(jsonObject)) {
      return false;
    }
    // isNull is true for a missing key and for a JSON null, so validation fails only when both
    // orientations are absent; either one alone is enough.
    if (jsonObject.isNull("portraitPageOrientation") && jsonObject.isNull("landscapePageOrientation")) {
      Log.error("Dictionary is missing keys 'portraitPageOrientation' and/or 'landscapePageOrientation', json: '" + jsonObject + "'.");
      return false;
    }
    return true;
  }

  @Override
  public JSONObject jsonRepresentationInternal() throws JSONException {
    JSONObject jsonObject = super.jsonRepresentationInternal();

    // + additional fields
    jsonObject.put("indexInIssue", mIndexInIssue);
    if (mGuid != null)
      jsonObject.put("guid", mGuid);
    if (mAnalyticsID != null)
      jsonObject.put("analyticsID", mAnalyticsID);
    if (mAdID != null)
      jsonObject.put("adID", mAdID);
    if (mPortraitPageOrientation != null)
      jsonObject.put("portraitPageOrientation", mPortraitPageOrientation.jsonRepresentation());
    if (mLandscapePageOrientation != null)
      jsonObject.put("landscapePageOrientation", mLandscapePageOrientation.jsonRepresentation());
    jsonObject.put("noAdsAfter", mNoAdsAfter);
    // - additional fields

    return jsonObject;
  }

  public IntSize maximumZoomedRenderSizeForOrientation(Orientation orientation) {
    Assertions.assertTrue(orientation.isValid());
    Assertions.assertTrue(getIssue() != null);
    Assertions.assertTrue(hasPageOrientationForOrientation(orientation));
    PageOrientation pageOrientation = getPageOrientation(orientation);
    Size originalPageSize = pageOrientation.getPageSize();

    // Native render variants take the scale factor from the display environment and then apply two
    // size caps; other variants use the issue's zoom factor alone.
    if (getIssue().isNativeRenderVariant()) {
      float maxRenderScaleFactor = getIssue().getDisplayEnvironment().getMaxZoomedRenderScaleFactor(
        getIssue().getCustomMaximumZoomFactor(),
        pageOrientation.getOriginalPageSize(),
        originalPageSize,
        getIssue().getMaximumZoomFactor()
      );
      Size maximumZoomedRenderSize = originalPageSize.scale(maxRenderScaleFactor);

      // clamp to maximum bitmap size
      int maxBitmapSize = MaggioGlobals.CANVAS.getMaxBitmapSize();
      // If the maximum bitmap size were 4096 and the scaled size 3072x4608, the height exceeds it
      // and the size is refit into 4096x4096.
      if ((maxBitmapSize < maximumZoomedRenderSize.width) || (maxBitmapSize < maximumZoomedRenderSize.height)) {
        maximumZoomedRenderSize = maximumZoomedRenderSize.scaleToFitInSize(maxBitmapSize, maxBitmapSize);
      }
      // clamp to maximum render size
      if (MaggioGlobals.MAX_RENDER_SIZE < maximumZoomedRenderSize.width ||
          MaggioGlobals.MAX_RENDER_SIZE < maximumZoomedRenderSize.height) {
        maximumZoomedRenderSize = maximumZoomedRenderSize.scaleToFitInSize(MaggioGlobals.MAX_RENDER_SIZE, MaggioGlobals.MAX_RENDER_SIZE);
      }

      return maximumZoomedRenderSize.getIntSize();

    } else {
      // other variants use the legacy implementation
      return maximumZoomedRenderSizeForOrientationLegacy(orientation, originalPageSize);
    }
  }

  public Size maximumZoomedViewSizeForOrientation(Orientation orientation) {
    Assertions.assertTrue(orientation.isValid());
    Assertions.assertTrue(getIssue() != null);
    Assertions.assertTrue(hasPageOrientationForOrientation(orientation));
    PageOrientation pageOrientation = getPageOrientation(orientation);
    Size originalPageSize = pageOrientation.getPageSize();

    Size maximumZoomedViewSize;
    // Fullscreen (ad) pages skip the display-environment factor and return the page size unscaled.
    if (wantsFullscreenLayout() == false) {
      float maxViewScaleFactor = getIssue().getDisplayEnvironment().getMaxZoomedViewScaleFactor(
        getIssue().getCustomMaximumZoomFactor(),
        pageOrientation.getOriginalPageSize(),
        originalPageSize,
        getIssue().getMaximumZoomFactor()
      );
      maximumZoomedViewSize = originalPageSize.scale(maxViewScaleFactor);
    } else {
      // ad pages ignore maximumZoomFactor setting
      maximumZoomedViewSize = originalPageSize;
    }
    return maximumZoomedViewSize;
  }

  @Override
  public ArrayList<String> requiredJSONKeys() {
    ArrayList<String> requiredJSONKeys = super.requiredJSONKeys();

    // + additional fields
    requiredJSONKeys.add("indexInIssue");
    requiredJSONKeys.add("guid");
    // - additional fields

    return requiredJSONKeys;
  }

  public Size scaledImageSize(Size screenSize, Orientation orientation, boolean useZoomedImageSize) {
    // The casts drop any fraction, so a width of 767.9 is passed on as 767.
    return scaledImageSize((int) screenSize.width, (int) screenSize.height, orientation, useZoomedImageSize);
  }

  public void setLandscapePageOrientation(PageOrientation landscapePageOrientation) {
    // Clears the old record's back-reference before replacing it. The argument must be non-null,
    // because setPage is called on it right after the assignment.
    if (mLandscapePageOrientation != null) {
      mLandscapePageOrientation.setPage(null);
    }

    mLandscapePageOrientation = landscapePageOrientation;
    mLandscapePageOrientation.setPage(this);

    updatePageOrientations();
  }

  public void setPortraitPageOrientation(PageOrientation portraitPageOrientation) {
    // Same relinking as the landscape setter, and it needs a non-null argument for the same
    // reason.
    if (mPortraitPageOrientation != null) {
      mPortraitPageOrientation.setPage(null);
    }

    mPortraitPageOrientation = portraitPageOrientation;
    mPortraitPageOrientation.setPage(this);

    updatePageOrientations();
  }

  public Size thumbnailSizeForSpreadOrientation(Orientation spreadOrientation) {
    Assertions.assertTrue(spreadOrientation.isValid());
    Assertions.assertTrue(getIssue() != null);
    Assertions.assertTrue(getSpread() != null);

    Orientation orientation;
    // A spread with a forced page orientation overrides the orientation the caller asked for when
    // choosing the record.
    if (getSpread().hasForcedPageOrientation() == true) {
      orientation = getSpread().getForcedPageOrientation();
    } else {
      orientation = spreadOrientation;
    }
    PageOrientation pageOrientation = getPageOrientation(orientation);
    // getPageOrientation returns null when the chosen orientation has no record; this case logs a
    // warning and yields null.
    if (pageOrientation == null) {
      Log.warn("Page orientation is null.");
      return null;
    }
    ArrayList<Thumbnail> thumbnails = pageOrientation.getThumbnails();
    Assertions.assertTrue(thumbnails.size() > 0);
    boolean portraitOnly = hasPageOrientationForOrientation(Orientation.PORTRAIT) && !hasPageOrientationForOrientation(Orientation.LANDSCAPE);
    boolean isSpreadIssue = getIssue().usesSpreadLayout();
    int thumbnailIndex;
    // A portrait-only page in a spread-layout issue uses its last thumbnail when the spread is
    // portrait and its first when the spread is landscape; with three thumbnails, portrait picks
    // index 2. Every other case uses index 0.
    if (portraitOnly && isSpreadIssue) {
      if (spreadOrientation == Orientation.PORTRAIT) {
        thumbnailIndex = thumbnails.size() - 1;
      } else {
        thumbnailIndex = 0;
      }
    } else {
      thumbnailIndex = 0;
    }
    return thumbnails.get(thumbnailIndex).getSize();
  }

  @Override
  public String toString() {
    StringBuilder stringBuilder = new StringBuilder();

    // identity hash
    stringBuilder.append("Page");
    stringBuilder.append("@");
    // Uses the superclass hashCode, so the text stays the same whatever hashCode this class might
    // define.
    stringBuilder.append(Integer.toHexString(super.hashCode()));
    stringBuilder.append("{ ");

    // custom fields
    stringBuilder.append("indexInIssue="); stringBuilder.append(mIndexInIssue);
    if (mAdID != null) {
      stringBuilder.append(", adID="); stringBuilder.append(mAdID);
    }
    stringBuilder.append(", noAdsAfter="); stringBuilder.append(mNoAdsAfter);

    // closing brace
    stringBuilder.append(" }");

    return stringBuilder.toString();
  }

  public Page(JSONObject jsonObject) throws JSONParsingException, JSONException {
    super(jsonObject);

    // indexInIssue and guid are required and throw if absent, while analyticsID, adID and
    // noAdsAfter stay at their defaults when missing.
    mIndexInIssue = jsonObject.getInt("indexInIssue");
    mGuid = jsonObject.getString("guid");
    if (jsonObject.has("analyticsID")) {
      mAnalyticsID = jsonObject.getString("analyticsID");
    }
    if (jsonObject.has("adID")) {
      mAdID = jsonObject.getString("adID");
    }
    // isNull also skips an orientation given as an explicit JSON null, the same test that
    // isValidJSON applies.
    if (!jsonObject.isNull("portraitPageOrientation")) {
      mPortraitPageOrientation = new PageOrientation(jsonObject.getJSONObject("portraitPageOrientation"));
      mPortraitPageOrientation.setPage(this);
    }
    if (!jsonObject.isNull("landscapePageOrientation")) {
      mLandscapePageOrientation = new PageOrientation(jsonObject.getJSONObject("landscapePageOrientation"));
      mLandscapePageOrientation.setPage(this);
    }
    if (jsonObject.has("noAdsAfter")) {
      mNoAdsAfter = jsonObject.getBoolean("noAdsAfter");
    }
    // Runs after both orientations are set, so the list holds every record that was read.
    updatePageOrientations();
  }

  public Size scaledImageSize(int screenWidth, int screenHeight, Orientation orientation, boolean useZoomedImageSize) {

    PageOrientation pageOrientation = getPageOrientation(orientation);
    Size imageSize = pageOrientation.getPageSize();

    Assertions.assertTrue(imageSize.width > 0 && imageSize.height > 0);

    // Without zoom, an image that already fits the screen on both axes is returned at its own
    // size; in every other case it is scaled.
    if ((useZoomedImageSize != true) && (screenWidth >= imageSize.width) && (screenHeight >= imageSize.height)) {
      // return original size
      return imageSize;
    }
    Size scaledSize = imageSize.scaleToFitInSize(screenWidth, screenHeight);

    // The test compares the requested width with half the issue's screen width for this
    // orientation; with a 1024-wide screen, a 500-wide request is below 512 and takes the refit
    // branch.
    boolean imageIsHalfScreenSize = screenWidth < (getIssue().getScreenSizeForOrientation(orientation).width / 2);
    if (imageIsHalfScreenSize) {
      // fit the page size into the scaled size
      scaledSize = imageSize.scaleToFitInSize(scaledSize);
    }
    // the scaled size is expected to have no fractional part
    Assertions.assertTrue(((int)scaledSize.width == scaledSize.width) && ((int)scaledSize.height == scaledSize.height));
    return scaledSize;
  }

  public String getAdID() { return mAdID; }
  public String getAnalyticsID() { return mAnalyticsID; }
  public Article getArticle() { return mArticle; }
  public String getGuid() { return mGuid; }
  public int getIndexInIssue() { return mIndexInIssue; }
  public Issue getIssue() { return mIssue; }
  public PageOrientation getLandscapePageOrientation() { return mLandscapePageOrientation; }
  public ArrayList<PageOrientation> getPageOrientations() { return mPageOrientations; }
  public PageOrientation getPortraitPageOrientation() { return mPortraitPageOrientation; }
  public Spread getSpread() { return mSpread; }

  public boolean isAdLoaded() { return mAdLoaded; }
  /**
   * A page counts as an ad when it has an ad ID or is marked as a slot ad page, even without an ad
   * ID.
   */
  public boolean isAdPage() { return (mAdID != null) || isSlotAdPage(); }
  public boolean isNoAdsAfter() { return mNoAdsAfter; }
  public boolean isSlotAdPage() { return mIsSlotAdPage; }

  public void setAdID(String adID) { mAdID = adID; }
  public void setAdLoaded(boolean adLoaded) { mAdLoaded = adLoaded; }
  public void setAnalyticsID(String analyticsID) { mAnalyticsID = analyticsID; }
  public void setArticle(Article article) { mArticle = article; }
  public void setGuid(String guid) { mGuid = guid; }
  public void setIndexInIssue(int indexInIssue) { mIndexInIssue = indexInIssue; }
  public void setIssue(Issue issue) { mIssue = issue; }
  public void setNoAdsAfter(boolean noAdsAfter) { mNoAdsAfter = noAdsAfter; }
  public void setSlotAdPage(boolean isAdSlotPage) { mIsSlotAdPage = isAdSlotPage; }
  public void setSpread(Spread spread) { mSpread = spread; }



  /**
   * Fullscreen layout is exactly the ad-page test, so every ad page skips the zoom-factor scaling
   * in the size methods above.
   */
  public boolean wantsFullscreenLayout() {
    return isAdPage();
  }
}
