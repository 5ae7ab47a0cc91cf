/*
 * Models one issue as a tree of spreads, pages, articles and ad descriptions, built either from a
 * JSON object or from a list of articles passed to setArticles. The JSON constructor builds the
 * spreads first and then collects their pages, linking every child back to this issue. setArticles
 * instead collects the pages from the articles and can rebuild the spreads from them. The layout
 * methods read screen sizes from a static display environment, so configure must run before any of
 * them. jsonRepresentationInternal writes the same keys back in the form that the constructor
 * reads.
 */
package fi.selbenix.maggio.reader.model;

import android.graphics.Rect;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.model.view.DisplayEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Root model object; each spread, page and article it creates or receives gets a back-reference to
 * it.
 */
@SuppressWarnings("WeakerAccess")
public class Issue extends BaseModel {

    /**
     * Spacing is added to the left of the first column, to the right of the last column and
     * between each pair of columns.
     */
    public static int GRID_CELL_SPACING = 10;         // in pixels
    /**
     * Sets how many thumbnail columns share the screen width, and scales how many spreads the TOC
     * grid shows.
     */
    public static int GRID_PORTRAIT_COLUMNS = 2;

    public static int CURRENT_FILE_FORMAT_VERSION = 20;
    public static int ARCHIVE_VERSION_MINIMUM = 1;

    public static int METADATA_VERSION_MINIMUM = 1;

    private int mFileFormatVersionNumber;
    private String mID; // identifier
    private String mGUID;
    private int mMetadataVersion;
    private int mPackageVersion;
    private String mTitle;
    private String mLongDescription;
    private String mVariantName;
    private String mProductName;
    private String mProductTag;
    private String mProduct;
    private Date mPublishDate;
    private boolean mSupportsPortrait;
    private boolean mSupportsLandscape;
    private boolean mSupportsZooming;
    private float mMaximumZoomFactor;
    /**
     * -1 is both the initial value and the value the JSON constructor resets it to, so a custom
     * factor only ever comes from the setter; it is never serialized.
     */
    private float mCustomMaximumZoomFactor = -1.0f;
    private boolean mUsesSpreadLayout;
    /**
     * Stays true for issues built from JSON, which keep their parsed spreads; the no-arg
     * constructor sets it to false so that setArticles rebuilds the spreads.
     */
    private boolean mNoSpreadsFromArticles = true;
    private boolean mMandatoryPagesProcessed;

    private String mPortraitThumbnailPath;
    private String mLandscapeThumbnailPath;

    private ArrayList<Spread> mSpreads;
    private ArrayList<Page> mAllPages;
    private ArrayList<Article> mArticles;
    private ArrayList<Article> mArticlesForToc;
    private HashMap<String, AdInfo> mAdInfos;
    private String mAdSlotName;
    private String mCommonBitmapStorePath;

    /**
     * Shared by every Issue instance; it stays null until configure is called, and each
     * screen-size method dereferences it.
     */
    private static DisplayEnvironment DISPLAY_ENVIRONMENT;

    /**
     * Must run before any layout or screen-size method; a later call replaces the environment for
     * all issues at once.
     */
    public static void configure(final DisplayEnvironment environment) {
        Log.info("Issue configure: Screen portrait size  " + environment.getScreenPortraitSize());
        Log.info("Issue configure: Screen landscape size " + environment.getScreenLandscapeSize());

        DISPLAY_ENVIRONMENT = environment;
    }

    /**
     * These two paths are never read from or written to JSON; they are set only through their
     * setters.
     */
    private File mIssueBasePath;
    private File mAdsContainerPath;

    /**
     * getString, getInt and similar calls throw JSONException when a key is absent, so the
     * unguarded keys are required. Keys tested with has are optional and stay null when absent.
     */
    public Issue(final JSONObject jsonObject) throws JSONParsingException, JSONException {
        super(jsonObject);
        this.mFileFormatVersionNumber = jsonObject.getInt("fileFormatVersionNumber");
        this.mID = jsonObject.getString("ID");
        this.mGUID = jsonObject.getString("guid");
        this.mMetadataVersion = jsonObject.getInt("metadataVersion");
        this.mPackageVersion = jsonObject.getInt("packageVersion");
        this.mTitle = jsonObject.getString("title");
        if (jsonObject.has("longDescription")) {
            this.mLongDescription = jsonObject.getString("longDescription");
        }
        this.mVariantName = jsonObject.getString("variantName");
        this.mProductName = jsonObject.getString("productName");

        if (jsonObject.has("productTag")) {
            this.mProductTag = jsonObject.getString("productTag");
        }
        if (jsonObject.has("product")) {
            this.mProduct = jsonObject.getString("product");
        }
        // The publish date is stored as a string of epoch milliseconds; a non-numeric value makes
        // Long.parseLong throw NumberFormatException.
        if (jsonObject.has("publishDate")) {
            final String publishDateStr = jsonObject.getString("publishDate");
            if (publishDateStr != null) {
                this.mPublishDate = new Date(Long.parseLong(publishDateStr));
            }
        }
        this.mSupportsPortrait = jsonObject.getBoolean("supportsPortrait");
        this.mSupportsLandscape = jsonObject.getBoolean("supportsLandscape");
        this.mSupportsZooming = jsonObject.getBoolean("supportsZooming");
        this.mMaximumZoomFactor = (float) jsonObject.getDouble("maximumZoomFactor");
        this.mCustomMaximumZoomFactor = -1; // reset this always!
        this.mUsesSpreadLayout = jsonObject.getBoolean("usesSpreadLayout");
        this.mMandatoryPagesProcessed = jsonObject.getBoolean("mandatoryPagesProcessed");

        if (jsonObject.has("portraitThumbnailPath")) {
            this.mPortraitThumbnailPath = jsonObject.getString("portraitThumbnailPath");
        }
        if (jsonObject.has("landscapeThumbnailPath")) {
            this.mLandscapeThumbnailPath = jsonObject.getString("landscapeThumbnailPath");
        }

        // Spreads are linked to this issue before the pages are gathered, so each page can later
        // reach its spread and its issue.
        final ArrayList<Spread> spreadsArray = new ArrayList<>();
        final ArrayList<JSONObject> jsonObjectsForSpreads = jsonObjectArray(jsonObject.getJSONArray("spreads"));
        for (final JSONObject spreadJsonDict : jsonObjectsForSpreads) {
            final Spread spread = new Spread(spreadJsonDict);
            spread.setIssue(this);
            spreadsArray.add(spread);
        }
        this.mSpreads = spreadsArray;

        // The page list follows spread order, with the left page before the right page, and skips
        // a missing half. A spread with only a right page therefore adds one page.
        final ArrayList<Page> pagesArray = new ArrayList<>();
        for (Spread spread : mSpreads) {
            if (spread.getLeftPage() != null) {
                spread.getLeftPage().setSpread(spread);
                spread.getLeftPage().setIssue(this);
                pagesArray.add(spread.getLeftPage());
            }
            if (spread.getRightPage() != null) {
                spread.getRightPage().setSpread(spread);
                spread.getRightPage().setIssue(this);
                pagesArray.add(spread.getRightPage());
            }
        }
        this.mAllPages = pagesArray;

        // Articles keep their JSON order; the TOC list is a filtered subset of the same article
        // objects. It is empty rather than null when no article is shown.
        final ArrayList<Article> articlesArray = new ArrayList<>();
        final ArrayList<Article> articlesArrayForToc = new ArrayList<>();
        final ArrayList<JSONObject> jsonObjectsForArticles = jsonObjectArray(jsonObject.getJSONArray("articles"));
        for (final JSONObject articleJsonDict : jsonObjectsForArticles) {
            final Article article = new Article(articleJsonDict);
            article.setIssue(this);
            articlesArray.add(article);

            if (article.isShownInToc()) {
                articlesArrayForToc.add(article);
            }
        }
        this.mArticles = articlesArray;
        this.mArticlesForToc = articlesArrayForToc;

        if (jsonObject.has("adInfos")) {
            // Ad infos are keyed by their identifier; a later entry with the same identifier
            // replaces an earlier one. The map stays null when the key is absent.
            HashMap<String, AdInfo> adInfosDict = new HashMap<>();
            final ArrayList<JSONObject> adInfoJSONA = jsonObjectArray(jsonObject.getJSONArray("adInfos"));
            for (final JSONObject adInfoJsonDict : adInfoJSONA) {
                AdInfo adInfo = new AdInfo(adInfoJsonDict);
                adInfosDict.put(adInfo.getIdentifier(), adInfo);
            }
            mAdInfos = adInfosDict;
        }

        if (jsonObject.has("adSlotName")) {
            this.mAdSlotName = jsonObject.getString("adSlotName");
        }

        if (jsonObject.has("commonBitmapStorePath")) {
            this.mCommonBitmapStorePath = jsonObject.getString("commonBitmapStorePath");
        }
    }

    public static Issue loadIssue(final File issueFile) throws IOException, JSONException, JSONParsingException {
        // Reads the whole file into one buffer sized by available() and decodes it with the
        // platform default charset before parsing.
        InputStream in = new FileInputStream(issueFile);
        int size = in.available();
        byte[] buffer = new byte[size];
        in.read(buffer);
        in.close();
        String json = new String(buffer);
        JSONObject jsonObject = new JSONObject(json);
        Issue issue = new Issue(jsonObject);
        // Runs the post-load step only after construction, when every spread, page and article
        // already points back to this issue.
        issue.awakeFromJSONRepresentation();
        return issue;
    }

    /**
     * Awakens the base data first, then every spread, then every article, in list order.
     */
    @Override
    public void awakeFromJSONRepresentation(final JSONObject jsonObject) {
        super.awakeFromJSONRepresentation(jsonObject);
        for (Spread spread : mSpreads) {
            spread.awakeFromJSONRepresentation();
        }
        for (Article article : mArticles) {
            article.awakeFromJSONRepresentation();
        }
    }

    /**
     * Gives the box that each grid thumbnail must fit: the width of one column, with the height
     * taken from the orientation's aspect ratio.
     */
    public Size boundingSizeForSpreadGridThumbnailsInOrientation(final Orientation orientation) {
        Assertions.assertTrue(orientation.isValid());

        final Size screenSizeOfOrientation = getScreenSizeForOrientation(orientation);
        Assertions.assertTrue((screenSizeOfOrientation.width > 0) && (screenSizeOfOrientation.height > 0));

        // Calculate the total number of grid cell spacing-pixels around and in between the portrait
        // columns we wish to see in the grid view. The total spacing is: total = GRID_CELL_SPACING
        // pixels to the left of the left-most column, total = GRID_CELL_SPACING pixels to the
        // right of the right-most column, and (GRID_PORTRAIT_COLUMNS - 1) *
        // GRID_CELL_SPACING spacing pixels in between each subsequent column.

        int totalGridCellSpacingPixels = (GRID_CELL_SPACING + GRID_CELL_SPACING +
                (GRID_PORTRAIT_COLUMNS - 1) * GRID_CELL_SPACING);

        // The total size of the portrait columns of spreads is equal to the screen width minus the
        // grid cell spacing pixels. We divide this by the number of columns to determine the size
        // of a column on screen.

        int boundingWidth = (int) screenSizeOfOrientation.width - totalGridCellSpacingPixels;
        // Integer division truncates. For a 1080-pixel-wide portrait screen with the defaults, the
        // spacing is 10+10+10 = 30 and (1080-30)/2 = 525.
        boundingWidth = boundingWidth / GRID_PORTRAIT_COLUMNS;

        // In the case of a spread layout issue, round the bounding width down to an even number so
        // that the left and right halves of a spread thumbnail get equal integer widths.

        if (usesSpreadLayout() == true) {
            // Halving, flooring and doubling rounds down to an even number, for example 525 ->
            // 262.5 -> 262 -> 524, so both pages of a spread get 262 pixels.
            double boundingWidthAsDouble = boundingWidth;
            boundingWidthAsDouble /= 2.0f;
            boundingWidthAsDouble = Math.floor(boundingWidthAsDouble);
            boundingWidthAsDouble *= 2.0f;
            boundingWidth = (int) boundingWidthAsDouble;
        }

        // The height follows from the grid thumbnail aspect ratio of the given orientation.

        float aspectRatio = gridThumbnailAspectRatioForOrientation(orientation);
        // A zero ratio would give zero-height thumbnails, so it is rejected before the height is
        // computed.
        Assertions.assertTrue(aspectRatio > 0);

        // The height is truncated. With the 524 width above and a 1080x1920 portrait spread ratio
        // of 1920/2160, about 0.889, the height becomes 465.
        return new Size(boundingWidth, (int) (boundingWidth * aspectRatio));
    }

    /**
     * Gathers the distinct ad IDs of all pages in first-appearance order; pages without an ad are
     * skipped. The contains check is linear, so the cost grows with pages times distinct IDs.
     */
    public ArrayList<String> getAdIdentifiers() {
        final ArrayList<String> result = new ArrayList<>();
        for (final Page page : getPages()) {
            final String currentIdentifier = page.getAdID();
            if (currentIdentifier != null && !result.contains(currentIdentifier)) {
                result.add(currentIdentifier);
            }
        }
        return result;
    }

    /**
     * Any valid orientation other than portrait is treated as landscape.
     */
    public Size getScreenSizeForOrientation(final Orientation orientation) {
        if (orientation.isValid() == false) {
            throw new IllegalArgumentException("Invalid orientation");
        } else if (orientation == Orientation.PORTRAIT) {
            return DISPLAY_ENVIRONMENT.getScreenPortraitSize();
        } else {
            return DISPLAY_ENVIRONMENT.getScreenLandscapeSize();
        }
    }

    /**
     * Picks a window of consecutive spreads around the spread that holds the given page, and
     * shifts the window inward near either end of the list so it stays full. At least one page is
     * needed: with none, the clamped index becomes -1 and get throws.
     */
    public ArrayList<Spread> getVisibleSpreadsForTocGridWithCurrentPage(int currentPageIndex) {
        // With the default two columns this gives 8 spreads in spread layout and 6 otherwise,
        // capped at the number of spreads.
        int itemsPerRow = GRID_PORTRAIT_COLUMNS * (usesSpreadLayout() ? 4 : 3);

        final int totalItemsToShow = itemsPerRow;
        if (totalItemsToShow > getSpreads().size()) {
            itemsPerRow = getSpreads().size();
        }

        // Clamp the current page index to area [0, pageCount)
        if (currentPageIndex < 0) {
            // Clamps into [0, pageCount), because the index is used directly with get.
            currentPageIndex = 0;
        } else if (currentPageIndex >= getPages().size()) {
            currentPageIndex = getPages().size() - 1;
        }

        // Calculate the start and end index for items to show in the vicinity of the current page
        final Page currentPage = getPages().get(currentPageIndex);
        // The window is centred on the spread index, not the page index, because the result is a
        // list of spreads.
        int currentSpreadIndex = currentPage.getSpread().getIndexInIssue();
        int lowerSpreadIndex = currentSpreadIndex - (itemsPerRow / 2);

        // If we tried to go over the boundaries, add the difference to the start instead.
        if (lowerSpreadIndex < 0) {
            // Adding the negated value sets the start to 0. For example, with 5 spreads, a window
            // of 5 and current spread 0, the start is 0-2 = -2, which becomes 0.
            lowerSpreadIndex += (-lowerSpreadIndex);
        }
        int upperSpreadIndex = lowerSpreadIndex + itemsPerRow;

        // If we tried to go over the boundaries, remove the difference from the start instead
        if (upperSpreadIndex >= getSpreads().size()) {
            // Moves the start back by the overflow. With 20 spreads, a window of 8 and current
            // spread 18, the start is 14 and the end is 22, so the start becomes 14-2 = 12 and
            // spreads 12 to 19 are returned.
            lowerSpreadIndex = lowerSpreadIndex - (upperSpreadIndex - getSpreads().size());
        }

        // Get the items for our toc view range
        return new ArrayList<>(getSpreads().subList(lowerSpreadIndex, lowerSpreadIndex + itemsPerRow));
    }

    /**
     * Gives height divided by width for a grid cell. It asserts that both screen sizes are
     * positive even though only one orientation is used.
     */
    public float gridThumbnailAspectRatioForOrientation(final Orientation orientation) {
        Assertions.assertTrue(orientation.isValid());
        Assertions.assertTrue((getScreenPortraitSize().width > 0) && (getScreenPortraitSize().height > 0));
        Assertions.assertTrue((getScreenLandscapeSize().width > 0) && (getScreenLandscapeSize().height > 0));

        // The dimensions are based on the screen size of the given orientation rather than the
        // current screen orientation.

        final Size screenSize;
        final float aspectRatio;
        screenSize = getScreenSizeForOrientation(orientation);
        if (orientation == Orientation.PORTRAIT) {
            // portrait/spread aspect ratio
            if (usesSpreadLayout()) {
                // In portrait, a spread shows two pages side by side, so the width is doubled; for
                // 1080x1920 the ratio is 1920/2160, about 0.889, instead of about 1.778.
                aspectRatio = screenSize.height / (screenSize.width * 2);
            } else {
                aspectRatio = screenSize.height / screenSize.width;
            }
        } else {
            // landscape aspect ratio
            aspectRatio = screenSize.height / screenSize.width;
        }
        return aspectRatio;
    }

    /**
     * Writes the keys that the JSON constructor reads. Children serialize themselves, and their
     * JSON forms are collected into arrays.
     */
    @Override
    public JSONObject jsonRepresentationInternal() throws JSONException {
        final JSONObject iJson = super.jsonRepresentationInternal();
        iJson.put("fileFormatVersionNumber", this.mFileFormatVersionNumber);
        iJson.put("ID", this.mID);
        iJson.put("guid", this.mGUID);
        iJson.put("metadataVersion", this.mMetadataVersion);
        iJson.put("packageVersion", this.mPackageVersion);
        iJson.put("title", this.mTitle);
        // Optional strings are put even when null; a null value passed to put leaves the key out
        // instead of writing a JSON null.
        iJson.put("longDescription", this.mLongDescription);
        iJson.put("variantName", this.mVariantName);
        iJson.put("productName", this.mProductName);
        iJson.put("productTag", this.mProductTag);
        iJson.put("product", this.mProduct);
        if (this.mPublishDate != null) {
            // Written as a string of epoch milliseconds so that the constructor's Long.parseLong
            // reads it back.
            iJson.put("publishDate", "" + this.mPublishDate.getTime());
        }
        iJson.put("supportsPortrait", this.mSupportsPortrait);
        iJson.put("supportsLandscape", this.mSupportsLandscape);
        iJson.put("supportsZooming", this.mSupportsZooming);
        iJson.put("usesSpreadLayout", this.mUsesSpreadLayout);
        iJson.put("maximumZoomFactor", this.mMaximumZoomFactor);
        iJson.put("mandatoryPagesProcessed", this.mMandatoryPagesProcessed);

        iJson.put("portraitThumbnailPath", this.mPortraitThumbnailPath);
        iJson.put("landscapeThumbnailPath", this.mLandscapeThumbnailPath);
        if (mCommonBitmapStorePath != null) {
            iJson.put("commonBitmapStorePath", this.mCommonBitmapStorePath);
        }
        iJson.put("adSlotName", this.mAdSlotName);

        // Empty or null spread and article lists are left out entirely, although the constructor
        // calls getJSONArray on both keys.
        if (this.mSpreads != null && this.mSpreads.size() > 0) {
            final JSONArray spreadsJSONA = new JSONArray();
            for (final Spread spread : this.mSpreads) {
                spreadsJSONA.put(spread.jsonRepresentation());
            }
            iJson.put("spreads", spreadsJSONA);
        }

        if (this.mArticles != null && this.mArticles.size() > 0) {
            JSONArray articlesJSONA = new JSONArray();
            for (final Article article : this.mArticles) {
                articlesJSONA.put(article.jsonRepresentation());
            }
            iJson.put("articles", articlesJSONA);
        }

        if (this.mAdInfos != null && this.mAdInfos.size() > 0) {
            JSONArray adInfosJSONA = new JSONArray();
            // HashMap values have no defined order, so the ad infos may be written in a different
            // order from the one they were read in.
            Collection<AdInfo> adInfos = this.mAdInfos.values();
            for (final AdInfo adInfo : adInfos) {
                adInfosJSONA.put(adInfo.jsonRepresentation());
            }
            iJson.put("adInfos", adInfosJSONA);
        }

        return iJson;
    }

    @Override
    public ArrayList<String> requiredJSONKeys() {
        final ArrayList<String> returnValue = super.requiredJSONKeys();
        returnValue.add("fileFormatVersionNumber");
        returnValue.add("ID");
        returnValue.add("guid");
        returnValue.add("metadataVersion");
        returnValue.add("packageVersion");
        returnValue.add("title");
        returnValue.add("supportsPortrait");
        returnValue.add("supportsLandscape");
        returnValue.add("supportsZooming");
        returnValue.add("usesSpreadLayout");
        returnValue.add("maximumZoomFactor");
        returnValue.add("mandatoryPagesProcessed");
        returnValue.add("spreads");
        returnValue.add("articles");
        // Don't make adInfos mandatory, if there are no ads, don't write adInfos in jsonRepresentation
        return returnValue;
    }

    /**
     * Replaces the article list and derives everything else from it: the page order and indexes,
     * the TOC subset and, when the no-arg constructor was used, the spreads.
     */
    public void setArticles(final ArrayList<Article> articles) {

        this.mArticles = articles;

        // Set the articles to this issue
        for (final Article article : getArticles()) {
            article.setIssue(this);
        }

        // Get all the pages from articles (linear list)
        final ArrayList<Page> pages = new ArrayList<>();
        // Pages follow article order and then each article's own page order; the position in this
        // list becomes the page's issue index.
        for (final Article article : getArticles()) {
            pages.addAll(article.getPages());
        }
        for (int i = 0; i < pages.size(); i++) {
            final Page page = pages.get(i);
            page.setIndexInIssue(i);
            page.setIssue(this);
        }
        this.mAllPages = pages;

        // Unlike the JSON constructor, this leaves the TOC list null, not empty, when no article
        // is shown in the TOC.
        this.mArticlesForToc = null;
        final ArrayList<Article> tocArticles = new ArrayList<>();
        for (final Article article : getArticles()) {
            if (article.isShownInToc()) {
                tocArticles.add(article);
            }
        }
        if (tocArticles.size() > 0) {
            this.mArticlesForToc = tocArticles;
        }

        // Spreads are rebuilt only when the flag is false, which is the case only after the no-arg
        // constructor.
        if (this.mNoSpreadsFromArticles == false) {
            this.mNoSpreadsFromArticles = false;
            if (this.usesSpreadLayout()) {

                // Create new spreads and assign pages for spreads
                final ArrayList<Spread> spreadsArray = new ArrayList<>();

                // Builds spreads greedily. The loop index can jump by two when a page is paired
                // with the next one, so each page lands in exactly one spread.
                for (int i = 0; i < getPages().size(); i++) {

                    // First page, no left portion, first page gets nevertheless to right as mechanics are automatically adapting when current page is first one
                    final Page page = getPages().get(i);

                    // create new spread
                    final Spread spread = new Spread();

                    // When page has an ad, just add page as left portion
                    if (page.getAdID() != null) {
                        // An ad page always stands alone as a left page and never takes a partner.
                        spread.setLeftPage(page);
                    } else if (i == 0) {
                        // First page, add as right page
                        spread.setRightPage(page);
                    } else {
                        // not first page, not ad on left side
                        final Page prevPage = page.getArticle().getPages().get(0);
                        // This compares the page with its article's first page. If the page opens
                        // an article in first-page-on-right mode, it is placed alone on the right.
                        if ((prevPage == page) && (page.getArticle().getSpreadLayoutMode() == Article.SpreadLayoutMode.FIRST_PAGE_ON_RIGHT)) {
                            // Article starts with first page on right
                            spread.setRightPage(page);
                        } else {
                            // not first page, not ad on left side, not first page on right
                            // take this page into left portion and next page as right, unless that is ad
                            spread.setLeftPage(page);

                            final int nextPageIndex = i + 1;

                            // For example, with pages p0, p1, p2 (ad), p3, p4 in one article, the
                            // spreads are [_, p0], [p1, _], [p2, _] and [p3, p4]; p1 stays alone
                            // because its neighbour is an ad.
                            if (nextPageIndex < getPages().size()) {
                                final Page nextPage = getPages().get(nextPageIndex);
                                if (nextPage.getAdID() == null) {
                                    spread.setRightPage(nextPage);
                                    // Marks the partner page as consumed so that the next loop
                                    // pass does not place it again.
                                    i++; // skip one page, next pages as right page
                                }
                            }
                        }
                    }

                    // Create spread and add to array
                    for (final Page spreadPage : spread.getPages()) {
                        // Links back only the pages actually placed in this spread, so a half that
                        // stays empty is skipped.
                        spreadPage.setSpread(spread);
                    }
                    spread.setIssue(this);
                    // The spread index equals its position in the new list;
                    // getVisibleSpreadsForTocGridWithCurrentPage relies on this index.
                    spread.setIndexInIssue(spreadsArray.size());
                    spreadsArray.add(spread);
                }
                this.mSpreads = spreadsArray;
            } else {

                // create spread directly from each page
                final ArrayList<Spread> spreadsArray = new ArrayList<>();
                // Without spread layout, each page gets its own spread, with the page in the left
                // half.
                for (Page page : getPages()) {
                    final Spread spread = new Spread();
                    spread.setLeftPage(page);
                    spread.setIssue(this);
                    spread.setIndexInIssue(spreadsArray.size());
                    page.setSpread(spread);
                    spreadsArray.add(spread);
                }
                this.mSpreads = spreadsArray;
            }
        }
    }

    /**
     * Combines the grid bounding box with the tallest spread frame that fits in it.
     */
    public Size sizeOfGridThumbnailInOrientation(final Orientation orientation) {
        final Size boundingSize = boundingSizeForSpreadGridThumbnailsInOrientation(orientation);
        return sizeOfSpreadThumbnailInOrientation(orientation, boundingSize);
    }

    public Size sizeOfSpreadThumbnailInOrientation(final Orientation orientation, final Size boundingSize) {
        Assertions.assertTrue(orientation.isValid());
        // Spread-layout issues pass for any orientation; other issues need the orientation to be
        // supported.
        Assertions.assertTrue(this.usesSpreadLayout() || (orientation == Orientation.PORTRAIT && this.supportsPortrait() || orientation == Orientation.LANDSCAPE && this.supportsLandscape()));

        final Size returnValue = new Size(boundingSize);

        // The width is kept from the bounding size, and the height becomes the tallest frame among
        // all spreads; with no spreads the height stays -1.
        float maxHeight = -1.0f;
        for (final Spread spread : getSpreads()) {
            final Rect spreadFrame = spread.frameForBoundingSize(boundingSize, orientation);
            if (spreadFrame.height() > maxHeight) {
                maxHeight = spreadFrame.height();
            }
        }

        returnValue.height = maxHeight;
        return returnValue;
    }

    /**
     * Portrait and landscape map to their flags; any other value that passes the validity
     * assertion is logged and reported as unsupported.
     */
    public boolean supportsOrientation(final Orientation orientation) {
        Assertions.assertTrue(orientation.isValid());

        if (orientation == Orientation.PORTRAIT) {
            return this.supportsPortrait();
        } else if (orientation == Orientation.LANDSCAPE) {
            return this.supportsLandscape();
        }

        Log.error("Invalid orientation");
        return false;
    }

    @Override
    public String toString() {
        // Lists scalar fields and only the sizes of the child lists, with "<null>" for a list that
        // is not set.
        final StringBuilder builder = new StringBuilder();
        builder.append(super.toString());

        builder.append('{');
        builder.append(" ID='").append(this.mID);
        builder.append("', GUID='").append(this.mGUID).append('\'');
        builder.append(", MetadataVersion=").append(this.mMetadataVersion);
        builder.append(", PackageVersion=").append(this.mPackageVersion);
        builder.append(", Title='").append(this.mTitle).append('\'');
        builder.append(", LongDescription='").append(this.mLongDescription).append('\'');
        builder.append(", VariantName='").append(this.mVariantName).append('\'');
        builder.append(", ProductName='").append(this.mProductName).append('\'');
        builder.append(", ProductTag='").append(this.mProductTag).append('\'');
        builder.append(", PublishDate=").append(this.mPublishDate);
        builder.append(", SupportsPortrait=").append(this.mSupportsPortrait);
        builder.append(", SupportsLandscape=").append(this.mSupportsLandscape);
        builder.append(", SupportsZooming=").append(this.mSupportsZooming);
        builder.append(", MaximumZoomFactor=").append(this.mMaximumZoomFactor);
        builder.append(", UsesSpreadLayout=").append(this.mUsesSpreadLayout);
        builder.append(", FileFormatVersionNumber=").append(this.mFileFormatVersionNumber);
        builder.append(", Articles=").append((this.mArticles != null) ? this.mArticles.size() : "<null>");
        builder.append(", AllPages=").append((this.mAllPages != null) ? this.mAllPages.size() : "<null>");
        builder.append(", Spreads=").append((this.mSpreads != null) ? this.mSpreads.size() : "<null>");
        builder.append('}');

        return builder.toString();
    }

    /**
     * Builds an empty issue whose spreads are derived later by setArticles.
     */
    public Issue() {
        super();
        this.mNoSpreadsFromArticles = false;
    }

    public boolean areMandatoryPagesProcessed() {
        return mMandatoryPagesProcessed;
    }

    public AdInfo getAdInfo(final String identifier) {
        // The map is created only when the JSON had adInfos or setAdInfos was called; an unknown
        // identifier yields null.
        return mAdInfos.get(identifier);
    }

    public String getAdSlotName() {
        return mAdSlotName;
    }

    public File getAdsContainerPath() {
        return mAdsContainerPath;
    }

    public ArrayList<Article> getArticles() {
        // Returns the internal list, so changes to it bypass the relinking that setArticles does.
        return mArticles;
    }

    public ArrayList<Article> getArticlesForToc() {
        return mArticlesForToc;
    }

    public String getCommonBitmapStorePath() {
        return mCommonBitmapStorePath;
    }

    /**
     * Returns -1 until the setter supplies a custom value.
     */
    public float getCustomMaximumZoomFactor() {
        return mCustomMaximumZoomFactor;
    }

    public DisplayEnvironment getDisplayEnvironment() {
        return DISPLAY_ENVIRONMENT;
    }

    public int getFileFormatVersionNumber() {
        return mFileFormatVersionNumber;
    }

    public String getGUID() {
        return mGUID;
    }

    public String getID() {
        return mID;
    }

    public File getIssueBasePath() {
        return mIssueBasePath;
    }

    public String getLandscapeThumbnailPath() {
        return mLandscapeThumbnailPath;
    }

    public String getLongDescription() {
        return mLongDescription;
    }

    public float getMaximumZoomFactor() {
        return mMaximumZoomFactor;
    }

    public int getMetadataVersion() {
        return mMetadataVersion;
    }

    public int getPackageVersion() {
        return mPackageVersion;
    }

    /**
     * Holds the spread-ordered pages from JSON, or the article-ordered pages from setArticles.
     */
    public ArrayList<Page> getPages() {
        return mAllPages;
    }

    public String getPortraitThumbnailPath() {
        return mPortraitThumbnailPath;
    }

    public String getProduct() {
        return mProduct;
    }

    public String getProductName() {
        return mProductName;
    }

    public String getProductTag() {
        return mProductTag;
    }

    public Date getPublishDate() {
        return mPublishDate;
    }

    /**
     * Both screen-size getters need configure to have been called first.
     */
    public Size getScreenLandscapeSize() {
        return DISPLAY_ENVIRONMENT.getScreenLandscapeSize();
    }

    public Size getScreenPortraitSize() {
        return DISPLAY_ENVIRONMENT.getScreenPortraitSize();
    }

    public ArrayList<Spread> getSpreads() {
        return mSpreads;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getVariantName() {
        return mVariantName;
    }

    /**
     * True only for an exact, case-sensitive match of one of two fixed variant names; a null
     * variant gives false.
     */
    public boolean isNativeRenderVariant() {
        return "m2021".equals(mVariantName) || "m2017".equals(mVariantName);
    }

    public boolean isSupportsZooming() {
        return mSupportsZooming;
    }

    public void setAdInfos(HashMap<String, AdInfo> adInfos) {
        mAdInfos = adInfos;
    }

    public void setAdSlotName(final String adSlotName) {
        mAdSlotName = adSlotName;
    }

    public void setAdsContainerPath(final File adsContainerPath) {
        mAdsContainerPath = adsContainerPath;
    }

    public void setArticlesForToc(final ArrayList<Article> articlesForToc) {
        mArticlesForToc = articlesForToc;
    }

    public void setCommonBitmapStorePath(final String commonBitmapStorePath) {
        mCommonBitmapStorePath = commonBitmapStorePath;
    }

    public void setCustomMaximumZoomFactor(final float customMaximumZoomFactor) {
        mCustomMaximumZoomFactor = customMaximumZoomFactor;
    }

    public void setFileFormatVersionNumber(final int fileFormatVersionNumber) {
        mFileFormatVersionNumber = fileFormatVersionNumber;
    }

    public void setGUID(final String GUID) {
        mGUID = GUID;
    }

    public void setID(final String ID) {
        mID = ID;
    }

    public void setIssueBasePath(final File issueBasePath) {
        mIssueBasePath = issueBasePath;
    }

    public void setLandscapeThumbnailPath(final String landscapeThumbnailPath) {
        mLandscapeThumbnailPath = landscapeThumbnailPath;
    }

    public void setLongDescription(final String longDescription) {
        mLongDescription = longDescription;
    }

    public void setMandatoryPagesProcessed(final boolean mandatoryPagesProcessed) {
        mMandatoryPagesProcessed = mandatoryPagesProcessed;
    }

    public void setMaximumZoomFactor(final float maximumZoomFactor) {
        mMaximumZoomFactor = maximumZoomFactor;
    }

    public void setMetadataVersion(final int metadataVersion) {
        mMetadataVersion = metadataVersion;
    }

    public void setPackageVersion(final int packageVersion) {
        mPackageVersion = packageVersion;
    }

    /**
     * Stores the list as given, without setting page indexes, spreads or the issue back-reference.
     */
    public void setPages(final ArrayList<Page> pages) {
        mAllPages = pages;
    }

    public void setPortraitThumbnailPath(final String portraitThumbnailPath) {
        mPortraitThumbnailPath = portraitThumbnailPath;
    }

    public void setProduct(final String product) {
        mProduct = product;
    }

    public void setProductName(final String productName) {
        mProductName = productName;
    }

    public void setProductTag(final String productTag) {
        mProductTag = productTag;
    }

    public void setPublishDate(final Date publishDate) {
        mPublishDate = publishDate;
    }

    /**
     * Stores the list as given, without linking the spreads or their pages back to this issue.
     */
    public void setSpreads(final ArrayList<Spread> spreads) {
        mSpreads = spreads;
    }

    public void setSupportsLandscape(final boolean supportsLandscape) {
        mSupportsLandscape = supportsLandscape;
    }

    public void setSupportsPortrait(final boolean supportsPortrait) {
        mSupportsPortrait = supportsPortrait;
    }

    public void setSupportsZooming(final boolean supportsZooming) {
        mSupportsZooming = supportsZooming;
    }

    public void setTitle(final String title) {
        mTitle = title;
    }

    /**
     * Changing this after setArticles does not rebuild the spreads; it only affects the layout
     * calculations that read it.
     */
    public void setUsesSpreadLayout(final boolean usesSpreadLayout) {
        mUsesSpreadLayout = usesSpreadLayout;
    }

    public void setVariantName(final String variantName) {
        mVariantName = variantName;
    }

    public boolean supportsLandscape() {
        return mSupportsLandscape;
    }

    public boolean supportsPortrait() {
        return mSupportsPortrait;
    }

    public boolean usesSpreadLayout() {
        return mUsesSpreadLayout;
    }
}
